package com.obtania.maoyt.webrtc.bean;

/**
 * 多媒体类型
 */
public class MediaType {
    /**
     * 音频
     */
    public static final int TYPE_AUDIO = 0;

    /**
     * 视频
     */
    public static final int TYPE_VIDEO = 1;
}
