package com.norlalin.mimobile.noti.model.entity;

/**
 * Reply of yh3/VoiceConvertWords; no field of it is read.
 */
public class VoiceConvertWordsEntity {
}
