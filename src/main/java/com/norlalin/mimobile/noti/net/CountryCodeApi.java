package com.norlalin.mimobile.noti.net;

import retrofit2.http.POST;

import com.norlalin.mimobile.noti.model.entity.GetCountryCodeEntity;

public interface CountryCodeApi {
    /**
     * In these form fields, userName is sent as miid, therySim as mobile, and time as sendTime.
     */
    @retrofit2.http.FormUrlEncoded
    @POST("yh2/GetCountryCode")
    retrofit2.Call<GetCountryCodeEntity> getCountryCode(
            @retrofit2.http.Field("miid") String userName, @retrofit2.http.Field("countryNum") String countryCode,
            @retrofit2.http.Field("mobile") String therySim, @retrofit2.http.Field("sendTime") long time);
}
