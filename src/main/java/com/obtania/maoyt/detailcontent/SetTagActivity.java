/*
 * Shows the tag list held in the shared cache under "tagList" as a checkable list, lets the user
 * switch tags on and off, and hands the chosen ids back to the caller. The selection is one string
 * of ids, each followed by a comma, such as "3,17,". It arrives in the "selectedId" extra, each
 * row tap edits it, and the adapter reads it to decide how each row looks. Confirm returns the
 * string under "selectedId" with result code 2, and cancel returns result code 1 with no data.
 */
package com.obtania.maoyt.detailcontent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.obtania.maoyt.model.TagModel;

import java.util.List;

public class SetTagActivity extends Activity implements AdapterView.OnItemClickListener {
	private ListView tagListview;// 标签值列表
	private String selectedTagIds = "";// 已选择的标签

	private List<TagModel> allTagList;

	@Override
	public void onCreate(Bundle savedInstanceState) {// 标签设定窗体
		// Window features must be requested before any content is added, so this call stays ahead
		// of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_set_tag);
		super.onCreate(savedInstanceState);
		this.setFinishOnTouchOutside(false);// 点击窗体外部不关闭
		// Unchecked cast of whatever the cache holds for "tagList". If it is null, the adapter
		// reports zero rows and no taps can reach onItemClick.
		allTagList = (List<TagModel>) ParentActivity.cache.getAsObject("tagList");

		((TextView) findViewById(R.id.allot_title)).setText("设置标签");// 设置titel
		selectedTagIds = getIntent().getStringExtra("selectedId");
		dialogAdapter adapter = new dialogAdapter();
		tagListview = (ListView) findViewById(R.id.allotstaffeslistview);
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		tagListview.setLayoutParams(layout);
		tagListview.setOnItemClickListener(this);
		tagListview.setAdapter(adapter);
		Button submit = (Button) findViewById(R.id.submitbutton);
		Button cancel = (Button) findViewById(R.id.canclebutton);
		submit.setOnClickListener(v -> {// 确认按钮
            Intent intent = new Intent();
            intent.putExtra("selectedId", selectedTagIds);
            setResult(2, intent);
            finish();
        });
		cancel.setOnClickListener(view -> {// 取消按钮
            setResult(1);
            finish();
        });

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
		TagModel model = allTagList.get(index);
		// The leading comma lets the first id match, and the trailing comma stops id 7 from
		// matching inside 17. Example: with "3,17,", a tap on 17 finds ",17," in ",3,17,",
		// replaces it with "," to give ",3,", and substring(1) leaves "3,". A tap on 7 finds no
		// ",7," and appends, giving "3,17,7,".
		if (("," + selectedTagIds).contains("," + model.getTagId() + ",")) {
			selectedTagIds = ("," + selectedTagIds).replace("," + model.getTagId() + ",", ",").substring(1);
		} else {
			selectedTagIds = selectedTagIds + model.getTagId() + ",";
		}
		// Redrawing the list makes getView run the same membership test again, so the check mark,
		// icon and colour follow the new string.
		BaseAdapter adapter = (BaseAdapter) tagListview.getAdapter();
		adapter.notifyDataSetChanged();

	}

	class dialogAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			if (allTagList == null) {
				return 0;
			}
			return allTagList.size();
		}

		@Override
		public Object getItem(int position) {
			return allTagList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled. A new view is inflated and its children cached in a ViewHolder
			// tag only once, and a reused view just gets its holder back. Every property that
			// depends on the selection must therefore be set in both branches below.
			ViewHolder view = null;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.enquiry_tag_item, null);
				view = new ViewHolder();
				view.name = (TextView) convertView.findViewById(R.id.qnquiry_tag_item_name);
				view.radiobutton = (RadioButton) convertView.findViewById(R.id.radiobutton);
				view.tagIcon=(ImageView)convertView.findViewById(R.id.select_status_status);
				convertView.setTag(view);
			} else {
				view = (ViewHolder) convertView.getTag();
			}
			TagModel model = allTagList.get(position);
			view.name.setText(model.getTagName());
			// Same ",id," test as in onItemClick. Selected rows get the main line colour, a
			// checked radio button and a visible icon. Other rows get the hint colour, an
			// unchecked button and the icon removed from layout.
			if (("," + selectedTagIds).contains("," + model.getTagId() + ",")) {
				view.name.setTextColor(getResources().getColor(R.color.mainlinecolor));
				view.radiobutton.setChecked(true);
				view.tagIcon.setVisibility(View.VISIBLE);
			} else {
				view.name.setTextColor(getResources().getColor(R.color.hintcolor));
				view.radiobutton.setChecked(false);
				view.tagIcon.setVisibility(View.GONE);
			}
			return convertView;
		}

	}

	private class ViewHolder {
		LinearLayout itemlinearlayout;
		TextView username;
		TextView role;
		TextView name;
		RadioButton radiobutton;
		ImageView tagIcon;
	}

	@Override
	public void onStop() {
		super.onStop(); // Always call the superclass method first
	}

	@Override
	public void onPause() {
		super.onPause(); // Always call the superclass method first
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

}
