/*
 * Shows why the user's point balance falls short of confirming an item, lets them pick a recharge
 * tier from a server-loaded grid, and pays for it through Alipay or WeChat. onCreate reads the
 * intent extras, binds the views, wires the listeners and then loads the tiers. Loading the tiers
 * selects the first enabled one by simulating a grid click, and that click fetches the tier's
 * point total and price. The grid sets mPoint and pointSelectList, and the two pay-method rows set
 * paytype; the pay button reads all three to request an order. An Alipay result comes back through
 * mHandler, which opens BuyPointSucessActivity on success, while the WeChat path only sends the
 * request and records markers in shared preferences.
 */
package com.obtania.maoyt.detailcontent;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.obtania.maoyt.logic.MyJsonObjectRequest;
import com.obtania.maoyt.model.PayResult;
import com.obtania.maoyt.model.Point;
import com.obtania.maoyt.model.WxResult;
import com.obtania.maoyt.util.HelperVolley;
import com.obtania.maoyt.util.JsonUtil;
import com.obtania.maoyt.util.LogUtil;
import com.obtania.maoyt.util.SharePreferencesUtil;
import com.obtania.maoyt.util.StringUtil;
import com.obtania.maoyt.util.Utils;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for recharging points when the balance is too low; it must be started with the
 * "leftpoints", "points" and "iid" string extras, and optionally "lable".
 */
public class LackPointsActivity extends ParentActivity {


    /**
     * Value of Message.what that mHandler uses to recognise an Alipay result posted from the pay
     * thread.
     */
    private static final int SDK_PAY_FLAG = 1;

    /**
     * Shared-preferences key under which the WeChat path stores "lack" before handing off to the
     * WeChat app.
     */
    private static final String WXPAY_TOAC = "wxtoactivity";


    /**
     * 返回键
     */
    private LinearLayout backLayout;
    /**
     * 标题
     */
    private TextView titleTv;

    /**
     * Shared Volley queue from HelperVolley; it is assigned in initData, and onDestroy cancels the
     * three tagged requests on it.
     */
    private RequestQueue requestQueue;

    private String leftpoints;

    private String points;

    /**
     * Item id from the intent; it is sent with both the tier list request and the pay request.
     */
    private String iid;

    private TextView pointTailTv;

    private GridView leveGv;

    private LevelAdapter adapter;

    private TextView buyPointsTv;
    private TextView moneyTv;
    private Button goPayBt;
    /**
     * Order number returned by the pay request; it is later passed to the success screen.
     */
    private String payno;
    private Dialog pd;
    private RelativeLayout aipayLayout;
    private RelativeLayout wechatLayout;
    private CheckBox aipayCb;
    private CheckBox wechatCb;

    /**
     * WeChat API handle, created each time a WeChat order comes back.
     */
    IWXAPI msgApi;

    /**
     * 所有的充值列表
     */
    private List<Point> pointList = new ArrayList<>();
    /**
     * 选中充值的列表
     */
    private HashMap<Integer,Point> pointSelectList = new HashMap<>();
    /**
     * Tier the user last tapped; it stays null until a grid click happens, and the pay button
     * refuses to continue while it is null.
     */
    private Point mPoint;
    /**支付类型  1：支付宝；2：微信;*/
    private int paytype =0;

