/*
 * Builds the file picker's FileInfo from a File: name, path, length and last-modified time. It
 * also formats byte counts for display.
 */
package com.obtania.maoyt.echat.file;

import com.brivazo.tt.ui.adapter.album.FileInfo;

import java.io.File;
import java.text.DecimalFormat;

/**
 * Reads what the file picker shows of a file.
 */
public class FileUtil {

    /**
     * Holds static helpers only, so it cannot be instantiated.
     */
    private FileUtil() {
    }

    public static FileInfo getFileInfoFromFile(File file) {
        FileInfo fileInfo = new FileInfo();
        fileInfo.setFileName(file.getName());
        fileInfo.setFilePath(file.getPath());
        fileInfo.setFileSize(file.length());
        fileInfo.setTime(file.lastModified());
        return fileInfo;
    }

    /** 1536 gives "1.5KB". */
    public static String formatFileSize(long size) {
        // "#.#" keeps at most one decimal and drops a trailing zero: 2048 gives "2KB", 1572864
        // gives "1.5MB".
        DecimalFormat df = new DecimalFormat("#.#");
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return df.format(size / 1024.0) + "KB";
        } else if (size < 1024L * 1024 * 1024) {
            return df.format(size / (1024.0 * 1024)) + "MB";
        }
        return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
    }
}
