/*
 * When the build button is tapped, the typed text becomes a 400 by 400 QR code bitmap made by
 * ZXing's BarcodeEncoder, which is shown in the image view. Empty text only shows a toast. An
 * encoding error is also shown as a toast, and the previous image stays.
 */
package com.melsazo.smarttool.activity.qrcode;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.melsazo.smarttool.R;
import com.melsazo.smarttool.activity.base.BaseActivity;

import java.util.Collections;
import java.util.Map;

/**
 * Makes a QR code image from the entered text and shows it.
 */
public class CodeActivity extends BaseActivity {

    /**
     * Width and height in pixels asked of the encoder for the bitmap.
     */
    private static final int CODE_SIZE = 400;

    private TextView title;
    private EditText input;
    private ImageView image;

    @Override
    protected void findViewById() {
        title = $(R.id.title_layout_title_text);
        input = $(R.id.code_input);
        image = $(R.id.code_image);
    }

    @Override
    protected void initView() {
        title.setText(R.string.title_activity_qrcode_build);
        findViewById(R.id.title_layout_back_button).setOnClickListener(view -> finish());
        findViewById(R.id.code_build).setOnClickListener(view -> {
            String text = input.getText().toString();
            // Checked here because ZXing's QR writer rejects empty contents with an
            // IllegalArgumentException, which the catch below does not handle.
            if (text.isEmpty()) {
                DisplayToastLong(getString(R.string.tips_code_empty));
                return;
            }
            try {
                // UTF-8, so that text beyond Latin-1 (such as Chinese) reads back as typed.
                Map<EncodeHintType, Object> hints = Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8");
                BarcodeEncoder encoder = new BarcodeEncoder();
                // encode builds the bit matrix and createBitmap paints it. Both run on the UI
                // thread when the button is tapped.
                image.setImageBitmap(encoder.createBitmap(encoder.encode(text, BarcodeFormat.QR_CODE, CODE_SIZE, CODE_SIZE, hints)));
            } catch (WriterException e) {
                // Raised, for example, when the text is too long to fit in a QR code.
                DisplayToastLong(e.toString());
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code);
        findViewById();
        initView();
    }
}
