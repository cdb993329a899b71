/*
 * Shows the activity_changephc layout and nothing else, with no listeners set and no extras read.
 */
package com.obtania.maoyt.detailcontent;

import android.os.Bundle;

import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;

public class ChangephcActivity extends ParentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutid = R.layout.activity_changephc;
        super.onCreate(savedInstanceState);
    }
}
