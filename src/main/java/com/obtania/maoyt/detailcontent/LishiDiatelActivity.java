/*
 * Shows the detail of one history record whose id comes from the launching intent under "id".
 * onCreate binds the views and then sends a single request for the record. On success, the
 * sender's email, name, IP and phone each show their text, or are hidden when empty. The product
 * row shows an image and an underlined name, or is hidden when there is no product. The message
 * list gets an adapter only when there are messages. Server and network failures are reported as
 * toasts.
 */
package com.obtania.maoyt.detailcontent;

import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.obtania.maoyt.customadapter.LishiDialeAdapter;
import com.obtania.maoyt.logic.MyJsonObjectRequest;
import com.obtania.maoyt.model.LishiDiaelModle;
import com.obtania.maoyt.util.HelperVolley;
import com.obtania.maoyt.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class LishiDiatelActivity extends ParentActivity {
    TextView textView, buyercompany, buyerip, mobile, buyeremail, buyername, productname;
    LinearLayout outlayout, buyermessage, productlinearlayout;
    ListView chatlist;
    SimpleDraweeView useravator;
    SwipeRefreshLayout idswipely;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout id is set before super.onCreate, because initView looks up views right after
        // it.
        layoutid = R.layout.activity_lishi_diatel;
        super.onCreate(savedInstanceState);
        initView();
        initData();

    }

    private void initData() {
        // The id extra from the list screen is appended as it is, after the token read from the
        // shared cache.
        String URL = StringUtil.LISHIDIATEL_URL + "&token=" + cache.getAsString(ParentActivity.USERTOKEN) + "&id=" + getIntent().getStringExtra("id");
        MyJsonObjectRequest jsonobjectrequest = new MyJsonObjectRequest(URL, response -> {
            try {
                int result = response.getInt("result");
                // Result 0 is success. Any other value shows the server's message field as a
                // toast.
                if (result == 0) {
                    if (response.has("data")) {
                        JSONObject data = response.getJSONObject("data");
                        // Gson maps the whole data object in one step. The checks below call
                        // inquiry_info and its string fields directly, so the reply must contain
                        // them.
                        LishiDiaelModle lishiDiaelModle = new Gson().fromJson(data.toString(), LishiDiaelModle.class);
                        // Each contact field is hidden when its string is empty rather than
                        // showing a blank row.
                        if (lishiDiaelModle.getInquiry_info().getSendermail().isEmpty()) {
                            buyeremail.setVisibility(View.GONE);
                        } else {
                            buyeremail.setText(lishiDiaelModle.getInquiry_info().getSendermail());
                        }
                        if (lishiDiaelModle.getInquiry_info().getSendername().isEmpty()) {
                            buyername.setVisibility(View.GONE);
                        } else {
                            buyername.setText(lishiDiaelModle.getInquiry_info().getSendername());
                        }
                        if (lishiDiaelModle.getInquiry_info().getIp().isEmpty()) {
                            buyerip.setVisibility(View.GONE);
                        } else {
                            buyerip.setText(lishiDiaelModle.getInquiry_info().getIp());
                        }
                        if (lishiDiaelModle.getInquiry_info().getSenderphone().isEmpty()) {
                            mobile.setVisibility(View.GONE);
                        } else {
                            mobile.setText(lishiDiaelModle.getInquiry_info().getSenderphone());
                        }
                        // A null product_info hides the whole product row. Otherwise the image
                        // view loads pic_url, and the name is drawn underlined in blue.
                        if (lishiDiaelModle.getProduct_info() != null) {
                            useravator.setImageURI(Uri.parse(lishiDiaelModle.getProduct_info().getPic_url()));
                            productname.setText(lishiDiaelModle.getProduct_info().getName());
                            // setFlags replaces every paint flag with the underline flag alone,
                            // which is why anti-aliasing is switched back on two lines below.
                            productname.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 下划线
                            productname.setTextColor(Color.BLUE);
                            productname.getPaint().setAntiAlias(true);//抗锯齿
                        } else {
                            productlinearlayout.setVisibility(View.GONE);
                        }
                        // The chat list gets an adapter only when there is at least one message.
                        // With none, it stays empty.
                        if (lishiDiaelModle.getInquiry_info().getMessage().size() > 0) {
                            LishiDialeAdapter adapter = new LishiDialeAdapter(LishiDiatelActivity.this, lishiDiaelModle.getInquiry_info().getMessage());
                            chatlist.setAdapter(adapter);
                        }
                    }
                } else {
                    Toast.makeText(LishiDiatelActivity.this, response.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {
            // A network error shows a fixed text toast, and the views keep their inflated content.
            Toast.makeText(LishiDiatelActivity.this, "网络请求失败", Toast.LENGTH_SHORT).show();
        });
        HelperVolley.getInstance().getRequestQueue().add(jsonobjectrequest);
    }

    /**
     * Finds the detail views and wires the back arrow to finish. It runs before initData because
     * the response callback writes to these fields.
     */
    private void initView() {
        textView = (TextView) findViewById(R.id.title_center_tv);
        textView.setText("历史详情");
        buyeremail = (TextView) findViewById(R.id.buyeremail);
        buyername = (TextView) findViewById(R.id.buyername);
        buyercompany = (TextView) findViewById(R.id.buyercompany);
        buyerip = (TextView) findViewById(R.id.buyerip);
        mobile = (TextView) findViewById(R.id.mobile);
        buyermessage = (LinearLayout) findViewById(R.id.buyermessage);
        useravator = (SimpleDraweeView) findViewById(R.id.user_avator);
        productname = (TextView) findViewById(R.id.productname);
        productlinearlayout = (LinearLayout) findViewById(R.id.productlinearlayout);
        chatlist = (ListView) findViewById(R.id.chat_list);
        outlayout = (LinearLayout) findViewById(R.id.outlayout);
        findViewById(R.id.back_iv).setOnClickListener(v -> finish());
    }
}