    public static final String TAG = "LackPointsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutid = R.layout.activity_lack_points;
        super.onCreate(savedInstanceState);
        // Runs before initViews because the explanation text built there embeds leftpoints and
        // points; initData runs last so that the tier list exists before its automatic selection
        // fires the grid listener.
        getOfIntent();
        findViews();
        initViews();
        initData();
    }

    private void getOfIntent() {
        Intent intent = getIntent();
        leftpoints = intent.getStringExtra("leftpoints");
        points = intent.getStringExtra("points");
        iid = intent.getStringExtra("iid");
    }

    private void findViews() {
        //左上角控件
        backLayout = (LinearLayout) findViewById(R.id.title_left_layout);
        //标题
        titleTv = (TextView) findViewById(R.id.title_center_tv);

        pointTailTv = (TextView) findViewById(R.id.point_tail);
        leveGv = (GridView) findViewById(R.id.level);

        buyPointsTv = (TextView) findViewById(R.id.jife_tv);
        moneyTv = (TextView) findViewById(R.id.money_tv);
        goPayBt = (Button) findViewById(R.id.buy_points_bt);

        aipayLayout = (RelativeLayout) findViewById(R.id.zhifubao_layout);
        wechatLayout = (RelativeLayout) findViewById(R.id.weixin_layout);
        aipayCb= (CheckBox) findViewById(R.id.zhifubao_cb);
        wechatCb = (CheckBox) findViewById(R.id.weixin_cb);


    }

    private void initViews() {
        backLayout.setOnClickListener(source -> LackPointsActivity.this.finish());
        titleTv.setText("积分余额不足");
        // Both explanation texts are HTML so that the balance and the cost can be shown in red;
        // Html.fromHtml below turns the markup into styled text.
        String tail = "您当前的余额为<font color='#ed0100'>"+leftpoints+"</font>积分，确认该条采购意向需要消费<font color='#ed0100'>"+points+"</font>积分，请进行积分充值，充值后将确认该条采购意向，并扣除相应积分。";
        // An extra "lable" of "1" swaps in the alternate wording; any other value or a missing
        // extra keeps the default text.
        if ("1".equals(getIntent().getStringExtra("lable"))){
            tail = "您当前的余额为<font color='#ed0100'>"+leftpoints+"</font>积分，确认该条询盘需要消费<font color='#ed0100'>"+points+"</font>积分，请进行积分充值，充值后将确认该条询盘，并扣除相应积分。";

        }
        pointTailTv.setText(Html.fromHtml(tail));

        //选择充值档位
        leveGv.setOnItemClickListener((source, linearLayout, position, id) -> {
            mPoint = pointList.get(position);
            // Tapping the tier that is already selected returns at once, so no duplicate price
            // request is sent and the highlight is not redrawn.
            if (pointSelectList.containsKey(mPoint.getLevel())){
                return;
            }
            // The map is cleared before the put, so it always holds at most one tier, keyed by
            // level; the adapter highlights any cell whose level is in it.
            pointSelectList.clear();
            pointSelectList.put(mPoint.getLevel(),mPoint);
            /**存入全局分享**/
            SharePreferencesUtil.getInstance().savaKeyValue("pointdone",mPoint.getPoint()+"");


            //获取总金额
            String getPreceUrl = StringUtil.GETPAY_PRECE + "&token=" +
                    cache.getAsString(USERTOKEN)
                    + "&level="
                    + mPoint.getLevel();
            // Asks the server for the totals of the chosen level; only the fields present in
            // "data" update their text view, so a missing field leaves the previous text in place.
            MyJsonObjectRequest request = new MyJsonObjectRequest(getPreceUrl, response -> {
                try {
                    int result = response.getInt("result");
                    if (result == 0) {
                        JSONObject data = response.getJSONObject("data");
                        if (data.has("totalpoints")) {
                            int piontnum = data.getInt("totalpoints");
                            String pointHtml = "<font color='#333333'>充值积分：</font><font color='#ed0100'>"+Utils.FormatNumber(piontnum)+"</font><font color='#333333'> 积分</font>";
                            buyPointsTv.setText(Html.fromHtml(pointHtml));
                        }
                        if (data.has("totalprice")) {
                            int totalpricenum = data.getInt("totalprice");
                            // A discount string other than "1" is shown as a tenths value, e.g.
                            // "0.5" becomes 0.5 * 10 = 5.0 and the label reads "（5.0折）：".
                            if (data.has("discount") && !"1".equals(data.getString("discount"))){
                                String discountTv = "（" + Float.valueOf(data.getString("discount")) * 10 + "折）：";
                                String moneyHtml = "<font color='#333333'>支付金额" + discountTv + "</font><font color='#ed0100'>￥" + Utils.FormatNumber(totalpricenum) + "</font>";
                                moneyTv.setText(Html.fromHtml(moneyHtml));

                            }else {
                                // Without a discount field, or with "1", the amount is shown with no discount.
                                String moneyHtml = "<font color='#333333'>支付金额：</font><font color='#ed0100'>￥" + Utils.FormatNumber(totalpricenum) + "</font>";
                                moneyTv.setText(Html.fromHtml(moneyHtml));
                            }
                        }
                    } else {
                        Toast.makeText(this, response.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    LogUtil.e(TAG, e.getMessage());
                }
            }, error -> Toast.makeText(LackPointsActivity.this, LackPointsActivity.this.getResources().getString(R.string.WEBWARN), Toast.LENGTH_SHORT).show());
            // The tag lets onDestroy cancel this request if the screen closes while it is pending.
            request.setTag("GetTotalPrice");
            requestQueue.add(request);

            // Redraws the grid so that the new selection gets the highlight and the old one loses
            // it.
            adapter.notifyDataSetChanged();

        });
        //去支付
        goPayBt.setOnClickListener(view -> {

            // Guard order matters: a fast repeat click is ignored silently, then a pay method,
            // then a tier, and then that tier's enable flag, which must equal 1, are checked
            // before any request is built.
            if (Utils.isFastClick()){
                return;
            }
            if (paytype==0){
                Toast.makeText(this,"请选择支付方式",Toast.LENGTH_SHORT).show();
                return;
            }
            if (mPoint==null){
                Toast.makeText(this,"请选择充值金额",Toast.LENGTH_SHORT).show();
                return;
            }

            //当前选中的充值档位  **paytype  类型** 1、支付宝 2、微信
            if (1 != mPoint.getEnable()) {
                Toast.makeText(this, "该充值金额不可用", Toast.LENGTH_SHORT).show();
                return;
            }
            int pointLevel = mPoint.getLevel();

            // The order request carries the token, the item id, the tier level and the pay type (1
            // or 2), so the server knows both what is bought and which payment format to return.
            String gopayUrl = StringUtil.GO_PAY_URL + "&token=" +
                    cache.getAsString(USERTOKEN)
                    + "&iid="
                    + iid
                    + "&level="
                    + pointLevel
                    + "&paytype="
                    + paytype;


            JsonObjectRequest gopayRequst = new MyJsonObjectRequest(gopayUrl, response -> {

                try {
                    int result = response.getInt("result");
                    if (result == 0) {
                        JSONObject dataObj = response.getJSONObject("data");

                        // The shape of "retstring" depends on the pay type: Alipay expects a
                        // URL-encoded order string, while WeChat expects a JSON object holding the
                        // signed pay parameters.
                        if (dataObj.has("retstring")) {
                            String retstring = dataObj.getString("retstring");
                            if (1==paytype) {
                                // payV2 blocks until the Alipay flow returns, so it runs on a
                                // separate thread and posts its result map to mHandler, which
                                // handles it on the main thread.
                                Runnable payRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        PayTask alipay = new PayTask(LackPointsActivity.this);
                                        // The order string is URL-decoded before it is passed to
                                        // the SDK, and the second argument asks the SDK to show
                                        // its loading indicator.
                                        Map<String, String> result = alipay.payV2(URLDecoder.decode(retstring), true);

                                        Message msg = new Message();
                                        msg.what = SDK_PAY_FLAG;
                                        msg.obj = result;
                                        mHandler.sendMessage(msg);
                                    }
                                };
                                Thread payThread = new Thread(payRunnable);
                                payThread.start();
                            }else  if (2 == paytype){
                                // Reads "retstring" again as a JSON object and maps it onto
                                // WxResult with Gson; a string value here throws JSONException,
                                // which the catch block below logs.
                                WxResult wxResult = new Gson().fromJson(dataObj.getJSONObject("retstring").toString(),WxResult.class);
                                PayReq request = new PayReq();

                                msgApi = WXAPIFactory.createWXAPI(LackPointsActivity.this,null);
                                msgApi.registerApp(wxResult.getAppid());
                                // The app id is also kept in a static field of StringUtil so that
                                // it is available after this screen hands control to WeChat.
                                StringUtil.appidwxpay = wxResult.getAppid();

                                request.appId = wxResult.getAppid();
                                request.partnerId = wxResult.getPartnerid();
                                request.prepayId= wxResult.getPrepayid();
                                request.packageValue = "Sign=WXPay";
                                request.nonceStr= wxResult.getNoncestr();
                                request.timeStamp= wxResult.getTimestamp();
                                request.sign= wxResult.getSign();
                                msgApi.sendReq(request);
                                // No result for WeChat is handled in this class; only the "lack"
                                // marker is stored, under the WXPAY_TOAC key.
                                SharePreferencesUtil.getInstance().savaKeyValue(WXPAY_TOAC,"lack");


                            }
                        }

                        // The order number is kept both in the payno field, which the Alipay
                        // success path uses, and in shared preferences.
                        if (dataObj.has("payno")) {
                            //支付编号
                            payno = dataObj.getString("payno");

                            SharePreferencesUtil.getInstance().savaKeyValue("payno",payno);

                        }


                    } else {
                        Toast.makeText(this, response.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    LogUtil.e(TAG, e.getMessage());
                }

            }, error -> {
                Toast.makeText(LackPointsActivity.this, LackPointsActivity.this.getResources().getString(R.string.WEBWARN), Toast.LENGTH_SHORT).show();
            });
            gopayRequst.setTag("gopay");
            requestQueue.add(gopayRequst);
        });

        // The two pay rows act as a toggle pair: tapping the checked row clears it and resets
        // paytype to 0, and tapping the other row checks it, unchecks its partner and sets paytype
        // to 1 here or to 2 for WeChat.
        aipayLayout.setOnClickListener(view -> {
            if (aipayCb.isChecked()){
                aipayCb.setChecked(false);
                paytype = 0 ;
            }else {
                paytype = 1;
                aipayCb.setChecked(true);
                wechatCb.setChecked(false);
            }

        });
        wechatLayout.setOnClickListener(view -> {
            if (wechatCb.isChecked()){
                wechatCb.setChecked(false);
                paytype = 0 ;

            }else {
                wechatCb.setChecked(true);
                paytype = 2;
                aipayCb.setChecked(false);
            }

        });
        // Preselects WeChat; starting from an unchecked box, this click sets paytype to 2.
        wechatLayout.performClick();

        // The checkboxes themselves ignore taps, so the row listeners above are the only way to
        // change the pay method and paytype stays in step with the boxes.
        wechatCb.setClickable(false);
        aipayCb.setClickable(false);
    }

    private void initData() {
        // The queue is assigned here, after initViews, which is safe because its listeners only
        // use it once the user or the code below triggers them.
        requestQueue = HelperVolley.getInstance().getRequestQueue();

        String url = StringUtil.POINT_LIST_URL + "&token=" +
                cache.getAsString(USERTOKEN)
                + "&id="
                + iid;
        // The loading dialog covers the tier request; it is cancelled on a response and dismissed
        // on a network error, and tapping outside it also closes it.
        pd = ParentActivity.createLoadingDialog(LackPointsActivity.this,"");
        pd.setCanceledOnTouchOutside(true);
        pd.show();

        // 日志中不输出令牌
        LogUtil.e(TAG,StringUtil.POINT_LIST_URL + "&id=" + iid);

        JsonObjectRequest pointRequest = new MyJsonObjectRequest(url, response -> {

            pd.cancel();
            LogUtil.e(TAG,response.toString());

            try {
                int result = response.getInt("result");
                if (result == 0) {
                    if (response.has("data")){
                        JSONObject data = response.getJSONObject("data");
                        // Each element of "data.point" becomes a Point and is appended to
                        // pointList; a response without "data" leaves the grid empty with no
                        // message.
                        JSONArray points = data.getJSONArray("point");
                        for (int i = 0; i < points.length(); i++) {
                            Point point = JsonUtil.convertJsonToObj(points.getJSONObject(i), Point.class);
                            pointList.add(point);
                        }
                        // The adapter receives the activity's own pointList, so the list the grid
                        // shows and the list the click listener indexes are one and the same.
                        adapter = new LevelAdapter(pointList,this);
                        leveGv.setAdapter(adapter);
                        if (pointList != null) {
                            // 默认选中第一个可用档位
                            for (int i=0;i<pointList.size();i++){
                                // Selects the first tier whose enable flag is 1, e.g. with flags
                                // [0, 1, 1] position 1 is clicked; when none is enabled nothing is
                                // selected and mPoint stays null.
                                if (1 == pointList.get(i).getEnable()){
                                    // performItemClick runs the grid listener above as if the user
                                    // had tapped, which also starts the price request for that
                                    // tier.
                                    leveGv.performItemClick(leveGv.getChildAt(i),i,leveGv.getItemIdAtPosition(i));
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    Toast.makeText(this, response.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                LogUtil.e(TAG, e.getMessage());
            }
        }, error -> {
            pd.dismiss();
            Toast.makeText(LackPointsActivity.this, LackPointsActivity.this.getResources().getString(R.string.WEBWARN), Toast.LENGTH_SHORT).show();
        });

        pointRequest.setTag("getPointsList");
        requestQueue.add(pointRequest);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each cancelAll matches a tag set on one of this screen's three requests, so any reply
        // still in flight is dropped once the activity is gone.
        requestQueue.cancelAll("getPointsList");
        requestQueue.cancelAll("gopay");
        requestQueue.cancelAll("GetTotalPrice");


    }


    /**
     * Created on the main thread, so the pay thread's messages are handled where views and
     * activities can be touched.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // The result map posted by the pay thread is wrapped in PayResult to read its
                    // status and info fields.
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    LogUtil.e("HttpRe",resultStatus + "   "+resultInfo);
                    LogUtil.e("HttpRe",resultInfo);
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Intent buySucess = new Intent(LackPointsActivity.this,BuyPointSucessActivity.class);
                        buySucess.putExtra("payno",payno);
                        // mPoint is the tier that was selected when the order was requested, so
                        // the success screen shows that tier's point amount.
                        buySucess.putExtra("point",mPoint.getPoint());
                        buySucess.putExtra("tag","lack");
                        startActivity(buySucess);
                        finish();
                    } else {
                        // "6001"为取消支付，其他值为支付失败
                        if (TextUtils.equals(resultStatus, "6001")) {
                            Toast.makeText(LackPointsActivity.this, "支付取消", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(LackPointsActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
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
     * Grid adapter for the recharge tiers; each cell shows the tier's point amount and is
     * highlighted when its level is in the activity's pointSelectList.
     */
    class LevelAdapter extends BaseAdapter {

        private List<Point> pointList;

        private Context context;

        public LevelAdapter(List<Point> pointList, Context context) {
            this.pointList = pointList;
            this.context = context;
        }

        @Override
        public Object getItem(int position) {
            return pointList.get(position);
        }

        @Override
        public int getCount() {
            return pointList.size();
        }

        /**
         * The id is just the position, which is what initData passes to performItemClick.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // View-holder reuse: a new cell is inflated only when the grid offers no recycled
            // view, and the holder stored in the tag avoids repeated findViewById calls.
            if (null == convertView) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_point_list, null);
                holder.nameText = (TextView) convertView.findViewById(R.id.point_tv);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // With an empty list the bare cell is returned unfilled, so get(position) is never
            // called on it.
            if (pointList == null || pointList.size() == 0) {
                return convertView;
            }
            Point point = pointList.get(position);
            holder.nameText.setText("充值"+ Utils.FormatNumber(point.getPoint())+"积分");
            // The colour and background are set in both branches because recycled cells keep the
            // styling of the tier they last showed.
            if (pointSelectList.containsKey(point.getLevel())){
                holder.nameText.setTextColor(getResources().getColor(R.color.white));
                holder.nameText.setBackgroundResource(R.drawable.buttomyellowborder);
            }else {
                holder.nameText.setTextColor(getResources().getColor(R.color.dialgtextblack));
                holder.nameText.setBackgroundResource(R.drawable.buttongrayboard);

            }
            return convertView;
        }

        class ViewHolder {
            TextView nameText;
        }


    }


}
