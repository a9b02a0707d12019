/*
 * Checked exception with a fixed message that carries the captcha URL a caller needs before
 * retrying; the URL is stored unchecked and may be null.
 */
package com.xiaomi.passport.exception;

public class CaptchaRequiredException extends Exception {
    private static final long serialVersionUID = 1L;
    private final String captchaUrl;

    public CaptchaRequiredException(String captchaUrl) {
        super("Need captcha code or wrong captcha code");
        this.captchaUrl = captchaUrl;
    }

    public String getCaptchaUrl() {
        return captchaUrl;
    }
}
