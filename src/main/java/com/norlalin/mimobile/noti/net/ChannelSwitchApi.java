package com.norlalin.mimobile.noti.net;

import c.b.o;

import com.norlalin.mimobile.noti.model.entity.GetCountryCodeEntity;

/**
 * 切换数据通道
 */
public interface ChannelSwitchApi {
    /**
     * This is sent as a form body, and operType is passed as an int field.
     */
    @c.b.e
    @o(a = "channel/ChannelSwitch")
    c.b_2<GetCountryCodeEntity> switchChannel(@c.b.c_2(a = "mobile") String mobile, @c.b.c_2(a = "miid") String userId, @c.b.c_2(a = "operType") int operType);

}
