/*
 * Shows a points notice as a dialog-styled activity. onCreate binds the views, reads the type,
 * balance and cost extras from the launching intent, then fills the text for that type. The order
 * matters, because initViews uses both the view fields and the type set by the two earlier steps.
 * The confirm button only closes the activity.
 */
package com.obtania.maoyt.detailcontent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.obtania.maoyt.R;

//***积分提示dialog  		   					   ***//
//***type 1 代表询盘积分不足       				   ***//
//***type 2 代表采购意向积分不足				   ***//
//***type 3 代表询盘积分扣除说明				   ***//
//***type 4 代表采购意向积分扣除说明			   ***//

public class CommonDialogActivity extends Activity {
	private TextView titleTv, contentTv;
	private Button confirmBt;

	/**
	 * Stays 0 when the extra is absent, and 0 matches no case below, so the text is left as the
	 * layout defines it.
	 */
	private int type = 0;
	// 可使用积分余额
	private String leftpoints;
	// 需要消耗的积分数
	private String points;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.common_dialog);
		super.onCreate(savedInstanceState);

		findViews();

		initGetInent();

		initViews(type);
	}

	private void findViews() {
		titleTv = (TextView) findViewById(R.id.title_tv);
		contentTv = (TextView) findViewById(R.id.content_tv);
		confirmBt = (Button) findViewById(R.id.confirm_bt);
	}

	private void initGetInent() {
		Intent intent = getIntent();
		type = intent.getIntExtra("type",0);
		leftpoints = intent.getStringExtra("leftpoints");
		points = intent.getStringExtra("points");
	}

	/**
	 * The title is shown for the two shortage types (1 and 2) and hidden for the two explanation
	 * types (3 and 4).
	 */
	private void initViews(int type) {
		double numLef = 0;
		// A missing or non-numeric balance fails to parse (null throws here too) and becomes -1,
		// which switches types 1 and 2 to a generic failure message instead of quoting figures. A
		// balance string of "-1" gives the same result. E.g. leftpoints "12" parses to 12.0, and
		// the message quotes "12" and the points string.
		try {
			numLef = Double.parseDouble(leftpoints);
		} catch (Exception e) {
			e.printStackTrace();
			numLef = -1;
		}
		switch (type) {
		case 1:
			titleTv.setVisibility(View.VISIBLE);
			// The balance and cost strings are inserted exactly as received, not the parsed
			// number, and are wrapped in font tags that Html.fromHtml turns into coloured spans.
			contentTv.setText(Html.fromHtml((-1 == numLef ? "询盘确认失败，请联系您的商务经理" : "您当前余额为<font color='#e92c00'>"
					+ leftpoints + "</font>积分,确认该条询盘需要消耗" + "<font color='#e92c00'>"
					+ points + "</font>积分,积分余额不足，请联系您的服务人员，进行积分充值!")));
			break;
		case 2:
			titleTv.setVisibility(View.VISIBLE);
			contentTv.setText(Html.fromHtml((-1 == numLef ? "采购意向确认失败，请联系您的商务经理" : "您当前余额为<font color='#e92c00'>"
					+ leftpoints + "</font>积分,确认该条采购意向需要消耗" + "<font color='#e92c00'>"
					+ points + "</font>积分,积分余额不足，请联系您的服务人员，进行积分充值!")));
			break;
		case 3:
			titleTv.setVisibility(View.GONE);
			contentTv.setText(Html.fromHtml("确认询盘时，将根据每条询盘的积分，对您的积分余额进行扣除。"));
			break;
		case 4:
			titleTv.setVisibility(View.GONE);
			contentTv.setText(Html.fromHtml("确认采购意向时，将根据每条采购意向的积分，对您的积分余额进行扣除。"));
			break;
		}
		confirmBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}
}
