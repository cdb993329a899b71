/*
 * Shows the chat settings screen: the logged-in user's profile summary, links to other settings
 * screens, a locally stored auto-reply switch, and offline and online auto-reply toggles and texts
 * kept on the IM server. onCreate finds and wires the views, then sends two socket requests, one
 * for the offline/online reply texts and one for the shield status. Their success callbacks save
 * results to the "ECHAT-SET" preferences and post messages to the handler, which updates the
 * views. Profile data is filled once the IM service connects and again after the profile screen
 * returns. Tapping a reply row opens an edit screen whose result is re-read from preferences,
 * while tapping a toggle sends a new shield status computed from both toggles.
 */
package com.obtania.maoyt.echat.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.protobuf.CodedInputStream;
import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.obtania.maoyt.echat.bean.CommonTerminoloy;
import com.obtania.maoyt.echat.widget.CharAvatarView;
import com.brivazo.tt.DB.entity.UserEntity;
import com.brivazo.tt.imservice.callback.Packetlistener;
import com.brivazo.tt.imservice.manager.IMLoginManager;
import com.brivazo.tt.imservice.manager.IMSocketManager;
import com.brivazo.tt.imservice.service.IMService;
import com.brivazo.tt.imservice.support.IMServiceConnector;
import com.brivazo.tt.protobuf.IMBaseDefine;
import com.brivazo.tt.protobuf.IMLogin;
import com.brivazo.tt.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @function 设置界面
 */
public class ChatSetActivity extends ParentActivity {
    private RelativeLayout messageToneLayout;
    private RelativeLayout terminologyLayout;
    private RelativeLayout autoReplyLayout;
    private RelativeLayout personLayout;
    private LinearLayout leftTitleLayout;
    private TextView titleTv;
    private ImageView backIv;
    private Switch autoreplySwitch;
    private RelativeLayout ai_reply_set_ll;
    private LinearLayout auto_reply_set_ll;
    private RelativeLayout logoutLayout;
    private RelativeLayout offline_autoresponder_rl;
    private RelativeLayout online_autoresponder_rl;
    private RelativeLayout profileLayout;
    private ToggleButton offline_autoresponder_tb;
    private ToggleButton online_autoresponder_tb;

