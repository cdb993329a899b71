package com.obtania.maoyt.model;

/**
 * 邮件附件
 */
public class AttachmentFile {

    private String fileName;
    private String fimeSize;
    private String filePath;
    private String downloadUrl;
    private String fileType;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFimeSize() {
        return fimeSize;
    }

    public void setFimeSize(String fimeSize) {
        this.fimeSize = fimeSize;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }
}
