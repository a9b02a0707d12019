/*
 * Sends counting events to the shared stats tracker. The step counters all go through countEvent,
 * which uses the flow name as the event id and the step as the key, and attaches whether the setup
 * guide is running and the calling package. The failure counters send only a reason, under a
 * per-flow event id.
 */
package com.xiaomi.passport.utils;

import com.xiaomi.passport.stats.StatsTracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts the steps of login and registration with the stats tracker.
 */
public class PassportStatHelper {

    public static void statLoginCountEvent(String key, boolean onSetupGuide, String callerPackage) {
        countEvent("login", key, onSetupGuide, callerPackage);
    }

    public static void statEmailRegisterCountEvent(String key, boolean onSetupGuide, String callerPackage) {
        countEvent("email_register", key, onSetupGuide, callerPackage);
    }

    public static void statAddAccountCountEvent(String key, boolean onSetupGuide, String callerPackage) {
        countEvent("add_account", key, onSetupGuide, callerPackage);
    }

    public static void statPhoneRegisterCountEvent(String key, boolean upLink, boolean onSetupGuide,
                                                   String callerPackage) {
        // upLink picks one of two event ids, so uplink and downlink phone registration are counted
        // apart.
        countEvent(upLink ? "uplink_phone_register" : "downlink_phone_register", key, onSetupGuide, callerPackage);
    }

    public static void statLoginFailureReasonCountEvent(String reason) {
        // No parameters here: the reason itself is the event key.
        StatsTracker.getInstance().onEvent("login_failure", reason);
    }

    public static void statEmailRegFailureReasonCountEvent(String reason) {
        StatsTracker.getInstance().onEvent("email_register_failure", reason);
    }

    public static void statPhoneRegFailureReasonCountEvent(String reason) {
        StatsTracker.getInstance().onEvent("phone_register_failure", reason);
    }

    public static void statVerifyPhoneFailureReasonCountEvent(String reason) {
        StatsTracker.getInstance().onEvent("verify_phone_failure", reason);
    }

    private static void countEvent(String eventId, String key, boolean onSetupGuide, String callerPackage) {
        // A new map is built per call. For example, onSetupGuide false with package "p" gives
        // {setup_guide="false", package_name="p"}. A null package is stored as a null value.
        Map<String, String> params = new HashMap<String, String>();
        params.put("setup_guide", String.valueOf(onSetupGuide));
        params.put("package_name", callerPackage);
        StatsTracker.getInstance().onEventWithParams(eventId, key, params);
    }
}
