/*
 * Models a red-package chat message as a MessageEntity subtype that carries one extra string,
 * msgData. Received or stored messages are copied field by field from a plain MessageEntity
 * through parseFromNet or parseFromDB, and both leave display type 6 on the result. Outgoing
 * messages come from buildForSend, which gives them a fresh local msgId, second-based timestamps,
 * a status chosen by flag and finally a session key. getSendContent turns the content into the
 * UTF-8 bytes that are transmitted.
 */
package com.brivazo.tt.imservice.entity;

import com.brivazo.tt.DB.entity.MessageEntity;
import com.brivazo.tt.DB.entity.PeerEntity;
import com.brivazo.tt.DB.entity.UserEntity;
import com.brivazo.tt.Security;
import com.brivazo.tt.imservice.support.SequenceNumberMaker;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class RedpackageMessage extends MessageEntity implements Serializable {

	/**
	 * Not among the copied MessageEntity fields, so parsed messages keep "" here and only
	 * buildForSend fills it.
	 */
	public String msgData = "";

	public RedpackageMessage() {
		// Each locally built message takes its id from the shared SequenceNumberMaker singleton
		// before any other field is set.
		msgId = SequenceNumberMaker.getInstance().makelocalUniqueMsgId();
	}

	/**
	 * Does not chain to the no-arg constructor, so no new msgId is generated and the source
	 * message's ids are kept.
	 */
	private RedpackageMessage(MessageEntity msg) {
		this.id = msg.getId();
		this.msgId = msg.getMsgId();
		this.fromId = msg.getFromId();
		this.toId = msg.getToId();
		this.content = msg.getContent();
		this.msgType = msg.getMsgType();
		this.sessionKey = msg.getSessionKey();
		this.displayType = msg.getDisplayType();
		this.status = msg.getStatus();
		this.created = msg.getCreated();
		this.updated = msg.getUpdated();
		this.fromusername = msg.getFromusername();
		this.eventid = msg.getEventid();
		flag = msg.getFlag();
	}

	public static RedpackageMessage parseFromNet(MessageEntity msg) {
		RedpackageMessage redpackageMessage = new RedpackageMessage(msg);
		// Flag 10003 gives status 3 and any other flag gives 8; the flag is unboxed, so msg must
		// carry one.
		if (msg.getFlag().intValue() == 10003) {
			redpackageMessage.setStatus(3);
		} else {
			redpackageMessage.setStatus(8);
		}
		redpackageMessage.setDisplayType(6);
		return redpackageMessage;
	}

	public static RedpackageMessage parseFromDB(MessageEntity msg) {
		// Any stored row whose display type is not 6 throws, so callers must dispatch on display
		// type before calling this.
		if (msg.getDisplayType() != 6) {
			throw new RuntimeException(
					"#RedpackageMessage# parseFromDB,not SHOW_ORIGIN_TEXT_TYPE");
		}
		return new RedpackageMessage(msg);
	}

	public static RedpackageMessage buildForSend(String uuid, UserEntity loginUser,
			PeerEntity talkPeer, String msgData,int event_msg_id, int mFlag) {
		RedpackageMessage redpackageMessage = new RedpackageMessage();

		long curTime = System.currentTimeMillis();
		// Seconds since the epoch, truncated to int: 1,700,000,000,123 ms becomes 1,700,000,000,
		// used for both created and updated.
		int nowTime = (int) (curTime / 1000);
		redpackageMessage.setFromId(loginUser.getPeerId());
		redpackageMessage.setToId(talkPeer.getPeerId());
		redpackageMessage.setUpdated(nowTime);
		redpackageMessage.setCreated(nowTime);
		redpackageMessage.setDisplayType(6);
		// Peer type 2 gives message type 19; every other peer type gives 3.
		int msgType = talkPeer.getType() == 2 ? 19
				: 3;
		redpackageMessage.setMsgType(msgType);
		// Outgoing status is 1 for flag 10003 and 2 otherwise, unlike the 3/8 pair that
		// parseFromNet assigns.
		if (mFlag == 10003) {
			redpackageMessage.setStatus(1);
		} else {
			redpackageMessage.setStatus(2);
		}
		redpackageMessage.setContent(uuid);
		redpackageMessage.setMsgData(msgData);
		redpackageMessage.setEventid(event_msg_id);
		redpackageMessage.setFlag(mFlag);
		// The session key is built last, after sender, receiver and message type are in place.
		redpackageMessage.buildSessionKey(true);
		return redpackageMessage;
	}
	
	/**
	 * Same steps as the overload above, except that eventid is never set.
	 */
	public static RedpackageMessage buildForSend(String uuid, UserEntity loginUser,
			PeerEntity talkPeer, String msgData, int mFlag) {
		RedpackageMessage redpackageMessage = new RedpackageMessage();

		long curTime = System.currentTimeMillis();
		int nowTime = (int) (curTime / 1000);
		redpackageMessage.setFromId(loginUser.getPeerId());
		redpackageMessage.setToId(talkPeer.getPeerId());
		redpackageMessage.setUpdated(nowTime);
		redpackageMessage.setCreated(nowTime);
		redpackageMessage.setDisplayType(6);
		int msgType = talkPeer.getType() == 2 ? 19
				: 3;
		redpackageMessage.setMsgType(msgType);
		if (mFlag == 10003) {
			redpackageMessage.setStatus(1);
		} else {
			redpackageMessage.setStatus(2);
		}
		redpackageMessage.setContent(uuid);
		redpackageMessage.setMsgData(msgData);
		redpackageMessage.setFlag(mFlag);
		redpackageMessage.buildSessionKey(true);
		return redpackageMessage;
	}

	@Override
	public String getContent() {
		return content;
	}

	// messages flagged 10000 are sent encrypted
	@Override
	public byte[] getSendContent() {
		try {
			// Encrypted output is decoded with the platform default charset and then re-encoded as
			// UTF-8; on an encoding exception the method returns null, so callers must check for
			// it.
			return (10000 != flag.intValue() ? content : new String(Security.getInstance().EncryptMsg(content)))
					.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

	public String getMsgData() {
		return msgData;
	}

	public void setMsgData(String msgData) {
		this.msgData = msgData;
	}

}
