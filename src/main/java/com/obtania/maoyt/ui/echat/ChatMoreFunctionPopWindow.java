/*
 * A popup menu that offers four chat actions (capture, album, file, common) and reports the tapped
 * one as a FragmentChat.FunctionType through a registered callback before closing itself. The
 * constructor sizes the window, makes it focusable and closable by outside touches, inflates the
 * menu layout and then wires each row's click listener in initData. The callback can be set at any
 * time before a tap, and with no callback set a tap only closes the popup.
 */
package com.obtania.maoyt.ui.echat;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.obtania.maoyt.R;
import com.obtania.maoyt.mainpagefregment.FragmentChat;

public class ChatMoreFunctionPopWindow extends PopupWindow {
    private OnClickCallBack clickCallBack;
    private View view;
    private Context context;

    /**
     * Sizes the popup to its content in both width and height.
     */
    public ChatMoreFunctionPopWindow(Context context) {
        this(context, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public ChatMoreFunctionPopWindow(Context context, int width, int height) {
        this.context = context;

        setWidth(width);
        setHeight(height);

        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);
        // The layout is inflated with no parent, so its root layout params are not applied and the
        // window size comes only from setWidth and setHeight.
        view = LayoutInflater.from(context).inflate(R.layout.layout_more_function_popwindow,
                null);
        setContentView(view);
        // A non-null background is set so that, together with outside-touch handling, a tap
        // outside the popup closes it on platform versions that need a background for that.
        setBackgroundDrawable(new BitmapDrawable());
        initData();
    }

    /**
     * initData must run after setContentView, because it looks up the four rows inside the
     * inflated view.
     */
    private void initData() {
        RelativeLayout capture_rl = (RelativeLayout) view.findViewById(R.id.capture_rl);
        RelativeLayout album_rl = (RelativeLayout) view.findViewById(R.id.album_rl);
        RelativeLayout file_rl = (RelativeLayout) view.findViewById(R.id.file_rl);
        RelativeLayout common_rl = (RelativeLayout) view.findViewById(R.id.common_rl);

        capture_rl.setOnClickListener(view -> toSelectFunctionType(FragmentChat.FunctionType.CAPTURE));
        album_rl.setOnClickListener(view -> toSelectFunctionType(FragmentChat.FunctionType.ALBUM));
        file_rl.setOnClickListener(view -> toSelectFunctionType(FragmentChat.FunctionType.FILE));
        common_rl.setOnClickListener(view -> toSelectFunctionType(FragmentChat.FunctionType.COMMON));

    }

    /**
     * Each row passes its own FunctionType here, so all four rows share one path.
     */
    private void toSelectFunctionType(FragmentChat.FunctionType functionType) {
        if (clickCallBack != null) {
            clickCallBack.onClickFunctionType(functionType);
        }
        // The popup is dismissed whether or not a callback is registered, so it always closes
        // after a choice.
        dismiss();
    }

    public void setOnClickCallBack(OnClickCallBack clickCallBack) {
        this.clickCallBack = clickCallBack;
    }

    public interface OnClickCallBack {
        void onClickFunctionType(FragmentChat.FunctionType functionType);
    }

}
