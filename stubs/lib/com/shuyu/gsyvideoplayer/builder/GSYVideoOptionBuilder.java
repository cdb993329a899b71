/*
 * Stand-in for GSYVideoPlayer's GSYVideoOptionBuilder (no registry serves the library): collects
 * the options and applies to the stand-in player those it keeps.
 */
package com.shuyu.gsyvideoplayer.builder;

import android.view.View;

import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

public class GSYVideoOptionBuilder {
    private View thumbImageView;
    private boolean rotateViewAuto, soundTouch, needShowWifiTip, showPauseCover, autoFullWithSize,
            rotateWithSystem, fullHideActionBar, cacheWithPlay, startAfterPrepared;
    private String url;

    public GSYVideoOptionBuilder setThumbImageView(View view) {
        thumbImageView = view;
        return this;
    }

    public GSYVideoOptionBuilder setUrl(String url) {
        this.url = url;
        return this;
    }

    public GSYVideoOptionBuilder setRotateViewAuto(boolean b) {
        rotateViewAuto = b;
        return this;
    }

    public GSYVideoOptionBuilder setSoundTouch(boolean b) {
        soundTouch = b;
        return this;
    }

    public GSYVideoOptionBuilder setNeedShowWifiTip(boolean b) {
        needShowWifiTip = b;
        return this;
    }

    public GSYVideoOptionBuilder setShowPauseCover(boolean b) {
        showPauseCover = b;
        return this;
    }

    public GSYVideoOptionBuilder setAutoFullWithSize(boolean b) {
        autoFullWithSize = b;
        return this;
    }

    public GSYVideoOptionBuilder setRotateWithSystem(boolean b) {
        rotateWithSystem = b;
        return this;
    }

    public GSYVideoOptionBuilder setFullHideActionBar(boolean b) {
        fullHideActionBar = b;
        return this;
    }

    public GSYVideoOptionBuilder setCacheWithPlay(boolean b) {
        cacheWithPlay = b;
        return this;
    }

    public GSYVideoOptionBuilder setStartAfterPrepared(boolean b) {
        startAfterPrepared = b;
        return this;
    }

    /**
     * Unlike GSYVideoPlayer's builder, which passes its options on to the player, this one applies
     * only the thumb, pause cover, auto-full, system rotation and URL; rotate-view-auto, sound
     * touch, Wi-Fi tip, hide-action-bar and start-after-prepared are stored but never used.
     */
    public void build(StandardGSYVideoPlayer player) {
        if (thumbImageView != null) {
            player.setThumbImageView(thumbImageView);
        }
        player.setShowPauseCover(showPauseCover);
        player.setAutoFullWithSize(autoFullWithSize);
        player.setRotateWithSystem(rotateWithSystem);
        if (url != null) {
            player.setUpLazy(url, cacheWithPlay, null, null, "");
        }
    }
}
