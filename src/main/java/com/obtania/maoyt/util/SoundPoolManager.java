/*
 * Lazily creates one ToneGenerator for the whole process, on the voice-call stream at volume 80
 * out of 100, and plays a 600 ms prompt tone through it on request.
 */
package com.obtania.maoyt.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * 通话提示音：挂断音。
 */
public class SoundPoolManager {

    private static SoundPoolManager instance;
    private ToneGenerator toneGenerator;

    private SoundPoolManager(Context context) {
        try {
            // Creation can throw a RuntimeException when the audio system refuses a generator.
            // toneGenerator then stays null and playDisconnect does nothing.
            toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80);
        } catch (RuntimeException e) {
            LogUtil.e("SoundPoolManager", e.getMessage());
        }
    }

    public static synchronized SoundPoolManager getInstance(Context context) {
        if (instance == null) {
            instance = new SoundPoolManager(context.getApplicationContext());
        }
        return instance;
    }

    public void playDisconnect() {
        if (toneGenerator != null) {
            toneGenerator.startTone(ToneGenerator.TONE_PROP_PROMPT, 600);
        }
    }
}
