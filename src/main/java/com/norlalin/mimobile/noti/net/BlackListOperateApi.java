package com.norlalin.mimobile.noti.net;

import c.b.t;

import com.norlalin.mimobile.noti.model.entity.GetCountryCodeEntity;

public interface BlackListOperateApi {
    /**
     * The argument names differ from the query keys: miId is sent as caller, and userId is sent as
     * miid.
     */
    @c.b.f_2(a = "yh5/BlackListOperate")
    c.b_2<GetCountryCodeEntity> operateBlackList(@t(a = "caller") String miId, @t(a = "miid") String userId, @t(a = "called") String phoneNum, @t(a = "operate") String addrem);
}
