/*
 * Static helpers with no state of their own, each acting on the activity, view or context passed
 * in. They cover the password field, license box and keyboard; fragment swaps and a dialog that go
 * ahead even after state was saved; the password rule; the avatar file kept in app storage; and an
 * intent back to an earlier screen.
 */
package com.xiaomi.passport.utils;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.xiaomi.passport.R;
import com.xiaomi.passport.ui.SimpleDialogFragment;

import java.io.File;
import java.util.regex.Pattern;

public class SysHelper {
    /**
     * 8 to 16 characters with at least one letter and one digit.
     */
    private static final Pattern PASSWORD = Pattern.compile("^(?=.*[A-Za-z])(?=.*\\d)[\\x21-\\x7e]{8,16}$");

    public static void updateShowPasswordState(EditText passwordView, ImageView showPwdView, boolean show,
                                               Resources res) {
        // The cursor position is read before the input type changes and set back after, so
        // toggling keeps the cursor in place. getSelectionEnd gives -1 when there is no selection,
        // which Math.max turns into 0.
        int selection = passwordView.getSelectionEnd();
        passwordView.setInputType(InputType.TYPE_CLASS_TEXT | (show ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                : InputType.TYPE_TEXT_VARIATION_PASSWORD));
        passwordView.setSelection(Math.max(0, selection));
        showPwdView.setImageDrawable(res.getDrawable(show ? R.drawable.passport_password_show
                : R.drawable.passport_password_hide, null));
    }

    public static void replaceToFragment(Activity activity, Fragment fragment, boolean addToBackStack) {
        // Defaults the container to android.R.id.content, the activity's whole content area.
        replaceToFragment(activity, fragment, addToBackStack, android.R.id.content);
    }

    public static void replaceToFragment(Activity activity, Fragment fragment, boolean addToBackStack,
                                         int containerId) {
        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        ft.replace(containerId, fragment);
        if (addToBackStack) {
            ft.addToBackStack(null);
        }
        // Commits even after the activity saved its state; such a change can be lost if the
        // activity is later restored.
        ft.commitAllowingStateLoss();
    }

    public static void setOrientationPortrait(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public static void setLicense(Activity activity, CheckBox licenseView) {
        licenseView.setText(R.string.passport_license);
        // Makes the links in the license text clickable. The box starts checked.
        licenseView.setMovementMethod(LinkMovementMethod.getInstance());
        licenseView.setChecked(true);
    }

    public static void displaySoftInputIfNeed(Activity activity, View view, boolean show) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Without an input method service or a view there is nothing to show or hide, so the call
        // does nothing.
        if (imm == null || view == null) {
            return;
        }
        if (show) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } else {
            // Hiding needs only the view's window token, not focus.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static boolean checkPasswordPattern(String password) {
        // Null fails at once. Otherwise the whole string must be 8 to 16 printable ASCII
        // characters without spaces: "abc12345" passes, "abcdefgh" fails for lack of a digit, and
        // "abc 1234" fails on the space.
        return password != null && PASSWORD.matcher(password).matches();
    }

    static File getAvatarFile(Context context, String userId) {
        // One file per user in app-private storage; for example, user id "42" maps to
        // "passport_avatar_42" under the files directory.
        return new File(context.getFilesDir(), "passport_avatar_" + userId);
    }

    /**
     * @return the portrait downloaded for the user, or null
     */
    public static Bitmap getAvatarBitmap(Context context, String userId) {
        File file = getAvatarFile(context, userId);
        // decodeFile also yields null when the file exists but cannot be decoded.
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    public static void showRestartRegisterDialog(Activity activity, String message,
                                                 DialogInterface.OnClickListener restartListener) {
        SimpleDialogFragment dialog = new SimpleDialogFragment.AlertDialogFragmentBuilder(1)
                .setMessage(message).create();
        // The positive button runs restartListener. The cancel button has no listener and only
        // closes the dialog.
        dialog.setPositiveButton(R.string.passport_restart, restartListener);
        dialog.setNegativeButton(android.R.string.cancel, null);
        // Tagged "restart_register", and shown even after the activity saved its state.
        dialog.showAllowingStateLoss(activity.getFragmentManager(), "restart_register");
    }

    /**
     * An intent back to the screen of the action, in this app, with the current screen's extras.
     */
    public static Intent buildPreviousActivityIntent(Activity activity, Intent current, String action) {
        Intent intent = new Intent(action);
        // setPackage keeps the action from resolving to a screen in another app.
        intent.setPackage(activity.getPackageName());
        if (current != null && current.getExtras() != null) {
            intent.putExtras(current.getExtras());
        }
        // Removed after the extras are copied, so the register type chosen on the current screen
        // is never carried back.
        intent.removeExtra("register_type_index");
        return intent;
    }
}
