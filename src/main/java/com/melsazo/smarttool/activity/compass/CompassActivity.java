/*
 * Turns accelerometer and magnetic-field readings into a compass heading. onResume registers this
 * listener for both sensors and onPause unregisters it, so readings arrive only while the screen
 * is in front. Each event copies its three values into gravity or geomagnetic. Once both have
 * arrived, the pair gives a rotation matrix whose azimuth becomes whole degrees, 0 to 359. That
 * value is shown with one of eight direction words, and the dial turns the opposite way.
 */
package com.melsazo.smarttool.activity.compass;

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
 * Shows the heading, in degrees and a direction word, from the accelerometer and the magnetic
 * field, and turns the dial with it.
 */
public class CompassActivity extends BaseActivity implements SensorEventListener {

    private SensorManager sensorManager;
    private final float[] gravity = new float[3];
    private final float[] geomagnetic = new float[3];
    /**
     * Each flag turns true at that sensor's first reading. Until both are true no heading is
     * computed, since the other array would still hold zeros.
     */
    private boolean hasGravity;
    private boolean hasGeomagnetic;

    private TextView title;
    private TextView heading;
    private View dial;

    @Override
    protected void findViewById() {
        title = $(R.id.title_layout_title_text);
        heading = $(R.id.compass_heading);
        dial = $(R.id.compass_dial);
    }

    @Override
    protected void initView() {
        title.setText(R.string.title_activity_compass);
        findViewById(R.id.title_layout_back_button).setOnClickListener(view -> finish());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compass);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        findViewById();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the device lacks either sensor, that flag never turns true and no heading is ever
        // shown.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    protected void onPause() {
        sensorManager.unregisterListener(this);
        super.onPause();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(event.values, 0, gravity, 0, 3);
            hasGravity = true;
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, geomagnetic, 0, 3);
            hasGeomagnetic = true;
        }
        float[] rotation = new float[9];
        // getRotationMatrix returns false when the readings give no usable matrix, for example in
        // free fall. The event is then skipped and the last heading stays on screen.
        if (hasGravity && hasGeomagnetic && SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
            float[] orientation = new float[3];
            SensorManager.getOrientation(rotation, orientation);
            // orientation[0] is the azimuth in radians, from -π to π. Adding 360 before the modulo
            // maps negatives into 0 to 359: -90.4° rounds to -90, and -90 + 360 gives 270.
            int degrees = (int) ((Math.round(Math.toDegrees(orientation[0])) + 360) % 360);
            String[] directions = getResources().getStringArray(R.array.compass_directions);
            // Adding 22 before dividing by 45 centres each sector on its direction. 23° to 67°
            // give index 1, and 338° to 359° give 360 to 381, divided by 45 that is 8, which % 8
            // wraps to 0. So index 0 is used around 0°, magnetic north, and the indexes run
            // clockwise.
            heading.setText(getString(R.string.compass_heading, degrees, directions[((degrees + 22) / 45) % 8]));
            // Negated so the dial counter-rotates and its marks keep pointing the same way as the
            // phone turns.
            dial.setRotation(-degrees);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
