/*
 * Drives one recording screen. onCreate asks for any permissions in Constants.PERMISSIONS that are
 * not yet granted, makes the storage folders and wires the buttons. The start button checks
 * permissions again, builds a decoder from DecoderFactory with realHandler, and starts
 * RecordService with the file name, save flag and mode as extras. Progress, status, warnings and
 * the end of a run come back as Message objects in onMessage, keyed by msg.what, which update the
 * text views, the progress bar and the buttons. Recording is stopped through
 * mDecoder.stopRecording from the stop button or message 5. The service is stopped by message 6 or
 * when the screen is destroyed.
 */
package com.melsazo.smarttool.activity.audiorecorder;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melsazo.smarttool.R;
import com.example.xuyueqing.infohiding.codec.DecoderFactory;
import com.example.xuyueqing.infohiding.codec.VarLenFFTModeDecoder;
import com.example.xuyueqing.infohiding.codec.RecordDecodeBase;
import com.example.xuyueqing.infohiding.utils.RecordService;
import com.example.xuyueqing.infohiding.utils.WeakHandler;

import java.io.File;
import java.util.ArrayList;

/**
 * 录制音频
 */
public class AudioRecorderActivity extends AppCompatActivity implements WeakHandler.MessageListener, View.OnClickListener {

    private static final String TAG = "AudioRecorderActivity";
    /**
     * Request code for the batch request in requestPermission; onRequestPermissionsResult reports
     * failures only for this code.
     */
    private final int MAIN_REQUEST = 1;
    private ProgressBar mProgressBar;
    private TextView mRecordProcessStatus;
    private EditText mRecordWavText;
    private TextView mRecordProcessText;
    private TextView mWarning;
    private Button mStartButton;
    private Button mStopButton;

    private ArrayList<String> mPermissionList;
    /**
     * Set on each start: false when the name field is empty, true otherwise, and sent to
     * RecordService as SaveFileFlag.
     */
    private volatile boolean mSaveFileFlag = true;
    /**
     * The same mode number goes to DecoderFactory.create and to RecordService as RecordMode, so
     * the decoder and the service get the same value.
     */
    private final int mDecodeMode = 4;
    /**
     * After a named start this holds the full path, e.g. the name take1 gives RECEIVE_FILE_PATH +
     * /take1.wav; with an empty name it stays the empty string and is still sent.
     */
    private String mSaveFilename;

