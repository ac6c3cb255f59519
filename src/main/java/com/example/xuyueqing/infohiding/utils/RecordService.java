package com.example.xuyueqing.infohiding.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.melsazo.smarttool.activity.audiorecorder.AudioRecorderActivity;
import com.example.xuyueqing.infohiding.codec.DecoderFactory;
import com.example.xuyueqing.infohiding.codec.RecordDecodeBase;

/**
 * Foreground service that builds a recorder from the start intent's extras and starts it; the last
 * start command replaces the recorder reference.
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
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate(){
        super.onCreate();
        Intent notificationIntent = new Intent(this, AudioRecorderActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        Notification notification = new NotificationCompat.Builder(this)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .build();
        // Going foreground keeps the process at foreground priority while recording runs in the
        // background.
        startForeground(1, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        saveFilename = intent.getStringExtra("SaveFilename");
        saveFileFlag = intent.getBooleanExtra("SaveFileFlag", false);
        // Absent "RecordMode" falls back to mode 3 in the factory.
        recordMode = intent.getIntExtra("RecordMode", 3);
        // The handler travels as a Serializable extra, so the intent must carry one under
        // "mHandler" or the recorder gets null.
        handler = (WeakHandler) intent.getSerializableExtra("mHandler");
        recorder = DecoderFactory.create(recordMode, handler);
        recorder.startRecord(saveFilename, saveFileFlag);
        return super.onStartCommand(intent, flags, startId);
    }


}
