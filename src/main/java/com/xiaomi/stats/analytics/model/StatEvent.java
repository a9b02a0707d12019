/*
 * An immutable record of one event that crosses processes as a Parcelable. Its seven fields are
 * written and read in one fixed order.
 */
package com.xiaomi.stats.analytics.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One recorded event: session, category (event), key (action), value, event type, time and the
 * params as JSON.
 */
public class StatEvent implements Parcelable {
    public final String sessionId;
    public final String category;
    public final String key;
    public final String value;
    public final long eventType;
    public final long timestamp;
    public final String params;

    public StatEvent(String sessionId, String category, String key, String value, long eventType, long timestamp, String params) {
        this.sessionId = sessionId;
        this.category = category;
        this.key = key;
        this.value = value;
        this.eventType = eventType;
        this.timestamp = timestamp;
        this.params = params;
    }

    public static final Creator<StatEvent> CREATOR = new Creator<StatEvent>() {
        @Override
        public StatEvent createFromParcel(Parcel p) {
            // Reads run left to right in the constructor's argument order: four strings, eventType
            // and timestamp as longs, then params. writeToParcel uses the same order, so changing
            // one side without the other shifts every later field.
            return new StatEvent(p.readString(), p.readString(), p.readString(), p.readString(), p.readLong(), p.readLong(), p.readString());
        }

        @Override
        public StatEvent[] newArray(int size) {
            return new StatEvent[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        p.writeString(sessionId);
        p.writeString(category);
        p.writeString(key);
        p.writeString(value);
        p.writeLong(eventType);
        p.writeLong(timestamp);
        p.writeString(params);
    }
}
