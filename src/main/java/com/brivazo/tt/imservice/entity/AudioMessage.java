/*
 * Audio chat message built on MessageEntity, restricted to display type 3. Stored messages come
 * back through parseFromDB, which reads the audio path, length and read status from the JSON
 * content. New outgoing messages come from the buildForSend overloads, which stamp sender,
 * receiver, times, type and status. getContent writes the same three JSON keys that parseFromDB
 * reads, so a stored message round-trips. getSendContent instead encodes the raw content field,
 * encrypting it first when flag is 10000.
 */
package com.brivazo.tt.imservice.entity;

import com.brivazo.tt.DB.entity.MessageEntity;
import com.brivazo.tt.DB.entity.PeerEntity;
import com.brivazo.tt.DB.entity.UserEntity;
import com.brivazo.tt.Security;
import com.brivazo.tt.imservice.support.SequenceNumberMaker;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 统一处理音频额外的操作
 * 
 */
public class AudioMessage extends MessageEntity implements Serializable {
	/**
	 * These three defaults stay in place for any JSON key that parseFromDB fails to read.
	 */
	private String audioPath = "";
	private int audiolength = 0; // 单位不需要转换，直接显示,单位是秒
	private int readStatus = 1;

	private String msgData;

	private String url = "";

	private int loadStatus;

