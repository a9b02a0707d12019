/*
 * Android service built around an EventStore. Started intents carry a type code in their extras
 * that picks one write operation, and bound clients get an IStatsReader binder for reads. onCreate
 * initializes EventStore before it creates the store that both paths use. The START_STICKY return
 * value means the system may restart the service with a null intent, which onStartCommand ignores.
 */
package com.xiaomi.stats.analytics;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.xiaomi.stats.analytics.core.EventStore;
import com.xiaomi.stats.analytics.model.StatEvent;

import java.util.List;

public class StatsService extends Service {
   public static final int TYPE_ADD_EVENT = 1;
   public static final int TYPE_UPDATE = 2;
   public static final int TYPE_CLEAR = 3;
   public static final int TYPE_DELETE_BEFORE = 4;
   public static final int TYPE_DELETE_RANGE = 5;
   public static final String KEY_TYPE = "type";
   public static final String KEY_EVENT = "StatEventPojo";
   public static final String KEY_KEY = "key";
   public static final String KEY_CATEGORY = "category";
   public static final String KEY_NEW_VALUE = "newValue";
   public static final String KEY_TIME_STAMP = "timeStamp";
   public static final String KEY_START_TIME = "startTime";
   public static final String KEY_END_TIME = "endTime";
   private EventStore store;

   public void onCreate() {
      super.onCreate();
      EventStore.init();
      this.store = new EventStore();
   }

   public IBinder onBind(Intent intent) {
      // Each bind returns a new stub whose methods run on binder threads and read through the same
      // store that onStartCommand writes to.
      return new IStatsReader.Stub() {
         public StatEvent getEvent(String sessionId, String key) throws RemoteException {
            return StatsService.this.store.getEvent(sessionId, key);
         }

         public List<StatEvent> getEvents(long eventType) throws RemoteException {
            return StatsService.this.store.getEvents(eventType);
         }

         public int getCount() throws RemoteException {
            return StatsService.this.store.getCount();
         }
      };
   }

   public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent != null && intent.getExtras() != null) {
         Bundle bundle = intent.getExtras();
         // Intents without a type extra do nothing.
         if(bundle.containsKey("type")) {
            StatEvent pojo = null;
            // A type outside 1 to 5 matches no case and is ignored.
            switch(bundle.getInt("type")) {
               case TYPE_ADD_EVENT:
                  // If the event extra is missing, null is passed to insert.
                  pojo = bundle.getParcelable("StatEventPojo");
                  this.store.insert(pojo);
                  break;
               case TYPE_UPDATE:
                  String key = bundle.getString("key");
                  String category = bundle.getString("category");
                  String newValue = bundle.getString("newValue");
                  this.store.update(key, category, newValue);
                  break;
               case TYPE_CLEAR:
                  this.store.clear();
                  break;
               case TYPE_DELETE_BEFORE:
                  // getLong gives 0 when the key is absent, so a missing timeStamp passes 0.
                  long timeStamp = bundle.getLong("timeStamp");
                  this.store.deleteBefore(timeStamp);
                  break;
               case TYPE_DELETE_RANGE:
                  // startTime and endTime also default to 0 when absent.
                  long startTime = bundle.getLong("startTime");
                  long endTime = bundle.getLong("endTime");
                  this.store.deleteBetween(startTime, endTime);
            }
         }
      }

      return START_STICKY;
   }

   public void onDestroy() {
      super.onDestroy();
   }
}
