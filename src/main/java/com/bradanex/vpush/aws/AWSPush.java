/*
 * Runs a live broadcast through the Amazon IVS broadcast SDK behind the VPush interface. init
 * builds a BroadcastSession from a portrait preset adjusted by the callback's ConfigBean, then
 * waits for the attached camera to supply the local preview. start and stop only forward to the
 * session, while the session listener reports state changes and errors back. Listener and preview
 * work is handed to the callback's onPost, and those tasks check the callback again when they run,
 * so release stops later reports. A runnable that reschedules itself reports elapsed push time
 * once a second while connected.
 */
package com.bradanex.vpush.aws;

import android.content.Context;
import android.view.Surface;
import android.view.View;

import com.amazonaws.ivs.broadcast.BroadcastConfiguration;
import com.amazonaws.ivs.broadcast.BroadcastException;
import com.amazonaws.ivs.broadcast.BroadcastSession;
import com.amazonaws.ivs.broadcast.Device;
import com.amazonaws.ivs.broadcast.ImageDevice;
import com.amazonaws.ivs.broadcast.Presets;
import com.bradanex.vpush.ConfigBean;
import com.bradanex.vpush.L;
import com.bradanex.vpush.VPush;
import com.bradanex.vpush.VPushCallback;

import java.util.Locale;

public class AWSPush implements VPush{

