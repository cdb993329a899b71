/*
 * File helpers: the mount state of external storage, whether a regular file exists, and whole-file
 * reads into memory.
 */
package com.brivazo.tt.utils;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * 文件工具。
 */
public class FileUtil {

    public static boolean isSdCardAvailuable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isFileExist(String path) {
        // Empty paths and directories both count as absent.
        return !TextUtils.isEmpty(path) && new File(path).isFile();
    }

    /** 读出整个文件；读不到时为 null */
    public static byte[] File2byte(String path) {
        if (!isFileExist(path)) {
            return null;
        }
        try {
            // Reads the whole file at once, so a large file takes an equal amount of memory.
            return Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            return null;
        }
    }
}
