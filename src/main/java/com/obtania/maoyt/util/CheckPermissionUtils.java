/*
 * Checks microphone access in two ways. The static check runs a callback when RECORD_AUDIO is
 * already granted and otherwise asks the user. The instance check also opens a real recording to
 * confirm the microphone works. The instance comes from a lazily created synchronized singleton.
 */
package com.obtania.maoyt.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * 录音权限检查。
 */
public class CheckPermissionUtils {

    /** 权限已有时要做的操作 */
    public interface OnPermissionGranted {
        void onGranted();
    }

    private static CheckPermissionUtils instance;

    public static synchronized CheckPermissionUtils getinstance() {
        if (instance == null) {
            instance = new CheckPermissionUtils();
        }
        return instance;
    }

    /** 已有录音权限时执行 granted，否则向用户申请。 */
    public static void checkAudioPermission(Activity activity, OnPermissionGranted granted) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            granted.onGranted();
        } else {
            // Request code 1. The answer goes to the activity's permission result callback, and
            // this method never calls granted later, so the caller has to retry after the user
            // answers.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
        }
    }

    /** 权限已授予且麦克风确实能开始录音时返回 true（部分系统授予了权限却录不到音）。 */
    public boolean isHasAudioRecordingPermission(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        AudioRecord record = null;
        try {
            // Asks for a 44100 Hz mono 16-bit recording. The buffer is at least 2048 bytes, so a
            // negative error code from getMinBufferSize is not passed on as the size.
            int size = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 2048));
            record.startRecording();
            // Any state other than recording after start counts as no access.
            return record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
        } catch (Exception e) {
            return false;
        } finally {
            // Runs on every path once the recorder exists, so the microphone is freed even when
            // start throws. A failing stop is ignored so that release still runs.
            if (record != null) {
                try {
                    record.stop();
                } catch (Exception ignored) {
                }
                record.release();
            }
        }
    }
}
