package com.xiaomi.push.client;

import java.util.List;

/**
 * Builds the messages PushDispatcher hands its listener.
 */
class MessageFactory {

    /**
     * Passes every field through unchanged; nothing is checked or defaulted here.
     */
    static CommandMessage createCommandMessage(String command, List<String> args, long resultCode, String reason, String category) {
        return new CommandMessage(command, args, resultCode, reason, category);
    }
}
