/*
 * Runs each mode's encoder on a generated 440 Hz tone, feeds the output file to the decoder of the
 * same mode and checks the reported text. The helpers for embedding, and for splicing in a packet
 * from another message, are also used by the screen and recording tests. Encoder and decoder
 * report through a Messages handler: kind 0 carries text and kind 1 marks the end.
 */
package com.example.xuyueqing.infohiding.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.example.xuyueqing.infohiding.Messages;
import com.example.xuyueqing.infohiding.utils.StoragePaths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Text embedded by each mode's encoder comes out of the matching file decoder.
 */
@RunWith(RobolectricTestRunner.class)
public class EmbedDecodeTest {
    /**
     * Prefix the decoders put before recovered text; tests look for it followed directly by the
     * embedded text.
     */
    public static final String RESULT = "解码输出的隐藏信息如下: ";
    /**
     * Prefix of a failed decode's report.
     */
    public static final String FAILED = "解码失败！！";

    /**
     * Runs before and after each test, so the singleton decoders never carry state between tests
     * or into other test classes.
     */
    @Before
    @After
    public void resetSingletons() {
        VarLenFFTModeWaveDecoder.resetInstance();
        Mp3ModeWaveDecoder.reset();
    }

    /** Embeds the text into a tone of the given length; returns the encoded file. */
    public static File embed(int mode, String text, int modeIndex, int frames) throws Exception {
        // Output always goes to ENCODE_DIR as mode<mode>.wav, so a second embed in the same mode
        // overwrites the first. The input tone is likewise rewritten as tone<mode>.wav.
        new File(StoragePaths.ENCODE_DIR).mkdirs();
        File input = Messages.tone(new File(StoragePaths.SAVE_DIR, "tone" + mode + ".wav"), frames);
        Messages messages = new Messages();
        BaseWaveEncoder encoder = EncoderFactory.createEncoder(mode, messages.handler);
        // 0 means the encoder accepted the input; the rejection test below covers 1 and 2.
        assertEquals(0, encoder.initEncode(input.getPath(), "mode" + mode + ".wav", text, modeIndex));
        encoder.startEmbed();
        // Waits up to 120 s for the end message, then requires the success notice among the text
        // messages.
        messages.await(1, 120);
        assertTrue(messages.text(0).contains("嵌入信息成功！"));
        return new File(StoragePaths.ENCODE_DIR, "mode" + mode + ".wav");
    }

    static String decode(int mode, File file) throws Exception {
        Messages messages = new Messages();
        WaveDecoderFactory.createDecoder(mode, messages.handler).startDecode(file.getPath());
        // Waits up to 300 s. The returned text holds either the result prefix with the message or
        // the failure prefix.
        messages.await(1, 300);
        return messages.text(0);
    }

    private static File assertRoundTrip(int mode, String text, int modeIndex, int frames) throws Exception {
        File encoded = embed(mode, text, modeIndex, frames);
        String decoded = decode(mode, encoded);
        assertTrue(decoded, decoded.contains(RESULT + text));
        return encoded;
    }

    /**
     * Encodes text into a file of the given number of packets, then puts packet strayId of another
     * message in place of its second packet; returns the file.
     */
    public static File withStrayPacket(int mode, String text, String otherText, int modeIndex, int packets, int strayId) throws Exception {
        // Packets start after a 10000-frame lead-in and are 178176 frames each, stored at 4 bytes
        // a frame after a 44-byte header. For example, 8 packets give 1425408 + 31025 = 1456433
        // frames.
        int frames = packets * 178176 + 31025;
        // The other message's bytes are read into memory before the second embed overwrites the
        // same output file.
        byte[] other = Files.readAllBytes(embed(mode, otherText, modeIndex, frames).toPath());
        File encoded = embed(mode, text, modeIndex, frames);
        try (RandomAccessFile file = new RandomAccessFile(encoded, "rw")) {
            // Start of the target's second packet: 44 + (10000 + 178176) * 4 = 752748.
            file.seek(44 + (10000 + 178176) * 4);
            // Copies one packet of 712704 bytes, taken from packet strayId of the other file. For
            // strayId 7 it starts at 44 + (10000 + 6 * 178176) * 4 = 4316268.
            file.write(other, 44 + (10000 + (strayId - 1) * 178176) * 4, 178176 * 4);
        }
        return encoded;
    }

    /** The encoded file holds as many frames as the input, and its last frames after the packets are the input's. */
    private static void assertInputKeptAfterPackets(int mode, File encoded, int framesAfter) throws Exception {
        // Reads the tone left by the last embed in this mode, which is the input of the file being
        // checked.
        byte[] input = Files.readAllBytes(new File(StoragePaths.SAVE_DIR, "tone" + mode + ".wav").toPath());
        byte[] output = Files.readAllBytes(encoded.toPath());
        assertEquals(input.length, output.length);
        // For mode 4 with 4 packets, 10000 + 4 * 178176 = 722704 frames are used. That leaves
        // 21025 frames, 84100 bytes, that must equal the input.
        int from = input.length - framesAfter * 4;
        assertArrayEquals(Arrays.copyOfRange(input, from, input.length), Arrays.copyOfRange(output, from, output.length));
    }

