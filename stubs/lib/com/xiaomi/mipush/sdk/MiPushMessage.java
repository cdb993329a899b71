/*
 * Stand-in for the Xiaomi MiPush SDK (served by no registry): one push as the receiver gets it.
 */
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MiPushMessage implements Serializable {

    private final String content;
    private final String topic;
    private final String alias;
    private final String userAccount;
    private final HashMap<String, String> extra = new HashMap<>();

    public MiPushMessage(String content, String topic, String alias, String userAccount, Map<String, String> extra) {
        this.content = content;
        this.topic = topic;
        this.alias = alias;
        this.userAccount = userAccount;
        if (null != extra) this.extra.putAll(extra);
    }

    public String getContent() {
        return content;
    }

    public String getTopic() {
        return topic;
    }

    public String getAlias() {
        return alias;
    }

    public String getUserAccount() {
        return userAccount;
    }

    /** The push's key-value extras (empty when it has none). */
    public Map<String, String> getExtra() {
        return extra;
    }
}
