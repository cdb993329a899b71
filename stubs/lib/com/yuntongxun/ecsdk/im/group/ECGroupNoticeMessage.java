/*
 * Stand-in for the yuntongxun IM SDK (served by no registry): a notice of a chat group.
 */
package com.yuntongxun.ecsdk.im.group;

import java.io.Serializable;

public class ECGroupNoticeMessage implements Serializable {

    private final String groupId;
    private final String content;

    public ECGroupNoticeMessage(String groupId, String content) {
        this.groupId = groupId;
        this.content = content;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getContent() {
        return content;
    }
}
