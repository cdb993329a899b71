/*
 * Confirms a points purchase. It reads payno and the point count from the intent, asks the
 * pay-status endpoint about that payno, and shows either the bought amount or a failure state.
 * findViews, initViews and initData run in that order because each step uses the views found
 * before it. The buttons lead to the bill history, or to MainActivity's enquiry centre, which is
 * shown only when the caller passed tag "balance".
 */
package com.obtania.maoyt.detailcontent;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obtania.maoyt.BillActivity;
import com.obtania.maoyt.MainActivity;
import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.obtania.maoyt.logic.MyJsonObjectRequest;
import com.obtania.maoyt.util.HelperVolley;
import com.obtania.maoyt.util.LogUtil;
import com.obtania.maoyt.util.StringUtil;
import com.obtania.maoyt.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 购买积分成功的界面。
 */
public class BuyPointSucessActivity extends ParentActivity {

	public static final String TAG = "BuyPointSucessActivity";

	private Button historyBt;
	private int point;
	private String payno;
	private TextView pointTv;
	private ImageView sucessIm;
	private LinearLayout backLayout;
	private TextView titleTv;
	private RequestQueue requestQueue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		layoutid = R.layout.activity_buypoint_success;
		super.onCreate(savedInstanceState);
		getOfIntent();
		findViews();
		initViews();
		initData();
	}

	private void getOfIntent() {
		Intent i = getIntent();
		payno = i.getStringExtra("payno");
		// Defaults to 0 when the extra is missing; it is only displayed, never sent.
		point = i.getIntExtra("point", 0);
	}

	private void findViews() {
		backLayout = (LinearLayout) findViewById(R.id.title_left_layout);
		titleTv = (TextView) findViewById(R.id.title_center_tv);

		pointTv = (TextView) findViewById(R.id.jifen);
		historyBt = (Button) findViewById(R.id.history_bt);
		sucessIm = (ImageView) findViewById(R.id.success_logo);
		go_equiry = (Button) findViewById(R.id.go_enquiry);
	}

	Button go_equiry;

	private void initViews() {
		backLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleTv.setText("充值成功");
		historyBt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 进入充值历史界面。
				Intent i = new Intent(BuyPointSucessActivity.this, BillActivity.class);
				startActivity(i);
				// Finishing here means back from the history page skips this screen.
				finish();
			}
		});
		go_equiry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 进入询盘大厅界面。
				Intent i = new Intent(BuyPointSucessActivity.this, MainActivity.class);
				i.putExtra("tag", "enquirycenter");
				startActivity(i);
				finish();
			}
		});

		// Only a caller that passes tag "balance" gets the enquiry-centre button.
		if ("balance".equals(getIntent().getStringExtra("tag"))) {
			go_equiry.setVisibility(View.VISIBLE);
		} else {
			go_equiry.setVisibility(View.GONE);
		}
	}

	private void initData() {
		requestQueue = HelperVolley.getInstance().getRequestQueue();
		String url = StringUtil.PAY_STATUS_URL + "&token=" + cache.getAsString(USERTOKEN) + "&payno=" + payno;
		JsonObjectRequest request = new MyJsonObjectRequest(url, (response) -> {
			try {
				// result 0 means the query succeeded; data.paystatus 1 then means the payment went
				// through.
				int result = response.getInt("result");
				if (result == 0) {
					JSONObject json = response.getJSONObject("data");
					int status = json.getInt("paystatus");
					// 支付成功，支付状态为1；
					if (1 == status) {
						StringBuilder sb = new StringBuilder();
						sb.append("");
						sb.append("您已成功购买<font color='#ed0100'>");
						// The formatted count is wrapped in a red font tag, and Html.fromHtml
						// turns the markup into styled text.
						sb.append(Utils.FormatNumber(point)).append("</font>");
						sb.append("<font color='#666666'> 积分</font>");
						String ss = sb.toString();
						pointTv.setText(Html.fromHtml(ss));
					} else {
						// 充值失败。
						pointTv.setText("充值失败");
						titleTv.setText("充值失败");
						sucessIm.setVisibility(View.GONE);
					}
				} else {
					// A non-zero result shows the server's message as given.
					Toast.makeText(BuyPointSucessActivity.this, response.getString("message"), Toast.LENGTH_SHORT).show();

				}
			} catch (JSONException e) {
				LogUtil.e(TAG, e.getMessage());
			}
		}, (error) -> {
			Toast.makeText(BuyPointSucessActivity.this, getResources().getString(R.string.WEBWARN), Toast.LENGTH_SHORT).show();
		});
		// onDestroy cancels by this tag so a late reply does not update a destroyed screen.
		request.setTag("Paystatus");
		requestQueue.add(request);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		requestQueue.cancelAll("Paystatus");
	}
}
