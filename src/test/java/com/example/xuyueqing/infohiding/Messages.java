package com.example.xuyueqing.infohiding;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import com.example.xuyueqing.infohiding.utils.WeakHandler;
import com.example.xuyueqing.infohiding.wave.WaveFileWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test helper: collects what a coder reports through its WeakHandler, and makes input audio.
 */
public class Messages implements WeakHandler.MessageListener {
    public final WeakHandler<Messages> handler = new WeakHandler<>(this);
    public final List<Message> received = new ArrayList<>();

    @Override
    public void onMessage(Message msg) {
        // Keeps a copy, because the handler recycles the message once dispatch returns.
        received.add(Message.obtain(msg));
    }

    /** The text of every message of the given kind, in order. */
    public String text(int what) {
        StringBuilder text = new StringBuilder();
        for (Message message : received) {
            // The tests read text from kind 0 and wait for kind 1 as the end of a run.
            if (message.what == what && message.obj != null) {
                text.append(message.obj);
            }
        }
        return text.toString();
    }

    public boolean has(int what) {
        for (Message message : received) {
            if (message.what == what) {
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper until a message of the given kind has come, for at most the given time. */
    public void await(int what, int seconds) throws InterruptedException {
        waitUntil(() -> has(what), seconds, "message " + what);
    }

    /** Runs the main looper until the text of the messages holds the given text. */
    public void awaitText(String expected, int seconds) throws InterruptedException {
        waitUntil(() -> text(0).contains(expected), seconds, "\"" + expected + "\"");
    }

    /** Runs the main looper until the condition holds, for at most the given time. */
    public static void waitUntil(BooleanSupplier condition, int seconds, String what) throws InterruptedException {
        // The 1000L keeps the product in long.
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("waited " + seconds + " s for " + what);
            }
            // Handler messages reach onMessage only while the main looper runs, so it is idled on
            // each turn. The sleep lets worker threads make progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** A quiet 440 Hz tone, stereo, 16 bit, 44100 Hz, of the given number of frames. */
    public static File tone(File file, int frames) {
        file.getParentFile().mkdirs();
        // The data is frames × 4 bytes (2 channels × 2 bytes), and 176400 is 44100 frames/s × 4
        // bytes. For example, 1000 frames give 4000 data bytes and 2000 shorts.
        WaveFileWriter writer = new WaveFileWriter(file.getPath(), frames * 4L, 2, 44100, 176400);
        writer.writeHeader();
        short[] samples = new short[frames * 2];
        for (int i = 0; i < frames; i++) {
            // The amplitude is 3000 of 32767, and the right channel copies the left.
            samples[2 * i] = (short) (3000 * Math.sin(2 * Math.PI * 440 * i / 44100));
            samples[2 * i + 1] = samples[2 * i];
        }
        writer.writeSamples(samples);
        writer.close();
        return file;
    }
}
