/*
 * Runs a live camera push session as a full-screen activity that a subclass completes by supplying
 * the VPush engine and the background service class. A static startPush launches the subclass with
 * a PushBean extra and blocks a second launch through a static flag. onCreate validates the bean,
 * wires the views, registers the phone-call and accelerometer listeners, and after a short loading
 * delay requests camera and audio permissions before creating the pusher. The pusher reports back
 * through the VPushCallback methods, which drive the start/stop button, the loading overlay, the
 * error tip with automatic retries, and the duration text. Control views counter-rotate with the
 * device instead of the layout. While pushing, pausing binds a background service and resuming
 * unbinds it, and onDestroy releases everything and clears the running flag.
 */
package com.bradanex.vpush;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Base activity for Push
 * you can extend it for your customed vpush activity
 */
public abstract class AbsVPushActivity extends AppCompatActivity implements VPushCallback {
        /**
         * Process-wide flag set by startPush and cleared only at the very end of onDestroy. While
         * it is true, every further startPush call is logged and ignored, so a second push screen
         * cannot open before the first is destroyed.
         */
        private static boolean hasRunning = false;

        /**
         * Launch parameters read back from the Intent in onCreate. It stays null when the extra is
         * missing or of another type, and it is cleared in onDestroy.
         */
        protected PushBean pushBean;

        private TextView title, startOrStop, duration;
        private View switchCamera;
        private View titleRoot;

        private View loadingRoot;
        private TextView loadingText;
        /**
         * Created by initPusher only after both permissions are granted. Until then it is null,
         * and the shared click listener ignores every click.
         */
        private VPush pusher;
        // top preview container
        private ViewGroup previewContainer;
        // stop alert layout
        private View confirmExitViewRoot, confirmExitContentView;
        // retry count
        private int retryCount = 0;
        // retry alert layout
        private View tipErrorViewRoot, tipErrorContentView, tipErrorBtnDivider, tipErrorBtnRetry;
        /**
         * Message label inside the error tip, filled by showTipError only when the tip is being
         * shown.
         */
        private TextView tipErrorTextView;
        // start push background service connection
        private ServiceConnection pushServiceConn;

        /**
         * Kept so unregisterPhoneStateListener can pass the same instance with LISTEN_NONE.
         */
        private MyPhoneStateListener mPhoneStateListener;
        // is activity exit by user manually ?
        protected boolean isForwardlyExit = false;
        // current orientation
        private int currentOrientation = 0 ;
        // ValueAnimator by layout rotation
        private ValueAnimator rotateAnimator;
        // views list need to orientation rotate
        private final List<View> needRotateViewList = new ArrayList<> ();
        // is sensor allow to detect orientation
        private boolean canDetectOrientation = false;
        // OrientationEventListener for layout orientation rotate
        private OrientationListener mOrientationListener;
        //client dialog
        private Dialog confirmExitDialog;

        /**
         * Manager, sensor and listener are kept together so unregisterAccelerometerListener can
         * remove the exact registration made in onCreate.
         */
        private SensorManager sensorManager;
        private Sensor sensor;
        private SensorEventListener sensorEventListener;


        /**
         * Factory implemented by the subclass. It is called once from initPusher with the
         * application context, and only after camera and record permissions are granted.
         */
        protected abstract
        VPush createPush(Context context);

        /**
         * Convenience overload: wraps the URL, key and activity class in a new PushBean and defers
         * every check to the bean overload.
         */
        public static void startPush(Fragment fragment, String serverUrl, String key, Class<? extends AbsVPushActivity> activityClass){
                startPush(fragment, new PushBean(serverUrl, key, activityClass));
        }

        public static void startPush(Activity activity, String serverUrl, String key, Class<? extends AbsVPushActivity> activityClass){
                startPush(activity, new PushBean(serverUrl, key, activityClass));
        }

        /**
         * Start push by {@link PushBean}
         *
         * @param bean push parameters
         */
        public static void startPush(Fragment fragment, PushBean bean){
                // Guard against a second session. The flag stays set until the running activity
                // finishes onDestroy.
                if(hasRunning){
                        L.e("VPush", "------start VPush, but VPush is running, skip-------");
                        return;
                }
                // The bean names the concrete subclass to launch, because this class is abstract
                // and cannot be started itself.
                Class<?> activityClass = bean.vpushActivityClass;
                if(null == activityClass){
                        L.e("VPush", "------start VPush, but pushBean.vpushActivityClass is null !!! -------");
                        return;
                }
                Intent intent = new Intent(fragment.getActivity(), activityClass);
                // Stored as a Serializable extra under "pushBean", the same key onCreate reads
                // back.
                intent.putExtra("pushBean", bean);
                // A positive requestCode launches for result, so the caller's result callback
                // fires on finish. Zero or negative uses a plain start.
                if(bean.requestCode > 0){
                        fragment.startActivityForResult(intent, bean.requestCode);
                }else{
                        fragment.startActivity(intent);
                }
                // Set only after a launch was issued. Both early returns leave the flag as it was.
                hasRunning = true;
        }

