/*
 * Drives the control overlay of a one-to-one voice or video call hosted by ChatSingleActivity.
 * onAttach reads the call arguments, and initView shows a button set chosen by whether this side
 * is the caller and whether video is on. The click handlers forward to the activity's mic,
 * speaker, camera, video, accept and hang-up methods. Binding the IM service in onCreate leads to
 * initUserInfo, which fills the peer's avatar and name. A STARTTIME event on the EventBus restarts
 * the call timer and reveals in-call controls for the caller, while the callee reveals them on
 * accept. onDestroy stops the timer, unbinds and unregisters.
 */
package com.obtania.maoyt.webrtc.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.obtania.maoyt.R;
import com.obtania.maoyt.echat.widget.CharAvatarView;
import com.brivazo.tt.DB.entity.UserEntity;
import com.brivazo.tt.imservice.event.OtherEvent;
import com.brivazo.tt.imservice.service.IMService;
import com.brivazo.tt.imservice.support.IMServiceConnector;
import com.brivazo.tt.utils.Logger;

import de.greenrobot.event.EventBus;

public class ChatSingleFragment extends Fragment {

    /**
     * Cast in onAttach, so the host must be a ChatSingleActivity or the cast throws.
     */
    private ChatSingleActivity activity;

    /**
     * Cached across onCreateView calls so the layout, views and listeners are built once per
     * fragment instance.
     */
    public View rootView;
    private CharAvatarView charAvatarView;

    private TextView nameTv, descrTv;

    private LinearLayout headerLayout, smallLayout;

    //切换摄像头
    private boolean isswitchcamera = true;
    //切换视频
    private boolean isswitchvoice = true;

    //voice and video
    private LinearLayout switch_mute, switch_camera, switch_voice;
    /**
     * Holds the call duration, and its text is what hang-up passes to callHandUp.
     */
    public Chronometer timeCt;

    //accept
    private LinearLayout wr_switch_accept;

    //switch_hang_up
    private RelativeLayout wr_switch_voice, wr_switch_camera, switch_hang_up, wr_switch_mute;
    private LinearLayout wr_switch_hang_up, hand_free;
    private RelativeLayout wr_hand_free;

    /**
     * Set from arguments in onAttach; it stays false when no arguments were given.
     */
    private boolean videoEnable;

    /**
     * True on the calling side: it selects the caller layout and is the only side subject to the
     * unanswered-call timeout.
     */
    private boolean isMe;

    private Logger logger = Logger.getLogger(ChatSingleFragment.class);

    /**
     * Starts true to match the call_mute_bg_off background initView sets on the mute button.
     */
    private boolean enableMic = true;

    private boolean enableSpeaker = false;

    private UserEntity userEntity;

    private String name = "";

    /**
     * Login id of the peer, used for the database lookup in initUserInfo; 0 when arguments are
     * missing.
     */
    private int toId;
    private IMService imService;

    //绑定IM服务后加载对方用户信息
    private IMServiceConnector imServiceConnector = new IMServiceConnector() {
        public void onIMServiceConnected() {
            logger.e("ChatSingleFragment#onIMServiceConnected");
            imService = imServiceConnector.getIMService();
            initUserInfo();
        }

        public void onServiceDisconnected() {
        }
    };

    /**
     * Resetting the base to now makes the display restart at 00:00, so shown time counts from
     * connection.
     */
    public void setTime() {
        timeCt.setVisibility(View.VISIBLE);
        timeCt.setBase(SystemClock.elapsedRealtime());
        timeCt.start();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = ((ChatSingleActivity) getActivity());
        Bundle bundle = getArguments();
        if (bundle != null) {
            videoEnable = bundle.getBoolean("videoEnable");
            isMe = bundle.getBoolean("isMe");
            name = bundle.getString("name");
            toId = bundle.getInt("toId");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imServiceConnector.connect(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        // A non-null rootView means views already exist, so inflation, lookups and listener wiring
        // are skipped.
        if (rootView == null) {
            rootView = onInitloadView(inflater, container, savedInstanceState);
            initView(rootView);
            initListener();
        }
        return rootView;
    }

    private View onInitloadView(LayoutInflater inflater, ViewGroup container,
                                Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wr_fragment_room_control_single, container, false);
        return view;
    }

    /**
     * Does nothing until the service is bound. The avatar prefers the image URL, then mainName,
     * realName, the passed name, then "?". The name label follows the same order but strips
     * "#buyer" from realName, e.g. realName "Tom#buyer" with empty mainName shows "Tom" as the
     * name and "Tom#buyer" as avatar text.
     */
    private void initUserInfo() {
        if (null != imService) {
            // 配置标题信息
            if (imService.getDbInterface().openHelper != null) {
                logger.e("imService != openHelper  " + toId);
                userEntity = imService.getDbInterface().getByLoginId(toId);
            }

            if (userEntity != null) {
                logger.e("userEntity != null");
                if (!TextUtils.isEmpty(userEntity.getAvatar())) {
                    //加载圆角头像
                    Glide.with(getActivity()).asBitmap().load(userEntity.getAvatar()).centerCrop().into(new BitmapImageViewTarget(charAvatarView) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            // The loaded bitmap is wrapped in a circular drawable so the avatar
                            // appears round instead of square-cropped.
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(getActivity().getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            charAvatarView.setImageDrawable(circularBitmapDrawable);
                        }
                    });
                } else {
                    if (!TextUtils.isEmpty(userEntity.getMainName())) {
                        charAvatarView.setText(userEntity.getMainName());
                    } else if (!TextUtils.isEmpty(userEntity.getRealName())) {
                        charAvatarView.setText(userEntity.getRealName());
                    } else if (!TextUtils.isEmpty(name)) {
                        charAvatarView.setText(name);
                    } else {
                        charAvatarView.setText("?");
                    }

                }
                if (!TextUtils.isEmpty(userEntity.getMainName())) {
                    nameTv.setText(userEntity.getMainName());
                } else if (!TextUtils.isEmpty(userEntity.getRealName())) {
                    if (userEntity.getRealName().contains("#buyer")) {
                        String realName = userEntity.getRealName().replace("#buyer", "");
                        nameTv.setText(realName);
                    } else {
                        nameTv.setText(userEntity.getRealName());
                    }
                } else if (!TextUtils.isEmpty(name)) {
                    nameTv.setText(name);
                } else {
                    nameTv.setText("?");
                }
            } else {
                nameTv.setText("?");
                charAvatarView.setText("?");
            }
        }
    }

