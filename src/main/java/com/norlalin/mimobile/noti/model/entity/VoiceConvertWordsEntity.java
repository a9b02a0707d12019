package com.norlalin.mimobile.noti.model.entity;

/**
 * Reply of yh3/VoiceConvertWords: resCode "0000" when the voice was converted, with its words.
 */
public class VoiceConvertWordsEntity {
    private String resCode;
    /**
     * Shown to the user only when resCode is "0000".
     */
    private String words;

    public String getResCode() {
        return resCode;
    }

    public String getWords() {
        return words;
    }
}
