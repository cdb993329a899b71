/*
 * Wraps a single MediaPlayer behind one shared instance. startPlay stops any earlier clip, records
 * the path and starts the new one, and stopPlayer releases the player and notifies the listener.
 * Completion, playback errors and start failures all end in stopPlayer.
 */
package com.brivazo.tt.ui.helper;

import android.media.MediaPlayer;

import com.brivazo.tt.utils.Logger;

/**
 * Plays one voice message at a time from a local path or a URL. The path of the last clip stays
 * readable after it stops, so a second tap on the same bubble can be told apart from a tap on
 * another one.
 */
public class AudioPlayerByMediaPlayerHandler {

    private static AudioPlayerByMediaPlayerHandler instance;

    private final Logger logger = Logger.getLogger(AudioPlayerByMediaPlayerHandler.class);
    private MediaPlayer mediaPlayer;
    private String currentPlayPath;
    /**
     * Volatile so isPlaying sees the latest value from any thread.
     */
    private volatile boolean playing;
    private AudioListener audioListener;

    public static synchronized AudioPlayerByMediaPlayerHandler getInstance() {
        if (instance == null) {
            instance = new AudioPlayerByMediaPlayerHandler();
        }
        return instance;
    }

    private AudioPlayerByMediaPlayerHandler() {
    }

    public interface AudioListener {
        void onStop();
    }

    public void setAudioListener(AudioListener audioListener) {
        this.audioListener = audioListener;
    }

    public boolean isPlaying() {
        return playing;
    }

    public String getCurrentPlayPath() {
        return currentPlayPath;
    }

    public synchronized void startPlay(String path) {
        stopPlayer();
        currentPlayPath = path;
        // Set before preparing, so that a failure's call to stopPlayer still counts as a stop and
        // calls onStop.
        playing = true;
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(path);
            mediaPlayer.setOnCompletionListener(mp -> stopPlayer());
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                stopPlayer();
                // Returning true marks the error as handled, so the completion callback does not
                // run as well.
                return true;
            });
            // prepare is synchronous; for a URL it blocks the calling thread until enough data is
            // ready.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            logger.e("audio play failed: " + e.getMessage());
            stopPlayer();
        }
    }

    public synchronized void stopPlayer() {
        // Remembering the old flag makes onStop fire once per clip; later calls made while nothing
        // is playing stay silent.
        boolean wasPlaying = playing;
        playing = false;
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (Exception e) {
                logger.e("audio stop: " + e.getMessage());
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (wasPlaying && audioListener != null) {
            audioListener.onStop();
        }
    }
}
