/*
 * Builds the settings screen: sound, do-not-disturb and push toggles, the app version, links to
 * the feedback, contact, account, guide, agreement and privacy pages, a filing-info dialog and a
 * quit entry. Toggle states load from the "setting" preferences, and each change is written back
 * there. The sound and do-not-disturb choices are also copied into "YTXSETTING" and, depending on
 * the push channel, passed to the JPush or Xiaomi push SDK. The screen closes itself when an
 * ACTION_FINISH broadcast arrives, or on resume when the "FULLQUIT" preferences hold QUIT as true.
 */
package com.obtania.maoyt.detailcontent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.jpush.android.api.JPushInterface;

import com.obtania.maoyt.CustomApplication;
import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.obtania.maoyt.ui.dailog.FilingInfoDialog;
import com.obtania.maoyt.util.LogUtil;
import com.obtania.maoyt.util.StringUtil;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.HashSet;
import java.util.Set;

/*
 * 设置activity
 * */
public class SettingActivity extends ParentActivity {
	private LinearLayout instructLayout;
	private ToggleButton shock;
	private ToggleButton light;
	private SharedPreferences preferences;
	private BroadcastReceiver broadcastReceiver;
	/**
	 * Second store, holding copies of the sound and do-not-disturb flags under "ytxsound" and
	 * "ytxnodisturb".
	 */
	private static final String SHAREDPREFERENCES_NAME0 = "YTXSETTING";
	/**
	 * Store checked on every resume for the QUIT flag.
	 */
	private static final String SHAREDPREFERENCES_NAME00 = "FULLQUIT";
	private SharedPreferences preferences0;
	private SharedPreferences preferences00;
	private TextView versionText;
	private RelativeLayout voiceLayout;
	private RelativeLayout nightLayout;
	/**
	 * Name of the main store, which holds the "sound", "silent" and "ispush" flags.
	 */
	public static final String SHAREDPREFERENCES_NAME = "setting";
	private TextView hintTv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		layoutid = R.layout.activity_setting;
		super.onCreate(savedInstanceState);
		preferences = this.getSharedPreferences(SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
		preferences0 = this.getSharedPreferences(SHAREDPREFERENCES_NAME0, Context.MODE_PRIVATE);
		// Defaults when nothing has been saved: sound on, night mode off, push on.
		Boolean voiceEnabled = preferences.getBoolean("sound", true);
		Boolean nightEnabled = preferences.getBoolean("silent", false);
		Boolean pushEnabled = preferences.getBoolean("ispush", true);
		hintTv = (TextView) findViewById(R.id.hint_tv);
		// The hint names the company type cached under StringUtil.COMPANY_TYPE and gives a fixed
		// 23:00 to 8:00 window as text.
		hintTv.setText("开启后，" + cache.getAsString(StringUtil.COMPANY_TYPE) + "将自动屏蔽23:00\u20138:00" + "的所有消息。");
		shock = (ToggleButton) findViewById(R.id.shock);
		light = (ToggleButton) findViewById(R.id.light);
		findViewById(R.id.feedback).setOnClickListener(view -> startActivity(new Intent(view.getContext(), FeedbackActivity.class)));
		findViewById(R.id.contact_us).setOnClickListener(view -> startActivity(new Intent(view.getContext(), ContactUsActivity.class)));
		findViewById(R.id.manage_account).setOnClickListener(view -> startActivity(new Intent(this, AccountManagerActivity.class)));
		findViewById(R.id.filing_info).setOnClickListener(view -> {
			// The anonymous subclass leaves all four button callbacks empty, so this screen adds
			// no action of its own for any of them.
			new FilingInfoDialog(SettingActivity.this, "备案信息", StringUtil.FILING_INFO, "确认", "取消", 8, 0, 0, false, false) {
				@Override
				public void dialogignoreclick() {

				}

				@Override
				public void dialogcloseimageclick() {

				}

				@Override
				public void dialogsubmitclick() {

				}

				@Override
				public void dialogcancelclick() {

				}
			};
		});
		// Lets other screens close this one by broadcasting ACTION_FINISH. It is unregistered in
		// onDestroy.
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals(ACTION_FINISH)) {
					finish();
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_FINISH);
		registerReceiver(broadcastReceiver, intentFilter);
		ToggleButton togglesound = (ToggleButton) findViewById(R.id.togglesound);
		// The saved states are applied before any listener is attached, so restoring them does not
		// call the push SDKs or rewrite preferences. The vibrate and light toggles only follow the
		// sound switch and have no listeners of their own here.
		if (voiceEnabled) {
			togglesound.setChecked(true);
			shock.setChecked(true);
			light.setChecked(true);
		} else {
			togglesound.setChecked(false);
			shock.setChecked(false);
			light.setChecked(false);
		}
		togglesound.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                // A start and end of 0:00 leaves no silence window. Turning sound off instead
                // silences notifications from 0:00 to 23:59.
                JPushInterface.setSilenceTime(SettingActivity.this, 0, 0, 0, 0);
                shock.setChecked(true);
                light.setChecked(true);
                SharedPreferences.Editor editor1 = preferences.edit();
                editor1.putBoolean("sound", true);
                editor1.apply();
                SharedPreferences.Editor editor2 = preferences0.edit();
                editor2.putBoolean("ytxsound", true);
                editor2.apply();
            } else {
                JPushInterface.setSilenceTime(SettingActivity.this, 0, 0, 23, 59);
                shock.setChecked(false);
                light.setChecked(false);
                SharedPreferences.Editor editor1 = preferences.edit();
                editor1.putBoolean("sound", false);
                editor1.apply();
                SharedPreferences.Editor editor2 = preferences0.edit();
                editor2.putBoolean("ytxsound", false);
                editor2.apply();
            }
        });


		ToggleButton toggleshock = (ToggleButton) findViewById(R.id.disturb);
		if (nightEnabled) {
			toggleshock.setChecked(true);
		} else {
			toggleshock.setChecked(false);
		}
		toggleshock.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                // Only the JPush and Xiaomi channels get a time window. On any other channel, only
                // the two preference stores change.
                if (StringUtil.PUSH_CHANNEL_OTHER == StringUtil.getPushChannel()) {
                    Set<Integer> set = new HashSet<>();
                    set.add(0);// 一个星期按照顺序依次为0-6
                    set.add(1);
                    set.add(2);
                    set.add(3);
                    set.add(4);
                    set.add(5);
                    set.add(6);
                    // Pushes are received only from hour 8 to hour 22 on all seven days. The
                    // Xiaomi branch accepts from 8:00 to 23:00.
                    JPushInterface.setPushTime(getApplicationContext(), set, 8, 22);
                } else if (StringUtil.PUSH_CHANNEL_XIAOMI == StringUtil.getPushChannel()) {
                    MiPushClient.setAcceptTime(CustomApplication.mContext, 8, 0, 23, 0, null);
                }
                SharedPreferences.Editor editor1 = preferences.edit();
                editor1.putBoolean("silent", true);
                editor1.apply();

                SharedPreferences.Editor editor2 = preferences0.edit();
                editor2.putBoolean("ytxnodisturb", true);
                editor2.apply();
                LogUtil.i(TAG, "~~~~~~~~~~~~~~~~~~~~~~~~~~~ytxnodisturb:" + true);

            } else {

				if (StringUtil.PUSH_CHANNEL_OTHER == StringUtil.getPushChannel()) {
					// Turning night mode off widens the window. JPush gets a null day set with
					// hours 0 to 23, and Xiaomi accepts from 0:00 to 23:59.
					JPushInterface.setPushTime(getApplicationContext(), null, 0, 23);
				} else if (StringUtil.PUSH_CHANNEL_XIAOMI == StringUtil.getPushChannel()) {
					MiPushClient.setAcceptTime(CustomApplication.mContext, 0, 0, 23, 59, null);
				}
                SharedPreferences.Editor editor1 = preferences.edit();
                editor1.putBoolean("silent", false);
                editor1.apply();

                SharedPreferences.Editor editor2 = preferences0.edit();
                editor2.putBoolean("ytxnodisturb", false);
                editor2.apply();
                LogUtil.i(TAG, "~~~~~~~~~~~~~~~~~~~~~~~~~~~ytxnodisturb:" + false);

            }
        });
		ToggleButton togglelight = (ToggleButton) findViewById(R.id.push);
		// The push row is made visible whatever the layout declares.
		findViewById(R.id.push_ll).setVisibility(View.VISIBLE);
		if (pushEnabled) {
			togglelight.setChecked(true);
		} else {
			togglelight.setChecked(false);
		}
		togglelight.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                JPushInterface.resumePush(SettingActivity.this);
            } else {
                // stopPush is skipped when push is already stopped. resumePush is called on every
                // switch-on.
                if (!JPushInterface.isPushStopped(SettingActivity.this)) {
                    JPushInterface.stopPush(SettingActivity.this);
                }
            }
            // The choice is saved whichever way the switch goes. Unlike the other toggles, it is
            // not copied to the second store.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("ispush", isChecked);
            editor.apply();
        });
		instructLayout = (LinearLayout) findViewById(R.id.instruct_layout);
		instructLayout.setOnClickListener(view -> {
            Intent intent = new Intent(SettingActivity.this, UserGuideActivity.class);
            startActivity(intent);
        });
		LinearLayout backLayout = (LinearLayout) findViewById(R.id.title_left_layout);
		backLayout.setOnClickListener(view -> finish());
		TextView titlecentertv = (TextView) findViewById(R.id.title_center_tv);
		titlecentertv.setText(getResources().getString(R.string.activity_main_menusetting));
		LinearLayout quitLayout = (LinearLayout) findViewById(R.id.quit);
		quitLayout.setOnClickListener(view -> {
            Intent intent = new Intent(SettingActivity.this, DialogActivity.class);
            intent.putExtra("fromSetting", true);
            startActivity(intent);
        });
		// 获取版本号
		versionText = (TextView) findViewById(R.id.version_text);
		PackageInfo info;
		try {
			// A failed lookup is only logged, and the version text keeps whatever the layout set.
			info = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionText.setText(info.versionName);
		} catch (Exception e) {
			LogUtil.i(TAG, e.getMessage());
		}
		voiceLayout = (RelativeLayout) findViewById(R.id.setting_voice_layout);
		nightLayout = (RelativeLayout) findViewById(R.id.setting_night_layout);
		// The Huawei channel hides the sound, night-mode and night-tips rows. Xiaomi hides only
		// the sound row and keeps night mode, which it backs with MiPushClient above.
		if (StringUtil.PUSH_CHANNEL_HUAWEI == StringUtil.getPushChannel()) {
			voiceLayout.setVisibility(View.GONE);
			nightLayout.setVisibility(View.GONE);
			findViewById(R.id.setting_nighttips_layout).setVisibility(View.GONE);
		} else if (StringUtil.PUSH_CHANNEL_XIAOMI == StringUtil.getPushChannel()) {
			voiceLayout.setVisibility(View.GONE);
		}

		findViewById(R.id.textview1).setOnClickListener(view -> {
			Intent intent = new Intent(SettingActivity.this, PrivateActivity.class);
			intent.putExtra("lable", "服务协议");
			// The agreement page address is built from StringUtil.BASE, while the privacy page
			// uses its own constant.
			intent.putExtra("address", StringUtil.BASE + "agreement.html");
			startActivity(intent);
		});
		findViewById(R.id.textview2).setOnClickListener(view -> {
			Intent intent = new Intent(SettingActivity.this, PrivateActivity.class);
			intent.putExtra("lable", "隐私政策");
			intent.putExtra("address", StringUtil.privacy_url);
			startActivity(intent);
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read again on every resume rather than once in onCreate, so a QUIT flag written while
		// this screen was in the background closes it as soon as it returns.
		this.preferences00 = this.getSharedPreferences(SHAREDPREFERENCES_NAME00, Context.MODE_PRIVATE);
		Boolean fullquit = preferences00.getBoolean("QUIT", false);
		if (fullquit) {
			LogUtil.i(TAG, "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~SettingActivity:onResume");
			finish();
		}


	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate. Dropping it would leave the receiver
		// registered after the activity is destroyed.
		unregisterReceiver(broadcastReceiver);
	}

}
