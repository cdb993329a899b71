/*
 * Stand-in for the yuntongxun IM SDK (served by no registry): a file message's content: its name,
 * extension, size, local path and remote address.
 */
package com.yuntongxun.ecsdk.im;

import android.os.Parcel;

import com.yuntongxun.ecsdk.ECMessageBody;

public class ECFileMessageBody extends ECMessageBody {

    private String fileName;
    private String fileExt;
    private String localUrl;
    private String remoteUrl;
    private long length;

    public ECFileMessageBody() {
    }

    public ECFileMessageBody(Parcel in) {
        fileName = in.readString();
        fileExt = in.readString();
        localUrl = in.readString();
        remoteUrl = in.readString();
        length = in.readLong();
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileExt() {
        return fileExt;
    }

    public void setFileExt(String fileExt) {
        this.fileExt = fileExt;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    @Override
    protected void write(Parcel out) {
        out.writeString(fileName);
        out.writeString(fileExt);
        out.writeString(localUrl);
        out.writeString(remoteUrl);
        out.writeLong(length);
    }
}