        /**
         * Activity counterpart of the Fragment overload, with the same checks in the same order.
         */
        public static void startPush(Activity activity, PushBean bean){
                if(hasRunning){
                        L.e("VPush", "------start VPush, but VPush is running, skip-------");
                        return;
                }
                Class<?> activityClass = bean.vpushActivityClass;
                if(null == activityClass){
                        L.e("VPush", "------start VPush, but pushBean.vpushActivityClass is null !!! -------");
                        return;
                }
                Intent intent = new Intent(activity, activityClass);
                intent.putExtra("pushBean", bean);
                if(bean.requestCode > 0){
                        activity.startActivityForResult(intent, bean.requestCode);
                }else{
                        activity.startActivity(intent);
                }
                hasRunning = true;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // Both bars get dark colors, and passing false clears the light-status-bar flag so
                // the status icons draw light on the dark bar.
                setNavigationBarColor(0xFF333333);
                setStatusBarColor(0xFF222222);
                setStatusBarTextColorMode(false);
                // getLayoutId may be overridden, but init looks views up by fixed ids, so a
                // replacement layout must contain all of them.
                setContentView(getLayoutId());

                // The instanceof test also handles a missing extra, which comes back as null and
                // leaves pushBean null.
                Serializable extra = getIntent().getSerializableExtra("pushBean");
                if(extra instanceof PushBean){
                        pushBean = (PushBean) extra;
                }
                // Order matters here: init must run first because delayInitPusher calls
                // showLoading, which uses views that init looks up.
                if(null != pushBean && pushBean.isValid()){
                        init();
                        registerPhoneStateListener();
                        registerAccelerometerListener();
                        delayInitPusher();
                        return;
                }
                // A missing or invalid bean shows an error toast and finishes. onDestroy still
                // runs and resets the running flag, and its helpers null-check the views that were
                // never looked up.
                toast("error");
                printe("----pushBean invalid-----");
                finish();
        }

        /**
         * Shows the loading overlay, then posts dismissal and the permission request through
         * onPost. If the activity is already finishing when this runs, nothing is posted and
         * permissions are never requested.
         */
        private void delayInitPusher(){
                showLoading(null);
                onPost(() -> {
                        dismissLoading();
                        requestPermissions();
                }, getDelayInitPusherMs());
        }

        /**
         * override this method if you want to finish
         * the activity loading animation earlier
         * default delay time is 300ms
         */
        protected int getDelayInitPusherMs(){
                // Delay in milliseconds between showing the loading overlay and requesting
                // permissions.
                return 300;
        }

        /**
         * free resources
         */
        @Override
        protected void onDestroy() {
                // View animations are cancelled first so their pending end actions do not fire
                // while the screen is torn down.
                cancelErrorTipAnimate();
                cancelLoadingAnimate();
                cancelConfirmExitViewAnimate();
                cancelPanelAnimate();
                releaseRotateAnimate();
                releaseOrientationListener();
                unregisterAccelerometerListener();
                unregisterPhoneStateListener();
                // Unbinds the background service if onPause bound one and onResume never came.
                stopPushBackgroundService();
                dismissLoading();
                if(null != confirmExitDialog) confirmExitDialog.dismiss();
                confirmExitDialog = null;
                if(null != previewContainer) previewContainer.removeAllViews();
                // The pusher is stopped before it is released, then dropped so late clicks and
                // callbacks see null.
                if(null != pusher){
                        pusher.stop();
                        pusher.release();
                }
                pusher = null;
                pushBean = null;
                super.onDestroy();
                // Cleared after super.onDestroy, so a new startPush is accepted only once this
                // instance is fully gone.
                hasRunning = false;
        }

        /**
         * push forward to background
         */
        @Override
        protected void onPause() {
                // The background service is bound only while actually pushing. onResume unbinds it
                // again, so the binding covers just the paused period.
                if(isPushing()){
                        startServiceForPushBackground();
                }
                stopOrientationListener();
                // Lets the screen sleep while paused; onResume turns keep-screen-on back on
                // through the same container.
                if(null != previewContainer) previewContainer.setKeepScreenOn(false);
                super.onPause();
        }

        /**
         * push restart
         */
        @Override
        protected void onResume() {
                super.onResume();
                if(null != previewContainer) previewContainer.setKeepScreenOn(true);
                startOrientationListener();
                // Runs on every resume. When nothing was bound, the null check inside makes it do
                // nothing.
                stopPushBackgroundService();
        }

        //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~phone state listener~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

        private class MyPhoneStateListener extends PhoneStateListener{

                /**
                 * Going off-hook (a call answered or placed) ends the session at once through
                 * onForceExit, without the confirm dialog. Ringing and idle states are only
                 * logged.
                 */
                @Override
                public void onCallStateChanged(int state, String phoneNumber) {
                        printe("---Phone state, number:" + phoneNumber + "  state: " + state);
                        //phone is calling --> stop push
                        switch (state) {
                                case TelephonyManager.CALL_STATE_OFFHOOK:
                                        printe("-----Phone call, offHook-------");
                                        onForceExit("phone call");
                                        break;
                                case TelephonyManager.CALL_STATE_IDLE:
                                        printe("-----Phone call, idle-------");
                                        break;
                                case TelephonyManager.CALL_STATE_RINGING:
                                        printe("-----Phone call, ringing-------");
                                        break;
                        }
                }
        }

