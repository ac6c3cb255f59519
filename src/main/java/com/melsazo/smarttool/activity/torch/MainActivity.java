/*
 * Switches the camera flash's torch through CameraManager. onCreate picks the first camera whose
 * characteristics report a flash. setTorch switches that camera and updates torchOn and the button
 * label only when the call succeeds. onPause turns the torch off, so it does not stay lit after
 * the screen is left.
 */
package com.melsazo.smarttool.activity.torch;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.melsazo.smarttool.R;
import com.melsazo.smarttool.activity.base.BaseActivity;

/**
 * Flashlight: one button switches the camera's torch on and off and says which it is.
 */
public class MainActivity extends BaseActivity {

    private TextView title;
    private Button toggle;
    private CameraManager cameraManager;
    /**
     * Stays null when no camera has a flash or the list cannot be read. setTorch then does
     * nothing, and the button keeps its off label.
     */
    private String cameraId;
    private boolean torchOn;

    @Override
    protected void findViewById() {
        title = $(R.id.title_layout_title_text);
        toggle = $(R.id.torch_toggle);
    }

    @Override
    protected void initView() {
        title.setText(R.string.title_activity_flashlight);
        findViewById(R.id.title_layout_back_button).setOnClickListener(view -> finish());
        // The new state is the negation of torchOn, the last state this screen set.
        toggle.setOnClickListener(view -> setTorch(!torchOn));
        toggle.setText(R.string.label_torch_off);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_torch);
        cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : cameraManager.getCameraIdList()) {
                // The characteristic can be null as well as false, so it is compared with
                // Boolean.TRUE rather than unboxed.
                Boolean flash = cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (Boolean.TRUE.equals(flash)) {
                    cameraId = id;
                    break;
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        findViewById();
        initView();
    }

    @Override
    protected void onPause() {
        if (torchOn) {
            setTorch(false);
        }
        super.onPause();
    }

    private void setTorch(boolean on) {
        if (cameraId == null) {
            return;
        }
        try {
            cameraManager.setTorchMode(cameraId, on);
            // Set only after setTorchMode returns, so a failed call leaves torchOn and the label
            // unchanged.
            torchOn = on;
            toggle.setText(on ? R.string.label_torch_on : R.string.label_torch_off);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }
}
