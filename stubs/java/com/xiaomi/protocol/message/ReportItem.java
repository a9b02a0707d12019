// Replacement for the push service's report item (outside code).
package com.xiaomi.protocol.message;

/**
 * Replacement for the push service's report item: one named value to report.
 */
public class ReportItem {
    public final String name;
    public final String value;

    public ReportItem(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
