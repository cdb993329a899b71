/*
 * Parcelable holder for a file's name, path, size and change time, so it can be passed between
 * components. The setters fill it, and writeToParcel and the Parcel constructor copy it field by
 * field.
 */
package com.brivazo.tt.ui.adapter.album;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A file on the phone offered for sending in a chat: its name, path, size in bytes and time of
 * last change (milliseconds).
 */
public class FileInfo implements Parcelable {
    private String fileName;
    private String filePath;
    private long fileSize;
    private long time;

    /**
     * Used with the setters when the fields are filled one by one.
     */
    public FileInfo() {
    }

    /**
     * Reads must follow writeToParcel's order exactly (name, path, size, time); swapping two reads
     * would mix up their values.
     */
    protected FileInfo(Parcel in) {
        fileName = in.readString();
        filePath = in.readString();
        fileSize = in.readLong();
        time = in.readLong();
    }

    /**
     * Android uses CREATOR to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<FileInfo> CREATOR = new Creator<FileInfo>() {
        @Override
        public FileInfo createFromParcel(Parcel in) {
            return new FileInfo(in);
        }

        @Override
        public FileInfo[] newArray(int size) {
            return new FileInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fileName);
        dest.writeString(filePath);
        dest.writeLong(fileSize);
        dest.writeLong(time);
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
