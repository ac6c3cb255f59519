/*
 * Decodes a saved wave file in a foreground service. Each start command reads the file name, a
 * decode mode and a WeakHandler from the intent, asks WaveDecoderFactory for the decoder of that
 * mode and starts it on the file. Only one decoder is held at a time; a new command or the
 * destruction of the service cancels the current one.
 */
package com.example.xuyueqing.infohiding.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.example.xuyueqing.infohiding.activity.DecodeWaveActivity;
import com.example.xuyueqing.infohiding.codec.BaseWaveDecoder;
import com.example.xuyueqing.infohiding.codec.WaveDecoderFactory;
import com.melsazo.smarttool.R;

public class WaveDecodeService extends Service {
    private BaseWaveDecoder decoder;
    private String filename;
    private int decodeMode;
    private WeakHandler handler;
    public WaveDecodeService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused, so only startService intents drive the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Intent notificationIntent = new Intent(this, DecodeWaveActivity.class);
        // Tapping the notification opens DecodeWaveActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_luyin)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .build();
        // Uses notification id 1, the same id RecordService uses.
        startForeground(1, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart after the process was killed brings no intent, and nothing to decode.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        this.filename = intent.getStringExtra("filename");
        // Mode 3 is the default when the extra is missing.
        this.decodeMode = intent.getIntExtra("DecodeMode", 3);
        handler = (WeakHandler) intent.getSerializableExtra("mHandler");
        if (decoder != null) {
            // The previous decoder is cancelled before its reference is overwritten.
            decoder.cancel();
        }
        decoder = WaveDecoderFactory.createDecoder(decodeMode, handler);
        decoder.startDecode(filename);
        // The result from super lets the system restart the service with a null intent, which is
        // handled above.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (decoder != null) {
            decoder.cancel();
        }
        super.onDestroy();
    }


}
