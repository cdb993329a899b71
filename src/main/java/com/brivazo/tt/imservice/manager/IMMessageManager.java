/*
 * Sends, receives and reloads chat messages and call signals. An outgoing message is saved before
 * it is sent, then saved again with the server's id when the ack arrives, or marked failed. Images
 * are first uploaded over HTTP on their own thread. parseFromNet turns incoming and history
 * messages into the matching message subclass, and they are then stored and announced on the bus.
 * Incoming messages are also handed to IMSessionManager. Each request's identity comes from the
 * appId: 10006 uses the fb login id and anything else the main login id, and a message's flag
 * field carries that appId.
 */
package com.brivazo.tt.imservice.manager;

import com.brivazo.tt.DB.DBInterface;
import com.brivazo.tt.DB.entity.MessageEntity;
import com.brivazo.tt.DB.sp.SystemConfigSp;
import com.brivazo.tt.imservice.callback.Packetlistener;
import com.brivazo.tt.imservice.entity.AudioMessage;
import com.brivazo.tt.imservice.entity.ImageMessage;
import com.brivazo.tt.imservice.entity.MixMessage;
import com.brivazo.tt.imservice.entity.RedpackageMessage;
import com.brivazo.tt.imservice.entity.RichTextMessage;
import com.brivazo.tt.imservice.entity.SystemMessage;
import com.brivazo.tt.imservice.entity.TextMessage;
import com.brivazo.tt.imservice.entity.VideoMessage;
import com.brivazo.tt.imservice.event.MessageEvent;
import com.brivazo.tt.imservice.event.PriorityEvent;
import com.brivazo.tt.imservice.event.RefreshHistoryMsgEvent;
import com.brivazo.tt.imservice.event.UnreadEvent;
import com.brivazo.tt.protobuf.IMBaseDefine;
import com.brivazo.tt.protobuf.IMMessage;
import com.brivazo.tt.utils.FileUtil;
import com.brivazo.tt.utils.Logger;
import com.brivazo.tt.utils.MoGuHttpClient;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;

import org.json.JSONObject;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 收发消息（3/769）、历史消息（3/775）与通话信令（3/785）。
 * 发送结果以 MessageEvent 通知；收到的消息存库后以 PriorityEvent(MSG_RECEIVED_MESSAGE) 通知，
 * 正在看该会话的界面可用更高优先级订阅并取消继续派发。
 */
public class IMMessageManager {

    private static final Logger logger = Logger.getLogger(IMMessageManager.class);
    private static final IMMessageManager inst = new IMMessageManager();

    public static IMMessageManager instance() {
        return inst;
    }

    private static int selfId(int appId) {
        return appId == 10006 ? IMLoginManager.instance().getFbLoginId() : IMLoginManager.instance().getLoginId();
    }

    /**
     * A message with no flag belongs to appId 10003.
     */
    private static int appIdOf(MessageEntity msg) {
        return msg.getFlag() == null ? 10003 : msg.getFlag();
    }

