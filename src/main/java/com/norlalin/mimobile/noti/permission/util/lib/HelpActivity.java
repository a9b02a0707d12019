/*
 * Runs a runtime permission request in its own Activity. The permissions and the request code come
 * from the launching Intent and go to ActivityCompat.requestPermissions. The system's answer is
 * passed to the PermissionManager singleton, and then the Activity finishes itself.
 */
package com.norlalin.mimobile.noti.permission.util.lib;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

/**
 * HelpActivity 负责在一个新的 Activity 中处理权限的请求
 */
public class HelpActivity extends Activity {

    /**
     * 处理意图
     *
     * 处理请求意图，请求列表和请求码，然后触发新的本地请求使用
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void handleIntent(Intent intent){
        // A missing request code falls back to PermissionManager's own; the result comes back
        // through onRequestPermissionsResult below.
        ActivityCompat.requestPermissions(this, intent.getStringArrayExtra("permissions"), intent.getIntExtra("requestCode", PermissionManager.REQUEST_CODE));

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(savedInstanceState ==null){//屏幕方向改变时再次调用本地请求，所以应该进行筛选
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        // An Intent delivered to an instance that is already running starts a further request with
        // its own extras; the Activity stays open because finish() runs only after a result.
        handleIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The result is forwarded before finish(), so PermissionManager receives it while the
        // Activity still exists; every result closes the Activity.
        PermissionManager.getInstance().onRequestPermissionsResult(requestCode,permissions,grantResults);
        finish();
    }

}
