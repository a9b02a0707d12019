/*
 * Retrofit interface whose single GET sends miid and phoneNo as query parameters and parses a
 * GETBlackListEntity.
 */
package com.norlalin.mimobile.noti.net;

import retrofit2.http.Query;

import com.norlalin.mimobile.noti.model.entity.GETBlackListEntity;

public interface BlackListQueryApi {
    @retrofit2.http.GET("yh5/GETBlackList")
    retrofit2.Call<GETBlackListEntity> getBlackList(@Query("miid") String userId, @Query("phoneNo") String phoneNum);
}
