/*
 * Mutable holder for the state carried between steps of a login for one user name: service and
 * security tokens, redirect, notification and verify URLs, cookies and a captcha image. The
 * LoginResult2 constructor copies six of these from a result and leaves the captcha bitmap null; a
 * null result, like the one-argument constructor, leaves every field but the user name null. The
 * user name has no setter, so it stays fixed for the object's life.
 */
package com.xiaomi.passport.account;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class LoginParams {

    private Bitmap captchaBitmap;
    private String notificationUrl;
    private String serviceToken;
    private String userName;
    private String verifyUrl;
    private ArrayList<String> cookies;
    private String securityToken;
    private String redirectUrl;

    public LoginParams(String userName) {
        this.userName = userName;
    }

    public LoginParams(String userName, LoginResult2 loginResult) {
        this.userName = userName;
        if (loginResult != null) {
            this.serviceToken = loginResult.serviceToken;
            this.redirectUrl = loginResult.redirectUrl;
            this.notificationUrl = loginResult.notificationUrl;
            this.verifyUrl = loginResult.verifyUrl;
            // Copies the list reference, not its contents, so later changes to the result's cookie
            // list also show here.
            this.cookies = loginResult.cookies;
            this.securityToken = loginResult.securityToken;
        }
    }

    public String getServiceToken() {
        return this.serviceToken;
    }

    public void setServiceToken(String serviceToken) {
        this.serviceToken = serviceToken;
    }

    public String getUserName() {
        return this.userName;
    }

    public String getNotificationUrl() {
        return this.notificationUrl;
    }

    public void setNotificationUrl(String notificationUrl) {
        this.notificationUrl = notificationUrl;
    }

    public String getVerifyUrl() {
        return this.verifyUrl;
    }

    public void setVerifyUrl(String verifyUrl) {
        this.verifyUrl = verifyUrl;
    }

    public ArrayList<String> getCookies() {
        // Returns the stored list itself, which may be null; changes made through it alter this
        // object's cookies.
        return this.cookies;
    }

    public void setCookies(ArrayList<String> cookies) {
        this.cookies = cookies;
    }

    public String getSecurityToken() {
        return this.securityToken;
    }

    public void setSecurityToken(String securityToken) {
        this.securityToken = securityToken;
    }

    public String getRedirectUrl() {
        return this.redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    public Bitmap getCaptchaBitmap() {
        return this.captchaBitmap;
    }

    public void setCaptchaBitmap(Bitmap captchaBitmap) {
        this.captchaBitmap = captchaBitmap;
    }

}
