/*
 * Loads one enquiry or purchase intention by iid and lets the user act on it. onCreate reads the
 * extras and hides every action button except translate, then calls loadDetail. On success,
 * loadDetail stores data and inquiry, caches the user list and tags, and calls showDetail, which
 * rebuilds all views and shows the buttons that fit trash mode, confirmation state and account
 * role. Actions open other screens for a result; onActivityResult then either posts the change
 * through send or reloads. confirm handles both confirming and restoring, and isTrash, which is
 * false here, switches those paths.
 */
package com.obtania.maoyt.detailcontent;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.obtania.maoyt.logic.MyJsonObjectRequest;
import com.obtania.maoyt.model.LogItem;
import com.obtania.maoyt.model.LogadApter;
import com.obtania.maoyt.model.TagModel;
import com.obtania.maoyt.util.HelperVolley;
import com.obtania.maoyt.util.StringUtil;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 询盘/采购意向详情：基本信息、标签、买家信息、邮件往来；回复、设置标签、分配、翻译、拒绝、确认（消耗积分）。
 * 回收站中的详情（{@link EnquiryTrashDetailActivity}）只能恢复或重新确认。
 * 返回时 resultCode 为0，列表据此刷新。
 */
public class EnquiryDetailActivity extends ParentActivity implements View.OnClickListener {

	/**
	 * The request codes tell the screens apart in onActivityResult. Both reply and buyer editing
	 * use REQUEST_RELOAD, which reloads whatever the result.
	 */
	private static final int REQUEST_TAG = 10, REQUEST_ALLOT = 11, REQUEST_REFUSE = 12, REQUEST_RELOAD = 13;

	private RequestQueue requestQueue;
	private Dialog loadingDialog;
	private String iid;
	// 1=询盘，2=采购意向
	private int lable = 1;
	/**
	 * Fallback owner name taken from the launch extras. showDetail replaces it with the name
	 * actually shown, and it is sent to AllotActivity as "current".
	 */
	private String ownerName;
	/**
	 * Stays null until the first successful load, and onClick ignores every action except back
	 * while it is null.
	 */
	private JSONObject inquiry;
	private JSONObject data;
	private JSONArray userlist;

