/*
 * Stores stat events in an SQLite table reached through one lazily created, shared open helper.
 * Every instance method goes through db(), which first makes sure the helper exists. Queries map
 * the COLUMNS projection back into StatEvent objects in _id order. Writes insert rows, overwrite
 * values, or delete rows by time.
 */
package com.xiaomi.stats.analytics.core;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.xiaomi.stats.analytics.model.StatEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * The stats events, kept in an SQLite database; an event is stored under the app tag when one was
 * set.
 */
public class EventStore {
    /**
     * When false, insert leaves app_tag out, so that row's app_tag is null.
     */
    public static boolean appTagSet;
    public static String appTag;
    private static SQLiteOpenHelper helper;
    /**
     * The order matches StatEvent's constructor, so query can read columns by index 0 to 6. _id
     * and app_tag are not read back.
     */
    private static final String[] COLUMNS = {"session_id", "category", "key", "value", "event_type", "timestamp", "params"};

    public static synchronized void init() {
        if (helper == null) {
            // Database version 1. onCreate runs only when the database does not exist yet, and
            // onUpgrade does nothing.
            helper = new SQLiteOpenHelper(StatsEnvironment.getContext(), "stats_events.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, session_id TEXT, category TEXT,"
                            + " key TEXT, value TEXT, event_type INTEGER, timestamp INTEGER, params TEXT, app_tag TEXT)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
    }

    private SQLiteDatabase db() {
        // Calling init every time means any method works even if nothing initialized the store
        // first. After the first call, init only checks for null.
        init();
        return helper.getWritableDatabase();
    }

    private List<StatEvent> query(String where, String... args) {
        List<StatEvent> events = new ArrayList<>();
        // Sorting by _id returns rows in insertion order. try-with-resources closes the cursor
        // even when reading fails.
        try (Cursor c = db().query("events", COLUMNS, where, args, null, null, "_id")) {
            while (c.moveToNext()) {
                events.add(new StatEvent(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getLong(4), c.getLong(5), c.getString(6)));
            }
        }
        return events;
    }

    public void uploadAt(long timeMillis) {
        // UploadScheduler.schedule drops anything already posted on its handler, so only the
        // latest uploadAt time stays pending. The count is taken when the task runs, not when it
        // is scheduled.
        UploadScheduler.schedule(timeMillis, () -> StatsEnvironment.info("upload due: " + getCount() + " events stored"));
    }

    /** The latest event of the session under the key, or null. */
    public StatEvent getEvent(String sessionId, String key) {
        List<StatEvent> events = query("session_id = ? AND key = ?", sessionId, key);
        // Rows come in _id order, so the last element is the most recently inserted match.
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    public List<StatEvent> getEvents(long eventType) {
        return query("event_type = ?", String.valueOf(eventType));
    }

    public int getCount() {
        try (Cursor c = db().rawQuery("SELECT COUNT(*) FROM events", null)) {
            // COUNT(*) yields a row; the fallback 0 covers a cursor that has none.
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    public void insert(StatEvent event) {
        if (event == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("session_id", event.sessionId);
        values.put("category", event.category);
        values.put("key", event.key);
        values.put("value", event.value);
        values.put("event_type", event.eventType);
        values.put("timestamp", event.timestamp);
        values.put("params", event.params);
        if (appTagSet) {
            values.put("app_tag", appTag);
        }
        db().insert("events", null, values);
    }

    /**
     * Overwrites the value of every row with this key and category, not only the newest one.
     */
    public void update(String key, String category, String newValue) {
        ContentValues values = new ContentValues();
        values.put("value", newValue);
        db().update("events", values, "key = ? AND category = ?", new String[]{key, category});
    }

    public void clear() {
        db().delete("events", null, null);
    }

    public void deleteBefore(long timeStamp) {
        // The comparison is strict: a row stamped exactly timeStamp is kept.
        db().delete("events", "timestamp < ?", new String[]{String.valueOf(timeStamp)});
    }

    public void deleteBetween(long startTime, long endTime) {
        // BETWEEN includes both ends, so with 100 and 200, rows stamped 100 and 200 are removed
        // too.
        db().delete("events", "timestamp BETWEEN ? AND ?", new String[]{String.valueOf(startTime), String.valueOf(endTime)});
    }
}
