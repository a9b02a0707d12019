/*
 * Maps one record to a row of the xUtils table UserName. Each public field carries a @Column
 * annotation, and the getters and setters only read and write those same fields. The fields are
 * also public, so callers and the ORM can use either route and see the same values. A new object
 * starts with read false, isDownload 0 and isCheck false; the other numeric columns start at 0 and
 * the strings at null.
 */
package com.norlalin.mimobile.noti.model.task;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * The string names given in the @Column annotations are kept separately from the Java fields, so
 * renaming a field here leaves those names unchanged.
 */
@Table(name = "UserName")
public class UserName {
    /**
     * Primary key column, marked by isId; a new object holds 0 until a value is set.
     */
    @Column(name = "id", isId = true)
    public int id;
    @Column(name = "caller")
    public String caller;
    @Column(name = "miId")
    public String miId;
    @Column(name = "time")
    public long time;
    @Column(name = "voicePeroid")
    public int voicePeroid;
    @Column(name = "called")
    public String called;
    @Column(name = "url")
    public String url;
    @Column(name = "savepath")
    public String savepath;
    /**
     * Boxed Boolean with a default of false. setRead(null) can still store null, and unboxing that
     * result of getRead would throw.
     */
    @Column(name = "read")
    public Boolean read = false;
    @Column(name = "provice")
    public String provice;
    @Column(name = "city")
    public String city;
    @Column(name = "msgid")
    public int msgid;
    @Column(name = "msg_type")
    public int msg_type;
    @Column(name = "isDownload")
    public int isDownload = 0;
    /**
     * Primitive boolean, so it defaults to false. Its accessors are isCheck and setCheck, not
     * getIsCheck.
     */
    @Column(name = "isCheck")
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
        // Lists every column except miId, so two records that differ only in miId print alike.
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
