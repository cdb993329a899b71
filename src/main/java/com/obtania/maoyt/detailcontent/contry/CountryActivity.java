/*
 * Fills a list with one row per entry of the country icon map: the flag drawable and the dialing
 * code. Tapping a row finishes with RESULT_OK and that row's code under "countryNumber".
 */
package com.obtania.maoyt.detailcontent.contry;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 选择国家区号：列出ContryIconUtils中的国家（国旗+区号），选中后以RESULT_OK返回"countryNumber"（如"+86"）
 */
public class CountryActivity extends ParentActivity {

	/**
	 * Copies the map's entries once. The key is the dialing code and the value is the flag
	 * drawable id; row order follows the map's iteration order.
	 */
	private final List<Map.Entry<String, Integer>> countries = new ArrayList<>(ContryIconUtils.EMPTY_ICON_MAP.entrySet());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		layoutid = R.layout.activity_country;
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.title_center_tv)).setText("选择国家");
		findViewById(R.id.title_left_layout).setOnClickListener(v -> finish());
		ListView listView = (ListView) findViewById(R.id.country_list);
		listView.setAdapter(new CountryAdapter());
		listView.setOnItemClickListener((parent, view, position, id) -> {
			Intent data = new Intent();
			// The row position indexes the same list the adapter draws from, so the code returned
			// is the one shown.
			data.putExtra("countryNumber", countries.get(position).getKey());
			setResult(RESULT_OK, data);
			finish();
		});
	}

	private class CountryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return countries.size();
		}

		@Override
		public Object getItem(int position) {
			return countries.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates only when no recycled row is given; the flag and code are rebound on every
			// call.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_country, parent, false);
			}
			Map.Entry<String, Integer> country = countries.get(position);
			((ImageView) convertView.findViewById(R.id.country_icon)).setImageResource(country.getValue());
			((TextView) convertView.findViewById(R.id.country_code)).setText(country.getKey());
			return convertView;
		}
	}
}
