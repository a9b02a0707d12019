/*
 * Routes registration, unregistration and command results for packages to one static PushListener,
 * wrapping protocol results in CommandMessage objects. addApp fills a static map of known
 * packages, and registerApp reads that map, so a package's info must be added before its
 * successful registration result arrives for the result to be saved in AppInfoStore. The listener
 * and map are static and shared by every caller. Each callback is skipped while no listener is
 * set.
 */
package com.xiaomi.push.client;

import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.protocol.message.RegistrationResult;
import com.xiaomi.protocol.message.UnregistrationResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PushDispatcher {
   /**
    * Null until setListener is called; every dispatch checks it first.
    */
   private static PushListener listener;
   /**
    * Keyed by package name; a second addApp for the same name replaces the earlier info.
    */
   private static Map<String, AppInfoStore.AppInfo> apps = new HashMap<>();

   public static void setListener(PushListener pushListener) {
      listener = pushListener;
   }

   public static void addApp(String packageName, AppInfoStore.AppInfo appInfo) {
      apps.put(packageName, appInfo);
   }

   public static void registerApp(Context appContext, RegistrationResult message) {
      String packageName = message.getPackageName();
      List<String> args;
      // Registration is stored only on success and only for packages already present in apps;
      // unknown packages are not persisted.
      if(message.getErrorCode() == 0L) {
         AppInfoStore.AppInfo appInfo = apps.get(packageName);
         if(appInfo != null) {
            appInfo.setRegistration(message.regId, message.regSecret);
            AppInfoStore.getInstance(appContext).put(packageName, appInfo);
         }
      }

      // The regId becomes the single command argument; a null or empty id leaves the argument list
      // null.
      if (!TextUtils.isEmpty(message.regId)) {
         args = new ArrayList<>();
         args.add(message.regId);
      } else {
         args = null;
      }

      // The error code and reason are passed on even on failure, so the listener also sees failed
      // registrations.
      CommandMessage commandMessage = MessageFactory.createCommandMessage("register", args, message.errorCode, message.reason, null);
      if (listener != null) {
         listener.onRegister(packageName, commandMessage);
      }

   }

   public static void unregisterApp(Context context, UnregistrationResult message) {
      // Unregistration results carry no arguments.
      CommandMessage result = MessageFactory.createCommandMessage("unregister", null, message.errorCode, message.reason, null);
      String packageName = message.getPackageName();
      if (listener != null) {
         listener.onUnregister(packageName, result);
      }
   }

   public static void notifyResult(Context context, String packageName, PushMessage result) {
      // A null or empty package name drops the result without calling the listener.
      if (!TextUtils.isEmpty(packageName) && listener != null) {
         listener.onCommandResult(packageName, result);
      }

   }
}
