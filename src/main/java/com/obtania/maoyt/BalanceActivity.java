/*
 * Shows the user's remaining points, lists the recharge levels the server offers, and starts a
 * recharge through Alipay or WeChat Pay. initdata sends two requests. The level reply fills the
 * grid, selects the first enabled level and shows only the payment options the server lists. The
 * balance reply fills the balance figure and the low-balance warning. Selecting a level sets level
 * and asks the server for that level's points and price, which fill point and the two summary
 * lines. The pay button needs both level and paytype; the server's reply then picks the SDK, and
 * an Alipay result comes back to the main thread through mHandler.
 */
package com.obtania.maoyt;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.obtania.maoyt.customadapter.Gridviewadapter;
import com.obtania.maoyt.detailcontent.BuyPointSucessActivity;
import com.obtania.maoyt.logic.MyJsonObjectRequest;
import com.obtania.maoyt.model.ForpayLevel;
import com.obtania.maoyt.model.PayResult;
import com.obtania.maoyt.model.WxResult;
import com.obtania.maoyt.util.HelperVolley;
import com.obtania.maoyt.util.SharePreferencesUtil;
import com.obtania.maoyt.util.StringUtil;
import com.obtania.maoyt.util.Utils;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 *  我的账户余额
 * */
public class BalanceActivity extends ParentActivity {
    ImageView back;
    TextView buypoints;
    TextView payment_amount;
    Button gotopay;
    LinearLayout caution;
    CheckBox wxbox, zfbox;
    RelativeLayout weixinpay, zhibaopay,addmoney;//微信 支付宝
    TextView number;//余额
    GridView gridView;
    Gridviewadapter gridviewadapter;
    RequestQueue requestQueue;
    JsonObjectRequest jsonObjectRequest;
    /**
     * Created again for each WeChat payment reply and registered with the app id that reply
     * carries.
     */
    IWXAPI msgApi = null;
    /**
     * Order number from the pay reply; mHandler passes it to the success screen after an Alipay
     * payment.
     */
    String payno;
    /**
     * Total points from the latest price reply; it is sent to the success screen, not read from
     * the grid.
     */
    int point;
    /**
     * Stays null until a grid item is selected, and the pay button refuses to send an order while
     * it is null.
     */
    String level = null;
    /**
     * Preferences key that receives the value balance when a WeChat payment is started here.
     */
    private static final String WXPAY_TOAC = "wxtoactivity";

