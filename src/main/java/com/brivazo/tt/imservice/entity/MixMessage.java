/*
 * Splits a text message that mixes images with words into an ordered list of text and image parts,
 * each a full MessageEntity built from the mixed message's fields. parseFromNet walks the content
 * and cuts at each [img]...[/img] span. parseFromDB does the same after checking for displayType
 * 4.
 */
package com.brivazo.tt.imservice.entity;

import com.brivazo.tt.DB.entity.MessageEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 图文混排：一条文本消息里夹着图片，拆成依次排列的文本与图片消息显示（displayType 4）。
 */
public class MixMessage extends MessageEntity implements Serializable {

    private final List<MessageEntity> msgList = new ArrayList<>();

    /**
     * The fields must be copied here before any part is added, because addPart builds every part
     * from this object's fields.
     */
    private MixMessage(MessageEntity entity) {
        id = entity.getId();
        msgId = entity.getMsgId();
        fromId = entity.getFromId();
        toId = entity.getToId();
        content = entity.getContent();
        msgType = entity.getMsgType();
        sessionKey = entity.getSessionKey();
        displayType = 4;
        status = entity.getStatus();
        created = entity.getCreated();
        updated = entity.getUpdated();
        fromusername = entity.getFromusername();
        eventid = entity.getEventid();
        flag = entity.getFlag();
    }

    /** 内容里既有图片又有其他文字 */
    public static boolean isMixContent(String text) {
        return text != null && text.contains(ImageMessage.IMAGE_PREFIX) && text.contains(ImageMessage.IMAGE_SUFFIX)
                && !ImageMessage.isImageContent(text);
    }

    /** 拆分内容；各部分沿用原消息的字段，msgId 依次为原 msgId 的负偏移以免与真实消息冲突 */
    public static MixMessage parseFromNet(MessageEntity entity) {
        MixMessage mix = new MixMessage(entity);
        String text = entity.getContent();
        int part = 0;
        int pos = 0;
        while (pos < text.length()) {
            int start = text.indexOf(ImageMessage.IMAGE_PREFIX, pos);
            int end = start < 0 ? -1 : text.indexOf(ImageMessage.IMAGE_SUFFIX, start);
            if (start < 0 || end < 0) {
                // When no further complete image follows, the whole remainder becomes one text
                // part, including a prefix that lacks its suffix.
                mix.addPart(text.substring(pos), 1, part++);
                break;
            }
            if (start > pos) {
                mix.addPart(text.substring(pos, start), 1, part++);
            }
            // Trace for "hi [img]a[/img] yo": "hi " becomes part 0, "[img]a[/img]" part 1 and "
            // yo" part 2. Content that ends on an image adds no empty text part.
            mix.addPart(text.substring(start, end + ImageMessage.IMAGE_SUFFIX.length()), 2, part++);
            pos = end + ImageMessage.IMAGE_SUFFIX.length();
        }
        return mix;
    }

    public static MixMessage parseFromDB(MessageEntity entity) {
        if (entity.getDisplayType() != 4) {
            throw new RuntimeException("#MixMessage# parseFromDB,not SHOW_MIX_TEXT");
        }
        return parseFromNet(entity);
    }

    private void addPart(String text, int type, int index) {
        MessageEntity part = new MessageEntity();
        part.setId(id);
        // The first part reuses msgId and later parts get -(msgId*100+index). For example, msgId
        // 42 gives -4201 and -4202 for parts 1 and 2.
        part.setMsgId(index == 0 ? msgId : -(msgId * 100 + index));
        part.setFromId(fromId);
        part.setToId(toId);
        part.setContent(text);
        part.setMsgType(msgType);
        part.setSessionKey(sessionKey);
        part.setDisplayType(type);
        part.setStatus(status);
        part.setCreated(created);
        part.setUpdated(updated);
        part.setFromusername(fromusername);
        part.setEventid(eventid);
        part.setFlag(flag);
        msgList.add(type == 2 ? ImageMessage.parseFromNet(part) : TextMessage.parseFromNet(part));
    }

    public List<MessageEntity> getMsgList() {
        // Returns the live list, not a copy as ImageMessage.getImageMessageList does.
        return msgList;
    }
}
