/*
 * Runs the recorder screen end to end against a Microphone that plays a signal built by
 * EmbedDecodeTest.embed with HIDDEN inside it, then waits for the decoded text to appear on
 * screen. Each test calls play before recording. play replaces the shared microphone field and
 * closes any earlier microphone, and the @After step closes the last one and resets
 * VarLenFFTModeDecoder so tests do not leak into each other. record starts capture through the
 * button, then starts RecordService by hand from the intent the activity sent, because Robolectric
 * records started services without running them.
 */
package com.melsazo.smarttool.activity.audiorecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.xuyueqing.infohiding.Messages;
import com.example.xuyueqing.infohiding.Microphone;
import com.example.xuyueqing.infohiding.codec.EmbedDecodeTest;
import com.example.xuyueqing.infohiding.codec.VarLenFFTModeDecoder;
import com.example.xuyueqing.infohiding.utils.RecordService;
import com.example.xuyueqing.infohiding.wave.WaveFileReader;
import com.melsazo.smarttool.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/**
 * Grants the permissions in Constants.PERMISSIONS before each test; recordings land under
 * Constants.RECEIVE_FILE_PATH, which savedRecordings counts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioRecorderActivityTest {
    /**
     * The text embedded in the played signal; the tests wait until the processing view contains
     * it.
     */
    private static final String HIDDEN = "声波";
    /**
     * The current source of samples, replaced by play and closed after each test.
     */
    private Microphone microphone;

    @Before
    public void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Constants.PERMISSIONS);
    }

    @After
    public void stop() {
        if (microphone != null) {
            microphone.close();
        }
        VarLenFFTModeDecoder.reset();
    }

    private void play() throws Exception {
        // Puts no cap on how many samples a single read returns.
        play(Integer.MAX_VALUE);
    }

    /**
     * mostPerRead caps the samples each read hands back; a small cap forces the recorder to cope
     * with short reads.
     */
    private void play(int mostPerRead) throws Exception {
        if (microphone != null) {
            microphone.close();
        }
        microphone = new Microphone(EmbedDecodeTest.embed(4, HIDDEN, 2, 4 * 178176 + 31025), mostPerRead);
    }

    private static void record(AudioRecorderActivity activity, String name) {
        ((EditText) activity.findViewById(R.id.record_wav_name)).setText(name);
        activity.findViewById(R.id.start_record).performClick();
        assertFalse(activity.findViewById(R.id.start_record).isEnabled());
        assertTrue(activity.findViewById(R.id.stop_record).isEnabled());
        // The activity must have started the recording service with RecordMode 4; the default of 0
        // makes a missing extra fail.
        Intent intent = shadowOf(activity).getNextStartedService();
        assertEquals(4, intent.getIntExtra("RecordMode", 0));
        // create() and then startCommand with flags 0 and startId 1 run the service as if it had
        // been started for real.
        Robolectric.buildService(RecordService.class, intent).create().startCommand(0, 1);
    }

    private static String text(AudioRecorderActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void stopAndWait(AudioRecorderActivity activity) throws InterruptedException {
        activity.findViewById(R.id.stop_record).performClick();
        // Stopping does not finish at once; the start button coming back enabled marks the end,
        // waited for with a limit of 60.
        Messages.waitUntil(() -> activity.findViewById(R.id.start_record).isEnabled(), 60, "the start button to come back");
    }

    private static int savedRecordings() {
        // Counts the .wav files in the receive folder; File.list returns null when the folder does
        // not exist, which counts as zero.
        String[] saved = new File(Constants.RECEIVE_FILE_PATH).list((dir, name) -> name.endsWith(".wav"));
        return saved == null ? 0 : saved.length;
    }

    @Test
    public void decodesTheHiddenTextAndSavesNothingWithoutAName() throws Exception {
        play();
        int savedBefore = savedRecordings();
        AudioRecorderActivity activity = Robolectric.buildActivity(AudioRecorderActivity.class).setup().get();
        // An empty name means record without saving, which the processing text announces at its
        // start.
        record(activity, "");
        assertTrue(text(activity, R.id.record_process).startsWith("不保存录音文件！"));

        Messages.waitUntil(() -> text(activity, R.id.record_process).contains(HIDDEN), 60, "the hidden text");
        assertFalse(text(activity, R.id.record_status).isEmpty());
        assertFalse(text(activity, R.id.warning).isEmpty());
        assertTrue(((ProgressBar) activity.findViewById(R.id.progress_bar)).getProgress() > 0);

        stopAndWait(activity);
        assertEquals("", text(activity, R.id.record_wav_name));
        // The same count as before the recording proves that nothing was saved.
        assertEquals(savedBefore, savedRecordings());
    }

    @Test
    public void decodesWhenTheMicrophoneGivesFewerSamplesThanAsked() throws Exception {
        play(10000);
        AudioRecorderActivity activity = Robolectric.buildActivity(AudioRecorderActivity.class).setup().get();
        record(activity, "");
        Messages.waitUntil(() -> text(activity, R.id.record_process).contains(HIDDEN), 60, "the hidden text");
        stopAndWait(activity);
    }

    @Test
    public void aSecondVisitDecodesAndSavesTheNamedRecording() throws Exception {
        play();
        ActivityController<AudioRecorderActivity> first = Robolectric.buildActivity(AudioRecorderActivity.class).setup();
        record(first.get(), "");
        Messages.waitUntil(() -> !text(first.get(), R.id.record_status).isEmpty(), 60, "the level status");
        stopAndWait(first.get());
        // The first activity is fully torn down before the second starts, so the second visit
        // checks that a new screen can record again.
        first.pause().stop().destroy();

        // A fresh microphone replaces the one the first visit read from.
        play();
        AudioRecorderActivity second = Robolectric.buildActivity(AudioRecorderActivity.class).setup().get();
        record(second, "take1");
        Messages.waitUntil(() -> text(second, R.id.record_process).contains(HIDDEN), 60, "the hidden text on the second visit");
        stopAndWait(second);

        WaveFileReader reader = new WaveFileReader(Constants.RECEIVE_FILE_PATH + "/take1.wav");
        assertTrue(reader.readWaveHeader());
        // The saved file must hold more than 4 * 178176 samples, the multiple used in the signal
        // length in play.
        assertTrue(reader.getSampleCount() > 4 * 178176);
        reader.close();
    }
}
