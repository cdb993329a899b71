/*
 * Shows a contact page through ParentActivity's layout hook. The layout id is set before
 * super.onCreate so the parent can inflate it; then the back area closes the page, the header gets
 * its title, and tapping the phone row opens the dialer.
 */
package com.obtania.maoyt.detailcontent;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;

public class ContactUsActivity extends ParentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		layoutid = R.layout.layout_activity_contact_us;
		super.onCreate(savedInstanceState);
		LinearLayout backL = (LinearLayout) findViewById(R.id.title_left_layout);
		backL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView titleTv = (TextView) findViewById(R.id.title_center_tv);
		titleTv.setText(this.getResources().getString(R.string.activity_main_contact_us));
		
		findViewById(R.id.phone_number).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// ACTION_DIAL only fills the number into the dialer and the user still places the
				// call, so no call permission is needed.
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:4001234567"));
				startActivity(intent);
			}
		});
	}
}
