/*
 * Drives the home screen, its agreement dialog, the about and web pages, the double-back exit and
 * the permission-gated tiles under Robolectric. Each test starts with no saved agreement, so its
 * first launch shows the dialog. Helpers build a screen through setup and then drain the main
 * looper, so posted work has run before any check.
 */
package com.melsazo.smarttool.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsazo.smarttool.R;
import com.melsazo.smarttool.activity.audiorecorder.AudioRecorderActivity;
import com.melsazo.smarttool.activity.mirror.MirrorActivity;
import com.melsazo.smarttool.activity.webview.AboutUsActivity;
import com.melsazo.smarttool.activity.webview.BaseWebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup runs create, start and resume and makes the screen visible; idling afterwards runs
        // what those steps posted.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static MainActivity startHome() {
        return start(MainActivity.class, null);
    }

    private static void agree() {
        // Throws if no dialog was made, so it is called only right after a launch that shows the
        // agreement.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_agree).performClick();
    }

    static View tile(MainActivity activity, int position) {
        RecyclerView grid = activity.findViewById(R.id.choose_problem_recycler_view);
        // Returns null for a position that is not laid out.
        return grid.getLayoutManager().findViewByPosition(position);
    }

    @Test
    public void homeShowsTilesInThreeColumnsUnderTitleBar() {
        MainActivity activity = startHome();
        assertEquals(activity.getString(R.string.app_name),
                ((TextView) activity.findViewById(R.id.title_layout_title_text)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.title_layout_back_button).getVisibility());
        TextView about = activity.findViewById(R.id.title_layout_option_button);
        assertEquals(View.VISIBLE, about.getVisibility());
        assertEquals(activity.getString(R.string.label_about), about.getText().toString());

        RecyclerView grid = activity.findViewById(R.id.choose_problem_recycler_view);
        // 3 columns and 9 tiles, with the compass at position 0.
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(9, grid.getAdapter().getItemCount());
        View first = tile(activity, 0);
        assertEquals(activity.getString(R.string.title_activity_compass),
                ((TextView) first.findViewById(R.id.item_title)).getText().toString());
        assertNotNull(((ImageView) first.findViewById(R.id.item_icon)).getDrawable());

        // The title bar's option button opens AboutUsActivity.
        about.performClick();
        assertEquals(AboutUsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void agreeingSavesTheFlagSoTheNextLaunchHasNoDialog() {
        startHome();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        agree();
        assertFalse(dialog.isShowing());

        // Clears the recorded dialog, so a null below proves the second launch made none.
        ShadowDialog.reset();
        startHome();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void disagreeingClosesTheScreenAndKeepsAsking() {
        MainActivity activity = startHome();
        // Disagreeing finishes the screen and saves nothing, so the next launch asks again.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_disagree).performClick();
        assertTrue(activity.isFinishing());

        ShadowDialog.reset();
        startHome();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void agreementLinkOpensItsPageInAWebView() {
        MainActivity activity = startHome();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_content_privacy).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(BaseWebActivity.class.getName(), intent.getComponent().getClassName());

        // The intent the dialog started is used to build the web page itself, which must show the
        // privacy title and load its address.
        BaseWebActivity web = start(BaseWebActivity.class, intent);
        assertEquals(activity.getString(R.string.label_privacy_policy),
                ((TextView) web.findViewById(R.id.title_layout_title_text)).getText().toString());
        assertEquals("https://www.company.example/website/agreement/57",
                shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
        // The title bar's back button finishes the web page.
        web.findViewById(R.id.title_layout_back_button).performClick();
        assertTrue(web.isFinishing());
    }

    @Test
    public void aboutRowsOpenTheirPages() {
        AboutUsActivity about = start(AboutUsActivity.class, null);
        int[] rows = {R.id.rl_info, R.id.rl_privacy, R.id.rl_us};
        int[] titles = {R.string.label_user_agreement, R.string.label_privacy_policy, R.string.label_about_company};
        String[] pages = {AboutUsActivity.USER_AGREEMENT, AboutUsActivity.PRIVACY_POLICY, AboutUsActivity.ABOUT_COMPANY};
        // Row i must open BaseWebActivity with titles[i] as ARG_TITLE and pages[i] as ARG_KEY.
        for (int i = 0; i < rows.length; i++) {
            about.findViewById(rows[i]).performClick();
            Intent intent = shadowOf(about).getNextStartedActivity();
            assertEquals(BaseWebActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(about.getString(titles[i]), intent.getStringExtra(AboutUsActivity.ARG_TITLE));
            assertEquals(pages[i], intent.getStringExtra(AboutUsActivity.ARG_KEY));
        }
        about.findViewById(R.id.title_layout_back_button).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void backOnceWarnsAndBackTwiceWithinTwoSecondsClosesEveryScreen() {
        // Moves the paused clock 10 s ahead before any press, so the first press lies far more
        // than two seconds after time zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        MainActivity activity = startHome();
        agree();
        AboutUsActivity about = start(AboutUsActivity.class, null);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // The first press is consumed: it shows the exit tip and closes nothing.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(activity.getString(R.string.tips_exit_app), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // 3 s later is outside the two-second window, so this press only warns again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse("presses 3 s apart only warn", activity.isFinishing());

        // 0.5 s after the last warning, the press closes both the home screen and the about screen
        // opened after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
        assertTrue(about.isFinishing());
    }

    @Test
    public void tilesAskForMissingPermissionsAndOpenTheirScreenOnceGranted() {
        // Each row gives the tile position, the expected permission request code and the screen
        // opened once granted; e.g. tile 8 asks with code 4 and opens AudioRecorderActivity.
        Object[][] tiles = {{3, 3, MirrorActivity.class}, {5, 5, com.melsazo.smarttool.activity.torch.MainActivity.class},
                {8, 4, AudioRecorderActivity.class}};
        for (Object[] row : tiles) {
            MainActivity activity = startHome();
            agree();
            tile(activity, (Integer) row[0]).performClick();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(row[1], request.requestCode);
            // Robolectric records the permission request as a started activity; this call consumes
            // it, so the next one returns the target screen.
            assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());

            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            // All zeros, which is PERMISSION_GRANTED, for every requested permission.
            int[] granted = new int[request.requestedPermissions.length];
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            assertEquals(((Class<?>) row[2]).getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            // A second started activity would mean more than one screen opened.
            assertNull("only that tile's screen opens", shadowOf(activity).getNextStartedActivity());
            // Granted permissions stay on the shared application, so they are denied again for the
            // next row to start without them.
            shadowOf(activity.getApplication()).denyPermissions(request.requestedPermissions);
        }
    }
}
