package com.melsazo.smarttool.activity.spirit;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melsazo.smarttool.R;
import com.melsazo.smarttool.activity.base.BaseActivity;

/**
 * Shows the tilt on both axes from the accelerometer, with a bubble that moves away from the low
 * side as in a spirit level.
 */
public class SpiritActivity extends BaseActivity implements SensorEventListener {

    private SensorManager sensorManager;
    private TextView title;
    private TextView angles;
    private View bubble;
    private View level;

    @Override
    protected void findViewById() {
        title = $(R.id.title_layout_title_text);
        angles = $(R.id.spirit_angles);
        bubble = $(R.id.spirit_bubble);
        level = $(R.id.spirit_level);
    }

    @Override
    protected void initView() {
        title.setText(R.string.title_activity_spirit);
        findViewById(R.id.title_layout_back_button).setOnClickListener(view -> finish());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spirit);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        findViewById();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    protected void onPause() {
        sensorManager.unregisterListener(this);
        super.onPause();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // Tilt of each axis from the horizontal, in degrees: 0 when the phone lies flat.
        double tiltX = Math.toDegrees(Math.atan2(x, Math.sqrt(y * y + z * z)));
        // atan2 against the length of the other two axes keeps each tilt within -90 to 90. For
        // example, x = 9.81 with y = z = 0 gives 90.
        double tiltY = Math.toDegrees(Math.atan2(y, Math.sqrt(x * x + z * z)));
        // spirit_angles must take two floating-point arguments.
        angles.setText(getString(R.string.spirit_angles, tiltX, tiltY));
        // The bubble rises to the high side: an axis whose reading is positive points up.
        float rangeX = (level.getWidth() - bubble.getWidth()) / 2f;
        float rangeY = (level.getHeight() - bubble.getHeight()) / 2f;
        // Each range is half the free space, so 90 degrees puts the bubble at the level's edge.
        // Before layout both sizes are 0 and the bubble stays centred.
        bubble.setTranslationX((float) (tiltX / 90) * rangeX);
        // Screen y grows downward, hence the minus.
        bubble.setTranslationY((float) (-tiltY / 90) * rangeY);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
