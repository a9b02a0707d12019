/*
 * Holds a list of entries, each with one blocked phone number; the fields have no setters, so only
 * a reflective JSON reader fills them, matching keys to field names.
 */
package com.norlalin.mimobile.noti.model.entity;

import java.util.List;

/**
 * Reply of yh5/GETBlackList.
 */
public class GETBlackListEntity {
    private List<blackList> blackList;

    public List<blackList> getBlackList() {
        return blackList;
    }

    public static class blackList {
        private String blackPhoneNo;

        public String getBlackPhoneNo() {
            return blackPhoneNo;
        }
    }
}
