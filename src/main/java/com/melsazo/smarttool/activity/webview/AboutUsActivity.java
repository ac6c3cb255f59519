/*
 * Shows the About screen with a back button and three rows. Each row opens BaseWebActivity with a
 * page address and a title passed as intent extras under ARG_KEY and ARG_TITLE.
 */
package com.melsazo.smarttool.activity.webview;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melsazo.smarttool.R;
import com.melsazo.smarttool.activity.base.BaseActivity;

public class AboutUsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Extra names for the page address and the screen title put on the intent.
     */
    public static final String ARG_KEY = "ARG_KEY";
    public static final String ARG_TITLE = "ARG_TITLE";

    public static final String USER_AGREEMENT = "https://www.company.example/website/agreement/57";
    public static final String PRIVACY_POLICY = "https://www.company.example/website/agreement/57";
    public static final String ABOUT_COMPANY = "https://www.company.example/website/about/57";

    private Button backBtn;
    private TextView title;

    @Override
    protected void findViewById() {
        backBtn = $(R.id.title_layout_back_button);
        title = $(R.id.title_layout_title_text);

    }

    @Override
    protected void initView() {
        ((TextView) findViewById(R.id.title_layout_title_text)).setText(R.string.label_about);
        findViewById(R.id.title_layout_back_button).setOnClickListener(view -> finish());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must come before the view lookups and click wiring, since they search the
        // inflated layout and would get null before it exists.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        findViewById();
        initView();

        findViewById(R.id.rl_info).setOnClickListener(this);
        findViewById(R.id.rl_privacy).setOnClickListener(this);
        findViewById(R.id.rl_us).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // One intent serves every row: only a matching case adds extras and starts it, so a click
        // from any other view builds an intent that is never used.
        Intent intent = new Intent(getApplicationContext(), BaseWebActivity.class);
        switch (v.getId()) {
            case R.id.rl_info:
                intent.putExtra(ARG_KEY, USER_AGREEMENT);
                intent.putExtra(ARG_TITLE, getString(R.string.label_user_agreement));
                startActivity(intent);
                break;
            case R.id.rl_privacy:
                intent.putExtra(ARG_KEY, PRIVACY_POLICY);
                intent.putExtra(ARG_TITLE, getString(R.string.label_privacy_policy));
                startActivity(intent);
                break;
            case R.id.rl_us:
                intent.putExtra(ARG_KEY, ABOUT_COMPANY);
                intent.putExtra(ARG_TITLE, getString(R.string.label_about_company));
                startActivity(intent);
                break;
            default:
                break;
        }
    }
}
