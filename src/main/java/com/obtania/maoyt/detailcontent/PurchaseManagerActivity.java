/*
 * Shows a purchase assistant's name and contacts, read from a JSON string extra, and turns taps on
 * the contact rows into QQ chat, phone dial, WhatsApp launch or email compose. onCreate runs
 * findView, initViews and initDate in that order, because the later two use the views the first
 * one binds. initDate hides rows whose value is blank and stores the trimmed values in the tem
 * fields. onClick reads those fields, so a value hidden or never parsed triggers a toast instead
 * of an Intent. isAvilible checks whether a package is installed before two of the launches.
 */
package com.obtania.maoyt.detailcontent;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.obtania.maoyt.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseManagerActivity extends ParentActivity implements View.OnClickListener {

    private TextView mainTitle;
    private LinearLayout backLayout;

    private RelativeLayout nameLayout;
    private RelativeLayout qqLayout;
    private RelativeLayout mobileLayout;
    private RelativeLayout whatsappLayout;
    private RelativeLayout emailLayout;

    private TextView nameTv;
    private TextView mobileTv;
    private TextView qqTv;
    private TextView whatsappTv;
    private TextView emailTv;

    private String temEmail;
    private String temMobile;
    private String temQQ;
    private String temWhatsapp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // layoutid is assigned before super.onCreate.
        layoutid = R.layout.activity_purchase_manager;
        super.onCreate(savedInstanceState);
        findView();
        initViews();
        initDate();
    }

    private void findView() {

        mainTitle = (TextView) findViewById(R.id.title_center_tv);
        backLayout = (LinearLayout) findViewById(R.id.title_left_layout);

        nameLayout = (RelativeLayout) findViewById(R.id.name_layout);
        qqLayout = (RelativeLayout) findViewById(R.id.qq_layout);
        mobileLayout = (RelativeLayout) findViewById(R.id.mobile_layout);
        whatsappLayout = (RelativeLayout) findViewById(R.id.whatsapp_layout);
        emailLayout = (RelativeLayout) findViewById(R.id.email_layout);

        nameTv = (TextView) findViewById(R.id.name_tv);
        mobileTv = (TextView) findViewById(R.id.mobile_tv);
        qqTv = (TextView) findViewById(R.id.qq_tv);
        whatsappTv = (TextView) findViewById(R.id.whatsapp_tv);
        emailTv = (TextView) findViewById(R.id.email_tv);
    }

    private void initViews() {
        mainTitle.setText("采购助理信息");

        backLayout.setOnClickListener(this);
        // The name row gets no listener, since a name has no action and is only shown.
        qqLayout.setOnClickListener(this);
        mobileLayout.setOnClickListener(this);
        whatsappLayout.setOnClickListener(this);
        emailLayout.setOnClickListener(this);
    }

    private void initDate() {
        // A missing extra and a failed parse both leave every tem field null, and onClick then
        // shows its "no info" toast for each row.
        String purchaseInfo = getIntent().getStringExtra("purchase");
        if (Utils.isNull(purchaseInfo)) {
            Toast.makeText(this, "没有采购助理相关信息", Toast.LENGTH_SHORT).show();
        } else {
            try {
                // Every getString throws JSONException if its key is absent, and all values are
                // read before any view is filled. For example, {"name":"A","qq":"1"} throws at
                // "mobile", so temQQ is kept but no text is set and every row stays visible with
                // its layout text.
                JSONObject jsonObject = new JSONObject(purchaseInfo);
                // Values are trimmed so surrounding spaces reach neither the labels nor the tel,
                // mailto and QQ URIs built in onClick.
                String temName = jsonObject.getString("name").trim();
                temQQ = jsonObject.getString("qq").trim();
                temMobile = jsonObject.getString("mobile").trim();
                temEmail = jsonObject.getString("email").trim();
                temWhatsapp = jsonObject.getString("whatsapp").trim();
                if (Utils.isNull(temName)) {
                    nameLayout.setVisibility(View.GONE);
                } else {
                    nameTv.setText(temName);
                }
                if (Utils.isNull(temQQ)) {
                    qqLayout.setVisibility(View.GONE);
                } else {
                    qqTv.setText(temQQ);
                }
                if (Utils.isNull(temMobile)) {
                    mobileLayout.setVisibility(View.GONE);
                } else {
                    mobileTv.setText(temMobile);
                }
                if (Utils.isNull(temEmail)) {
                    emailLayout.setVisibility(View.GONE);
                } else {
                    emailTv.setText(temEmail);
                }
                if (Utils.isNull(temWhatsapp)) {
                    whatsappLayout.setVisibility(View.GONE);
                } else {
                    whatsappTv.setText(temWhatsapp);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.qq_layout:
                if (!Utils.isNull(temQQ)) {
                    // The QQ chat URI is opened only after the QQ package is found, so this
                    // ACTION_VIEW has a handler.
                    if (isAvilible(this, "com.tencent.mobileqq")) {
                        String qqUrl = "mqqwpa://im/chat?chat_type=wpa&uin=" + temQQ;
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(qqUrl)));
                    } else {
                        Toast.makeText(this, "请安装QQ应用程序", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "没有QQ信息", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.mobile_layout:
                if (!Utils.isNull(temMobile)) {
                    try {
                        // ACTION_DIAL opens the dialer with the number filled in and does not
                        // place the call, so no call permission is needed; a missing dialer is
                        // caught below.
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + temMobile));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(this, "未找到拨打电话程序", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "没有号码，无法拨打电话", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.whatsapp_layout:
                if (!Utils.isNull(temWhatsapp)) {
                    boolean isWhatsapp = isAvilible(this, "com.whatsapp");

                    if(isWhatsapp){
                        Intent intent = new Intent();
                        // The explicit component opens WhatsApp's main screen, and the stored
                        // number is not passed to it.
                        ComponentName cmp = new ComponentName("com.whatsapp", "com.whatsapp.Main");
                        intent.setComponent(cmp);
                        startActivity(intent);
                    }else{
                        Toast.makeText(this, "请安装Whatsapp应用程序", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "没有Whatsapp信息", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.email_layout:

                if (!Utils.isNull(temEmail)) {
                    // ACTION_SENDTO with a mailto URI is answered by email apps, and
                    // resolveActivity is checked first so that startActivity is not called when no
                    // app can handle it.
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse("mailto:" + temEmail));
                    intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.EMAILTITLE));
                    intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.EMAILCONTENT));
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.EMAILAPPWARN), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "没有邮箱地址", Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.title_left_layout:
                finish();
                break;
            default:
                break;
        }

    }

    /**
     * Collects the package name of every package getInstalledPackages returns and checks whether
     * packageName is among them, giving false when the list is null or empty.
     */
    private boolean isAvilible(Context context, String packageName) {
        final PackageManager packageManager = context.getPackageManager();//获取packagemanager
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);//获取所有已安装程序的包信息
        List<String> pName = new ArrayList<String>();//用于存储所有已安装程序的包名
        //从pinfo中将包名字逐一取出，压入pName list中
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                pName.add(pn);
            }
        }
        return pName.contains(packageName);//判断pName中是否有目标程序的包名，有TRUE，没有FALSE
    }
}
