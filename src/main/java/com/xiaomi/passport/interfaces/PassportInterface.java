/*
 * Device and policy questions the passport code puts to its host: SIM cards and slots, account
 * removal, network policy and uplink registration.
 */
package com.xiaomi.passport.interfaces;

import android.accounts.Account;

public interface PassportInterface {
    boolean useUplinkRegister();

    int getSimCount();

    int getSlotCount();

    boolean isSimInserted(int slot);

    boolean onGetRemoveAccountAllowed(Account account);

    void checkNetworkPolicy();
}
