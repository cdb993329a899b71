/*
 * Stand-in for the yuntongxun IM SDK (served by no registry): a picture message's content, a file
 * with a thumbnail.
 */
package com.yuntongxun.ecsdk.im;

import android.os.Parcel;

public class ECImageMessageBody extends ECFileMessageBody {

    private String thumbnailFileUrl;

    public ECImageMessageBody() {
    }

    public ECImageMessageBody(Parcel in) {
        super(in);
        thumbnailFileUrl = in.readString();
    }

    public String getThumbnailFileUrl() {
        return thumbnailFileUrl;
    }

    public void setThumbnailFileUrl(String thumbnailFileUrl) {
        this.thumbnailFileUrl = thumbnailFileUrl;
    }

    @Override
    protected void write(Parcel out) {
        super.write(out);
        out.writeString(thumbnailFileUrl);
    }
}
