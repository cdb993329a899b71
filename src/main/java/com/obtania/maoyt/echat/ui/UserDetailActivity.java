/*
 * Shows a contact's profile from values passed in the launching Intent, and offers text chat or an
 * audio/video call with that user. onCreate starts binding to the IM service, reads the extras
 * into fields, looks up the views and then fills them, in that order, because initViews reads both
 * the fields and the views. The bound IMService arrives later through the connector callback.
 * Until it does, getLocalUserId returns null and callSingle only shows a failure toast. Picking
 * video or voice in the bottom dialog sends a call request, opens the call screen and closes this
 * activity.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.obtania.maoyt.echat.widget.CharAvatarView;
import com.obtania.maoyt.util.StringUtil;
import com.obtania.maoyt.webrtc.ui.ChatSingleActivity;
import com.obtania.maoyt.webrtc.utils.Utils;
import com.brivazo.tt.imservice.service.IMService;
import com.brivazo.tt.imservice.support.IMServiceConnector;
import com.brivazo.tt.protobuf.IMBaseDefine;

import java.util.Date;

public class UserDetailActivity extends ParentActivity {
    private LinearLayout leftTitleLayout;
    private TextView titleTv;
    private ImageView backIv;
    private CharAvatarView pic;
    private TextView nameTv, birthdayTv, emailTv, ageTv, phoneTv;
    private ImageView genderIv;
    private RelativeLayout chatLayout, videoLayout;
    private String name, email, birthday, avatar, phone;
    private int userid;
    private int gender;
    private IMService imService;
    /**
     * Keeps the IMService reference current. The connection is asynchronous, so imService stays
     * null for some time after onCreate returns.
     */
    private IMServiceConnector imServiceConnector = new IMServiceConnector() {
        @Override
        public void onIMServiceConnected() {
            logger.e("EChatActivity#onIMServiceConnected");
            // This is the only place imService gets set. Both call paths check it before they use
            // the message or login managers.
            imService = imServiceConnector.getIMService();
        }

        @Override
        public void onServiceDisconnected() {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // layoutid is set before super.onCreate, so any read of it during the parent's onCreate
        // already sees this layout.
        layoutid = R.layout.activity_user_detail;
        super.onCreate(savedInstanceState);
        // Binding starts first so the service has the most time to connect before the user taps a
        // call option. onDestroy undoes it.
        imServiceConnector.connect(this);
        getIntents();
        findViews();
        initViews();
    }

    private void getIntents() {
        Intent it = getIntent();
        name = it.getStringExtra("name");
        email = it.getStringExtra("email");
        birthday = it.getStringExtra("birthday");
        avatar = it.getStringExtra("avatar");
        phone = it.getStringExtra("phone");
        // A missing userid or gender extra falls back to 0, so the chat key would then be "1_0".
        userid = it.getIntExtra("userid", 0);
        gender = it.getIntExtra("gender", 0);
    }

    private void findViews() {
        leftTitleLayout = findViewById(R.id.title_left_layout);
        titleTv = findViewById(R.id.title_center_tv);
        backIv = findViewById(R.id.back_iv);
        pic = findViewById(R.id.pic);
        nameTv = findViewById(R.id.name);
        birthdayTv = findViewById(R.id.Birthday_tv);
        emailTv = findViewById(R.id.email_tv);
        ageTv = findViewById(R.id.Age_tv);
        phoneTv = findViewById(R.id.phone_tv);
        genderIv = findViewById(R.id.gender_iv);
        chatLayout = findViewById(R.id.layout_chat);
        videoLayout = findViewById(R.id.voice_call_layout);
    }

    private void initViews() {
        leftTitleLayout.setOnClickListener(view -> finish());
        titleTv.setText("Person Info");
        // When an avatar URL is given, only the image is shown: setText is never called on pic, so
        // CharAvatarView draws no letter circle over it.
        if (!TextUtils.isEmpty(avatar)) {
            // 圆形头像
            ImageView finalPic = pic;
            // Glide decodes the avatar as a Bitmap and center-crops it. The custom target then
            // replaces the default image with a circular drawable.
            Glide.with(this).asBitmap()
                    .load(avatar)
                    .centerCrop()
                    .into(new BitmapImageViewTarget(pic) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            // setCircular clips the bitmap to a circle, so the loaded photo
                            // matches the round letter avatar used when no URL is given.
                            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), resource);
                            drawable.setCircular(true);
                            finalPic.setImageDrawable(drawable);
                        }
                    });

        } else {
            // With no avatar, the letter avatar uses the name's first character, or a fixed
            // placeholder string when the name is empty.
            if (!TextUtils.isEmpty(name)) {
                pic.setText(name);
            } else {
                pic.setText("未知");
            }
        }
        if (!TextUtils.isEmpty(name)) {
            nameTv.setText(name);
        } else {
            nameTv.setText("未知");
        }
        // Email, phone and birthday rows are removed with GONE rather than left blank, so the
        // remaining rows close up.
        if (!TextUtils.isEmpty(email)) {
            emailTv.setText("Email: " + email);
        } else {
            emailTv.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(phone)) {
            phoneTv.setText("Phone: " + phone);
        } else {
            phoneTv.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(birthday)) {
            birthdayTv.setText("Birthday: " + birthday);
            // The age is derived from the parsed birthday. If getAge throws, the exception is
            // caught and ageTv keeps whatever text the layout gave it.
            Date date = StringUtil.parse(birthday);
            try {
                ageTv.setText(StringUtil.getAge(date));
            } catch (Exception e) {
                e.getMessage();
            }
        } else {
            birthdayTv.setVisibility(View.GONE);
            ageTv.setVisibility(View.GONE);
        }

        chatLayout.setOnClickListener(view -> {
            Intent intent = new Intent(this, EChatActivity.class);
            // The session key is "1_" plus the peer id, for example userid 42 gives "1_42". PeerId
            // carries the same id as a string.
            intent.putExtra("chat_session_key", 1 + "_" + userid);
            intent.putExtra("PeerId", String.valueOf(userid));
            intent.putExtra("Eventid", "0");
            if (!TextUtils.isEmpty(name)) {
                // The EMAIL extra carries the display name, or "" when there is none.
                intent.putExtra("EMAIL", name);
            } else {
                intent.putExtra("EMAIL", "");
            }
            intent.putExtra("NoReadNum", 0);
            startActivity(intent);
        });
        videoLayout.setOnClickListener(view -> {
            showBottomDialog(UserDetailActivity.this);
        });
    }

    /***
     * 底部弹窗
     * @param context
     */
    private void showBottomDialog(Context context) {
        // The dialog sits at the bottom of the window, spans the full width and is only as tall as
        // its content. The window settings are applied before show().
        final Dialog dialog = new Dialog(UserDetailActivity.this, R.style.DialogTheme);
        View view1 = View.inflate(UserDetailActivity.this, R.layout.dialog_bottom_layout, null);
        dialog.setContentView(view1);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM); //底部
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
        // Both call options dismiss the dialog first and then call callSingle with the same
        // arguments, apart from the video flag (true here, false for voice).
        dialog.findViewById(R.id.video_call_layout).setOnClickListener(view -> {
            dialog.dismiss();
            callSingle(this, Utils.wssUrl, getLocalUserId(), true, email);
        });
        dialog.findViewById(R.id.voice_call_layout).setOnClickListener(view -> {
            dialog.dismiss();
            callSingle(this, Utils.wssUrl, getLocalUserId(), false, email);
        });
        dialog.findViewById(R.id.cancle_layout).setOnClickListener(view -> dialog.dismiss());
    }

    // null while the IM service is not yet connected
    private String getLocalUserId() {
        // Returns null while the service is unbound. Otherwise it returns the login id as a
        // decimal string, which callSingle parses back to an int.
        if (imService == null) {
            return null;
        }
        return String.valueOf(imService.getLoginManager().getLoginId());
    }

    /**
     * Places an outgoing one-to-one call to userid. When the service is bound it sends a REQUEST
     * signal, opens ChatSingleActivity and finishes this screen. Otherwise it only shows a toast.
     */
    private void callSingle(Activity activity, String address, String localUserId, boolean videoEnable, String eMail) {
        if (TextUtils.isEmpty(address)) {
            address = Utils.wssUrl;
        }
        if (imService != null) {
            // The stream type defaults to VIDEO and switches to AUDIO when videoEnable is false,
            // so the voice option requests audio only.
            IMBaseDefine.StreamType streamType = IMBaseDefine.StreamType.VIDEO;
            if (!videoEnable) {
                streamType = IMBaseDefine.StreamType.AUDIO;
            }
            imService.getMessageManager().sendVideoCall(Integer.valueOf(localUserId),
                    0, IMBaseDefine.SessionType.valueOf(1), userid, 10001,
                    IMBaseDefine.AVCallStatus.REQUEST, streamType);
            // The call screen gets the same 10001 and the same peer id as the signal sent just
            // above. finish() then removes this profile screen from the back stack.
            ChatSingleActivity.openActivity(activity, videoEnable, 10001, 0,
                    Integer.parseInt(localUserId), 1, userid, true, eMail);
            finish();
        } else {
            Toast toast = Toast.makeText(activity, "Audio and video connection failed", Toast.LENGTH_SHORT);
            toast.setText("Audio and video connection failed");
            toast.show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disconnects from the service that onCreate connected to, after the superclass teardown.
        imServiceConnector.disconnect(this);
    }
}
