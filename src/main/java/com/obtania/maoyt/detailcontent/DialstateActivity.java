/*
 * Places an outgoing voice call through the Twilio Voice SDK and shows its progress on one screen.
 * onCreate binds the views, reads the number from the launching intent, turns the speaker on and
 * asks the server for a capability token over Volley. The token response builds the "to" and
 * "from" parameters and calls Voice.connect. The call listener then switches the audio mode,
 * starts a one-second timer thread that feeds the Handler, and uploads a call-history record. A
 * broadcast receiver turns the speaker off when a wired or Bluetooth headset connects during a
 * call, and onDestroy, reached on every finish() path, stops the timer, disconnects the call and
 * unregisters that receiver.
 */
package com.obtania.maoyt.detailcontent;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.android.volley.Request;
import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.obtania.maoyt.logic.MyJsonObjectRequest;
import com.obtania.maoyt.util.HelperVolley;
import com.obtania.maoyt.util.LogUtil;
import com.obtania.maoyt.util.SoundPoolManager;
import com.obtania.maoyt.util.StringUtil;
import com.twilio.voice.Call;
import com.twilio.voice.CallException;
import com.twilio.voice.ConnectOptions;
import com.twilio.voice.LogLevel;
import com.twilio.voice.Voice;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class DialstateActivity extends ParentActivity {

    private static final String TWILIO_ACCESS_TOKEN_SERVER_URL = "TWILIO_ACCESS_TOKEN_SERVER_URL";

    private static String identity = "alice";
    /**
     * Audio mode in effect before the call connected; setAudioFocus(true) stores it and
     * setAudioFocus(false) writes it back, and it stays MODE_INVALID until the first store.
     */
    private int savedAudioMode = AudioManager.MODE_INVALID;

    TextView name, number, guaduantext, time;
    LinearLayout jingyinlin, guaduanlin, speakeehightlin, state;
    ImageView jingyin, guaduan, speakeehight;
    HashMap<String, String> twiMLParams = new HashMap<>();
    /**
     * Built once when the activity is constructed, and this same instance is handed to
     * Voice.connect in retrieveAccessToken.
     */
    Call.Listener callListener = callListener();
    AudioManager audioManager;
    Thread timer;
    /**
     * Loop condition of the timer thread started in setOncallingui; onDestroy sets it false so the
     * loop ends after its current one-second sleep.
     */
    Boolean tagthred = true;
    private String accessToken, phoneNumber, code;
    private Call activeCall;
    /**
     * Seconds of connected call time, raised only by the what == 0 branch of the Handler below.
     */
    int elapsed = 0;
    /**
     * Created without a Looper argument, so it is bound to the thread that constructs the
     * activity; the timer thread's messages therefore update the time view on that thread. For
     * what 0, elapsed 75 gives minutes 1 and seconds 15, shown as "1:15", while 65 takes the
     * padding branch and shows "1:05"; what 2 hides the tips text.
     */
    Handler handle = new Handler() {
        @SuppressLint("SetTextI18n")
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                elapsed++;
                int minutes = elapsed / 60;
                int seconds = elapsed % 60;
                if (seconds < 10) {
                    time.setText(minutes + ":0" + seconds);
                } else {
                    time.setText(minutes + ":" + seconds);
                }
            } else if (msg.what == 2) {
                Tips.setVisibility(View.GONE);
            }
            super.handleMessage(msg);
        }
    };
    TextView Tips;
    SoundPoolManager soundpoolmanager;
    /*
     * Dialer UI
     */
    private View keyboardRoot;
    private View keyboardPanel;
    private TextView toggleKeyboardTextView;
    private TextView inputDtmf;
    View activitydialstate;
    /**
     * Registered in onCreate for wired plug and Bluetooth headset events; in both cases it only
     * turns the speaker off, never on, and only once a call object exists.
     */
    private BroadcastReceiver headsetPlugReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // Any Bluetooth change that does not leave the headset profile connected, such as
                // a disconnect, returns here, so the check on the next condition always passes
                // when reached.
                if (bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) != BluetoothProfile.STATE_CONNECTED) {
                    return;
                }
                if (BluetoothProfile.STATE_CONNECTED == bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET)) {
                    //蓝牙连接后关闭喇叭
                    if (activeCall != null) {
                        AudioManager meAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                        boolean isSpeaker = meAudioManager.isSpeakerphoneOn();
                        if (isSpeaker) {
                            meAudioManager.setSpeakerphoneOn(false);
                            // Switches the icon back to the speaker-off image so it matches the
                            // same image choice made by the speaker button in initListener.
                            speakeehight.setImageResource(R.drawable.speaker_high);
                        }
                    }
                }
            } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                //检查有线耳机状态
                if (intent.hasExtra("state")) {
                    // The plug broadcast reports state 0 for unplugged and 1 for plugged; only 1
                    // reaches the speaker-off logic.
                    if (intent.getIntExtra("state", 0) != 0) {
                        //耳机接入
                        if (intent.getIntExtra("state", 0) == 1) {
                            //有线耳机接入后关闭喇叭
                            if (activeCall != null) {
                                AudioManager meAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                                boolean isSpeaker = meAudioManager.isSpeakerphoneOn();
                                if (isSpeaker) {
                                    meAudioManager.setSpeakerphoneOn(false);
                                    speakeehight.setImageResource(R.drawable.speaker_high);
                                }
                            }
                        }
                    }
                }
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutid = R.layout.activity_dialstate;
        super.onCreate(savedInstanceState);
        Voice.setLogLevel(LogLevel.ALL);
        // initView runs first because initData writes into the name and number views, and
        // initListener attaches handlers to the buttons that initView looked up.
        initView();
        initData();
        initListener();
        // ACTION_HEADSET_PLUG and the Bluetooth headset connection change are added to the
        // filter. This must stay paired with the
        // unregisterReceiver call in onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        //添加广播的行为:有线耳机的插拔  
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        //注册广播
        registerReceiver(headsetPlugReceiver, intentFilter);
        // Analytics start event tagged with the cached user name; onDestroy sends the matching end
        // event.
        MobclickAgent.onEvent(this, "conversation_start", cache.getAsString(StringUtil.CACHEINPUTUSERNAME));
    }
    
    
    private void initView() {
        name = (TextView) findViewById(R.id.name);
        number = (TextView) findViewById(R.id.number);
        jingyin = (ImageView) findViewById(R.id.jingyin);
        jingyinlin = (LinearLayout) findViewById(R.id.jingyin_lin);
        guaduan = (ImageView) findViewById(R.id.guaduan);
        guaduanlin = (LinearLayout) findViewById(R.id.guaduan_lin);
        speakeehight = (ImageView) findViewById(R.id.speakeehight);
        speakeehightlin = (LinearLayout) findViewById(R.id.speakeehight_lin);
        state = (LinearLayout) findViewById(R.id.state);
        time = (TextView) findViewById(R.id.time);
        activitydialstate = findViewById(R.id.activity_dialstate);
        guaduantext = (TextView) findViewById(R.id.guaduantext);
        
        Tips = (TextView) findViewById(R.id.tipsText);
        // When the tips animation finishes, a what 2 message is posted one second later, and the
        // Handler then hides the tips text.
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.textloop);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                handle.sendEmptyMessageDelayed(2, 1000);
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) { }
        });
        Tips.setAnimation(animation);
        
        /*
         * Setup the UI
         */
        keyboardRoot = findViewById(R.id.keyboard_root);
        inputDtmf = (TextView) keyboardRoot.findViewById(R.id.input_dtmf);
        keyboardPanel = keyboardRoot.findViewById(R.id.keyboard_panel);
        // Each key sends one DTMF character; presses before a call object exists are dropped in
        // sendDigits.
        keyboardPanel.findViewById(R.id.dial0).setOnClickListener(view -> sendDigits("0"));
        keyboardPanel.findViewById(R.id.dial1).setOnClickListener(view -> sendDigits("1"));
        keyboardPanel.findViewById(R.id.dial2).setOnClickListener(view -> sendDigits("2"));
        keyboardPanel.findViewById(R.id.dial3).setOnClickListener(view -> sendDigits("3"));
        keyboardPanel.findViewById(R.id.dial4).setOnClickListener(view -> sendDigits("4"));
        keyboardPanel.findViewById(R.id.dial5).setOnClickListener(view -> sendDigits("5"));
        keyboardPanel.findViewById(R.id.dial6).setOnClickListener(view -> sendDigits("6"));
        keyboardPanel.findViewById(R.id.dial7).setOnClickListener(view -> sendDigits("7"));
        keyboardPanel.findViewById(R.id.dial8).setOnClickListener(view -> sendDigits("8"));
        keyboardPanel.findViewById(R.id.dial9).setOnClickListener(view -> sendDigits("9"));
        keyboardPanel.findViewById(R.id.dialxinhao).setOnClickListener(view -> sendDigits("*"));
        keyboardPanel.findViewById(R.id.dialjing).setOnClickListener(view -> sendDigits("#"));
        
        /*
         * Setup keyboard toggle
         */
        View toggleKeyboard = keyboardRoot.findViewById(R.id.toggle_keyboard);
        toggleKeyboardTextView = (TextView) toggleKeyboard.findViewById(R.id.toggle_text);
        toggleKeyboard.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
                // Flips the activated state on each click; the keypad shows while activated and
                // becomes INVISIBLE otherwise, which keeps its layout space.
                toggleKeyboard.setActivated(!toggleKeyboard.isActivated());
                if (toggleKeyboard.isActivated()) {
                    toggleKeyboardTextView.setText("收起键盘");
                    keyboardPanel.setVisibility(View.VISIBLE);
                } else {
                    keyboardPanel.setVisibility(View.INVISIBLE);
                    toggleKeyboardTextView.setText("数字键盘");
                }
            }
        });
    }
    
    // Send DTMF digits over the call
    private void sendDigits(String digits) {
        // Before the token response creates the call, digits are neither shown in the input field
        // nor sent. The "w" appended to each digit is the Twilio pause character, so sends that
        // come quickly one after another are spaced apart.
        if (activeCall != null) {
            inputDtmf.append(digits);
            activeCall.sendDigits(digits + "w");
        }
    }
    
    private void initListener() {
        // Hanging up only finishes the activity; the call itself is disconnected in onDestroy.
        guaduan.setOnClickListener(v -> finish());
        // Reads the current mute state and inverts it, so the jingyin_on icon appears exactly when
        // the call has just been muted.
        jingyin.setOnClickListener(v -> {
            if (activeCall != null) {
                boolean mute = activeCall.isMuted();
                activeCall.mute(!mute);
                if (!mute) {
                    jingyin.setImageResource(R.drawable.jingyin_on);
                } else {
                    jingyin.setImageResource(R.drawable.jingyin);
                }
            }
        });
        // Toggles the system speakerphone whether or not a call exists, keeping the icon in step:
        // speaker_high_on when on, speaker_high when off.
        speakeehight.setOnClickListener(v -> {
            AudioManager meAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            // 切换喇叭
            boolean isSpeaker = meAudioManager.isSpeakerphoneOn();
            if (isSpeaker) {
                meAudioManager.setSpeakerphoneOn(false);
                speakeehight.setImageResource(R.drawable.speaker_high);
            } else {
                meAudioManager.setSpeakerphoneOn(true);
                speakeehight.setImageResource(R.drawable.speaker_high_on);
            }
        });
    }


    private void initData() {
        phoneNumber = getIntent().getStringExtra("num");
        // With no "num" extra the method stops here, so no screen flags, speaker, sound manager or
        // token request are set up; audioManager and soundpoolmanager stay null, and the null
        // checks in setAudioFocus and onDestroy cover that case.
        if (TextUtils.isEmpty(phoneNumber)) {
            return;
        }
        code = getIntent().getStringExtra("code");
        if (!TextUtils.isEmpty(code)) {
            // A country code is shown in full-width parentheses ahead of the number, e.g. code
            // "86" and number "123" display as "（86）123".
            number.setText("（" + code + "）" + phoneNumber);
        } else {
            number.setText(phoneNumber);
        }
        if (getIntent().getStringExtra("name") != null) {
            name.setText(getIntent().getStringExtra("name"));
        } else {
            name.setText("");
        }


        //这个是防止锁屏的代码
        Window window = getWindow();
        // Keeps the display on and lets the call screen appear over the lock screen and wake the
        // display while the activity is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        //开启扬声器  
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The call starts on the speakerphone; headset events and the speaker button can switch it
        // off later.
        audioManager.setSpeakerphoneOn(true);
        
        // Makes the hardware volume keys adjust the voice-call stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        soundpoolmanager = SoundPoolManager.getInstance(this);
        
        retrieveAccessToken();
    }
    
    
    /**
     * Asks the server for a capability token, appending the cached user token to the URL. Only a
     * response with result 0 and a data.capabilitytoken field starts the call; any other result
     * shows the server's message and leaves the screen without a call.
     */
    private void retrieveAccessToken() {
        String tokenUrlWithIdentity = StringUtil.capabilityToken + "&token=" + cache.getAsString(USERTOKEN);
        MyJsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(tokenUrlWithIdentity, response -> {
            try {
                JSONObject obj = response;
                if (obj.getInt("result") == 0) {
                    obj = obj.getJSONObject("data");

                    accessToken = obj.getString("capabilitytoken");

                    // Strips '-', '+' and '*' and then puts the country code in front, e.g. number
                    // "+1-555" with code "86" becomes "1555" and then "861555".
                    String to = phoneNumber.replaceAll("-", "").replace("+", "").replace("*", "").replace("*", "");
                    if (!TextUtils.isEmpty(code)) {
                        to = code + to;
                    }
                    LogUtil.d("abc", to);
                    twiMLParams.put("to", to);
                    // The caller number is the "tel" field of the cached USERINFO JSON; a parse
                    // failure here or anywhere above lands in the catch below and no call is
                    // placed.
                    String from = new JSONObject(cache.getAsString("USERINFO")).getString("tel");
                    //发送端号码
                    twiMLParams.put("from", from);
                    // Voice.connect returns the Call object at once while progress arrives through
                    // callListener, so activeCall is set already during CONNECTING, and mute, DTMF
                    // and the back-press check work before the call is answered.
                    activeCall = Voice.connect(DialstateActivity.this, new ConnectOptions.Builder(accessToken)
                            .params(twiMLParams)
                            .build(), callListener);
                    activeCall.mute(false);
                    setCallUI();
                } else {
                    showToast(obj.getString("message"));
                }
            } catch (JSONException e) {
                // JSON errors are only printed, so the screen stays on whatever text it showed
                // before the request.
                e.printStackTrace();
            }
        }, error -> {
            String error1 = error.getMessage();
            LogUtil.e("test", "------error: " + error1);
            // A message containing UnknownHostException is treated as having no network and gets
            // its own text; every other failure shows "Error".
            if (error1 != null && error1.contains("java.net.UnknownHostException")) {
                showToast("网络异常，请稍后再试");
                time.setText("网络异常，请稍后再试");
            } else {
                showToast("Error");
                time.setText("Error");
            }
        });
        // Token responses are kept out of the Volley cache, so every call fetches a fresh token.
        jsonObjectRequest.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(jsonObjectRequest);
    }
    
    private void setCallUI() {
        time.setText("正在等待对方接听电话...");
        guaduantext.setText("挂断");
    }
    
    /**
     * POSTs the Twilio error code and call SID with the user token in the query string; the
     * outcome is only logged and never affects the screen.
     */
    private void reportCallError(int code, String callsid) {
        MyJsonObjectRequest myJsonObjectRequest = new MyJsonObjectRequest(
                Request.Method.POST,
                StringUtil.VOIP_CALL_ERROR_REPORT + "&code=" + code
                        + "&callsid=" + callsid
                        + "&token=" + cache.getAsString(USERTOKEN),
                response -> LogUtil.i(TAG, "-------VOIP report success ------ " + response.toString()),
                error -> {
                    LogUtil.i(TAG, "-------VOIP report error------");
                    error.printStackTrace();
                }
        );
        HelperVolley.getInstance().getRequestQueue().add(myJsonObjectRequest);
    }
    
    private Call.Listener callListener() {
        return new Call.Listener() {
            @Override
            public void onRinging(@NonNull Call call) {
                LogUtil.i("onRinging", call.getSid());
            }
            
            @Override
            public void onReconnecting(@NonNull Call call, @NonNull CallException callException) {
                LogUtil.i("onReconnecting", call.getSid());
            }
            
            @Override
            public void onReconnected(@NonNull Call call) {
                LogUtil.i("onReconnected", call.getSid());
            }
            
            @Override
            public void onConnectFailure(@NonNull Call call, @NonNull CallException error) {
                LogUtil.i("callonConnectFailure", call.getSid());
                // Restores the saved audio mode and drops focus, shows the error code and message,
                // reports them to the server, and closes the screen.
                setAudioFocus(false);
                if (error != null) {
                    String message = String.format("Call Error: %d, %s", error.getErrorCode(), error.getMessage());
                    Toast.makeText(DialstateActivity.this, message, Toast.LENGTH_SHORT).show();
                    
                }
                reportCallError(error.getErrorCode(), call.getSid());
                finish();
            }
            
            @Override
            public void onConnected(@NonNull Call call) {
                LogUtil.i("callonConnected", call.getSid());
                try {
                    // The history "to" keeps the original number with a space after the code, e.g.
                    // "86 123", unlike the stripped "to" that was dialed. Any exception, including
                    // a failure while URL-encoding, is swallowed here so that it cannot stop the
                    // call from going on.
                    uploadHistory(twiMLParams.get("from"), TextUtils.isEmpty(code) ? phoneNumber : (code + ' ' + phoneNumber), call.getSid());
                } catch (Exception e) {
                    // upload failure does not affect the call
                }
                // Audio focus and communication mode are switched on before the in-call controls
                // appear; this also stores the previous mode for restoring later.
                setAudioFocus(true);
                setOncallingui();
                // The call delivered by the callback replaces the stored reference from
                // Voice.connect, and mute is reset to off.
                activeCall = call;
                activeCall.mute(false);
            }
            
            @Override
            public void onDisconnected(@NonNull Call call, CallException error) {
                LogUtil.i("callonDisconnected", call.getSid());
                setAudioFocus(false);
                // A non-null error means the call dropped rather than ending normally, so a short
                // notice is shown; the screen finishes in both cases.
                if (error != null) {
                    showToast("通话中断");
                }
                finish();
            }
            
            @Override
            public void onCallQualityWarningsChanged(@NonNull Call call,
                                                     @NonNull Set<Call.CallQualityWarning> currentWarnings,
                                                     @NonNull Set<Call.CallQualityWarning> previousWarnings) {
                LogUtil.d("onCallQualityWarningsChanged", call.getSid());
            }
        };
    }
    
    private void setOncallingui() {
        // Shows the keypad, mute and speaker controls that stay hidden until the call connects.
        keyboardRoot.setVisibility(View.VISIBLE);
        jingyinlin.setVisibility(View.VISIBLE);
        speakeehightlin.setVisibility(View.VISIBLE);
        guaduantext.setText("挂断");
        // Posts a tick before each sleep, so the first tick arrives at once and the clock reads
        // "0:01" right after connecting, then advances once a second until onDestroy clears
        // tagthred.
        timer = new Thread(() -> {
            while (tagthred) {
                handle.sendEmptyMessage(0);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        timer.start();
    }
    
    //upload history
    private void uploadHistory(String from, String to, String sid) throws Exception {

        // from and to are URL-encoded as UTF-8 because they can contain spaces and '+', and the
        // result is only logged while errors are ignored.
        MyJsonObjectRequest myJsonObjectRequest = new MyJsonObjectRequest(
                StringUtil.VOIP_UPLOAD + "&callsid=" + sid
                        + "&from=" + URLEncoder.encode(from, "utf-8")
                        + "&to=" + URLEncoder.encode(to, "utf-8")
                        + "&token=" + cache.getAsString(USERTOKEN),
                response -> LogUtil.d(TAG, response.toString()),
                error -> { });
        HelperVolley.getInstance().getRequestQueue().add(myJsonObjectRequest);
    }
    
    @Override
    protected void onDestroy() {
        // The teardown order is: stop the timer loop, play the disconnect sound, disconnect and
        // release the call, unregister the receiver from onCreate, and send the analytics end
        // event. The sound and the disconnect are skipped when initData returned early or no call
        // was created.
        super.onDestroy();
        tagthred = false;
        if (soundpoolmanager != null) {
            soundpoolmanager.playDisconnect();
        }
        if (activeCall != null) {
            activeCall.disconnect();
            activeCall = null;
        }
        unregisterReceiver(headsetPlugReceiver);
        MobclickAgent.onEvent(this, "conversation_end", cache.getAsString(StringUtil.CACHEINPUTUSERNAME));
    }
    
    /*
     * Change the Android audio routing for voice call
     */
    private void setAudioFocus(boolean setFocus) {
        // With no AudioManager, which happens when initData returned before creating one, both
        // directions do nothing. true stores the current mode, requests transient voice-call focus
        // with no listener and enters MODE_IN_COMMUNICATION; false writes back the stored mode and
        // abandons focus.
        if (audioManager != null) {
            if (setFocus) {
                savedAudioMode = audioManager.getMode();
                // Request audio focus before making any device switch.
                audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                // Use MODE_IN_COMMUNICATION while the call is active.
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            } else {
                audioManager.setMode(savedAudioMode);
                audioManager.abandonAudioFocus(null);
            }
        }
    }
    
    @Override
    public void onBackPressed() {
        // Back during a CONNECTED or CONNECTING call opens a confirmation screen with request code
        // 100 instead of leaving; in every other state, including before the token arrives, back
        // behaves normally.
        if (activeCall != null
                && (activeCall.getState() == Call.State.CONNECTED || activeCall.getState() == Call.State.CONNECTING)) {
        
            Intent intent = new Intent(DialstateActivity.this, CallingExitDialogActivity.class);
            startActivityForResult(intent, 100);
        } else {
            super.onBackPressed();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed exit (RESULT_OK for request 100) finishes, which ends the call through
        // onDestroy; cancelling the dialog keeps the call going.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            finish();
        }
    }
}
