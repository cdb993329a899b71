/*
 * Adapter for a dropdown that suggests entries from a history list. Filtering builds a fresh match
 * list, and publishResults swaps it into mObjects, which drives getCount, getItem and getView.
 * Until a filter has run, the adapter is empty.
 */
package com.obtania.maoyt.customadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索记录的自动完成适配器：按输入内容匹配历史记录（最近的在前，最多maxMatch条），
 * 有匹配时末尾加一项"清空搜索记录"
 */
public class AutoCompleteTextViewAdapter extends BaseAdapter implements Filterable {

	public static final String CLEAR_ITEM = "清空搜索记录";

	private final LayoutInflater inflater;
	/**
	 * Held as passed in, not copied, so changes the caller makes to the list show up in the next
	 * filter pass.
	 */
	private final ArrayList<String> mOriginalValues;
	private final int maxMatch;
	private List<String> mObjects = new ArrayList<>();
	private Filter mFilter;

	public AutoCompleteTextViewAdapter(Context context, ArrayList<String> originalValues, int maxMatch) {
		this.inflater = LayoutInflater.from(context);
		this.mOriginalValues = originalValues;
		this.maxMatch = maxMatch;
	}

	@Override
	public int getCount() {
		return mObjects.size();
	}

	@Override
	public Object getItem(int position) {
		return mObjects.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) (convertView != null ? convertView
				: inflater.inflate(android.R.layout.simple_dropdown_item_1line, parent, false));
		view.setText(mObjects.get(position));
		return view;
	}

	@Override
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence prefix) {
					List<String> matches = new ArrayList<>();
					String key = prefix == null ? "" : prefix.toString().toLowerCase();
					// Scans from the end of the list backwards, so later entries come first, and
					// stops once maxMatch are collected. Matching is a case-insensitive substring
					// test, and repeated values are skipped. For example, with [a, ab, abc],
					// prefix "A" and maxMatch 2, the result is abc, ab, then CLEAR_ITEM. A null
					// prefix becomes "", which matches every non-null value.
					for (int i = mOriginalValues.size() - 1; i >= 0 && matches.size() < maxMatch; i--) {
						String value = mOriginalValues.get(i);
						if (value != null && value.toLowerCase().contains(key) && !matches.contains(value)) {
							matches.add(value);
						}
					}
					// CLEAR_ITEM is added only when something matched, so the list is never the
					// clear item alone. It is an ordinary row, so the caller must compare the
					// chosen text with CLEAR_ITEM.
					if (!matches.isEmpty()) {
						matches.add(CLEAR_ITEM);
					}
					FilterResults results = new FilterResults();
					results.values = matches;
					results.count = matches.size();
					return results;
				}

				@Override
				@SuppressWarnings("unchecked")
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// An empty result calls notifyDataSetInvalidated instead of
					// notifyDataSetChanged.
					mObjects = (List<String>) results.values;
					if (results.count > 0) {
						notifyDataSetChanged();
					} else {
						notifyDataSetInvalidated();
					}
				}
			};
		}
		return mFilter;
	}
}
