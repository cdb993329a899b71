package com.obtania.maoyt.pictruecenter;

import android.os.Bundle;
import android.widget.ImageView;

import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.obtania.maoyt.util.ImageLoaderUtil;

/**
 * Shows one chat picture full screen: "imageUrl" is a network address when "who" is 0 (received)
 * and a local path when it is 1 (sent). A tap closes it.
 */
public class ShowImageActivity extends ParentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutid = R.layout.activity_show_image;
        super.onCreate(savedInstanceState);
        ImageView image = (ImageView) findViewById(R.id.image);
        image.setOnClickListener(v -> finish());
        String url = getIntent().getStringExtra("imageUrl");
        if (1 == getIntent().getIntExtra("who", 0)) {
            ImageLoaderUtil.getInstance().displayFromSDCard(url, image);
        } else {
            ImageLoaderUtil.getInstance().displayFromInternet(url, image);
        }
    }
}
