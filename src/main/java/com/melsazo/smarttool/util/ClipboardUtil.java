/*
 * Copies text to the system clipboard as a plain-text clip labelled "result", using LitePal's
 * application context so callers need not pass a context.
 */
package com.melsazo.smarttool.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import org.litepal.LitePalApplication;

public class ClipboardUtil {
    public static void copyToClipboard(String content) {
        ClipboardManager clipboardManager = (ClipboardManager) LitePalApplication.getContext()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("result", content);
        clipboardManager.setPrimaryClip(clip);
    }
}
