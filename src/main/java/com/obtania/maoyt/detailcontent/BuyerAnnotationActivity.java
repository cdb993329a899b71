/*
 * Screen for adding a note to a customer; it only sets layoutid before super.onCreate, and its
 * click handler does nothing.
 */
package com.obtania.maoyt.detailcontent;

import android.os.Bundle;
import android.view.View;

import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;

/**
 *客户新增批注界面
 */

public class BuyerAnnotationActivity extends ParentActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutid = R.layout.activity_buyer_annotation;
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onClick(View v) {
    }
}
