/*
 * Gathers the server address constants in one place; their names tie them to a message server,
 * file and image upload, and a start, slice and done sequence for uploads sent in slices.
 */
package com.obtania.maoyt.util;

public class UrlConstant {
    public static final String AVATAR_URL_PREFIX = "";
    public static final String ACCESS_MSG_ADDRESS = "http://imlogin.example:8080/msg_server";
    public static final String UPLOAD_FILE_SERVER = "https://filestore1.example/fileServer/uploadFile";
    public static final String UPLOAD_IMG_SERVER = "https://impic.example:8701";
    public static final String UPLOAD_SLICE_FILE_START_SERVER = "https://filestore1.example/fileServer/startUploadSlice";
    public static final String UPLOAD_SLICE_FILE_SERVER = "https://filestore1.example/fileServer/uploadSlice";
    public static final String UPLOAD_SLICE_FILE_DONE_SERVER = "https://filestore1.example/fileServer/doneUploadSlice";
}
