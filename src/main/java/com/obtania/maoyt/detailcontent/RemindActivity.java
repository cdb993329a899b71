package com.obtania.maoyt.detailcontent;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.obtania.maoyt.logic.MyJsonObjectRequest;
import com.obtania.maoyt.model.PullBean;
import com.obtania.maoyt.util.HelperVolley;
import com.obtania.maoyt.util.LogUtil;
import com.obtania.maoyt.util.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提醒界面
 * 
 * 
 */
public class RemindActivity extends ParentActivity implements	OnClickListener {

	private static final String TAG = "RemindActivity";

	// 返回按钮
	private LinearLayout backLayout;
	// 标题
	private TextView mainTitle;
	// 刷新
	private PullToRefreshListView pullToRefresh;
	// 询盘
	private LinearLayout xunpanLayout;
	// 采购
	private LinearLayout caigouLayout;
	// 询盘 text
	private TextView xunpanTv;
	// 采购 text
	private TextView caigouTv;
	// 询盘未读
	private TextView xunpanUnreadText;
	// 采购未读
	private TextView caigouUnreadText;
	// 询盘未读
	private LinearLayout xunpanUnreadLayout;
	// 采购未读
	private LinearLayout caigouUnreadLayout;
	// 请求队列
	private RequestQueue requestQueue;
	// 适配器
	private MyAdapter adapter;
	// 提醒列表
	private List<PullBean> listData = new ArrayList<PullBean>();
	// 询盘数据
	private JSONArray inquirylist;
	// 用户数据
	private JSONArray userlist;
	// 刷新之后获取的询盘数据
	private JSONArray inquirylistdown;
	// 1=询盘，2=采购意向,3=被拒绝的采购意向
	private int lable = 1;

	private String isCheck = "0";

	private String iq_source = "";

	// 第几页,默认为1
	private int page = 1;

	// 未读询盘
	private int xunpanUnread;

