/*
 * Shows a system notice in the chat list as a single line of text. The static inflater inflates
 * the sys_echat layout without attaching it to the parent, onFinishInflate binds the text view,
 * and setContent writes into it, so setContent works only after inflation.
 */
package com.obtania.maoyt.ui.echat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtania.maoyt.R;

/**
 * 聊天列表视图中的系统提示项
 */
public class SysRenderView extends LinearLayout {

    private TextView sysTitle; // 系统提示文字


    public SysRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static SysRenderView inflater(Context context, ViewGroup parent) {
        SysRenderView simpleTextView = (SysRenderView)LayoutInflater.from(context).inflate(R.layout.sys_echat, parent,false);
        return simpleTextView;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        sysTitle = (TextView) this.findViewById(R.id.sys_title);
    }



    public void setContent(String content) {
        sysTitle.setText(content);
    }
}
