/*
 * The welcome screen, where the user must tick a policy checkbox before the agree button proceeds.
 * Agreeing stores privacy acceptance, which gates CommonUtil's statistics reporting, then starts
 * WrapperActivity and finishes the host activity.
 */
package com.xiaomi.mimobile.noti;

import android.app.Fragment;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

public class WelcomeFragment extends Fragment {
    private static final String logTag = "Noti-WelcomeFragment";

    private View rootView;
    private CheckBox policyCheckBox;
    private TextView policyTextView;
    private Button agreeButton;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.welcome_layout, container, false);
        policyCheckBox = (CheckBox) rootView.findViewById(R.id.accept_policy);
        policyTextView = (TextView) rootView.findViewById(R.id.policy_text);
        agreeButton = (Button) rootView.findViewById(R.id.btn_try_use);

        // Ticking enables the agree button and unticking disables it. Its starting state comes
        // from the layout.
        policyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                agreeButton.setEnabled(isChecked);
            }
        });

        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                agreeAndContinue();
            }
        });

        // Fills the text with the linked license phrase, which opens LicenseActivity when tapped.
        CommonUtil.setPolicyText(getActivity(), policyTextView);

        return rootView;
    }

    private void agreeAndContinue() {
        // Saved before the next screen starts, so that screen already sees privacy accepted.
        UserPreferenceManager.setPrivacyAccepted(getActivity());
        WrapperActivity.start(getActivity());
        getActivity().finish();
    }

    public static WelcomeFragment newInstance(Bundle args) {
        WelcomeFragment fragment = new WelcomeFragment();
        // Arguments set through setArguments survive fragment recreation.
        fragment.setArguments(args);
        return fragment;
    }

}
