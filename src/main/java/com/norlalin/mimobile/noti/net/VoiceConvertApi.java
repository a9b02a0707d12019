/*
 * Retrofit interface with one form-encoded POST to yh3/VoiceConvertWords that sends a single
 * fileName field and parses a VoiceConvertWordsEntity response.
 */
package com.norlalin.mimobile.noti.net;

import retrofit2.http.POST;

import com.norlalin.mimobile.noti.model.entity.VoiceConvertWordsEntity;

public interface VoiceConvertApi {
    /**
     * fileName is the voice message's url.
     */
    @retrofit2.http.FormUrlEncoded
    @POST("yh3/VoiceConvertWords")
    retrofit2.Call<VoiceConvertWordsEntity> convertVoiceToWords(
            @retrofit2.http.Field("fileName") String fileName);
}
