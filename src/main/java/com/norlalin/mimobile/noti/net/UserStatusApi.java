package com.norlalin.mimobile.noti.net;

import retrofit2.http.POST;

import com.norlalin.mimobile.noti.model.entity.GetUserstatusEntity;

public interface UserStatusApi {
    /**
     * oid is the subscribed number followed by the user id.
     */
    @retrofit2.http.FormUrlEncoded
    @POST("yh/GetUserstatus")
    retrofit2.Call<GetUserstatusEntity> getUserStatus(@retrofit2.http.Field("oid") String oid);
}
