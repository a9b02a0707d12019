/*
 * Builds the voice-file root from the external storage path plus "/demo/", ending in a slash.
 */
package com.norlalin.mimobile.noti.model.task;

import android.os.Environment;

/**
 * 录音文件跟目录
 */
public class VoiceFileRootPath {
    public  static String  getRootPath(){
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/demo/";
    }

}