    /** 发送一条已构造好的消息（文本、富文本、视频、语音等）；图片请用 sendImage */
    public void sendMessage(MessageEntity msg) {
        // Status 1 is stored before the request, so a record exists even if no reply ever comes.
        // The ack moves it to 3, and failure or timeout moves it to 2.
        msg.setStatus(1);
        DBInterface.instance().insertOrUpdateMessage(msg);
        // A null payload is sent as empty message data.
        byte[] data = msg.getSendContent();
        IMMessage.IMMsgData req = IMMessage.IMMsgData.newBuilder()
                .setFromUserId(msg.getFromId())
                .setToSessionId(msg.getToId())
                .setMsgId(msg.getMsgId())
                .setCreateTime(msg.getCreated())
                .setMsgType(msg.getMsgType())
                .setMsgData(ByteString.copyFrom(data == null ? new byte[0] : data))
                .setEventId(msg.getEventid())
                .build();
        IMSocketManager.instance().sendRequest(req, 3, 769, appIdOf(msg), new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                try {
                    IMMessage.IMMsgDataAck ack = IMMessage.IMMsgDataAck.parseFrom((CodedInputStream) response);
                    // The server's id replaces the local one before the row is saved again.
                    msg.setMsgId(ack.getMsgId());
                    msg.setStatus(3);
                    DBInterface.instance().insertOrUpdateMessage(msg);
                    // The session is updated with the recipient as the peer and false as the last
                    // argument, the reverse of onRecvMessage.
                    IMSessionManager.instance().onMessage(msg, msg.getToId(), false);
                    EventBus.getDefault().post(new MessageEvent(MessageEvent.Event.ACK_SEND_MESSAGE_OK, msg));
                } catch (Exception e) {
                    // An unreadable ack is treated as a failure.
                    onFaild();
                }
            }

            @Override
            public void onFaild() {
                failed(msg, MessageEvent.Event.ACK_SEND_MESSAGE_FAILURE);
            }

            @Override
            public void onTimeout() {
                failed(msg, MessageEvent.Event.ACK_SEND_MESSAGE_TIME_OUT);
            }
        });
    }

    private void failed(MessageEntity msg, MessageEvent.Event event) {
        msg.setStatus(2);
        DBInterface.instance().insertOrUpdateMessage(msg);
        EventBus.getDefault().post(new MessageEvent(event, msg));
    }

    public void sendText(TextMessage msg) {
        sendMessage(msg);
    }

    /** 先把本地图片传到 UPLOAD_IMG_SERVER，拿到地址后再发送 */
    public void sendImage(ImageMessage msg) {
        // The load status is 1 while uploading. It becomes 3 with the returned url, or 4 if the
        // upload returns null or an empty string, and in that case the message fails with
        // IMAGE_UPLOAD_FAILD.
        msg.setStatus(1);
        msg.setLoadStatus(1);
        DBInterface.instance().insertOrUpdateMessage(msg);
        // The upload and the sendMessage after it run on a new thread. The caller returns at once,
        // and events from this path are posted from that thread.
        new Thread(() -> {
            String url = new MoGuHttpClient().uploadImage3(
                    SystemConfigSp.instance().getStrConfig(SystemConfigSp.SysCfgDimension.UPLOAD_IMG_SERVER),
                    FileUtil.File2byte(msg.getPath()), msg.getPath(), 1);
            if (url == null || url.isEmpty()) {
                msg.setLoadStatus(4);
                failed(msg, MessageEvent.Event.IMAGE_UPLOAD_FAILD);
                return;
            }
            msg.setUrl(url);
            msg.setLoadStatus(3);
            sendMessage(msg);
        }, "im-upload").start();
    }

    /** 重发失败的消息（未上传成功的图片重新上传） */
    public void resendMessage(MessageEntity msg) {
        // An image whose url is still empty never finished uploading, so it goes through the
        // upload again; any other message is simply sent again.
        if (msg instanceof ImageMessage && ((ImageMessage) msg).getUrl().isEmpty()) {
            sendImage((ImageMessage) msg);
        } else {
            sendMessage(msg);
        }
    }

    /** 发通话信令：发起、接听、取消、超时 */
    public void sendVideoCall(int roomId, int eventId, IMBaseDefine.SessionType sessionType, int toId, int appId,
                              IMBaseDefine.AVCallStatus status, IMBaseDefine.StreamType streamType) {
        IMMessage.IMAudioVideoCall call = IMMessage.IMAudioVideoCall.newBuilder()
                .setFromUserId(selfId(appId))
                .setToId(toId)
                .setRoomId(roomId)
                .setEventId(eventId)
                .setSessionType(sessionType)
                .setStatus(status)
                .setStreamType(streamType)
                .build();
        // There is no listener, so the signal is sent once and neither an ack nor a failure is
        // reported.
        IMSocketManager.instance().sendRequest(call, 3, 785, appId, null);
    }

    void onRecvAudioVideoCall(IMMessage.IMAudioVideoCall call) {
        EventBus.getDefault().post(new MessageEvent(MessageEvent.Event.VIDEO_NOTICE_SUCESS, (Object) call));
    }

    /**
     * Builds a record addressed to the current user of that appId and stores it. It then updates
     * the sender's session and posts the PriorityEvent before the UnreadEvent, so priority
     * subscribers see the message first.
     */
    void onRecvMessage(IMMessage.IMMsgData data, int appId) {
        MessageEntity raw = new MessageEntity();
        raw.setMsgId(data.getMsgId());
        raw.setFromId(data.getFromUserId());
        raw.setToId(selfId(appId));
        raw.setContent(data.getMsgData().toStringUtf8());
        raw.setMsgType(data.getMsgType());
        raw.setCreated(data.getCreateTime());
        raw.setUpdated(data.getCreateTime());
        raw.setEventid(data.getEventId());
        raw.setFromusername(data.getFromName());
        raw.setFlag(appId);
        raw.setStatus(3);
        // Passes false, as the history path does for every message the user did not send.
        raw.buildSessionKey(false);
        MessageEntity msg = parseFromNet(raw);
        DBInterface.instance().insertOrUpdateMessage(msg);
        IMSessionManager.instance().onMessage(msg, data.getFromUserId(), true);

        PriorityEvent event = new PriorityEvent();
        event.event = PriorityEvent.Event.MSG_RECEIVED_MESSAGE;
        event.object = msg;
        event.flag = appId;
        EventBus.getDefault().post(event);
        EventBus.getDefault().post(new UnreadEvent(UnreadEvent.Event.UNREAD_MSG_RECEIVED));
    }

    /**
     * 取历史：会话中 msgIdBegin 之前（0 为最新）的 count 条，到后发 RefreshHistoryMsgEvent。
     */
    public void reqHistoryMsg(String sessionKey, int peerId, int eventId, int msgIdBegin, int count, int pullTimes, int flag) {
        IMMessage.IMGetMsgListReq req = IMMessage.IMGetMsgListReq.newBuilder()
                .setUserId(selfId(flag))
                .setSessionId(peerId)
                .setEventId(eventId)
                .setMsgIdBegin(msgIdBegin)
                .setMsgCnt(count)
                .build();
        IMSocketManager.instance().sendRequest(req, 3, 775, flag, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                // Each message is stored as soon as it is parsed. If parsing fails partway, the
                // rows already written stay, and the database fallback list is posted instead.
                List<MessageEntity> list = new ArrayList<>();
                try {
                    IMMessage.IMGetMsgListRsp rsp = IMMessage.IMGetMsgListRsp.parseFrom((CodedInputStream) response);
                    int self = selfId(flag);
                    for (IMBaseDefine.MsgInfo info : rsp.getMsgListList()) {
                        MessageEntity raw = new MessageEntity();
                        // Messages the user sent get the peer as recipient and all others get the
                        // user, so both directions share one session. With self 7 and peer 9, a
                        // message from 7 gets toId 9 and one from 9 gets toId 7.
                        boolean mine = info.getFromUserId() == self;
                        raw.setMsgId(info.getMsgId());
                        raw.setFromId(info.getFromUserId());
                        raw.setToId(mine ? peerId : self);
                        raw.setContent(info.getMsgData().toStringUtf8());
                        raw.setMsgType(info.getMsgType());
                        raw.setCreated(info.getCreateTime());
                        raw.setUpdated(info.getCreateTime());
                        // History rows take the requested eventId, not one per message.
                        raw.setEventid(eventId);
                        raw.setFlag(flag);
                        raw.setStatus(3);
                        raw.buildSessionKey(mine);
                        MessageEntity msg = parseFromNet(raw);
                        DBInterface.instance().insertOrUpdateMessage(msg);
                        list.add(msg);
                    }
                } catch (Exception e) {
                    logger.e("message#history parse failed: %s", e.toString());
                    onFaild();
                    return;
                }
                post(list);
            }

            @Override
            public void onFaild() {
                // A failure or timeout falls back to the stored page with the same session key,
                // flag, start id and count.
                post(DBInterface.instance().getHistoryMsg(sessionKey, flag, msgIdBegin, count));
            }

            @Override
            public void onTimeout() {
                onFaild();
            }

            private void post(List<MessageEntity> list) {
                RefreshHistoryMsgEvent event = new RefreshHistoryMsgEvent();
                event.eventId = eventId;
                event.pullTimes = pullTimes;
                // lastMsgId echoes the requested start id, and count is the size of the list
                // actually posted.
                event.lastMsgId = msgIdBegin;
                event.flag = flag;
                event.sessionKey = sessionKey;
                event.peerId = peerId;
                event.peerType = 1;
                event.listMsg = list;
                event.count = list.size();
                EventBus.getDefault().post(event);
            }
        });
    }

    /** 按线上消息类型转为具体的消息对象 */
    public static MessageEntity parseFromNet(MessageEntity raw) {
        // Wire types come in pairs (1/17, 2/18, 3/19, 4/20, 5/21, 6/22, 8/23), and both members of
        // a pair map to the same class. Any other type, such as 7, becomes text.
        String content = raw.getContent();
        switch (raw.getMsgType()) {
            case 1:
            case 17:
                // Content of type 1/17 is checked as an image first, then as mixed content, before
                // it falls back to text.
                if (ImageMessage.isImageContent(content)) {
                    return ImageMessage.parseFromNet(raw);
                }
                if (MixMessage.isMixContent(content)) {
                    return MixMessage.parseFromNet(raw);
                }
                return TextMessage.parseFromNet(raw);
            case 2:
            case 18: {
                // Display type 3 is set first, so the database-style audio parser can be used on
                // network data.
                raw.setDisplayType(3);
                AudioMessage audio = AudioMessage.parseFromDB(raw);
                // 收到的语音在服务器上：audioPath 即其地址
                if (audio.getAudioPath().startsWith("http")) {
                    audio.setUrl(audio.getAudioPath());
                }
                return audio;
            }
            case 3:
            case 19:
                return RedpackageMessage.parseFromNet(raw);
            case 4:
            case 20:
                return SystemMessage.parseFromNet(raw);
            case 5:
            case 21:
                return RichTextMessage.parseFromNet(raw);
            case 6:
            case 22:
                return VideoMessage.parseFromNet(raw);
            case 8:
            case 23:
                return newVideo(raw);
            default:
                return TextMessage.parseFromNet(raw);
        }
    }

    /**
     * 新版视频（8/23，显示类型 11），内容如 VideoMessage 的 JSON 构造所读：
     * {"content":{"url","duration","videofileSizeDes","videoPixelWidth","videoPixelHeight"}}
     */
    private static VideoMessage newVideo(MessageEntity raw) {
        // Starts from the regular video parse, then forces display type 11 and load status 3. A
        // content parse error is logged and leaves the remaining fields as the regular parse set
        // them.
        VideoMessage msg = VideoMessage.parseFromNet(raw);
        msg.setDisplayType(11);
        msg.setLoadStatus(3);
        try {
            JSONObject video = new JSONObject(raw.getContent()).getJSONObject("content");
            msg.setUrl(video.optString("url"));
            msg.setVideoPath(video.optString("url"));
            msg.setVideoLength(video.optInt("duration"));
            msg.setVideoSize(video.optString("videofileSizeDes"));
            // The video counts as landscape when width is at least height. 1280x720 gives true,
            // 720x1280 gives false, and with both missing (0 and 0) it is true.
            msg.setHorizontal(video.optInt("videoPixelWidth") >= video.optInt("videoPixelHeight"));
        } catch (Exception e) {
            logger.e("message#video content: %s", e.toString());
        }
        return msg;
    }

    /** 按本地库中的显示类型还原为具体的消息对象 */
    public static MessageEntity parseFromDB(MessageEntity raw) {
        // Display types without a case, for example 1, 5 or 10, go through the text network
        // parser.
        switch (raw.getDisplayType()) {
            case 2:
                return ImageMessage.parseFromDB(raw);
            case 3:
                return AudioMessage.parseFromDB(raw);
            case 4:
                return MixMessage.parseFromDB(raw);
            case 6:
                return RedpackageMessage.parseFromDB(raw);
            case 7:
                return SystemMessage.parseFromDB(raw);
            case 8:
                return RichTextMessage.parseFromDB(raw);
            case 9:
                return VideoMessage.parseFromDB(raw);
            case 11:
                // Rows of type 11 are rebuilt from their JSON content the same way as when they
                // were received.
                return newVideo(raw);
            default:
                return TextMessage.parseFromNet(raw);
        }
    }
}
