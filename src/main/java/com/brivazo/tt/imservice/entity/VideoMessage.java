/*
 * Wraps a MessageEntity as a video message. parseFromNet and parseFromDB copy an entity's base
 * fields: the first forces status 3 and display type 9, and the second accepts only display type
 * 9. Three buildForSend overloads assemble outgoing messages. Two of them set display type 9 and
 * status 1. The third sets display type 11, a status taken from the flag, and the video path and
 * length, then reads duration, size and orientation from a JSON content string. getSendContent
 * encodes content as UTF-8, encrypting it first when the flag is 10000.
 */
package com.brivazo.tt.imservice.entity;

import com.brivazo.tt.DB.entity.MessageEntity;
import com.brivazo.tt.DB.entity.PeerEntity;
import com.brivazo.tt.DB.entity.UserEntity;
import com.brivazo.tt.Security;
import com.brivazo.tt.imservice.support.SequenceNumberMaker;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class VideoMessage extends MessageEntity implements Serializable{

	public  String msgData="";

	public VideoMessage() {
		super();
		this.msgId = SequenceNumberMaker.getInstance().makelocalUniqueMsgId();
	}

	/**
	 * Copies only the base fields, so the video fields below keep their defaults: an empty
	 * videoPath, length 0 and readStatus 1.
	 */
	private VideoMessage(MessageEntity entity) {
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

	public static VideoMessage parseFromNet(MessageEntity entity) {
		VideoMessage msg = new VideoMessage(entity);
		msg.setStatus(3);
		msg.setDisplayType(9);
		return msg;
	}

	public static VideoMessage parseFromDB(MessageEntity entity) {
		// Any display type but 9 throws, including the 11 that the JSON overload of buildForSend
		// sets.
		if (entity.getDisplayType() != 9) {
			throw new RuntimeException(
					"#RedpackageMessage# parseFromDB,not SHOW_ORIGIN_TEXT_TYPE");
		}

		return new VideoMessage(entity);
	}

	public static VideoMessage buildForSend(String content, UserEntity fromUser,
			PeerEntity peerEntity, int flag) {
		final int msgType;
		VideoMessage msg = new VideoMessage();
		int nowTime = (int) (System.currentTimeMillis() / 1000);
		msg.setFromId(fromUser.getPeerId());
		msg.setToId(peerEntity.getPeerId());
		msg.setUpdated(nowTime);
		msg.setCreated(nowTime);
		msg.setDisplayType(9);
		// session type 2 is a group session
		if (peerEntity.getType() == 2) {
			msgType = 22;
		} else {
			msgType = 6;
		}

		msg.setMsgType(msgType);
		// Status is 1 here whatever the flag, unlike the overload that reads JSON.
		msg.setStatus(1);
		msg.setContent(content);
		msg.setFlag(flag);

		msg.buildSessionKey(true);

		return msg;
	}

	/**
	 * Identical to the overload above except that it also stores eventid.
	 */
	public static VideoMessage buildForSend(String content, UserEntity fromUser,
			PeerEntity peerEntity, int eventid, int flag) {
		final int msgType;
		VideoMessage msg = new VideoMessage();
		int nowTime = (int) (System.currentTimeMillis() / 1000);
		msg.setFromId(fromUser.getPeerId());
		msg.setToId(peerEntity.getPeerId());
		msg.setUpdated(nowTime);
		msg.setCreated(nowTime);
		msg.setDisplayType(9);
		// session type 2 is a group session
		if (peerEntity.getType() == 2) {
			msgType = 22;
		} else {
			msgType = 6;
		}

		msg.setMsgType(msgType);
		msg.setStatus(1);
		msg.setContent(content);
		msg.setEventid(eventid);
		msg.setFlag(flag);

		msg.buildSessionKey(true);

		return msg;
	}

	public static VideoMessage buildForSend(final String content, float videoLengh,
			String videoUrl, UserEntity fromUser, PeerEntity peerEntity, int eventid,
			int flag) {
		// round the length to whole seconds, at least one, never below the real length
		int l = (int) (videoLengh + 0.5);
		// A length of 0.2 gives (int) 0.7 = 0, which this raises to 1; negative lengths also end
		// at 1.
		if (l < 1) {
			l = 1;
		}
		// Raises values that the cast pulled down. For 2.3, (int) 2.8 = 2, which is below 2.3, so
		// it becomes 3. For 2.7 the cast gives 3, which is not below 2.7, so it stays 3.
		if (l < videoLengh) {
			l++;
		}
		videoLengh = l;
		int nowTime = (int) (System.currentTimeMillis() / 1000);

		VideoMessage msg = new VideoMessage();
		msg.setFromId(fromUser.getPeerId());
		msg.setToId(peerEntity.getPeerId());
		msg.setUpdated(nowTime);
		msg.setCreated(nowTime);
		// The same JSON string is stored as both msgData and content, so getSendContent sends the
		// whole JSON.
		msg.setMsgData(content);
		msg.setContent(content);
		if (peerEntity.getType() == 2) {
			msg.setMsgType(23);
		} else {
			msg.setMsgType(8);
		}
		msg.setVideoPath(videoUrl);
		// This rounded length is kept only when content is not JSON or has no "content" object;
		// otherwise the duration read below replaces it.
		msg.setVideoLength((int) videoLengh);
		msg.setReadStatus(2);
		msg.setDisplayType(11);
		if (flag == 10003) {
			msg.setStatus(1);
		} else {
			msg.setStatus(2);
		}
		msg.setLoadStatus(1);
		
		msg.setEventid(eventid);
		msg.setFlag(flag);
		msg.buildSessionKey(true);
		
		JSONObject jsonBody = null;
		try {
			// On a parse failure the stack trace is printed and jsonBody stays null, so the
			// message is returned without a size or orientation.
			jsonBody = new JSONObject(content);
		} catch (Exception e) {
			e.printStackTrace();
		}
		JSONObject videoObject = jsonBody == null ? null : jsonBody.optJSONObject("content");
		if (videoObject == null) {
			return msg;
		}
		
		// optInt and optString return 0 and an empty string for missing keys, so a missing
		// duration sets videoLength to 0.
		int duration = videoObject.optInt("duration");
		String videofileSizeDes = videoObject.optString("videofileSizeDes");
		int videoPixelWidth = videoObject.optInt("videoPixelWidth");
		int videoPixelHeight = videoObject.optInt("videoPixelHeight");
		msg.setVideoLength(duration);
		msg.setVideoSize(videofileSizeDes);
		boolean isHorizontal = true;
		// Equal width and height, including both missing and read as 0, count as horizontal; only
		// a taller frame is vertical.
		if (videoPixelWidth < videoPixelHeight) {
			isHorizontal = false;
		} 
		msg.setHorizontal(isHorizontal);
		return msg;
	}

	@Override
	public String getContent() {
		return content;
	}

	@Override
	public byte[] getSendContent() {
		byte[] sendContent = null;
		try {
			String dataStr;
			// only messages with flag 10000 are encrypted before sending
			if (this.flag == 10000) {
				dataStr = new String(Security.getInstance().EncryptMsg(content));
			} else {
				dataStr = content;
			}
			sendContent = dataStr.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return sendContent;
	}

	public String getMsgData() {
		return msgData;
	}

	public void setMsgData(String msgData) {
		this.msgData = msgData;
	}
	private String videoPath = "";
	private int videoLength = 0;
	/**
	 * Defaults to 1; the JSON overload of buildForSend sets 2.
	 */
	private int readStatus = 1;
	private String url = "";

	public String getVideoPath() {
		return videoPath;
	}

	public void setVideoPath(String videoPath) {
		this.videoPath = videoPath;
	}

	public int getVideoLength() {
		return videoLength;
	}

	public void setVideoLength(int videoLength) {
		this.videoLength = videoLength;
	}

	public int getReadStatus() {
		return readStatus;
	}

	public void setReadStatus(int readStatus) {
		this.readStatus = readStatus;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	private int loadStatus;
	public int getLoadStatus() {
		return loadStatus;
	}

	public void setLoadStatus(int loadStatus) {
		this.loadStatus = loadStatus;
	}
	private String videoSize = "";
	public String getVideoSize() {
		return videoSize;
	}

	public void setVideoSize(String videoSize) {
		this.videoSize = videoSize;
	}
	private boolean isHorizontal = false;
	public boolean isHorizontal() {
		return isHorizontal;
	}

	public void setHorizontal(boolean isHorizontal) {
		this.isHorizontal = isHorizontal;
	}
}
