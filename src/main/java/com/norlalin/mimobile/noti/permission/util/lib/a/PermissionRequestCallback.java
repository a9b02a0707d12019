package com.norlalin.mimobile.noti.permission.util.lib.a;

/**
 * 权限请求回调
 */
public interface PermissionRequestCallback {

    /*
     * 权限检查
     * */
    void onStart();

    /**
     * 开始权限请求，只会回调经检查后未拥有的权限
     *
     * @param permissions 待请求的权限
     */
    void onRequest(String... permissions);



    /**
     * 如果权限被否决过
     *
     * @param deniedPermissions 已否决的权限
     */
    void onDenied(String... deniedPermissions);


    /*
     * 拒绝权限，但选中了不再提醒后的处理
     * */
    void onRationale(String... rationalePermission);
}