    /**
     * Lookups must precede the isMe/videoEnable branching below, since every branch only toggles
     * visibility on these views.
     */
    private void initView(View rootView) {
        charAvatarView = rootView.findViewById(R.id.charAvatarView);
        nameTv = rootView.findViewById(R.id.name_tv);
        descrTv = rootView.findViewById(R.id.descripe);

        headerLayout = rootView.findViewById(R.id.header_layout);
        switch_mute = rootView.findViewById(R.id.switch_mute);
        switch_camera = rootView.findViewById(R.id.switch_camera);
        hand_free = rootView.findViewById(R.id.hand_free);
        switch_voice = rootView.findViewById(R.id.switch_voice);
        wr_switch_mute = rootView.findViewById(R.id.wr_switch_mute);
        wr_switch_camera = rootView.findViewById(R.id.wr_switch_camera);
        wr_hand_free = rootView.findViewById(R.id.wr_hand_free);
        wr_switch_voice = rootView.findViewById(R.id.wr_switch_voice);
        wr_switch_hang_up = rootView.findViewById(R.id.wr_switch_hang_up);

        wr_switch_accept = rootView.findViewById(R.id.wr_switch_accept);
        switch_hang_up = rootView.findViewById(R.id.switch_hang_up);

        timeCt = rootView.findViewById(R.id.chronometer);
        // Hidden by default; only the caller branch below reveals it before the call connects.
        timeCt.setVisibility(View.GONE);

        wr_switch_mute.setBackgroundResource(R.drawable.call_mute_bg_off);

        if (isMe) {
            descrTv.setText("calling");
            // The caller's chronometer runs (and shows the dialing time) from here so the timeout
            // check in initListener gets ticks; a hidden chronometer gets none. setTime later
            // resets the base, so the time counts from connection, not from dialing.
            timeCt.setVisibility(View.VISIBLE);
            timeCt.start();
            // Caller on video: only the hang-up row stays, and the header with avatar and name is
            // hidden too.
            if (videoEnable) {
                switch_voice.setVisibility(View.GONE);
                switch_camera.setVisibility(View.GONE);
                switch_mute.setVisibility(View.GONE);
                wr_switch_hang_up.setVisibility(View.VISIBLE);
                hand_free.setVisibility(View.GONE);
                wr_switch_accept.setVisibility(View.GONE);
                headerLayout.setVisibility(View.GONE);
            } else {
                switch_mute.setVisibility(View.GONE);
                wr_switch_hang_up.setVisibility(View.VISIBLE);
                switch_camera.setVisibility(View.GONE);
                hand_free.setVisibility(View.GONE);
                wr_switch_accept.setVisibility(View.GONE);
                switch_voice.setVisibility(View.GONE);
            }
        } else {
            if (videoEnable) {
                switch_voice.setVisibility(View.GONE);
                switch_mute.setVisibility(View.GONE);
                wr_switch_hang_up.setVisibility(View.VISIBLE);
                switch_camera.setVisibility(View.GONE);
                hand_free.setVisibility(View.GONE);
                wr_switch_accept.setVisibility(View.VISIBLE);
                descrTv.setText("invites you to video call");
            } else {
                switch_voice.setVisibility(View.GONE);
                switch_mute.setVisibility(View.GONE);
                wr_switch_hang_up.setVisibility(View.VISIBLE);
                switch_camera.setVisibility(View.GONE);
                hand_free.setVisibility(View.GONE);
                wr_switch_accept.setVisibility(View.VISIBLE);
                descrTv.setText("invites you to voice call");
            }
        }
    }