	// 未读采购意向
	private int caigouUnread;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		layoutid = R.layout.activity_remind;
		super.onCreate(savedInstanceState);
		findViews();
		initViews();
		initIntent();
	}

	private void initIntent() {
		lable = getIntent().getIntExtra("lable", 1);
		iq_source = getIntent().getStringExtra("iq_source");
		if (1 == lable) {
			xunpanLayout.performClick();
		} else {
			caigouLayout.performClick();
		}
	}

	// 寻找控件
	private void findViews() {		backLayout = (LinearLayout) findViewById(R.id.title_left_layout);
		mainTitle = (TextView) findViewById(R.id.title_center_tv);
		pullToRefresh = (PullToRefreshListView) findViewById(R.id.pullToRefresh);
		xunpanLayout = (LinearLayout) findViewById(R.id.xunpan_layout);
		caigouLayout = (LinearLayout) findViewById(R.id.caigou_layout);
		xunpanTv = (TextView) findViewById(R.id.xunpan_tv);
		caigouTv = (TextView) findViewById(R.id.caigou_tv);
		xunpanUnreadText = (TextView) findViewById(R.id.xunpan_unread);
		caigouUnreadText = (TextView) findViewById(R.id.caigou_unread);
		xunpanUnreadLayout = (LinearLayout) findViewById(R.id.bg_xunpan);
		caigouUnreadLayout = (LinearLayout) findViewById(R.id.bg_yixiang);
	}

	// 初始化控件
	private void initViews() {
		// 请求队列
		requestQueue = HelperVolley.getInstance().getRequestQueue();
		backLayout.setOnClickListener(this);
		mainTitle.setText(getResources().getString(R.string.remind));
		xunpanLayout.setOnClickListener(this);
		caigouLayout.setOnClickListener(this);
		adapter = new MyAdapter(RemindActivity.this);
		initPullToRefresh();
		pullToRefresh.setMode(Mode.BOTH);
		pullToRefresh.setAdapter(adapter);
		pullToRefresh
				.setOnRefreshListener(new OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						queryNoToast();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						queryNextPage(++page);
					}
				});
	}


	private void queryNextPage(final int pageNumber) {
    // 提醒界面 询盘URL
    String url01 = null;
		// 提醒界面 采购意向URL
		String url23 = null;
		if (1 == lable) {
      url01 = StringUtil.ENQUIRY_LIST_URL_1 + "&token=" + cache.getAsString(USERTOKEN)
          + "&hasinquirymaillog=1&page=" + pageNumber+"&ischeck=-1";
      url = url01;
		} else {
      url23 = StringUtil.ENQUIRY_LIST_URL_23 + "&token=" + cache.getAsString(USERTOKEN)
          + "&hasinquirymaillog=1&page=" + pageNumber + "&ischeck=-1";
      url = url23;
		}
    JsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(url, response -> {

      LogUtil.i(TAG, response.toString());
      try {

        if (response.getInt("result") == 0) {
          if (response.has("data")) {
            JSONObject obj = new JSONObject(response.get("data").toString());
            if (obj.has("inquiry_list")) {

              inquirylistdown = new JSONArray(obj
                  .get("inquiry_list").toString());
              if (inquirylistdown.length() == 0
                  || inquirylistdown == null) {
                Toast.makeText(RemindActivity.this,
                    "亲，无更多提醒日志了！", Toast.LENGTH_SHORT)
                    .show();
              } else {
                for (int i = 0; i < inquirylistdown.length(); i++) {
                  inquirylist.put(inquirylistdown.getJSONObject(i));
                }
              }
            } else {
              Toast.makeText(RemindActivity.this, "亲，无更多提醒日志了！",
                  Toast.LENGTH_SHORT).show();
            }
          }
          refreshData();
        } else {
          pullToRefresh.onRefreshComplete();
          Toast.makeText(RemindActivity.this, response.getString("message"), Toast.LENGTH_LONG)
              .show();
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }

    }, error -> {
      if (page == pageNumber) page--;
      pullToRefresh.onRefreshComplete();
      Toast.makeText(RemindActivity.this, "亲，网络不给力", Toast.LENGTH_LONG)
          .show();
    });
    jsonObjectRequest.setTag("RemindNext");
    requestQueue.add(jsonObjectRequest);
  }

	// 提醒界面 询盘URL
	String url01 = null;
	// 提醒界面 采购意向URL
	String url23 = null;

	/**
	 * 初始化数据
	 */
	private void initDate() {
		final Dialog dialog = createLoadingDialog(RemindActivity.this, "");
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		page = 1;
		if (1 == lable) {
      url01 = StringUtil.ENQUIRY_LIST_URL_1 + "&token=" + cache.getAsString(USERTOKEN)
          + "&hasinquirymaillog=1&page=" + page+"&ischeck=-1";
      url = url01;
		} else {
			url23 = StringUtil.ENQUIRY_LIST_URL_23 + "&token=" + cache.getAsString(USERTOKEN)
        + "&hasinquirymaillog=1&page=" + page + "&ischeck=-1";
      url = url23;
		}

		JsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(url, response -> {

      LogUtil.i(TAG, response.toString());
      dialog.dismiss();
      try {

        if (response.getInt("result") == 0) {
          if (response.has("data")) {
            JSONObject obj = new JSONObject(response.get("data").toString());
            if (obj.has("inquiry_list")) {
              inquirylist = new JSONArray(obj
                  .get("inquiry_list").toString());
            } else {
              inquirylist = new JSONArray();
            }

            if (obj.has("user_list")) {
              userlist = new JSONArray(obj
                  .get("user_list").toString());
              cache.put("USERLIST", userlist);
            }

            if (obj.has("inquirycount")) {

              xunpanUnread = obj.getInt("inquirycount");
            } else {
              xunpanUnread = 0;
            }
            if (obj.has("purchasecount")) {

              caigouUnread = obj.getInt("purchasecount");
            } else {
              caigouUnread = 0;
            }

            // 设置未读数量 提醒界面
            showUnread();
          }
          refreshData();
				} else {
          dialog.dismiss();
          Toast.makeText(RemindActivity.this, response.getString("message"), Toast.LENGTH_LONG)
              .show();
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }

    }, error -> {
		dialog.dismiss();
		Toast.makeText(RemindActivity.this, "亲，网络不给力", Toast.LENGTH_LONG)
				.show();

    });
    jsonObjectRequest.setTag("Remind");
    requestQueue.add(jsonObjectRequest);

	}

	/**
	 * // 刷新时数据请求
	 * 
	 */
	private void queryNoToast() {
		page = 1;
		if (1 == lable) {
      url01 = StringUtil.ENQUIRY_LIST_URL_1 + "&token=" + cache.getAsString(USERTOKEN)
          + "&hasinquirymaillog=1&page=" + page+"&ischeck=-1";
      url = url01;
		} else {
			url23 = StringUtil.ENQUIRY_LIST_URL_23 + "&token=" + cache.getAsString(USERTOKEN)
        + "&hasinquirymaillog=1&page=" + page + "&ischeck=-1";
      url = url23;
		}

		JsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(url, response -> {

      LogUtil.i(TAG, response.toString());
      try {

        if (response.getInt("result") == 0) {
          if (response.has("data")) {
            JSONObject obj = new JSONObject(response.get("data").toString());
            if (obj.has("inquiry_list")) {

              inquirylist = new JSONArray(obj
                  .get("inquiry_list").toString());
            } else {
              inquirylist = new JSONArray();
            }

            if (obj.has("user_list")) {
              userlist = new JSONArray(obj
                  .get("user_list").toString());
              cache.put("USERLIST", userlist);
            }

            if (obj.has("inquirycount")) {

              xunpanUnread = obj.getInt("inquirycount");
            } else {
              xunpanUnread = 0;
            }
            if (obj.has("purchasecount")) {

              caigouUnread = obj.getInt("purchasecount");
            } else {
              caigouUnread = 0;
            }

            // 设置未读数量 提醒界面
            showUnread();
          }
          refreshData();

        } else {
          pullToRefresh.onRefreshComplete();
          Toast.makeText(RemindActivity.this, response.getString("message"), Toast.LENGTH_LONG)
              .show();
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }

    }, error -> {
      pullToRefresh.onRefreshComplete();
      Toast.makeText(RemindActivity.this, "亲，网络不给力", Toast.LENGTH_LONG)
          .show();
    });
    jsonObjectRequest.setTag("Remind2");
    requestQueue.add(jsonObjectRequest);

	}

	/**
	 * 设置未读的显示
	 */
	private void showUnread() {
		if (xunpanUnread == 0) {
			xunpanUnreadLayout.setVisibility(View.GONE);
		} else {
			xunpanUnreadLayout.setVisibility(View.VISIBLE);
			if (xunpanUnread > 99) {
				xunpanUnreadLayout.setBackgroundResource(R.drawable.tailborder);
				xunpanUnreadText.setText("99+");

			} else {
				xunpanUnreadLayout
						.setBackgroundResource(R.drawable.tailborder1);
				xunpanUnreadText.setText(" " + xunpanUnread + " ");
			}
		}

		if (caigouUnread == 0) {
			caigouUnreadLayout.setVisibility(View.GONE);
		} else {
			caigouUnreadLayout.setVisibility(View.VISIBLE);
			if (caigouUnread > 99) {
				caigouUnreadLayout.setBackgroundResource(R.drawable.tailborder);
				caigouUnreadText.setText("99+");
			} else {
				caigouUnreadLayout
						.setBackgroundResource(R.drawable.tailborder1);
				caigouUnreadText.setText(" " + caigouUnread + " ");
			}
		}
	}

	/**
	 * 刷新adapter
	 */
	private void refreshData() {
		listData.clear();
		listData = getData();
		pullToRefresh.onRefreshComplete();
		adapter.notifyDataSetChanged();
	}

	/**
	 * 获取listData的数据
	 * 
	 * @return
	 */
	private List<PullBean> getData() {
		List<PullBean> listData = new ArrayList<PullBean>();
		if (inquirylist != null && inquirylist.length() != 0) {
			for (int p = 0; p < inquirylist.length(); p++) {
				JSONObject json = null;
				try {
					json = inquirylist.getJSONObject(p);
					PullBean pb = new PullBean();
					pb.setTopic(json.get("topic").toString());
					pb.setIp(json.get("ip").toString());
					pb.setSendtime(json.get("sendtime").toString());
					pb.setTags(json.get("tagids").toString());
					if (json.get("type") != null
							&& !"null".equals(json.get("type").toString())) {
						pb.setType(json.get("type").toString());
					} else {
						pb.setType("");
					}
					pb.setUid(json.get("uid").toString());
					pb.setIid(json.get("iid").toString());
					pb.setStar(json.get("star").toString());
					pb.setIsread(json.get("isread").toString());
					pb.setSendercountry(json.get("sendercountry")
							.toString());
					pb.setSenderemail(json.get("sendermail").toString());
					pb.setSenderphone(json.optString("senderphone", ""));
					if (json.has("inquirys_mail_log")) {
						pb.setInquiryslog(json.getString("inquirys_mail_log"));
					}

					if (json.has("mailcount")
							&& !"".equals(json.getString("mailcount"))
							&& !"null".equals(json.getString("mailcount"))) {
						pb.setUnreadcount(json.get("mailcount").toString());

					}
					if (json.has("canconfirm")) {
						pb.setCanconfirm(json.getInt("canconfirm"));
					}
					if (json.has("ischeck")
							&& json.get("ischeck").toString() != null
							&& !"".equals(json.get("ischeck").toString())
							&& !"null".equals(json.get("ischeck").toString())) {
						pb.setIscheck(json.get("ischeck").toString());
					}

					if (json.has("points")) {
						pb.setPoint(json.getString("points"));
					}

					if (json.has("business_rating")) {
						pb.setBusinessrating(json.getString("business_rating"));
					}
					listData.add(pb);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}
		return listData;
	}

	/**
	 * 初始化下拉刷新
	 */
	private void initPullToRefresh() {
		ILoadingLayout startLabels = pullToRefresh.getLoadingLayoutProxy(true,
				true);
		startLabels.setPullLabel("下拉刷新信息...");// 刚下拉时，显示的提示
		startLabels.setRefreshingLabel("正在载入中...");// 刷新时
		startLabels.setReleaseLabel("放开刷新信息...");// 下来达到一定距离时，显示的提示

		ILoadingLayout endLabels = pullToRefresh.getLoadingLayoutProxy(false,
				true);
		endLabels.setPullLabel("上拉加载信息...");// 刚上拉时，显示的提示
		endLabels.setRefreshingLabel("正在载入中...");// 刷新时
		endLabels.setReleaseLabel("放开刷新信息...");// 上拉达到一定距离时，显示的提示
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left_layout:
			finish();
			break;
		case R.id.xunpan_layout:
			lable = 1;
			xunpanLayout.setBackgroundResource(R.drawable.layoutbottombordergreen01);
			xunpanTv.setTextColor(getResources().getColor(R.color.mainlinecolor));
			caigouLayout.setBackgroundColor(getResources().getColor(
					R.color.white));
			caigouTv.setTextColor(getResources().getColor(R.color.textblack));
			initDate();
			break;
		case R.id.caigou_layout:
			lable = 2;
			xunpanLayout.setBackgroundColor(getResources()
					.getColor(R.color.white));
			xunpanTv.setTextColor(getResources().getColor(R.color.textblack));
			caigouLayout.setBackgroundResource(R.drawable.layoutbottombordergreen01);
			caigouTv.setTextColor(getResources().getColor(R.color.mainlinecolor));
			initDate();
			break;
		}
	}

	/**
	 * 重载回调函数
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LogUtil.i(TAG, "onactivityResult");
		switch (requestCode) {
		case 0:
			if (resultCode == 0 && data != null) {

				final String uid = data.getStringExtra("UID");
				String url = StringUtil.DELIVERURL + "&token=" + cache.getAsString(USERTOKEN) + "&iid="
						+ iid + "&uid=" + uid + "&iq_source=" + iq_source;
        JsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(
            url, response -> {

              if (response.has("result")) {
                try {
                  if ("0".equals(response.get("result").toString())) {
                    if (1 == lable) {
                      Toast.makeText(RemindActivity.this, "询盘分配成功",
                          Toast.LENGTH_SHORT).show();
                    } else {
                      Toast.makeText(RemindActivity.this,"采购意向分配成功",
                          Toast.LENGTH_SHORT).show();
                    }

                    initDate();
                  } else {
                    if (response.has("message")
                        && !TextUtils.isEmpty(response
                            .getString("message"))) {
                      Toast.makeText(RemindActivity.this,
                          response.getString("message"),
                          Toast.LENGTH_SHORT).show();
                    }

                  }
                } catch (JSONException e) {
                  e.printStackTrace();
                }
              }

            }, error -> Toast.makeText(RemindActivity.this,
                "亲，网络不给力，分配失败", Toast.LENGTH_SHORT).show());
        requestQueue.add(jsonObjectRequest);
        jsonObjectRequest.setTag("Allots");
			}
			break;
		case 1:
			if (resultCode == 0) {
				initDate();

			}
			break;
		}

	}

	private String iid;
	String url;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (requestQueue != null) {
      requestQueue.cancelAll("yixiangsettag");
      requestQueue.cancelAll("Remind2");
      requestQueue.cancelAll("Remind");
      requestQueue.cancelAll("RemindNext");
      requestQueue.cancelAll("Allots");
		}
	}

	private class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);

		}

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
			return 0;
		}



		private BackgroundColorSpan backgroundSpan = null;

		private ForegroundColorSpan foregroundSpan = null;

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.enquiry_istview_item, null);
			holder.topic = (TextView) convertView.findViewById(R.id.topic);
			holder.topic_tag = (TextView) convertView.findViewById(R.id.topic_tag);
			holder.type = (TextView) convertView.findViewById(R.id.type);
			holder.sendtime = (TextView) convertView.findViewById(R.id.sendtime);
			holder.ip = (TextView) convertView.findViewById(R.id.ip);
			holder.nameoremail = (TextView) convertView
					.findViewById(R.id.nameoremail);
			holder.sendercountry = (TextView) convertView
					.findViewById(R.id.sendercountry);
			holder.senderemail = (TextView) convertView
					.findViewById(R.id.senderemail);
			holder.star01 = (ImageView) convertView.findViewById(R.id.star01);
			holder.star02 = (ImageView) convertView.findViewById(R.id.star02);
			holder.star03 = (ImageView) convertView.findViewById(R.id.star03);
			holder.star04 = (ImageView) convertView.findViewById(R.id.star04);
			holder.star05 = (ImageView) convertView.findViewById(R.id.star05);
			holder.distributionbutton = (LinearLayout) convertView
					.findViewById(R.id.distributionbutton);
			holder.itemlinearlayout = (LinearLayout) convertView
					.findViewById(R.id.itemlinearlayout);
			holder.isread = (ImageView) convertView.findViewById(R.id.isread);
			holder.ipLayout = (LinearLayout) convertView
					.findViewById(R.id.enquiry_item_location_layout);
			holder.typeImage = (ImageView) convertView
					.findViewById(R.id.enquiry_type_image);
			holder.jifenLayout = (LinearLayout) convertView
					.findViewById(R.id.enquiry_item_jifen_layout);
			holder.jifenText = (TextView) convertView
					.findViewById(R.id.enquiry_item_jifen);
			holder.fenpeiImage =  (ImageView) convertView
					.findViewById(R.id.enquiry_item_fenpei_icon);
			holder.noticeText = (TextView) convertView.findViewById(R.id.enquiry_item_noticeText);
			holder.confirmImage = (ImageView) convertView.findViewById(R.id.enquiry_item_confirmIcon);
			holder.confirmlayout = (LinearLayout) convertView.findViewById(R.id.quiry_item_reConfirm_layout);
			holder.confirmlayout.setVisibility(View.GONE);
			holder.shangjitext = (TextView) convertView.findViewById(R.id.shanghji);
			holder.shangjilayout = (LinearLayout) convertView.findViewById(R.id.enquiry_item_shangji_layout);

			final PullBean pb = listData.get(position);
			holder.topic.setText(pb.getTopic());

			// 询盘标签
      String tags = pb.getTags();
			if (TextUtils.isEmpty(tags)) {
				holder.topic_tag.setVisibility(View.GONE);
			} else {
				holder.topic_tag.setVisibility(View.VISIBLE);
				try {
					JSONObject jsonObject = new JSONObject(tags);
					String tag = "";
					Iterator<String> keys = jsonObject.keys();
					while (keys.hasNext()) {
						String key = keys.next();
						tag = tag + " " + jsonObject.getString(key) + "  ";
					}
					int start = 0;
					SpannableString builder = new SpannableString(tag);

					Iterator<String> keys2 = jsonObject.keys();
					while (keys2.hasNext()) {
						String key = keys2.next();
						String tagstr = jsonObject.getString(key);
						backgroundSpan = new BackgroundColorSpan(RemindActivity.this.getResources().getColor(R.color.chartgreencolor));
						foregroundSpan = new ForegroundColorSpan(RemindActivity.this.getResources().getColor(R.color.white));
						builder.setSpan(backgroundSpan, start, start + tagstr.length() + 2,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						builder.setSpan(foregroundSpan, start, start + tagstr.length() + 2,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						start = start + tagstr.length() + 3;
					}
					holder.topic_tag.setText(builder);
				} catch (Exception e) {
					holder.topic_tag.setVisibility(View.GONE);
				}
			}

			// 询盘时间
			if (TextUtils.isEmpty(pb.getSendtime())) {
				holder.sendtime.setText("");
			} else {
				holder.sendtime.setText(pb.getSendtime());
				
			}

			// IP地址和国家标签
			if (!TextUtils.isEmpty(pb.getIp())
					|| !TextUtils.isEmpty(pb.getSendercountry())) {
				holder.ipLayout.setVisibility(View.VISIBLE);
				if (TextUtils.isEmpty(pb.getSendercountry())) {
					holder.sendercountry.setVisibility(View.GONE);

					if (TextUtils.isEmpty(pb.getIp())) {
						holder.ip.setVisibility(View.GONE);
					} else {
						holder.ip.setVisibility(View.VISIBLE);
						holder.ip.setText(pb.getIp());
					}
				} else {
					holder.ip.setVisibility(View.GONE);
					holder.sendercountry.setVisibility(View.VISIBLE);
					holder.sendercountry.setText(pb.getSendercountry());
				}
			} else {
				holder.ipLayout.setVisibility(View.GONE);
			}

			// 发件人邮箱地址
			if (TextUtils.isEmpty(pb.getSenderemail())) {
				holder.senderemail.setText("");
			} else {
				holder.senderemail.setText(pb.getSenderemail());
			}

			// 星级
      String star = pb.getStar();
			switch (star) {
				case "1":
          holder.star01.setImageResource(R.drawable.lightstar);
					break;
				case "2":
          holder.star01.setImageResource(R.drawable.lightstar);
          holder.star02.setImageResource(R.drawable.lightstar);
					break;
				case "3":
          holder.star01.setImageResource(R.drawable.lightstar);
          holder.star02.setImageResource(R.drawable.lightstar);
          holder.star03.setImageResource(R.drawable.lightstar);
					break;
				case "4":
          holder.star01.setImageResource(R.drawable.lightstar);
          holder.star02.setImageResource(R.drawable.lightstar);
          holder.star03.setImageResource(R.drawable.lightstar);
          holder.star04.setImageResource(R.drawable.lightstar);
					break;
				case "5":
          holder.star01.setImageResource(R.drawable.lightstar);
          holder.star02.setImageResource(R.drawable.lightstar);
          holder.star03.setImageResource(R.drawable.lightstar);
          holder.star04.setImageResource(R.drawable.lightstar);
          holder.star05.setImageResource(R.drawable.lightstar);
					break;
			}


			isCheck = listData.get(position).getIscheck();
			// 根据类型设置认证图标、商机评级和类型的显示
			switch (lable) {
			case 1:
				/**
				 * 已认证的显示绿色已认证标示 未认证的显示未认证标示
				 */
				if (TextUtils.isEmpty(isCheck)) {
					// 1、隐藏认证图标
					holder.confirmImage.setVisibility(View.GONE);
				} else {
					if (isCheck.equals("1")) {
						// 左边已认证的logo
						holder.confirmImage.setVisibility(View.VISIBLE);
						holder.confirmImage.setImageResource(R.drawable.yiqueren);
					} else if (isCheck.equals("3")) {
						// 左边未认证的logo
						holder.confirmImage.setVisibility(View.VISIBLE);
						holder.confirmImage.setImageResource(R.drawable.weiqueren);
					} else {
						holder.confirmImage.setVisibility(View.GONE);
					}
				}

				// 4、上吉商家显示
				if (!TextUtils.isEmpty(listData.get(position).getBusinessrating())
						&& !"null".equals(listData.get(position).getBusinessrating())) {
					holder.shangjilayout.setVisibility(View.VISIBLE);
					holder.shangjitext.setText(listData.get(position).getBusinessrating());
				} else {
					holder.shangjilayout.setVisibility(View.GONE);
					holder.confirmImage.setVisibility(View.GONE);
				}

				// 5、显示邮件内容界面的样式図
				((LinearLayout) holder.type.getParent())
						.setVisibility(View.VISIBLE);
				break;
			case 2:
				/**
				 * 已认证的显示绿色已认证标示 未认证的显示未认证标示
				 */
				if (TextUtils.isEmpty(isCheck)) {
					// 1、隐藏认证图标
					holder.confirmImage.setVisibility(View.GONE);
				} else {
					if (isCheck.equals("1")) {
						// 左边已认证的logo
						holder.confirmImage.setVisibility(View.VISIBLE);
						holder.confirmImage.setImageResource(R.drawable.yiqueren);
					} else if (isCheck.equals("3")) {
						// 左边未认证的logo
						holder.confirmImage.setVisibility(View.VISIBLE);
						holder.confirmImage.setImageResource(R.drawable.weiqueren);
					} else {
						holder.confirmImage.setVisibility(View.GONE);
					}
				}

				// 4、隐藏上吉商家显示
				holder.shangjilayout.setVisibility(View.GONE);

				// 5、隐藏邮件内容界面的样式図
				((LinearLayout) holder.type.getParent())
						.setVisibility(View.GONE);
				break;

			}

			// 询盘积分
			if (TextUtils.isEmpty(pb.getPoint()) || "0".equals(pb.getPoint())) {
				holder.jifenLayout.setVisibility(View.GONE);
			} else {
				holder.jifenLayout.setVisibility(View.VISIBLE);
				holder.jifenText.setText(pb.getPoint());
			}

			// 询盘类型
			String type = pb.getType();
			if (type == null || "".equals(type)) {
				holder.type.setText("");
			} else {
				holder.type.setText(type);
			}

			//1=询盘，2=采购意向,3=被拒绝的采购意向
			String names = "";
			if (3==lable) {
				holder.distributionbutton.setVisibility(View.GONE);
				holder.fenpeiImage.setVisibility(View.GONE);
				holder.nameoremail.setText("已拒绝采购意向");
				holder.nameoremail.setTextColor(getResources().getColor(R.color.textrad));
			} else {
				holder.distributionbutton.setVisibility(View.VISIBLE);
				holder.fenpeiImage.setVisibility(View.VISIBLE);
				holder.nameoremail.setTextColor(getResources().getColor(R.color.textdackgray));
				// 用户的分配状态
				if ("0".equals(listData.get(position).getUid())) {
					holder.nameoremail.setText("未分配");
				} else if (userlist != null && listData != null) {
					String uid = listData.get(position).getUid();
					for (int i = 0; i < userlist.length(); i++) {
						try {
							JSONObject userObject = userlist.getJSONObject(i);
							if (uid.equals(userObject.getString("uid"))) {
								if (userObject.has("username") && !TextUtils.isEmpty(userObject.getString("username"))) {
									names = userObject.get("username").toString();
								holder.nameoremail.setText(userObject.get("username").toString());
								} else {
									holder.nameoremail.setText(userObject.get("name").toString());
								}

							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}				
			}


			// 是否已读
			if ("0".equals(pb.getIsread())) {
				holder.isread.setImageResource(R.drawable.enquiry_unread2);
			} else {
				holder.isread.setImageResource(R.drawable.enquiry_readed);
			}
			// 设置提醒标题
			if (TextUtils.isEmpty(pb.getInquiryslog())) {
				holder.noticeText.setVisibility(View.GONE);
			} else {
				holder.noticeText.setVisibility(View.VISIBLE);
				holder.noticeText.setText(pb.getInquiryslog());
			}

			// 判断用户的角色
			if (cache.getAsJSONObject("USERINFO") != null) {
				if (cache.getAsJSONObject("USERINFO").has("role")) {
					String role = "";
					try {
						role = cache.getAsJSONObject("USERINFO")
								.get("role").toString();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (role.equals("主账号") && 3!=(lable)) {
						holder.distributionbutton.setVisibility(View.VISIBLE);
						holder.distributionbutton.setEnabled(true);
						 final String currName = names;
						holder.distributionbutton
								.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent(
										RemindActivity.this,
										AllotActivity.class);
								Bundle bundle = new Bundle();
								if (userlist == null) {
									bundle.putString(
											"USERLIST",
											cache.getAsJSONArray(
													"USERLIST")
													.toString());
								} else {
									bundle.putString("USERLIST",
											userlist.toString());
								}
								intent.putExtra("lable", lable);
								bundle.putString("current", currName);
								intent.putExtra("IID", listData.get(position).getIid());
								iid = pb.getIid();
								intent.putExtras(bundle);
								startActivityForResult(intent, 0);
							}
						});
					} else {
						holder.distributionbutton.setVisibility(View.GONE);
					}

				}
			}

			holder.itemlinearlayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// 跳转到详细邮件内容界面
					Intent iiintent = new Intent(
							RemindActivity.this,
							EnquiryDetailActivity.class);

					iiintent.putExtra("IID", pb.getIid());

					/**
					 * 传递一个lable值过去， 代表询盘或者采购意向
					 * 1=询盘，2=采购意向,3=被拒绝的采购意向
					 */
					iiintent.putExtra("lable", lable);

					/**
					 * 将是否认证的isCheck传过去
					 */
					iiintent.putExtra("check", pb.getIscheck());

					// 设置为已读
					// 1、图标设置为已读
					ImageView isread = (ImageView) v
							.findViewById(R.id.isread);
					isread.setImageResource(R.drawable.enquiry_readed);
					// 2、传递分配的用户信息
					String uidn = pb.getUid();
					if (userlist == null) {
						userlist = cache.getAsJSONArray("USERLIST");
						if (userlist != null) {
							iiintent.putExtra("USERLIST", userlist.toString());
						}
					} else {
						iiintent.putExtra("USERLIST", userlist.toString());
					}
					if (userlist != null) {
						for (int i = 0; i < userlist.length(); i++) {
							try {
								JSONObject userObject = userlist.getJSONObject(i);
								if (uidn.equals(userObject.getString("uid"))) {
									if (userObject.has("username") && !TextUtils.isEmpty(userObject.getString("username"))) {
										iiintent.putExtra("USERNAME", userObject.get("username").toString());
									} else {
										iiintent.putExtra("NAME", userObject.get("name").toString());
									}
									
								}
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						}
					}

					startActivityForResult(iiintent, 1);

				}
			});

			return convertView;
		}

	}

  private class ViewHolder {
		TextView topic;
		TextView topic_tag;
		TextView type;
		TextView ip;
		TextView sendtime;
		TextView nameoremail;
		TextView senderemail;
		TextView sendercountry;
		ImageView star01;
		ImageView star02;
		ImageView star03;
		ImageView star04;
		ImageView star05;
		LinearLayout distributionbutton, itemlinearlayout;
		ImageView isread;
		LinearLayout ipLayout;
		ImageView typeImage;
		LinearLayout jifenLayout;
		TextView jifenText;
		ImageView fenpeiImage;
		// 提醒的标签
		TextView noticeText;
		LinearLayout confirmlayout;
		// 是否认证的图标
		ImageView confirmImage;
		TextView shangjitext;
		// 是否上吉商家
		LinearLayout shangjilayout;
	}

}
