/*
 * Runs audio recording in a foreground service. The caller passes the file name, a save flag, a
 * mode and a WeakHandler as intent extras, and DecoderFactory picks the recorder for that mode,
 * which gets the handler. Start commands are the only entry point, since binding is refused.
 */
package com.example.xuyueqing.infohiding.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.melsazo.smarttool.activity.audiorecorder.AudioRecorderActivity;
import com.melsazo.smarttool.R;
import com.example.xuyueqing.infohiding.codec.DecoderFactory;
import com.example.xuyueqing.infohiding.codec.RecordDecodeBase;

/**
 * Foreground service that builds a recorder from the start intent's extras and starts it; a new
 * start command stops the previous recorder before replacing it, and so does destroying the service.
 */
public class RecordService extends Service {
    private RecordDecodeBase recorder;
    private String saveFilename;
    private boolean saveFileFlag;
    private int recordMode;
    private WeakHandler handler;
    protected volatile boolean running = true;

    public RecordService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused, so the service is driven only through startService intents.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate(){
        super.onCreate();
        Intent notificationIntent = new Intent(this, AudioRecorderActivity.class);
        // Tapping the notification opens AudioRecorderActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_luyin)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .build();
        // Foreground status with notification id 1 makes the system less likely to kill the
        // service while the app is in the background.
        startForeground(1, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart after the process was killed brings no intent, and nothing to record.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        saveFilename = intent.getStringExtra("SaveFilename");
        saveFileFlag = intent.getBooleanExtra("SaveFileFlag", false);
        // Mode 3 is used when the caller sets none.
        recordMode = intent.getIntExtra("RecordMode", 3);
        // The handler travels as a Serializable extra, so anything other than a WeakHandler under
        // this key makes the cast fail.
        handler = (WeakHandler) intent.getSerializableExtra("mHandler");
        if (recorder != null) {
            // Stops the recorder before replacing it, so two recorders never capture at the same
            // time.
            recorder.stopRecording();
        }
        recorder = DecoderFactory.create(recordMode, handler);
        recorder.startRecord(saveFilename, saveFileFlag);
        // The default return asks the system to restart the service after it is killed. Such a
        // restart arrives with the null intent handled above.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Stops the active recorder when the service ends.
        if (recorder != null) {
            recorder.stopRecording();
        }
        super.onDestroy();
    }


}