    private void initListener() {

        timeCt.setOnChronometerTickListener(chronometer -> {
            // Fires once more than 30*2*1000 = 60000 ms have passed since the base while the
            // caller's call is still not accepted. Stopping the chronometer ends the ticks, so
            // callTimeOut is not called again.
            if (!activity.isAccept && (isMe) && SystemClock.elapsedRealtime() - timeCt.getBase() > (30 * 2 * 1000)) {
                timeCt.stop();
                activity.callTimeOut();
            }
        });

        /**切换静音模式*/
        wr_switch_mute.setOnClickListener(v -> {
            // The flag is flipped before the background is chosen and before the activity is told,
            // so view and audio agree; the "on" drawable marks the mic muted.
            enableMic = !enableMic;
            if (enableMic) {
                wr_switch_mute.setBackgroundResource(R.drawable.call_mute_bg_off);
            } else {
                wr_switch_mute.setBackgroundResource(R.drawable.call_mute_bg_on);
            }
            activity.toggleMic(enableMic);
        });

        //挂断
        switch_hang_up.setOnClickListener(v -> activity.callHandUp(timeCt.getText().toString()));
        //接听
        wr_switch_accept.setOnClickListener(v -> {
            // After accepting, the accept button goes and the in-call controls appear, mirroring
            // what STARTTIME does for the caller: camera and video switches for video, mute and
            // hands-free for voice.
            activity.acceptCall();
            wr_switch_accept.setVisibility(View.GONE);
            if (videoEnable) {
                headerLayout.setVisibility(View.GONE);
                switch_voice.setVisibility(View.VISIBLE);
                switch_camera.setVisibility(View.VISIBLE);
            } else {
                descrTv.setVisibility(View.GONE);
                switch_mute.setVisibility(View.VISIBLE);
                hand_free.setVisibility(View.VISIBLE);
            }
        });
        //切换摄像头
        wr_switch_camera.setOnClickListener(v -> {
            // The flag only picks the button background; switchCamera takes no argument, so the
            // activity keeps its own camera state.
            isswitchcamera = !isswitchcamera;
            if (isswitchcamera) {
                wr_switch_camera.setBackgroundResource(R.drawable.call_mute_bg_off);
            } else {
                wr_switch_camera.setBackgroundResource(R.drawable.call_mute_bg_on);
            }
            activity.switchCamera();
        });
        //切换免提
        wr_hand_free.setOnClickListener(v -> {
            // Unlike the mic, the "on" drawable here marks the speaker enabled, so in both buttons
            // "on" means the toggle is active.
            enableSpeaker = !enableSpeaker;
            if (enableSpeaker) {
                wr_hand_free.setBackgroundResource(R.drawable.call_mute_bg_on);
            } else {
                wr_hand_free.setBackgroundResource(R.drawable.call_mute_bg_off);
            }
            activity.toggleSpeaker(enableSpeaker);
        });
        //切换视频
        wr_switch_voice.setOnClickListener(v -> {
            // Like the camera flag, this only drives the background; switchVideo receives no
            // state.
            isswitchvoice = !isswitchvoice;
            if (isswitchvoice) {
                wr_switch_voice.setBackgroundResource(R.drawable.call_mute_bg_off);
            } else {
                wr_switch_voice.setBackgroundResource(R.drawable.call_mute_bg_on);
            }
            activity.switchVideo();
        });
    }

    /**
     * Named for EventBus main-thread delivery, so the view changes run on the UI thread. Only
     * STARTTIME is handled, and other values fall through doing nothing.
     */
    public void onEventMainThread(OtherEvent event) {
        logger.e("OtherEvent " + event);
        switch (event) {
            case STARTTIME:
                // The timer restarts at connection time, the ringing is closed and the status text
                // is hidden for both sides.
                setTime();
                activity.closeAlarm();
                descrTv.setVisibility(View.GONE);
                // Only the caller reveals controls here, because the callee already did so in its
                // accept handler.
                if (isMe) {
                    if (videoEnable) {
                        switch_voice.setVisibility(View.VISIBLE);
                        switch_camera.setVisibility(View.VISIBLE);
                        headerLayout.setVisibility(View.GONE);
                    } else {
                        switch_mute.setVisibility(View.VISIBLE);
                        hand_free.setVisibility(View.VISIBLE);
                    }
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // timeCt is null if the view was never created, so the stop is guarded.
        if (timeCt != null) {
            timeCt.stop();
        }
        // Unbinding and unregistering pair with the connect in onCreate and the register in
        // onCreateView.
        imServiceConnector.disconnect(getActivity());
        EventBus.getDefault().unregister(this);
    }
}
