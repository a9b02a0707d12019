package com.norlalin.mimobile.noti.model.entity;

/**
 * A reply carrying only rescode.
 */
public class SyncUserStatusEntity {
    /**
     * Stays null unless the reply has a key spelled rescode.
     */
    private String rescode;

    public String getRescode() {
        return rescode;
    }
}
