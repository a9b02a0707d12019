package com.norlalin.mimobile.noti.net;

import retrofit2.http.Query;

import com.norlalin.mimobile.noti.model.entity.GetCountryCodeEntity;

public interface BlackListOperateApi {
    /**
     * The argument names differ from the query keys: miId is sent as caller, and userId is sent as
     * miid.
     */
    @retrofit2.http.GET("yh5/BlackListOperate")
    retrofit2.Call<GetCountryCodeEntity> operateBlackList(@Query("caller") String miId, @Query("miid") String userId, @Query("called") String phoneNum, @Query("operate") String addrem);
}
