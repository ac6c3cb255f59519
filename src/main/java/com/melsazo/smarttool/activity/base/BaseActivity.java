/*
 * Base for the app's screens. onCreate stores the activity in mContext and adds it to AppManager,
 * and onDestroy removes it, so AppManager holds each screen only between those two calls.
 * Subclasses supply findViewById() and initView(). The subclasses shown call them in that order
 * from onCreate, after setContentView, because initView uses the views that findViewById stored.
 */
package com.melsazo.smarttool.activity.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.melsazo.smarttool.util.AppManager;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Base of the app's screens: registers each open screen with AppManager and hands permission
 * results to EasyPermissions, so the @AfterPermissionGranted methods run after a grant.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        AppManager.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        AppManager.getInstance().removeActivity(this);
        super.onDestroy();
    }

    protected abstract void findViewById();

    protected abstract void initView();

    @SuppressWarnings("unchecked")
    protected <T extends View> T $(int id) {
        return (T) super.findViewById(id);
    }

    public void openActivity(Class<?> cls) {
        startActivity(new Intent(this, cls));
    }

    public void DisplayToastLong(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs after the platform's own handling. EasyPermissions then matches the request code
        // and, on a grant, runs this activity's annotated method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
