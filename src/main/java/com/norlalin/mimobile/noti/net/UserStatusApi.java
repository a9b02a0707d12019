package com.norlalin.mimobile.noti.net;

import c.b.o;

import com.norlalin.mimobile.noti.model.entity.GetUserstatusEntity;

public interface UserStatusApi {
    /**
     * The miid argument is sent under the field name oid.
     */
    @c.b.e
    @o(a = "yh/GetUserstatus")
    c.b_2<GetUserstatusEntity> getUserStatus(@c.b.c_2(a = "oid") String miid);
}
