package com.example.xuyueqing.infohiding.utils;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.example.xuyueqing.infohiding.Messages;
import com.example.xuyueqing.infohiding.Microphone;
import com.example.xuyueqing.infohiding.codec.EmbedDecodeTest;
import com.example.xuyueqing.infohiding.codec.Mp3RecordDecoder;
import com.example.xuyueqing.infohiding.codec.RecordDecodeBase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * RecordService decodes, from the microphone, what the matching encoder hid in modes 2 and 3.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordServiceTest {
    private Microphone microphone;

    @After
    public void stop() {
        if (microphone != null) {
            microphone.close();
        }
        Mp3RecordDecoder.saveWaveFile();
    }

    private RecordService service;

    private Messages record(int mode, File played) {
        microphone = new Microphone(played);
        Messages messages = new Messages();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordService.class);
        intent.putExtra("SaveFilename", "");
        intent.putExtra("SaveFileFlag", false);
        intent.putExtra("RecordMode", mode);
        intent.putExtra("mHandler", messages.handler);
        service = Robolectric.buildService(RecordService.class, intent).create().startCommand(0, 1).get();
        return messages;
    }

    @Test
    public void mode2DecodesFromTheMicrophone() throws Exception {
        File played = EmbedDecodeTest.embed(2, "隐藏信息", 4, 33 * 178176 + 31025);
        Messages messages = record(2, played);
        messages.awaitText(EmbedDecodeTest.RESULT + "隐藏信息", 120);
        // what a screen's stop button does to the service's recorder
        RecordDecodeBase recorder = ReflectionHelpers.getField(service, "recorder");
        recorder.stopRecording();
        messages.await(1, 30);
    }

    @Test
    public void mode3DecodesAndStopsTheRecordingItself() throws Exception {
        File played = EmbedDecodeTest.embed(3, "隐藏信息", 4, 32 * 61056 + 40000);
        Messages messages = record(3, played);
        messages.await(5, 120);
        assertTrue(messages.text(0), messages.text(0).contains(EmbedDecodeTest.RESULT + "隐藏信息"));
        // what the recorder screen does on message 5
        Mp3RecordDecoder.getInstance(null).stopRecording();
        messages.await(1, 30);
    }
}
