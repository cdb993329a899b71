package com.obtania.maoyt.ui.echat;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Row base of the web chat (flag 10003): avatar, bubble, sending spinner and failure mark.
 */
public abstract class BaseMsgRenderView extends com.obtania.maoyt.ui.message.BaseMsgRenderView {

    public BaseMsgRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
