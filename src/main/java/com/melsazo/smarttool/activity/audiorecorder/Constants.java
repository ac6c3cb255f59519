/*
 * Holds the permission list and the external-storage paths that the recorder screen checks,
 * creates and passes on; every path is built from the external storage root when the class is
 * first loaded.
 */
package com.melsazo.smarttool.activity.audiorecorder;

import android.os.Environment;

public class Constants {

    /**
     * Storage read and write plus microphone; requestPermission and checkPermissions both loop
     * over this array, and checkPermissions uses each index as a request code.
     */
    public static final String[] PERMISSIONS = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.RECORD_AUDIO"
    };

    public static final String ROOT_FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() +
            "/信息声波解码";
    public static final String SAVE_FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() +
            "/信息声波解码/save";
    public static final String ENCODE_FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() +
            "/信息声波解码/encode";
    public static final String RECEIVE_FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() +
            "/信息声波解码/receive";

    /**
     * This file lives inside RECEIVE_FILE_PATH, so createDirs must have run before it is written.
     */
    public static final String BUFFER_FILENAME = Environment.getExternalStorageDirectory().getAbsolutePath() +
            "/信息声波解码/receive/buffer.wav";
}
