package com.norlalin.mimobile.noti.net;

import retrofit2.http.POST;

import com.norlalin.mimobile.noti.model.entity.VoiceConvertWordsEntity;

public interface VoiceConvertApi {
    /**
     * The savepath argument is sent under the field name fileName.
     */
    @retrofit2.http.FormUrlEncoded
    @POST("yh3/VoiceConvertWords")
    retrofit2.Call<VoiceConvertWordsEntity> convertVoiceToWords(
            @retrofit2.http.Field("fileName") String savepath);
}
