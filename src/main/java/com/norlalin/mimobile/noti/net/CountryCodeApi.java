package com.norlalin.mimobile.noti.net;

import c.b.o;

import com.norlalin.mimobile.noti.model.entity.GetCountryCodeEntity;

public interface CountryCodeApi {
    /**
     * In these form fields, userName is sent as miid, therySim as mobile, and time as sendTime.
     */
    @c.b.e
    @o(a = "yh2/GetCountryCode")
    c.b_2<GetCountryCodeEntity> getCountryCode(
            @c.b.c_2(a = "miid") String userName, @c.b.c_2(a = "countryNum") String countryCode,
            @c.b.c_2(a = "mobile") String therySim, @c.b.c_2(a = "sendTime") long time);
}
