/*
 * Walks a directory tree depth-first and collects the absolute paths of files whose path ends with
 * any of the given suffixes. The paths go into one static list that search resets and every
 * recursive call appends to.
 */
package com.example.xuyueqing.infohiding.utils;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MusicFileSearcher {

    static List<String> matches = new ArrayList<String>();

    /**
     * 在指定目录及其子目录下查找后缀名与ext一致的文件
     *
     * @param file 需要查找所在的文件夹
     * @param ext  文件后缀名
     * @return 包含所有找到的文件地址的List
     */
    public static List<String> search(File file, String[] ext) {
        // Reset here so that results of an earlier search are not carried over.
        matches = new ArrayList<String>();
        return searchDir(file, ext);
    }

    private static List<String> searchDir(File file, String[] ext){
        if (file != null) {
            if (file.isDirectory()) {
                File[] listFile = file.listFiles();
                // listFiles gives null for unreadable directories, which are then skipped.
                if (listFile != null) {
                    for (int i = 0; i < listFile.length; i++) {
                        searchDir(listFile[i], ext);
                    }
                }
            } else {
                String filePath = file.getAbsolutePath();
                // The suffix match is case-sensitive. break stops a file from being added twice
                // when several suffixes match it, e.g. "3" and ".mp3".
                for (int i = 0; i < ext.length; i++){
                    if (filePath.endsWith(ext[i])) {
                        matches.add(filePath);
                        Log.d("SearchMusic", filePath);
                        break;
                    }
                }
            }
        }
        return matches;
    }
}
