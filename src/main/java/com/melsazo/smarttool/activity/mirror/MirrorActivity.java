/*
 * Shows the front camera's live image on a SurfaceView, using the android.hardware.Camera API. The
 * camera is opened in onResume and released in onPause, while the surface arrives through the
 * holder callbacks. surfaceReady records whether the surface exists. The preview therefore starts
 * from whichever comes second: onResume with the camera open, or surfaceCreated.
 */
package com.melsazo.smarttool.activity.mirror;

import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.melsazo.smarttool.R;
import com.melsazo.smarttool.activity.base.BaseActivity;

import java.io.IOException;

/**
 * The front camera's preview, filling the screen under the title bar.
 */
public class MirrorActivity extends BaseActivity implements SurfaceHolder.Callback {

    private TextView title;
    private SurfaceView preview;
    private Camera camera;
    private boolean surfaceReady;

    @Override
    protected void findViewById() {
        title = $(R.id.title_layout_title_text);
        preview = $(R.id.mirror_preview);
    }

    @Override
    protected void initView() {
        title.setText(R.string.title_activity_mirror);
        findViewById(R.id.title_layout_back_button).setOnClickListener(view -> finish());
        preview.getHolder().addCallback(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mirror);
        findViewById();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Stops at the first front-facing camera. With none, camera stays null and startPreview
        // returns without doing anything.
        for (int id = 0; id < Camera.getNumberOfCameras() && camera == null; id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                camera = Camera.open(id);
            }
        }
        // When the screen returns, the surface can already exist and surfaceCreated will not run
        // again, so the preview must be started here.
        if (surfaceReady) {
            startPreview(preview.getHolder());
        }
    }

    @Override
    protected void onPause() {
        if (camera != null) {
            camera.stopPreview();
            // Set to null so the next onResume opens a camera again, and so startPreview skips the
            // released one.
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    private void startPreview(SurfaceHolder holder) {
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            // On failure the error is only logged, and the preview area stays empty.
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera is not touched here; onPause stops and releases it.
        surfaceReady = false;
    }
}
