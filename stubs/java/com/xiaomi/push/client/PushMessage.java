// Replacement for the push service's message record (outside code).
package com.xiaomi.push.client;

/**
 * Replacement for the push service's message that PushDispatcher hands its listener as a command
 * result; it is the message (c_2) that a push receiver gets.
 */
public class PushMessage extends c_2 {

    public PushMessage(String messageId, String alias, String userAccount, String topic) {
        super(messageId, alias, userAccount, topic);
    }
}
