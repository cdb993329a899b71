/*
 * Screen for one call. onCreate reads the call parameters that openActivity put into the intent,
 * binds the IM service, registers on EventBus, adds ChatSingleFragment on first creation, shows an
 * incoming-call notice on the callee side, and starts ringing. The public methods acceptCall,
 * callHandUp, callTimeOut and the toggles act on the call, and each signal goes out through
 * sendCallStatus. Peer signals arrive in onEventMainThread. A timeout, a hang-up, or a peer cancel
 * or timeout all end through endCall, which runs once. onDestroy restores the microphone and
 * speaker and unregisters.
 */
package com.obtania.maoyt.webrtc.ui;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.brivazo.tt.imservice.event.MessageEvent;
import com.brivazo.tt.imservice.event.OtherEvent;
import com.brivazo.tt.imservice.service.IMService;
import com.brivazo.tt.imservice.support.IMServiceConnector;
import com.brivazo.tt.protobuf.IMBaseDefine;
import com.brivazo.tt.protobuf.IMMessage;
import com.brivazo.tt.utils.Logger;

import de.greenrobot.event.EventBus;

/**
 * One-to-one audio or video call. The signalling (request, accept, cancel, timeout) goes through
 * the IM server; the media is a device and is only switched here (microphone, speaker, camera,
 * video). isMe marks the calling side.
 */
public class ChatSingleActivity extends ParentActivity {

    /**
     * Shared by showIncomingNotify and clearAudioVideoNotify, and also used as the request code of
     * the notice's PendingIntent.
     */
    private static final int AV_NOTIFY_ID = 10086;
    private static final String AV_CHANNEL = "av_call";

    private final Logger logger = Logger.getLogger(ChatSingleActivity.class);

    /** True once the callee has accepted; the caller's timeout checks it. */
    public boolean isAccept = false;

    private boolean videoEnable;
    private int appId;
    private int eventId;
    private int roomId;
    private int sessionType;
    private int toId;
    private boolean isMe;
    private String name;
    /**
     * Set by the first endCall so that later end requests return without repeating the cleanup.
     */
    private boolean finished;

    private Ringtone ringtone;
    /**
     * Tracked here so the getters can report the state and onDestroy knows what to set back.
     */
    private boolean micEnabled = true;
    private boolean speakerOn = false;
    /**
     * Camera and video state are only flags in this class: they are flipped by switchCamera and
     * switchVideo and read through the getters.
     */
    private boolean frontCamera = true;
    private boolean videoOn;

    private IMService imService;
    /**
     * imService stays null until the binding reports a connection; until then, sendCallStatus logs
     * and drops any signal.
     */
    private final IMServiceConnector imServiceConnector = new IMServiceConnector() {
        @Override
        public void onIMServiceConnected() {
            imService = imServiceConnector.getIMService();
        }

        @Override
        public void onServiceDisconnected() {
        }
    };

    public static void openActivity(Activity activity, boolean videoEnable, int appId, int eventId, int roomId,
                                    int sessionType, int toId, boolean isMe, String name) {
        // These extra keys must match the ones onCreate reads.
        Intent intent = new Intent(activity, ChatSingleActivity.class);
        intent.putExtra("videoEnable", videoEnable);
        intent.putExtra("appId", appId);
        intent.putExtra("eventId", eventId);
        intent.putExtra("roomId", roomId);
        intent.putExtra("sessionType", sessionType);
        intent.putExtra("toId", toId);
        intent.putExtra("isMe", isMe);
        intent.putExtra("name", name);
        activity.startActivity(intent);
    }