	/**
	 * Returns false here; an override returning true switches showDetail and confirm to trash
	 * behaviour.
	 */
	protected boolean isTrash() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		layoutid = R.layout.activity_enquiry_detail;
		super.onCreate(savedInstanceState);
		requestQueue = HelperVolley.getInstance().getRequestQueue();
		loadingDialog = createLoadingDialog(this, "");
		loadingDialog.setCanceledOnTouchOutside(true);
		Intent intent = getIntent();
		iid = intent.getStringExtra("IID");
		lable = intent.getIntExtra("lable", 1);
		// USERNAME is preferred when present; otherwise NAME, which may be null.
		ownerName = intent.hasExtra("USERNAME") ? intent.getStringExtra("USERNAME") : intent.getStringExtra("NAME");
		// If the USERLIST extra is missing or not valid JSON, the exception is caught and the copy
		// loadDetail cached earlier is used.
		try {
			userlist = new JSONArray(intent.getStringExtra("USERLIST"));
		} catch (Exception e) {
			userlist = cache.getAsJSONArray("USERLIST");
		}
		((TextView) findViewById(R.id.title_center_tv)).setText(lable == 1 ? "询盘详情" : "采购意向详情");
		findViewById(R.id.title_left_layout).setOnClickListener(this);
		// Every button gets the listener first, then all but translate are hidden until showDetail
		// decides which ones apply.
		int[] buttons = {R.id.detail_reply, R.id.detail_tag, R.id.detail_allot, R.id.detail_translate, R.id.detail_refuse,
				R.id.detail_confirm, R.id.detail_trash_action, R.id.detail_edit_buyer, R.id.detail_points_help,
				R.id.detail_purchase, R.id.detail_xunpan_tail};
		for (int id : buttons) {
			findViewById(id).setOnClickListener(this);
		}
		for (int id : buttons) {
			if (id != R.id.detail_translate) {
				findViewById(id).setVisibility(View.GONE);
			}
		}
		loadDetail();
	}

	private void loadDetail() {
		loadingDialog.show();
		// The URL constant already carries a query string, so token and iid are appended with "&".
		String url = StringUtil.ENQUIRY_DETAIL_URL + "&token=" + cache.getAsString(USERTOKEN) + "&iid=" + iid;
		MyJsonObjectRequest request = new MyJsonObjectRequest(url, response -> {
			loadingDialog.dismiss();
			try {
				// A result of 0 means success; any other value shows the server's message.
				if (response.getInt("result") == 0) {
					data = response.getJSONObject("data");
					inquiry = data.getJSONObject("inquiry");
					// The refreshed user list is cached under USERLIST, which is where onCreate
					// falls back to when the extra is unusable.
					if (data.has("user_list")) {
						userlist = data.getJSONArray("user_list");
						cache.put("USERLIST", userlist);
					}
					// tag_infos maps tag name to tag id; for example {"VIP":3} becomes a TagModel
					// named VIP with id 3. The list is cached as "tagList".
					if (data.has("tag_infos")) {
						JSONObject tagInfos = data.getJSONObject("tag_infos");
						List<TagModel> tagList = new ArrayList<>();
						for (Iterator<String> it = tagInfos.keys(); it.hasNext(); ) {
							TagModel tag = new TagModel();
							tag.setTagName(it.next());
							tag.setTagId(tagInfos.getInt(tag.getTagName()));
							tagList.add(tag);
						}
						cache.put("tagList", (Serializable) tagList);
					}
					showDetail();
				} else {
					toast(response.optString("message"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}, error -> {
			loadingDialog.dismiss();
			toast(getResources().getString(R.string.WEBWARN));
		});
		request.setTag("EnquiryDetail");
		requestQueue.add(request);
	}

	/**
	 * Rebuilds every section from data and inquiry. The mail and log containers are cleared first,
	 * so a reload does not duplicate their rows.
	 */
	private void showDetail() throws JSONException {
		EnquiryTitleView topicView = (EnquiryTitleView) findViewById(R.id.detail_topic);
		topicView.removeAllViews();
		topicView.setText(inquiry.optString("topic"));
		TextView tagView = (TextView) findViewById(R.id.topic_tag);
		SpannableString tags = tagChips(inquiry.optJSONObject("tagids"));
		// With no tags, tagChips returns null and the tag line is hidden.
		tagView.setVisibility(tags == null ? View.GONE : View.VISIBLE);
		tagView.setText(tags);

		// appendLine leaves out empty or "null" values, and the trim drops the final newline.
		StringBuilder info = new StringBuilder();
		appendLine(info, "时间", inquiry.optString("sendtime"));
		appendLine(info, "类型", inquiry.optString("type"));
		appendLine(info, "星级", inquiry.optString("star"));
		appendLine(info, "国家", inquiry.optString("sendercountry"));
		appendLine(info, "IP", inquiry.optString("ip"));
		appendLine(info, "商机评级", inquiry.optString("business_rating"));
		((TextView) findViewById(R.id.detail_info)).setText(info.toString().trim());

		String points = inquiry.optString("points");
		((TextView) findViewById(R.id.detail_points)).setText("积分：" + points);
		findViewById(R.id.detail_points_help).setVisibility(View.VISIBLE);
		// ischeck "1" means confirmed. That sets the status text and, outside the trash, hides
		// refuse and confirm.
		boolean confirmed = "1".equals(inquiry.optString("ischeck"));
		((TextView) findViewById(R.id.detail_status)).setText(confirmed ? "已确认" : "未确认");

		// uid "0" shows 未分配. Otherwise the name is looked up in userlist, and if it is not found,
		// the fallback ownerName is used.
		String uid = inquiry.optString("uid");
		String name = "0".equals(uid) ? "未分配" : userName(uid);
		if (TextUtils.isEmpty(name) && ownerName != null) {
			name = ownerName;
		}
		ownerName = name;
		((TextView) findViewById(R.id.detail_owner)).setText("负责人：" + name);

		StringBuilder buyer = new StringBuilder();
		appendLine(buyer, "姓名", inquiry.optString("sendername"));
		appendLine(buyer, "邮箱", inquiry.optString("sendermail"));
		appendLine(buyer, "电话", inquiry.optString("senderphone"));
		appendLine(buyer, "WhatsApp", inquiry.optString("whatsapp"));
		appendLine(buyer, "微信", inquiry.optString("wechat"));
		appendLine(buyer, "Skype", inquiry.optString("skype"));
		appendLine(buyer, "Facebook", inquiry.optString("facebook_url"));
		appendLine(buyer, "LinkedIn", inquiry.optString("linkedin_url"));
		appendLine(buyer, "Twitter", inquiry.optString("twitter_url"));
		appendLine(buyer, "Instagram", inquiry.optString("instagram_url"));
		appendLine(buyer, "备注", inquiry.optString("notes"));
		((TextView) findViewById(R.id.detail_buyer)).setText(buyer.toString().trim());

		// The purchase button shows only when a purchase object exists, and onClick reads that
		// object without a null check.
		findViewById(R.id.detail_purchase).setVisibility(data.optJSONObject("purchase") != null ? View.VISIBLE : View.GONE);
		findViewById(R.id.detail_xunpan_tail).setVisibility("social".equals(inquiry.optString("iq_source")) ? View.VISIBLE : View.GONE);

		LinearLayout mailLayout = (LinearLayout) findViewById(R.id.detail_mail_layout);
		mailLayout.removeAllViews();
		JSONArray mails = data.optJSONArray("mails");
		// For a mail of type "0", the sender shown is respusername; for any other type it is
		// fromname. With two attachments, "  附件2" is appended.
		for (int i = 0; mails != null && i < mails.length(); i++) {
			final JSONObject mail = mails.getJSONObject(i);
			View row = getLayoutInflater().inflate(R.layout.item_enquiry_mail, mailLayout, false);
			((TextView) row.findViewById(R.id.mail_subject)).setText(mail.optString("subject"));
			JSONArray attachments = mail.optJSONArray("attachments");
			((TextView) row.findViewById(R.id.mail_from)).setText(
					("0".equals(mail.optString("type")) ? mail.optString("respusername") : mail.optString("fromname"))
							+ "  " + mail.optString("sendtime")
							+ (attachments != null && attachments.length() > 0 ? "  附件" + attachments.length() : ""));
			row.setOnClickListener(v -> openMail(mail));
			mailLayout.addView(row);
		}

		// Log rows are built with LogadApter but added straight into a LinearLayout, calling
		// getView once per item with no recycled view.
		ArrayList<LogItem> logs = new ArrayList<>();
		JSONArray logArray = data.optJSONArray("logs");
		for (int i = 0; logArray != null && i < logArray.length(); i++) {
			JSONObject log = logArray.getJSONObject(i);
			LogItem item = new LogItem();
			item.setActiontime(log.optString("actiontime"));
			item.setActionname(log.optString("actionname"));
			item.setActionextr(log.optString("actionextr"));
			item.setIsremind(log.optBoolean("isremind"));
			logs.add(item);
		}
		LinearLayout logLayout = (LinearLayout) findViewById(R.id.detail_log_layout);
		logLayout.removeAllViews();
		LogadApter logAdapter = new LogadApter(this, logs);
		for (int i = 0; i < logAdapter.getCount(); i++) {
			logLayout.addView(logAdapter.getView(i, null, logLayout));
		}

		// In the trash, the single action button shows only when butinfo exists and its text does
		// not contain "null". Otherwise the normal actions show, and allot is offered only when
		// the cached role is "主账号".
		if (isTrash()) {
			JSONObject but = inquiry.optJSONObject("butinfo");
			TextView action = (TextView) findViewById(R.id.detail_trash_action);
			action.setVisibility(but != null && !but.optString("text").contains("null") ? View.VISIBLE : View.GONE);
			action.setText(but == null ? "" : but.optString("text"));
		} else {
			findViewById(R.id.detail_reply).setVisibility(View.VISIBLE);
			findViewById(R.id.detail_tag).setVisibility(View.VISIBLE);
			findViewById(R.id.detail_edit_buyer).setVisibility(View.VISIBLE);
			JSONObject user = cache.getAsJSONObject("USERINFO");
			boolean isMainAccount = user != null && "主账号".equals(user.optString("role"));
			findViewById(R.id.detail_allot).setVisibility(isMainAccount ? View.VISIBLE : View.GONE);
			findViewById(R.id.detail_refuse).setVisibility(confirmed ? View.GONE : View.VISIBLE);
			findViewById(R.id.detail_confirm).setVisibility(confirmed ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * For example, label 星级 with value 5 appends "星级：5\n", while "" or "null" appends nothing.
	 */
	private static void appendLine(StringBuilder sb, String label, String value) {
		if (!TextUtils.isEmpty(value) && !"null".equals(value)) {
			sb.append(label).append("：").append(value).append('\n');
		}
	}

	/**
	 * A linear search by uid that prefers username and falls back to name. It returns "" when
	 * userlist is null or no entry matches.
	 */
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
	 * Keys are tag ids and values are names. Each name becomes " name  ", and the span covers the
	 * leading space, the name and one trailing space, so the last space is left uncoloured as a
	 * gap. For names A and BC, the text is " A   BC  " with spans [0,3) and [4,8).
	 */
	private SpannableString tagChips(JSONObject tags) {
		if (tags == null || tags.length() == 0) {
			return null;
		}
		StringBuilder text = new StringBuilder();
		List<int[]> ranges = new ArrayList<>();
		for (Iterator<String> it = tags.keys(); it.hasNext(); ) {
			String name = tags.optString(it.next());
			ranges.add(new int[]{text.length(), text.length() + name.length() + 2});
			text.append(" ").append(name).append("  ");
		}
		SpannableString builder = new SpannableString(text);
		for (int[] range : ranges) {
			builder.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.chartgreencolor)), range[0], range[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white)), range[0], range[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return builder;
	}

	/**
	 * Missing keys are sent as "" because of optString. A message longer than 102400 characters
	 * goes through the static cacheLargeContent field instead of an extra.
	 */
	private void openMail(JSONObject mail) {
		Intent intent = new Intent(this, EmailDetailActivity.class);
		String[] keys = {"subject", "frommail", "fromname", "tomail", "toname", "type", "respusername", "sendtime"};
		for (String key : keys) {
			intent.putExtra(key, mail.optString(key));
		}
		String message = mail.optString("message");
		// 过大的正文不放进Intent
		if (message.length() > 100 * 1024) {
			EmailDetailActivity.cacheLargeContent = message;
		} else {
			intent.putExtra("message", message);
		}
		JSONArray attachments = mail.optJSONArray("attachments");
		if (attachments != null && attachments.length() > 0) {
			intent.putExtra("attachments", attachments.toString());
		}
		startActivity(intent);
	}

	/** 最近一封买家邮件的正文（纯文本），没有则为标题 */
	private String translateText() {
		JSONArray mails = data == null ? null : data.optJSONArray("mails");
		// Walks the mails from last to first and returns the first one whose type is not "0", with
		// its HTML converted to plain text.
		for (int i = mails == null ? -1 : mails.length() - 1; i >= 0; i--) {
			JSONObject mail = mails.optJSONObject(i);
			if (!"0".equals(mail.optString("type"))) {
				return Html.fromHtml(mail.optString("message")).toString().trim();
			}
		}
		return inquiry == null ? "" : inquiry.optString("topic");
	}

	@Override
	public void onClick(View v) {
		// Back works before the detail has loaded; every other action needs inquiry.
		if (v.getId() == R.id.title_left_layout) {
			finish();
			return;
		}
		if (inquiry == null) {
			return;
		}
		Intent intent;
		switch (v.getId()) {
			case R.id.detail_reply:
				intent = new Intent(this, SendReplyActivity.class);
				intent.putExtra("subject", "Re: " + inquiry.optString("topic"));
				intent.putExtra("iid", iid);
				intent.putExtra("signinfo", data.optString("signinfo"));
				startActivityForResult(intent, REQUEST_RELOAD);
				break;
			case R.id.detail_tag:
				// The selected tag ids are joined with a trailing comma; for example, ids 3 and 7
				// give "3,7,".
				StringBuilder selected = new StringBuilder();
				JSONObject tagids = inquiry.optJSONObject("tagids");
				for (Iterator<String> it = tagids == null ? new ArrayList<String>().iterator() : tagids.keys(); it.hasNext(); ) {
					selected.append(it.next()).append(',');
				}
				intent = new Intent(this, SetTagActivity.class);
				intent.putExtra("selectedId", selected.toString());
				startActivityForResult(intent, REQUEST_TAG);
				break;
			case R.id.detail_allot:
				intent = new Intent(this, AllotActivity.class);
				Bundle bundle = new Bundle();
				// The user list is sent as a JSON string, or "[]" when none is known.
				bundle.putString("USERLIST", userlist == null ? "[]" : userlist.toString());
				bundle.putString("current", ownerName);
				intent.putExtras(bundle);
				intent.putExtra("lable", lable);
				intent.putExtra("IID", iid);
				startActivityForResult(intent, REQUEST_ALLOT);
				break;
			case R.id.detail_translate:
				startActivity(new Intent(this, GoogleTranslateActivity.class).putExtra("text", translateText()));
				break;
			case R.id.detail_refuse:
				ArrayList<String> reasons = new ArrayList<>();
				JSONArray array = data.optJSONArray("refuse_reasons");
				for (int i = 0; array != null && i < array.length(); i++) {
					reasons.add(array.optString(i));
				}
				intent = new Intent(this, RefuseMsgActivity.class);
				intent.putExtra("iid", iid);
				intent.putExtra("msglist", reasons);
				// The "tag" extra is set only for enquiries (lable 1).
				if (lable == 1) {
					intent.putExtra("tag", "xunpan");
				}
				startActivityForResult(intent, REQUEST_REFUSE);
				break;
			case R.id.detail_confirm:
				confirm(StringUtil.SET_XUNPAN_TAG_URL, false);
				break;
			case R.id.detail_trash_action:
				// Button text "恢复" means restore. When the server URL is empty or contains "null",
				// a fixed endpoint is used. Otherwise only the part after the last '/' is kept and
				// joined to BASE_URL, so "/api/InquiryRecover" becomes BASE_URL +
				// "InquiryRecover".
				JSONObject but = inquiry.optJSONObject("butinfo");
				boolean recovery = "恢复".equals(but.optString("text"));
				String url = but.optString("url");
				if (TextUtils.isEmpty(url) || url.contains("null")) {
					url = recovery ? StringUtil.BASE_URL + "InquiryRecover" : StringUtil.SET_XUNPAN_TAG_URL;
				} else {
					url = StringUtil.BASE_URL + url.substring(url.lastIndexOf('/') + 1);
				}
				confirm(url, recovery);
				break;
			case R.id.detail_edit_buyer:
				intent = new Intent(this, EnquiryEditBuyerInfoActivity.class);
				intent.putExtra("iid", iid);
				String[] fields = {"facebook_url", "linkedin_url", "twitter_url", "instagram_url", "sendername", "whatsapp",
						"sendermail", "senderphone", "wechat", "skype", "notes"};
				for (String field : fields) {
					intent.putExtra(field, inquiry.optString(field));
				}
				startActivityForResult(intent, REQUEST_RELOAD);
				break;
			case R.id.detail_points_help:
				startActivity(new Intent(this, CommonDialogActivity.class).putExtra("type", lable == 1 ? 3 : 4));
				break;
			case R.id.detail_purchase:
				startActivity(new Intent(this, PurchaseManagerActivity.class).putExtra("purchase", data.optJSONObject("purchase").toString()));
				break;
			case R.id.detail_xunpan_tail:
				startActivity(new Intent(this, ChatXunPanTailActivity.class));
				break;
			default:
				break;
		}
	}

	/**
	 * 确认（扣积分）或恢复（回收站）。余额不足时服务器在message中返回leftpoints
	 */
	private void confirm(String url, boolean recovery) {
		loadingDialog.show();
		// type=1 is always appended. Success and failure are read from result, with -1 used when
		// it is missing.
		String urls = url + "&token=" + cache.getAsString(USERTOKEN) + "&iid=" + iid + "&type=1";
		MyJsonObjectRequest request = new MyJsonObjectRequest(urls, response -> {
			loadingDialog.dismiss();
			if (response.optInt("result", -1) == 0) {
				toast(recovery ? "恢复成功" : "确认成功");
				JSONObject message = response.optJSONObject("message");
				if (message != null && message.has("leftpoints")) {
					getSharedPreferences("FULLQUIT", Context.MODE_PRIVATE).edit()
							.putInt(StringUtil.SP_Point, (int) message.optDouble("leftpoints", 0)).commit();
				}
				// A successful restore or confirm in the trash closes the screen with result 0, so
				// the list refreshes; otherwise the detail reloads.
				if (isTrash()) {
					setResult(0);
					finish();
				} else {
					loadDetail();
				}
				return;
			}
			JSONObject message = response.optJSONObject("message");
			// A failure whose message object carries leftpoints means the balance is too low, so a
			// points screen opens: CommonDialogActivity in the trash, LackPointsActivity
			// otherwise. Any other failure just shows the message.
			if (message != null && message.has("leftpoints")) {
				Intent intent;
				if (isTrash()) {
					intent = new Intent(this, CommonDialogActivity.class);
					intent.putExtra("type", lable == 1 ? 1 : 2);
				} else {
					intent = new Intent(this, LackPointsActivity.class);
					intent.putExtra("iid", iid);
					intent.putExtra("lable", String.valueOf(lable));
				}
				intent.putExtra("leftpoints", message.optString("leftpoints"));
				intent.putExtra("points", inquiry.optString("points"));
				startActivity(intent);
			} else {
				toast(response.optString("message"));
			}
		}, error -> {
			loadingDialog.dismiss();
			toast(getResources().getString(R.string.WEBWARN));
		});
		request.setTag("EnquiryConfirm");
		requestQueue.add(request);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQUEST_TAG:
				// SetTagActivity reports a choice with resultCode 2.
				if (resultCode == 2 && data != null) {
					String tagids = data.getStringExtra("selectedId");
					// The ids are URL-encoded because they contain commas; "3,7," is sent as
					// "3%2C7%2C".
					send(StringUtil.SET_INQUIRY_TAGS_URL + "&tagids=" + encode(tagids), "标签设置成功");
				}
				break;
			case REQUEST_ALLOT:
				// resultCode 0 is also what Back gives, so the data null check is what separates a
				// real choice from leaving.
				if (resultCode == 0 && data != null) {
					send(StringUtil.DELIVERURL + "&uid=" + data.getStringExtra("UID"),
							lable == 1 ? "询盘分配成功" : "采购意向分配成功");
				}
				break;
			case REQUEST_REFUSE:
				// resultCode 2 means the item was refused, so this screen closes with result 0 for
				// the list to refresh.
				if (resultCode == 2) {
					// 已拒绝，进入回收站
					setResult(0);
					finish();
				}
				break;
			case REQUEST_RELOAD:
				// Reloads whatever the result, since reply or edit may have changed the enquiry.
				loadDetail();
				break;
			default:
				break;
		}
	}

	/** 提交一项修改（iid与token自动附加），成功后重新加载 */
	private void send(String url, String okText) {
		// No loading dialog is shown here. On success, loadDetail runs, so the screen shows the
		// saved state.
		MyJsonObjectRequest request = new MyJsonObjectRequest(url + "&token=" + cache.getAsString(USERTOKEN) + "&iid=" + iid, response -> {
			if (response.optInt("result", -1) == 0) {
				toast(okText);
				loadDetail();
			} else {
				toast(response.optString("message"));
			}
		}, error -> toast(getResources().getString(R.string.WEBWARN)));
		request.setTag("EnquiryEdit");
		requestQueue.add(request);
	}

	private static String encode(String value) {
		try {
			// A null value is encoded as "". If encoding throws, the raw value is returned
			// unchanged.
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (Exception e) {
			return value;
		}
	}

	private void toast(String msg) {
		// Empty messages are skipped, so replies without a message show no toast.
		if (!TextUtils.isEmpty(msg)) {
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling by tag stops Volley from delivering responses to callbacks of the destroyed
		// activity.
		requestQueue.cancelAll("EnquiryDetail");
		requestQueue.cancelAll("EnquiryConfirm");
		requestQueue.cancelAll("EnquiryEdit");
	}
}
