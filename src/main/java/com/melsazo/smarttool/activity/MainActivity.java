/*
 * Home screen of the tool app, showing a three-column grid of nine tool tiles. onCreate binds the
 * title bar and grid, then shows a one-time agreement dialog whose answer is stored in
 * preferences. Each tile's click action either opens a tool screen directly or first checks
 * runtime permissions through EasyPermissions. The QR scan returns its text through
 * onActivityResult, and a quick second Back press exits the app.
 */
package com.melsazo.smarttool.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;
import com.melsazo.smarttool.R;
import com.melsazo.smarttool.activity.audiorecorder.AudioRecorderActivity;
import com.melsazo.smarttool.activity.base.BaseActivity;
import com.melsazo.smarttool.activity.compass.CompassActivity;
import com.melsazo.smarttool.activity.mirror.MirrorActivity;
import com.melsazo.smarttool.activity.qrcode.CodeActivity;
import com.melsazo.smarttool.activity.qrcode.CustomCaptureActivity;
import com.melsazo.smarttool.activity.qrcode.GlobalValues;
import com.melsazo.smarttool.activity.ruler.RulerMainActivity;
import com.melsazo.smarttool.activity.scrolltextview.LauncherActivity;
import com.melsazo.smarttool.activity.spirit.SpiritActivity;
import com.melsazo.smarttool.activity.webview.AboutUsActivity;
import com.melsazo.smarttool.activity.webview.BaseWebActivity;
import com.melsazo.smarttool.adapter.hompage.HomepageItem;
import com.melsazo.smarttool.adapter.hompage.ItemListAdapter;
import com.melsazo.smarttool.util.AppManager;
import com.melsazo.smarttool.util.ClipboardUtil;
import com.melsazo.smarttool.util.SPUtils;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class MainActivity extends BaseActivity {

    /**
     * Preference key for the saved agreement flag. The stored key keeps its spelling; changing it
     * would make existing installs show the agreement dialog again.
     */
    private static final String AGREEMENT = "agreemnt";

    /**
     * Grid that shows the tiles built by getHomepageItems.
     */
    private RecyclerView recyclerView;

    private Button backBtn;
    private TextView title;

    /**
     * Window in milliseconds within which a second Back press exits.
     */
    private static final long EXIT_INTERVAL = 2000;
    /**
     * Sliding window of the last two Back-press times, oldest first. Both start at zero, so a
     * first press counts as a double press only if the uptime itself is below EXIT_INTERVAL.
     */
    private long[] mHits = new long[2];//所有点击事件的时间

    @Override
    protected void findViewById() {
        // Called from onCreate after setContentView, so these ids must exist in
        // activity_dashboard.
        backBtn = $(R.id.title_layout_back_button);
        title = $(R.id.title_layout_title_text);
        recyclerView = $(R.id.choose_problem_recycler_view);
    }

    @Override
    protected void initView() {
        // This is the root screen, so the back button is hidden.
        backBtn.setVisibility(View.GONE);
        title.setText(R.string.app_name);
        // The option button is made visible and relabelled as About, and it opens AboutUsActivity.
        findViewById(R.id.title_layout_option_button).setVisibility(View.VISIBLE);

        ((TextView) findViewById(R.id.title_layout_option_button)).setText(R.string.label_about);
        findViewById(R.id.title_layout_option_button).setOnClickListener(view -> {
            openActivity(AboutUsActivity.class);
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        // Keeps the application context rather than this activity in a static field, so the
        // reference does not keep the activity alive.
        GlobalValues.context = getApplicationContext();

        // Order matters here: the fields must be bound before initView and initRecyclerView use
        // them.
        findViewById();

        initView();

        initRecyclerView();

        dialogBuilder();
    }

    /**
     * Shows the agreement dialog only while the stored flag is false or absent. Agreeing saves
     * true, so the dialog never appears again. Disagreeing closes the screen without saving, so
     * the dialog returns on the next launch.
     */
    private void dialogBuilder() {
        SPUtils spUtils = SPUtils.getInstance(getApplicationContext());
        boolean isAgreement = spUtils.getBoolean(AGREEMENT, false);
        if (!isAgreement) {
            // Inflated with a null parent, so any layout params on the root element are ignored.
            LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_agreement, null);
            Dialog dialog = new AlertDialog.Builder(this).create();
            // Not cancelable, so Back or an outside tap cannot skip the choice. Only the two
            // buttons close the dialog.
            dialog.setCancelable(false);
            dialog.show();
            Window window = dialog.getWindow();
            // The content is set after show(), because AlertDialog installs its own layout when
            // first shown and would overwrite content set earlier.
            window.setContentView(layout);

            //用户协议
            layout.findViewById(R.id.tv_content_agreement).setOnClickListener(view -> {
                // Opens the agreement page on top of the dialog, which stays open underneath for
                // the user to return to.
                Intent intent = new Intent(getApplicationContext(), BaseWebActivity.class);
                intent.putExtra(AboutUsActivity.ARG_KEY, AboutUsActivity.USER_AGREEMENT);
                intent.putExtra(AboutUsActivity.ARG_TITLE, getString(R.string.label_user_agreement));
                startActivity(intent);
            });

            //隐私政策协议
            layout.findViewById(R.id.tv_content_privacy).setOnClickListener(view -> {
                Intent intent = new Intent(getApplicationContext(), BaseWebActivity.class);
                intent.putExtra(AboutUsActivity.ARG_KEY, AboutUsActivity.PRIVACY_POLICY);
                intent.putExtra(AboutUsActivity.ARG_TITLE, getString(R.string.label_privacy_policy));
                startActivity(intent);
            });

            // 确定按钮
            Button btnOK = layout.findViewById(R.id.btn_agree);
            btnOK.setOnClickListener(v -> {
                dialog.dismiss();
                // The flag is saved only on agree. This is the sole write of AGREEMENT in this
                // class.
                SPUtils.getInstance(getApplicationContext()).put(AGREEMENT, true);
            });
            // 取消按钮
            Button btnCancel = layout.findViewById(R.id.btn_disagree);
            btnCancel.setOnClickListener(v -> {
                dialog.dismiss();
                // Closing without saving leaves the flag false, so the next start asks again.
                finish();
            });

        }
    }

    /**
     * Builds a new list on every call. The order of additions fixes both the grid position and the
     * index that onItemClick looks up. None of the lambdas uses its position argument.
     */
    public List<HomepageItem> getHomepageItems() {

        List<HomepageItem> items = new ArrayList<>();

        items.add(new HomepageItem(getString(R.string.title_activity_compass),
                R.drawable.ic_zhinanzhen, position -> {
            openActivity(CompassActivity.class);
        }));

        items.add(new HomepageItem(getString(R.string.title_activity_ruler),
                R.drawable.ic_biaochi, position -> {
            openActivity(RulerMainActivity.class);
        }));

        items.add(new HomepageItem(getString(R.string.title_activity_spirit),
                R.drawable.ic_shuipingyi, position -> {
            openActivity(SpiritActivity.class);
        }));

        items.add(new HomepageItem(getString(R.string.title_activity_mirror),
                R.drawable.ic_jingzi, position -> {
            gotoMirrorActivity();
        }));


        items.add(new HomepageItem(getString(R.string.title_activity_led),
                R.drawable.ic_led, position -> {
            openActivity(LauncherActivity.class);
        }));

        items.add(new HomepageItem(getString(R.string.title_activity_flashlight),
                R.drawable.ic_shoudiantong, position -> {
            gotoTorchActivity();
        }));


        items.add(new HomepageItem(getString(R.string.title_activity_qrcode_scan),
                R.drawable.ic_erweimashaom, position -> {
            // Scanning needs the camera, so the tile goes through the permission check, which then
            // starts the scan.
            checkCameraPermissions();
        }));

        items.add(new HomepageItem(getString(R.string.title_activity_qrcode_build),
                R.drawable.ic_erweimashengc, position -> {
            // Generating a code goes through the storage check before CodeActivity opens.
            checkExternalStoragePermissions();
        }));

        items.add(new HomepageItem(getString(R.string.title_activity_recorder),
                R.drawable.ic_luyin, position -> {
            gotoAudioRecordActivity();
        }));

        return items;
    }

    private void initRecyclerView() {
        ItemListAdapter adapter = new ItemListAdapter(getHomepageItems());
        adapter.setOnItemClickListener(new ItemListAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The list is rebuilt for each click. The position maps to the right item only
                // because getHomepageItems always adds the tiles in the same order. The null check
                // skips tiles that have no action.
                if (getHomepageItems().get(position).getOnItemClick() != null) {
                    getHomepageItems().get(position).getOnItemClick().onClick(position);
                }
            }
        });

        // Three columns; the nine tiles fill three rows of 3.
        GridLayoutManager layoutManage = new GridLayoutManager(mContext, 3);
        recyclerView.setLayoutManager(layoutManage);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        /** 返回键 */
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            //将mHits数组001项拷贝到000项,即最左项，最右项始终为新值
            System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
            //最后一项赋新值
            mHits[mHits.length - 1] = SystemClock.uptimeMillis();
            // Reads the clock again instead of using the stored value, so the difference can be a
            // few milliseconds larger than the real gap.
            if (SystemClock.uptimeMillis() - mHits[0] > EXIT_INTERVAL) {
                //点击时间超过2000ms 提示退出应用
                DisplayToastLong(getString(R.string.tips_exit_app));
            } else {
                // Finishes this screen first, then asks AppManager to close the whole app.
                finish();
                //点击事件 双击返回键退出应用
                AppManager.getInstance().AppExit(mContext);
            }
            // Consuming the event stops the default Back handling, which would otherwise finish
            // the screen on the first press.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Starts the capture screen for a result with request code 1 and custom enter/exit animations.
     * Continuous scan is turned off, so a single result is expected.
     */
    private void startScan(Class<?> cls, String title) {
        ActivityOptionsCompat optionsCompat = ActivityOptionsCompat
                .makeCustomAnimation(this, R.anim.in, R.anim.out);

        Intent intent = new Intent(this, cls);
        intent.putExtra("key_title", title);
        intent.putExtra("key_continuous_scan", false);
        ActivityCompat.startActivityForResult(this, intent, 1, optionsCompat.toBundle());
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the scan started by startScan.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            // The scanned text is copied to the clipboard and also shown in the toast.
            String result = data.getStringExtra(Intents.Scan.RESULT);
            ClipboardUtil.copyToClipboard(result);
            DisplayToastLong(getString(R.string.label_scan_result, result));
        }
    }

    private void startCode() {
        Intent intent = new Intent(this, CodeActivity.class);
        startActivity(intent);
    }


    /**
     * 检查 相机 权限
     */
    @AfterPermissionGranted(1)
    private void checkCameraPermissions() {
        String[] perms = {Manifest.permission.CAMERA};
        if (EasyPermissions.hasPermissions(this, perms)) {
            startScan(CustomCaptureActivity.class, getString(R.string.title_activity_qrcode_scan));
        } else {
            EasyPermissions.requestPermissions(this,
                    getString(R.string.permission_camera), 1, perms);
        }
    }


    /**
     * 检查 读取存储卡权限
     */
    @AfterPermissionGranted(2)
    private void checkExternalStoragePermissions() {
        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(this, perms)) {
            // CodeActivity opens only when both read and write storage are granted. Otherwise code
            // 2 is requested and this method runs again after the grant.
            startCode();
        } else {
            EasyPermissions.requestPermissions(this,
                    getString(R.string.permission_external_storage), 2, perms);
        }
    }


    /**
     * 镜子
     */
    @AfterPermissionGranted(3)
    private void gotoMirrorActivity() {
        // Asks for camera and storage together but shows the storage rationale string. The screen
        // opens only when both are granted.
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        if (EasyPermissions.hasPermissions(this, perms)) {
            openActivity(MirrorActivity.class);
        } else {
            EasyPermissions.requestPermissions(this,
                    getString(R.string.permission_external_storage), 3, perms);
        }
    }


    /**
     * 手电筒
     */
    @AfterPermissionGranted(5)
    private void gotoTorchActivity() {
        String[] perms = {Manifest.permission.CAMERA};
        if (EasyPermissions.hasPermissions(this, perms)) {
            // Fully qualified because this class is also named MainActivity.
            openActivity(com.melsazo.smarttool.activity.torch.MainActivity.class);
        } else {
            EasyPermissions.requestPermissions(this,
                    getString(R.string.permission_camera), 5, perms);
        }
    }


    /**
     * 录音
     */
    @AfterPermissionGranted(4)
    private void gotoAudioRecordActivity() {
        // All three permissions must be held before the recorder opens. Code 4 brings the user
        // back here once they are all granted.
        String[] perms = {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(this, perms)) {
            openActivity(AudioRecorderActivity.class);
        } else {
            EasyPermissions.requestPermissions(this,
                    getString(R.string.permission_record_audio), 4, perms);
        }
    }
}
