/*
 * Carries either a message's send result together with its MessageEntity, or a call signal whose
 * payload sits in object.
 */
package com.brivazo.tt.imservice.event;

import com.brivazo.tt.DB.entity.MessageEntity;

/**
 * 消息发送结果与音视频通话信令。
 */
public class MessageEvent {

    public enum Event {
        ACK_SEND_MESSAGE_OK,
        ACK_SEND_MESSAGE_FAILURE,
        ACK_SEND_MESSAGE_TIME_OUT,
        /** 图片上传失败，消息未发出 */
        IMAGE_UPLOAD_FAILD,
        /** 收到通话信令，object 为 IMMessage.IMAudioVideoCall */
        VIDEO_NOTICE_SUCESS
    }

    private final Event event;
    private final MessageEntity messageEntity;
    public Object object;

    public MessageEvent(Event event, MessageEntity messageEntity) {
        this.event = event;
        this.messageEntity = messageEntity;
    }

    public MessageEvent(Event event, Object object) {
        this.event = event;
        // This constructor leaves messageEntity null and the other leaves object null, so readers
        // pick the field to read by the event.
        this.messageEntity = null;
        this.object = object;
    }

    public Event getEvent() {
        return event;
    }

    public MessageEntity getMessageEntity() {
        return messageEntity;
    }
}
