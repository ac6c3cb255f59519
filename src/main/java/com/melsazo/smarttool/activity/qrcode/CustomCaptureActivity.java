/*
 * Runs a barcode scan in a DecoratedBarcodeView and returns each result through setResult, in the
 * intent built by CaptureManager.resultIntent. initView reads the title and the continuous flag
 * from the starting intent, then arms the view for one decode or for many. onResume and onPause
 * resume and pause the scanning with the screen. In single mode a result closes the screen. In
 * continuous mode each new result replaces the one set before.
 */
package com.melsazo.smarttool.activity.qrcode;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.melsazo.smarttool.R;
import com.melsazo.smarttool.activity.base.BaseActivity;

import java.util.List;

/**
 * QR scanner under the title of extra "key_title". With "key_continuous_scan" false it returns the
 * first code it reads to its caller and closes; otherwise it goes on scanning and returns the last
 * one when left.
 */
public class CustomCaptureActivity extends BaseActivity implements BarcodeCallback {

    private TextView title;
    private DecoratedBarcodeView barcodeView;
    /**
     * Set in initView before any result can arrive, and read in barcodeResult to decide whether to
     * close.
     */
    private boolean continuous;

    @Override
    protected void findViewById() {
        title = $(R.id.title_layout_title_text);
        barcodeView = $(R.id.capture_scanner);
    }

    @Override
    protected void initView() {
        title.setText(getIntent().getStringExtra("key_title"));
        findViewById(R.id.title_layout_back_button).setOnClickListener(view -> finish());
        continuous = getIntent().getBooleanExtra("key_continuous_scan", false);
        if (continuous) {
            barcodeView.decodeContinuous(this);
        } else {
            barcodeView.decodeSingle(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_capture);
        findViewById();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        barcodeView.pause();
        super.onPause();
    }

    @Override
    public void barcodeResult(BarcodeResult result) {
        // null leaves the barcode image path out of the result. If the user leaves before any code
        // is read, nothing is set and the caller receives the default cancelled result.
        setResult(Activity.RESULT_OK, CaptureManager.resultIntent(result, null));
        if (!continuous) {
            finish();
        }
    }

    @Override
    public void possibleResultPoints(List<ResultPoint> resultPoints) {
    }
}
