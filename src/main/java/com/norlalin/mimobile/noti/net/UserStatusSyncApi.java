/*
 * Retrofit interface whose form-encoded POST to yh/SyncUserStatus sends an int operType with
 * phoneNo and miid, and parses a SyncUserStatusEntity reply.
 */
package com.norlalin.mimobile.noti.net;

import retrofit2.http.POST;

import com.norlalin.mimobile.noti.model.entity.SyncUserStatusEntity;

public interface UserStatusSyncApi {
    @retrofit2.http.FormUrlEncoded
    @POST("yh/SyncUserStatus")
    retrofit2.Call<SyncUserStatusEntity> syncUserStatus(
            @retrofit2.http.Field("operType") int operType,
            @retrofit2.http.Field("phoneNo") String phoneNo,
            @retrofit2.http.Field("miid") String miid
    );
}
