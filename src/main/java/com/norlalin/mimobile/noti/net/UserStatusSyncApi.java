package com.norlalin.mimobile.noti.net;

import c.b.o;

import com.norlalin.mimobile.noti.model.entity.SyncUserStatusEntity;

public interface UserStatusSyncApi {
    /**
     * operType is sent as an int form field; phoneNo and miid are sent as strings.
     */
    @c.b.e
    @o(a = "yh/SyncUserStatus")
    c.b_2<SyncUserStatusEntity> syncUserStatus(
            @c.b.c_2(a = "operType") int operType,
            @c.b.c_2(a = "phoneNo") String phoneNo,
            @c.b.c_2(a = "miid") String miid
    );
}