    private TextView offline_autoresponder_content;
    private TextView online_autoresponder_content;
    private TextView nameTv;
    private TextView emailTv;
    private CharAvatarView header1;
    private Logger logger = Logger.getLogger(ChatSetActivity.class);
    /**
     * Set when a type-0 entry arrives from the server or from an edit result; it decides whether
     * the edit screen opens with label "modify" or "add", and whether the handler shows the server
     * text or the default string resource.
     */
    private boolean hasConfigOffline = false;// 是否配置了默认的离线回复
    /**
     * Online counterpart of hasConfigOffline, driven by type-2 entries in the same way.
     */
    private boolean hasConfigOnLine = false;
    /**
     * Index in offAndOnlineTerminoloyList of the entry last found by getCommonTerminoloy, passed
     * to the edit screen as "position"; it keeps its old value when no entry matches.
     */
    private int position = 0;
    private IMSocketManager imSocketManager = IMSocketManager.instance();
    private IMService imService;
    private UserEntity userEntity;
    private int loginId;
    private SharedPreferences sp;
    /**
     * Holds offline (type 0) and online (type 2) reply entries; filled from the server response,
     * then rebuilt from preferences by getLocalOffAndOnlineMsg before each row tap and after each
     * edit result.
     */
    private List<CommonTerminoloy> offAndOnlineTerminoloyList;
    private final static int REQUEST_UPDATE_OFFLINE = 1010;// 跳转到修改离线界面的请求值
    private final static int REQUEST_UPDATE_ONLINE = 1011;// 跳转到修改在线界面的请求值
    private static final int REQUEST_AUTO_REPLY_MSG_COMPLETE = 10000;// 获取常用语完毕
    private static final int REQUEST_AUTO_REPLY_STATUS_COMPLETE = 10001;// 查询自动回复状态完毕
    /**
     * Static, so it is shared by every instance; getShieldStatus overwrites it each time a toggle
     * is tapped, so it holds the last value computed locally rather than what the server reported.
     */
    public static int shield_status = 2;// 屏蔽状态  0：离线在线均自动回复，1：离线自动回复，在线不自动回复，2：离线不自动回复，在线自动回复，4：离线在线均不自动回复，8：智能回复

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutid = R.layout.activity_chat_set;
        super.onCreate(savedInstanceState);
        // findViews must run before initViews, because initViews attaches listeners to the fields
        // it fills; the service connection comes last and fills the profile when it is ready.
        findViews();
        initViews();
        imServiceConnector.connect(this);
    }

    private void findViews() {
        leftTitleLayout = (LinearLayout) findViewById(R.id.title_left_layout);
        titleTv = (TextView) findViewById(R.id.title_center_tv);
        backIv = (ImageView) findViewById(R.id.back_iv);
        messageToneLayout = (RelativeLayout) findViewById(R.id.message_tone_layout);
        terminologyLayout = (RelativeLayout) findViewById(R.id.terminology_layout);
        autoReplyLayout = (RelativeLayout) findViewById(R.id.auto_reply_layout);
        personLayout = (RelativeLayout) findViewById(R.id.person_layout);
        logoutLayout = (RelativeLayout) findViewById(R.id.logout_layout);
        offline_autoresponder_rl = (RelativeLayout) findViewById(R.id.offline_autoresponder_rl);
        online_autoresponder_rl = (RelativeLayout) findViewById(R.id.online_autoresponder_rl);
        offline_autoresponder_tb = (ToggleButton) findViewById(R.id.offline_autoresponder_tb);
        online_autoresponder_tb = (ToggleButton) findViewById(R.id.online_autoresponder_tb);
        offline_autoresponder_content = (TextView) findViewById(R.id.offline_autoresponder_content);
        online_autoresponder_content = (TextView) findViewById(R.id.online_autoresponder_content);
        profileLayout = (RelativeLayout) findViewById(R.id.profile_layout);

        header1 = (CharAvatarView) findViewById(R.id.header_pic);
        nameTv = (TextView) findViewById(R.id.name_tv);
        emailTv = (TextView) findViewById(R.id.email_tv);
        autoreplySwitch = (Switch) findViewById(R.id.autoreply_switch);

        ai_reply_set_ll = (RelativeLayout) findViewById(R.id.ai_reply_set_ll);
        auto_reply_set_ll = (LinearLayout) findViewById(R.id.auto_reply_set_ll);

    }

    private void initViews() {
        leftTitleLayout.setOnClickListener(view -> {
            finish();
        });
        titleTv.setText(getResources().getString(R.string.im_settings));
        backIv.setBackgroundResource(R.mipmap.icon_back);

        terminologyLayout.setOnClickListener(view -> startActivity(new Intent(ChatSetActivity.this, CommonTerminologyActivity.class)));
        messageToneLayout.setOnClickListener(view -> startActivity(new Intent(ChatSetActivity.this, MessageToneActivity.class)));
        autoReplyLayout.setOnClickListener(view -> startActivity(new Intent(ChatSetActivity.this, AutoReplyActivity.class)));
        personLayout.setOnClickListener(view -> startActivity(new Intent(ChatSetActivity.this, NewFriendActivity.class)));
        profileLayout.setOnClickListener(view -> {
            Intent intent = new Intent(ChatSetActivity.this, PersonInfoActivity.class);
            intent.putExtra("uid", loginId);
            // Request code 2000 is handled in onActivityResult, which reloads the profile whatever
            // the result code.
            startActivityForResult(intent, 2000);
        });
        offAndOnlineTerminoloyList = new ArrayList<>();
        // All preference reads and writes here use this file, under the keys "AutoReply",
        // "shieldStatus" and "OffAndOnlineTerminoloyList".
        sp = getSharedPreferences("ECHAT-SET", MODE_PRIVATE);
        // The AutoReply switch lives only in preferences: read here with a default of false,
        // written on every change, and never sent to the server by this class.
        boolean autoReply = sp.getBoolean("AutoReply", false);
        autoreplySwitch.setChecked(autoReply);
        autoreplySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("AutoReply", isChecked);
            editor.apply();
        });
        // Both rows and both toggles share one listener that dispatches on the view id.
        offline_autoresponder_rl.setOnClickListener(listener);
        online_autoresponder_rl.setOnClickListener(listener);
        offline_autoresponder_tb.setOnClickListener(listener);
        online_autoresponder_tb.setOnClickListener(listener);
        // Both requests are sent without waiting on each other; each result reaches the views
        // through its own handler message, so the order they arrive in does not matter.
        getAutoResponderMsg();
        getAutoResponderShieldStatus();
    }

    /**
     * @description 查询自动答复状态
     */
    private void getAutoResponderShieldStatus() {
        // The user id comes from IMLoginManager rather than imService, which may not be connected
        // yet at this point.
        IMLogin.IMQueryAutoReplyReq imQueryAutoReplyReq = IMLogin.IMQueryAutoReplyReq.newBuilder()
                .setUserId(IMLoginManager.instance().getLoginId())// 登录人ID
                .build();
        // The numeric arguments are passed to the socket manager as they stand; 10003 is the same
        // value the other requests send as the appId.
        imSocketManager.sendRequest(imQueryAutoReplyReq, 1, 286, 10003, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                try {
                    IMLogin.IMQueryAutoReplyRsp imQueryAutoReplyRsp = IMLogin.IMQueryAutoReplyRsp.parseFrom((CodedInputStream) response);
                    // Only the success result code stores and posts the status; any other code is
                    // just logged, and the toggles keep whatever state the layout gave them.
                    if (imQueryAutoReplyRsp.getResultCode() == IMBaseDefine.ResultType.REFUSE_REASON_NONE.getNumber()) {
                        SharedPreferences.Editor editor = sp.edit();
                        // Same key that modifyResponderShieldStatus writes after a successful
                        // change.
                        editor.putInt("shieldStatus", imQueryAutoReplyRsp.getShieldStatus());
                        editor.apply();
                        // 查询成功
                        Message message = new Message();
                        message.what = REQUEST_AUTO_REPLY_STATUS_COMPLETE;
                        Bundle bundle = new Bundle();
                        bundle.putInt("shieldStatus", imQueryAutoReplyRsp.getShieldStatus());
                        message.setData(bundle);
                        // The handler was created during field initialisation on the main thread,
                        // so updateViewByShieldStatus runs there.
                        handler.sendMessage(message);
                    } else {
                        logger.e("imQueryAutoReplyReq failed,cause by " + imQueryAutoReplyRsp.getResultCode());
                    }
                } catch (Exception e) {
                    // A parse or cast failure is only printed; no toast is shown and the views are
                    // left unchanged.
                    e.printStackTrace();

                }
            }

            @Override
            public void onFaild() {

                // Failure and timeout only show a toast; there is no retry.
                Toast.makeText(ChatSetActivity.this, "查询失败，请稍后重试", Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onTimeout() {


                Toast.makeText(ChatSetActivity.this, "查询超时，请稍后重试", Toast.LENGTH_SHORT).show();

            }
        });
    }

    /**
     * 根据不同的状态，显示不同的内容；
     */
    private void updateViewByShieldStatus(int shieldStatus) {
        // Every call first resets to the manual layout, so only status 8 shows the AI panel. Round
        // trip: status 1 gives offline unchecked and online checked, and getShieldStatus(false,
        // true) turns that back into 1.
        ai_reply_set_ll.setVisibility(View.GONE);
        auto_reply_set_ll.setVisibility(View.VISIBLE);
        if (shieldStatus == 0) { // 0：离线在线均自动回复
            offline_autoresponder_tb.setChecked(true);
            online_autoresponder_tb.setChecked(true);

        } else if (shieldStatus == 1) { // 1：离线自动回复，在线不自动回复
            offline_autoresponder_tb.setChecked(false);
            online_autoresponder_tb.setChecked(true);
        } else if (shieldStatus == 4) { // 4：离线在线均不自动回复
            offline_autoresponder_tb.setChecked(false);
            online_autoresponder_tb.setChecked(false);
        } else if (shieldStatus == 8) { // 8：智能回复
            // For status 8 the toggles are hidden and their checked states are left as they were.
            ai_reply_set_ll.setVisibility(View.VISIBLE);
            auto_reply_set_ll.setVisibility(View.GONE);
        } else {
            // 2：离线不自动回复，在线自动回复
            offline_autoresponder_tb.setChecked(true);
            online_autoresponder_tb.setChecked(false);
        }

    }

    /**
     * 获取自动答复消息
     */
    private void getAutoResponderMsg() {
        IMLogin.IMGetCommonMsgReq imGetCommonMsgReq = IMLogin.IMGetCommonMsgReq.newBuilder()
                .setUserId(IMLoginManager.instance().getLoginId())// 登录人ID
                .setAppId(10003)// 业务系统appid
                .build();
        // Unlike the status query, this request is sent without the extra 10003 argument; the
        // appId is set inside the request instead.
        imSocketManager.sendRequest(imGetCommonMsgReq, 1, 282, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                try {
                    IMLogin.IMGetCommonMsgRes imGetComMsgRes = IMLogin.IMGetCommonMsgRes.parseFrom((CodedInputStream) response);
                    // Here the result code is compared with the enum itself, whereas the other two
                    // callbacks compare with its number.
                    if (imGetComMsgRes.getResultCode() == IMBaseDefine.ResultType.REFUSE_REASON_NONE) {
                        List<IMBaseDefine.CommonMessageInfo> commonMsgListList = imGetComMsgRes.getCommonMsgListList();
                        if (commonMsgListList == null) {
                            return;
                        }
                        JSONArray jsonArray = new JSONArray();
                        JSONObject jsonObject = new JSONObject();
                        // If several entries share a type, the text shown is the last one of that
                        // type, while every one of them is added to the list and the JSON array.
                        String offline_auto_content = "";
                        String online_auto_content = "";
                        for (int i = 0; i < commonMsgListList.size(); i++) {
                            IMBaseDefine.CommonMessageInfo commonMessageInfo = commonMsgListList.get(i);
                            int type = commonMessageInfo.getType().getNumber();
                            // Entries of any type other than 0 or 2 are skipped, so they never
                            // reach the list, the flags or the saved JSON.
                            if (type == 0 || 2 == type) {
                                CommonTerminoloy commonTerminoloy = new CommonTerminoloy();
                                commonTerminoloy.setContent(commonMessageInfo.getMsgData().toStringUtf8());
                                commonTerminoloy.setId(commonMessageInfo.getMsgId());
                                commonTerminoloy.setType(type);
                                if (type == 0) {
                                    // The list is appended to here without being cleared; it is
                                    // replaced the next time getLocalOffAndOnlineMsg runs.
                                    offAndOnlineTerminoloyList.add(commonTerminoloy);
                                    // The flag is set even when getComMsgJSONObject returns null,
                                    // in which case the text for this type stays empty.
                                    hasConfigOffline = true;
                                    JSONObject json = getComMsgJSONObject(commonMessageInfo);
                                    if (json != null) {
                                        offline_auto_content = commonMessageInfo.getMsgData().toStringUtf8();
                                        jsonArray.put(json);
                                    }

                                }
                                if (2 == type) {
                                    offAndOnlineTerminoloyList.add(commonTerminoloy);
                                    hasConfigOnLine = true;
                                    JSONObject json = getComMsgJSONObject(commonMessageInfo);
                                    if (json != null) {
                                        online_auto_content = commonMessageInfo.getMsgData().toStringUtf8();
                                        jsonArray.put(json);
                                    }
                                }

                            }
                        }
                        // Preferences are written and the handler is told only when at least one
                        // type-0 or type-2 entry was converted; otherwise the text views keep the
                        // layout's text and the handler's fallback strings are never applied.
                        if (jsonArray.length() > 0) {
                            // Saved shape:
                            // {"OffAndOnlineTerminoloyList":[{"content":…,"id":…,"type":0},…]},
                            // the same structure getLocalOffAndOnlineMsg parses back.
                            jsonObject.put("OffAndOnlineTerminoloyList", jsonArray);
                            SharedPreferences.Editor editor = sp.edit();
                            // 保存离线和在线自动回复消息
                            editor.putString("OffAndOnlineTerminoloyList", jsonObject.toString());
                            editor.apply();
                            Message message = new Message();
                            message.what = REQUEST_AUTO_REPLY_MSG_COMPLETE;
                            Bundle bundle = new Bundle();
                            bundle.putString("offline_auto_content", offline_auto_content);
                            bundle.putString("online_auto_content", online_auto_content);
                            message.setData(bundle);
                            handler.sendMessage(message);
                        }

                    } else {
                        logger.e("OffAndOnlinemsg failed,cause by " + imGetComMsgRes.getResultCode());
                    }
                } catch (Exception e) {
                    // Only the cause is logged, which may be null; the stack trace follows.
                    logger.e("failed, cause by " + e.getCause());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFaild() {
                logger.e("onFaild IMGetCommonMsgReq");
            }

            @Override
            public void onTimeout() {
                logger.e("onTimeout  IMGetCommonMsgReq");
            }
        });
    }

    /**
     * 设置1：离线自动答复，2：在线自动回复，0，离线，在线均自动回复
     */
    private void modifyResponderShieldStatus() {
        // This local shadows the static field, which getShieldStatus writes as well. On a toggle
        // tap, CompoundButton flips the checked state before the click listener runs, so the new
        // states are read; for example, offline on and online off gives 2.
        int shield_status = getShieldStatus(offline_autoresponder_tb.isChecked(), online_autoresponder_tb.isChecked());
        IMLogin.IMAutoReplyReq imAutoReplyReq = IMLogin.IMAutoReplyReq.newBuilder()
                .setUserId(IMLoginManager.instance().getLoginId())// 登录人ID
                .addUserIdList(IMLoginManager.instance().getLoginId())
                .addAppIdList(10003)// 业务系统 appid
                .setShieldStatus(shield_status)
                .build();
        // The user id and the appId are each sent as a one-element list alongside the single user
        // id.
        imSocketManager.sendRequest(imAutoReplyReq, 1, 284, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                try {
                    IMLogin.IMAutoReplyRsp imAutoReplyRsp = IMLogin.IMAutoReplyRsp.parseFrom((CodedInputStream) response);
                    // Only a successful result stores the new status; any other code is logged,
                    // and preferences keep the previous value.
                    if (imAutoReplyRsp.getResultCode() == IMBaseDefine.ResultType.REFUSE_REASON_NONE.getNumber()) {
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putInt("shieldStatus", shield_status);
                        editor.apply();
                    } else {
                        logger.e("imAutoReplyReq failed,cause by " + imAutoReplyRsp.getResultCode());
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }

            @Override
            public void onFaild() {

                Toast.makeText(ChatSetActivity.this, getResources().getString(R.string.im_failed), Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onTimeout() {


                Toast.makeText(ChatSetActivity.this, getResources().getString(R.string.im_timeout), Toast.LENGTH_SHORT).show();

            }
        });
    }

    /**
     * Builds {"content", "id", "type"} for one entry; returns null for null input or when a put
     * throws.
     */
    private JSONObject getComMsgJSONObject(IMBaseDefine.CommonMessageInfo commonMessageInfo) {
        if (commonMessageInfo == null) {
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("content", commonMessageInfo.getMsgData().toStringUtf8());
            jsonObject.put("id", commonMessageInfo.getMsgId());
            jsonObject.put("type", commonMessageInfo.getType().getNumber());
            return jsonObject;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * @description 获取当前这次登录的离线和在线自动答复
     */
    private void getLocalOffAndOnlineMsg() {
        // Cleared first so that repeated calls replace the list rather than append to it.
        offAndOnlineTerminoloyList.clear();
        sp = getSharedPreferences("ECHAT-SET", MODE_PRIVATE);
        // When nothing has been saved or the text does not parse, the JSONException is swallowed
        // and the list stays empty, so callers fall back to their defaults.
        String contentStr = sp.getString("OffAndOnlineTerminoloyList", "");
        try {
            JSONObject jsonObject = new JSONObject(contentStr);
            JSONArray OffAndOnlineTerminoloyList = jsonObject.getJSONArray("OffAndOnlineTerminoloyList");
            for (int i = 0; i < OffAndOnlineTerminoloyList.length(); i++) {
                JSONObject contentJsonObject = OffAndOnlineTerminoloyList.getJSONObject(i);
                CommonTerminoloy offTerminoloy = new CommonTerminoloy();
                // Each key is applied only when present, so a partial object still produces an
                // entry.
                if (contentJsonObject.has("content")) {
                    String content = contentJsonObject.optString("content");
                    offTerminoloy.setContent(content);
                }
                if (contentJsonObject.has("id")) {
                    int id = contentJsonObject.optInt("id");
                    offTerminoloy.setId(id);
                }
                if (contentJsonObject.has("type")) {
                    int type = contentJsonObject.optInt("type");
                    offTerminoloy.setType(type);
                }
                offAndOnlineTerminoloyList.add(offTerminoloy);
            }
        } catch (JSONException e) {
            e.getMessage();
        }

    }


    /**
     * @description 改变自动回复内容
     */
    private void modifyResponderContent(int id, int type, String content) {
        Intent intent = new Intent(ChatSetActivity.this, AddTerminologyActivity.class);
        // "modify" is chosen only when the flag for this type is already set; any other case,
        // including a type other than 0 or 2, gets "add".
        if (type == 0 && hasConfigOffline) { // 有离线默认语
            intent.putExtra("lable", "modify");
        } else if (2 == type && hasConfigOnLine) {
            intent.putExtra("lable", "modify");
        } else {
            // 都没配置，都跳转添加页面
            intent.putExtra("lable", "add");
        }
        intent.putExtra("id", id);
        intent.putExtra("content", content);
        intent.putExtra("type", type);
        intent.putExtra("position", position);
        // Type 0 uses REQUEST_UPDATE_OFFLINE and any other type uses REQUEST_UPDATE_ONLINE, which
        // decides which text view onActivityResult refreshes.
        startActivityForResult(intent, (type == 0) ? REQUEST_UPDATE_OFFLINE : REQUEST_UPDATE_ONLINE);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_UPDATE_OFFLINE:
                // On RESULT_OK the list is re-read from preferences and the last type-0 entry's
                // text is shown; other result codes change nothing.
                if (resultCode == RESULT_OK) {
                    // 更新本地数据
                    getLocalOffAndOnlineMsg();
                    for (CommonTerminoloy commonTerminoloy : offAndOnlineTerminoloyList) {
                        if (commonTerminoloy.getType() == 0) {
                            offline_autoresponder_content.setText(commonTerminoloy.getContent());
                            hasConfigOffline = true;
                        }
                    }
                }
                break;
            case REQUEST_UPDATE_ONLINE:
                if (resultCode == RESULT_OK) {
                    // 更新本地数据
                    getLocalOffAndOnlineMsg();
                    for (CommonTerminoloy commonTerminoloy : offAndOnlineTerminoloyList) {
                        if (2 == commonTerminoloy.getType()) {
                            online_autoresponder_content.setText(commonTerminoloy.getContent());
                            hasConfigOnLine = true;
                        }
                    }

                }
                break;
            // Profile reload after PersonInfoActivity; it needs a connected service and an open DB
            // helper, otherwise nothing is refreshed.
            case 2000:
                if (imService != null) {
                    loginId = imService.getLoginManager().getLoginId();
                    if (imService.getDbInterface().openHelper != null) {
                        userEntity = imService.getContactManager().findContact(loginId);
                        setUserInfo(userEntity);
                    }
                }
                break;
        }

    }

    /**
     * @description 点击事件
     */
    private View.OnClickListener listener = (v) -> {
        switch (v.getId()) {
            case R.id.offline_autoresponder_rl:
                // Refreshing from preferences first lets the editor receive the saved entry; if
                // none exists, id 1, type 0 and the default string resource are passed instead.
                getLocalOffAndOnlineMsg();
                CommonTerminoloy commonTerminoloy = getCommonTerminoloy(0);
                if (commonTerminoloy != null) {
                    modifyResponderContent(commonTerminoloy.getId(), commonTerminoloy.getType(), commonTerminoloy.getContent());
                } else {
                    modifyResponderContent(1, 0, getResources().getString(R.string.offline_autoresponder_content));
                }
                break;
            // Both toggles send one combined status built from the two checked states, not just
            // the one that was tapped.
            case R.id.offline_autoresponder_tb:
            case R.id.online_autoresponder_tb:
                modifyResponderShieldStatus();// 设置自动回复
                break;
            case R.id.online_autoresponder_rl:
                getLocalOffAndOnlineMsg();
                CommonTerminoloy commonTerminoloy2 = getCommonTerminoloy(2);
                if (commonTerminoloy2 != null) {
                    modifyResponderContent(commonTerminoloy2.getId(), commonTerminoloy2.getType(), commonTerminoloy2.getContent());
                } else {
                    // Same fallback as the offline row, with type 2 and the online default string.
                    modifyResponderContent(1, 2, getResources().getString(R.string.online_autoresponder_content));
                }
                break;
            default:
                break;
        }
    };
    /**
     * Applies socket results to the views; it is created on the main thread, so both cases run
     * there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REQUEST_AUTO_REPLY_MSG_COMPLETE:
                    String offline_auto_content = "";// 默认离线内容
                    String online_auto_content = "";
                    Bundle data = msg.getData();
                    // Without a bundle both texts stay empty, and the flags alone decide whether
                    // empty text or the default resource is shown.
                    if (data != null && data.size() > 0) {
                        offline_auto_content = data.getString("offline_auto_content");
                        online_auto_content = data.getString("online_auto_content");
                    }
                    // The flags, not the bundle, decide between the server text and the default
                    // string resource.
                    if (hasConfigOffline) {
                        offline_autoresponder_content.setText(offline_auto_content);
                    } else {
                        offline_autoresponder_content.setText(getResources().getString(R.string.offline_autoresponder_content));
                    }
                    if (hasConfigOnLine) {
                        online_autoresponder_content.setText(online_auto_content);
                    } else {
                        String online_autoresponder_content1 = getResources().getString(R.string.online_autoresponder_content);
                        online_autoresponder_content.setText(online_autoresponder_content1);
                    }
                    break;
                case REQUEST_AUTO_REPLY_STATUS_COMPLETE:
                    // 更新界面显示自动回复状态
                    Bundle data1 = msg.getData();
                    // An empty bundle skips the update, so the toggles keep their current states.
                    if (data1 != null && data1.size() > 0) {
                        int shieldStatus = data1.getInt("shieldStatus");
                        // 根据不同的状态，显示不同的内容；
                        updateViewByShieldStatus(shieldStatus);
                    }

                    break;
            }


        }
    };

    /**
     * Fills the avatar, the email line and the name from a contact record; a null record is only
     * logged.
     */
    private void setUserInfo(UserEntity userInfo) {
        if (userInfo == null) {
            logger.e("-----setUserInfo error, userInfo is null-----");
            return;
        }
        logger.e(userInfo.getPeerId() + "  " + userInfo.getMainName() + "   " + userInfo.getRealName() + "userInfo.getAvatar():" + userInfo.getAvatar());
        // With an avatar URL, Glide loads it centre-cropped and shows it as a circular drawable;
        // otherwise the main name, or "unknown", is passed to the avatar view as text.
        if (!TextUtils.isEmpty(userInfo.getAvatar())) {
            Glide.with(this).asBitmap().load(userInfo.getAvatar()).centerCrop().into(new BitmapImageViewTarget(header1) {
                @Override
                protected void setResource(Bitmap resource) {
                    RoundedBitmapDrawable circularBitmapDrawable =
                            RoundedBitmapDrawableFactory.create(getResources(), resource);
                    circularBitmapDrawable.setCircular(true);
                    header1.setImageDrawable(circularBitmapDrawable);
                }
            });
        } else {
            if (!TextUtils.isEmpty(userInfo.getMainName())) {
                header1.setText(userInfo.getMainName());
            } else {
                header1.setText("unknown");
            }
        }
        if (!TextUtils.isEmpty(userInfo.getEmail())) {
            emailTv.setText(userInfo.getEmail());
        } else {
            // With no email, the real name up to its first '#' is used, so "abc#def" shows "abc";
            // a real name without '#' is shown whole, and an empty one shows "unknown".
            if (!TextUtils.isEmpty(userInfo.getRealName()) && userInfo.getRealName().contains("#")) {
                String[] strings = userInfo.getRealName().split("#");
                emailTv.setText(strings[0]);
            } else if (!TextUtils.isEmpty(userInfo.getRealName())) {
                emailTv.setText(userInfo.getRealName());
            } else {
                emailTv.setText("unknown");
            }
        }
        // Set even when the main name is empty.
        nameTv.setText(userInfo.getMainName());
    }

    /**
     * @param type：0:离线，2：在线
     * @description 获取对应得指令信息
     */
    private CommonTerminoloy getCommonTerminoloy(int type) {
        // Returns the first entry of the given type and records its index in position as a side
        // effect; returns null when nothing matches.
        for (int i = 0; i < offAndOnlineTerminoloyList.size(); i++) {
            CommonTerminoloy commonTerminoloy = offAndOnlineTerminoloyList.get(i);
            if (type == commonTerminoloy.getType()) {
                position = i;
                return commonTerminoloy;
            }

        }
        return null;
    }


    private IMServiceConnector imServiceConnector = new IMServiceConnector() {
        @Override
        public void onIMServiceConnected() {
            logger.e("ChatSetActivity#recent#onIMServiceConnected");
            imService = imServiceConnector.getIMService();
            if (imService != null) {
                // The login id is refreshed from the service, and the profile is filled only when
                // the DB helper is open.
                loginId = imService.getLoginManager().getLoginId();
                if (imService.getDbInterface().openHelper != null) {
                    userEntity = imService.getContactManager().findContact(loginId);
                    setUserInfo(userEntity);
                }
            }
        }

        @Override
        public void onServiceDisconnected() {

        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the connect call in onCreate.
        imServiceConnector.disconnect(this);
    }

    /**
     * Maps the toggles to the server value: both on gives 0, online only gives 1, offline only
     * gives 2, and both off gives 4. The result is also written to the static shield_status.
     */
    private int getShieldStatus(boolean isChaeckOffline, boolean isCheckOnline) {
        if (isChaeckOffline && isCheckOnline) {
            shield_status = 0;

        } else if (!isChaeckOffline && isCheckOnline) {
            shield_status = 1;
        } else if (isChaeckOffline && !isCheckOnline) {
            shield_status = 2;
        } else if (!isChaeckOffline && !isCheckOnline) {
            shield_status = 4;
        } else {
            shield_status = 3;
        }
        return shield_status;
    }
}
