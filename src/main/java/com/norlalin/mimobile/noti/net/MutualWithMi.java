/*
 * Static entry points that turn events into Android work through the global app context. They
 * start NumberService or SetStatusService, or broadcast login and logout intents. The class keeps
 * no state; each call reads shared preferences or sends intents at once. Both
 * setCallForwardingResult overloads use the same login action, so a login receiver gets the same
 * result extra from either one.
 */
package com.norlalin.mimobile.noti.net;

import android.content.Intent;
import android.util.Log;

import com.norlalin.mimobile.noti.MiRoamApp;
import com.norlalin.mimobile.noti.model.sp.NumSp;
import com.norlalin.mimobile.noti.model.sp.PerminssionSp;
import com.norlalin.mimobile.noti.view.service.NumberService;
import com.norlalin.mimobile.noti.view.service.SetStatusService;

public class MutualWithMi {

    public static final String TAG = "demo.MutualWithMi";

    /**
     * 让相关service获取数据
     */
    public static void doObtainItem() {
        Log.d(TAG, "doObainItem");
        Intent i = new Intent(MiRoamApp.mContextGlobal, NumberService.class);
        MiRoamApp.mContextGlobal.startService(i);
    }


    /**
     *  判断是否已接受隐私协议
     */
    public static boolean isPrivacyAccepted(){
        // Accepted means the first-run flag in PerminssionSp is false; while that flag is true,
        // this returns false.
        return !PerminssionSp.getfirstHave();
    }

    /**
     * 国家码改变
     */
    public static void notifyCountryCodeChanged(String cc) {
        Log.d(TAG, "notifyCountryCodeChanged" + cc);
        // Without a stored number, the country change is dropped and SetStatusService is not
        // started.
        if(!android.text.TextUtils.isEmpty(NumSp.getNum())){ // the stored default is "", never null
            Intent i = new Intent(MiRoamApp.mContextGlobal, SetStatusService.class);
            i.putExtra("country" , cc);
            MiRoamApp.mContextGlobal.startService(i);
        }

    }

    /**
     * 设置时通知 设置结果
     */
    public static void setCallForwardingResult(boolean result) {
        Log.d(TAG, "setCallForwardingResult   result" + result);
        Intent i = new Intent("android.intent.action.login");
        i.putExtra("result", result);
        MiRoamApp.mContextGlobal.sendBroadcast(i);
    }

    /**
     * 登录/登出时通知 授权结果
     * code   1登录   2 登出
     */
    public static void setCallForwardingResult(boolean result , int code) {
        Log.d(TAG, "setCallForwardingResult   result" + result  + "action" + code);
        // Code 1 sends login with the result, then a logout broadcast that carries where=1 instead
        // of a result. Code 2 sends only logout with the result. Any other code sends nothing.
        if(code == 1){  // 登录结果 并发送登出广播
            Intent i = new Intent("android.intent.action.login");
            i.putExtra("result", result);
            MiRoamApp.mContextGlobal.sendBroadcast(i);

            Intent j = new Intent("android.intent.action.logout");
            j.putExtra("where", 1);
            MiRoamApp.mContextGlobal.sendBroadcast(j);

        }else if(code == 2){
            Intent i = new Intent("android.intent.action.logout");
            i.putExtra("result", result);
            MiRoamApp.mContextGlobal.sendBroadcast(i);
        }
    }
}
