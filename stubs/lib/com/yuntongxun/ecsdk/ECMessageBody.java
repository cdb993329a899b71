/*
 * Stand-in for the yuntongxun IM SDK (served by no registry): the content of a message.
 */
package com.yuntongxun.ecsdk;

import android.os.Parcel;

public abstract class ECMessageBody {

    protected abstract void write(Parcel out);
}