    @Test
    public void mode4VariableLengthRoundTrip() throws Exception {
        // an odd number of GB2312 bytes keeps its last character
        File encoded = assertRoundTrip(4, "声波a", 2, 4 * 178176 + 31025);
        assertInputKeptAfterPackets(4, encoded, 31025 - 10000);
    }

    @Test
    public void mode4DropsAStrayPacketWhoseNumberDoesNotFitItsPlace() throws Exception {
        // 8 packets of 声波 with packet 7 of 信息 in place of packet 2; the decoder must still report
        // 声波.
        File encoded = withStrayPacket(4, "声波", "信息", 2, 8, 7);
        String decoded = decode(4, encoded);
        assertTrue(decoded, decoded.contains(RESULT + "声波"));
    }

    @Test
    public void mode2FftRoundTrip() throws Exception {
        // Mode 2 with modeIndex 4 uses a longer file: 33 packets of 178176 frames after the
        // lead-in.
        File encoded = assertRoundTrip(2, "隐藏信息", 4, 33 * 178176 + 31025);
        assertInputKeptAfterPackets(2, encoded, 31025 - 10000);
    }

    @Test
    public void mode3Mp3RoundTrip() throws Exception {
        // Mode 3 uses a length built from 61056-frame steps and is checked only for its decoded
        // text, not for kept input.
        assertRoundTrip(3, "隐藏信息", 4, 32 * 61056 + 40000);
    }

    @Test
    public void mode3DecodesWithTheLastPacketsWhenTheFirstIsLost() throws Exception {
        // Two more 61056-frame steps than the mode 3 round trip.
        File encoded = embed(3, "隐藏信息", 4, 34 * 61056 + 40000);
        try (RandomAccessFile file = new RandomAccessFile(encoded, "rw")) {
            // Zeroes the first 30000 frames of audio right after the 44-byte header.
            file.seek(44);
            file.write(new byte[30000 * 4]);
        }
        String decoded = decode(3, encoded);
        assertTrue(decoded, decoded.contains(RESULT + "隐藏信息"));
    }

    @Test
    public void encoderRejectsAModeItCannotCarryAndAFileWithoutWaveHeader() throws Exception {
        File input = Messages.tone(new File(StoragePaths.SAVE_DIR, "tone.wav"), 1000);
        // Each modeIndex here is one the mode cannot carry, and initEncode returns 1 for each.
        assertEquals(1, EncoderFactory.createEncoder(2, new Messages().handler).initEncode(input.getPath(), "a.wav", "声波", 40));
        assertEquals(1, EncoderFactory.createEncoder(3, new Messages().handler).initEncode(input.getPath(), "a.wav", "声波", 33));
        assertEquals(1, EncoderFactory.createEncoder(4, new Messages().handler).initEncode(input.getPath(), "a.wav", "声波", 2047));

        File text = notAWave();
        // A file without a RIFF header gives 2.
        assertEquals(2, EncoderFactory.createEncoder(4, new Messages().handler).initEncode(text.getPath(), "a.wav", "声波", 2));
    }

    @Test
    public void fileShorterThanTheFirstBufferOrWithoutWaveHeaderFailsToDecode() throws Exception {
        // 99999 frames is shorter than mode 2's first buffer, so decoding must end with the
        // failure prefix.
        File shortFile = Messages.tone(new File(StoragePaths.SAVE_DIR, "short.wav"), 99999);
        for (File input : new File[]{shortFile, notAWave()}) {
            // Each input gets its own Messages, so one file's reports cannot satisfy the other's
            // checks.
            Messages messages = new Messages();
            WaveDecoderFactory.createDecoder(2, messages.handler).startDecode(input.getPath());
            messages.await(1, 30);
            assertTrue(input.getName(), messages.text(0).startsWith(FAILED));
        }
    }

    private static File notAWave() throws Exception {
        File text = new File(StoragePaths.SAVE_DIR, "not-a-wave.wav");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("just some text, no RIFF header here".getBytes("UTF-8"));
        }
        return text;
    }

    @Test
    public void untouchedToneHoldsNoText() throws Exception {
        // A plain tone with nothing embedded must give the failure report and never the result
        // prefix.
        File input = Messages.tone(new File(StoragePaths.SAVE_DIR, "plain.wav"), 600000);
        String decoded = decode(4, input);
        assertFalse(decoded, decoded.contains(RESULT));
        assertTrue(decoded, decoded.contains(FAILED));
    }
}
