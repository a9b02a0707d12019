// Replacement for the push service's command message (outside code).
package com.xiaomi.push.client;

import java.util.List;

/**
 * Replacement for the push service's command message that PushDispatcher hands its listener; it is
 * the command result (b_2) that a push receiver gets.
 */
public class CommandMessage extends b_2 {

    public CommandMessage(String command, List<String> args, long resultCode, String reason, String category) {
        super(command, args, resultCode, reason, category);
    }
}
