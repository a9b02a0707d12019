// Replacement for the push service's command-result message (outside code).
package com.xiaomi.push.client;

import java.util.List;

/**
 * Replacement for the push service's command-result message: the command, its arguments, the
 * result code (0 = ok), the reason and the category.
 */
public class b_2 {
    private final String command;
    private final List<String> args;
    private final long resultCode;
    private final String reason;
    private final String category;

    public b_2(String command, List<String> args, long resultCode, String reason, String category) {
        this.command = command;
        this.args = args;
        this.resultCode = resultCode;
        this.reason = reason;
        this.category = category;
    }

    /** The command. */
    public String a() {
        return command;
    }

    /** The command's arguments, or null. */
    public List<String> b() {
        return args;
    }

    /** The result code, 0 on success. */
    public long c() {
        return resultCode;
    }
}
