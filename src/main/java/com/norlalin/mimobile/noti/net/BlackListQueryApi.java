package com.norlalin.mimobile.noti.net;

import c.b.t;

import com.norlalin.mimobile.noti.model.entity.GETBlackListEntity;

public interface BlackListQueryApi {
    /**
     * In this GET request, userId is sent as the miid query parameter.
     */
    @c.b.f_2(a = "yh5/GETBlackList")
    c.b_2<GETBlackListEntity> getBlackList(@t(a = "miid") String userId, @t(a = "phoneNo") String phoneNum);
}
