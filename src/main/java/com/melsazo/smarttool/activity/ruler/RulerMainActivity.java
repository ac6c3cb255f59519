/*
 * Sets up only the title bar: the layout is inflated, the title is set, and back closes the
 * screen. The ruler itself is drawn by the views of activity_ruler, not by code here.
 */
package com.melsazo.smarttool.activity.ruler;

import android.os.Bundle;
import android.widget.TextView;

import com.melsazo.smarttool.R;
import com.melsazo.smarttool.activity.base.BaseActivity;

/**
 * A ruler along the screen's edge, scaled from the display's dpi.
 */
public class RulerMainActivity extends BaseActivity {

    private TextView title;

    @Override
    protected void findViewById() {
        title = $(R.id.title_layout_title_text);
    }

    @Override
    protected void initView() {
        title.setText(R.string.title_activity_ruler);
        findViewById(R.id.title_layout_back_button).setOnClickListener(view -> finish());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ruler);
        findViewById();
        initView();
    }
}
