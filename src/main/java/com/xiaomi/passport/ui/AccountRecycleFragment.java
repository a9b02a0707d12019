/*
 * Shows the owner of an already registered phone number, with user name, ID and avatar, and lets
 * the user either log in to that account or go on registering a new one with the same number. Its
 * state arrives as arguments built by getAccountRecycleExtras, which getAccountRecycleFragment
 * wraps; onCreate reads them once and both button handlers use them. Confirm relaunches the login
 * action with the activity intent and these arguments merged. Register replaces this fragment in
 * its container with a password-entry fragment, and back asks for confirmation before returning to
 * login.
 */
package com.xiaomi.passport.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.passport.R;
import com.xiaomi.passport.RegisterType;
import com.xiaomi.passport.utils.SysHelper;

public class AccountRecycleFragment extends BaseFragment {
    private static final String TAG = "AccountRecycleFragment";

    private Button mButtonConfirm;
    private Button mButtonRegister;
    private ImageView mAvatarView;
    private TextView mUserNameView;
    private TextView mUserIdView;

    private String mUserId;
    private String mUserName;
    private String mTicketToken;
    private String mPhoneNumber;
    private boolean mIsUplinkReg;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getArguments();
        // Without arguments the strings stay null and mIsUplinkReg stays false.
        if (extras != null) {
            mUserId = extras.getString("extra_user_id");
            mUserName = extras.getString("extra_username");
            mTicketToken = extras.getString("extra_ticket_token");
            mPhoneNumber = extras.getString("extra_phone");
            mIsUplinkReg = extras.getBoolean("extra_is_uplink_reg");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View rootView = inflater.inflate(mOnSetupGuide ? R.layout.passport_miui_provision_account_recycle
                : R.layout.passport_account_recycle, container, false);
        mAvatarView = (ImageView) rootView.findViewById(R.id.avatar);
        mUserNameView = (TextView) rootView.findViewById(R.id.user_name);
        mUserIdView = (TextView) rootView.findViewById(R.id.user_id);
        mButtonConfirm = (Button) rootView.findViewById(R.id.btn_confirm_account);
        mButtonRegister = (Button) rootView.findViewById(R.id.btn_reg_account);

        mUserNameView.setText(getString(R.string.passport_registered_phone_user_name, mUserName));
        mUserIdView.setText(getString(R.string.passport_registered_phone_user_ID, mUserId));
        // The avatar is looked up by user ID alone.
        mAvatarView.setImageBitmap(SysHelper.getAvatarBitmap(getActivity(), mUserId));

        mButtonConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                statPhoneRegisterCountEvent("recycled_page_click_login_btn", mIsUplinkReg);
                Intent loginIntent = new Intent("com.xiaomi.account.action.XIAOMI_ACCOUNT_LOGIN");
                loginIntent.setPackage(getActivity().getPackageName());
                // Order matters: the activity intent's extras go in first, then the arguments
                // overwrite any same-named keys, then the flag is set last so it always wins.
                loginIntent.putExtras(getActivity().getIntent());
                loginIntent.putExtras(getArguments());
                loginIntent.putExtra("registered_but_not_recycled_phone", true);
                // Request code 256 is started through the activity, so the result is delivered to
                // the activity's onActivityResult rather than this fragment's.
                getActivity().startActivityForResult(loginIntent, 256);
            }
        });

        mButtonRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                statPhoneRegisterCountEvent("recycled_page_click_reg_btn", mIsUplinkReg);
                // The password fragment goes into the container that currently holds this
                // fragment's view, so the view must still be attached. The original arguments are
                // passed along unchanged.
                SysHelper.replaceToFragment(getActivity(),
                        InputRegisterPasswordFragment.getSetPasswordFragment(mPhoneNumber,
                                mTicketToken, mIsUplinkReg, getArguments()),
                        false, ((ViewGroup) getView().getParent()).getId());
            }
        });
        return rootView;
    }

    public static AccountRecycleFragment getAccountRecycleFragment(String userId, String userName,
                                                                   String ticketToken, String phone,
                                                                   boolean isUplinkRegister) {
        AccountRecycleFragment fragment = new AccountRecycleFragment();
        // With null extras the bundle holds only the keys written by getAccountRecycleExtras.
        fragment.setArguments(getAccountRecycleExtras(userId, userName, ticketToken, phone, isUplinkRegister, null));
        return fragment;
    }

    public static Bundle getAccountRecycleExtras(String userId, String userName,
                                                 String ticketToken, String phone,
                                                 boolean isUplinkRegister, Bundle extras) {
        Bundle b = new Bundle();
        // Caller extras are copied first, so the keys written below replace any entries of the
        // same name.
        if (extras != null) {
            b.putAll(extras);
        }
        b.putString("extra_user_id", userId);
        b.putString("extra_username", userName);
        b.putString("extra_ticket_token", ticketToken);
        b.putString("extra_phone", phone);
        b.putBoolean("extra_is_uplink_reg", isUplinkRegister);
        // Stores the enum's ordinal, so readers must map the index back using the same
        // RegisterType order.
        b.putInt("register_type_index", RegisterType.POSSIBLY_RECYCLED_PHONE.ordinal());
        return b;
    }

    @Override
    public boolean onBackPressed() {
        // Always returns true, so the default back handling never runs; leaving happens only
        // through the dialog's listener.
        String prompt = getString(R.string.passport_restart_register_prompt);
        SysHelper.showRestartRegisterDialog(getActivity(), prompt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Builds an intent for the login action from the current intent, starts it, then
                // finishes this activity so it is not returned to.
                Intent intent = SysHelper.buildPreviousActivityIntent(getActivity(), getActivity().getIntent(),
                        "com.xiaomi.account.action.XIAOMI_ACCOUNT_LOGIN");
                startActivity(intent);
                getActivity().finish();
            }
        });
        return true;
    }

}
