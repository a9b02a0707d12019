/*
 * Retrofit interface whose form-encoded POST to yh/GetLostAndVoice sends an id, an int type and a
 * long timestamp, and returns a ListEntity.
 */
package com.norlalin.mimobile.noti.net;

import retrofit2.http.POST;

import com.norlalin.mimobile.noti.model.entity.ListEntity;

public interface LostAndVoiceListApi {
        @retrofit2.http.FormUrlEncoded
        @POST("yh/GetLostAndVoice")
        retrofit2.Call<ListEntity> getLostAndVoice(@retrofit2.http.Field("id") String id, @retrofit2.http.Field("type") int type, @retrofit2.http.Field("timestamp") long timestamp);
}
