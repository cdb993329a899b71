/*
 * Wraps a MessageEntity as a plain text message with display type 1. parseFromNet copies an
 * incoming entity, keeping its status and forcing display type 1. parseFromDB copies a stored
 * entity and rejects any other display type. Two buildForSend overloads, one of which also sets an
 * eventid, assemble an outgoing message. getSendContent encodes content as UTF-8, encrypting it
 * first when the flag is 10000.
 */
package com.brivazo.tt.imservice.entity;

import com.brivazo.tt.DB.entity.MessageEntity;
import com.brivazo.tt.DB.entity.PeerEntity;
import com.brivazo.tt.DB.entity.UserEntity;
import com.brivazo.tt.Security;
import com.brivazo.tt.imservice.support.SequenceNumberMaker;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class TextMessage extends MessageEntity implements Serializable{
	/**
	 * Has its own accessors and is not copied from the entity, so parsed messages start at false
	 * even though traContent and isMsgDataTranslated are copied.
	 */
	public boolean isTranslated = false;
	public TextMessage() {
		super();
		this.msgId = SequenceNumberMaker.getInstance()
				.makelocalUniqueMsgId();
	}

	private TextMessage(MessageEntity entity) {
		super();
		this.id = entity.getId();
		this.msgId = entity.getMsgId();
		this.fromId = entity.getFromId();
		this.toId = entity.getToId();
		this.sessionKey = entity.getSessionKey();
		this.content = entity.getContent();
		this.traContent = entity.getTraContent();
		this.isMsgDataTranslated = entity.getIsMsgDataTranslated();
		this.msgType = entity.getMsgType();
		this.displayType = entity.getDisplayType();
		this.status = entity.getStatus();
		this.created = entity.getCreated();
		this.updated = entity.getUpdated();
		this.fromusername = entity.getFromusername();
		this.eventid = entity.getEventid();
		this.flag = entity.getFlag();
	}

	public boolean isTranslated() {
		return isTranslated;
	}
	public void setTranslated(boolean isTranslated) {
		this.isTranslated = isTranslated;
	}
	public static TextMessage parseFromNet(MessageEntity entity) {
		TextMessage msg =new TextMessage(entity);
		// Status is kept from the entity as it is and only the display type is forced, whereas
		// SystemMessage and VideoMessage reset status to 3.
		msg.setStatus(entity.getStatus());
		msg.setDisplayType(1);
		return msg;
	}

	public static TextMessage parseFromDB(MessageEntity entity) {
		// Throws for any display type other than 1, so only rows stored as text messages can be
		// passed here.
		if(entity.getDisplayType()!=1){
			throw new RuntimeException("#TextMessage# parseFromDB,not SHOW_ORIGIN_TEXT_TYPE");
		}

		return new TextMessage(entity);
	}

	public static TextMessage buildForSend(final String content, UserEntity fromUser,
			PeerEntity peerEntity,int flag) {
		final int msgType;
		TextMessage msg = new TextMessage();
		int nowTime = (int) (System.currentTimeMillis() / 1000);
		msg.setFromId(fromUser.getPeerId());
		msg.setToId(peerEntity.getPeerId());
		msg.setUpdated(nowTime);
		msg.setCreated(nowTime);
		msg.setDisplayType(1);
		msg.setGIfEmo(true);
		// session type 2 is a group session
		if(peerEntity.getType()== 2 ){
			msgType = 17;
		}else{
			msgType = 1;
		}

		msg.setMsgType(msgType);
		// Flag 10003 starts the message at status 1; any other flag starts it at status 2.
		if(flag == 10003){
			msg.setStatus(1);
		}else{
			msg.setStatus(2);
		}
		msg.setContent(content);
		msg.setFlag(flag);
		msg.buildSessionKey(true);

		return msg;
	}
	/**
	 * Same steps as the overload above plus setEventid, so a change to either overload should be
	 * made in both.
	 */
	public static TextMessage buildForSend(final String content, UserEntity fromUser
			,PeerEntity peerEntity,int eventid,int flag) {
		final int msgType;
		TextMessage msg = new TextMessage();
		int nowTime = (int) (System.currentTimeMillis() / 1000);
		msg.setFromId(fromUser.getPeerId());
		msg.setToId(peerEntity.getPeerId());
		msg.setUpdated(nowTime);
		msg.setCreated(nowTime);
		msg.setDisplayType(1);
		msg.setGIfEmo(true);
		// session type 2 is a group session
		if(peerEntity.getType()== 2 ){
			msgType = 17;
		}else{
			msgType = 1;
		}

		msg.setMsgType(msgType);
		if(flag == 10003){
			msg.setStatus(1);
		}else{
			msg.setStatus(2);
		}
		msg.setContent(content);
		msg.setEventid(eventid);
		msg.setFlag(flag);
		msg.buildSessionKey(true);

		return msg;
	}
	
	@Override
	public  String getContent() {
		return content;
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
			sendContent = dataStr.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return sendContent;
	}
}
