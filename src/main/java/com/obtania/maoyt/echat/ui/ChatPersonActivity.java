/*
 * Shows one contact's profile, chosen by the "uid" extra, and offers a bottom sheet to start a
 * video or voice call with that contact. onCreate binds to the IM service, then reads the extras,
 * then finds and wires the views. When the service connects, the contact is looked up in one of
 * two user maps, picked by flag, and setUserInfo fills the name, avatar, email, phone and address
 * rows. A call goes through showBottomDialog and callSingle, which send a call request through the
 * service's message manager and then open ChatSingleActivity; the service is released in
 * onDestroy.
 */
package com.obtania.maoyt.echat.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.android.volley.RequestQueue;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.obtania.maoyt.detailcontent.FeedbackActivity;
import com.obtania.maoyt.echat.widget.CharAvatarView;
import com.obtania.maoyt.logic.MyJsonObjectRequest;
import com.obtania.maoyt.webrtc.ui.ChatSingleActivity;
import com.obtania.maoyt.webrtc.utils.Utils;
import com.brivazo.tt.DB.entity.UserEntity;
import com.brivazo.tt.imservice.service.IMService;
import com.brivazo.tt.imservice.support.IMServiceConnector;
import com.brivazo.tt.protobuf.IMBaseDefine;
import com.brivazo.tt.utils.Logger;

public class ChatPersonActivity extends ParentActivity {

