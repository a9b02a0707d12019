/*
 * Picks the first registration screen from the register type in the launching intent and adds it
 * as the activity's content, handing every intent extra to that fragment as its arguments.
 */
package com.xiaomi.passport.ui;

import android.app.Fragment;
import android.os.Bundle;

import com.xiaomi.passport.R;
import com.xiaomi.passport.RegisterType;
import com.xiaomi.passport.utils.FriendlyFragmentUtils;

/**
 * The registration screens (action XIAOMI_ACCOUNT_REG), chosen by "register_type_index".
 */
public class RegisterActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActionBar() != null) {
            getActionBar().setTitle(R.string.passport_reg_title);
        }
        // On recreation the fragment manager restores the fragment added before, so adding one
        // again would stack a second copy over it.
        if (savedInstanceState != null) {
            return;
        }
        // With no extras an empty bundle is used, which still gives the default type and leaves
        // the fragment with non-null arguments.
        Bundle extras = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        // The extra holds an ordinal of RegisterType and must lie within its range; without it
        // DOWN_LINK_PHONE is used, which reaches the phone screen through the default branch along
        // with every other type not listed.
        RegisterType type = RegisterType.values()[extras.getInt("register_type_index",
                RegisterType.DOWN_LINK_PHONE.ordinal())];
        Fragment fragment;
        switch (type) {
            case SET_PASSWORD:
            case RESET_PASSWORD:
                fragment = new InputRegisterPasswordFragment();
                break;
            case POSSIBLY_RECYCLED_PHONE:
                fragment = new AccountRecycleFragment();
                break;
            case EMAIL:
                fragment = new InputRegisterEmailFragment();
                break;
            default:
                fragment = new InputRegisterPhoneFragment();
                break;
        }
        fragment.setArguments(extras);
        FriendlyFragmentUtils.addFragment(getFragmentManager(), android.R.id.content, fragment);
    }
}
