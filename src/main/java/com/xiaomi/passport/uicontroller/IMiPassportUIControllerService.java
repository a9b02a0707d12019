/*
 * Binder interface of the login service used by the screens, with calls for password, two-step and
 * notification logins, notification auth and storing a login in the account manager. Stub
 * registers itself under its descriptor, so asInterface returns the service object only for a
 * binder in the same process and null for any other.
 */
package com.xiaomi.passport.uicontroller;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import com.xiaomi.sdk.account.data.AuthEndResult;
import com.xiaomi.sdk.account.data.LoginResult;
import com.xiaomi.sdk.account.data.NotificationLoginRequest;
import com.xiaomi.sdk.account.data.PasswordLoginRequest;
import com.xiaomi.sdk.account.data.Step2LoginRequest;

/**
 * The login calls the UI-controller service offers to the screens of this app (bound in-process).
 */
public interface IMiPassportUIControllerService extends IInterface {
    LoginResult loginByPassword(PasswordLoginRequest request);

    LoginResult onNotificationLoginEnd(NotificationLoginRequest request);

    LoginResult loginByStep2(Step2LoginRequest request);

    /**
     * Takes the passport model LoginResult, not the sdk LoginResult that the login calls return.
     */
    void addOrUpdateAccountManager(com.xiaomi.passport.api.model.LoginResult token);

    AuthEndResult onNotificationAuthEnd(String url);

    abstract class Stub extends Binder implements IMiPassportUIControllerService {
        private static final String DESCRIPTOR = "com.xiaomi.passport.uicontroller.IMiPassportUIControllerService";

        public Stub() {
            // Registering under DESCRIPTOR is what lets queryLocalInterface in asInterface find
            // this object.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * @return the service's own object for an in-process binder, else null
         */
        public static IMiPassportUIControllerService asInterface(IBinder binder) {
            return binder == null ? null : (IMiPassportUIControllerService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
