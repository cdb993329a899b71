package com.brivazo.tt.imservice.support;

/**
 * 本地消息 id：发送成功前使用，取负值以免与服务器分配的正 id 重复。
 */
public class SequenceNumberMaker {

    private static final SequenceNumberMaker instance = new SequenceNumberMaker();

    private int localMsgId = -(int) (System.currentTimeMillis() / 1000 % 1000000) * 1000;

    public static SequenceNumberMaker getInstance() {
        return instance;
    }

    public synchronized int makelocalUniqueMsgId() {
        return --localMsgId;
    }
}
