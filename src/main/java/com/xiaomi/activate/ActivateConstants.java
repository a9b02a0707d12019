/*
 * Holds the string names shared by the activation code: broadcast actions, intent and bundle extra
 * keys, the activation service name and a package name. Both ActivateStatusReceiver and senders of
 * its broadcasts must use the same keys, since a mismatched key reads back as the default value.
 */
package com.xiaomi.activate;

public class ActivateConstants {
    /**
     * Unlike every other field here this one is not final, so any code that can see the class may
     * reassign it and change the action used from then on.
     */
    public static String ACTIVATE_PHONE_ACTION = "android.intent.action.XIAOMI_ACTIVATE_PHONE";
    public static final String ACTION_ACTIVATE_STATUS_CHANGED = "com.xiaomi.action.ACTIVATE_STATUS_CHANGED";
    public static final String ACTION_ACTIVATION_SMS_RECEIVED = "com.xiaomi.action.ACTIVATION_SMS_RECEIVED";
    public static final String ACTION_DATA_MIGRATION_IN = "com.xiaomi.action.ACTIVATE_DATA_MIGRATION_IN";
    public static final String ACTION_DATA_MIGRATION_OUT = "com.xiaomi.action.ACTIVATE_DATA_MIGRATION_OUT";
    public static final String ACTION_MICLOUD_SIM_STATE_CHANGED = "com.xiaomi.action.MICLOUD_SIM_STATE_CHANGED";
    public static final String ACTION_PROMPT_ACTIVATE_SIM = "com.xiaomi.action.PROMPT_ACTIVATE_SIM";
    public static final String ACTION_SET_ACTIVATE_PROGRESS_CALLBACK = "com.xiaomi.action.ACTION_SET_ACTIVATE_PROGRESS_CALLBACK";
    public static final String EXTRA_ACTIVATE_DEFAULT_PHONE_NUMBER = "extra_activate_default_phone_number";
    public static final String EXTRA_ACTIVATE_ERR_CODE = "extra_activate_err_code";
    public static final String EXTRA_ACTIVATE_FEATURE_INDEX = "extra_activate_feature_index";
    public static final String EXTRA_ACTIVATE_FEATURE_INDICES = "extra_activate_feature_indices";
    public static final String EXTRA_ACTIVATE_INTRO = "extra_activate_intro";
    public static final String EXTRA_ACTIVATE_METHOD = "extra_activate_method";
    public static final String EXTRA_ACTIVATE_NOTIFY_TIME = "extra_activate_notify_time";
    public static final String EXTRA_ACTIVATE_PHONE = "extra_activate_phone";
    public static final String EXTRA_ACTIVATE_PROMPT_EXTRA = "extra_activate_prompt_extra";
    public static final String EXTRA_ACTIVATE_PROMPT_ONLY = "extra_activate_prompt_only";
    public static final String EXTRA_ACTIVATE_REASON = "extra_activate_reason";
    public static final String EXTRA_ACTIVATE_SOURCE = "extra_activate_source";
    public static final String EXTRA_ADDRESS = "extra_address";
    public static final String EXTRA_CALLBACK = "EXTRA_CALLBACK";
    public static final String EXTRA_MSG_ID = "extra_msg_id";
    public static final String EXTRA_SIM_ID = "extra_simId";
    public static final String EXTRA_SIM_INSERTED = "extra_sim_inserted";
    public static final String EXTRA_SIM_PASS_TOKEN = "extra_sim_pass_token";
    public static final String EXTRA_VKEY1 = "extra_vkey1";
    public static final String SIM_ACTIVATE_SERVICE = "com.xiaomi.simactivate.service";
    public static final String XMSF_PACKAGE = "com.xiaomi.xmsf";
    public static final String EXTRA_USER_NAME = "user_name";
    public static final String EXTRA_SIM_INDEX = "extra_sim_index";
    /**
     * Same value as EXTRA_SIM_INSERTED; ActivateStatusReceiver reads this key as a boolean for the
     * sim-state action and as an int activation status for the status-changed action, so senders
     * must put the type that matches their action.
     */
    public static final String EXTRA_SIM_INSERTED_FLAG = "extra_sim_inserted";
    /**
     * Same value as EXTRA_SIM_INDEX, so either name reads the slot index; the receiver uses this
     * one and expects 0 or 1.
     */
    public static final String EXTRA_SIM_SLOT = "extra_sim_index";
    public static final String EXTRA_USER_ID = "user_id";
}
