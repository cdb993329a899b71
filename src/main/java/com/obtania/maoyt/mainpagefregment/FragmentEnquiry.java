package com.obtania.maoyt.mainpagefregment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.maoyt.MainActivity;
import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.ParentFragment;
import com.obtania.maoyt.R;
import com.obtania.maoyt.detailcontent.AllotActivity;
import com.obtania.maoyt.detailcontent.EnquiryDetailActivity;
import com.obtania.maoyt.detailcontent.LishiActivity;
import com.obtania.maoyt.detailcontent.RemindActivity;
import com.obtania.maoyt.detailcontent.TrashEnquiryActivity;
import com.obtania.maoyt.logic.MyJsonObjectRequest;
import com.obtania.maoyt.model.ContryModel;
import com.obtania.maoyt.model.PullBean;
import com.obtania.maoyt.model.TagModel;
import com.obtania.maoyt.util.HelperVolley;
import com.obtania.maoyt.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 询盘中心：询盘(lable 1)与采购意向(lable 2)列表，下拉刷新、上拉分页，
 * 按状态、负责人、标签、邮箱与国家筛选，显示未读数
 */
public class FragmentEnquiry extends ParentFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	private static final String[] STATUS_NAMES = {"全部", "未读", "已确认", "未确认"};
	private static final int[] STATUS_ICONS = {R.drawable.status_all_nomal, R.drawable.enquiry_unread2, R.drawable.yiqueren, R.drawable.weiqueren};

	private View rootView;
	private LayoutInflater inflater;
	private RequestQueue requestQueue;
	private Dialog loadingDialog;

	private LinearLayout xunpanLayout, caigouLayout, xunpanUnreadLayout, caigouUnreadLayout;
	private TextView xunpanTv, caigouTv, xunpanUnreadText, caigouUnreadText, hintTv;
	private LinearLayout statusLayout, personLayout, tagLayout, moreLayout, selectLayout, tagGridLayout, moreGridLayout;
	private TextView statusText, personText, tagText, moreText;
	private ListView statusListView, personListView;
	private GridView tagGridView, moreGridView;
	private EditText emailText;
	private PullToRefreshListView pullToRefresh;
	private MyAdapter adapter;

	// 1=询盘，2=采购意向
	private int lable = 1;
	private int page = 1;
	private JSONArray inquirylist = new JSONArray();
	private JSONArray userlist;
	private List<PullBean> listData = new ArrayList<>();
	private final List<TagModel> tagList = new ArrayList<>();
	private final List<ContryModel> contryList = new ArrayList<>();
	private final LinkedHashMap<Integer, TagModel> tagSelectedids = new LinkedHashMap<>();
	private final LinkedHashMap<Integer, ContryModel> contrySelectList = new LinkedHashMap<>();
	private int currentStatus = 0, currentPerson = -1;
	private String useremail = "";
	private boolean isMainAccount = false;
	private int xunpanUnread, caigouUnread;
	// 被分配的询盘id
	private String iid;
	private int selectedColor, defaultColor;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		rootView = inflater.inflate(R.layout.fragment_enquiry, container, false);
		requestQueue = HelperVolley.getInstance().getRequestQueue();
		loadingDialog = ParentActivity.createLoadingDialog(getActivity(), "");
		loadingDialog.setCanceledOnTouchOutside(true);
		selectedColor = getResources().getColor(R.color.enquiry_selected);
		defaultColor = getResources().getColor(R.color.titletextcolor);
		readRole();
		initView();
		selectTab(1);
		return rootView;
	}

	/** 主账号才可分配、按负责人筛选（首页加载后才缓存USERINFO，故每次列表返回时重读） */
	private void readRole() {
		JSONObject user = ParentActivity.cache.getAsJSONObject("USERINFO");
		isMainAccount = user != null && "主账号".equals(user.optString("role"));
	}

	private void initView() {
		((TextView) rootView.findViewById(R.id.title_center_tv)).setText("询盘中心");
		rootView.findViewById(R.id.enquiry_remind_layout).setOnClickListener(v ->
				startActivity(new Intent(getActivity(), RemindActivity.class).putExtra("lable", lable)));
		rootView.findViewById(R.id.chat_layout).setOnClickListener(v -> startActivity(new Intent(getActivity(), LishiActivity.class)));
		rootView.findViewById(R.id.enquiry_trash_layout).setOnClickListener(v ->
				startActivityForResult(new Intent(getActivity(), TrashEnquiryActivity.class), 1));
		rootView.findViewById(R.id.unifycustomtel).setVisibility(View.GONE);

		xunpanLayout = (LinearLayout) rootView.findViewById(R.id.xunpan_layout);
		caigouLayout = (LinearLayout) rootView.findViewById(R.id.caigou_layout);
		xunpanTv = (TextView) rootView.findViewById(R.id.xunpan_tv);
		caigouTv = (TextView) rootView.findViewById(R.id.caigou_tv);
		xunpanUnreadLayout = (LinearLayout) rootView.findViewById(R.id.bg_xunpan);
		caigouUnreadLayout = (LinearLayout) rootView.findViewById(R.id.bg_yixiang);
		xunpanUnreadText = (TextView) rootView.findViewById(R.id.xunpan_unread);
		caigouUnreadText = (TextView) rootView.findViewById(R.id.caigou_unread);
		hintTv = (TextView) rootView.findViewById(R.id.caigou_hint_tv);
		xunpanLayout.setOnClickListener(this);
		caigouLayout.setOnClickListener(this);

		statusLayout = (LinearLayout) rootView.findViewById(R.id.enquiry_selecter_status_layout);
		personLayout = (LinearLayout) rootView.findViewById(R.id.enquiry_selecter_person_layout);
		tagLayout = (LinearLayout) rootView.findViewById(R.id.enquiry_selecter_tag_layout);
		moreLayout = (LinearLayout) rootView.findViewById(R.id.enquiry_selecter_more_layout);
		statusLayout.setVisibility(View.VISIBLE);
		tagLayout.setVisibility(View.VISIBLE);
		statusText = (TextView) rootView.findViewById(R.id.enquiry_selecter_status_text);
		personText = (TextView) rootView.findViewById(R.id.enquiry_selecter_person_text);
		tagText = (TextView) rootView.findViewById(R.id.enquiry_selecter_tag_text);
		moreText = (TextView) rootView.findViewById(R.id.enquiry_selecter_more_text);
		statusLayout.setOnClickListener(this);
		personLayout.setOnClickListener(this);
		tagLayout.setOnClickListener(this);
		moreLayout.setOnClickListener(this);

		selectLayout = (LinearLayout) rootView.findViewById(R.id.enqury_select_layout);
		selectLayout.setOnClickListener(v -> showRealView());
		statusListView = (ListView) rootView.findViewById(R.id.enquiry_status_list);
		statusListView.setAdapter(new StatusAdapter());
		statusListView.setOnItemClickListener(this);
		personListView = (ListView) rootView.findViewById(R.id.enquiry_person_list);
		personListView.setAdapter(new PersonAdapter());
		personListView.setOnItemClickListener(this);
		tagGridLayout = (LinearLayout) rootView.findViewById(R.id.enquiry_tag_list_layout);
		tagGridView = (GridView) rootView.findViewById(R.id.enquiry_tag_list);
		tagGridView.setAdapter(new NameAdapter(tagList));
		tagGridView.setOnItemClickListener(this);
		moreGridLayout = (LinearLayout) rootView.findViewById(R.id.enquiry_more_list_layout);
		moreGridView = (GridView) rootView.findViewById(R.id.enquiry_more_list);
		moreGridView.setAdapter(new NameAdapter(contryList));
		moreGridView.setOnItemClickListener(this);
		emailText = (EditText) rootView.findViewById(R.id.enquiry_edittext);
		rootView.findViewById(R.id.enquiry_tag_confirmBtn).setOnClickListener(this);
		rootView.findViewById(R.id.enquiry_more_confirmBtn).setOnClickListener(this);
		rootView.findViewById(R.id.enquiry_more_clearText).setOnClickListener(this);

		pullToRefresh = (PullToRefreshListView) rootView.findViewById(R.id.pullToRefresh);
		pullToRefresh.setMode(PullToRefreshBase.Mode.BOTH);
		ILoadingLayout startLabels = pullToRefresh.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("下拉刷新信息...");
		startLabels.setRefreshingLabel("正在载入中...");
		startLabels.setReleaseLabel("放开刷新信息...");
		ILoadingLayout endLabels = pullToRefresh.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉加载信息...");
		endLabels.setRefreshingLabel("正在载入中...");
		endLabels.setReleaseLabel("放开加载信息...");
		adapter = new MyAdapter();
		pullToRefresh.setAdapter(adapter);
		pullToRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				startQuery(false);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				queryNextPage();
			}
		});
	}

	/**
	 * 切换询盘/采购意向：先显示缓存的第一页，再请求
	 */
	private void selectTab(int newLable) {
		lable = newLable;
		xunpanLayout.setBackgroundResource(lable == 1 ? R.drawable.layoutbottombordergreen01 : R.color.white);
		caigouLayout.setBackgroundResource(lable == 2 ? R.drawable.layoutbottombordergreen01 : R.color.white);
		xunpanTv.setTextColor(getResources().getColor(lable == 1 ? R.color.mainlinecolor : R.color.textblack));
		caigouTv.setTextColor(getResources().getColor(lable == 2 ? R.color.mainlinecolor : R.color.textblack));
		JSONArray cached = ParentActivity.cache.getAsJSONArray(listCacheKey());
		inquirylist = cached != null ? cached : new JSONArray();
		String hint = ParentActivity.cache.getAsString(hintCacheKey());
		hintTv.setText(hint == null ? "" : Html.fromHtml(hint));
		refreshData();
		startQuery(true);
	}

	private String listCacheKey() {
		return lable == 1 ? "NEWINQUIRYLIST" : "NEWINQUIRYLIST2";
	}

	private String hintCacheKey() {
		return lable == 1 ? "xunpan_str" : "yixiang_str";
	}

	/**
	 * 按当前筛选条件拼接列表地址
	 */
	private String buildUrl(int pageNumber) {
		String url = (lable == 1 ? StringUtil.ENQUIRY_LIST_URL_1 : StringUtil.ENQUIRY_LIST_URL_23)
				+ "&token=" + ParentActivity.cache.getAsString(ParentActivity.USERTOKEN) + "&page=" + pageNumber;
		switch (currentStatus) {
			case 1:
				url += "&isread=0&ischeck=-1";
				break;
			case 2:
				url += "&ischeck=1";
				break;
			case 3:
				url += "&ischeck=3";
				break;
			default:
				url += "&ischeck=-1";
				break;
		}
		if (isMainAccount && userlist != null && currentPerson > 0) {
			if (currentPerson == userlist.length() + 1) {
				url += "&uid=0";
			} else if (currentPerson <= userlist.length()) {
				url += "&uid=" + userlist.optJSONObject(currentPerson - 1).optString("uid");
			}
		}
		if (!tagSelectedids.isEmpty()) {
			JSONArray tagids = new JSONArray();
			for (Integer id : tagSelectedids.keySet()) {
				tagids.put("" + id);
			}
			url += "&tagids=" + Uri.encode(tagids.toString());
		}
		if (!TextUtils.isEmpty(useremail)) {
			url += "&email=" + Uri.encode(useremail);
		}
		if (!contrySelectList.isEmpty()) {
			JSONArray countryCodes = new JSONArray();
			for (Integer id : contrySelectList.keySet()) {
				countryCodes.put("" + id);
			}
			url += "&countrycode=" + Uri.encode(countryCodes.toString());
		}
		return url;
	}

	/**
	 * 请求第一页
	 *
	 * @param showLoading 是否显示加载框（下拉刷新时不显示）
	 */
	private void startQuery(boolean showLoading) {
		requestQueue.cancelAll("Enquiryup");
		page = 1;
		final int queryLable = lable;
		if (showLoading && isVisible()) {
			loadingDialog.show();
		}
		JsonObjectRequest request = new MyJsonObjectRequest(buildUrl(page), response -> {
			loadingDialog.dismiss();
			pullToRefresh.onRefreshComplete();
			if (queryLable != lable) {
				return;
			}
			try {
				if (response.getInt("result") == 0) {
					JSONObject data = new JSONObject(response.get("data").toString());
					inquirylist = data.has("inquiry_list") ? new JSONArray(data.get("inquiry_list").toString()) : new JSONArray();
					ParentActivity.cache.put(listCacheKey(), inquirylist);
					readCommon(data);
					String hint = "共有<font color='#ff9c00'>" + data.optString("total", "0") + "</font>"
							+ (lable == 1 ? "条询盘" : "条采购意向");
					hintTv.setText(Html.fromHtml(hint));
					ParentActivity.cache.put(hintCacheKey(), hint);
					refreshData();
				} else {
					showToast(response.optString("message"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}, error -> {
			loadingDialog.dismiss();
			pullToRefresh.onRefreshComplete();
			showToast("亲，网络不给力，非最新数据，请检查网络设置！");
		});
		request.setTag("Enquiryquery");
		requestQueue.add(request);
	}

	private void queryNextPage() {
		final int queryLable = lable;
		JsonObjectRequest request = new MyJsonObjectRequest(buildUrl(page + 1), response -> {
			pullToRefresh.onRefreshComplete();
			if (queryLable != lable) {
				return;
			}
			try {
				if (response.getInt("result") == 0) {
					page++;
					JSONObject data = new JSONObject(response.get("data").toString());
					JSONArray more = data.has("inquiry_list") ? new JSONArray(data.get("inquiry_list").toString()) : new JSONArray();
					if (more.length() == 0) {
						showToast(lable == 1 ? "亲，无更多询盘信息了！" : "亲，无更多采购意向信息了！");
					}
					for (int i = 0; i < more.length(); i++) {
						inquirylist.put(more.getJSONObject(i));
					}
					readCommon(data);
					refreshData();
				} else {
					showToast(response.optString("message"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}, error -> {
			pullToRefresh.onRefreshComplete();
			showToast("亲，网络不给力，请重新加载！");
		});
		request.setTag("Enquiryup");
		requestQueue.add(request);
	}

	/**
	 * 读取未读数、负责人、标签、国家
	 */
	private void readCommon(JSONObject data) throws JSONException {
		readRole();
		if (data.has("user_list")) {
			userlist = new JSONArray(data.get("user_list").toString());
			ParentActivity.cache.put("USERLIST", userlist);
		}
		xunpanUnread = data.optInt("inquirycount", 0);
		caigouUnread = data.optInt("purchasecount", 0);
		showUnread();
		if (data.has("tag_infos")) {
			JSONObject tagInfos = data.getJSONObject("tag_infos");
			tagList.clear();
			for (Iterator<String> it = tagInfos.keys(); it.hasNext(); ) {
				TagModel tag = new TagModel();
				tag.setTagName(it.next());
				tag.setTagId(tagInfos.getInt(tag.getTagName()));
				tagList.add(tag);
			}
			ParentActivity.cache.put("tagList", (Serializable) new ArrayList<>(tagList));
		}
		if (data.has("country_infos")) {
			JSONObject contryInfos = data.getJSONObject("country_infos");
			contryList.clear();
			for (Iterator<String> it = contryInfos.keys(); it.hasNext(); ) {
				String name = it.next();
				if (!TextUtils.isEmpty(name)) {
					ContryModel contry = new ContryModel();
					contry.setContryName(name);
					contry.setContryId(contryInfos.getInt(name));
					contryList.add(contry);
				}
			}
		}
		((BaseAdapter) tagGridView.getAdapter()).notifyDataSetChanged();
		((BaseAdapter) moreGridView.getAdapter()).notifyDataSetChanged();
		((BaseAdapter) personListView.getAdapter()).notifyDataSetChanged();
	}

	private void showUnread() {
		showBadge(xunpanUnreadLayout, xunpanUnreadText, xunpanUnread);
		showBadge(caigouUnreadLayout, caigouUnreadText, caigouUnread);
		Activity activity = getActivity();
		if (activity instanceof MainActivity) {
			((MainActivity) activity).setEnquiryUnread(xunpanUnread + caigouUnread > 0);
		}
	}

	private void showBadge(LinearLayout layout, TextView text, int count) {
		if (count == 0) {
			layout.setVisibility(View.GONE);
		} else {
			layout.setVisibility(View.VISIBLE);
			layout.setBackgroundResource(count > 99 ? R.drawable.tailborder : R.drawable.tailborder1);
			text.setText(count > 99 ? "99+" : " " + count + " ");
		}
	}

	private void refreshData() {
		listData = getData();
		adapter.notifyDataSetChanged();
	}

	private List<PullBean> getData() {
		List<PullBean> list = new ArrayList<>();
		for (int i = 0; i < inquirylist.length(); i++) {
			try {
				JSONObject json = inquirylist.getJSONObject(i);
				PullBean pb = new PullBean();
				pb.setTopic(json.getString("topic"));
				pb.setIp(json.optString("ip"));
				pb.setSendtime(json.optString("sendtime"));
				pb.setTags(json.optString("tagids"));
				pb.setType("null".equals(json.optString("type", "null")) ? "" : json.getString("type"));
				pb.setUid(json.getString("uid"));
				pb.setIid(json.getString("iid"));
				pb.setStar(json.optString("star"));
				pb.setIsread(json.optString("isread"));
				pb.setSendercountry(json.optString("sendercountry"));
				pb.setSenderemail(json.optString("sendermail"));
				pb.setSenderphone(json.optString("senderphone", ""));
				pb.setInquiryslog(json.optString("inquirys_mail_log", ""));
				pb.setCanconfirm(json.optInt("canconfirm"));
				pb.setIscheck(json.optString("ischeck", ""));
				pb.setPoint(json.optString("points", ""));
				pb.setBusinessrating(json.optString("business_rating", ""));
				list.add(pb);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	/** 负责人名字：username优先，否则name */
	private String userName(String uid) {
		for (int i = 0; userlist != null && i < userlist.length(); i++) {
			JSONObject user = userlist.optJSONObject(i);
			if (user != null && uid.equals(user.optString("uid"))) {
				return TextUtils.isEmpty(user.optString("username")) ? user.optString("name") : user.optString("username");
			}
		}
		return "";
	}

	/**
	 * 返回键：筛选面板打开时关闭它，回到列表
	 *
	 * @return true 已处理返回键
	 */
	public boolean showRealView() {
		if (selectLayout == null || selectLayout.getVisibility() != View.VISIBLE) {
			return false;
		}
		closePanels();
		return true;
	}

	private void closePanels() {
		for (LinearLayout layout : new LinearLayout[]{statusLayout, personLayout, tagLayout, moreLayout}) {
			layout.setTag("nomal");
			layout.setBackgroundResource(R.drawable.selecter_none);
			((ImageView) layout.getChildAt(1)).setImageResource(R.drawable.selecter_open);
		}
		selectLayout.setVisibility(View.GONE);
	}

	/** 打开/关闭一个筛选面板 */
	private void togglePanel(LinearLayout selecter, View panel) {
		boolean open = "nomal".equals(selecter.getTag());
		closePanels();
		if (open) {
			selecter.setTag("open");
			selecter.setBackgroundResource(R.drawable.selecter_pre);
			((ImageView) selecter.getChildAt(1)).setImageResource(R.drawable.selecter_close);
			for (View v : new View[]{statusListView, personListView, tagGridLayout, moreGridLayout}) {
				v.setVisibility(v == panel ? View.VISIBLE : View.GONE);
			}
			selectLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.xunpan_layout:
				if (lable != 1) {
					selectTab(1);
				}
				break;
			case R.id.caigou_layout:
				if (lable != 2) {
					selectTab(2);
				}
				break;
			case R.id.enquiry_selecter_status_layout:
				togglePanel(statusLayout, statusListView);
				break;
			case R.id.enquiry_selecter_person_layout:
				togglePanel(personLayout, personListView);
				break;
			case R.id.enquiry_selecter_tag_layout:
				togglePanel(tagLayout, tagGridLayout);
				break;
			case R.id.enquiry_selecter_more_layout:
				togglePanel(moreLayout, moreGridLayout);
				break;
			case R.id.enquiry_tag_confirmBtn:
				closePanels();
				tagText.setTextColor(tagSelectedids.isEmpty() ? defaultColor : selectedColor);
				startQuery(true);
				break;
			case R.id.enquiry_more_confirmBtn:
				useremail = emailText.getText().toString().trim();
				closePanels();
				moreText.setTextColor(TextUtils.isEmpty(useremail) && contrySelectList.isEmpty() ? defaultColor : selectedColor);
				startQuery(true);
				break;
			case R.id.enquiry_more_clearText:
				contrySelectList.clear();
				emailText.setText("");
				((BaseAdapter) moreGridView.getAdapter()).notifyDataSetChanged();
				break;
			default:
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent == statusListView) {
			currentStatus = position;
			statusText.setText(position == 0 ? "状态" : STATUS_NAMES[position]);
			statusText.setTextColor(position == 0 ? defaultColor : selectedColor);
			closePanels();
			startQuery(true);
		} else if (parent == personListView) {
			if (isMainAccount) {
				currentPerson = position;
				if (position == 0) {
					personText.setText("负责人");
				} else if (userlist != null && position == userlist.length() + 1) {
					personText.setText("未分配");
				} else {
					String name = userlist.optJSONObject(position - 1).optString("username");
					personText.setText(name.length() > 8 ? name.substring(0, 7) + "." : name);
				}
				personText.setTextColor(position == 0 ? defaultColor : selectedColor);
			}
			closePanels();
			startQuery(true);
		} else if (parent == tagGridView) {
			TagModel tag = tagList.get(position);
			if (tagSelectedids.remove(tag.getTagId()) == null) {
				tagSelectedids.put(tag.getTagId(), tag);
			}
		} else if (parent == moreGridView) {
			ContryModel contry = contryList.get(position);
			if (contrySelectList.remove(contry.getContryId()) == null) {
				contrySelectList.put(contry.getContryId(), contry);
			}
		}
		((BaseAdapter) parent.getAdapter()).notifyDataSetChanged();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			startQuery(false);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0) {
			// 分配
			if (resultCode == 0 && data != null) {
				String url = StringUtil.DELIVERURL + "&token=" + ParentActivity.cache.getAsString(ParentActivity.USERTOKEN)
						+ "&iid=" + iid + "&uid=" + data.getStringExtra("UID");
				JsonObjectRequest request = new MyJsonObjectRequest(url, response -> {
					if ("0".equals(response.optString("result"))) {
						showToast(lable == 1 ? "询盘分配成功" : "采购意向分配成功");
						startQuery(false);
					} else if (!TextUtils.isEmpty(response.optString("message"))) {
						showToast(response.optString("message"));
					}
				}, error -> showToast("亲，网络不给力，分配失败"));
				request.setTag("Allots");
				requestQueue.add(request);
			}
		} else if (requestCode == 1 && resultCode == 0) {
			// 从详情或回收站返回
			startQuery(false);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		requestQueue.cancelAll("Enquiryquery");
		requestQueue.cancelAll("Enquiryup");
		requestQueue.cancelAll("Allots");
	}

	private void showToast(String msg) {
		if (getActivity() != null && !TextUtils.isEmpty(msg)) {
			Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
		}
	}

	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return listData.size();
		}

		@Override
		public Object getItem(int position) {
			return listData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = inflater.inflate(R.layout.enquiry_istview_item, parent, false);
			final PullBean pb = listData.get(position);
			((TextView) view.findViewById(R.id.topic)).setText(pb.getTopic());
			((TextView) view.findViewById(R.id.sendtime)).setText(pb.getSendtime());
			((TextView) view.findViewById(R.id.senderemail)).setText(pb.getSenderemail());
			((TextView) view.findViewById(R.id.type)).setText(pb.getType());
			((ImageView) view.findViewById(R.id.isread)).setImageResource(
					"0".equals(pb.getIsread()) ? R.drawable.enquiry_unread2 : R.drawable.enquiry_readed);

			// 标签
			TextView tagView = (TextView) view.findViewById(R.id.topic_tag);
			SpannableString tags = tagChips(pb.getTags());
			tagView.setVisibility(tags == null ? View.GONE : View.VISIBLE);
			tagView.setText(tags);

			// 星级
			int[] stars = {R.id.star01, R.id.star02, R.id.star03, R.id.star04, R.id.star05};
			int star = 0;
			try {
				star = Integer.parseInt(pb.getStar());
			} catch (NumberFormatException ignored) {
			}
			for (int i = 0; i < star && i < stars.length; i++) {
				((ImageView) view.findViewById(stars[i])).setImageResource(R.drawable.lightstar);
			}

			// 国家或IP
			TextView country = (TextView) view.findViewById(R.id.sendercountry);
			TextView ip = (TextView) view.findViewById(R.id.ip);
			country.setText(pb.getSendercountry());
			country.setVisibility(TextUtils.isEmpty(pb.getSendercountry()) ? View.GONE : View.VISIBLE);
			ip.setText(pb.getIp());
			ip.setVisibility(TextUtils.isEmpty(pb.getSendercountry()) && !TextUtils.isEmpty(pb.getIp()) ? View.VISIBLE : View.GONE);

			// 确认状态
			ImageView confirmImage = (ImageView) view.findViewById(R.id.enquiry_item_confirmIcon);
			if ("1".equals(pb.getIscheck()) || "3".equals(pb.getIscheck())) {
				confirmImage.setVisibility(View.VISIBLE);
				confirmImage.setImageResource("1".equals(pb.getIscheck()) ? R.drawable.yiqueren : R.drawable.weiqueren);
			}

			// 商机评级（仅询盘）
			if (lable == 1 && !TextUtils.isEmpty(pb.getBusinessrating()) && !"null".equals(pb.getBusinessrating())) {
				view.findViewById(R.id.enquiry_item_shangji_layout).setVisibility(View.VISIBLE);
				((TextView) view.findViewById(R.id.shanghji)).setText(pb.getBusinessrating());
			}
			((View) view.findViewById(R.id.type).getParent()).setVisibility(lable == 1 ? View.VISIBLE : View.GONE);

			// 积分
			if (!TextUtils.isEmpty(pb.getPoint()) && !"0".equals(pb.getPoint())) {
				view.findViewById(R.id.enquiry_item_jifen_layout).setVisibility(View.VISIBLE);
				((TextView) view.findViewById(R.id.enquiry_item_jifen)).setText(pb.getPoint());
			}

			// 邮件记录提示
			TextView notice = (TextView) view.findViewById(R.id.enquiry_item_noticeText);
			notice.setVisibility(TextUtils.isEmpty(pb.getInquiryslog()) ? View.GONE : View.VISIBLE);
			notice.setText(pb.getInquiryslog());

			// 负责人
			final String currentName = userName(pb.getUid());
			((TextView) view.findViewById(R.id.nameoremail)).setText("0".equals(pb.getUid()) ? "未分配" : currentName);

			// 主账号可分配
			View distribution = view.findViewById(R.id.distributionbutton);
			distribution.setVisibility(isMainAccount ? View.VISIBLE : View.GONE);
			distribution.setOnClickListener(v -> {
				Intent intent = new Intent(getActivity(), AllotActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("USERLIST", userlist == null ? "[]" : userlist.toString());
				bundle.putString("current", currentName);
				intent.putExtras(bundle);
				intent.putExtra("lable", lable);
				intent.putExtra("IID", pb.getIid());
				iid = pb.getIid();
				startActivityForResult(intent, 0);
			});

			view.findViewById(R.id.itemlinearlayout).setOnClickListener(v -> {
				((ImageView) v.findViewById(R.id.isread)).setImageResource(R.drawable.enquiry_readed);
				Intent intent = new Intent(getActivity(), EnquiryDetailActivity.class);
				intent.putExtra("IID", pb.getIid());
				intent.putExtra("lable", lable);
				intent.putExtra("check", pb.getIscheck());
				if (userlist != null) {
					intent.putExtra("USERLIST", userlist.toString());
				}
				if (!TextUtils.isEmpty(currentName)) {
					intent.putExtra("USERNAME", currentName);
				}
				startActivityForResult(intent, 1);
			});
			return view;
		}
	}

	/** 标签 JSON {id: 名称} 显示为绿底白字的标签 */
	private SpannableString tagChips(String tags) {
		if (TextUtils.isEmpty(tags)) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(tags);
			if (json.length() == 0) {
				return null;
			}
			StringBuilder text = new StringBuilder();
			List<int[]> ranges = new ArrayList<>();
			for (Iterator<String> it = json.keys(); it.hasNext(); ) {
				String name = json.getString(it.next());
				ranges.add(new int[]{text.length(), text.length() + name.length() + 2});
				text.append(" ").append(name).append("  ");
			}
			SpannableString builder = new SpannableString(text);
			for (int[] range : ranges) {
				builder.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.chartgreencolor)), range[0], range[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white)), range[0], range[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			return builder;
		} catch (JSONException e) {
			return null;
		}
	}

	private class StatusAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return STATUS_NAMES.length;
		}

		@Override
		public Object getItem(int position) {
			return STATUS_NAMES[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView != null ? convertView : inflater.inflate(R.layout.selecte_status_item, parent, false);
			((ImageView) view.findViewById(R.id.select_status_icon)).setImageResource(STATUS_ICONS[position]);
			bindChoice(view, STATUS_NAMES[position], position == currentStatus);
			return view;
		}
	}

	/** 负责人：全部、各成员、未分配；非主账号只显示自己 */
	private class PersonAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			if (!isMainAccount) {
				return 1;
			}
			return userlist == null ? 1 : userlist.length() + 2;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView != null ? convertView : inflater.inflate(R.layout.selecte_status_item, parent, false);
			view.findViewById(R.id.select_status_icon).setVisibility(View.GONE);
			String name;
			if (!isMainAccount) {
				JSONObject user = ParentActivity.cache.getAsJSONObject("USERINFO");
				name = user == null ? "" : user.optString("username");
			} else if (position == 0) {
				name = "全部";
			} else if (position == userlist.length() + 1) {
				name = lable == 1 ? "未分配询盘" : "未分配采购意向";
			} else {
				name = userlist.optJSONObject(position - 1).optString("username");
			}
			bindChoice(view, name, !isMainAccount || position == Math.max(currentPerson, 0));
			return view;
		}
	}

	private void bindChoice(View view, String name, boolean selected) {
		TextView nameText = (TextView) view.findViewById(R.id.select_status_name);
		nameText.setText(name);
		nameText.setTextColor(getResources().getColor(selected ? R.color.mainlinecolor : R.color.hintcolor));
		view.findViewById(R.id.select_status_status).setVisibility(selected ? View.VISIBLE : View.GONE);
	}

	/** 标签、国家的网格，选中的绿框显示 */
	private class NameAdapter extends BaseAdapter {
		private final List<?> items;

		NameAdapter(List<?> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView != null ? convertView : inflater.inflate(R.layout.selecte_contry_item, parent, false);
			TextView nameText = (TextView) view.findViewById(R.id.select_status_name);
			Object item = items.get(position);
			boolean selected;
			if (item instanceof TagModel) {
				nameText.setText(((TagModel) item).getTagName());
				selected = tagSelectedids.containsKey(((TagModel) item).getTagId());
			} else {
				nameText.setText(((ContryModel) item).getContryName());
				selected = contrySelectList.containsKey(((ContryModel) item).getContryId());
			}
			nameText.setTextColor(getResources().getColor(selected ? R.color.chartgreencolor : R.color.hintcolor));
			nameText.setBackgroundResource(selected ? R.drawable.buttomgreenborder : R.drawable.layoutborder_round);
			return view;
		}
	}
}