    /** Takes away the notice of an incoming call. */
    public static void clearAudioVideoNotify(Context context) {
        // Cancelling an id that has no notice showing does nothing, so this can be called more
        // than once.
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(AV_NOTIFY_ID);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutid = R.layout.wr_activity_chat_single;
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        videoEnable = intent.getBooleanExtra("videoEnable", false);
        // Missing extras fall back to these defaults; a missing name stays null, and the notice
        // then shows toId instead.
        appId = intent.getIntExtra("appId", 10003);
        eventId = intent.getIntExtra("eventId", 0);
        roomId = intent.getIntExtra("roomId", 0);
        sessionType = intent.getIntExtra("sessionType", 1);
        toId = intent.getIntExtra("toId", 0);
        isMe = intent.getBooleanExtra("isMe", false);
        name = intent.getStringExtra("name");
        // Video starts on exactly when this is a video call.
        videoOn = videoEnable;

        imServiceConnector.connect(this);
        // Registered here and unregistered in onDestroy, so peer signals reach onEventMainThread
        // for the whole life of the screen.
        EventBus.getDefault().register(this);

        // On recreation the fragment manager restores the existing fragment, and adding another
        // would stack two.
        if (savedInstanceState == null) {
            ChatSingleFragment fragment = new ChatSingleFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("videoEnable", videoEnable);
            bundle.putBoolean("isMe", isMe);
            bundle.putString("name", name);
            bundle.putInt("toId", toId);
            fragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().add(R.id.wr_container, fragment).commit();
        }
        // Only the callee gets the notice; both sides ring, with the sound chosen in startAlarm.
        if (!isMe) {
            showIncomingNotify();
        }
        startAlarm();
    }

