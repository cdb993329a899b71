/*
 * Models an image message whose wire form is a text message wrapping the image address in [img]
 * and [/img]. An outgoing image starts in buildForSend with empty content and a local path, and
 * setUrl writes the wrapped address into content once the upload ends. Incoming or stored messages
 * go through the private copy constructor, which forces displayType 2 and recovers url from
 * content. A synchronized static list gathers image messages, one per msgId.
 */
package com.brivazo.tt.imservice.entity;

import com.brivazo.tt.DB.entity.MessageEntity;
import com.brivazo.tt.DB.entity.PeerEntity;
import com.brivazo.tt.DB.entity.UserEntity;
import com.brivazo.tt.imservice.support.SequenceNumberMaker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 图片消息。线上以文本消息发送，内容为 IMAGE_PREFIX + 图片地址 + IMAGE_SUFFIX；
 * 本地 path 为待上传的文件，loadStatus: 1 上传中 3 已上传 4 上传失败。
 */
public class ImageMessage extends MessageEntity implements Serializable {

    public static final String IMAGE_PREFIX = "[img]";
    public static final String IMAGE_SUFFIX = "[/img]";

    /** 当前会话里的全部图片，供大图浏览 */
    private static final List<ImageMessage> imageMessageList = new ArrayList<>();

    private String path = "";
    private String url = "";
    private int loadStatus;

    public ImageMessage() {
        // Only this constructor draws a new local msgId; the copy constructor keeps the source's
        // msgId.
        msgId = SequenceNumberMaker.getInstance().makelocalUniqueMsgId();
    }

    private ImageMessage(MessageEntity entity) {
        id = entity.getId();
        msgId = entity.getMsgId();
        fromId = entity.getFromId();
        toId = entity.getToId();
        content = entity.getContent();
        msgType = entity.getMsgType();
        sessionKey = entity.getSessionKey();
        displayType = 2;
        status = entity.getStatus();
        created = entity.getCreated();
        updated = entity.getUpdated();
        fromusername = entity.getFromusername();
        eventid = entity.getEventid();
        flag = entity.getFlag();
        // Content that isn't exactly one image, as judged by isImageContent, leaves url as an
        // empty string.
        url = urlOf(content);
        // Marked as uploaded (3), because its address comes from existing content rather than from
        // a pending file.
        loadStatus = 3;
    }

    /** 内容是否恰为一张图片 */
    public static boolean isImageContent(String text) {
        // The last test rejects a second prefix after position 0. "[img]a[/img]" passes, while
        // "[img]a[/img][img]b[/img]" fails and is left to MixMessage.
        return text != null && text.startsWith(IMAGE_PREFIX) && text.endsWith(IMAGE_SUFFIX)
                && text.indexOf(IMAGE_PREFIX, 1) < 0;
    }

    private static String urlOf(String text) {
        if (!isImageContent(text)) {
            return "";
        }
        // Strips both markers, so "[img]a.png[/img]" gives "a.png" and "[img][/img]" gives an
        // empty string.
        return text.substring(IMAGE_PREFIX.length(), text.length() - IMAGE_SUFFIX.length());
    }

    public static ImageMessage parseFromNet(MessageEntity entity) {
        return new ImageMessage(entity);
    }

    public static ImageMessage parseFromDB(MessageEntity entity) {
        if (entity.getDisplayType() != 2) {
            throw new RuntimeException("#ImageMessage# parseFromDB,not SHOW_IMAGE_TYPE");
        }
        return new ImageMessage(entity);
    }

    /** 本地图片，上传后由消息管理发送 */
    public static ImageMessage buildForSend(String path, UserEntity fromUser, PeerEntity peerEntity, int eventid, int flag) {
        ImageMessage msg = new ImageMessage();
        int nowTime = (int) (System.currentTimeMillis() / 1000);
        msg.setFromId(fromUser.getPeerId());
        msg.setToId(peerEntity.getPeerId());
        msg.setCreated(nowTime);
        msg.setUpdated(nowTime);
        msg.setDisplayType(2);
        // A group peer (type 2) gets msgType 17, which getSessionType maps back to 2; any other
        // peer gets 1.
        msg.setMsgType(peerEntity.getType() == 2 ? 17 : 1);
        msg.setStatus(1);
        msg.setLoadStatus(1);
        msg.setPath(path);
        // Content stays empty until setUrl runs, so getSendContent yields no bytes before then.
        msg.setContent("");
        msg.setEventid(eventid);
        msg.setFlag(flag);
        msg.buildSessionKey(true);
        return msg;
    }

    public static synchronized void addToImageMessageList(ImageMessage msg) {
        for (int i = 0; i < imageMessageList.size(); i++) {
            // A message whose msgId is already present replaces the old entry in place and keeps
            // its position; otherwise it is appended.
            if (imageMessageList.get(i).getMsgId() == msg.getMsgId()) {
                imageMessageList.set(i, msg);
                return;
            }
        }
        imageMessageList.add(msg);
    }

    public static synchronized List<ImageMessage> getImageMessageList() {
        // Returns a copy so callers can iterate without holding the lock; the messages in the copy
        // are the same objects.
        return new ArrayList<>(imageMessageList);
    }

    public static synchronized void clearImageMessageList() {
        imageMessageList.clear();
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUrl() {
        return url;
    }

    /** 上传完成后设置地址，同时生成要发送的内容 */
    public void setUrl(String url) {
        this.url = url;
        this.content = IMAGE_PREFIX + url + IMAGE_SUFFIX;
    }

    public int getLoadStatus() {
        return loadStatus;
    }

    public void setLoadStatus(int loadStatus) {
        this.loadStatus = loadStatus;
    }
}
