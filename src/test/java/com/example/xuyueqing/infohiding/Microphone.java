package com.example.xuyueqing.infohiding;

import com.example.xuyueqing.infohiding.wave.WaveFileReader;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.util.Arrays;

/**
 * Test helper: feeds Robolectric's AudioRecord with the stereo samples of a wave file, then with
 * silence, until closed; after that a read fails, which ends the recording thread. A read gives at
 * most mostPerRead samples, as a device may give fewer than asked.
 */
public class Microphone implements ShadowAudioRecord.AudioRecordSource {
    private final short[] samples;
    private final int mostPerRead;
    private int position;
    /**
     * Volatile because it is set on the test thread and read on the recording thread.
     */
    private volatile boolean closed;

    public Microphone(File file) {
        this(file, Integer.MAX_VALUE);
    }

    public Microphone(File file, int mostPerRead) {
        this.mostPerRead = mostPerRead;
        WaveFileReader reader = new WaveFileReader(file.getPath());
        reader.readWaveHeader();
        short[][] channels = reader.readStereoSamples(reader.getSampleCount());
        reader.close();
        samples = new short[channels[0].length * 2];
        for (int i = 0; i < channels[0].length; i++) {
            samples[2 * i] = channels[0][i];
            samples[2 * i + 1] = channels[1][i];
        }
        // each recording keeps the microphone it started with
        ShadowAudioRecord.setSourceProvider(audioRecord -> this);
    }

    @Override
    public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
        if (closed) {
            throw new IllegalStateException("microphone closed");
        }
        // Past the end, count is 0 and the unfilled rest is silence. For example, with 10 samples
        // left and 4096 asked for, 10 are copied and 4086 zeros follow. size is always returned,
        // so every read looks full.
        int size = Math.min(sizeInShorts, mostPerRead);
        int count = Math.max(0, Math.min(size, samples.length - position));
        System.arraycopy(samples, position, audioData, offsetInShorts, count);
        Arrays.fill(audioData, offsetInShorts + count, offsetInShorts + size, (short) 0);
        position += count;
        // A short pause once samples run out keeps the recording loop from spinning.
        if (count < size) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the recording thread.
                Thread.currentThread().interrupt();
            }
        }
        return size;
    }

    public void close() {
        closed = true;
    }
}
