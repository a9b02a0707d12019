/*
 * Returns the voice-file folder for a record: the root path plus its called value and a slash,
 * with missing folders created first; the mkdirs result is not checked.
 */
package com.norlalin.mimobile.noti.utils;

import com.norlalin.mimobile.noti.model.entity.ListEntity;
import com.norlalin.mimobile.noti.model.task.VoiceFileRootPath;

import java.io.File;

public class VoiceDirUtils {

    public static String getVoiceDir(ListEntity.AaBean firstBeanRecord) {
        String voiceDir = new StringBuilder(VoiceFileRootPath.getRootPath())
                .append(firstBeanRecord.getCalled()).append("/").toString();
        new File(voiceDir).mkdirs();
        return voiceDir;
    }
}
