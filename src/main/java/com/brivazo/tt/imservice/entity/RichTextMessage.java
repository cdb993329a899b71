/*
 * Models a rich-text chat message as a MessageEntity subtype with extra msgData, url, local file
 * path and load status. Incoming messages are copied from a plain MessageEntity by parseFromNet or
 * parseFromDB, and both leave display type 8 on the result. Five buildForSend overloads create
 * outgoing messages with a fresh local msgId, timestamps in seconds, a status chosen by flag and a
 * session key built last. They differ in whether a local file is attached, whether eventid is set,
 * and which message and display types are chosen. getSendContent yields the UTF-8 bytes to
 * transmit.
 */
package com.brivazo.tt.imservice.entity;

import com.brivazo.tt.DB.entity.MessageEntity;
import com.brivazo.tt.DB.entity.PeerEntity;
import com.brivazo.tt.DB.entity.UserEntity;
import com.brivazo.tt.Security;
import com.brivazo.tt.imservice.support.SequenceNumberMaker;
import com.brivazo.tt.ui.adapter.album.FileInfo;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class RichTextMessage extends MessageEntity implements Serializable {

	/**
	 * Starts as "" and changes only through setUrl.
	 */
	private String url = "";

	private String path = "";

	/**
	 * Parsed messages and the uuid-based overloads leave this at 0; the FileInfo-based overloads
	 * set it to 1.
	 */
	private int loadStatus;

	public String msgData = "";

	public RichTextMessage() {
		msgId = SequenceNumberMaker.getInstance().makelocalUniqueMsgId();
	}

	/**
	 * Copies only MessageEntity fields: url, path and msgData stay "" and loadStatus stays 0, and
	 * no new msgId is generated.
	 */
	private RichTextMessage(MessageEntity msg) {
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

	public static RichTextMessage parseFromNet(MessageEntity msg) {
		RichTextMessage richTextMessage = new RichTextMessage(msg);
		// Flag 10003 gives status 3 and any other flag gives 8; the display type is then forced to
		// 8.
		if (richTextMessage.getFlag().intValue() == 10003) {
			richTextMessage.setStatus(3);
		} else {
			richTextMessage.setStatus(8);
		}
		richTextMessage.setDisplayType(8);
		return richTextMessage;
	}

	public static RichTextMessage parseFromDB(MessageEntity msg) {
		// Any stored row whose display type is not 8 throws, so callers must check the display
		// type first.
		if (msg.getDisplayType() != 8) {
			throw new RuntimeException(
					"#RichTextMessage# parseFromDB,not SHOW_ORIGIN_TEXT_TYPE");
		}
		return new RichTextMessage(msg);
	}

	public static RichTextMessage buildForSend(String text,
			FileInfo fileInfo, UserEntity loginUser, PeerEntity talkPeer, int mFlag) {
		RichTextMessage richMessage = new RichTextMessage();
		// The path is kept only when the file exists, otherwise it is set to null, so readers must
		// handle null here as well as the "" held by parsed messages.
		File file = new File(fileInfo.getFilePath());
		if (file.exists()) {
			richMessage.setPath(fileInfo.getFilePath());
		} else {
			richMessage.setPath(null);
		}
		long curTime = System.currentTimeMillis();
		int nowTime = (int) (curTime / 1000);
		richMessage.setFromId(loginUser.getPeerId());
		richMessage.setToId(talkPeer.getPeerId());
		richMessage.setCreated(nowTime);
		richMessage.setUpdated(nowTime);
		richMessage.setDisplayType(8);
		richMessage.setContent(text);
		// This overload uses types 17 and 1, while the eventid-taking overloads use 21 and 5.
		int msgType = talkPeer.getType() == 2 ? 17
				: 1;
		richMessage.setMsgType(msgType);
		if (mFlag == 10003) {
			richMessage.setStatus(1);
		} else {
			richMessage.setStatus(2);
		}
		richMessage.setLoadStatus(1);
		richMessage.setFlag(mFlag);
		richMessage.buildSessionKey(true);
		return richMessage;
	}
	
	/**
	 * Same as the previous overload, except that it also sets eventid and picks message type 21 or
	 * 5.
	 */
	public static RichTextMessage buildForSend(String text,
			FileInfo fileInfo, UserEntity loginUser, PeerEntity talkPeer,int event_msg_id, int mFlag) {
		RichTextMessage richMessage = new RichTextMessage();
		File file = new File(fileInfo.getFilePath());
		if (file.exists()) {
			richMessage.setPath(fileInfo.getFilePath());
		} else {
			richMessage.setPath(null);
		}
		long curTime = System.currentTimeMillis();
		int nowTime = (int) (curTime / 1000);
		richMessage.setFromId(loginUser.getPeerId());
		richMessage.setToId(talkPeer.getPeerId());
		richMessage.setCreated(nowTime);
		richMessage.setUpdated(nowTime);
		richMessage.setDisplayType(8);
		richMessage.setContent(text);
		int msgType = talkPeer.getType() == 2 ? 21
				: 5;
		richMessage.setMsgType(msgType);
		if (mFlag == 10003) {
			richMessage.setStatus(1);
		} else {
			richMessage.setStatus(2);
		}
		richMessage.setLoadStatus(1);
		richMessage.setEventid(event_msg_id);
		richMessage.setFlag(mFlag);
		richMessage.buildSessionKey(true);
		return richMessage;
	}
	
	/**
	 * The type argument picks both the display type and the base message type, and the text
	 * becomes both msgData and content.
	 */
	public static RichTextMessage buildForSend(String text,
			FileInfo fileInfo, int type, UserEntity loginUser, PeerEntity talkPeer,int event_msg_id, int mFlag) {
		RichTextMessage richMessage = new RichTextMessage();
		File file = new File(fileInfo.getFilePath());
		if (file.exists()) {
			richMessage.setPath(fileInfo.getFilePath());
		} else {
			richMessage.setPath(null);
		}
		long curTime = System.currentTimeMillis();
		int nowTime = (int) (curTime / 1000);
		richMessage.setFromId(loginUser.getPeerId());
		richMessage.setToId(talkPeer.getPeerId());
		richMessage.setCreated(nowTime);
		richMessage.setUpdated(nowTime);
		// 7 maps to display 8, 2 to 3 and 8 to 11; any other value leaves the display type unset
		// by this method. For example, type 2 with peer type 2 gives display 3 and message type
		// 21.
		if (type==7) {
			richMessage.setDisplayType(8);
		} else if (type==2) {
			richMessage.setDisplayType(3);
		} else if (type==8) {
			richMessage.setDisplayType(11);
		}
		richMessage.setMsgData(text);
		richMessage.setContent(text);
		int msgType = type;
		// Group-style peers (type 2) always get message type 21, whatever type was passed.
		if (talkPeer.getType() == 2) {
			msgType = 21;
		}
		richMessage.setMsgType(msgType);
		if (mFlag == 10003) {
			richMessage.setStatus(1);
		} else {
			richMessage.setStatus(2);
		}
		richMessage.setLoadStatus(1);
		richMessage.setEventid(event_msg_id);
		richMessage.setFlag(mFlag);
		richMessage.buildSessionKey(true);
		return richMessage;
	}
	
	/**
	 * Builds without a file: content holds the uuid and msgData is kept separately, while path
	 * stays "" and loadStatus stays 0.
	 */
	public static RichTextMessage buildForSend(String uuid, UserEntity loginUser,
			PeerEntity talkPeer, String msgData,int event_msg_id, int mFlag) {
		RichTextMessage richTextMessage = new RichTextMessage();

		long curTime = System.currentTimeMillis();
		int nowTime = (int) (curTime / 1000);
		richTextMessage.setFromId(loginUser.getPeerId());
		richTextMessage.setToId(talkPeer.getPeerId());
		richTextMessage.setUpdated(nowTime);
		richTextMessage.setCreated(nowTime);
		richTextMessage.setDisplayType(8);
		int msgType = talkPeer.getType() == 2 ? 21
				: 5;
		richTextMessage.setMsgType(msgType);
		if (mFlag == 10003) {
			richTextMessage.setStatus(1);
		} else {
			richTextMessage.setStatus(2);
		}
		richTextMessage.setContent(uuid);
		richTextMessage.setMsgData(msgData);
		richTextMessage.setEventid(event_msg_id);
		richTextMessage.setFlag(mFlag);
		richTextMessage.buildSessionKey(true);
		return richTextMessage;
	}
	
	/**
	 * Same as the overload above, except that eventid is never set.
	 */
	public static RichTextMessage buildForSend(String uuid, UserEntity loginUser,
			PeerEntity talkPeer, String msgData, int mFlag) {
		RichTextMessage richTextMessage = new RichTextMessage();

		long curTime = System.currentTimeMillis();
		int nowTime = (int) (curTime / 1000);
		richTextMessage.setFromId(loginUser.getPeerId());
		richTextMessage.setToId(talkPeer.getPeerId());
		richTextMessage.setUpdated(nowTime);
		richTextMessage.setCreated(nowTime);
		richTextMessage.setDisplayType(8);
		int msgType = talkPeer.getType() == 2 ? 21
				: 5;
		richTextMessage.setMsgType(msgType);
		if (mFlag == 10003) {
			richTextMessage.setStatus(1);
		} else {
			richTextMessage.setStatus(2);
		}
		richTextMessage.setContent(uuid);
		richTextMessage.setMsgData(msgData);
		richTextMessage.setFlag(mFlag);
		richTextMessage.buildSessionKey(true);
		return richTextMessage;
	}

	@Override
	public String getContent() {
		return content;
	}

	// messages flagged 10000 are sent encrypted
	@Override
	public byte[] getSendContent() {
		try {
			// The encrypted result goes through the platform default charset before UTF-8
			// encoding; null is returned if encoding fails.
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

	public String getUrl() {
		return url;
	}

	public void setUrl(String imageUrl) {
		this.url = imageUrl;
	}

	public int getLoadStatus() {
		return loadStatus;
	}

	public void setLoadStatus(int loadStatus) {
		this.loadStatus = loadStatus;
	}

	public String getPath() {
		return path;
	}

	/**
	 * Accepts null, which buildForSend stores when the chosen file does not exist.
	 */
	public void setPath(String path) {
		this.path = path;
	}

}
