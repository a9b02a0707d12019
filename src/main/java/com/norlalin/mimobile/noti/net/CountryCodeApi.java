/*
 * Retrofit interface that posts a form with the user id, country number, mobile and a long
 * sendTime to yh2/GetCountryCode. The countryCode parameter is sent under the field name
 * countryNum.
 */
package com.norlalin.mimobile.noti.net;

import retrofit2.http.POST;

import com.norlalin.mimobile.noti.model.entity.GetCountryCodeEntity;

public interface CountryCodeApi {
    /**
     * miid is the account's user id, mobile the subscribed number.
     */
    @retrofit2.http.FormUrlEncoded
    @POST("yh2/GetCountryCode")
    retrofit2.Call<GetCountryCodeEntity> getCountryCode(
            @retrofit2.http.Field("miid") String userId, @retrofit2.http.Field("countryNum") String countryCode,
            @retrofit2.http.Field("mobile") String mobile, @retrofit2.http.Field("sendTime") long sendTime);
}
