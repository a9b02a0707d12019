package com.norlalin.mimobile.noti.model.task;

import org.a.b.a.a_2;
import org.a.b.a.b_2;

/**
 * The string names given in the a_2 annotations are kept separately from the Java fields, so
 * renaming a field here leaves those names unchanged.
 */
@b_2(a = "UserName")
public class UserName {
    @a_2(a = "id", c = true)
    public int id;
    @a_2(a = "caller")
    public String caller;
    @a_2(a="miId")
    public String miId;
    @a_2(a="time")
    public long time;
    @a_2(a = "voicePeroid")
    public int voicePeroid;
    @a_2(a="called")
    public String called;
    @a_2(a="url")
    public String url;
    @a_2(a="savepath")
    public String savepath;
    @a_2(a="read")
    public Boolean read = false;
    @a_2(a="provice")
    public String provice;
    @a_2(a="city")
    public String city;
    @a_2(a="msgid")
    public int msgid;
    @a_2(a="msg_type")
    public int msg_type;
    @a_2(a="isDownload")
    public int isDownload = 0;
    @a_2(a="isCheck")
    public boolean isCheck;

    public boolean isCheck() {
        return isCheck;
    }

    public void setCheck(boolean check) {
        isCheck = check;
    }

    public int getIsDownload() {
        return isDownload;
    }

    public void setIsDownload(int isDownload) {
        this.isDownload = isDownload;
    }

    public int getMsgid() {
        return msgid;
    }

    public void setMsgid(int msgid) {
        this.msgid = msgid;
    }

    public String getProvice() {
        return provice;
    }

    public void setProvice(String provice) {
        this.provice = provice;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public int getMsg_type() {
        return msg_type;
    }

    public void setMsg_type(int msg_type) {
        this.msg_type = msg_type;
    }

    public String getMiId() {
        return miId;
    }

    public void setMiId(String miId) {
        this.miId = miId;
    }

    public int getVoicePeroid() {
        return voicePeroid;
    }

    public void setVoicePeroid(int voicePeroid) {
        this.voicePeroid = voicePeroid;
    }

    public Boolean getRead() {
        return read;
    }

    public void setRead(Boolean read) {
        this.read = read;
    }

    public String getSavepath() {
        return savepath;
    }

    public void setSavepath(String savepath) {
        this.savepath = savepath;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCaller() {
        return caller;
    }

    public void setCaller(String caller) {
        this.caller = caller;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getCalled() {
        return called;
    }

    public void setCalled(String called) {
        this.called = called;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        // voicePeroid is printed in quotes even though it is an int, and miId is left out of this
        // text.
        return "UserName{" +
                "id=" + id +
                ", caller='" + caller + '\'' +
                ", time=" + time +
                ", voicePeroid='" + voicePeroid + '\'' +
                ", called='" + called + '\'' +
                ", url='" + url + '\'' +
                ", savepath='" + savepath + '\'' +
                ", read=" + read +
                ", provice='" + provice + '\'' +
                ", city='" + city + '\'' +
                ", msgid=" + msgid +
                ", msg_type=" + msg_type +
                ", isDownload=" + isDownload +
                ", isCheck=" + isCheck +
                '}';
    }
}
