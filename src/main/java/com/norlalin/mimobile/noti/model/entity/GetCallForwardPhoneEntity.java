/*
 * Holds a reply's result code and forward-number string, filled from JSON by field name since the
 * class has no setters or constructor taking them.
 */
package com.norlalin.mimobile.noti.model.entity;

/**
 * Reply of yh3/GetCallForwardPhone; callForwardPhoneNo holds "mobile,unicom,telecom".
 */
public class GetCallForwardPhoneEntity {
    private String reCode;
    private String callForwardPhoneNo;

    public String getReCode() {
        return reCode;
    }

    public String getCallForwardPhoneNo() {
        return callForwardPhoneNo;
    }
}
