package com.xiaomi.push.client;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.xiaomi.logging.common.log.Logger;

final class PackageScanTask implements Runnable {
   final String[] packageNames;
   final Context context;

   PackageScanTask(String[] packageNames, Context context) {
      this.packageNames = packageNames;
      this.context = context;
   }

   /**
    * One Throwable catch wraps the whole loop, so the first failing package stops the scan of the
    * rest.
    */
   public void run() {
      try {
         String[] names = this.packageNames;
         int count = names.length;

         for(int index = 0; index < count; ++index) {
            String packageName = names[index];
            // Null or empty names are skipped instead of querying the package manager.
            if (!TextUtils.isEmpty(packageName)) {
               // 4 = PackageManager.GET_SERVICES
               PackageInfo packageInfo = this.context.getPackageManager().getPackageInfo(packageName, 4);
               if (packageInfo != null) {
                  PackageValidator.validate(this.context, packageInfo);
               }
            }
         }
      } catch (Throwable e) {
         Logger.log(e);
      }

   }
}
