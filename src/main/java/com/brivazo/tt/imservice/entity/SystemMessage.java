/*
 * Wraps a MessageEntity as a system message with display type 7, built three ways. parseFromNet
 * copies an incoming entity and forces status 3 and display type 7. parseFromDB copies a stored
 * entity only if it already has display type 7. buildForSend assembles an outgoing message from
 * the sender, the peer, the text and a msgData payload. getSendContent then turns content into
 * UTF-8 bytes, encrypting it first when the flag is 10000.
 */
package com.brivazo.tt.imservice.entity;

import com.brivazo.tt.DB.entity.MessageEntity;
import com.brivazo.tt.DB.entity.PeerEntity;
import com.brivazo.tt.DB.entity.UserEntity;
import com.brivazo.tt.Security;
import com.brivazo.tt.imservice.support.SequenceNumberMaker;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class SystemMessage extends MessageEntity implements Serializable{
	/**
	 * Extra payload, set only through setMsgData or buildForSend; the copy constructor leaves it
	 * at this empty default.
	 */
	public  String msgData="";

	public SystemMessage() {
		super();
		// A message built for sending takes its msgId from SequenceNumberMaker instead of from a
		// stored entity.
		this.msgId = SequenceNumberMaker.getInstance()
				.makelocalUniqueMsgId();
	}

	/**
	 * Field-by-field copy used by both parse methods; id and msgId come from the entity, so no new
	 * local id is made.
	 */
	private SystemMessage(MessageEntity entity) {
		super();
		this.id = entity.getId();
		this.msgId = entity.getMsgId();
		this.fromId = entity.getFromId();
		this.toId = entity.getToId();
		this.content = entity.getContent();
		this.msgType = entity.getMsgType();
		this.sessionKey = entity.getSessionKey();
		this.displayType = entity.getDisplayType();
		this.status = entity.getStatus();
		this.created = entity.getCreated();
		this.updated = entity.getUpdated();
		this.fromusername = entity.getFromusername();
		this.eventid = entity.getEventid();
		this.flag = entity.getFlag();
	}

	public static SystemMessage parseFromNet(MessageEntity entity) {
		SystemMessage msg =new SystemMessage(entity);
		msg.setStatus(3);
		msg.setDisplayType(7);
		return msg;
	}

	public static SystemMessage parseFromDB(MessageEntity entity) {
		if(entity.getDisplayType()!=7){
			throw new RuntimeException("#RedpackageMessage# parseFromDB,not SHOW_ORIGIN_TEXT_TYPE");
		}

		return new SystemMessage(entity);
	}
	public static SystemMessage buildForSend(final String content, UserEntity fromUser,
                                             PeerEntity peerEntity,String msgData,int flag) {
		final int msgType;
		SystemMessage msg = new SystemMessage();
		// Seconds since the epoch, cast to int and used for both created and updated.
		int nowTime = (int) (System.currentTimeMillis() / 1000);
		msg.setFromId(fromUser.getPeerId());
		msg.setToId(peerEntity.getPeerId());
		msg.setUpdated(nowTime);
		msg.setCreated(nowTime);
		msg.setDisplayType(7);
		// session type 2 is a group session
		if(peerEntity.getType()== 2 ){
			msgType = 20;
		}else{
			msgType = 4;
		}

		msg.setMsgType(msgType);
		// Flag 10003 gives status 1; any other flag, 10000 included, gives status 2.
		if(flag == 10003){
			msg.setStatus(1);
		}else{
			msg.setStatus(2);
		}
		msg.setContent(content);
        msg.setMsgData(msgData);
		msg.setFlag(flag);

		msg.buildSessionKey(true);

		return msg;
	}
    @Override
    public  byte[] getSendContent() {
        byte[] sendContent = null;
        try {
            String dataStr;
            // only messages with flag 10000 are encrypted before sending
            if(this.flag == 10000 ){
                dataStr = new String(Security.getInstance().EncryptMsg(content));
            }else{
                dataStr = content;
            }
            // UTF-8 is supported on every Java platform, so the catch and the null result are not
            // reached in practice.
            sendContent = dataStr.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return sendContent;
    }



	@Override
	public  String getContent() {
		return content;
	}

	public String getMsgData() {
		return msgData;
	}

	public void setMsgData(String msgData) {
		this.msgData = msgData;
	}


}