        /**
         * Registered in onCreate after init, and listens for call-state changes only.
         */
        private void registerPhoneStateListener(){
                //register phone listener
                mPhoneStateListener = new MyPhoneStateListener();
                ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        /**
         * Passing LISTEN_NONE with the same listener instance stops all callbacks to it.
         */
        private void unregisterPhoneStateListener(){
                if(null!=mPhoneStateListener) {
                        ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
                }
        }

        //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

        /**
         * ask camera and record permission,
         * init the pusher once all are granted
         */
        private void requestPermissions(){
                // Both permissions are requested together under code 1000, which
                // onRequestPermissionsResult matches.
                String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

                for(String permission : permissions){
                        // The first missing permission triggers a single request for the whole
                        // array and returns. initPusher runs here only when both are already
                        // granted.
                        if(PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(getContext() , permission)){
                                ActivityCompat.requestPermissions(this , permissions, 1000);
                                return;
                        }
                }
                initPusher();
        }

        @Override
        public
        void
        onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                // Only this screen's request code is handled. A single denied entry finishes the
                // activity with a toast.
                if (1000 == requestCode) {
                        boolean allAccepted = true;
                        for (int result : grantResults) {
                                if (PackageManager.PERMISSION_DENIED == result) {
                                        allAccepted = false;
                                        break;
                                }
                        }
                        if (allAccepted) {
                                initPusher();
                        }else{
                                //permission be denied, finish
                                toast(R.string.permission_denied);
                                printe("----permission_denied-----");
                                finish();
                        }
                }
        }

        /**
         * init all resources
         */
        private void init(){
                // The title panel starts activated, matching its visible state. Tapping the
                // preview flips this flag.
                titleRoot = findViewById(R.id.title_root);
                titleRoot.setActivated(true);
                title = titleRoot.findViewById(R.id.title);
                previewContainer = findViewById(R.id.preview_root);
                duration = findViewById(R.id.duration);
                startOrStop = findViewById(R.id.start_stop_push);
                switchCamera = findViewById(R.id.switch_camera);

                //confirm exit layout
                confirmExitViewRoot = findViewById(R.id.confirm_exit_root);
                confirmExitContentView = confirmExitViewRoot.findViewById(R.id.confirm_exit_content);
                // One listener routes every click by view id. Registering it on the overlay roots
                // (loading, error, confirm) also makes them clickable, so they swallow taps meant
                // for the controls underneath.
                Listener listener = new Listener();
                startOrStop.setOnClickListener(listener);
                switchCamera.setOnClickListener(listener);
                previewContainer.setOnClickListener(listener);
                findViewById(R.id.back).setOnClickListener(listener);
                confirmExitViewRoot.setOnClickListener(listener);
                // The dialog body has its own branch that only returns, so taps inside it do not
                // reach the root's dismiss handling.
                confirmExitContentView.setOnClickListener(listener);
                findViewById(R.id.cancel).setOnClickListener(listener);
                findViewById(R.id.confirm_exit).setOnClickListener(listener);

                loadingRoot = findViewById(R.id.loading_root);
                loadingRoot.setOnClickListener(listener);
                loadingText = loadingRoot.findViewById(R.id.loading_tip);

                ((TextView) findViewById(R.id.title)).setText(pushBean.title);

                // Error tip views: the divider and retry button are shown or hidden per error by
                // showTipError.
                tipErrorViewRoot = findViewById(R.id.error_tip_root);
                tipErrorViewRoot.setOnClickListener(listener);
                tipErrorTextView = tipErrorViewRoot.findViewById(R.id.tip_error_msg);
                tipErrorContentView = tipErrorViewRoot.findViewById(R.id.error_tip_content);
                tipErrorBtnDivider = tipErrorViewRoot.findViewById(R.id.error_divider_btn);
                tipErrorBtnRetry = tipErrorViewRoot.findViewById(R.id.retry);
                findViewById(R.id.exit).setOnClickListener(listener);
                findViewById(R.id.retry).setOnClickListener(listener);
        }

        /**
         * init vpush
         */
        private void initPusher(){
                // After this point the pusher is non-null, so clicks take effect, and this
                // activity receives all engine callbacks.
                pusher = createPush(getContext());
                pusher.init(getContext(), this);
        }

        /**
         * title view appear or disappear
         */
        protected void onPanelHiddenChanged(boolean toActivated){
                // Made visible before fading so a fade-in can show. It is set GONE only when a
                // fade-out completes, and the earlier cancel lets a quick re-toggle start from the
                // current alpha.
                if (null == titleRoot) {
                        return;
                }
                titleRoot.setVisibility(View.VISIBLE);
                titleRoot.animate().cancel();
                titleRoot.animate()
                        .alpha(toActivated ? 1 : 0)
                        .setDuration(300)
                        .withEndAction(() -> {
                                if (!toActivated) {
                                        titleRoot.setVisibility(View.GONE);
                                }
                        })
                        .start();
        }

