package com.norlalin.mimobile.noti.net;

import retrofit2.http.Query;

import com.norlalin.mimobile.noti.model.entity.GetCountryCodeEntity;

public interface BlackListOperateApi {
    /**
     * caller is the number to block or unblock, called the user's own number; operate "1" adds, "2"
     * removes.
     */
    @retrofit2.http.GET("yh5/BlackListOperate")
    retrofit2.Call<GetCountryCodeEntity> operateBlackList(@Query("caller") String caller, @Query("miid") String userId, @Query("called") String phoneNum, @Query("operate") String operate);
}
