package com.obtania.maoyt.detailcontent;

import android.os.Bundle;

/**
 * The IP-dial screen: the VoIP dial pad, opened with an optional buyer "name" and number
 * "tocall" to prefill it.
 */
public class IpdialActivity extends VoipFreeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The dial pad prefills name and number on resume when "voip" is set.
        if (getIntent().hasExtra("tocall")) {
            getIntent().putExtra("voip", true);
        }
        super.onCreate(savedInstanceState);
    }
}