        /**
         * Called from onDestroy; returns early when init never ran.
         */
        protected void cancelPanelAnimate(){
                if (null == titleRoot) {
                        return;
                }
                titleRoot.animate().cancel();
        }


        /**
         * Override to use another layout; it must still contain every id that init looks up.
         */
        protected int getLayoutId(){
                return R.layout.layout_activity_vpush;
        }

        /**
         * if customed config
         */
        @Override
        public ConfigBean getConfig(){
                // Returns null by default. Subclasses override it to supply a ConfigBean.
                return null;
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
        }

        //get application context
        private Context getContext(){
                // The application context is used for the pusher, the orientation listener, toasts
                // and permission checks, so none of them keep a reference to this activity.
                return getApplicationContext();
        }

        /**
         * calculated the really rotation value
         * if value < 0, must >= -90
         * if value > 360, must <= 360
         *
         * Because the changing orientation is that reverse on clock
         * so only you view rotate 90 degree, we can see the change of real gravity
         * but if value is 270, which mean perhaps you rotate from 90 to 270, or rotate form 0 to 270
         * so target degree need to specified
         */
        private float calcTargetDegree( float fromDegree,  float toDegree) {
                // Inputs are 0, 90, 180 or 270 from checkOrientationChanged. Picks an end value so
                // the turn goes the short way. From 270 to 0 it returns 360, a +90 turn instead of
                // -270. From 0 to 270 it returns -90, a -90 turn. From 90 to 0 it returns plain 0.
                if (0 == toDegree) { //target
                        if (270 == fromDegree) {
                                return 360;
                        } else if (90 == fromDegree) {
                                return 0;
                        }
                }
                if(0 == fromDegree && 270 == toDegree){
                        return -90;
                }


                //Ignore two orientation change
                float absRotation = Math.abs(toDegree - fromDegree);
                // General case, e.g. from 90 to 270: the difference is 180, which is not above
                // 180, so 270 is returned unchanged.
                if(absRotation > 180){
                        return fromDegree - (360 - absRotation);
                } else{// 0 <= absRotation <= 180
                        return toDegree;
                }
        }

        /**
         * @param views  Target views, need rotate
         * @param fromDegree From degree 
         * @param toDegree To degree 
         */
        private void animateView( List<View> views,  float fromDegree,  float toDegree){
                // Does nothing for a null or empty list. Any running rotation is cancelled first.
                if(null==views || views.size()<= 0){
                        return ;
                }
                cancelRotateAnimate();
                // Starts from the first view's current rotation rather than fromDegree, so an
                // interrupted turn continues from where it stopped.
                rotateAnimator = ValueAnimator.ofFloat(views.get(0).getRotation() , calcTargetDegree(fromDegree, toDegree));
                rotateAnimator.addUpdateListener(animation -> {
                        Object value = animation.getAnimatedValue();
                        if(null == value || !(value instanceof Float)){
                                return;
                        }
                        float fValue = (float) value;
                        // Every frame sets all listed views to the same angle. 360 is written as
                        // the equivalent 0, which keeps stored rotations below 360.
                        for(View view : views) view.setRotation((360==fValue) ? 0 : fValue);

                        // On the last frame a negative end value is normalised, e.g. -90 becomes
                        // 270. The list, which is the shared needRotateViewList, is then cleared.
                        if(animation.getAnimatedFraction() >= 1){
                                if(fValue < 0){
                                        for(View view : views) view.setRotation(fValue + 360);
                                }
                                views.clear();
                        }
                });
                rotateAnimator.setDuration(getRotateDuration());
                rotateAnimator.start();
        }

        /**
         * need rotate views list 
         * @param originList views list
         * @return views list
         */
        protected List<View> onRotateView(List<View> originList){
                // Default set of counter-rotated controls. Overrides can add views by calling
                // super and appending. The list passed in is cleared before each call.
                originList.add(startOrStop);
                originList.add(switchCamera);
                originList.add(duration);
                originList.add(confirmExitContentView);
                originList.add(tipErrorContentView);

                return originList;
        }
        /**
         * view rotation duration
         * override this method if you want change the duration of view rotation
         * @return duration by millis
         */
        protected int getRotateDuration(){
                // Duration in milliseconds of each counter-rotation animation.
                return 300;
        }
        /**
         * Cancels the running rotation and drops the reference so a new animator is built next
         * time.
         */
        private void cancelRotateAnimate(){
                if(null!=rotateAnimator) rotateAnimator.cancel();
                rotateAnimator = null;
        }

        /**
         * Used only at teardown; it also empties the shared view list.
         */
        private void releaseRotateAnimate(){
                cancelRotateAnimate();
                needRotateViewList.clear();
        }

