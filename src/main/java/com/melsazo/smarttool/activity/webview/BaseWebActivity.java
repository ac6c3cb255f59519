/*
 * Opens a web page inside the app. Both the title and the address come from the starting intent,
 * under the key names defined in AboutUsActivity. A plain WebViewClient keeps followed links
 * loading in this WebView instead of handing them to a browser.
 */
package com.melsazo.smarttool.activity.webview;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.melsazo.smarttool.R;
import com.melsazo.smarttool.activity.base.BaseActivity;

/**
 * Loads the page of extra ARG_KEY in a WebView under the title of extra ARG_TITLE.
 */
public class BaseWebActivity extends BaseActivity {

    private TextView title;
    private WebView webView;

    @Override
    protected void findViewById() {
        title = $(R.id.title_layout_title_text);
        webView = $(R.id.web_view);
    }

    @Override
    protected void initView() {
        title.setText(getIntent().getStringExtra(AboutUsActivity.ARG_TITLE));
        findViewById(R.id.title_layout_back_button).setOnClickListener(view -> finish());
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra(AboutUsActivity.ARG_KEY));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        findViewById();
        initView();
    }
}