    private void showIncomingNotify() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist from API 26; creating a channel that already exists again leaves it
            // in place.
            nm.createNotificationChannel(new NotificationChannel(AV_CHANNEL, "call", NotificationManager.IMPORTANCE_HIGH));
        }
        // SINGLE_TOP makes a tap on the notice reuse the call screen when it is on top instead of
        // starting another one.
        Intent back = new Intent(this, ChatSingleActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, AV_NOTIFY_ID, back,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        // Example: an empty name and toId 42 give the title "42".
        String who = TextUtils.isEmpty(name) ? String.valueOf(toId) : name;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, AV_CHANNEL)
                .setSmallIcon(R.drawable.app)
                .setContentTitle(who)
                .setContentText(getString(videoEnable ? R.string.chat_call_video_in : R.string.chat_call_voice_in))
                .setContentIntent(pi)
                .setOngoing(true);
        // The notice is ongoing, so it cannot be swiped away; clearAudioVideoNotify removes it
        // when the call is accepted and when it ends.
        nm.notify(AV_NOTIFY_ID, builder.build());
    }

    private void startAlarm() {
        try {
            // The caller hears the notification sound and the callee the ringtone. Any failure is
            // logged and the call goes on without sound.
            int type = isMe ? RingtoneManager.TYPE_NOTIFICATION : RingtoneManager.TYPE_RINGTONE;
            ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(type));
            if (ringtone != null) {
                ringtone.play();
            }
        } catch (Exception e) {
            logger.e("ring failed: " + e.getMessage());
        }
    }

    /** Stops the ring of a call that is not answered yet. */
    public void closeAlarm() {
        try {
            // Stops only while the ring is playing, so calling it again later has no effect.
            if (ringtone != null && ringtone.isPlaying()) {
                ringtone.stop();
            }
        } catch (Exception e) {
            logger.e("ring stop failed: " + e.getMessage());
        }
    }

    private void sendCallStatus(IMBaseDefine.AVCallStatus status) {
        if (imService == null) {
            logger.e("call signal not sent, IM service not bound: " + status);
            return;
        }
        // Every signal carries the room, event, session type, peer and app ids read in onCreate.
        // The stream type follows the initial videoEnable, not the current videoOn toggle.
        IMBaseDefine.StreamType streamType = videoEnable ? IMBaseDefine.StreamType.VIDEO : IMBaseDefine.StreamType.AUDIO;
        imService.getMessageManager().sendVideoCall(roomId, eventId, IMBaseDefine.SessionType.valueOf(sessionType),
                toId, appId, status, streamType);
    }

    /** The caller gave up after a minute without answer. */
    public void callTimeOut() {
        // The timeout is signalled before endCall finishes the screen, while the activity still
        // exists to show the toast.
        sendCallStatus(IMBaseDefine.AVCallStatus.TIMEOUT);
        Toast.makeText(this, R.string.chat_call_no_answer, Toast.LENGTH_SHORT).show();
        endCall();
    }

    public void acceptCall() {
        // Callee side: marks the call accepted, signals ACCEPT to the caller, removes the incoming
        // notice and posts STARTTIME on the default EventBus.
        isAccept = true;
        sendCallStatus(IMBaseDefine.AVCallStatus.ACCEPT);
        clearAudioVideoNotify(this);
        EventBus.getDefault().post(OtherEvent.STARTTIME);
    }

    /**
     * Ends the call from this side: before an answer it cancels the request (or refuses it), after
     * it hangs up.
     */
    public void callHandUp(String duration) {
        // The same CANCLE status is sent before and after an answer; isAccept only decides whether
        // the duration toast appears. Example: with the call accepted and duration "01:23", the
        // toast shows that text through chat_call_duration; a null or empty duration shows
        // nothing.
        sendCallStatus(IMBaseDefine.AVCallStatus.CANCLE);
        if (isAccept && !TextUtils.isEmpty(duration)) {
            Toast.makeText(this, getString(R.string.chat_call_duration, duration), Toast.LENGTH_SHORT).show();
        }
        endCall();
    }

    public void toggleMic(boolean enable) {
        // The new state is recorded before the device is changed, so onDestroy can tell whether to
        // undo it.
        micEnabled = enable;
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        am.setMicrophoneMute(!enable);
    }

    public void toggleSpeaker(boolean enable) {
        speakerOn = enable;
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        am.setSpeakerphoneOn(enable);
    }

    public void switchCamera() {
        frontCamera = !frontCamera;
    }

    public void switchVideo() {
        videoOn = !videoOn;
    }

    public boolean isMicEnabled() {
        return micEnabled;
    }

    public boolean isSpeakerOn() {
        return speakerOn;
    }

    public boolean isFrontCamera() {
        return frontCamera;
    }

    public boolean isVideoOn() {
        return videoOn;
    }

    /**
     * Signals from the peer of this call: an accept connects it, a cancel or timeout ends it.
     */
    public void onEventMainThread(MessageEvent event) {
        // Only call notices carrying an IMAudioVideoCall get through; other message events on the
        // bus are ignored.
        if (event.getEvent() != MessageEvent.Event.VIDEO_NOTICE_SUCESS || !(event.object instanceof IMMessage.IMAudioVideoCall)) {
            return;
        }
        IMMessage.IMAudioVideoCall call = (IMMessage.IMAudioVideoCall) event.object;
        // Signals from anyone other than this call's peer are dropped, so another user's call
        // signals do not end this one.
        if (call.getFromUserId() != toId) {
            return;
        }
        switch (call.getStatus()) {
            case ACCEPT:
                // Only the caller reacts to a peer ACCEPT, and only once; the callee has already
                // set isAccept in acceptCall.
                if (isMe && !isAccept) {
                    isAccept = true;
                    EventBus.getDefault().post(OtherEvent.STARTTIME);
                }
                break;
            case CANCLE:
            case TIMEOUT:
                // The toast is shown before endCall finishes the screen.
                Toast.makeText(this, R.string.chat_call_ended, Toast.LENGTH_SHORT).show();
                endCall();
                break;
            default:
                break;
        }
    }

    private void endCall() {
        // Once finished is set, a second end request, such as a peer CANCLE that arrives after a
        // local hang-up, returns here at once.
        if (finished) {
            return;
        }
        finished = true;
        closeAlarm();
        clearAudioVideoNotify(this);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Stops the ring again in case the screen is destroyed without going through endCall.
        closeAlarm();
        // The device's microphone and speaker are set back for other apps.
        if (!micEnabled) {
            toggleMic(true);
        }
        if (speakerOn) {
            toggleSpeaker(false);
        }
        // Unregistering before super.onDestroy keeps late bus events from reaching an activity
        // that is being destroyed.
        EventBus.getDefault().unregister(this);
        imServiceConnector.disconnect(this);
        super.onDestroy();
    }
}