        /**
         * check is orientation changed manually
         * @param newOrientation new orientation
         */
        private void checkOrientationChanged(final int newOrientation){
                // Converts the device angle into the view angle that counters it: 0 stays 0, and
                // any other value becomes 360 minus it, so 90 maps to 270 and 270 maps to 90. Only
                // a real change notifies, with the old value, before the new one is stored.
                int limitOrientation = 0 == newOrientation ? 0 : (360 - newOrientation);
                if(currentOrientation != limitOrientation){
                        int old = currentOrientation ;
                        onOrientationChanged(old , limitOrientation);
                        currentOrientation = limitOrientation;
                }
        }
        /**
         * Rebuilds the list from onRotateView each time and animates it. An override that skips
         * super gets no rotation.
         */
        protected void onOrientationChanged( int orientationFrom,  int orientationTo){
                printe("------onOrientationChanged------- " + orientationTo);
                needRotateViewList.clear();
                animateView(onRotateView(needRotateViewList) , orientationFrom , orientationTo);
        }

        private class OrientationListener extends OrientationEventListener {
                public OrientationListener(Context context, int rate) {
                        super(context, rate);
                }

                @Override
                public void onOrientationChanged( int o) {
                        if(ORIENTATION_UNKNOWN == o){
                                return ;
                        }
                        //Whether or not should take forward control sensor orientation
                        if(!canDetectOrientation) return ;
                        // Snaps to a quadrant only within 10 degrees of it. An angle such as 45
                        // matches none, so -1 stays and the last orientation is kept, which stops
                        // flicker near the boundaries.
                        int rate = -1;
                        if((isNear(o , 0))){
                                rate = 0;
                        }else if((isNear(o , 90))){
                                rate = 90;
                        }else if((isNear(o , 180))){
                                rate = 180;
                        }else if((isNear(o , 270))){
                                rate = 270;
                        }

                        if(-1!=rate) checkOrientationChanged(rate);
                }

                /**
                 * The 0 band wraps around the circle: [0,10) or (350,360]. Other targets use an
                 * open band, e.g. 90 accepts 81 through 99.
                 */
                private boolean isNear( int orientation,  int target){
                        if(0 == target || 360 == target){
                                return ((0<=orientation && orientation<10) ||
                                        (350 < orientation && orientation<=360));
                        }else{
                                return orientation > (target - 10) && orientation < (target + 10);
                        }
                }
        }

        /**
         * Created lazily on the first resume and reused afterwards. It is enabled only when the
         * device can supply orientation readings.
         */
        private void startOrientationListener(){
                if(null == mOrientationListener){
                        mOrientationListener = new OrientationListener(getContext() , SensorManager.SENSOR_DELAY_NORMAL);
                }
                if(mOrientationListener.canDetectOrientation()) mOrientationListener.enable();
        }

        /**
         * Disables the listener but keeps the instance for the next resume.
         */
        private void stopOrientationListener(){
                if(null!=mOrientationListener){
                        mOrientationListener.disable();
                }
        }

        /**
         * Nulls the listener too, which also stops the accelerometer callback from updating
         * canDetectOrientation.
         */
        private void releaseOrientationListener(){
                stopOrientationListener();
                mOrientationListener = null;

        }

        private class Listener implements View.OnClickListener {
                Listener(){}

                @Override
                public void onClick(View v) {
                        // Every click is ignored until the pusher exists, including back, cancel
                        // and exit on the overlays.
                        if(null == pusher){
                                return;
                        }
                        int vid = v.getId();
                        // Toggles the session. While pushing, the button asks for confirmation
                        // through onExit; otherwise it starts with the bean's URL and key.
                        if(R.id.start_stop_push == vid){
                                if(pusher.isPushing()){
                                        //ask for exit
                                        onExit();
                                }else{
                                        if(null!=pushBean) pusher.start(pushBean.serverUrl , pushBean.key);
                                }
                                return ;
                        }

                        if(R.id.switch_camera == vid){
                                // Requests the opposite camera; onSwitchCameraStart and
                                // onSwitchCameraEnd disable and re-enable this button around the
                                // switch.
                                pusher.switchCamera(!pusher.isFrontCamera());
                                return;
                        }

                        if(R.id.back == vid){
                                onExit();
                                return;
                        }

                        // Tapping the preview flips the title panel's activated flag and fades the
                        // panel to match.
                        if(R.id.preview_root == vid){
                                boolean activated = titleRoot.isActivated();
                                titleRoot.setActivated(!activated);
                                onPanelHiddenChanged(!activated);
                                return ;
                        }

                        if(R.id.confirm_exit_content == vid){
                                return ;
                        }

                        // A tap on the dimmed backdrop or on cancel closes the confirm overlay.
                        if(R.id.confirm_exit_root == vid || R.id.cancel == vid){
                                showConfirmExit(false);
                                return;
                        }

                        // Marks the exit as user-initiated before stopping and finishing.
                        if(R.id.confirm_exit == vid){
                                isForwardlyExit = true;
                                showConfirmExit(false);
                                doExit();
                                return;
                        }

                        // Exit from the error tip, also marked as user-initiated.
                        if(R.id.exit == vid){
                                isForwardlyExit = true;
                                showTipError(false,false,null);
                                doExit();
                                return;
                        }

                        // Hides the tip and replays the start/stop click, which starts the push
                        // when the pusher is not pushing.
                        if(R.id.retry == vid){
                                showTipError(false,false,null);
                                startOrStop.performClick();
                                return;
                        }
                }
        }//inter class Listener end

