/*
 * Retrofit interface with one parameterless POST to yh3/GetCallForwardPhone, returning a
 * GetCallForwardPhoneEntity call.
 */
package com.norlalin.mimobile.noti.net;

import retrofit2.http.POST;

import com.norlalin.mimobile.noti.model.entity.GetCallForwardPhoneEntity;

/**
 * 获取初始设置号码
 */
public interface CallForwardPhoneApi {
    @POST("yh3/GetCallForwardPhone")
    retrofit2.Call<GetCallForwardPhoneEntity> getCallForwardPhone();
}
