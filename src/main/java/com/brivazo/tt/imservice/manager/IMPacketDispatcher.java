package com.brivazo.tt.imservice.manager;

import com.brivazo.tt.protobuf.IMLogin;
import com.brivazo.tt.protobuf.IMMessage;
import com.brivazo.tt.utils.Logger;
import com.google.protobuf.CodedInputStream;

import java.io.IOException;

/**
 * 服务器主动推送的包交给对应的管理器。
 */
final class IMPacketDispatcher {

    private static final Logger logger = Logger.getLogger(IMPacketDispatcher.class);

    private IMPacketDispatcher() {
    }

    static void dispatch(int serviceId, int commandId, int appId, CodedInputStream body) throws IOException {
        if (serviceId == 1 && commandId == 260) {
            IMLoginManager.instance().onKickout(IMLogin.IMKickUser.parseFrom(body));
        } else if (serviceId == 3 && commandId == 769) {
            IMMessageManager.instance().onRecvMessage(IMMessage.IMMsgData.parseFrom(body), appId);
        } else if (serviceId == 3 && commandId == 785) {
            IMMessageManager.instance().onRecvAudioVideoCall(IMMessage.IMAudioVideoCall.parseFrom(body));
        } else if (serviceId != 7) {
            logger.d("dispatch#unhandled %d/%d", serviceId, commandId);
        }
    }
}
