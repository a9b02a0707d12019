package com.xiaomi.passport;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Test host for the sign-in screens: what the device does around them (binding the app's own
 * UI-controller service, the user having granted the phone permission), waiting for the stand-in's
 * answers, and the user reading a captcha or a sent code (the stand-in's /stub pages).
 */
public class PassportTestHost {

    public static void install() throws Exception {
        // The authenticator is bound first, at most once per application.
        ShadowAuthenticatingAccountManager.bindAuthenticator();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, "android.permission.ACCOUNT_MANAGER");
        Intent intent = new Intent(app, MiPassportUIControllerService.class);
        // bindService for this intent returns the binder of a service created here, on the calling
        // main thread.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, MiPassportUIControllerService.class),
                Robolectric.buildService(MiPassportUIControllerService.class, intent).create().get().onBind(intent));
    }

    /**
     * Runs the main looper, its clock going on as time passes, until the condition holds (the
     * requests run on worker threads).
     */
    public static void await(BooleanSupplier condition) {
        // 20 s of real time at most. The condition is checked before each round, so one that
        // already holds costs only the final idle.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // 20 ms of app time for each 20 ms of sleep, so the looper clock keeps pace with the
            // worker threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as an unchecked exception.
                throw new IllegalStateException(e);
            }
        }
        // Runs what is due on the main looper, such as posts made just as the condition came true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the user reads: the text of a captcha (by ick) or the last code sent to a phone or email. */
    public static String userReads(String what) throws Exception {
        try (InputStream in = new URL("https://account.passport.example/stub/" + what).openStream()) {
            // The whole response body, read as UTF-8 text.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
