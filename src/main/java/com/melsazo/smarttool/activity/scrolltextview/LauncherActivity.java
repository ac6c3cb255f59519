/*
 * Switches one screen between two states: the input panel, and the LED text view scrolling the
 * typed text. The show button copies the text, swaps the two views' visibility and starts the
 * marquee. onBackPressed swaps them back while the LED is visible, and leaves the screen only when
 * the input panel is showing.
 */
package com.melsazo.smarttool.activity.scrolltextview;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melsazo.smarttool.R;
import com.melsazo.smarttool.activity.base.BaseActivity;

/**
 * LED text: type a text, then see it large and scrolling across the screen. Back returns to the
 * typing.
 */
public class LauncherActivity extends BaseActivity {

    private TextView title;
    private View inputPanel;
    private EditText input;
    private TextView led;

    @Override
    protected void findViewById() {
        title = $(R.id.title_layout_title_text);
        inputPanel = $(R.id.led_input_panel);
        input = $(R.id.led_input);
        led = $(R.id.led_text);
    }

    @Override
    protected void initView() {
        title.setText(R.string.title_activity_led);
        findViewById(R.id.title_layout_back_button).setOnClickListener(view -> finish());
        findViewById(R.id.led_show).setOnClickListener(view -> {
            led.setText(input.getText().toString());
            inputPanel.setVisibility(View.GONE);
            led.setVisibility(View.VISIBLE);
            // A TextView marquee scrolls only while the view is selected, hence setSelected(true).
            // A repeat limit of -1 makes it repeat without end. Text that fits the width does not
            // scroll.
            led.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            led.setMarqueeRepeatLimit(-1);
            led.setSelected(true);
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_led);
        findViewById();
        initView();
    }

    @Override
    public void onBackPressed() {
        // The title bar's back button calls finish() directly, so it leaves even from the LED
        // state.
        if (led.getVisibility() == View.VISIBLE) {
            led.setVisibility(View.GONE);
            inputPanel.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }
}
