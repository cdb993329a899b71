/*
 * Stand-in for the yuntongxun IM SDK (served by no registry): a text message's content. Its
 * printed form is ECTextMessageBody:[text].
 */
package com.yuntongxun.ecsdk.im;

import android.os.Parcel;

import com.yuntongxun.ecsdk.ECMessageBody;

public class ECTextMessageBody extends ECMessageBody {

    private final String message;

    public ECTextMessageBody(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    protected void write(Parcel out) {
        out.writeString(message);
    }

    @Override
    public String toString() {
        return "ECTextMessageBody:[" + message + "]";
    }
}
