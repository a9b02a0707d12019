/*
 * Wraps a permission string and derives a short name from the text after its last dot.
 */
package com.norlalin.mimobile.noti.permission.util.lib;

/**
 * 带有权限名称和短名称的项目
 */
public class PermissionItem {
    private String permission;
    private String shortName;

    public PermissionItem(String permission){
        this.permission = permission;
        // "android.permission.CAMERA" gives "CAMERA"; with no dot, lastIndexOf returns -1, so the
        // whole string is kept.
        this.shortName = permission.substring(permission.lastIndexOf(".") + 1);
    }

    public String getPermission() {
        return permission;
    }
}
