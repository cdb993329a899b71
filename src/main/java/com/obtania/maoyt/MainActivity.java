package com.obtania.maoyt;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bradanex.livepush.LiveListFragment;
import com.obtania.maoyt.detailcontent.VoipSettingDialogActivity;
import com.obtania.maoyt.echat.ui.EChatActivity;
import com.obtania.maoyt.echat.ui.MessengerChatActivity;
import com.obtania.maoyt.logic.MyJsonObjectRequest;
import com.obtania.maoyt.mainpagefregment.FragmentChat;
import com.obtania.maoyt.mainpagefregment.FragmentEnquiry;
import com.obtania.maoyt.mainpagefregment.FragmentMain;
import com.obtania.maoyt.mainpagefregment.FragmentReport;
import com.obtania.maoyt.mainpagefregment.FragmentVoip;
import com.obtania.maoyt.model.UserInfo;
import com.obtania.maoyt.model.VersionResultModel;
import com.obtania.maoyt.receiver.ConnectionChangeReceiver;
import com.obtania.maoyt.util.ChatPush;
import com.obtania.maoyt.util.DownloadManagerUtil;
import com.obtania.maoyt.util.HelperVolley;
import com.obtania.maoyt.util.JsonUtil;
import com.obtania.maoyt.util.LogUtil;
import com.obtania.maoyt.util.LogoutUtil;
import com.obtania.maoyt.util.PermissionUtil;
import com.obtania.maoyt.util.SaveUserInfoUtil;
import com.obtania.maoyt.util.SharePreferencesUtil;
import com.obtania.maoyt.util.StringUtil;
import com.obtania.maoyt.util.Utils;
import com.obtania.maoyt.webrtc.ui.ChatSingleActivity;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.brivazo.tt.DB.entity.MessageEntity;
import com.brivazo.tt.DB.sp.SystemConfigSp;
import com.brivazo.tt.imservice.event.LoginEvent;
import com.brivazo.tt.imservice.event.MessageEvent;
import com.brivazo.tt.imservice.event.PriorityEvent;
import com.brivazo.tt.imservice.event.PushEvent;
import com.brivazo.tt.imservice.event.ReconnectEvent;
import com.brivazo.tt.imservice.event.SocketEvent;
import com.brivazo.tt.imservice.event.UnreadEvent;
import com.brivazo.tt.imservice.manager.IMLoginManager;
import com.brivazo.tt.imservice.service.IMService;
import com.brivazo.tt.imservice.support.IMServiceConnector;
import com.brivazo.tt.protobuf.IMBaseDefine;
import com.brivazo.tt.protobuf.IMMessage;
import com.brivazo.tt.utils.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ParentActivity implements View.OnClickListener {
	private static final int CLICKTIME = 2000;// 两次点击时间间隔,单位毫秒
	private static final String SHAREDPREFERENCES_NAME = "FULLQUIT";
	private static final String SHAREDPREFERENCES_NAME0 = "IMLOGIN";
	private static final int GO_JUMP = 1;// 跳转
	private SharedPreferences preferences;
	private BroadcastReceiver broadcastReceiver;
	private LinearLayout mainpage;
	private ImageView mainpageimage;
	private TextView mainpagetext;
	private LinearLayout enquirycenter;
	private ImageView enquiryimage;
	private TextView enquirytext;
	private TextView enquiryUnreadText;
	private LinearLayout spreadreport;
	private ImageView reportimage;
	private TextView reporttext;
	private LinearLayout usercenter;
	private ImageView userimage;
	private TextView usertext;
	private TextView chatUnreadText;
	private RelativeLayout onlinemarketing;
	private ImageView marketimage;
	private TextView markettext;
	private ImageView versionCloseBtn;
	private VersionResultModel version;
	private Button versionConfirmBtn;
	private ProgressBar versionProgress;
	private RelativeLayout versionLayout;
	private TextView versionText;
	private DownloadManagerUtil downloadManagerUtil;
	long downloadId = 0L;
	private boolean updating = false;
	private View mainTabLivePush, mainTabVoip;
	private FragmentEnquiry mFragmentEnquiry;
	private FragmentMain mFragmentMain;
	private FragmentReport mFragmentReport;
	private FragmentVoip mFragmentVoip;
	private FragmentChat mFragmentChat;
	private LiveListFragment mFragmentLivePush;
	private long firstTime = 0;
	private ConnectionChangeReceiver myReceiver;

	private String point;
	private boolean videoEnable;// 视频开启

	private String isPush = null;
	public String name;
	private View extendTabBg;// 工作台
	private View discovery;
	private FileDownloadListener downloadListener;

	private boolean isconect = true;

	private Logger logger = Logger.getLogger(MainActivity.class);
	private IMService imService;
	private IMServiceConnector imServiceConnector = new IMServiceConnector() {
		@Override
		public void onServiceDisconnected() {
			logger.e("login#onServiceDisconnected");
		}

		@Override
		public void onIMServiceConnected() {
			logger.e("login#onIMServiceConnected");
			imService = imServiceConnector.getIMService();
			try {
				if (imService != null) {
					loginIm();// 连接im
				}
			} catch (Exception e) {
				logger.w("loadIdentity failed");
			}
		}
	};
	private String typevodice = "";// 推送跳转类型
	private boolean noImUser = false;// 没有Im账号
	private int sessionType = 1;

	private int eventId = 0, roomId, toId, appid;
	private boolean isMe = false;


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void setIsPushInit(){
		SharedPreferences sharedPreferences = getSharedPreferences("setting",
				Context.MODE_PRIVATE);
		boolean ispush = sharedPreferences.getBoolean("ispush", true);
		SharedPreferences.Editor editor = sharedPreferences.edit();// 获取编辑器
		editor.putBoolean("ispush", ispush);
		editor.apply();// 提交修改
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		layoutid = R.layout.activity_main;
		super.onCreate(savedInstanceState);

		SystemConfigSp.instance().init(getApplicationContext());
		SystemConfigSp.instance().setStrConfig(SystemConfigSp.SysCfgDimension.LOGINSERVER,
				StringUtil.BASE + "msg_server");
		SystemConfigSp.instance().setStrConfig(SystemConfigSp.SysCfgDimension.UPLOAD_IMG_SERVER,
				StringUtil.BASE + "chatupload");
		SystemConfigSp.instance().setStrConfig(SystemConfigSp.SysCfgDimension.UPLOAD_FILE_SERVER,
				StringUtil.BASE + "chatupload");
		SystemConfigSp.instance().setStrConfig(SystemConfigSp.SysCfgDimension.MSFSSERVER,
				StringUtil.BASE + "chatupload");
		SystemConfigSp.instance().setStrConfig(SystemConfigSp.SysCfgDimension.UPLOAD_SLICE_FILE_START_SERVER,
				"https://filestore1.vendor.example/fileServer/startUploadSlice");
		SystemConfigSp.instance().setStrConfig(SystemConfigSp.SysCfgDimension.UPLOAD_SLICE_FILE_SERVER,
				"https://filestore1.vendor.example/fileServer/uploadSlice");
		SystemConfigSp.instance().setStrConfig(SystemConfigSp.SysCfgDimension.UPLOAD_SLICE_FILE_DONE_SERVER,
				"https://filestore1.vendor.example/fileServer/doneUploadSlice");
		imServiceConnector.connect(this);
		// 注册该页面监听事件
		EventBus.getDefault().register(this);
		setIsPushInit();
		/** 下载管理工具类 */
		downloadManagerUtil=new DownloadManagerUtil(this);
		preferences = getSharedPreferences(SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(StringUtil.ACTION_FINISH)) {
					MainActivity.this.finish();// 关闭基类退出
				}
			}
		};

		IntentFilter intentFilter = new IntentFilter();// 创建IntentFilter对象
		// 注册广播，用于接收关闭界面的命令
		intentFilter.addAction(StringUtil.ACTION_FINISH);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(broadcastReceiver, intentFilter);
		}

		// 主页面
		mFragmentMain = new FragmentMain();
		mFragmentEnquiry = new FragmentEnquiry();
		mFragmentVoip = new FragmentVoip();
		mFragmentChat = new FragmentChat();
		mFragmentReport = new FragmentReport();
		mFragmentLivePush = new LiveListFragment();

		Object value;
		long cid = -1;
		if (null != cache && (value = cache.getAsObject("cacheKeyCid")) instanceof Long) {
			cid = (long) value;
		}

		Bundle bundle = new Bundle();
		bundle.putLong("cid", cid);
		mFragmentLivePush.setArguments(bundle);

		mainpage = findViewById(R.id.mainpage);
		mainpageimage = findViewById(R.id.mainpageimage);
		mainpagetext = findViewById(R.id.mainpagetext);
		enquirycenter = findViewById(R.id.enquirycenter);
		enquiryimage = findViewById(R.id.enquiryimage);
		enquirytext = findViewById(R.id.enquirytext);
		spreadreport = findViewById(R.id.spreadreport);
		reportimage = findViewById(R.id.reportimage);
		reporttext = findViewById(R.id.reporttext);
		usercenter = findViewById(R.id.usercenter);
		userimage = findViewById(R.id.userimage);
		usertext = findViewById(R.id.usertext);
		onlinemarketing = findViewById(R.id.onlinemarketing);
		marketimage = findViewById(R.id.marketimage);
		markettext = findViewById(R.id.markettext);
		versionLayout = findViewById(R.id.main_version_layout);
		versionText = findViewById(R.id.new_version_text);
		versionProgress = findViewById(R.id.progress);
		versionConfirmBtn = findViewById(R.id.new_version_btn);
		versionConfirmBtn.setOnClickListener(this);
		versionCloseBtn = findViewById(R.id.new_version_close_btn);
		versionCloseBtn.setOnClickListener(this);
		enquiryUnreadText = findViewById(R.id.enquiryUnread);
		chatUnreadText = findViewById(R.id.chatUnread);


		Intent intent = getIntent();

		extendTabBg = findViewById(R.id.extend_main_tab);
		extendTabBg.setAlpha(0);
		extendTabBg.setOnClickListener(this);
		mainTabVoip = findViewById(R.id.voip_tab);
		mainTabLivePush = findViewById(R.id.live_push_tab);
		discovery = findViewById(R.id.discovery);
		discovery.setOnClickListener(this);

		mainTabVoip.setOnClickListener(view -> {

          if (!checkViopStatus()){
			return;
		}
			extendTabBg.setVisibility(View.GONE);

			mainTabVoip.setActivated(true);
			mainTabLivePush.setActivated(false);
			discovery.setActivated(true);


			// 重置
			mainpageimage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.mainpageunselect));
			mainpagetext.setTextColor(getResources().getColor(R.color.textblack));
			enquiryimage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.enquiryunselect));
			enquirytext.setTextColor(getResources().getColor(R.color.textblack));
			reportimage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.reportunselect));
			reporttext.setTextColor(getResources().getColor(R.color.textblack));
			marketimage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.tab_icon_message));
			markettext.setTextColor(getResources().getColor(R.color.textblack));

			// 事务处理
			FragmentTransaction transaction5 = getFragmentManager().beginTransaction();
			if (mFragmentMain.isAdded()) {
				transaction5.hide(mFragmentMain);
			}

			if (mFragmentEnquiry.isAdded()) {
				transaction5.hide(mFragmentEnquiry);
			}

			if (mFragmentReport.isAdded()) {
				transaction5.hide(mFragmentReport);
			}

			if (mFragmentChat.isAdded()) {
				transaction5.hide(mFragmentChat);
			}

			if (mFragmentLivePush.isAdded()) {
				transaction5.hide(mFragmentLivePush);
			}

			if (!mFragmentVoip.isAdded()) {
				transaction5.add(R.id.fragmentlinearlayout, mFragmentVoip);
			} else {
				transaction5.show(mFragmentVoip);
			}
			transaction5.commitAllowingStateLoss();
		});

		mainTabLivePush.setOnClickListener(view -> {
			extendTabBg.setVisibility(View.GONE);

			mainTabVoip.setActivated(false);
			mainTabLivePush.setActivated(true);
			discovery.setActivated(true);


			//还原样式
			mainpageimage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.mainpageunselect));
			mainpagetext.setTextColor(getResources().getColor(R.color.textblack));
			enquiryimage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.enquiryunselect));
			enquirytext.setTextColor(getResources().getColor(R.color.textblack));
			reportimage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.reportunselect));
			reporttext.setTextColor(getResources().getColor(R.color.textblack));
			marketimage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.tab_icon_message));
			markettext.setTextColor(getResources().getColor(R.color.textblack));

			// 事务处理
			FragmentTransaction transaction5 = getFragmentManager().beginTransaction();
			if (mFragmentMain.isAdded()) {
				transaction5.hide(mFragmentMain);
			}

			if (mFragmentEnquiry.isAdded()) {
				transaction5.hide(mFragmentEnquiry);
			}

			if (mFragmentReport.isAdded()) {
				transaction5.hide(mFragmentReport);
			}

			if (mFragmentChat.isAdded()) {
				transaction5.hide(mFragmentChat);
			}

			if (mFragmentVoip.isAdded()) {
				transaction5.hide(mFragmentVoip);
			}

			if (!mFragmentLivePush.isAdded()) {
				transaction5.add(R.id.fragmentlinearlayout, mFragmentLivePush);
			} else {
				transaction5.show(mFragmentLivePush);
			}
			transaction5.commitAllowingStateLoss();
		});

		// 处理推送带来的通话或消息参数
		if (intent.hasExtra("typevodice")) {
			typevodice = intent.getStringExtra("typevodice");
			if (typevodice.equals("typevodice")) {
				isMe = intent.getBooleanExtra("isme", false);
				toId = intent.getIntExtra("toid", 0);
				eventId = intent.getIntExtra("eventId", 0);
				roomId = intent.getIntExtra("roomId", 0);
				sessionType = intent.getIntExtra("sessiontype", 1);
				name = intent.getStringExtra("name");
				videoEnable = intent.getBooleanExtra("videoEnable", false);
				appid = intent.getIntExtra("appid", 0);

			} else if (typevodice.equals("typetext")) {

				toId = intent.getIntExtra("toid", 0);
				eventId = intent.getIntExtra("eventId", 0);
				name = intent.getStringExtra("name");
				appid = intent.getIntExtra("appid", 0);

			}
		}

		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		// 推送过来的跳转
		if (intent.getStringExtra("isPush") != null) {
			if (intent.getStringExtra("isPush").equals("isPush")) {
				if (!Utils.isFastDoubleClick()){ // 防多次点击
					boolean restricted = false;
					try {
						if (cache.getAsString("USERINFO") != null) {
							JSONObject o = new JSONObject(cache.getAsString("USERINFO"));
							if (o.has("role")) {
								if ("制作员".equals( o.getString("role"))){
									Toast.makeText(MainActivity.this,
											"抱歉，您没有查看询盘的权限", Toast.LENGTH_SHORT)
											.show();
									restricted = true;
								}
							}
						}
					} catch (JSONException e) {
						LogUtil.i(TAG, e.getMessage());
					}
					if (restricted) {
						fragmentTransaction.add(R.id.fragmentlinearlayout, mFragmentMain);
					} else {
				// 处理展示询盘
					discovery.setActivated(false);
					mainTabVoip.setActivated(false);
					mainTabLivePush.setActivated(false);


					//切换底部tab颜色
					mainpageimage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.mainpageunselect));
					mainpagetext.setTextColor(getResources().getColor(R.color.textblack));
					enquiryimage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.enquiryselect));
					enquirytext.setTextColor(getResources().getColor(R.color.mainlinecolor));
					reportimage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.reportunselect));
					reporttext.setTextColor(getResources().getColor(R.color.textblack));
					userimage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.tab_voip));
					usertext.setTextColor(getResources().getColor(R.color.textblack));
					marketimage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.tab_icon_message));
					markettext.setTextColor(getResources().getColor(R.color.textblack));

					// 事务处理
					FragmentTransaction transaction0 = getFragmentManager().beginTransaction();
					if (mFragmentMain.isAdded()) {
						transaction0.hide(mFragmentMain);
					}
					if (mFragmentVoip.isAdded()) {
						transaction0.hide(mFragmentVoip);
					}
					if (mFragmentChat.isAdded()) {
						transaction0.hide(mFragmentChat);
					}
					if (mFragmentReport.isAdded()) {
						transaction0.hide(mFragmentReport);
					}
					if (mFragmentLivePush.isAdded()) {
						fragmentTransaction.hide(mFragmentLivePush);
					}

					if (!mFragmentEnquiry.isAdded()) {
						transaction0.add(R.id.fragmentlinearlayout, mFragmentEnquiry);
					} else {
						transaction0.show(mFragmentEnquiry);
					}
					transaction0.commitAllowingStateLoss();
					}
				}

				isPush = intent.getStringExtra("isPush");
			}
			else {
				// 加载fragment
				fragmentTransaction.add(R.id.fragmentlinearlayout, mFragmentMain);
			}
		}

		else {
			// 加载fragment
			fragmentTransaction.add(R.id.fragmentlinearlayout, mFragmentMain);

		}
		fragmentTransaction.commitAllowingStateLoss();

		mainpage.setOnClickListener(v -> {

			if (Utils.isFastDoubleClick())
				return;

			discovery.setActivated(false);
			mainTabVoip.setActivated(false);
			mainTabLivePush.setActivated(false);


			//切换底部tab颜色
			mainpageimage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.mainpageselect));
			mainpagetext.setTextColor(getResources().getColor(R.color.mainlinecolor));
			enquiryimage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.enquiryunselect));
			enquirytext.setTextColor(getResources().getColor(R.color.textblack));
			reportimage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.reportunselect));
			reporttext.setTextColor(getResources().getColor(R.color.textblack));
			userimage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.tab_voip));
			usertext.setTextColor(getResources().getColor(R.color.textblack));
			marketimage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.tab_icon_message));
			markettext.setTextColor(getResources().getColor(R.color.textblack));

			// 事务处理
			FragmentTransaction transaction1 = getFragmentManager().beginTransaction();
			if (mFragmentEnquiry.isAdded()) {
				transaction1.hide(mFragmentEnquiry);
			}
			if (mFragmentVoip.isAdded()) {
				transaction1.hide(mFragmentVoip);
			}
			if (mFragmentChat.isAdded()) {
				transaction1.hide(mFragmentChat);
			}
			if (mFragmentReport.isAdded()) {
				transaction1.hide(mFragmentReport);
			}
			if (mFragmentLivePush.isAdded()) {
				transaction1.hide(mFragmentLivePush);
			}

			if (!mFragmentMain.isAdded()) {
				transaction1.add(R.id.fragmentlinearlayout, mFragmentMain);
			} else {
				transaction1.show(mFragmentMain);
			}
			transaction1.commitAllowingStateLoss();
		});
		enquirycenter.setOnClickListener(v -> {
			if (Utils.isFastDoubleClick())
				return;

			try {
				if (cache.getAsString("USERINFO") != null) {
					JSONObject o = new JSONObject(cache.getAsString("USERINFO"));
					if (o.has("role")) {
						if ("制作员".equals( o.getString("role"))){
							Toast.makeText(MainActivity.this,
									"抱歉，您没有查看询盘的权限", Toast.LENGTH_SHORT)
									.show();
							return;
						}
					}
				}
			} catch (JSONException e) {
				LogUtil.i(TAG, e.getMessage());
			}


			// 处理展示询盘
			discovery.setActivated(false);
			mainTabVoip.setActivated(false);
			mainTabLivePush.setActivated(false);


			//切换底部tab颜色
			mainpageimage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.mainpageunselect));
			mainpagetext.setTextColor(getResources().getColor(R.color.textblack));
			enquiryimage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.enquiryselect));
			enquirytext.setTextColor(getResources().getColor(R.color.mainlinecolor));
			reportimage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.reportunselect));
			reporttext.setTextColor(getResources().getColor(R.color.textblack));
			userimage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.tab_voip));
			usertext.setTextColor(getResources().getColor(R.color.textblack));
			marketimage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.tab_icon_message));
			markettext.setTextColor(getResources().getColor(R.color.textblack));

			// 事务处理
			FragmentTransaction transaction1 = getFragmentManager().beginTransaction();
			if (mFragmentMain.isAdded()) {
				transaction1.hide(mFragmentMain);
			}
			if (mFragmentVoip.isAdded()) {
				transaction1.hide(mFragmentVoip);
			}
			if (mFragmentChat.isAdded()) {
				transaction1.hide(mFragmentChat);
			}
			if (mFragmentReport.isAdded()) {
				transaction1.hide(mFragmentReport);
			}
			if (mFragmentLivePush.isAdded()) {
				transaction1.hide(mFragmentLivePush);
			}

			if (!mFragmentEnquiry.isAdded()) {
				transaction1.add(R.id.fragmentlinearlayout, mFragmentEnquiry);
			} else if (!mFragmentEnquiry.isVisible()) {
				transaction1.show(mFragmentEnquiry);
			}
			transaction1.commitAllowingStateLoss();
		});
		spreadreport.setOnClickListener(v -> {
			if (Utils.isFastDoubleClick())
				return;

			discovery.setActivated(false);
			mainTabVoip.setActivated(false);
			mainTabLivePush.setActivated(false);


			//切换底部tab颜色
			mainpageimage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.mainpageunselect));
			mainpagetext.setTextColor(getResources().getColor(R.color.textblack));
			enquiryimage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.enquiryunselect));
			enquirytext.setTextColor(getResources().getColor(R.color.textblack));
			reportimage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.reportselect));
			reporttext.setTextColor(getResources().getColor(R.color.mainlinecolor));
			userimage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.tab_voip));
			usertext.setTextColor(getResources().getColor(R.color.textblack));
			marketimage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.tab_icon_message));
			markettext.setTextColor(getResources().getColor(R.color.textblack));

			FragmentTransaction transaction2 = getFragmentManager().beginTransaction();
			if (mFragmentMain.isAdded()) {
				transaction2.hide(mFragmentMain);
			}
			if (mFragmentEnquiry.isAdded()) {
				transaction2.hide(mFragmentEnquiry);
			}
			if (mFragmentVoip.isAdded()) {
				transaction2.hide(mFragmentVoip);
			}
			if (mFragmentChat.isAdded()) {
				transaction2.hide(mFragmentChat);
			}
			if (mFragmentLivePush.isAdded()) {
				transaction2.hide(mFragmentLivePush);
			}
			if (!mFragmentReport.isAdded()) {
				transaction2.add(R.id.fragmentlinearlayout, mFragmentReport);
			} else {
				transaction2.show(mFragmentReport);
			}
			transaction2.commitAllowingStateLoss();
		});
		usercenter.setOnClickListener(v -> {
			if (Utils.isFastDoubleClick())
				return;
			if (!checkViopStatus()){
				return;
			}

			discovery.setActivated(false);
			mainTabVoip.setActivated(false);
			mainTabLivePush.setActivated(false);


			//切换底部tab颜色
			mainpageimage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.mainpageunselect));
			mainpagetext.setTextColor(getResources().getColor(R.color.textblack));
			enquiryimage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.enquiryunselect));
			enquirytext.setTextColor(getResources().getColor(R.color.textblack));
			reportimage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.reportunselect));
			reporttext.setTextColor(getResources().getColor(R.color.textblack));
			userimage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.tab_voip_s));
			usertext.setTextColor(getResources().getColor(R.color.mainlinecolor));
			marketimage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.tab_icon_message));
			markettext.setTextColor(getResources().getColor(R.color.textblack));

			// 事务处理
			FragmentTransaction transaction5 = getFragmentManager().beginTransaction();
			if (mFragmentMain.isAdded()) {
				transaction5.hide(mFragmentMain);
			}
			if (mFragmentEnquiry.isAdded()) {
				transaction5.hide(mFragmentEnquiry);
			}
			if (mFragmentReport.isAdded()) {
				transaction5.hide(mFragmentReport);
			}
			if (mFragmentChat.isAdded()) {
				transaction5.hide(mFragmentChat);
			}
			if (mFragmentLivePush.isAdded()) {
				transaction5.hide(mFragmentLivePush);
			}
			if (!mFragmentVoip.isAdded()) {
				transaction5.add(R.id.fragmentlinearlayout, mFragmentVoip);
			} else {
				transaction5.show(mFragmentVoip);
			}
			transaction5.commitAllowingStateLoss();
		});
		onlinemarketing.setOnClickListener(v -> {
			if (Utils.isFastDoubleClick())
				return;


			try {
				if (cache.getAsString("USERINFO") != null) {
					JSONObject o = new JSONObject(cache.getAsString("USERINFO"));
					if (o.has("role")) {
						if ("制作员".equals( o.getString("role"))){
							Toast.makeText(MainActivity.this,
									"抱歉，您没有查看询盘的权限", Toast.LENGTH_SHORT)
									.show();
							return;
						}
					}
				}
			} catch (JSONException e) {
				LogUtil.i(TAG, e.getMessage());
			}


			discovery.setActivated(false);
			mainTabVoip.setActivated(false);
			mainTabLivePush.setActivated(false);


			//切换底部tab颜色
			mainpageimage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.mainpageunselect));
			mainpagetext.setTextColor(getResources().getColor(R.color.textblack));
			enquiryimage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.enquiryunselect));
			enquirytext.setTextColor(getResources().getColor(R.color.textblack));
			reportimage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.reportunselect));
			reporttext.setTextColor(getResources().getColor(R.color.textblack));
			userimage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.tab_voip));
			usertext.setTextColor(getResources().getColor(R.color.textblack));
			marketimage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.tab_icon_message_select));
			markettext.setTextColor(getResources().getColor(R.color.mainlinecolor));

			// 事务处理
			FragmentTransaction fragmentTransaction3 = getFragmentManager().beginTransaction();
			if (mFragmentMain.isAdded()) {
				fragmentTransaction3.hide(mFragmentMain);
			}

			if (mFragmentEnquiry.isAdded()) {
				fragmentTransaction3.hide(mFragmentEnquiry);
			}
			if (mFragmentReport.isAdded()) {
				fragmentTransaction3.hide(mFragmentReport);
			}
			if (mFragmentVoip.isAdded()) {
				fragmentTransaction3.hide(mFragmentVoip);
			}
			if (mFragmentLivePush.isAdded()) {
				fragmentTransaction3.hide(mFragmentLivePush);
			}

			if (!mFragmentChat.isAdded()) {
				fragmentTransaction3.add(R.id.fragmentlinearlayout, mFragmentChat);
			} else {
				fragmentTransaction3.show(mFragmentChat);
			}
			fragmentTransaction3.commitAllowingStateLoss();
		});
		// 延迟打开聊天列表页
		if (intent.getBooleanExtra("IMNOTIFY", false)) {
			new FinishRefresh().execute();
		}
		// 版本检查逻辑
		checkVersion();
		getEnquiryUnread();
		//上传当前设备token
		uploadDeviceInfo(cache.getAsString(ParentActivity.USERTOKEN));

		canipPhone();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED){
				if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.POST_NOTIFICATIONS)){
					PermissionUtil.requestPermissions(this, 536, new String[]{Manifest.permission.POST_NOTIFICATIONS});
				}else {
					if (!SharePreferencesUtil.getInstance().getBooleanValue("alreadyRequestedNotify")){
						SharePreferencesUtil.getInstance().savaKeyValue("alreadyRequestedNotify",true);
						PermissionUtil.requestPermissions(this, 536, new String[]{Manifest.permission.POST_NOTIFICATIONS});
					}
				}
			}
		}
	}


	private void pushJumpEchat() {
		logger.e("typevodice:  " + typevodice + "  "+appid);
		if(!TextUtils.isEmpty(typevodice)) {
			if(typevodice.equals("typevodice")){
				if(10003==appid) {
					ChatSingleActivity.openActivity(MainActivity.this, videoEnable, 10003, eventId, roomId, sessionType, toId, false, name);
				}

			} else if(typevodice.equals("typetext")){
				if(10003==appid) {
					logger.e("PushMessageReceiver  "+toId+" "+eventId+"  "+name);
					Intent intent = new Intent(this, EChatActivity.class);
					intent.putExtra("chat_session_key", "1_" + toId + "_" + eventId);
					intent.putExtra("PeerId", String.valueOf(toId));
					intent.putExtra("Eventid", String.valueOf(eventId));
					intent.putExtra("EMAIL", name);
					intent.putExtra("NoReadNum", 1);
					intent.putExtra("Shieldstatus","0");
					intent.putExtra("isfrompush", true);
					startActivity(intent);
				}
			}
		}
	}

	private void pushJumpMessenger() {
		logger.e("typevodice:  " + typevodice + "  "+appid);
		if(!TextUtils.isEmpty(typevodice)) {
			if (typevodice.equals("typetext")) {
				if (10006 == appid) {
					//打开即时聊天
					Intent chatIntent = new Intent(this, MessengerChatActivity.class);
					chatIntent.putExtra("chat_session_key", "1_" + toId + "_" + eventId);
					chatIntent.putExtra("PeerId", String.valueOf(toId));
					chatIntent.putExtra("Eventid", String.valueOf(eventId));
					chatIntent.putExtra("EMAIL", name);
					chatIntent.putExtra("NoReadNum", 1);
					chatIntent.putExtra("isfrompush", true);
					chatIntent.putExtra("flag", 10006);
					chatIntent.putExtra("markId", FragmentChat.Mark.NO_MARK.mark);
					startActivity(chatIntent);
				}
			}
		}
	}


	private void registerReceiver(){
		IntentFilter intentFilter = new IntentFilter(
				"android.net.conn.CONNECTIVITY_CHANGE");
		myReceiver = new ConnectionChangeReceiver(){
			@Override
			public void noConnection() {
				super.noConnection();
				isconect = false;
			}

			@Override
			public void isConnection() {
				super.isConnection();
				if (!isconect){
					loginIm();//连接im
					isconect =true;
				}
			}
		};
		registerReceiver(myReceiver, intentFilter);
	}
	private void unregisterReceiver(){
		if (myReceiver != null){
			unregisterReceiver(myReceiver);
		}
	}

	private boolean checkViopStatus() {

		if ("2".equals(SharePreferencesUtil.getInstance().getStringValue(StringUtil.canipphone))){
			return true;
		}
		Intent intent = new Intent(MainActivity.this,
				VoipSettingDialogActivity.class);
		startActivity(intent);
		return false;
	}

	private void canipPhone() {

		MyJsonObjectRequest  myJsonObjectRequest = new MyJsonObjectRequest((StringUtil.TELLINFO + "&token="
				+ cache.getAsString(ParentActivity.USERTOKEN)),new Response.Listener<JSONObject>(){
			//解析返回的数据
			@Override
			public void onResponse(JSONObject response) {
				try {
					int res = response.getInt("result");
					if (res == 0) {
						JSONObject object = response.getJSONObject("data");
						String telstate = object.getString("telstate");
						SharePreferencesUtil.getInstance().savaKeyValue(StringUtil.canipphone,telstate);
					} else {
						showToast( response.getString("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		},new Response.ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});
		HelperVolley.getInstance().getRequestQueue().add(myJsonObjectRequest);
	}

	public static void uploadDeviceInfo(String token) {
		int devicebrand = 0;  //0未知  1华为 2小米
		if (StringUtil.PUSH_CHANNEL_HUAWEI==StringUtil.getPushChannel()){
			devicebrand=1;
		}
		if (StringUtil.PUSH_CHANNEL_XIAOMI==StringUtil.getPushChannel()){
			devicebrand=2;
			LogUtil.i("MainActivity", MiPushClient.getRegId(CustomApplication.mContext));
		}
		MyJsonObjectRequest  myJsonObjectRequest = new MyJsonObjectRequest((StringUtil.DEVICE_INFO_URL + "&token="
				+ token+ "&devicebrand="+devicebrand + "&devicetoken="+StringUtil.getDeviceToken()),null,null);
		LogUtil.e("22222", StringUtil.DEVICE_INFO_URL
				+ "&devicebrand="+devicebrand + "&devicetoken="+StringUtil.getDeviceToken());
		HelperVolley.getInstance().getRequestQueue().add(myJsonObjectRequest);
	}

	/**
	 * 检查版本更新
	 */
	private void checkVersion() {
		String url = StringUtil.VERSION_CHECK_URL
				+ "&token="
				+ cache.getAsString(ParentActivity.USERTOKEN);
		/** 接口关联对象的赋值、回调函数的重写、定义接口请求的方式 */
		MyJsonObjectRequest  myJsonObjectRequest = new MyJsonObjectRequest(Request.Method.POST,url,response -> {
			version = JsonUtil.convertJsonToObj(response, VersionResultModel.class);
			if (null != version && version.getResult() == 0) {
				try {
					getPackageManager().getPackageInfo(getPackageName(), 0);
					if(StringUtil.hasNewVersion(CustomApplication.mContext,version.getData().getVersion())) {
						if (!TextUtils.isEmpty(version.getData().getContent())) {
							versionText.setText(Html.fromHtml(version.getData().getContent().replaceAll("\t", "")));
						}
						if (version.getData().getMustupdate()==1){
							versionCloseBtn.setVisibility(View.GONE);
						}
						versionLayout.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					LogUtil.i(TAG, e.getMessage());
				}
			}
		}, error -> {

		});
		HelperVolley.getInstance().getRequestQueue().add(myJsonObjectRequest);
		myJsonObjectRequest.setTag("Enquirydown");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 优先拦截，屏蔽下载过程中可返回等操作
			if (updating) {
				return true;
			}

			// 处理强更版本
			if (versionLayout.getVisibility() == View.VISIBLE) {
				if (version != null){
					if (version.getData().getMustupdate()!=1) {
						versionLayout.setVisibility(View.GONE);
						return true;
					}
				}
			}

			// 处理键盘，聊天或询盘
			if (getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED) {
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				return true;
			}
			if (mFragmentEnquiry.isVisible() && mFragmentEnquiry.showRealView()) {
				return true;
			}

			// 工作台
			if (extendTabBg.getVisibility() == View.VISIBLE) {
				showExtendTabBG(false);
				return true;
			}

			// 当前页双击退出
			long secondTime = System.currentTimeMillis();
			if (secondTime - firstTime > CLICKTIME) {
				Toast.makeText(this, getResources().getString(R.string.quitwarn), Toast.LENGTH_SHORT).show();
				firstTime = secondTime;
				return true;
			} else {
				IMLoginManager.instance().setKickout(false);//IM点击退出为否
				IMLoginManager.instance().logOut();//Im实际退出代码
				ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
				List<ActivityManager.RunningAppProcessInfo> appProcessInfos = manager.getRunningAppProcesses();
				for (ActivityManager.RunningAppProcessInfo processInfo : appProcessInfos) {
					if ("com.obtania.maoyt:push".equals(processInfo.processName)) {//推送进程
						android.os.Process.killProcess(processInfo.pid);
						finish();// 关闭基类退出
					}
				}
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStop() {
		LogUtil.i(TAG, "~~~~~~~~~~~~~~~~~~~~~~~~~~~~MainActivity onStop");
		super.onStop();
		System.gc();
	}

	@Override
	protected void onPause() {
		LogUtil.i(TAG, "~~~~~~~~~~~~~~~~~~~~~~~~~~~~MainActivity onPause");
		super.onPause();
		System.gc();
	}

	@Override
	protected void onDestroy() {
		LogUtil.i(TAG, "~~~~~~~~~~~~~~~~~~~~~~~~~~~~MainActivity onDestroy");
		super.onDestroy();
		unregisterReceiver(broadcastReceiver);// 反注册
		unregisterReceiver();
		System.gc();
		imServiceConnector.disconnect(this);// 毁掉移除
		EventBus.getDefault().unregister(this);// 注销事件
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (myReceiver == null){
			registerReceiver();
		}
		LogUtil.i(TAG, ":onResume");
		Boolean quit = preferences.getBoolean("QUIT", false);
		if (quit) {// 退出登录
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("QUIT", false);
			editor.apply();
			finish();
			startActivity(new Intent(MainActivity.this, LoginActivity.class));
		}

		int index = preferences.getInt("index", -1);
		if(index == 1) {
			enquirycenter.performClick();
			preferences.edit().remove("index").commit();
		} else if(index == 2){
			onlinemarketing.performClick();
			preferences.edit().remove("index").commit();
		}

		queryPoint();
		// 断线的情况下回来再次登录
		if (CustomApplication.ecerimisbreak && imService != null) {
			if (cache.getAsString("USERTOKEN") != null) {
				loginIm();
			}
		}
	}

	/**
	 * 查询积分
	 */
	private void queryPoint() {
		if (!cache.hasKey(ParentActivity.USERTOKEN)) {
			return;
		}

		String uri = StringUtil.POINT_INFO_URL + "&token="
				+ cache.getAsString(ParentActivity.USERTOKEN);

		MyJsonObjectRequest  myJsonObjectRequest = new MyJsonObjectRequest(Request.Method.POST, uri, response -> {
			LogUtil.i(TAG, response.toString());
			try {
				if (response.has("result") && response.getInt("result") == 0) {
					JSONObject object = response.getJSONObject("data");
					point = object.getString("leftpoints");
					int points;
					try {
						points = (int) Double.parseDouble(point);
					} catch (Exception e) {
						e.printStackTrace();
						points = 0;
					}

					preferences.edit().putInt(StringUtil.SP_Point, points).commit();
					if (mFragmentMain.isVisible())
						mFragmentMain.setPointView();
				}
			} catch (Exception e) {
				LogUtil.i(TAG, e.getMessage());
			}
		}, error -> {
		});
		HelperVolley.getInstance().getRequestQueue().add(myJsonObjectRequest);
		myJsonObjectRequest.setTag("companyPoint");
	}

	// 展示离线消息
	public void setTotalNum(int totalnum) {
		cache.put("MESSENGERBOX",String.valueOf(totalnum));
		if (totalnum != 0) {
			chatUnreadText.setVisibility(View.VISIBLE);
		} else {
			chatUnreadText.setVisibility(View.GONE);
		}
	}

	/**
	 * 设置询盘未读数
	 *
	 * @param show
	 */
	public void setEnquiryUnread(boolean show) {
		if (show) {
			enquiryUnreadText.setVisibility(View.VISIBLE);
		} else {
			enquiryUnreadText.setVisibility(View.GONE);
		}
	}

	private void setEnquiryUnread(int unread) {
		if (unread > 0) {
			enquiryUnreadText.setVisibility(View.VISIBLE);
		} else {
			enquiryUnreadText.setVisibility(View.GONE);
		}
	}

	private void showExtendTabBG(boolean open) {
		//防止旧动画执行完成，关闭tab;
		extendTabBg.animate().cancel();
		extendTabBg.setVisibility(View.VISIBLE);
		extendTabBg.animate().alpha(open ? 1 : 0).setDuration(150).withEndAction(() -> {
			if (!open) {
				extendTabBg.setVisibility(View.GONE);
			}
		}).start();
	}

	/**
	 * 适配类点击事件
	 * @param v view
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.discovery: {
				//显示工作台
				showExtendTabBG(true);
				break;
			}
			case R.id.extend_main_tab: {
				showExtendTabBG(false);
				break;
			}
			case R.id.jifen_layout: {
				startActivity(new Intent(this, BalanceActivity.class));
				break;
			}
			case R.id.new_version_close_btn: {
				versionLayout.setVisibility(View.GONE);
				break;
			}
			case R.id.new_version_btn://立即更新
			{
				updating = true;
				String url = version.getData().getDownurl();
				versionConfirmBtn.setVisibility(View.INVISIBLE);
				versionProgress.setVisibility(View.VISIBLE);
				versionProgress.setProgress(0);
				versionCloseBtn.setVisibility(View.INVISIBLE);
				// 开启下载
				String filename = "maoyt.apk";
				String target = FileDownloadUtils.getDefaultSaveRootPath() + File.separator + "maoyt_save" + File.separator + filename;
				String root = FileDownloadUtils.getDefaultSaveRootPath() + File.separator;
				File file = new File(target);
				if (file.exists()) {
					file.delete();
				}

				FileDownloader.setup(this);

				FileDownloader.getImpl().create(url).setPath(target, false).setCallbackProgressTimes(300).setMinIntervalUpdateSpeed(400)
						.setListener(new FileDownloadSampleListener() {
							@Override
							protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
								super.pending(task, soFarBytes, totalBytes);
							}

							@Override
							protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
								versionProgress.post(() -> {
									int progress = (int) (((float) soFarBytes / (float) totalBytes) * 100);
									versionProgress.setIndeterminate(progress < 0);
									versionProgress.setProgress(progress);
								});
							}

							@Override
							protected void blockComplete(BaseDownloadTask task) {
								super.blockComplete(task);
							}

							@Override
							protected void completed(BaseDownloadTask task) {
								versionProgress.post(() -> {
									updating = false;
									File apk = new File(task.getTargetFilePath());
									boolean install = matchesInstalledSignature(apk)
											&& StringUtil.installApp(MainActivity.this, apk);
									if (install) {
										finish();
									} else {
										Toast.makeText(MainActivity.this
												, "安装失败，请稍后再试", Toast.LENGTH_SHORT).show();
									}
								});
							}

							@Override
							protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
								super.paused(task, soFarBytes, totalBytes);
							}

							@Override
							protected void error(BaseDownloadTask task, Throwable e) {
								super.error(task, e);
								versionProgress.post(() -> {
									updating = false;
									versionProgress.setVisibility(View.GONE);
									versionConfirmBtn.setVisibility(View.VISIBLE);
									if (version.getData().getMustupdate() != 1) {
										versionCloseBtn.setVisibility(View.VISIBLE);
									}
									Toast.makeText(MainActivity.this
											, "下载失败，请稍后再试", Toast.LENGTH_SHORT).show();
								});
							}

							@Override
							protected void warn(BaseDownloadTask task) {
								super.warn(task);
							}
						}).start();
				Toast.makeText(this, "新版本开始下载", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	private boolean matchesInstalledSignature(File apk) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archive == null || !getPackageName().equals(archive.packageName) || archive.signatures == null
					|| archive.signatures.length == 0) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (Exception e) {
			LogUtil.i(TAG, e.getMessage());
			return false;
		}
	}

	/**
	 * 询盘数量
	 */
	private void getEnquiryUnread() {

		JsonObjectRequest  myJsonObjectRequest = new MyJsonObjectRequest((StringUtil.ENQUIRY_LIST_URL_1 + "&token="
				+ cache.getAsString(ParentActivity.USERTOKEN)),response -> {
			JSONObject object;
			try {
				int res = response.getInt("result");
				if (res == 0) {
					if (response.has("data")) {
						object = new JSONObject(response.get("data").toString());
						int unreadinquiry = object.has("inquirycount") ? object.getInt("inquirycount") : 0;
						int unreadpurchase = object.has("purchasecount")?object.getInt("purchasecount"):0;
						setEnquiryUnread(unreadinquiry+unreadpurchase);
					}
				}
			} catch (JSONException e) {
			}
		}, error -> {

		});
		myJsonObjectRequest.setTag("Enquiry");
		HelperVolley.getInstance().getRequestQueue().add(myJsonObjectRequest);
	}

	private class FinishRefresh extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(600);// 延迟后再切换页面
			} catch (InterruptedException e) {
				LogUtil.i(TAG, e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			onlinemarketing.performClick();// 触发在线营销点击事件，进入在线营销界面
		}
	}


	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		if("enquirycenter".equals(intent.getStringExtra("tag"))){
			enquirycenter.performClick();//询盘中心
		}else if(intent.getBooleanExtra("IMNOTIFY", false)) {
			new FinishRefresh().execute();
		}else if(intent.getBooleanExtra("voip", false)){
			usercenter.performClick();//通话记事
		}
		super.onNewIntent(intent);
	}

	private void loginIm() {
		String name = cache.getAsString("webiminfoName");
		String password = cache.getAsString("webiminfoPassword");
		if (imService == null) {
			Toast.makeText(MainActivity.this, "Im登录失败", Toast.LENGTH_SHORT).show();
		} else {
			imService.getLoginManager().login(name, password);
		}
	}

	public void onEventMainThread(ReconnectEvent event) {
		logger.e("ReconnectEvent " + event);
		switch (event) {
			case CONNECT_SERVER_FAIL:
				Toast.makeText(MainActivity.this, "登录失败，请稍后再试!", Toast.LENGTH_SHORT).show();
				break;
		}
	}

	public void onEventMainThread(LoginEvent loginEvent) {

		logger.e("LoginEvent " + loginEvent);
		switch (loginEvent) {
			case LOGIN_FB:
				loginFbMessenger();
				break;
			case LOCAL_LOGIN_SUCCESS:
			case LOGIN_OK:
				pushJumpEchat();
				uploadDevice(10003);
				break;
			case LOGINING:
				uploadDevice(10003);
				break;
			case LOGIN_INNER_FAILED:
			case LOGIN_AUTH_FAILED:
				onLoginFailure(loginEvent);
				return;
			case LOGIN_NO_USER:
				noImUser = true;// 没有即时通讯账户
				break;
			case FB_LOGIN_OK:
				uploadDevice(10006);
				pushJumpMessenger();
				break;
		}
	}

	// 登录失败的处理
	private void onLoginFailure(LoginEvent event) {
		LogUtil.e("login#onLoginError -> errorCode:%s", event.name());
	}

	/**
	 * 推送
	 *
	 * @param pushEvent
	 */
	public void onEventMainThread(PushEvent pushEvent) {
		logger.e("PushEvent " + pushEvent.getEvent());
		switch (pushEvent.getEvent()) {
			default:
				break;
		}
	}

	/**
	 * 未读
	 *
	 * @param event
	 */
	public void onEventMainThread(UnreadEvent event) {
		logger.e("UnreadEvent " + event.event);
		switch (event.event) {
			case SESSION_READED_UNREAD_MSG:
			case SESSION_READED_UNREAD_FB_MSG:
			case UNREAD_MSG_LIST_OK:
			case UNREAD_MSG_RECEIVED:
				showUnreadMessageCount();
				break;
		}
	}


	/**
	 * Socket
	 * @param event
	 */
	public void onEventMainThread(SocketEvent event) {
		logger.e("SocketEvent " + event);
		switch (event) {
			case MSG_SERVER_DISCONNECTED:
			case CONNECT_MSG_SERVER_FAILED:
				CustomApplication.ecerimisbreak = true;
				break;
			case LOGIN_OTHER:
				if (null != imService) {
					if (imService.getLoginManager().isKickout()) {
						imService = null;
						IMLoginManager.instance().setKickout(false);
						LogoutUtil.getInstance().showLogoutDialog("亲，您的账号已在异地强制登陆！", true);
					}
				}
				break;
			case CONNECT_MSG_SERVER_SUCCESS:
				CustomApplication.ecerimisbreak = false;
				break;
		}
	}

	public void onEventMainThread(PriorityEvent priorityEvent) {

		logger.e("PriorityEvent " + priorityEvent.event);
		switch (priorityEvent.event) {
			case MSG_RECEIVED_MESSAGE:
				MessageEntity entity = (MessageEntity) priorityEvent.object;
				ChatPush.PushNotify(entity,this);
				break;
		}
	}

	public void onEventMainThread(MessageEvent event) {
		MessageEvent.Event type = event.getEvent();
		switch (type) {
			case VIDEO_NOTICE_SUCESS:
				IMMessage.IMAudioVideoCall imAudioVideoCall = (IMMessage.IMAudioVideoCall) event.object;
				IMBaseDefine.AVCallStatus status = imAudioVideoCall.getStatus();
				IMBaseDefine.StreamType streamType = imAudioVideoCall.getStreamType();
				switch (status) {
					case REQUEST:
						// 来电
						boolean video = streamType == IMBaseDefine.StreamType.VIDEO;
						int sesstionType = imAudioVideoCall.getSessionType() == IMBaseDefine.SessionType.SESSION_TYPE_SINGLE ? 1 : 2;
						String name = "";
						logger.e("66666666" + imAudioVideoCall.getRoomId());
						callSingle(this, com.obtania.maoyt.webrtc.utils.Utils.wssUrl, String.valueOf(imAudioVideoCall.getRoomId())
								, video, imAudioVideoCall.getEventId(), sesstionType, imAudioVideoCall.getFromUserId(), name);

						break;
					case TIMEOUT:
					case CANCLE:
						ChatSingleActivity.clearAudioVideoNotify(getApplicationContext());
						break;
					}
				break;
		}
	}


	//注册飞聊登录
	private void loginFbMessenger() {
		imService.getLoginManager().loginFbServer();
	}

	private void uploadDevice(int appId) {
		int devicebrand = 4;
		if (StringUtil.PUSH_CHANNEL_HUAWEI == StringUtil.getPushChannel()) {
			devicebrand = 1;
		}
		if (StringUtil.PUSH_CHANNEL_XIAOMI == StringUtil.getPushChannel()) {
			devicebrand = 2;
		}
		String deviceToken = StringUtil.getDeviceToken();
		int type;
		if (4 == devicebrand) {
			if (null != cache.getAsString("ALIASUID")) {// 阿里推送
				deviceToken = cache.getAsString("ALIASUID");
				logger.e("jiguang ali " + deviceToken);
			}
			type = 3;
		} else {
			type = devicebrand;
		}
		if (!TextUtils.isEmpty(deviceToken)) {
			imService.getLoginManager().reqDeviceToken(deviceToken, IMBaseDefine.PushFlag.valueOf(type), appId);
		}

	}


	private void callSingle(Activity activity, String serviceUrl, String testRoomName, boolean videoEnable, int eventId, int chatSessionType, int id, String name) {
		if (TextUtils.isEmpty(serviceUrl)) {
			serviceUrl = com.obtania.maoyt.webrtc.utils.Utils.wssUrl;
		}
		ChatSingleActivity.openActivity(activity, videoEnable, 10003, eventId, Integer.parseInt(testRoomName)
				, chatSessionType, id, false, name);
	}


	private void saveUserInfoList(String jsonObj) {
		ArrayList<UserInfo> userInfos = new ArrayList<>();
		try {
			JSONArray jsonArray = new JSONArray(jsonObj);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject object = jsonArray.getJSONObject(i);
				UserInfo userInfo = JsonUtil.convertJsonToObj(object, UserInfo.class);
				userInfos.add(userInfo);
			}
			SaveUserInfoUtil.getInstance().saveUserInfoList(this, userInfos);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}


	private void showUnreadMessageCount() {
        if (null != imService) {
            // 获取所有未读消息
            int totalnumlong = imService.getUnReadMsgManager().getTotalUnreadCount(10003);
            int totalnumlong2 = imService.getUnReadMsgManager().getFbUnreadCount();
            setTotalNum(totalnumlong + totalnumlong2);
        } else {
            logger.e("totalnumlong=null");
        }
	}
}
