/*
 * Shows a contact's profile: avatar, name, gender icon, and either the message channel or the
 * contact's timezone with their current local time. onCreate connects to the IM service, reads the
 * uid and display flags from the launching intent, binds views and chooses which rows are visible.
 * Once the service connects, the contact is looked up by uid in the contact manager's user map and
 * passed to setUserInfo, which fills the views. The connection is released in onDestroy.
 */
package com.obtania.maoyt.echat.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.obtania.maoyt.detailcontent.FeedbackActivity;
import com.obtania.maoyt.echat.widget.CharAvatarView;
import com.obtania.maoyt.help.HelperDate;
import com.brivazo.tt.DB.entity.UserEntity;
import com.brivazo.tt.imservice.service.IMService;
import com.brivazo.tt.imservice.support.IMServiceConnector;
import com.brivazo.tt.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MessengerPersonActivity extends ParentActivity {

    private CharAvatarView charAvatarView;
    private TextView nameTv;
    private TextView message_type;
    private TextView timezoneTv;
    private TextView dateTv;
    private IMService imService;
    private Logger logger = Logger.getLogger(MessengerPersonActivity.class);
    private int uid;
    private LinearLayout backLayout;
    private TextView title;
    private RelativeLayout chatLayout;
    private ImageView backIv;
    private ImageView genderIv;
    /**
     * showMsgType chooses the channel row over the two time rows; isMessenger then picks the label
     * "Messenger" or "WhatsApp".
     */
    private boolean showMsgType, isMessenger;

    private IMServiceConnector imServiceConnector = new IMServiceConnector() {
        @Override
        public void onIMServiceConnected() {
            logger.e("ChatPersonActivity#recent#onIMServiceConnected");
            imService = imServiceConnector.getIMService();
            if (imService != null) {
                // If the database helper is not open yet, the views are left unfilled for this
                // connection.
                if (imService.getDbInterface().openHelper == null) {
                    return;
                }
                // A uid absent from the map yields null, which setUserInfo ignores.
                UserEntity u = imService.getContactManager().getFbUserMap().get(uid);
                setUserInfo(u);
            }
        }

        @Override
        public void onServiceDisconnected() {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutid = R.layout.activity_messenger_persion;
        super.onCreate(savedInstanceState);
        imServiceConnector.connect(MessengerPersonActivity.this);
        getIntents();
        findViews();
        initViews();
    }

    private void getIntents() {
        Intent intent = getIntent();
        // Missing extras fall back to uid 0 and both flags false, so the time rows are shown by
        // default.
        uid = intent.getIntExtra("uid", 0);
        showMsgType = intent.getBooleanExtra("showMsgType", false);
        isMessenger = intent.getBooleanExtra("isMessenger", false);


    }

    private void findViews() {
        charAvatarView = (CharAvatarView) findViewById(R.id.header_pic);
        nameTv = (TextView) findViewById(R.id.name_tv);
        message_type = (TextView) findViewById(R.id.message_type);
        timezoneTv = (TextView) findViewById(R.id.timezone_tv);
        dateTv = (TextView) findViewById(R.id.date_tv);
        backLayout = (LinearLayout) findViewById(R.id.title_left_layout);
        title = (TextView) findViewById(R.id.title_center_tv);
        chatLayout = (RelativeLayout) findViewById(R.id.layout_chat);
        backIv = (ImageView) findViewById(R.id.back_iv);
        genderIv = (ImageView) findViewById(R.id.gender_iv);
        findViewById(R.id.feedback).setOnClickListener((View v) -> startActivity(new Intent(v.getContext(), FeedbackActivity.class)));

    }

    private void initViews() {
        backLayout.setOnClickListener((View v) -> finish());
        // The chat row and the title's left area both simply close this screen.
        chatLayout.setOnClickListener((View v) -> finish());
        backIv.setBackgroundResource(R.mipmap.icon_back);

        if (showMsgType) {
            message_type.setText(isMessenger ? "Messenger" : "WhatsApp");
            message_type.setVisibility(View.VISIBLE);
            timezoneTv.setVisibility(View.GONE);
            dateTv.setVisibility(View.GONE);
        } else {
            message_type.setVisibility(View.GONE);
            timezoneTv.setVisibility(View.VISIBLE);
            dateTv.setVisibility(View.VISIBLE);
        }


    }

    private void setUserInfo(UserEntity u) {
        if (u == null) {
            return;
        }
        // With an avatar URL, Glide loads a center-cropped bitmap and the target wraps it in a
        // circular drawable; the name then goes only to the name and title views. Without a URL,
        // the name is also set as the avatar view's text.
        if (!TextUtils.isEmpty(u.getAvatar())) {
            logger.e(u.getAvatar());
            Glide.with(MessengerPersonActivity.this).asBitmap().load(u.getAvatar()).centerCrop()
                    .into(new BitmapImageViewTarget(charAvatarView) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            charAvatarView.setImageDrawable(circularBitmapDrawable);
                        }
                    });
            // Name choice: the main name if non-empty, else the real name with every "#buyer"
            // occurrence removed, e.g. "Ann#buyer" shows as "Ann"; if both are empty the name
            // views keep their layout text.
            if (!TextUtils.isEmpty(u.getMainName())) {
                nameTv.setText(u.getMainName());
                title.setText(u.getMainName());
            } else if (!TextUtils.isEmpty(u.getRealName())) {
                String name = u.getRealName();
                if (name.contains("#buyer")) {
                    name = name.replace("#buyer", "");
                    nameTv.setText(name);
                    title.setText(name);
                } else {
                    nameTv.setText(u.getRealName());
                    title.setText(u.getRealName());
                }
            }
        } else {
            if (!TextUtils.isEmpty(u.getMainName())) {
                charAvatarView.setText(u.getMainName());
                nameTv.setText(u.getMainName());
                title.setText(u.getMainName());
            } else if (!TextUtils.isEmpty(u.getRealName())) {
                String name = u.getRealName();
                if (name.contains("#buyer")) {
                    name = name.replace("#buyer", "");
                    charAvatarView.setText(name);
                    nameTv.setText(name);
                    title.setText(name);
                } else {
                    charAvatarView.setText(u.getRealName());
                    nameTv.setText(u.getRealName());
                    title.setText(u.getRealName());
                }
            }

        }
        // Gender 1 and 2 select the male and female icons; any other value hides the icon.
        int sex = u.getGender();
        if (1 == sex) {
            genderIv.setBackgroundResource(R.mipmap.male);
        } else if (2 == sex) {
            genderIv.setBackgroundResource(R.mipmap.famale);
        } else {
            genderIv.setVisibility(View.GONE);
        }

        int timezone = u.getTimezone();
        long currentTime = System.currentTimeMillis();
        Date date = new Date();
        // currentTimeMillis is UTC-based and the formatter uses the device's default zone, so
        // adding (timezone - 8) hours gives the contact's clock only when the device runs at
        // UTC+8; e.g. timezone 3 moves the shown time back 5 hours. The int product stays in range
        // while the absolute value of (timezone - 8) is at most 596.
        date.setTime(currentTime + (timezone - 8) * 60 * 60 * 1000);
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        String dataStr = format.format(date);
        // Labels: 0 is plain UTC, 12 gets the combined east-west label, 1 to 11 are east and -11
        // to -1 west, e.g. -5 reads "UTC-5(西5区)". Values outside these cases leave the timezone
        // text unchanged.
        if (timezone == 0) {
            timezoneTv.setText("UTC(0区)");
        } else if (12 == timezone) {
            timezoneTv.setText("UTC+" + timezone + "(东西" + timezone + "区)");
        } else if (timezone > 0 && timezone < 12) {
            timezoneTv.setText("UTC+" + timezone + "(东" + timezone + "区)");
        } else if (timezone < 0 && timezone > -12) {
            timezoneTv.setText("UTC-" + Math.abs(timezone) + "(西" + Math.abs(timezone) + "区)");
        }
        // Slashes become dashes only in the shown text; HelperDate.getWeekDay receives the
        // original slash-separated string produced by the format above.
        dateTv.setText("Now " + dataStr.replace("/", "-") + " " + HelperDate.getWeekDay(dataStr));

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disconnects the service connector opened in onCreate.
        imServiceConnector.disconnect(this);


    }
}
