package com.norlalin.mimobile.noti.model.entity;

/**
 * A reply carrying only resCode (channel switch, blacklist operations, country code).
 */
public class GetCountryCodeEntity {
    /**
     * Stays null if the reply lacks resCode, since Gson matches keys by field name.
     */
    private String resCode;

    public String getResCode() {
        return resCode;
    }
}