    private TextView title;
    private LinearLayout backLayout;
    private ImageView backIv;
    private CharAvatarView charAvatarView;
    private TextView nameTv;
    private TextView phoneTv;
    private TextView emailTv;
    private TextView countryTv;
    private RelativeLayout chatLayout;
    private RelativeLayout videoLayout;
    /**
     * Id of the contact shown, or 0 when the "uid" extra is absent. It keys the user-map lookup
     * and is the peer id in the call request and the call screen.
     */
    private int uid;
    private IMService imService;
    private UserEntity userEntity;
    private Logger logger = Logger.getLogger(ChatPersonActivity.class);
    /**
     * Set from the "lable" extra; the value 1 hides the chat and call rows and their three divider
     * lines.
     */
    private int lable = 0;
    private MyJsonObjectRequest myJsonObjectRequest;
    private RequestQueue requestQueue;
    /**
     * Picks which contact map is read and how an empty email is shown. It stays 10003 unless the
     * "flag" extra overrides it, and only the value 10006 changes behaviour here.
     */
    private int flag = 10003;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutid = R.layout.activity_chat_persion;
        super.onCreate(savedInstanceState);
        // The connected callback reads flag and the views, so it has to arrive after getIntents
        // and findViews below have run.
        imServiceConnector.connect(this);
        getIntents();
        findViews();
        initViews();
    }

    private void getIntents() {
        Intent intent = getIntent();
        uid = intent.getIntExtra("uid", 0);
        // Extras are read only when present, so the field defaults 0 and 10003 stay in place
        // otherwise.
        if (intent.hasExtra("lable")) {
            lable = intent.getIntExtra("lable", 0);
        }
        if (intent.hasExtra("flag")){
            flag=intent.getIntExtra("flag",10003);
        }
    }

    private void findViews() {
        charAvatarView = findViewById(R.id.header_pic);
        nameTv = findViewById(R.id.name_tv);
        emailTv = findViewById(R.id.email_tv);

        phoneTv = findViewById(R.id.phone_tv);
        countryTv = findViewById(R.id.country_tv);
        backLayout = findViewById(R.id.title_left_layout);
        title = findViewById(R.id.title_center_tv);
        chatLayout = findViewById(R.id.layout_chat);
        videoLayout = findViewById(R.id.voice_call_layout);
        backIv = findViewById(R.id.back_iv);

        // findViews runs after getIntents, so lable is already known here.
        if (1 == lable) {
            chatLayout.setVisibility(View.INVISIBLE);
            videoLayout.setVisibility(View.INVISIBLE);
            findViewById(R.id.line).setVisibility(View.INVISIBLE);
            findViewById(R.id.line1).setVisibility(View.INVISIBLE);
            findViewById(R.id.line2).setVisibility(View.INVISIBLE);
        }
        findViewById(R.id.feedback).setOnClickListener(v -> startActivity(new Intent(v.getContext(), FeedbackActivity.class)));
    }

    private void initViews() {

        backLayout.setOnClickListener(v -> finish());

        // Tapping the chat row only closes this screen, returning to whatever screen launched it.
        chatLayout.setOnClickListener(v -> finish());
        backIv.setBackgroundResource(R.mipmap.icon_back);

        // The call row opens the call-type chooser rather than calling directly.
        videoLayout.setOnClickListener(v -> showBottomDialog(this));

    }


    /**
     * Fills the profile rows. A null entity, as when uid is not in the chosen map, leaves the
     * layout untouched.
     */
    private void setUserInfo(UserEntity userEntity) {
        if (userEntity == null) {
            return;
        }

        // With an avatar URL, the image is loaded, center-cropped and drawn as a circle. Without
        // one, the display name is drawn into the CharAvatarView as text instead. The name rule is
        // the same in both branches: main name first, otherwise the real name with every "#buyer"
        // removed, so "shop#buyer" shows as "shop".
        if (!TextUtils.isEmpty(userEntity.getAvatar())) {
            logger.e(userEntity.getAvatar());
            Glide.with(this).asBitmap().load(userEntity.getAvatar()).centerCrop().into(new BitmapImageViewTarget(charAvatarView) {
                @Override
                protected void setResource(Bitmap resource) {
                    RoundedBitmapDrawable circularBitmapDrawable =
                            RoundedBitmapDrawableFactory.create(getResources(), resource);
                    circularBitmapDrawable.setCircular(true);
                    charAvatarView.setImageDrawable(circularBitmapDrawable);
                }
            });

            if (!TextUtils.isEmpty(userEntity.getMainName())) {
                nameTv.setText(userEntity.getMainName());
                title.setText(userEntity.getMainName());
            } else if (!TextUtils.isEmpty(userEntity.getRealName())) {
                if (userEntity.getRealName().contains("#buyer")) {
                    nameTv.setText(userEntity.getRealName().replace("#buyer", ""));
                    title.setText(userEntity.getRealName().replace("#buyer", ""));
                } else {
                    nameTv.setText(userEntity.getRealName());
                    title.setText(userEntity.getRealName());
                }
            }
        } else if (!TextUtils.isEmpty(userEntity.getMainName())) {
            charAvatarView.setText(userEntity.getMainName());
            nameTv.setText(userEntity.getMainName());
            title.setText(userEntity.getMainName());
        } else if (!TextUtils.isEmpty(userEntity.getRealName())) {
            if (userEntity.getRealName().contains("#buyer")) {
                charAvatarView.setText(userEntity.getRealName().replace("#buyer", ""));
                nameTv.setText(userEntity.getRealName().replace("#buyer", ""));
                title.setText(userEntity.getRealName().replace("#buyer", ""));
            } else {
                charAvatarView.setText(userEntity.getRealName());
                nameTv.setText(userEntity.getRealName());
                title.setText(userEntity.getRealName());
            }
        }
        String m1 = getResources().getString(R.string.im_email);
        String m2 = getResources().getString(R.string.im_phone);
        String m3 = getResources().getString(R.string.im_country);
        if (!TextUtils.isEmpty(userEntity.getEmail())) {
            emailTv.setText(m1 + ": " + userEntity.getEmail());
        } else {
            if(flag==10006) {
                emailTv.setText(m1 + ": ");
            }else {
                //email为空时，取realName中"#"前面的邮箱
                if (!TextUtils.isEmpty(userEntity.getRealName()) && userEntity.getRealName().contains("#")) {
                    String[] realNames = userEntity.getRealName().split("#");
                    if (realNames[0].contains("@")) {
                        emailTv.setText(m1 + ": " + realNames[0]);
                    } else {
                        emailTv.setText(m1 + ": ");
                    }
                } else {
                    emailTv.setText(m1 + ": ");
                }
            }
        }
        // A missing phone or address still shows the label followed by ": ", so every row keeps
        // its label.
        if (!TextUtils.isEmpty(userEntity.getPhone())) {
            phoneTv.setText(m2 + ": " + userEntity.getPhone().toString());
        } else {
            phoneTv.setText(m2 + ": ");
        }
        if (!TextUtils.isEmpty(userEntity.getUserAddress())) {
            countryTv.setText(m3 + ": " + userEntity.getUserAddress());
        } else {
            countryTv.setText(m3 + ": ");
        }


    }

    /**
     * 生成从底部弹出的dialog
     *
     * @param context
     */
    private void showBottomDialog(Context context) {
        // Bottom sheet with video, voice and cancel rows. The listeners are attached after show,
        // and each row dismisses the dialog before acting.
        final Dialog dialog = new Dialog(this, R.style.DialogTheme);
        // 获取Dialog布局
        View view = View.inflate(this, R.layout.dialog_bottom_layout, null);
        dialog.setContentView(view);

        Window window = dialog.getWindow();

        //显示在底部，宽度铺满，高度自适应
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // 设置显示
        dialog.show();

        dialog.findViewById(R.id.video_call_layout).setOnClickListener(view13 -> {
                    dialog.dismiss();
                    // The caller id is the logged-in user's id, or "0" while the service is not
                    // connected, in which case callSingle only shows the failure toast. The
                    // current name text becomes the nickname passed to the call screen.
                    callSingle(ChatPersonActivity.this, Utils.wssUrl, String.valueOf(imService == null ? 0 : imService.getLoginManager().getLoginId()), true, nameTv.getText().toString());
                }
        );
        dialog.findViewById(R.id.voice_call_layout).setOnClickListener(view12 -> {
                    dialog.dismiss();
                    callSingle(ChatPersonActivity.this, Utils.wssUrl, String.valueOf(imService == null ? 0 : imService.getLoginManager().getLoginId()), false, nameTv.getText().toString());
                }
        );

        dialog.findViewById(R.id.cancle_layout).setOnClickListener(view1 -> dialog.dismiss());
    }

    /**
     * Sends the call request and opens the call screen only when the service is bound. callid must
     * be a decimal integer string, since Integer.valueOf and Integer.parseInt throw
     * NumberFormatException otherwise.
     */
    private void callSingle(Activity activity, String wss, String callid, boolean video, String nikeName) {
        if (TextUtils.isEmpty(wss)) {
            wss = Utils.wssUrl;
        }
        if (imService != null) {
            // VIDEO by default, switched to AUDIO for a voice call.
            IMBaseDefine.StreamType streamType = IMBaseDefine.StreamType.VIDEO;
            if (!video) {
                streamType = IMBaseDefine.StreamType.AUDIO;
            }
            // The request is sent before the call screen opens, and both receive the same caller
            // id and peer uid.
            imService.getMessageManager().sendVideoCall(Integer.valueOf(callid), 0, IMBaseDefine.SessionType.valueOf(1), uid, 10003, IMBaseDefine.AVCallStatus.REQUEST, streamType);
            ChatSingleActivity.openActivity(activity, video, 10003, 0, Integer.parseInt(callid), 1, uid, true, nikeName);
        } else {
            // Shown when no service is bound, so no request is sent and no call screen opens.
            Toast toast = Toast.makeText(activity, "Audio and video connection failed", Toast.LENGTH_SHORT);
            toast.setText("Audio and video connection failed");
            toast.show();
        }


    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding here pairs with the connect in onCreate.
        imServiceConnector.disconnect(this);
    }

    /**
     * Connector whose callback loads the contact once the IM service is available.
     */
    private IMServiceConnector imServiceConnector = new IMServiceConnector() {
        @Override
        public void onIMServiceConnected() {
            logger.e("ChatPersonActivity#recent#onIMServiceConnected");
            imService = imServiceConnector.getIMService();
            if (null != imService) {
                // The user maps are read only once the database helper exists. If it is null, no
                // profile is filled and the rows keep their layout defaults.
                if (imService.getDbInterface().openHelper != null) {
                    // A flag of 10006 reads getFbUserMap, and any other value reads getUserMap;
                    // both are looked up by uid.
                    if(flag==10006) {
                        userEntity = imService.getContactManager().getFbUserMap().get(uid);
                        setUserInfo(userEntity);
                    }else {
                        userEntity = imService.getContactManager().getUserMap().get(uid);
                        setUserInfo(userEntity);
                    }


                }

            }
        }

        @Override
        public void onServiceDisconnected() {

        }
    };


}
