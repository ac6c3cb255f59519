/*
 * Plays encoded files into Robolectric's AudioRecord through Microphone and checks what
 * RecordService reports through a Messages handler passed in its intent. Kind 0 messages carry
 * text and kind 1 marks the end of recording. In mode 3, kind 5 marks a finished decode. Each
 * test's microphone is closed afterwards, because the recording thread runs until a read fails.
 */
package com.example.xuyueqing.infohiding.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import com.example.xuyueqing.infohiding.Messages;
import com.example.xuyueqing.infohiding.Microphone;
import com.example.xuyueqing.infohiding.codec.EmbedDecodeTest;
import com.example.xuyueqing.infohiding.codec.DecoderFactory;
import com.example.xuyueqing.infohiding.codec.Mp3RecordDecoder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;

/**
 * RecordService decodes, from the microphone, what the matching encoder hid in modes 2 and 3.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordServiceTest {
    private Microphone microphone;

    /**
     * Closing makes the next read throw, which ends any recording thread still running. The mode 3
     * singleton is then reset for the next test.
     */
    @After
    public void stop() {
        if (microphone != null) {
            microphone.close();
        }
        Mp3RecordDecoder.reset();
    }

    /**
     * Kept so a test can destroy the service it started.
     */
    private ServiceController<RecordService> service;

    private Messages record(int mode, File played) {
        // The new Microphone sets itself as the source for every AudioRecord made from now on.
        microphone = new Microphone(played);
        Messages messages = new Messages();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordService.class);
        intent.putExtra("SaveFilename", "");
        intent.putExtra("SaveFileFlag", false);
        intent.putExtra("RecordMode", mode);
        intent.putExtra("mHandler", messages.handler);
        // Robolectric runs onCreate and one start command on the test thread; the test then idles
        // the main looper while recording goes on.
        service = Robolectric.buildService(RecordService.class, intent).create().startCommand(0, 1);
        return messages;
    }

    @Test
    public void mode2DecodesFromTheMicrophone() throws Exception {
        File played = EmbedDecodeTest.embed(2, "隐藏信息", 4, 33 * 178176 + 31025);
        Messages messages = record(2, played);
        messages.awaitText(EmbedDecodeTest.RESULT + "隐藏信息", 120);
        // stopping the service stops its recording
        service.destroy();
        // The end message after destroy shows the recording stopped.
        messages.await(1, 30);
    }

    @Test
    public void mode2DropsAStrayPacketWhoseNumberDoesNotFitItsPlace() throws Exception {
        // 38 packets of 隐藏信息 with packet 36 of 声波信号 in place of packet 2.
        File played = EmbedDecodeTest.withStrayPacket(2, "隐藏信息", "声波信号", 4, 38, 36);
        Messages messages = record(2, played);
        // Waits for any result and only then requires the right message, so a wrong decode fails
        // with its text shown.
        messages.awaitText(EmbedDecodeTest.RESULT, 120);
        assertTrue(messages.text(0), messages.text(0).contains(EmbedDecodeTest.RESULT + "隐藏信息"));
        service.destroy();
    }

    @Test
    public void aRecordingThatCannotWriteItsBufferFileEndsAndReportsFailure() throws Exception {
        File buffer = new File(StoragePaths.BUFFER_FILE);
        // A directory that holds a child, sitting at the buffer file's path, cannot be opened as a
        // file.
        File inside = new File(buffer, "keep");
        inside.mkdirs();
        try {
            Messages messages = new Messages();
            // startRecord runs on its own thread so a blocking call cannot hang the test; the join
            // below checks that the thread ends.
            Thread start = new Thread(() -> DecoderFactory.create(2, messages.handler).startRecord("", false));
            start.start();
            messages.await(1, 30);
            assertTrue(messages.text(0), messages.text(0).contains(EmbedDecodeTest.FAILED));
            start.join(1000);
            assertFalse(start.isAlive());
        } finally {
            // The child goes first, since File.delete does not remove a non-empty directory.
            inside.delete();
            buffer.delete();
        }
    }

    @Test
    public void servicesRestartedWithoutAnIntentStopThemselves() {
        RecordService recorder = Robolectric.buildService(RecordService.class).create().get();
        // A null intent, as on a restart, must return START_NOT_STICKY and stop the service; the
        // same holds for WaveDecodeService.
        assertEquals(Service.START_NOT_STICKY, recorder.onStartCommand(null, 0, 1));
        assertTrue(shadowOf(recorder).isStoppedBySelf());
        WaveDecodeService decoder = Robolectric.buildService(WaveDecodeService.class).create().get();
        assertEquals(Service.START_NOT_STICKY, decoder.onStartCommand(null, 0, 1));
        assertTrue(shadowOf(decoder).isStoppedBySelf());
    }

    @Test
    public void mode3DecodesAndStopsTheRecordingItself() throws Exception {
        File played = EmbedDecodeTest.embed(3, "隐藏信息", 4, 32 * 61056 + 40000);
        Messages messages = record(3, played);
        // Kind 5 arrives once mode 3 has decoded.
        messages.await(5, 120);
        assertTrue(messages.text(0), messages.text(0).contains(EmbedDecodeTest.RESULT + "隐藏信息"));
        // what the recorder screen does on message 5
        Mp3RecordDecoder.getInstance(null).stopRecording();
        // Kind 1 confirms the recording ended.
        messages.await(1, 30);
    }
}
