/*
 * Lists the .wav files found under StoragePaths.ROOT_DIR. A tap on one starts WaveDecodeService on
 * that file in mode 4, after a fresh decoder is created with this screen's WeakHandler. The
 * decoder's messages come back through onMessage. Code 0 appends text to the output, and code 1
 * re-enables the list that decode() disabled, so no second file can be tapped until the decoder
 * sends 1. onDestroy stops the service.
 */
package com.example.xuyueqing.infohiding.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.example.xuyueqing.infohiding.codec.WaveDecoderFactory;
import com.example.xuyueqing.infohiding.codec.VarLenFFTModeWaveDecoder;
import com.example.xuyueqing.infohiding.utils.MusicFileSearcher;
import com.example.xuyueqing.infohiding.utils.StoragePaths;
import com.example.xuyueqing.infohiding.utils.WaveDecodeService;
import com.example.xuyueqing.infohiding.utils.WeakHandler;
import com.melsazo.smarttool.R;

import java.io.File;
import java.util.List;

/**
 * Decodes the text hidden in a wave file: lists the .wav files under the app's folder, decodes
 * the one tapped with WaveDecodeService (mode 4) and shows the decoder's messages.
 */
public class DecodeWaveActivity extends AppCompatActivity implements WeakHandler.MessageListener {

    /**
     * Passed both to the factory and to the service as the extra "DecodeMode". The single constant
     * keeps the two equal.
     */
    private static final int DECODE_MODE = 4;

    private List<String> files;
    private TextView output;
    private ListView list;
    private WeakHandler<DecodeWaveActivity> handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_decode_wave);

        TextView titleView = findViewById(R.id.title_layout_title_text);
        titleView.setText(R.string.title_activity_decode_wave);
        findViewById(R.id.title_layout_back_button).setOnClickListener(view -> finish());

        output = findViewById(R.id.decode_output);
        output.setMovementMethod(ScrollingMovementMethod.getInstance());
        list = findViewById(R.id.decode_file_list);
        handler = new WeakHandler<>(this);

        // Searched once, at creation, so files added later are not listed. files backs both the
        // adapter and the click handler, so a clicked position indexes it directly.
        files = MusicFileSearcher.search(new File(StoragePaths.ROOT_DIR), new String[]{".wav"});
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, files));
        list.setOnItemClickListener((parent, view, position, id) -> decode(files.get(position)));
    }

    private void decode(String file) {
        // Stays disabled until onMessage receives code 1. If the decoder never sends it, no other
        // file can be chosen.
        list.setEnabled(false);
        output.setText("");
        // The decoder is a singleton that keeps the handler it was first created with.
        VarLenFFTModeWaveDecoder.resetInstance();
        // Must follow the reset, so that the instance created here holds this activity's handler.
        WaveDecoderFactory.createDecoder(DECODE_MODE, handler);
        Intent intent = new Intent(this, WaveDecodeService.class);
        intent.putExtra("filename", file);
        intent.putExtra("DecodeMode", DECODE_MODE);
        startService(intent);
    }

    @Override
    protected void onDestroy() {
        // Stopping the service ends the decoding it runs once the screen is gone.
        stopService(new Intent(this, WaveDecodeService.class));
        super.onDestroy();
    }

    @Override
    public void onMessage(Message msg) {
        // Code 0 expects a String in obj, or the cast throws. Any code other than 0 and 1 is
        // ignored.
        switch (msg.what) {
            case 0:
                output.append((String) msg.obj);
                break;
            case 1:
                list.setEnabled(true);
                break;
            default:
                break;
        }
    }
}
