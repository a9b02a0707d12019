/*
 * Holds the call records in field aa, each an AaBean whose private fields are filled from JSON by
 * field name and only read back through getters. NumberService parses a reply into this class and
 * hands getAa() to the record store.
 */
package com.norlalin.mimobile.noti.model.entity;

import java.util.List;

/**
 * Reply of yh/GetLostAndVoice: the missed-call and voice records newer than the sent timestamp.
 */
public class ListEntity {
    private List<AaBean> aa;

    public List<AaBean> getAa() {
        return aa;
    }

    public static class AaBean {
        private String called;
        private String caller;
        private String voiceUrl;
        /**
         * The field name must match the JSON key as spelled; renaming it leaves the value empty
         * after parsing.
         */
        private String provice;
        private String city;
        private long connTime;
        private int msgid;
        /** 2 = a voice message with a file at voiceUrl. */
        private int msg_type;
        /**
         * Same as provice: the spelling follows the key, so a rename stops it from filling.
         */
        private int voicePeroid;

        public String getCalled() {
            return called;
        }

        public String getCaller() {
            return caller;
        }

        public String getVoiceUrl() {
            return voiceUrl;
        }

        public String getProvice() {
            return provice;
        }

        public String getCity() {
            return city;
        }

        public long getConnTime() {
            return connTime;
        }

        public int getMsgid() {
            return msgid;
        }

        public int getMsg_type() {
            return msg_type;
        }

        public int getVoicePeroid() {
            return voicePeroid;
        }
    }
}