    /**
     * Built around this activity as its MessageListener and given to each decoder at start.
     */
    WeakHandler realHandler;
    /**
     * Replaced on every start click; both stop paths call stopRecording on whichever decoder was
     * made last.
     */
    RecordDecodeBase mDecoder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aodio_recorder);

        TextView titleView = findViewById(R.id.title_layout_title_text);
        titleView.setText(R.string.title_activity_recorder);

        View backButton = findViewById(R.id.title_layout_back_button);
        backButton.setOnClickListener(view -> finish());

        mPermissionList = new ArrayList<>();
        // Runs before createDirs, so on first launch the folders may be made before storage access
        // is granted; onRequestPermissionsResult calls createDirs again.
        requestPermission();
        createDirs();
        mProgressBar = findViewById(R.id.progress_bar);

        mStartButton = findViewById(R.id.start_record);
        mStopButton = findViewById(R.id.stop_record);

        mStartButton.setEnabled(true);
        mStopButton.setEnabled(false);

        mStartButton.setOnClickListener(this);
        mStopButton.setOnClickListener(this);

        mRecordProcessText = findViewById(R.id.record_process);
        mRecordProcessText.setMovementMethod(ScrollingMovementMethod.getInstance());

        mRecordProcessStatus = findViewById(R.id.record_status);
        mWarning = findViewById(R.id.warning);

        mPermissionList = new ArrayList<>();

        realHandler = new WeakHandler<>(this);
    }

    /**
     * Collects every permission from Constants.PERMISSIONS that is not yet granted and asks for
     * all of them in one request under MAIN_REQUEST; nothing is requested when all are granted.
     */
    public void requestPermission() {
        /*
         * 请求所有必要权限
         */
        for (int i = 0; i < Constants.PERMISSIONS.length; i++) {
            if (ContextCompat.checkSelfPermission(this, Constants.PERMISSIONS[i]) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(Constants.PERMISSIONS[i]);
            }
        }

        if (!mPermissionList.isEmpty()) {
            String[] permissions = mPermissionList.toArray(new String[mPermissionList.size()]);
            ActivityCompat.requestPermissions(this, permissions, MAIN_REQUEST);
        }
    }

    /**
     * Unlike requestPermission, this shows a toast and sends a separate request for each missing
     * permission, using its array index as the request code, and returns false if any is missing.
     * With the current list, index 1 equals MAIN_REQUEST, so a refused write permission is
     * reported again in onRequestPermissionsResult, while indexes 0 and 2 fall to default.
     */
    private boolean checkPermissions() {
        boolean result = true;
        for (int i = 0; i < Constants.PERMISSIONS.length; i++) {
            if (ContextCompat.checkSelfPermission(this, Constants.PERMISSIONS[i]) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Failed to obtain permission : " + Constants.PERMISSIONS[i], Toast.LENGTH_LONG).show();
                result = false;
                String[] permission = {Constants.PERMISSIONS[i]};
                ActivityCompat.requestPermissions(this, permission, i);
            }
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);
        switch (requestCode) {
            case MAIN_REQUEST:
                // grantResults and permissions are parallel arrays, so index i names the
                // permission that failed.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, "Failed to obtain permission : " + permissions[i], Toast.LENGTH_LONG).show();
                    }
                }
                break;
            default:
                break;
        }
        // Runs for every request code, granted or not, so folders that could not be made earlier
        // are tried again.
        createDirs();
    }

    /**
     * Makes the save, encode and receive folders; each mkdirs also makes the shared root, and
     * existing folders are left as they are.
     */
    public void createDirs() {
        /**
         * 创建数据文件夹,方便存放
         */
        File dir = new File(Constants.SAVE_FILE_PATH);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        dir = new File(Constants.ENCODE_FILE_PATH);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        dir = new File(Constants.RECEIVE_FILE_PATH);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops RecordService before the activity goes away, so the service is not left running
        // once this screen is closed.
        Intent intentService = new Intent(this, RecordService.class);
        stopService(intentService);
        super.onDestroy();
    }

    /**
     * 按钮点击事件
     *
     * @param v View对象
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.start_record:
                // Shows toasts and sends new requests for missing permissions; recording starts
                // only if all of them are already granted at this moment.
                boolean result = checkPermissions();
                // The previous decoder of this mode is dropped, so the new one reports to this screen.
                if (VarLenFFTModeDecoder.getHandler() != null) {
                    VarLenFFTModeDecoder.reset();
                }
                // A decoder is created even when permissions fail. That keeps mDecoder non-null
                // for the stop button, and stop is only enabled after a start that succeeds.
                mDecoder = DecoderFactory.create(mDecodeMode, realHandler);

                if (result) {
                    mRecordWavText = findViewById(R.id.record_wav_name);
                    // The name is read only here, at start, so edits made during recording do not
                    // change this run.
                    mSaveFilename = mRecordWavText.getText().toString();

                    /**
                     * 没有给录音文件取名时不保存录音文件
                     */
                    if (mSaveFilename.equals("")) {
                        mSaveFileFlag = false;
                    } else {
                        mSaveFileFlag = true;
                        mSaveFilename = Constants.RECEIVE_FILE_PATH + "/" + mSaveFilename + ".wav";
                    }
                    /**
                     * 开始录音，按钮变更
                     */
                    mStartButton.setEnabled(false);
                    mStopButton.setEnabled(true);

                    mRecordProcessText.setText("");
                    mRecordProcessText.invalidate();
                    if (!mSaveFileFlag) {
                        String str = "不保存录音文件！" + "\n\n";
                        mRecordProcessText.append(str);
                    }
                    // Progress restarts at 0; message 0 then raises it, and messages 1 and 4 set
                    // it to 100.
                    mProgressBar.setProgress(0);

                    Intent intentService = new Intent(this, RecordService.class);
                    intentService.putExtra("SaveFilename", mSaveFilename);
                    intentService.putExtra("SaveFileFlag", mSaveFileFlag);
                    intentService.putExtra("RecordMode", mDecodeMode);
                    Bundle bundle = new Bundle();
                    // This bundle is never attached to intentService, so the service does not get
                    // mDecoder from it.
                    bundle.putSerializable("mHandler", mDecoder);
                    startService(intentService);
                }
                break;
            case R.id.stop_record:
                /**
                 *  退出录音
                 */
                mStopButton.setEnabled(false);
                mDecoder.stopRecording();
                break;
            default:
                break;
        }
    }

    /**
     * 消息处理
     */
    @Override
    public void onMessage(Message msg) {
        // msg.what selects the action: 0 appends log text, 2 sets the status and 3 sets the
        // warning (these three cast msg.obj to String), 4 fills the bar, 1 ends a run, 5 stops
        // recording and 6 stops the service.
        switch (msg.what) {
            /*
             借助Handler为工作线程提供界面显示的一些支持
             */
            case 0:
                String str = (String) msg.obj;
                mRecordProcessText.append(str);

                // Estimates the text height as line count times line height and scrolls so the
                // last line sits at the bottom; e.g. 20 lines of 40 px give 800, so a 600 px view
                // scrolls to 200.
                int height = mRecordProcessText.getLineCount() * mRecordProcessText.getLineHeight();
                if (height > mRecordProcessText.getHeight()) {
                    mRecordProcessText.scrollTo(0, height - mRecordProcessText.getHeight());
                }
                // Each log message adds 3 to the bar, so progress follows the number of messages,
                // not elapsed time.
                mProgressBar.incrementProgressBy(3);
                mRecordProcessText.invalidate();
                break;
            case 2:
                str = (String) msg.obj;
                mRecordProcessStatus.setText(str);
                mRecordProcessStatus.invalidate();
                break;
            case 4:
                mProgressBar.setProgress(100);
                break;
            // End of a run: fill the bar, put the buttons back in the idle state and clear the
            // name field for the next recording.
            case 1:
                mProgressBar.setProgress(100);
                if (mStartButton != null) {
                    mStartButton.setEnabled(true);
                }
                if (mStopButton != null) {
                    mStopButton.setEnabled(false);
                }
                // The field is looked up again because mRecordWavText is assigned only on a
                // successful start.
                mRecordWavText = findViewById(R.id.record_wav_name);
                if (mRecordWavText != null) {
                    mRecordWavText.setText("");
                }
                break;
            case 5:
                // The same steps as the stop button, so a stop can also come in as a message;
                // mDecoder must already be set.
                mStopButton.setEnabled(false);
                mDecoder.stopRecording();
                break;
            case 6:
                Intent intent = new Intent(this, RecordService.class);
                stopService(intent);
                break;
            case 3:
                String warning = (String) msg.obj;
                mWarning.setText(warning);
                mWarning.invalidate();
                break;
            default:
                break;
        }
    }
}
