/*
 * Plays one chat video message passed in the launching Intent, using a GSY player whose cover
 * image is loaded with Glide. onCreate assigns layoutid ahead of super.onCreate, reads the
 * message, then initView configures the player once through the option builder and once through
 * direct setters, where later calls take precedence. getListNeedAutoLand returns false, so the
 * orientation branches in resolveFullBtn and resolveFull are skipped. onDestroy releases the
 * player.
 */
package com.obtania.maoyt.detailcontent;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.brivazo.tt.imservice.entity.VideoMessage;
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder;
import com.shuyu.gsyvideoplayer.utils.OrientationUtils;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

public class PreviewMessageVideoActivity extends ParentActivity {

    private StandardGSYVideoPlayer video_player;
    private VideoMessage videoMessage;

    protected OrientationUtils orientationUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutid = R.layout.activity_preview_message_video;
        super.onCreate(savedInstanceState);
        try {
            Intent intent = getIntent();
            // A failed read or cast of the extra is caught and printed, which leaves videoMessage
            // null.
            videoMessage = (VideoMessage) intent.getSerializableExtra("CUR_MESSAGE");
        }catch (Exception e){
            e.printStackTrace();
        }
        initView();
    }

    private void initView(){
        video_player = findViewById(R.id.video_player);
        GSYVideoOptionBuilder gsyVideoOptionBuilder = new GSYVideoOptionBuilder();
        //ImageView中存放着video封面图
        ImageView imageView = new ImageView(this);
        // loadCover replaces this scale type with CENTER_CROP before the image loads.
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        //此处加载video封面图，使用的是Glide图片加载库
        loadCover(imageView, videoMessage.getVideoPath());
        // The builder's settings reach video_player only through build; setRotateViewAuto is given
        // false from getListNeedAutoLand and then true, and the later value is the one kept.
        gsyVideoOptionBuilder
                .setThumbImageView(imageView)
                .setRotateViewAuto(getListNeedAutoLand())
                .setSoundTouch(true)
                .setNeedShowWifiTip(true)
                .setShowPauseCover(true)
                .setAutoFullWithSize(true)
                .setRotateViewAuto(true)
                .setRotateWithSystem(true)
                .setFullHideActionBar(true)
                .setCacheWithPlay(true)
                .setStartAfterPrepared(true)
                .setFullHideActionBar(true)
                .build(video_player);
        // The URL is passed with caching on, no cache path, no extra headers and an empty title.
        video_player.setUpLazy(videoMessage.getUrl(), true, null, null, "");
        //隐藏title布局
        video_player.getTitleTextView().setVisibility(View.GONE);
        //隐藏返回箭头
        video_player.getBackButton().setVisibility(View.GONE);
        video_player.setShowPauseCover(true);

        // The settings from here on overwrite earlier ones: the back arrow hidden just above is
        // made visible again, so the player shows a back arrow that ends the activity.
        video_player.setEnabled(true);
        //隐藏title布局
        video_player.getTitleTextView().setVisibility(View.GONE);
        //显示返回箭头
        video_player.getBackButton().setVisibility(View.VISIBLE);
        //全屏时锁定横屏
        video_player.setLockLand(true);
        video_player.setPlayTag(TAG);
        video_player.setEnabled(true);
        //音频焦点冲突时是否释放
        video_player.setReleaseWhenLossAudio(true);
        //跟随系统旋转设置
        video_player.setRotateWithSystem(true);
        video_player.setAutoFullWithSize(true);
        //全屏动画
        video_player.setShowFullAnimation(true);
        video_player.setIsTouchWiget(true);
        //全屏时显示锁屏按钮
        video_player.setNeedLockFull(true);

        video_player.getFullscreenButton().setVisibility(View.GONE);
       //全屏按钮
        video_player.getFullscreenButton().setOnClickListener(v -> resolveFullBtn(video_player));
       //返回按钮点击结束
        video_player.getBackButton().setOnClickListener(v -> finish());
    }

    private void loadCover(ImageView imageView, String url) {
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Glide.with(this).load(url).into(imageView);
    }

    /**
     * Because getListNeedAutoLand returns false, the guarded branch is skipped and the call falls
     * through to startWindowFullscreen.
     */
    private void resolveFullBtn(final StandardGSYVideoPlayer standardGSYVideoPlayer) {
        if (getListNeedAutoLand() && orientationUtils != null) {
            resolveFull();
        }
        //直接横屏
        standardGSYVideoPlayer.startWindowFullscreen(this, false, true);
    }

    /**
     * resolveByClick is reached only when auto-landscape is on and an OrientationUtils instance
     * exists; nothing in this class assigns one.
     */
    private void resolveFull() {
        if (getListNeedAutoLand()) {
            if (orientationUtils != null) {
                orientationUtils.resolveByClick();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The player is released after the parent's teardown.
        video_player.release();
    }

    public boolean getListNeedAutoLand() {
        return false;
    }
}