        /**
         * exit confirm
         * if overwrite this method, you need handle close the activity by yourself
         */
        protected void onExit(){
                // Default behaviour only shows the confirm overlay; the actual finish happens in
                // doExit.
                showConfirmExit(true);
        }

        /**
         * Stops only when a push is running, then finishes. Release happens later in onDestroy.
         */
        protected void doExit(){
                if(null != pusher && isPushing()) pusher.stop();
                finish();
        }

        /**
         * show or hidden confirm exit
         *
         * @param visibility
         */
        protected void showConfirmExit( boolean visibility){
                // The public form always animates; onError uses the private form to hide
                // instantly.
                showConfirmExit(visibility, false);
        }

        /**
         * The activated flag records the intended state and is read by onBackPressed. The view is
         * made visible before fading in, and set GONE only after a fade-out completes.
         */
        private void showConfirmExit( boolean visibility,  boolean noAnimation){
                confirmExitViewRoot.setActivated(visibility);
                confirmExitViewRoot.animate().cancel();
                if(noAnimation){
                        confirmExitViewRoot.setVisibility(visibility ? View.VISIBLE : View.GONE);
                        return ;
                }

                confirmExitViewRoot.setVisibility(View.VISIBLE);
                confirmExitViewRoot.animate()
                        .alpha(visibility ? 1 : 0)
                        .setDuration(200)
                        .withEndAction(() -> {
                                if(!visibility) confirmExitViewRoot.setVisibility(View.GONE);
                        })
                        .start();
        }

        /**
         * Called from onDestroy, where the view may never have been looked up.
         */
        private void cancelConfirmExitViewAnimate(){
                if(null!=confirmExitViewRoot) confirmExitViewRoot.animate().cancel();

        }

        /**
         * False both before the pusher exists and after onDestroy clears it.
         */
        protected boolean isPushing(){
                return null != pusher && pusher.isPushing();
        }

        private void setupStartStopButton( boolean toStart){
                // Places the icon in the button's top drawable slot: true shows the start icon,
                // false shows the stop icon.
                startOrStop.setCompoundDrawablesWithIntrinsicBounds(0 , toStart ? R.drawable.drawable_record_start : R.drawable.drawable_record_stop , 0 ,0);
        }

        /**
         * While the error tip is visible, back is ignored, so the user must choose exit or retry
         * there.
         */
        @Override
        public void onBackPressed() {
                //tip error show, ignore event
                if(null != tipErrorViewRoot && View.VISIBLE == tipErrorViewRoot.getVisibility()){
                        return ;
                }
                //hidden confirm exit if showing
                if(null != confirmExitViewRoot && View.VISIBLE == confirmExitViewRoot.getVisibility()){
                        // Toggles by intended state rather than visibility. A confirm overlay that
                        // is still fading out (visible but deactivated) is shown again.
                        boolean visibility = confirmExitViewRoot.isActivated();
                        showConfirmExit(!visibility);
                        return ;
                }
                onExit();
        }

        protected boolean isActivityRunning(){
                // Gates onPost, so delayed tasks are dropped once the activity is finishing or
                // destroyed.
                return !isDestroyed() && !isFinishing();
        }

        // ============================callback implement~============================

        @Override
        public void onConnecting(){
                // Blocks repeated start taps while connecting, and shows the loading overlay
                // without text.
                printe("------onConnecting-----");
                startOrStop.setEnabled(false);
                showLoading(null);
        }

        @Override
        public void onConnected(){
                printe("------onConnected-----");
                // On connect the button becomes stop, and the retry counter resets so later
                // failures get the full retry budget.
                startOrStop.setText(R.string.stop_live_push);
                startOrStop.setEnabled(true);
                setupStartStopButton(false);
                dismissLoading();
                resetRetryCount();
        }

        @Override
        public void onDisconnected(){
                printe("------onDisconnected-----");
                // Restores the start state of the button and hides loading.
                startOrStop.setText(R.string.start_live_push);
                startOrStop.setEnabled(true);
                setupStartStopButton(true);
                dismissLoading();
        }

        /**
         * show tip error and retry button
         *
         * @param toShow
         * @param msg
         */
        private void showTipError( boolean toShow,  boolean canRetry,  String msg) {
                // A null or empty message becomes "Error: unknown". When hiding, the text and
                // button visibility are left as they were.
                if(toShow){
                        if(null == msg || msg.length() <= 0){
                                msg = "Error: unknown";
                        }

                        //init params by each error
                        tipErrorTextView.setText(msg);
                        // The divider and retry button appear only for errors that canRetry
                        // accepts.
                        tipErrorBtnDivider.setVisibility(canRetry ? View.VISIBLE : View.GONE);
                        tipErrorBtnRetry.setVisibility(canRetry ? View.VISIBLE : View.GONE);
                }

                //animate error tip
                animateTipError(toShow);
        }

