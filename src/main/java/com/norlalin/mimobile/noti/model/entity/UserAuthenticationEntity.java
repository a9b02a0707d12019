package com.norlalin.mimobile.noti.model.entity;

/**
 * Reply of yh/UserAuthentication: retCode "0000" = subscribed; status 1 paused / 2 active;
 * entrID 1 channel on / 2 off.
 */
public class UserAuthenticationEntity {
    private String retCode;
    private String mobile;
    /**
     * 0 when the key is absent, which matches neither 1 nor 2.
     */
    private int status;
    private int entrID;

    public String getRetCode() {
        return retCode;
    }

    public String getMobile() {
        return mobile;
    }

    public int getStatus() {
        return status;
    }

    public int getEntrID() {
        return entrID;
    }
}
