/*
 * Static switches and entry points for the stats library: flags for logging, debug mode,
 * statistics collection and two further booleans, plus init, which starts upload scheduling. The
 * setters that read the context or send events call StatisticsTracker.ensureInitialized first. All
 * state is held in static fields.
 */
package com.xiaomi.stats.analytics;

import android.content.pm.ApplicationInfo;

import com.xiaomi.stats.analytics.core.EventStore;
import com.xiaomi.stats.analytics.core.PendingEventSender;
import com.xiaomi.stats.analytics.core.StatsEnvironment;
import com.xiaomi.stats.analytics.core.TaskExecutor;
import com.xiaomi.stats.analytics.core.UploadScheduler;

public class StatsConfig {
   private static boolean sLogEnabled = false;
   private static boolean sDebugMode = false;
   private static boolean sStatEnabled = true;
   private static boolean sCustomFlag = false;
   private static boolean sSwitchEnabled = false;

   public StatsConfig() {
   }

   public static void logInfo(String info) {
      StatsEnvironment.info(info);
   }

   public static void logWarning(String warning) {
      StatsEnvironment.warn(warning);
   }

   public static void logError(String error) {
      StatisticsTracker.logError(error);
   }

   /**
    * Ensures the tracker is ready, sets up UploadScheduler with the environment context, then
    * queues an UploadTask on the shared executor.
    */
   public static void init() {
      StatisticsTracker.ensureInitialized();
      UploadScheduler.init(StatsEnvironment.getContext());
      TaskExecutor.getInstance().submit(new StatsConfig.UploadTask());
   }

   public static void setLogEnabled(boolean isEnabled) {
      sLogEnabled = isEnabled;
   }

   public static boolean isLogEnabled() {
      return sLogEnabled;
   }

   public static void setDebugMode(boolean debugMode) {
      StatisticsTracker.ensureInitialized();
      // turning debug mode on is only honoured for system apps
      if(!debugMode || (StatsEnvironment.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
         sDebugMode = debugMode;
      }

   }

   public static boolean isDebugMode() {
      return sDebugMode;
   }

   public static void setStatEnabled(boolean statEnabled) {
      StatisticsTracker.ensureInitialized();
      sStatEnabled = statEnabled;
      // Enabling queues a PendingEventSender run on the executor, while disabling only clears the
      // flag.
      if(statEnabled) {
         TaskExecutor.getInstance().submit(new TaskExecutor.Task() {
            public void execute() {
               (new PendingEventSender()).send();
            }
         });
      }

   }

   public static boolean isStatEnabled() {
      return sStatEnabled;
   }

   public static boolean isCustomFlag() {
      return sCustomFlag;
   }

   public static void setCustomFlag(boolean customFlag) {
      sCustomFlag = customFlag;
   }

   public static boolean isSwitchEnabled() {
      return sSwitchEnabled;
   }

   public static void setSwitchEnabled(boolean switchEnabled) {
      sSwitchEnabled = switchEnabled;
   }

   public static void setAppTag(String appTag) {
      // The flag is set even when appTag is null or empty.
      EventStore.appTagSet = true;
      EventStore.appTag = appTag;
   }

   static class UploadTask implements TaskExecutor.Task {
      UploadTask() {
      }

      /**
       * Asks for an upload one second from now, so a task run at t=5000 ms targets t=6000 ms.
       */
      public void execute() {
         (new EventStore()).uploadAt(System.currentTimeMillis() + 1000L);
      }
   }
}
