/*
 * Runnable that looks up each given package name, including its declared services, and passes
 * every package found to PackageValidator.validate.
 */
package com.xiaomi.push.client;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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
      for (String packageName : this.packageNames) {
         try {
            // Null or empty names are skipped without a lookup.
            if (!TextUtils.isEmpty(packageName)) {
               // GET_SERVICES makes the returned PackageInfo include the package's declared
               // services.
               PackageInfo packageInfo = this.context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SERVICES);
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
