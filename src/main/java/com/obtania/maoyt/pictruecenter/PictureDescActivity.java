/*
 * Shows the details of one picture, read from the PICTUREOBJ bundle, in a titleless window that
 * ignores outside touches and closes only through the close icon.
 */
package com.obtania.maoyt.pictruecenter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;

/**
 * 图片信息页面
 */
public class PictureDescActivity extends ParentActivity {

    /**
     * 接收bundle
     */
    private Bundle bundleobj;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutid = R.layout.activity_picture_desc;
        // Android accepts window features only before content is added, so this call stays ahead
        // of super.onCreate().
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        /**
         * 点击窗口外部时不关闭
         */
        this.setFinishOnTouchOutside(false);
        /**
         * cancel
         */
        ImageView closeimage = (ImageView) this.findViewById(R.id.closeimage);
        closeimage.setOnClickListener(v -> finish());
        /**
         * 接收数据
         */
        if (intent.getBundleExtra("PICTUREOBJ") != null) {
            bundleobj = intent.getBundleExtra("PICTUREOBJ");
        }
        /**
         * 控件获取
         */
        TextView picname = (TextView) this.findViewById(R.id.picname);
        TextView pcid = (TextView) this.findViewById(R.id.pcid);
        TextView addtime = (TextView) this.findViewById(R.id.addtime);
        TextView isusedyesimag = (TextView) this.findViewById(R.id.isusedyesimag);
        TextView isusedyes = (TextView) this.findViewById(R.id.isusedyes);
        TextView isusedno = (TextView) this.findViewById(R.id.isusedno);
        TextView quote = (TextView) this.findViewById(R.id.quote);
        // The caller must supply the PICTUREOBJ bundle, since every field below reads from
        // bundleobj without a null check.
        picname.setText(bundleobj.getString("picname"));
        // Only an empty pcid shows the "未分组" label. A missing pcid is not "" and goes to the else
        // branch, where TextView shows null as empty text.
        if ("".equals(bundleobj.getString("pcid"))) {
            pcid.setText("未分组");
        } else {
            pcid.setText(bundleobj.getString("pcid"));
        }
        addtime.setText(bundleobj.getString("addtime"));
        quote.setText(bundleobj.getString("quote"));
        // Only the exact string "0" shows the not-used label. Any other value, including a missing
        // one, shows the used icon and text.
        if ("0".equals(bundleobj.getString("isused"))) {
            isusedyesimag.setVisibility(View.GONE);
            isusedyes.setVisibility(View.GONE);
            isusedno.setVisibility(View.VISIBLE);
        } else {
            isusedyesimag.setVisibility(View.VISIBLE);
            isusedyes.setVisibility(View.VISIBLE);
            isusedno.setVisibility(View.GONE);
        }

    }

}
