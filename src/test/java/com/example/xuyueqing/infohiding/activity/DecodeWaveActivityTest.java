/*
 * Checks the file-decoding screen end to end under Robolectric. A mode 4 file is encoded and found
 * among the listed paths, then tapped. The decode service the tap asks for is started by hand, so
 * the screen can show the hidden text.
 */
package com.example.xuyueqing.infohiding.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.example.xuyueqing.infohiding.Messages;
import com.example.xuyueqing.infohiding.codec.EmbedDecodeTest;
import com.example.xuyueqing.infohiding.codec.VarLenFFTModeWaveDecoder;
import com.example.xuyueqing.infohiding.utils.WaveDecodeService;
import com.melsazo.smarttool.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DecodeWaveActivityTest {

    /**
     * Clears the mode 4 decoder singleton so the next test starts without this one's decoder.
     */
    @After
    public void resetDecoder() {
        VarLenFFTModeWaveDecoder.resetInstance();
    }

    @Test
    public void listsTheEncodedFileAndShowsTheTextOfTheTappedOne() throws Exception {
        // 4 packets of 178176 frames plus 31025 more frames, the same length as the mode 4 round
        // trip in EmbedDecodeTest.
        File encoded = EmbedDecodeTest.embed(4, "声波", 2, 4 * 178176 + 31025);
        DecodeWaveActivity activity = Robolectric.buildActivity(DecodeWaveActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.decode_file_list);
        int position = -1;
        // Adapter items are compared with the absolute path; if the path were listed twice, the
        // last index would be kept.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (encoded.getAbsolutePath().equals(list.getAdapter().getItem(i))) {
                position = i;
            }
        }
        assertTrue("the encoded file is listed", position >= 0);

        shadowOf(list).performItemClick(position);
        // The list is disabled while decoding runs; waiting below for it to be enabled again is
        // how the test knows decoding ended.
        assertFalse(list.isEnabled());
        Intent intent = shadowOf(activity).getNextStartedService();
        assertEquals(WaveDecodeService.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records a started service, so the test creates it from the recorded
        // intent and delivers one start command itself.
        Robolectric.buildService(WaveDecodeService.class, intent).create().startCommand(0, 1);

        TextView output = activity.findViewById(R.id.decode_output);
        Messages.waitUntil(list::isEnabled, 60, "the end of decoding");
        assertTrue(output.getText().toString(), output.getText().toString().contains(EmbedDecodeTest.RESULT + "声波"));
    }
}
