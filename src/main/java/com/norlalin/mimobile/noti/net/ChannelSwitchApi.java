/*
 * Retrofit interface whose form-encoded POST sends mobile, miid and an int operType to
 * channel/ChannelSwitch, and parses the reply into GetCountryCodeEntity.
 */
package com.norlalin.mimobile.noti.net;

import retrofit2.http.POST;

import com.norlalin.mimobile.noti.model.entity.GetCountryCodeEntity;

/**
 * 切换数据通道
 */
public interface ChannelSwitchApi {
    @retrofit2.http.FormUrlEncoded
    @POST("channel/ChannelSwitch")
    retrofit2.Call<GetCountryCodeEntity> switchChannel(@retrofit2.http.Field("mobile") String mobile, @retrofit2.http.Field("miid") String userId, @retrofit2.http.Field("operType") int operType);

}
