package com.norlalin.mimobile.noti.net;

import c.b.o;

import com.norlalin.mimobile.noti.model.entity.ListEntity;

public interface LostAndVoiceListApi {
        /**
         * type and timestamp are sent as form fields alongside id, and timestamp is a long.
         */
        @c.b.e
        @o(a = "yh/GetLostAndVoice")
        c.b_2<ListEntity> getLostAndVoice(@c.b.c_2(a = "id") String id, @c.b.c_2(a = "type") int type, @c.b.c_2(a = "timestamp") long timestamp);
}
