/*
 * Holds a user's profile: a fixed user id plus a name, birthday and gender that can be read and
 * changed after construction. It has no getter for the user id.
 */
package com.xiaomi.passport.api.model;

import java.util.Calendar;

public class UserProfile {
    private final String userId;
    private String userName;
    private Calendar birthday;
    private Gender gender;

    /**
     * Leaves the name, birthday and gender null until their setters are called.
     */
    public UserProfile(String userId) {
        this.userId = userId;
    }

    public UserProfile(String userId, String userName, Calendar birthday, Gender gender) {
        this.userId = userId;
        this.userName = userName;
        this.birthday = birthday;
        this.gender = gender;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Calendar getBirthday() {
        return birthday;
    }

    public void setBirthday(Calendar birthday) {
        this.birthday = birthday;
    }

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }
}
