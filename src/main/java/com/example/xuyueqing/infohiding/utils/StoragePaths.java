/*
 * Lists the permissions the app requests and the fixed folders under one app root on external
 * storage. These hold saved, encoded and received files, plus a buffer .wav file inside the
 * receive folder.
 */
package com.example.xuyueqing.infohiding.utils;

import android.os.Environment;

public class StoragePaths {
    public static final String[] REQUIRED_PERMISSIONS = new String[]{
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.RECORD_AUDIO"};

    /**
     * Each path is resolved once at class load, from the external storage root at that moment.
     */
    public static final String ROOT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/信息声波解码";
    public static final String SAVE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/信息声波解码/save";
    public static final String ENCODE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/信息声波解码/encode";
    public static final String RECEIVE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/信息声波解码/receive";
    public static final String BUFFER_FILE = Environment.getExternalStorageDirectory().getAbsolutePath() + "/信息声波解码/receive/buffer.wav";
}
