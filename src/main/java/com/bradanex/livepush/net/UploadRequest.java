/*
 * A POST request that carries one file. The public fields hold the multipart pieces: line end,
 * boundary dashes, boundary, form key and stored file name.
 */
package com.bradanex.livepush.net;

import java.io.File;

public class UploadRequest extends Request{
    public String endTag = "\r\n";
    public String twoHyphens = "--";
    public String boundary = "*****";
    public String saveFileName = "dummyFile";
    public String key = "file";
    public final File uploadFile;
    public boolean needProgress = true;
    public String additionInfo = null;

    public UploadRequest(String url, File uploadFile) {
        super(true, url);
        this.uploadFile = uploadFile;
        // The file must be non-null because getName() is called on it. The stored name defaults to
        // the file's own name.
        this.saveFileName = uploadFile.getName();
    }

    public UploadRequest(String url, String uploadFilePath) {
        this(url,new File(uploadFilePath));
    }
}
