package com.norlalin.mimobile.noti.net;

import c.b.o;

import com.norlalin.mimobile.noti.model.entity.VoiceConvertWordsEntity;

public interface VoiceConvertApi {
    /**
     * The savepath argument is sent under the field name fileName.
     */
    @c.b.e
    @o(a = "yh3/VoiceConvertWords")
    c.b_2<VoiceConvertWordsEntity> convertVoiceToWords(
            @c.b.c_2(a = "fileName") String savepath);
}
