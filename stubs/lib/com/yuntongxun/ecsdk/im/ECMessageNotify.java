/*
 * Stand-in for the yuntongxun IM SDK (served by no registry): a notice about a message (read,
 * deleted, revoked ...) rather than a message.
 */
package com.yuntongxun.ecsdk.im;

import android.os.Parcel;
import android.os.Parcelable;

public class ECMessageNotify implements Parcelable {

    private final String msgId;
    private final String kind;

    public ECMessageNotify(String msgId, String kind) {
        this.msgId = msgId;
        this.kind = kind;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getKind() {
        return kind;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(msgId);
        out.writeString(kind);
    }

    public static final Creator<ECMessageNotify> CREATOR = new Creator<ECMessageNotify>() {
        @Override
        public ECMessageNotify createFromParcel(Parcel in) {
            return new ECMessageNotify(in.readString(), in.readString());
        }

        @Override
        public ECMessageNotify[] newArray(int size) {
            return new ECMessageNotify[size];
        }
    };
}
