/*
 * Abstract peer of a conversation that holds only its numeric id; subclasses answer getType, which
 * UserEntity returns as 1.
 */
package com.brivazo.tt.DB.entity;

import java.io.Serializable;

/**
 * 会话的对方：用户或群。
 */
public abstract class PeerEntity implements Serializable {

    protected int peerId;

    public int getPeerId() {
        return peerId;
    }

    public void setPeerId(int peerId) {
        this.peerId = peerId;
    }

    /** 1 单聊用户，2 群 */
    public abstract int getType();
}
