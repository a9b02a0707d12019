// Stands in for the WiFi SDK's context holder (served by no registry): keeps the application
// context and the host's providers that init is given.
package tmsdk.commonWifi;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.List;

public final class TMSDKContext {
    public interface PackageProvider {
        List<PackageInfo> getInstalledPackages(int flag);
    }

    private static Context appContext;
    private static RequestParamsProvider paramsProvider;
    private static PackageProvider packageProvider;
    private static boolean autoConnection;
    private static boolean logEnable;

    private TMSDKContext() {
    }

    public static void init(Context context, RequestParamsProvider params, PackageProvider packages) {
        appContext = context.getApplicationContext();
        paramsProvider = params;
        packageProvider = packages;
    }

    /** Spelled as the SDK spells it; null before init. */
    public static Context getApplicaionContext() {
        return appContext;
    }

    public static void setAutoConnectionSwitch(boolean enable) {
        autoConnection = enable;
    }

    public static void setTMSDKLogEnable(boolean enable) {
        logEnable = enable;
    }
}
