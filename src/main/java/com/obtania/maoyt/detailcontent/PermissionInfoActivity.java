/*
 * Permission-setup help screen with two states: a row of four icons inside topLayout, and one full
 * detail image. Tapping an icon hides the icon row, shows the detail image, and loads the drawable
 * that belongs to that icon. Back, whether from the system or the title button, which calls
 * onBackPressed, first returns from the detail image to the icon row. Only a back press while the
 * row is visible closes the screen. The four click handlers differ only in the drawable they load.
 */
package com.obtania.maoyt.detailcontent;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtania.maoyt.R;

public class PermissionInfoActivity extends Activity {

    /**
     * Container of the four icons. Its visibility is the screen's state flag, which onBackPressed
     * reads.
     */
    private LinearLayout topLayout;

    private ImageView xiaomi;

    private ImageView huawei;

    private ImageView meizu;

    private ImageView vovi;

    /**
     * Single image view reused for every detail drawable and shown only while topLayout is gone.
     */
    private ImageView detail;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissioninfo);
        initView();
    }

    private void initView() {

        ((TextView)this.findViewById(R.id.title_center_tv)).setText("权限设置帮助");
        LinearLayout layout = (LinearLayout)this.findViewById(R.id.title_left_layout);
        layout.setOnClickListener((view) -> {
            this.onBackPressed();
        });
        topLayout = (LinearLayout)this.findViewById(R.id.top_layout);
        xiaomi = (ImageView) this.findViewById(R.id.xiaomi_icon);
        huawei = (ImageView) this.findViewById(R.id.huawei_icon);
        meizu = (ImageView) this.findViewById(R.id.meizu_icon);
        vovi = (ImageView) this.findViewById(R.id.vivo_icon);
        detail = (ImageView) this.findViewById(R.id.detail_image);
        xiaomi.setOnClickListener((v)->{
           topLayout.setVisibility(View.GONE);
            detail.setVisibility(View.VISIBLE);
            detail.setImageResource(R.drawable.detail_xiaomi);
        });
        huawei.setOnClickListener((v)->{
            topLayout.setVisibility(View.GONE);
            detail.setVisibility(View.VISIBLE);
            detail.setImageResource(R.drawable.detail_huawei);
        });
        meizu.setOnClickListener((v)->{
            topLayout.setVisibility(View.GONE);
            detail.setVisibility(View.VISIBLE);
            detail.setImageResource(R.drawable.detail_meizu);
        });
        vovi.setOnClickListener((v)->{
            topLayout.setVisibility(View.GONE);
            detail.setVisibility(View.VISIBLE);
            detail.setImageResource(R.drawable.detail_vivo);
        });
    }

    @Override
    public void onBackPressed() {
        // VISIBLE means the icon row is showing, so back leaves the screen. Otherwise back undoes
        // an icon tap by restoring the row and hiding the detail image.
        if (topLayout.getVisibility()== View.VISIBLE) {
            finish();
        } else {
            topLayout.setVisibility(View.VISIBLE);
            detail.setVisibility(View.GONE);
        }
    }
}