    /**
     * layoutid is assigned before super.onCreate, so it is already set when the parent's onCreate
     * runs. Views must be found before initdata and addlistener use them, and listeners must be
     * attached before the WeChat row is clicked in code, or performClick would do nothing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutid = R.layout.activity_balance;
        super.onCreate(savedInstanceState);
        initview();
        initdata();
        addlistener();
        // This runs before any response arrives, so it tests the visibility from the layout. The
        // level response later hides both options, re-shows only those the server lists and
        // drops this choice if WeChat is not among them.
        if (weixinpay.getVisibility() == View.VISIBLE){
            //默认选择微信支付
            weixinpay.performClick();
        }
    }

    private void initview() {
        back = findViewById(R.id.back);
        caution = findViewById(R.id.caution);
        number = findViewById(R.id.number);
        gridView = findViewById(R.id.gridview);
        weixinpay = findViewById(R.id.wxpay);
        zhibaopay = findViewById(R.id.zfbpay);
        buypoints = findViewById(R.id.buypoints);
        payment_amount = findViewById(R.id.payment_amount);
        gotopay = findViewById(R.id.gotopay);
        wxbox = findViewById(R.id.wxcbox);
        zfbox = findViewById(R.id.zfbcbox);
    }

    /**
     * Tapping a payment row sets paytype (2 for WeChat, 1 for Alipay) and checks only that row's
     * box, so the two boxes mirror paytype.
     */
    private void addlistener() {
        back.setOnClickListener(v -> finish());
        weixinpay.setOnClickListener(v -> {
            paytype = 2;
            wxbox.setChecked(true);
            zfbox.setChecked(false);
        });
        zhibaopay.setOnClickListener(v -> {
            paytype = 1;
            wxbox.setChecked(false);
            zfbox.setChecked(true);
        });
        gotopay.setOnClickListener(v -> {
            // Taps that Utils.isFastClick flags are dropped before any check or request runs.
            if (Utils.isFastClick()) {
                return;
            }
            if (paytype == -1){
                Toast.makeText(BalanceActivity.this,"请选择充值方式",Toast.LENGTH_SHORT).show();
                return;
            }
            if (level == null){
                Toast.makeText(BalanceActivity.this,"请选择充值金额",Toast.LENGTH_SHORT).show();
                return;
            }
            // The query carries the token, the chosen level and paytype. The reply's data.paytype
            // picks the SDK, and retstring holds that SDK's order parameters: a JSON object for
            // WeChat, a URL-encoded string for Alipay.
            MyJsonObjectRequest gotopay = new MyJsonObjectRequest(StringUtil.GOTO_PAY +
                    "&token=" + cache.getAsString(USERTOKEN) + "&level=" + level+"&paytype="+paytype,
                    response -> {
                        if (response.has("result")){
                            try {
                                if (response.getInt("result") ==0){
                                    if (response.has("data")){
                                        JSONObject data = response.getJSONObject("data");
                                        if (data.has("paytype")){
                                            // The branch follows the paytype the server returns,
                                            // not the local field.
                                            if ("2".equals(data.getString("paytype"))){
                                                Gson gson = new Gson();
                                                WxResult wxResult = gson.fromJson(data.getJSONObject("retstring").toString(), WxResult.class);
                                                // The app id from the reply is used for
                                                // registration, for the request and for
                                                // StringUtil.appidwxpay, so all three agree.
                                                msgApi = WXAPIFactory.createWXAPI(BalanceActivity.this,null);
                                                msgApi.registerApp(wxResult.getAppid());
                                                StringUtil.appidwxpay=wxResult.getAppid();
                                                PayReq request = new PayReq();
                                                request.appId = wxResult.getAppid();
                                                request.partnerId = wxResult.getPartnerid();
                                                request.prepayId = wxResult.getPrepayid();
                                                // Sign=WXPay is the fixed package value the WeChat
                                                // SDK takes for app payments; the other fields are
                                                // copied unchanged from the server's signed reply.
                                                request.packageValue = "Sign=WXPay";
                                                request.nonceStr= wxResult.getNoncestr();
                                                request.timeStamp= wxResult.getTimestamp();
                                                request.sign= wxResult.getSign();
                                                // extData and the WXPAY_TOAC preference both carry
                                                // balance, marking this screen as the one that
                                                // started the payment.
                                                request.extData="balance";
                                                msgApi.sendReq(request);
                                                SharePreferencesUtil.getInstance().savaKeyValue(WXPAY_TOAC,"balance");
                                            }
                                            if ("1".equals(data.getString("paytype"))){
                                                final String restring = data.getString("retstring");
                                                Log.d(TAG, URLDecoder.decode(restring));
                                                // payV2 blocks until the Alipay flow ends, so it
                                                // runs on a new thread, and its result map is handed
                                                // to mHandler instead of touching views from that
                                                // thread.
                                                Runnable payRunnable = new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        PayTask alipay = new PayTask(BalanceActivity.this);
                                                        Map<String, String> result = alipay.payV2(URLDecoder.decode(restring), true);
                                                        Message msg = new Message();
                                                        msg.what = SDK_PAY_FLAG;
                                                        msg.obj = result;
                                                        mHandler.sendMessage(msg);
                                                    }
                                                };
                                                Thread payThread = new Thread(payRunnable);
                                                payThread.start();
                                            }
                                            // With Volley's default main-thread delivery, this
                                            // assignment completes before mHandler can process the
                                            // Alipay result, so the success screen receives this
                                            // payno.
                                            if (data.has("payno")){
                                                payno = data.getString("payno");
                                                SharePreferencesUtil.getInstance().savaKeyValue("payno",payno);
                                            }
                                        }
                                    }
                                }else {
                                    // A non-zero result shows the server's message; if message is
                                    // missing, getString throws and the catch below only logs it.
                                    Toast.makeText(BalanceActivity.this,response.getString("message"),Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, error -> {

            });
            HelperVolley.getInstance().getRequestQueue().add(gotopay);
        });
    }

    private static final int SDK_PAY_FLAG = 1;
    /**
     * Built with the activity on the main thread, so handleMessage runs there and may change views
     * and start activities.
     */
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    /**
                     * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                    // Only resultStatus decides the outcome; resultInfo is read but not checked
                    // here.
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // The success screen gets payno, the point value from the last price reply
                        // and the tag balance, and finish keeps Back from returning to this
                        // screen.
                        Intent intent = new Intent(BalanceActivity.this, BuyPointSucessActivity.class);
                        intent.putExtra("payno",payno);
                        intent.putExtra("point",point);
                        intent.putExtra("tag","balance");
                        startActivity(intent);
                        finish();
                    } else {
                        // 6001 is the status Alipay returns when the user cancels; every other
                        // non-9000 status shows a failure message.
                        if (TextUtils.equals(resultStatus, "6001")) {
                            Toast.makeText(BalanceActivity.this, "支付取消", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(BalanceActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Holds the business object wrapped as a one-element array; set to null when a successful
     * balance reply has no data.
     */
    JSONArray teamlist = null;
    /**
     * -1 means no payment option is chosen, 1 is Alipay and 2 is WeChat. The level reply resets it
     * to -1 when the chosen option is hidden.
     */
    int paytype = -1;

    /**
     * Both requests go on HelperVolley's shared queue. The level request is queued first, but
     * neither handler reads what the other writes, so their replies may arrive in either order.
     * Only a failed balance request closes the screen; a failed level request leaves the grid
     * empty.
     */
    private void initdata() {
        requestQueue = HelperVolley.getInstance().getRequestQueue();
        jsonObjectRequest = new MyJsonObjectRequest(StringUtil.BALANCE_URL +
                "&token=" + cache.getAsString(USERTOKEN), response -> {
            try {
                Log.e("balance",response.toString());
                if (response.getInt("result") == 0) {
                    if (response.has("data")) {
                        JSONObject data = response.getJSONObject("data");
                        //分数
                       double leftpoints =0 ;
                        try {
                            // A missing or unparsable leftpoints is caught here and leaves 0,
                            // which shows the warning with a red balance.
                            leftpoints =Double.parseDouble(data.getString("leftpoints"));
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }

                        //如果大于800不显示提示
                        if (leftpoints > 800){
                            caution.setVisibility(View.GONE);
                            number.setTextColor(Color.parseColor("#333333"));
                            DecimalFormat df = new DecimalFormat("0.00");
                            number.setText(df.format(leftpoints));
                        }else {
                            caution.setVisibility(View.VISIBLE);
                            DecimalFormat df = new DecimalFormat("0.00");
                            number.setText(df.format(leftpoints));
                            number.setTextColor(Color.RED);
                        }
                        // Keeps the single business object in array form; a reply without business
                        // leaves the previous teamlist.
                        if (data.has("business")) {
                            JSONObject business = data.getJSONObject("business");
                            JSONArray jsonArray =new JSONArray();
                            jsonArray.put(business);
                            teamlist = jsonArray;
                        }
                    } else {
                        teamlist = null;
                    }
                } else {
                    if (response.has("message")) {
                        if (!TextUtils.isEmpty(response.getString("message"))) {
                            Toast.makeText(BalanceActivity.this, response.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {
            // Any network error on the balance request shows a message and closes the screen.
            Toast.makeText(BalanceActivity.this, "网络出错拉~", Toast.LENGTH_SHORT).show();
            finish();
        });
        MyJsonObjectRequest levelRequest = new MyJsonObjectRequest(StringUtil.FORPAY_LEVEL + "&token=" +
                cache.getAsString(USERTOKEN), response -> {
            // Gson maps the whole reply. A null or non-zero result returns early, leaving the grid
            // empty and the payment rows as the layout and onCreate set them.
            ForpayLevel forpayLevel = new Gson().fromJson(response.toString(), ForpayLevel.class);
            if (forpayLevel == null || forpayLevel.getResult() != 0) {

                return;
            }
            gridviewadapter = new Gridviewadapter(BalanceActivity.this, forpayLevel.getData().getPoint());
            gridView.setAdapter(gridviewadapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Items with enable 0 are rejected, and the previous selection, level and
                    // price labels stay as they were.
                    if ("0".equals(gridviewadapter.getList().get(position).getEnable())){
                        Toast.makeText(BalanceActivity.this,"该选项不可选",Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // setPresspoint marks the chosen position, and notifyDataSetChanged redraws
                    // the grid with it.
                    gridviewadapter.setPresspoint(position);
                    gridviewadapter.notifyDataSetChanged();
                    //获取等级
                    level = forpayLevel.getData().getPoint().get(position).getLevel();
                    //GETPAY_PRECE
                    SharePreferencesUtil.getInstance().savaKeyValue("pointdone",forpayLevel.getData().getPoint().get(position).getPoint());
                    // Each selection sends its own price request for the new level; its reply sets
                    // point and rewrites both summary lines.
                    MyJsonObjectRequest tpayprice = new MyJsonObjectRequest(StringUtil.GETPAY_PRECE +
                            "&token=" + cache.getAsString(USERTOKEN) + "&level=" + level,
                            response -> {
                                try {
                                    if (response.getInt("result") == 0){
                                        if (response.has("data")){
                                            JSONObject data = response.getJSONObject("data");
                                            //积分
                                            if (data.has("totalpoints")){
                                                String totalpoints = data.getString("totalpoints");

                                                    // A non-integer totalpoints throws here and is
                                                    // caught below, so point and both labels keep their
                                                    // previous values.
                                                    point =Integer.parseInt(totalpoints);

                                                String pointsshow = Utils.FormatNumber(point);
                                                pointsshow = pointsshow +"积分";
                                                SpannableStringBuilder builder = new SpannableStringBuilder();
                                                builder.append("充值积分：");
                                                SpannableString Strprice = new SpannableString(pointsshow);
                                                ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#EE0000"));
                                                // The red span stops two characters before the end,
                                                // so the number is red and the two-character suffix
                                                // 积分 keeps the default colour.
                                                Strprice.setSpan(colorSpan, 0, pointsshow.length() - 2, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                                                builder.append(Strprice);
                                                buypoints.setText(builder);
                                            }
                                            if (data.has("totalprice")){
                                                String payamount ="支付金额";
                                                // A discount of 0.8 becomes 8.0, shown as （8.0折）. A
                                                // discount of 1 or a missing discount adds no note,
                                                // and a non-numeric one throws and is caught below.
                                                if (data.has("discount") && !"1".equals(data.getString("discount"))){
                                                    payamount = payamount + "（"+ Float.valueOf(data.getString("discount"))*10 +"折）";
                                                }
                                                payamount = payamount +"：";
                                                // totalprice must be an integer string: 19.9 would
                                                // throw NumberFormatException, caught below, and
                                                // leave the amount label unchanged.
                                                String pricepaty = "￥"+Utils.FormatNumber(Integer.valueOf(data.getString("totalprice")));
                                                SpannableStringBuilder builder = new SpannableStringBuilder();
                                                builder.append(payamount);
                                                SpannableString Strpricepayt = new SpannableString(pricepaty);
                                                ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#EE0000"));
                                                // Unlike the points line, the whole price, ￥
                                                // included, is coloured.
                                                Strpricepayt.setSpan(colorSpan, 0, pricepaty.length() , Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                                                builder.append(Strpricepayt);
                                                payment_amount.setText(builder);
                                            }
                                        }
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }, error -> {
                        Toast.makeText(BalanceActivity.this, "网络出错拉~", Toast.LENGTH_SHORT).show();
                    });

                    HelperVolley.getInstance().getRequestQueue().add(tpayprice);
                }
            });
            // performItemClick runs the item listener, so the first enabled level is selected and
            // its price requested. If no item is enabled, level stays null. getChildAt may return
            // null before the grid is laid out; the listener only uses the position.
            for (int i = 0;i<forpayLevel.getData().getPoint().size();i++){
                if ("1".equals(forpayLevel.getData().getPoint().get(i).getEnable())){
                    //默认选中第一个可选项
                    gridView.performItemClick(
                            gridView.getChildAt(i),
                            i,
                            gridView.getItemIdAtPosition(i));
                    break;
                }
            }
            // Both rows are hidden first and only the types listed by the server are shown again;
            // a null list leaves both hidden.
            weixinpay.setVisibility(View.GONE);
            zhibaopay.setVisibility(View.GONE);
            if (forpayLevel.getData().getPaytype() != null){
                // The loop variable shadows the paytype field only inside the loop; the check
                // after it reads the field.
                for (ForpayLevel.Paytype paytype : forpayLevel.getData().getPaytype()){
                    if ("1".equals(paytype.getTypeid())){
                        zhibaopay.setVisibility(View.VISIBLE);
                    }
                    if ("2".equals(paytype.getTypeid())){
                        weixinpay.setVisibility(View.VISIBLE);
                    }
                }

            }
            // Clears a choice whose row is now hidden. If WeChat was preselected in onCreate and
            // the server lists only Alipay, paytype goes from 2 to -1 and both boxes are unchecked
            // until the user taps Alipay.
            if ((paytype == 2 && weixinpay.getVisibility() != View.VISIBLE)
                    || (paytype == 1 && zhibaopay.getVisibility() != View.VISIBLE)) {
                paytype = -1;
                wxbox.setChecked(false);
                zfbox.setChecked(false);
            }
        }, error -> {

        });
        HelperVolley.getInstance().getRequestQueue().add(levelRequest);
        // The tag balanbce lets this request be cancelled through the queue by tag.
        jsonObjectRequest.setTag("balanbce");
        requestQueue.add(jsonObjectRequest);
    }
}
