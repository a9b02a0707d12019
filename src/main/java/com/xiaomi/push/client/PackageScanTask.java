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
    * A package that fails is logged, and the scan goes on with the rest.
    */
   public void run() {
      String[] names = this.packageNames;
      int count = names.length;

      for(int index = 0; index < count; ++index) {
         String packageName = names[index];
         try {
            // Null or empty names are skipped instead of querying the package manager.
            if (!TextUtils.isEmpty(packageName)) {
               // 4 = PackageManager.GET_SERVICES
               PackageInfo packageInfo = this.context.getPackageManager().getPackageInfo(packageName, 4);
               if (packageInfo != null) {
                  PackageValidator.validate(this.context, packageInfo);
               }
            }
         } catch (Throwable e) {
            Logger.log(e);
         }
      }

   }
}