        /**
         * Visible before fading, and GONE only when a fade-out completes. onBackPressed checks
         * this visibility.
         */
        private void animateTipError(  boolean toShow){
                tipErrorViewRoot.animate().cancel();
                tipErrorViewRoot.setVisibility(View.VISIBLE);

                tipErrorViewRoot.animate()
                        .alpha(toShow ? 1 : 0)
                        .setDuration(200)
                        .withEndAction(() -> {
                                if(!toShow) tipErrorViewRoot.setVisibility(View.GONE);
                        }).start();
        }

        private void cancelErrorTipAnimate(){
                if(null!=tipErrorViewRoot) tipErrorViewRoot.animate().cancel();
        }

        /**
         * whether or not the code can retry
         * @param code error code
         * @return true if it can retry
         */
        protected boolean canRetry(int code){
                // Every code except 3, which convertErrorCode maps to the stream-closed message,
                // is treated as retryable.
                return 3 != code;
        }

        @Override
        public void onError( int code,  String msg){
                // Always restores the start button, hides loading and closes the confirm overlay
                // without animation. A code of -1 stops here, with no tip and no retry.
                printe("-----VPush activity onError------ " + msg);
                startOrStop.setEnabled(true);
                setupStartStopButton(true);
                dismissLoading();
                showConfirmExit(false, true);
                if (-1 != code) {
                        boolean nameCanRetry = canRetry(code);
                        // The short-circuit means retry is not called for codes that cannot retry,
                        // so their errors leave the counter unchanged. With the default budget of
                        // 2, the first two failures retry silently, and the third resets the count
                        // and shows the tip.
                        if (nameCanRetry && retry()) return;

                        //Otherwise error could not retry
                        resetRetryCount();
                        showTipError(true, nameCanRetry, convertErrorCode(code, msg));
                }
        }

        /**
         * total count of error retry
         * default 2 times
         * @return number of times
         */
        protected int getTotalRetryCount(){
                // Number of silent retries allowed before the error tip appears.
                return 2;
        }

        /**
         * The counter is incremented before the click. It returns to zero only on connect or when
         * the tip is shown.
         */
        private boolean retry(){
                int total = getTotalRetryCount();
                if(retryCount >= total) return false;

                retryCount ++;
                printe("---Retry--- " + retryCount);
                startOrStop.performClick();
                return true;
        }

        private void resetRetryCount(){
                retryCount = 0;
        }

        /**
         * convert error code to locale message for display
         * you can also customed the error message by yourself
         * @param code error code
         * @param def  default message pass from vpush
         */
        protected String convertErrorCode(int code, String def){
                // Codes 1, 2, 3 and 5 map to string resources. Any other code returns def
                // unchanged, and showTipError replaces a null or empty def with its fallback.
                int msgId = -1;
                switch (code){
                        case 5:
                                msgId = R.string.tip_error_socket;
                                break;
                        case 3:
                                msgId = R.string.tip_error_stream_closed;
                                break;
                        case 2:
                                msgId = R.string.tip_error_cannot_connect_server;
                                break;
                        case 1:
                                msgId = R.string.tip_error_timeout;
                                break;
                }

                return (-1==msgId) ? def : getResources().getString(msgId);
        }

        /**
         * if override it ,always call super 
         */
        @Override
        public void onTick(long time, String txt){
                // Shows the text exactly as the pusher formats it; time is not used here.
                duration.setText(txt);
        }

        @Override
        public void onLocalPreviewReady( View view) {
                // The pusher hands over its preview view once it is ready.
                addPreviewView(view);
        }

