/*
 * Stand-in for the yuntongxun IM SDK (served by no registry): one chat message with its sender,
 * receiver, time, user data and body (text, picture or file).
 */
package com.yuntongxun.ecsdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.yuntongxun.ecsdk.im.ECFileMessageBody;
import com.yuntongxun.ecsdk.im.ECImageMessageBody;
import com.yuntongxun.ecsdk.im.ECTextMessageBody;

import java.util.UUID;

public class ECMessage implements Parcelable {

    public enum Type {TXT, IMAGE, FILE}

    public enum Direction {SEND, RECEIVE}

    private final Type type;
    private String msgId = UUID.randomUUID().toString();
    private String form;
    private String to;
    private String sessionId;
    private long msgTime;
    private String userData;
    private Direction direction = Direction.RECEIVE;
    private ECMessageBody body;

    private ECMessage(Type type) {
        this.type = type;
    }

    public static ECMessage createECMessage(Type type) {
        return new ECMessage(type);
    }

    public Type getType() {
        return type;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getForm() {
        return form;
    }

    public void setForm(String form) {
        this.form = form;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public void setMsgTime(long msgTime) {
        this.msgTime = msgTime;
    }

    public String getUserData() {
        return userData;
    }

    public void setUserData(String userData) {
        this.userData = userData;
    }

    public Direction getDirection() {
        return direction;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    public ECMessageBody getBody() {
        return body;
    }

    public void setBody(ECMessageBody body) {
        this.body = body;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(type.name());
        out.writeString(msgId);
        out.writeString(form);
        out.writeString(to);
        out.writeString(sessionId);
        out.writeLong(msgTime);
        out.writeString(userData);
        out.writeString(direction.name());
        if (body instanceof ECImageMessageBody) {
            out.writeInt(2);
        } else if (body instanceof ECFileMessageBody) {
            out.writeInt(3);
        } else if (body instanceof ECTextMessageBody) {
            out.writeInt(1);
        } else {
            out.writeInt(0);
        }
        if (null != body) body.write(out);
    }

    public static final Creator<ECMessage> CREATOR = new Creator<ECMessage>() {
        @Override
        public ECMessage createFromParcel(Parcel in) {
            ECMessage msg = new ECMessage(Type.valueOf(in.readString()));
            msg.msgId = in.readString();
            msg.form = in.readString();
            msg.to = in.readString();
            msg.sessionId = in.readString();
            msg.msgTime = in.readLong();
            msg.userData = in.readString();
            msg.direction = Direction.valueOf(in.readString());
            int kind = in.readInt();
            if (1 == kind) {
                msg.body = new ECTextMessageBody(in.readString());
            } else if (2 == kind) {
                msg.body = new ECImageMessageBody(in);
            } else if (3 == kind) {
                msg.body = new ECFileMessageBody(in);
            }
            return msg;
        }

        @Override
        public ECMessage[] newArray(int size) {
            return new ECMessage[size];
        }
    };
}