    /**
     * Changed only inside posted listener tasks and by stop and release, so it reflects the last
     * state that has been handled.
     */
    private boolean isPushing = false;//Is pushing now
    private boolean isFrontCamera = true;
    private BroadcastSession mSession;
    /**
     * Read once in init and used by getCameraDevice; it is not refreshed when devices change.
     */
    private Device.Descriptor[] availableDeviceList;
    private Device currentDevice;
    private View localPreview;
    private VPushCallback mCallback;
    /**
     * Wall-clock time of the last CONNECTED state; elapsed time for ticks is measured from here.
     */
    private long startTime;
    /**
     * Each run reports the elapsed time and posts itself again 1000 ms later, until cancelTick
     * removes it or release clears the callback. For example, 3725000 ms passes 3725 s to
     * convertTime and shows "01:02:05".
     */
    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            if(mCallback != null){
                long ms = System.currentTimeMillis() - startTime;
                mCallback.onTick(ms, convertTime(ms / 1000));
                mCallback.onPost(this,1000);
            }
        }
    };

    private BroadcastSession.Listener createSessionListener(){
        return new BroadcastSession.Listener(){
            // SDK events arrive on threads the SDK chooses, so each one is posted and handled
            // where the callback's onPost runs it.
            @Override
            public void onStateChanged(BroadcastSession.State state) {
                post(()->{
                    if(mCallback == null){
                        return;
                    }
                    // Cleared first so that every state except CONNECTED leaves the push marked as
                    // stopped.
                    isPushing = false;
                    switch (state){
                        case CONNECTED:
                            isPushing = true;
                            // The session has connected to the stream.
                            mCallback.onConnected();
                            // Set before the ticker is posted, so the first tick, which runs with
                            // no delay, shows "00:00:00".
                            startTime = System.currentTimeMillis();
                            post(tickRunnable);//Pushing state, start the elapsed time ticker
                            break;
                        case CONNECTING:
                            // The session is connecting.
                            mCallback.onConnecting();
                            break;
                        case DISCONNECTED:
                            cancelTick();
                            // The session has disconnected.
                            mCallback.onDisconnected();
                            break;
                        // ERROR, INVALID and any unknown state all cancel the ticker and report
                        // ERROR_UNKNOWN_NOT_SHOW with a fixed message.
                        case ERROR:
                        case INVALID:
                        default:
                            cancelTick();
                            mCallback.onError(ERROR_UNKNOWN_NOT_SHOW,"Error unknown(no tip)");
                            break;
                    }
                });
            }

            @Override
            public void onError(BroadcastException e) {
                post(()->{
                    // Clearing the flag and the ticker does not depend on the callback, so it
                    // happens even after release.
                    isPushing = false;
                    cancelTick();
                    if(mCallback != null){
                        printe("------AWS onError type: " + e.getError());

                        // Maps SDK error kinds to the VPush codes. The SDK's detail text is always
                        // passed on unchanged as the message.
                        int type;
                        String detail = e.getDetail();
                        switch (e.getError()){
                            case ERROR_INVALID_STATE:
                                type = ERROR_SOCKET_ERROR;
                                break;
                            case ERROR_TIMEOUT:
                                type = ERROR_TIMEOUT;
                                break;
                            case ERROR_NETWORK:
                            case ERROR_NOT_AVAILABLE:
                            case ERROR_NETWORK_IO:
                                type = ERROR_CANNOT_RESOLVE_SERVER;
                                break;
                            case END_OF_FILE:
                                type = ERROR_EOF;
                                break;
                            case ERROR_TYPE_UNKNOWN:
                                type = parseUnknownDetail(detail);
                                break;
                            default:
                                type = ERROR_UNKNOWN;
                        }
                        mCallback.onError(type,detail);
                    }
                });
            }

            // Matches the detail text in order, and the first rule that matches wins. For example,
            // "EOF while reading" gives ERROR_EOF, and "Could not resolve host" gives
            // ERROR_CANNOT_RESOLVE_SERVER. Text that matches no rule gives ERROR_UNKNOWN.
            private int parseUnknownDetail(String detail){
                printe("------AWS onError unknown detail: " + detail);
                if(detail == null){
                    return ERROR_UNKNOWN;
                }
                if(detail.startsWith("EOF") || detail.contains("socket error") || detail.contains("connection abort") || detail.contains("shutting down")){
                    return ERROR_EOF;
                }
                if(detail.startsWith("Could not resolve")){
                    return ERROR_CANNOT_RESOLVE_SERVER;
                }
                if(detail.contains("OpenSSL")){
                    return ERROR_SOCKET_ERROR;
                }
                return ERROR_UNKNOWN;
            }

        };
    }

    /**
     * Formats seconds as hh:mm:ss. For example, 24 becomes "00:00:24" and 125 becomes "00:02:05".
     * From one hour on the hours are not wrapped, so 360000 s becomes "100:00:00".
     */
    private String convertTime(long second){
        if(second < 60){//seconds
            return String.format(Locale.CHINA,"00:00:%02d",second);
        } else if(second / 60 < 60){//minutes
            return String.format(Locale.CHINA,"00:%02d:%02d",second / 60,second % 60);
        } else {
            return String.format(Locale.CHINA,"%02d:%02d:%02d",second / 3600,second % 3600 / 60,second % 60);
        }
    }

    /**
     * Removal goes through the callback, so once mCallback is null the removal request cannot be
     * sent.
     */
    private void cancelTick(){
        if(mCallback != null){
            mCallback.onRemoveRunnable(tickRunnable);
        }
    }

    private void post(Runnable runnable){
        post(runnable,0);
    }

    /**
     * Without a callback the runnable is dropped, not queued.
     */
    private void post(Runnable runnable,int delay){
        if(mCallback !=null){
            mCallback.onPost(runnable,delay);
        }
    }

    /**
     * Values of zero or below leave the preset setting unchanged. ConfigBean.audioSampleRate is
     * not read here.
     */
    private void configPush(BroadcastConfiguration configuration,ConfigBean configBean){
        if(configBean == null){
            return;
        }

        if(configBean.videoWidth > 0 && configBean.videoHeight > 0){
            configuration.video.setSize(configBean.videoWidth,configBean.videoHeight);
        }

        if(configBean.videoBitrate > 0){
            configuration.video.setMaxBitrate(configBean.videoBitrate);
        }

        if(configBean.videoFrameRate > 0){
            configuration.video.setTargetFramerate(configBean.videoFrameRate);
        }

        if(configBean.audioBitrate > 0){
            configuration.audio.setBitrate(configBean.audioBitrate);
        }

        if(configBean.audioChannelCount > 0){
            configuration.audio.setChannels(configBean.audioChannelCount);
        }
    }

    /**
     * The callback must be non-null, since getConfig() is called on it right away.
     */
    @Override
    public void init(Context context, VPushCallback callback) {
        this.mCallback = callback;

        //preset
        BroadcastConfiguration config = Presets.Configuration.STANDARD_PORTRAIT;
        configPush(config,callback.getConfig());

        //Initialize BroadcastSession
        mSession = new BroadcastSession(
                context,
                createSessionListener(),
                config,
                Presets.Devices.FRONT_CAMERA(context)
        );

        // Lists the devices available when init runs; switchCamera later chooses from this list.
        availableDeviceList = BroadcastSession.listAvailableDevices(context);

        // When attached devices change, the first camera that is an ImageDevice becomes the
        // current device and provides the preview. The session is read again first, because
        // release may have cleared it by then.
        mSession.awaitDeviceChanges(() -> {
            BroadcastSession ss = mSession;
            if(ss == null){
                return;
            }

            for (Device device : ss.listAttachedDevices()) {
                if (Device.Descriptor.DeviceType.CAMERA != device.getDescriptor().type || !(device instanceof ImageDevice)) {
                    continue;
                }
                setupCurrentDevice(device);
                break;
            }

        });
    }

    @Override
    public void release() {
        // The ticker is canceled and the callback told it is disconnected before mCallback is
        // cleared, since both need the callback.
        cancelTick();
        if(mCallback != null){
            mCallback.onDisconnected();
        }
        mCallback = null;
        availableDeviceList = null;
        if(mSession != null){
            mSession.release();
        }
        mSession = null;
        isPushing = false;
    }

    /**
     * Only forwards to the session. isPushing and the ticker change later, when the listener
     * reports CONNECTED.
     */
    @Override
    public void start(String url, String key) {
        if(mSession != null){
            mSession.start(url,key);
        }
    }

    @Override
    public void stop() {
        if(mSession != null){
            mSession.stop();
        }
        // Cleared at once, without waiting for the listener's DISCONNECTED state.
        isPushing = false;
        cancelTick();
    }

    /**
     * Results come through onSwitchCameraStart and onSwitchCameraEnd, not a return value. If the
     * session is missing or not ready, the method returns without calling either of them.
     */
    @Override
    public void switchCamera(boolean isFrontCamera) {
        if(mSession == null){
            return;
        }

        if(!mSession.isReady()){//Only switch cameras when the preview screen is ready.
            return;
        }

        if(mCallback != null){
            mCallback.onSwitchCameraStart();
        }

        Device.Descriptor descriptor = getCameraDevice(isFrontCamera);
        // With no camera at the requested position, the end callback reports the unchanged current
        // side with success false.
        if(descriptor == null){
            if(mCallback != null){
                mCallback.onSwitchCameraEnd(this.isFrontCamera,false);
            }
            return;
        }

        // The SDK swaps the devices asynchronously. A null device means the swap failed, and the
        // current device and side stay as they were.
        mSession.exchangeDevices(currentDevice, descriptor, device -> {
            if(device == null){
                if(mCallback != null){
                    mCallback.onSwitchCameraEnd(this.isFrontCamera,false);
                }
                return;
            }
            setupCurrentDevice(device);
            if(mCallback != null){
                mCallback.onSwitchCameraEnd(this.isFrontCamera,true);
            }
        });

    }

    /**
     * Returns the first listed descriptor whose position matches, or null if the list is empty or
     * none matches.
     */
    private Device.Descriptor getCameraDevice(boolean isFrontCamera){
        if(availableDeviceList == null || availableDeviceList.length <= 0){
            return null;
        }
        Device.Descriptor.Position position = isFrontCamera?Device.Descriptor.Position.FRONT:Device.Descriptor.Position.BACK;
        Device.Descriptor descriptor;
        for (Device.Descriptor value : availableDeviceList) {
            descriptor = value;
            if (position == descriptor.position) {
                return descriptor;
            }
        }
        return null;
    }

    private void setupCurrentDevice(Device device){
        if(device == null){
            return;
        }
        this.currentDevice = device;
        // The front or back flag follows the position of the device actually attached, not the
        // side that was requested.
        this.isFrontCamera = Device.Descriptor.Position.FRONT == device.getDescriptor().position;
        if(device instanceof ImageDevice){
            localPreview = ((ImageDevice) device).getPreviewView();
        }
        if(mCallback == null){
            return;
        }
        // The preview is handed over on the posted task. mCallback is checked again there because
        // release may run before the task does.
        post(()->{
            if(mCallback != null) mCallback.onLocalPreviewReady(localPreview);
        });
    }

    @Override
    public boolean isPushing() {
        return isPushing;
    }

    @Override
    public boolean isFrontCamera() {
        return isFrontCamera;
    }

    @Override
    public View getLocalPreview() {
        return localPreview;
    }

    private void printe(String str){
        L.e("aws",str);
    }

    /**
     * This backend offers no custom input surface and always returns null.
     */
    @Override
    public Surface getCustomInputSource() {
        return null;
    }
}
