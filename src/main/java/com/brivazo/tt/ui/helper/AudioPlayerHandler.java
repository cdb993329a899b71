/*
 * Reads and sets the system audio mode through AudioManager, tying the speakerphone to the chosen
 * mode.
 */
package com.brivazo.tt.ui.helper;

import android.content.Context;
import android.media.AudioManager;

/**
 * Chooses where voice messages are heard: MODE_NORMAL plays them on the loudspeaker,
 * MODE_IN_CALL on the earpiece.
 */
public class AudioPlayerHandler {

    private static AudioPlayerHandler instance;

    public static synchronized AudioPlayerHandler getInstance() {
        if (instance == null) {
            instance = new AudioPlayerHandler();
        }
        return instance;
    }

    private AudioPlayerHandler() {
    }

    public int getAudioMode(Context ctx) {
        AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        // Returns the current system-wide mode, not a value kept by this class.
        return audioManager.getMode();
    }

    public void setAudioMode(int mode, Context ctx) {
        AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(mode);
        // Only MODE_NORMAL turns the speakerphone on; any other mode, such as MODE_IN_CALL, turns
        // it off, so sound goes to the earpiece.
        audioManager.setSpeakerphoneOn(mode == AudioManager.MODE_NORMAL);
    }
}
