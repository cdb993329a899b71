/*
 * Stand-in for the Amazon IVS broadcast SDK's BroadcastConfiguration (the SDK is served by no
 * registry): the video and audio settings a broadcast session streams with.
 */
package com.amazonaws.ivs.broadcast;

public class BroadcastConfiguration {

    public final Video video = new Video();
    public final Audio audio = new Audio();

    public static class Video {
        private int width = 720;
        private int height = 1280;
        private int maxBitrate = 2_100_000;
        private int targetFramerate = 30;

        public void setSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public void setMaxBitrate(int maxBitrate) {
            this.maxBitrate = maxBitrate;
        }

        public void setTargetFramerate(int targetFramerate) {
            this.targetFramerate = targetFramerate;
        }

        @Override
        public String toString() {
            return width + "x" + height + "@" + targetFramerate + " " + maxBitrate + "bps";
        }
    }

    public static class Audio {
        private int bitrate = 96_000;
        private int channels = 2;

        public void setBitrate(int bitrate) {
            this.bitrate = bitrate;
        }

        public void setChannels(int channels) {
            this.channels = channels;
        }

        @Override
        public String toString() {
            return channels + "ch " + bitrate + "bps";
        }
    }
}
