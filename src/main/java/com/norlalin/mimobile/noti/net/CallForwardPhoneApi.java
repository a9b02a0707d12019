package com.norlalin.mimobile.noti.net;

import c.b.o;

import com.norlalin.mimobile.noti.model.entity.GetCallForwardPhoneEntity;

/**
 * 获取初始设置号码
 */
public interface CallForwardPhoneApi {
    /**
     * This POST takes no parameters at all.
     */
    @o(a = "yh3/GetCallForwardPhone")
    c.b_2<GetCallForwardPhoneEntity> getCallForwardPhone();
}