	public static AudioMessage parseFromDB(MessageEntity entity) {
		// Any entity whose display type is not 3 is rejected with an unchecked exception rather
		// than parsed.
		if (entity.getDisplayType() != 3)
			throw new RuntimeException(
					"#AudioMessage# parseFromDB,not SHOW_AUDIO_TYPE");

		AudioMessage audioMessage = new AudioMessage(entity);
		String content = entity.getContent();
		try {
			// getString and getInt throw on a missing key, so the keys after the first failing one
			// keep their defaults.
			JSONObject audioObject = new JSONObject(content);
			audioMessage.setAudioPath(audioObject.getString("audioPath"));
			audioMessage.setAudiolength(audioObject.getInt("audiolength"));
			audioMessage.setReadStatus(audioObject.getInt("readStatus"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return audioMessage;
	}

	/**
	 * 真正自己发送的消息
	 */
	public static AudioMessage buildForSend(float recoderingTime,
			String audioPath, UserEntity loginUser, PeerEntity peerEntity,
			int flag) {

		// Rounds the recording time up to whole seconds, with a minimum of 1. For 2.3: (int)2.8 =
		// 2, and 2 < 2.3, so the result is 3. For 2.7: (int)3.2 = 3, which is kept. For 0.2:
		// (int)0.7 = 0, which becomes 1.
		int audiolength = (int) (recoderingTime + 0.5);
		if (audiolength < 1) {
			audiolength = 1;
		} else if (audiolength < recoderingTime) {
			audiolength = audiolength + 1;
		}

		// 单位是秒
		int nowTime = (int) (System.currentTimeMillis() / 1000);
		AudioMessage audioMessage = new AudioMessage();
		audioMessage.setFromId(loginUser.getPeerId());
		audioMessage.setToId(peerEntity.getPeerId());
		audioMessage.setCreated(nowTime);
		audioMessage.setUpdated(nowTime);

		// Peers of type 2 get message type 18; all other peers get type 2.
		audioMessage
				.setMsgType(peerEntity.getType() == 2 ? 18
						: 2);
		// 数据库中的content 需要是JSONObject

		audioMessage.setAudioPath(audioPath);
		audioMessage.setAudiolength(audiolength);
		audioMessage.setReadStatus(2); // 自己:2;  收取:1
		audioMessage.setDisplayType(3);

		// Flag 10003 gives status 1; every other flag gives status 2.
		if (flag == 10003) {
			audioMessage
					.setStatus(1);
		} else {
			audioMessage
					.setStatus(2);
		}

		audioMessage.setFlag(flag);
		// Called last, once ids, type and flag are all assigned.
		audioMessage.buildSessionKey(true);
		return audioMessage;
	}

	/**
	 * 真正自己发送的消息
	 */
	public static AudioMessage buildForSend(String msgData,
			float recoderingTime, String audioPath, UserEntity loginUser,
			PeerEntity peerEntity, int eventid, int flag) {

		// Same round-up-to-seconds rule as the first overload.
		int audiolength = (int) (recoderingTime + 0.5);
		if (audiolength < 1) {
			audiolength = 1;
		} else if (audiolength < recoderingTime) {
			audiolength = audiolength + 1;
		}

		// 单位是秒
		int nowTime = (int) (System.currentTimeMillis() / 1000);
		AudioMessage audioMessage = new AudioMessage();
		audioMessage.setFromId(loginUser.getPeerId());
		audioMessage.setToId(peerEntity.getPeerId());
		audioMessage.setCreated(nowTime);
		audioMessage.setUpdated(nowTime);

		// Only this overload fills the content field, which getSendContent encodes. The other
		// builders leave it as MessageEntity initialises it.
		audioMessage.setMsgData(msgData);
		audioMessage.setContent(msgData);

		audioMessage
				.setMsgType(peerEntity.getType() == 2 ? 18
						: 2);
		// 数据库中的content 需要是JSONObject

		audioMessage.setAudioPath(audioPath);
		audioMessage.setAudiolength(audiolength);
		audioMessage.setReadStatus(2); // 2
		audioMessage.setDisplayType(3);

		if (flag == 10003) {
			audioMessage
					.setStatus(1);
		} else {
			audioMessage
					.setStatus(2);
		}
		// Only this overload sets a load status; the others keep the int default of 0.
		audioMessage.setLoadStatus(1);
		audioMessage.setEventid(eventid);
		audioMessage.setFlag(flag);
		audioMessage.buildSessionKey(true);
		return audioMessage;
	}

	/**
	 * 真正自己发送的消息
	 */
	public static AudioMessage buildForSend(float recoderingTime,
			String audioPath, UserEntity loginUser, PeerEntity peerEntity,
			int eventid, int flag) {

		// Same as the first overload, but it also records the event id.
		int audiolength = (int) (recoderingTime + 0.5);
		if (audiolength < 1) {
			audiolength = 1;
		} else if (audiolength < recoderingTime) {
			audiolength = audiolength + 1;
		}

		// 单位是秒
		int nowTime = (int) (System.currentTimeMillis() / 1000);
		AudioMessage audioMessage = new AudioMessage();
		audioMessage.setFromId(loginUser.getPeerId());
		audioMessage.setToId(peerEntity.getPeerId());
		audioMessage.setCreated(nowTime);
		audioMessage.setUpdated(nowTime);

		audioMessage
				.setMsgType(peerEntity.getType() == 2 ? 18
						: 2);

		audioMessage.setAudioPath(audioPath);
		audioMessage.setAudiolength(audiolength);
		audioMessage.setReadStatus(2);
		audioMessage.setDisplayType(3);

		if (flag == 10003) {
			audioMessage
					.setStatus(1);
		} else {
			audioMessage
					.setStatus(2);
		}
		audioMessage.setEventid(eventid);
		audioMessage.setFlag(flag);
		audioMessage.buildSessionKey(true);
		return audioMessage;
	}

	/**
	 * Copies the stored fields, including msgId, so a parsed message keeps its original id instead
	 * of minting a new one.
	 */
	private AudioMessage(MessageEntity entity) {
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

	/**
	 * Each new instance takes a fresh local id from the SequenceNumberMaker singleton.
	 */
	public AudioMessage() {
		this.msgId = SequenceNumberMaker.getInstance()
				.makelocalUniqueMsgId();
	}

	@Override
	public String getContent() {
		// The JSON is rebuilt from the audio fields on every call; the inherited content field is
		// ignored. It returns null if the JSON cannot be built.
		JSONObject AudioObject = new JSONObject();
		try {
			AudioObject.put("audioPath", audioPath);
			AudioObject.put("audiolength", audiolength);
			AudioObject.put("readStatus", readStatus);
			return AudioObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * flag 为 10000 时先加密 content，再按 utf-8 编码发送
	 */
	@Override
	public byte[] getSendContent() {
		try {
			// Reads the content field, not getContent(), so the bytes sent follow whatever content
			// was set or copied in.
			String sendContent = content;
			if (10000 == flag) {
				sendContent = new String(
						Security.getInstance().EncryptMsg(content));
			}
			return sendContent.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Produces the same bytes as getSendContent, using the same encryption rule.
	 */
	public byte[] getMSendContent() {
		try {
			String sendContent = content;
			if (10000 == flag) {
				sendContent = new String(
						Security.getInstance().EncryptMsg(content));
			}
			return sendContent.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

	// ------------------------------------getter & setter

	public String getAudioPath() {
		return audioPath;
	}

	public void setAudioPath(String audioPath) {
		this.audioPath = audioPath;
	}

	public int getAudiolength() {
		return audiolength;
	}

	public void setAudiolength(int audiolength) {
		this.audiolength = audiolength;
	}

	public int getReadStatus() {
		return readStatus;
	}

	public void setReadStatus(int readStatus) {
		this.readStatus = readStatus;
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

	public void setUrl(String url) {
		this.url = url;
	}

	public int getLoadStatus() {
		return loadStatus;
	}

	public void setLoadStatus(int loadStatus) {
		this.loadStatus = loadStatus;
	}

}
