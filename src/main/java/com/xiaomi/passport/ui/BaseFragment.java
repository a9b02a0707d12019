/*
 * Base fragment for passport screens. onCreate reads a setup-guide flag and a caller package name
 * from the arguments, and these later drive the back buttons and every stats call. Once the view
 * exists, it pads the root for a translucent status bar and, in setup-guide mode, shows one of two
 * back buttons depending on the language. Between onResume and onPause it registers itself as the
 * host activity's back listener and records page stats. finishOnResult reports the result to the
 * authenticator and closes the activity.
 */
package com.xiaomi.passport.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.xiaomi.passport.stats.StatsTracker;
import com.xiaomi.passport.R;
import com.xiaomi.passport.data.AppConfigure;
import com.xiaomi.passport.utils.AccountHelper;
import com.xiaomi.passport.utils.AuthenticatorUtil;
import com.xiaomi.passport.utils.PassportStatHelper;
import com.xiaomi.passport.utils.SystemBarTintManager;

import java.util.Locale;

public class BaseFragment extends Fragment implements OnBackListener {
    //是否在设置向导中打开该fragment
    protected boolean mOnSetupGuide;
    /**
     * Stays null when there are no arguments or the key is absent; getCallerPackageName then falls
     * back to the host activity's package.
     */
    private String mCallerPackageName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Both values default to false or null, so a fragment created without arguments
            // behaves as outside the setup guide.
            mOnSetupGuide = args.getBoolean("extra_show_skip_login", false);
            mCallerPackageName = args.getString("androidPackageName");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() instanceof BaseActivity) {
            BaseActivity activity = (BaseActivity)getActivity();
            if (activity.isTranslucentStatusBar()) {
                setInsets(activity, view);
            }
        }
        if (mOnSetupGuide) {
            // Only the language code is compared, so any Chinese locale counts as a match; a match
            // shows the text back button and hides the image one, and otherwise the reverse.
            boolean isMiuiLocale = TextUtils.equals(Locale.getDefault().getLanguage(), Locale.CHINA.getLanguage());
            updateMiuiProvisionBackViews(view.findViewById(R.id.btn_miui_provision_back), isMiuiLocale); // miui 的返回按钮
            updateMiuiProvisionBackViews(view.findViewById(R.id.image_btn_miui_provision_back),!isMiuiLocale); // google 的返回按钮
        }
    }

    private void updateMiuiProvisionBackViews(View back, boolean toVisible) {
        if (back != null) {
            // Layouts without the button return null from findViewById and are skipped.
            back.setVisibility(toVisible ? View.VISIBLE : View.GONE);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
        }
    }

    public static void setInsets(Activity act, View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            SystemBarTintManager.SystemBarConfig config = new SystemBarTintManager(act).getConfig();
            int left = view.getPaddingLeft();
            int top = view.getPaddingTop();
            // Only the top padding changes, growing by the status bar inset; for example, top 16
            // px with a 72 px inset becomes 88 px. Each call adds the inset again. Below KitKat
            // nothing changes.
            view.setPadding(left, top + config.getPixelInsetTop(true),view.getPaddingRight()
                    , view.getPaddingBottom());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() instanceof OnBackNotifier) {
            ((OnBackNotifier)getActivity()).setOnBackListener(this);
        }
        
        StatsTracker.getInstance().onPageStart(getActivity(), getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        if (getActivity() instanceof OnBackNotifier) {
            // The listener is cleared only if it is still this fragment, so a listener registered
            // later by another fragment is kept.
            if (equals(((OnBackNotifier)getActivity()).getOnBackListener())) {
                ((OnBackNotifier)getActivity()).setOnBackListener(null);
            }
        }

        // Pending stats are flushed on every pause, after the back listener is released.
        StatsTracker.getInstance().onFlush();
        super.onPause();
    }

    @Override
    public boolean onBackPressed() {
        // Returning false means the back press is not consumed; subclasses override this to handle
        // it themselves.
        return false;
    }

    public void finishOnResult(int resultCode) {
        Activity activity = getActivity();
        if (activity != null) {
            // The authenticator response in the launching intent gets a result built from the code
            // before the activity's own result is set and it finishes.
            AuthenticatorUtil.handleAccountAuthenticatorResponse(activity.getIntent().
                    getParcelableExtra("accountAuthenticatorResponse"), AccountHelper
                    .getAccountAuthenticatorResponseResult(resultCode, null, null));
            activity.setResult(resultCode);
            activity.finish();
        }
    }

    protected void setupTextViewByAppConfig(TextView textView, AppConfigure.ConfigureId id, boolean defaultDisplay) {
        if (textView != null && id != null) {
            AppConfigure appConfigure = AppConfigure.getInstance();
            setupTextView(textView, appConfigure.getText(id), appConfigure.getDisplay(id, defaultDisplay));
        }
    }

    static void setupTextView(TextView textView, String text, boolean display) {
        // Null or empty text keeps the view's current text, but visibility is still applied.
        if (!TextUtils.isEmpty(text)) {
            textView.setText(text);
        }
        textView.setVisibility(display? View.VISIBLE : View.GONE);
    }

    protected boolean getConfigureDisplay(AppConfigure.ConfigureId id, boolean defaultDisplay) {
        return AppConfigure.getInstance().getDisplay(id, defaultDisplay);
    }

    protected void statLoginCountEvent(String key) {
        PassportStatHelper.statLoginCountEvent(key, mOnSetupGuide, getCallerPackageName());
    }

    protected void statPhoneRegisterCountEvent(String key, boolean upLink) {
        PassportStatHelper.statPhoneRegisterCountEvent(key, upLink, mOnSetupGuide, getCallerPackageName());
    }

    protected void statEmailRegisterCountEvent(String key) {
        PassportStatHelper.statEmailRegisterCountEvent(key, mOnSetupGuide, getCallerPackageName());
    }

    protected void statAddAccountCountEvent(String type) {
        PassportStatHelper.statAddAccountCountEvent(type, mOnSetupGuide, getCallerPackageName());
    }

    protected final String getCallerPackageName() {
        // A null or empty caller name falls back to the host activity's package, which needs the
        // fragment to be attached.
        return !TextUtils.isEmpty(mCallerPackageName) ? mCallerPackageName : getActivity().getPackageName();
    }
}