        private void addPreviewView( View view){
                // A null view is ignored and the current preview is kept.
                if(null == view) return ;

                // Any earlier preview is removed first, so the container holds a single full-size
                // child.
                previewContainer.removeAllViews();
                previewContainer.addView(view , new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.MATCH_PARENT));
        }

        @Override
        public void onSwitchCameraStart(){
                printe("-----onSwitchCameraStart-----");
                // Prevents a second switch request while one is in progress.
                switchCamera.setEnabled(false);
        }

        @Override
        public void onSwitchCameraEnd( boolean isFrontCamera,  boolean switchSuccess){
                printe("-----onSwitchCameraEnd----- " + isFrontCamera + " ok: " + switchSuccess);
                // Re-enabled whether or not the switch succeeded.
                switchCamera.setEnabled(true);
        }

        @Override
        public void onPost( Runnable task,  int delay){
                // Tasks are posted on the preview container, so they run on the UI thread. They
                // are silently dropped once the activity is finishing or destroyed.
                if(isActivityRunning()) previewContainer.postDelayed(task , delay);
        }

        @Override
        public void onRemoveRunnable( Runnable task){
                // Removes a task posted through onPost, because both use the same view.
                previewContainer.removeCallbacks(task);
        }

        /**
         * Ends the session without confirmation. isForwardlyExit stays false, which tells this
         * exit apart from a user-initiated one.
         */
        protected void onForceExit( String cause) {
                printe("---onForceExit--- cause: " + cause);
                doExit();
        }

        //----------------------------------Dialog logic-----------------------------------------------------------------------------

        protected void showLoading(  String msg){
                // The tip text shows only for a non-empty message; otherwise the spinner appears
                // alone.
                if(null != msg && msg.length() > 0){
                        loadingText.setText(msg);
                        loadingText.setVisibility(View.VISIBLE);
                }else{
                        loadingText.setVisibility(View.GONE);
                }
                animateLoadingShow(true);
        }

        protected void dismissLoading(){
                animateLoadingShow(false);
        }

        /**
         * The null check matters because onDestroy calls dismissLoading even when init never ran.
         */
        private void animateLoadingShow( boolean toShow){
                if(null==loadingRoot){
                        return ;
                }
                loadingRoot.animate().cancel();
                // Made visible before fading, and set GONE only after a fade-out completes.
                loadingRoot.setVisibility(View.VISIBLE);
                loadingRoot.animate()
                        .alpha(toShow ? 1 : 0)
                        .setDuration(200)
                        .withEndAction(()->{
                                if(!toShow){
                                        loadingRoot.setVisibility(View.GONE);
                                }
                        })
                        .start();
        }

        /**
         * Called from onDestroy, where the view may be null.
         */
        private void cancelLoadingAnimate(){
                if(null!=loadingRoot) loadingRoot.animate().cancel();
        }

        /**
         * @return the service class which extends VPushService
         */
        protected abstract Class<? extends VPushService> getVPushServiceClass();

        protected void toast( int id){
                // Uses the application context, so a toast shown just before finish still appears.
                Toast.makeText(getContext(), id, Toast.LENGTH_SHORT).show();
        }
        protected void toast(String msg){
                Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
        }

        protected void printe(String msg){
                // Every log from this screen goes out at error level under one fixed tag.
                L.e("aws", msg);
        }

        //-------------------------status bar color and navigation bar color setup-------------------

        public void setNavigationBarColor( int navigationBarColor){
                Window window = getWindow();
                // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for the window to paint the bar
                // color.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setNavigationBarColor(navigationBarColor);
        }

        public void setStatusBarColor( int statusBarColor){
                // Same flag as for the navigation bar. Any exception here is printed rather than
                // thrown.
                try {
                        Window window = getWindow();
                        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                        window.setStatusBarColor(statusBarColor);
                }catch (Exception e){e.printStackTrace();}
        }

        public void setStatusBarTextColorMode( boolean lightMode){
                // Applies only from API 23. true sets the light-status-bar flag for dark icons and
                // clears layout-stable; false does the reverse.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                        View decor = getWindow().getDecorView();
                        int systemUi = decor.getSystemUiVisibility();
                        if(lightMode){
                                systemUi &= ~View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                                systemUi |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                        }else{
                                systemUi &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                                systemUi |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                        }
                        decor.setSystemUiVisibility(systemUi);
                }
        }

        private void startServiceForPushBackground(){
                // A fresh connection is made on each pause while pushing and stored, so
                // stopPushBackgroundService can unbind it.
                pushServiceConn = new ServiceConnection() {
                        @Override
                        public void onServiceConnected( ComponentName name,  IBinder service) {
                                printe("---VPush service connected---");
                        }

                        @Override
                        public void onServiceDisconnected( ComponentName name) {

                        }
                };
                Intent i = new Intent(this , getVPushServiceClass());
                // BIND_AUTO_CREATE creates the subclass's service if needed and keeps it alive
                // while this binding lasts.
                bindService(i , pushServiceConn , BIND_AUTO_CREATE);
        }

        /**
         * Null-checked and then cleared, so a repeated call does nothing.
         */
        private void stopPushBackgroundService() {
                if (null != pushServiceConn) {
                        unbindService(pushServiceConn);
                }
                pushServiceConn = null;
        }

        private void registerAccelerometerListener(){
                // The instanceof test also covers a null service.
                Object service = getSystemService(Context.SENSOR_SERVICE);
                if(!(service instanceof SensorManager)) return ;

                sensorManager = (SensorManager) service;
                sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                // Without an accelerometer, canDetectOrientation stays false, so controls are
                // never counter-rotated.
                if(null == sensor){
                        return;
                }

                sensorEventListener = new SensorEventListener() {
                        @Override
                        public void onSensorChanged( SensorEvent event) {
                                // Readings are ignored until the first resume creates the
                                // orientation listener, and again after it is released.
                                if(!(null!=mOrientationListener)){
                                        return ;
                                }
                                // only rotate the layout while the phone is not lying flat
                                canDetectOrientation = Math.abs(event.values[2]) < 8.0f;
                        }

                        @Override
                        public void onAccuracyChanged( Sensor sensor,  int accuracy) {

                        }
                };
                sensorManager.registerListener(sensorEventListener , sensor ,SensorManager.SENSOR_DELAY_NORMAL);
        }
        /**
         * Removes the listener only for the sensor it was registered with.
         */
        private void unregisterAccelerometerListener(){
                if(null!=sensorManager){
                        sensorManager.unregisterListener(sensorEventListener , sensor);
                }
        }


}
