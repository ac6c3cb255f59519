/*
 * Drives each tool screen of the app under Robolectric, through its real views. Every test first
 * sets up the simulated hardware it needs (sensors, legacy and camera2 cameras, permissions), then
 * builds the activity, acts on it and checks what is shown or drawn and what is released on pause.
 * addSensor and send share the application's SensorManager. A sensor must therefore be registered
 * with addSensor before the activity is set up, and send then delivers readings to whatever
 * listeners the activity has added. darkRuns reads one column of a rendered bitmap to count the
 * ruler's tick marks.
 */
package com.melsazo.smarttool.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.client.android.Intents;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.melsazo.smarttool.R;
import com.melsazo.smarttool.activity.compass.CompassActivity;
import com.melsazo.smarttool.activity.mirror.MirrorActivity;
import com.melsazo.smarttool.activity.qrcode.CodeActivity;
import com.melsazo.smarttool.activity.qrcode.CustomCaptureActivity;
import com.melsazo.smarttool.activity.ruler.RulerMainActivity;
import com.melsazo.smarttool.activity.scrolltextview.LauncherActivity;
import com.melsazo.smarttool.activity.spirit.SpiritActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The home screen's tools, each through its real screen with the host's stand-ins for the device.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    /**
     * Registers a new sensor of the given type with the application's SensorManager and returns it
     * so readings can later be sent from it; every test calls it before building the activity, so
     * the sensor is already present when the activity starts listening.
     */
    private static Sensor addSensor(int type) {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensors).addSensor(sensor);
        return sensor;
    }

    /**
     * Builds one SensorEvent from the given sensor with the values in order (x, y, z for the
     * sensors used here) and hands it to every listener currently registered on the shared
     * SensorManager, so the assertions right after see its effect.
     */
    private static void send(Sensor sensor, float... values) {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
    }

    /**
     * Reads the text of the view with the given id; it throws ClassCastException if that view is
     * not a TextView and NullPointerException if the id is not in the layout.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void compassShowsTheHeadingOfTheFieldAndReleasesTheSensorsWhenPaused() {
        // The heading checked below depends on readings from both sensors, so both are registered
        // before setup.
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        ActivityController<CompassActivity> controller = Robolectric.buildActivity(CompassActivity.class).setup();
        CompassActivity compass = controller.get();
        assertEquals(compass.getString(R.string.title_activity_compass), text(compass, R.id.title_layout_title_text));

        // Lying flat with magnetic north to the left of the top edge: the top points east.
        send(accelerometer, 0f, 0f, 9.81f);
        send(magnetometer, -22f, 0f, -40f);
        // A 90 degree heading is shown as 90° E, and the dial is turned by the negative of the
        // heading, -90, within 0.01.
        assertEquals("90° E", text(compass, R.id.compass_heading));
        assertEquals(-90f, compass.findViewById(R.id.compass_dial).getRotation(), 0.01f);

        // The horizontal field now points along +y, straight up the top edge, so the heading drops
        // to 0 and reads 0° N.
        send(magnetometer, 0f, 22f, -40f);
        assertEquals("0° N", text(compass, R.id.compass_heading));

        // After pause the activity must no longer be a listener on the SensorManager, so neither
        // sensor keeps delivering events to it.
        controller.pause();
        SensorManager sensors = (SensorManager) compass.getSystemService(Context.SENSOR_SERVICE);
        assertFalse(shadowOf(sensors).hasListener(compass));
    }

    @Test
    public void rulerDrawsATickEachMillimetreAndALongOneEachCentimetre() {
        // setup() takes the activity to resumed and visible; the ruler view's size then sizes the
        // bitmap, and a zero width or height would make createBitmap throw.
        RulerMainActivity ruler = Robolectric.buildActivity(RulerMainActivity.class).setup().get();
        View view = ruler.findViewById(R.id.ruler_view);
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Pixels in one millimetre for the current display metrics, a float used as the tick
        // spacing.
        float mm = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1, ruler.getResources().getDisplayMetrics());
        // Ticks sit at each whole millimetre from the top edge down, so the count is the height in
        // millimetres rounded up: for a height of 100.5 mm the ticks are 0 through 100, and ceil
        // gives 101.
        int expectedTicks = (int) Math.ceil(view.getHeight() / mm);
        // Column x = 1 crosses every tick, so each tick must appear as one separate dark run; in
        // the next check the integer (n + 9) / 10 is ceil(n / 10), the centimetre ticks at indices
        // 0, 10, 20 and so on, so 101 ticks give 11.
        assertEquals(expectedTicks, darkRuns(bitmap, 1));
        // Past the 4 mm of the half-centimetre ticks only the centimetre ticks (6 mm) reach.
        assertEquals((expectedTicks + 9) / 10, darkRuns(bitmap, Math.round(5 * mm)));
    }

    /**
     * Counts the separate vertical stretches of dark pixels in column x, top to bottom; a pixel is
     * dark when its red channel is below 128, and a run is counted at each light-to-dark step, so
     * two ticks touching with no light pixel between them count as one.
     */
    private static int darkRuns(Bitmap bitmap, int x) {
        int runs = 0;
        // Starts as light so that a run beginning on the first row is still counted.
        boolean dark = false;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            boolean now = Color.red(bitmap.getPixel(x, y)) < 128;
            if (now && !dark) {
                runs++;
            }
            dark = now;
        }
        return runs;
    }

    @Test
    public void spiritLevelShowsTheTiltAndMovesTheBubbleToTheHighSide() {
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        SpiritActivity spirit = Robolectric.buildActivity(SpiritActivity.class).setup().get();
        // Right edge raised by 30 degrees.
        send(accelerometer, 4.905f, 0f, 8.496f);
        // The reading above is 9.81 × sin 30° on x and 9.81 × cos 30° on z, so atan2(4.905, 8.496)
        // gives 30 for the x tilt and 0 for y; both are passed as doubles to the same format
        // string the screen uses.
        assertEquals(spirit.getString(R.string.spirit_angles, 30.0, 0.0), text(spirit, R.id.spirit_angles));
        View bubble = spirit.findViewById(R.id.spirit_bubble);
        // With the right edge raised, the bubble must sit right of centre (positive x) and stay on
        // the centre line vertically, because y reads zero.
        assertTrue(bubble.getTranslationX() > 0);
        assertEquals(0f, bubble.getTranslationY(), 0.01f);
    }

    @Test
    public void mirrorPreviewsTheFrontCameraAndReleasesItWhenPaused() {
        // Back camera at id 0 and front camera at id 1, so opening the front camera must pick id 1
        // rather than the first one.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);

        ActivityController<MirrorActivity> controller = Robolectric.buildActivity(MirrorActivity.class).setup();
        SurfaceView preview = controller.get().findViewById(R.id.mirror_preview);
        SurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // The test announces the surface itself by calling surfaceCreated on every callback the
        // activity added to the fake holder; the camera checks below depend on this step.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The opened camera is read from the activity's private field named camera, so renaming
        // that field breaks this test.
        Camera camera = ReflectionHelpers.getField(controller.get(), "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(holder, shadowOf(camera).getPreviewDisplay());

        // Pausing must release the camera, not just stop the preview.
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void ledShowsTheTypedTextLargeAndScrolling() {
        LauncherActivity led = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ((EditText) led.findViewById(R.id.led_input)).setText("HELLO LED");
        // The show click must swap the input panel for the large text view.
        led.findViewById(R.id.led_show).performClick();
        TextView shown = led.findViewById(R.id.led_text);
        assertEquals("HELLO LED", shown.getText().toString());
        assertEquals(View.VISIBLE, shown.getVisibility());
        assertEquals(View.GONE, led.findViewById(R.id.led_input_panel).getVisibility());
        // A marquee only scrolls while the TextView is selected, hence both checks.
        assertEquals(TextUtils.TruncateAt.MARQUEE, shown.getEllipsize());
        assertTrue(shown.isSelected());

        // Back while the text is showing must return to the input panel instead of finishing the
        // screen.
        led.onBackPressed();
        assertEquals(View.VISIBLE, led.findViewById(R.id.led_input_panel).getVisibility());
        assertFalse(led.isFinishing());
    }

    @Test
    public void flashlightButtonSwitchesTheTorchAndPausingSwitchesItOff() {
        // A camera2 camera with id "0" that reports a flash; the torch screen is checked through
        // the torch mode of that id.
        CameraManager cameras = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(cameras).addCamera("0", characteristics);

        ActivityController<com.melsazo.smarttool.activity.torch.MainActivity> controller =
                Robolectric.buildActivity(com.melsazo.smarttool.activity.torch.MainActivity.class).setup();
        Activity torch = controller.get();
        // Three clicks in turn: on, off, on again, with the button label following each state.
        torch.findViewById(R.id.torch_toggle).performClick();
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        assertEquals(torch.getString(R.string.label_torch_on), text(torch, R.id.torch_toggle));
        torch.findViewById(R.id.torch_toggle).performClick();
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        assertEquals(torch.getString(R.string.label_torch_off), text(torch, R.id.torch_toggle));

        // The torch is left on before pause, so the final check proves that pausing turns it off
        // rather than finding it already off.
        torch.findViewById(R.id.torch_toggle).performClick();
        controller.pause();
        assertFalse(shadowOf(cameras).getTorchMode("0"));
    }

    @Test
    public void scanResultGoesBackToTheHomeScreenWhichShowsAndCopiesIt() {
        // Camera permission is granted before the home screen starts; the checks below expect the
        // tap to launch the scanner at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity home = MainActivityTest.start(MainActivity.class, null);
        // The click must start the capture screen for a result with request code 1 and single-shot
        // scanning; the default passed for key_continuous_scan is true, so a missing extra fails
        // the check.
        MainActivityTest.tile(home, 6).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(1, scan.requestCode);
        assertEquals(CustomCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertFalse(scan.intent.getBooleanExtra("key_continuous_scan", true));

        // The capture screen is started with the exact intent the home screen sent.
        CustomCaptureActivity capture = MainActivityTest.start(CustomCaptureActivity.class, scan.intent);
        assertEquals(home.getString(R.string.title_activity_qrcode_scan), text(capture, R.id.title_layout_title_text));
        // Delivers a decoded QR result straight to the capture screen's callback, with null raw
        // bytes and points and no source image.
        capture.barcodeResult(new BarcodeResult(new Result("https://code.example/42", null, null, BarcodeFormat.QR_CODE), null));
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        Intent result = shadowOf(capture).getResultIntent();
        assertEquals("https://code.example/42", result.getStringExtra(Intents.Scan.RESULT));

        // Hands the result back to the home screen under the original request; the home screen
        // must copy the text to the clipboard and show it in a toast.
        shadowOf(home).receiveResult(scan.intent, Activity.RESULT_OK, result);
        ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://code.example/42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(home.getString(R.string.label_scan_result, "https://code.example/42"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void codeScreenMakesAQrCodeThatReadsBackAndRefusesAnEmptyText() throws Exception {
        CodeActivity code = Robolectric.buildActivity(CodeActivity.class).setup().get();
        ImageView image = code.findViewById(R.id.code_image);
        // With the input still empty, the build click must only show a tip and leave the image
        // without a drawable.
        code.findViewById(R.id.code_build).performClick();
        assertEquals(code.getString(R.string.tips_code_empty), ShadowToast.getTextOfLatestToast());
        assertNull(image.getDrawable());

        ((EditText) code.findViewById(R.id.code_input)).setText("SmartTool 二维码");
        // A second build, now with text that contains non-ASCII characters.
        code.findViewById(R.id.code_build).performClick();
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertNotNull(bitmap);
        // The drawn bitmap is read back as ARGB pixels, turned into luminance, binarized and
        // decoded with ZXing's QR reader; getting the same string back proves the code is readable
        // and that its non-ASCII characters survive the round trip.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
        assertEquals("SmartTool 二维码", new QRCodeReader().decode(binary).getText());
    }
}
