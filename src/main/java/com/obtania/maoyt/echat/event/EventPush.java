/*
 * Completion signals for a video push and an image upload.
 */
package com.obtania.maoyt.echat.event;

public enum EventPush {
    PUSHVEDIOSUCESS,
    IMAGE_UPLOAD_SUCESS
}
