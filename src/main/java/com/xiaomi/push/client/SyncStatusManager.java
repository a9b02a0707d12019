/*
 * Process-wide singleton that keeps a sync status string in the mipush_extra shared preferences
 * and an in-memory counter tied to one key. Every counter method locks the instance. Reading the
 * counter for any key other than the last one reset or incremented gives zero. incrementCounter
 * changes the key without resetting the count, so reset("a") followed by incrementCounter("b")
 * leaves count 1 under "b".
 */
package com.xiaomi.push.client;

import android.content.Context;

public class SyncStatusManager {
   private static volatile SyncStatusManager instance = null;
   private Context appContext;
   private SyncRecord state;

   private SyncStatusManager(Context context) {
      this.state = new SyncRecord();
      // The application context is kept when available, and the given context is the fallback when
      // none is returned.
      this.appContext = context.getApplicationContext();
      if(this.appContext == null) {
         this.appContext = context;
      }

   }

   public static SyncStatusManager getInstance(Context context) {
      // Double-checked locking on the volatile field; only the first caller's context is ever
      // used.
      if(instance == null) {
         synchronized (SyncStatusManager.class) {
            if(instance == null) {
               instance = new SyncStatusManager(context);
            }
         }
      }

      return instance;
   }

   public synchronized String getSyncStatus() {
      // Returns an empty string when nothing has been stored.
      return this.appContext.getSharedPreferences("mipush_extra", Context.MODE_PRIVATE).getString("enable_disable_sync_status", "");
   }

   public synchronized void setSyncStatus(String status) {
      // commit() writes synchronously and returns only after the write completes.
      this.appContext.getSharedPreferences("mipush_extra", Context.MODE_PRIVATE).edit().putString("enable_disable_sync_status", status).commit();
   }

   public void resetCounter(String key) {
      synchronized (this) {
         if (this.state == null) {
            this.state = new SyncRecord();
         }

         this.state.count = 0;
         this.state.key = key;
      }

   }

   public void incrementCounter(String key) {
      synchronized (this) {
         if (this.state == null) {
            this.state = new SyncRecord();
         }

         ++this.state.count;
         this.state.key = key;
      }

   }

   public int getCounter(String key) {
      synchronized (this) {
         return this.state != null && this.state.key.equals(key) ? this.state.count : 0;
      }
   }

   public void clearCounter(String key) {
      synchronized (this) {
         if (this.state != null && this.state.key.equals(key)) {
            // Once the record is dropped, the next reset or increment creates a fresh one counting
            // from zero.
            this.state = null;
         }

      }
   }

   public boolean matchesKey(String key) {
      synchronized (this) {
         return this.state != null && this.state.key.equals(key);
      }
   }
}
