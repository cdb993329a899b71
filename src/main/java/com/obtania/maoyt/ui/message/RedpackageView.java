/*
 * A red-packet row that adds nothing to the base render. It only looks up the card container, so
 * callers can attach click handling through getHongbaoLayout.
 */
package com.obtania.maoyt.ui.message;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtania.maoyt.R;

/**
 * Red-packet card; the card itself carries no amount, only its label.
 */
public class RedpackageView extends BaseMsgRenderView {

    private View hongbaoLayout;

    public RedpackageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Built the same way as the other rows: the layout is chosen by isMine, then isMine and
     * parentView are set on the inflated view.
     */
    public static RedpackageView inflater(Context context, ViewGroup parent, boolean isMine) {
        int layout = isMine ? R.layout.mine_redpackage_message_item : R.layout.other_redpackage_message_item;
        RedpackageView view = (RedpackageView) LayoutInflater.from(context).inflate(layout, parent, false);
        view.isMine = isMine;
        view.parentView = parent;
        return view;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        hongbaoLayout = findViewById(R.id.hongbao_layout);
    }

    public View getHongbaoLayout() {
        return hongbaoLayout;
    }
}
