/*
 * Displays a one-line system notice in the chat: inflater builds the view from the sys_messenger
 * layout without attaching it, onFinishInflate binds the title TextView, and setContent writes the
 * notice text.
 */
package com.obtania.maoyt.ui.facebookmessenger;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtania.maoyt.R;

public class SysRenderView extends LinearLayout {

    private TextView sysTitle;

    public SysRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static SysRenderView inflater(Context context,ViewGroup viewGroup){
        int layoutId = R.layout.sys_messenger;

        SysRenderView sysRenderView = (SysRenderView) LayoutInflater.from(context).inflate(layoutId,viewGroup,false);
        return sysRenderView;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        sysTitle = (TextView) findViewById(R.id.sys_title);
    }

    /**
     * Relies on sysTitle having been bound, so it works only on an instance created through
     * inflation.
     */
    public void setContent(String content){
        sysTitle.setText(content);
    }

}
