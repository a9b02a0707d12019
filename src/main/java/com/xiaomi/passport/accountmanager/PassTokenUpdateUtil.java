/*
 * Replaces the account's stored pass token with the newer one carried in a login result, but only
 * when the server-reported pass token hash equals the hash of the token stored now. A day index
 * and a per-day counter, kept in shared preferences, cap how many replacements are written per
 * day. The read, compare, write and counter update run under one lock on the class object, so
 * calls from any instance are serialized.
 */
package com.xiaomi.passport.accountmanager;

import android.accounts.Account;
import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.accountsdk.account.data.EncryptedPassword;
import com.xiaomi.passport.api.model.LoginResult;
import com.xiaomi.accountsdk.support.HashUtil;
import com.xiaomi.d.support.Logger;
import com.xiaomi.passport.utils.SharedPreferencesUtil;

import java.util.concurrent.TimeUnit;

class PassTokenUpdateUtil {
    private static final String TAG = "MiAccountManagerPassTok";

    /**
     * Daily cap: an update is allowed while the counter for today's index is below 100, so the
     * 101st replacement on the same day index is skipped.
     */
    private static final int MAX_FREQUENCY = 100;
    private static final long ONE_DAY_MILLIS = TimeUnit.DAYS.toMillis(1);

    private static final String FREQUENCY_KEY = "frequency";
    private static final String DATE_KEY = "date";

    /**
     * Holds only the day index and the counter for that day.
     */
    private final SharedPreferencesUtil mPrefs;

    PassTokenUpdateUtil(Context context) {
        mPrefs = new SharedPreferencesUtil(context, "passport_passtoken_update_util");
    }

    /**
     * Returns without doing anything when any argument is null or the result carries no pass token
     * hash.
     */
    void updatePassToken(MiAccountManager am, Account account, LoginResult serviceToken) {
        if (am == null || account == null || serviceToken == null) {
            return;
        }
        String remotePassTokenHash = serviceToken.getPassTokenHash();
        if (TextUtils.isEmpty(remotePassTokenHash)) {
            return;
        }
        // The lock is on the class, not the instance, so separate authenticator instances cannot
        // interleave their password writes and counter updates.
        synchronized (PassTokenUpdateUtil.class) {
            String storedPassToken = getStoredPassToken(am, account);
            String storedPassTokenHash = HashUtil.hash(storedPassToken);
            String newPassToken = serviceToken.getPassToken();
            // TextUtils.equals is case-sensitive, so the remote hash is upper-cased before it is
            // compared with the local hash.
            remotePassTokenHash = remotePassTokenHash.toUpperCase();
            // Three conditions must all hold: the token differs from the stored one, the server's
            // hash matches the stored token's hash, and today's quota is not used up. The quota is
            // read only when the first two pass, because && stops early.
            boolean shouldUpdateMiAM = !TextUtils.equals(newPassToken, storedPassToken)
                    && TextUtils.equals(remotePassTokenHash, storedPassTokenHash)
                    && shouldUpdatePassToken();
            if (shouldUpdateMiAM) {
                am.setPassword(account, EncryptedPassword.create(newPassToken, serviceToken.getSecurity()).build());
                // The counter is advanced only after setPassword has run, so only writes that were
                // made count toward the cap.
                recordUpdate();
                Logger.debug(TAG, "passtoken updated in MiAM");
            }
        }
    }

    /**
     * Returns null if the manager or account is null, no password is stored, or the stored
     * password does not parse as an EncryptedPassword.
     */
    String getStoredPassToken(MiAccountManager am, Account account) {
        String passToken = null;
        if (am != null && account != null) {
            String password = am.getPassword(account);
            if (!TextUtils.isEmpty(password)) {
                EncryptedPassword encryptedPassword = EncryptedPassword.parse(password);
                if (encryptedPassword != null) {
                    passToken = encryptedPassword.passToken;
                }
            }
        }
        return passToken;
    }

    private boolean shouldUpdatePassToken() {
        // A different day index always allows an update. On the same index it is allowed only
        // while the counter is under the cap.
        return getLastUpdateDate() != getTodayIndex() || getUpdateFrequency() < MAX_FREQUENCY;
    }

    /**
     * On the same day the counter goes up by one. Otherwise the date moves to today and the
     * counter restarts at 1, e.g. stored date 19000 with today 19001 gives date 19001 and count 1.
     */
    private void recordUpdate() {
        if (getLastUpdateDate() == getTodayIndex()) {
            setUpdateFrequency(getUpdateFrequency() + 1);
        } else {
            setLastUpdateDate(getTodayIndex());
            setUpdateFrequency(1);
        }
    }

    private long getTodayIndex() {
        // Whole days since the epoch, so the index changes at UTC midnight whatever the device
        // time zone is. For example, 86,400,000 ms gives index 1.
        return System.currentTimeMillis() / ONE_DAY_MILLIS;
    }

    private long getLastUpdateDate() {
        // Defaults to 0 when nothing is stored, and that never equals a current day index, so the
        // first update goes through the new-day branch.
        return mPrefs.getLong(DATE_KEY, 0);
    }

    private void setLastUpdateDate(long date) {
        mPrefs.saveLong(DATE_KEY, date);
    }

    private int getUpdateFrequency() {
        return mPrefs.getInt(FREQUENCY_KEY, 0);
    }

    private void setUpdateFrequency(int frequency) {
        mPrefs.saveInt(FREQUENCY_KEY, frequency);
    }
}
