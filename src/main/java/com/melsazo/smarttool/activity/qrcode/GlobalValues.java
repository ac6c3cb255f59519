package com.melsazo.smarttool.activity.qrcode;

import android.content.Context;

/**
 * The application context, set by MainActivity when it starts.
 */
public class GlobalValues {
    /**
     * Null until MainActivity sets it, so read it only after that.
     */
    public static Context context;
}
