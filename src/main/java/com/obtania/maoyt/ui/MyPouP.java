/*
 * Shows a list of Date values as a popup drop-down under an anchor view, with each row shown as
 * year and month. The constructor only stores the list, context and anchor. createPoup builds the
 * adapter, ListView and PopupWindow and shows it, so showorhide and setListener need it to have
 * run first.
 */
package com.obtania.maoyt.ui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obtania.maoyt.R;

import java.util.ArrayList;
import java.util.Date;

public class MyPouP {
	ArrayList<Date> list = null;
	Context context = null;
	ListView listView = null;
	View father = null;
	public PopupWindow popupWindow = null;

	public MyPouP(ArrayList<Date> list, Context context, View father) {

		this.context = context;
		this.list = list;
		this.father = father;
	}

	
	/**
	 * Rounds to the nearest pixel by adding 0.5 before truncating; 110 dp at density 2.0 gives
	 * 220.5, cast to 220.
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	public void createPoup() {

		View view = View.inflate(context, R.layout.poupwlayout, null);
		listView = (ListView) view.findViewById(R.id.list);
		MyAdapter adapter = new MyAdapter(list, context);
		listView.setAdapter(adapter);
        popupWindow = new PopupWindow(context);
		popupWindow.setContentView(view);
		popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// A non-null background plus outside-touchable lets a touch outside the popup dismiss it;
		// focusable lets it take key input such as back.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		// Shifted 110 dp left of the anchor's left edge, with no vertical offset.
		popupWindow.showAsDropDown(father, -dip2px(context, 110), 0);

	}

	class MyAdapter extends BaseAdapter {
		ArrayList<Date> list = null;
		Context context = null;

		public MyAdapter(ArrayList<Date> list, Context context) {

			this.context = context;
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so click listeners should rely on the position instead.
			return 0;
		}

		TextView textView = null;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			MyHolder myHolder = null;
			// Reuses a recycled row and its tagged holder, inflating a new one only when none is
			// handed back.
			if (convertView == null) {

				myHolder = new MyHolder();
				convertView = View.inflate(context, R.layout.popoupitem, null);
				myHolder.textView = (TextView) convertView.findViewById(R.id.text);
				convertView.setTag(myHolder);
			} else {

				myHolder = (MyHolder) convertView.getTag();

			}
			
			// Date counts years from 1900 and months from 0, so a month index of 11 shows as 12月.
			myHolder.textView.setText((list.get(position).getYear() + 1900) + "年"
					+ (list.get(position).getMonth() + 1 ) + "月");

			return convertView;
		}

		class MyHolder {
			TextView textView = null;

		}

	}

	/**
	 * Measures each row unbounded, sums the heights and adds one divider per adjacent pair; three
	 * 40px rows with 2px dividers give 120 + 2*2 = 124.
	 */
	public static void getTotalHeightofListView(ListView listView) {

		ListAdapter mAdapter = listView.getAdapter();

		if (mAdapter == null) {

			return;
		}

		int totalHeight = 0;

		for (int i = 0; i < mAdapter.getCount(); i++) {

			View mView = mAdapter.getView(i, null, listView);

			mView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

			totalHeight += mView.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();

		params.height = totalHeight + (listView.getDividerHeight() * (mAdapter.getCount() - 1));

		listView.setLayoutParams(params);

		listView.requestLayout();

	}

	public void showorhide() {
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		} else {
			// Reopens at the anchor with no offset, unlike the first show in createPoup.
			popupWindow.showAsDropDown(father);
		}

	};

	public void setListener(AdapterView.OnItemClickListener listener) {
		listView.setOnItemClickListener(listener);
	}
}
