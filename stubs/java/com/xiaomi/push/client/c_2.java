// Replacement for the push service's message (outside code).
package com.xiaomi.push.client;

/**
 * Replacement for the push service's message: message id, alias, user account and topic.
 */
public class c_2 {
    private final String messageId;
    private final String alias;
    private final String userAccount;
    private final String topic;

    public c_2(String messageId, String alias, String userAccount, String topic) {
        this.messageId = messageId;
        this.alias = alias;
        this.userAccount = userAccount;
        this.topic = topic;
    }

    /** Message id. */
    public String d() {
        return messageId;
    }

    /** Alias. */
    public String e() {
        return alias;
    }

    /** User account. */
    public String f() {
        return userAccount;
    }

    /** Topic. */
    public String g() {
        return topic;
    }
}
