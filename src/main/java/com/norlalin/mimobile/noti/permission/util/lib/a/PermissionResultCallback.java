package com.norlalin.mimobile.noti.permission.util.lib.a;

import com.norlalin.mimobile.noti.permission.util.lib.PermissionItem;

import java.util.List;

/**
 * 权限结果回调
 */

public interface PermissionResultCallback {

    /**
     * 接收结果
     */
    void onResult(List<PermissionItem> grantedPermission, List<PermissionItem> deniedPermission,
                  List<PermissionItem> rationalePermission);
}
