/*
 * Screen for editing purchase details; it only sets layoutid before super.onCreate, and its click
 * handler is empty.
 */
package com.obtania.maoyt.detailcontent;

import android.os.Bundle;
import android.view.View;

import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;

/**
 * 修改采购详情
 *
 *
 */

public class BuyerInfoEditActivity extends ParentActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutid = R.layout.activity_buyer_info_edit;
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onClick(View v) {
    }
}
