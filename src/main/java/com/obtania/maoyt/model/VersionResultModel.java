/*
 * Holds the version check reply: a result code, a message and a Data block with the newest
 * version, its notes, the force flag and the download address. It has getters only, so the values
 * come from reflection-based filling.
 */
package com.obtania.maoyt.model;

/**
 * 版本检查结果（VERSION_CHECK_URL）。
 */
public class VersionResultModel {

    private int result;
    private String message;
    /**
     * Nothing sets a default, so this is null when the reply has no data block.
     */
    private Data data;

    public int getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        /** 最新版本号 */
        private String version;
        /** 更新说明（HTML） */
        private String content;
        /** 1 为强制更新 */
        private int mustupdate;
        /** 安装包地址 */
        private String downurl;

        public String getVersion() {
            return version;
        }

        public String getContent() {
            return content;
        }

        public int getMustupdate() {
            return mustupdate;
        }

        public String getDownurl() {
            return downurl;
        }
    }
}
