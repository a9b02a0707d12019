/*
 * Dialog fragment whose type, title, message and cancelable flag are built into its arguments by
 * AlertDialogFragmentBuilder, while button texts, button listeners and a dismiss listener are set
 * on the instance before it is shown. onCreateDialog reads the arguments: type 2 gives an
 * indeterminate progress dialog, any other type an alert with only the buttons given a non-zero
 * text id. Button and dismiss settings live only in fields, not in the arguments.
 */
package com.xiaomi.passport.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * An alert (type 1) or a progress dialog (type 2) with a title, a message and up to two buttons.
 */
public class SimpleDialogFragment extends DialogFragment {
    private static final String ARG_TYPE = "type";
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_CANCELABLE = "cancelable";

    private int mPositiveText;
    private DialogInterface.OnClickListener mPositiveListener;
    private int mNegativeText;
    private DialogInterface.OnClickListener mNegativeListener;
    private DialogInterface.OnDismissListener mOnDismissListener;

    public static class AlertDialogFragmentBuilder {
        /**
         * create() hands this bundle itself to the fragment as its arguments.
         */
        private final Bundle mArgs = new Bundle();

        public AlertDialogFragmentBuilder(int type) {
            mArgs.putInt(ARG_TYPE, type);
            // A new builder is cancelable until setCancelable(false) is called.
            mArgs.putBoolean(ARG_CANCELABLE, true);
        }

        public AlertDialogFragmentBuilder setTitle(String title) {
            mArgs.putString(ARG_TITLE, title);
            return this;
        }

        public AlertDialogFragmentBuilder setMessage(String message) {
            mArgs.putString(ARG_MESSAGE, message);
            return this;
        }

        public AlertDialogFragmentBuilder setCancelable(boolean cancelable) {
            mArgs.putBoolean(ARG_CANCELABLE, cancelable);
            return this;
        }

        public SimpleDialogFragment create() {
            SimpleDialogFragment fragment = new SimpleDialogFragment();
            fragment.setArguments(mArgs);
            // DialogFragment applies this flag to the dialog it shows, so back presses and outside
            // taps follow it.
            fragment.setCancelable(mArgs.getBoolean(ARG_CANCELABLE));
            return fragment;
        }
    }

    /**
     * A text id of 0 means no button, which onCreateDialog skips; it takes effect only if set
     * before the dialog is created, and the progress dialog ignores it.
     */
    public void setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        mPositiveText = textId;
        mPositiveListener = listener;
    }

    public void setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        mNegativeText = textId;
        mNegativeListener = listener;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    /**
     * Unlike show(), the commit goes through even after the activity's state was saved, at the
     * cost of the transaction being lost if that state is later restored.
     */
    public void showAllowingStateLoss(FragmentManager fm, String tag) {
        fm.beginTransaction().add(this, tag).commitAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Only type 2 makes the progress dialog; type 1 and every other value fall through to the
        // alert.
        if (args.getInt(ARG_TYPE) == 2) {
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setTitle(args.getString(ARG_TITLE));
            dialog.setMessage(args.getString(ARG_MESSAGE));
            dialog.setIndeterminate(true);
            return dialog;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(args.getString(ARG_TITLE))
                .setMessage(args.getString(ARG_MESSAGE));
        // Each button appears only for a non-zero text id, so an alert given neither has no
        // buttons.
        if (mPositiveText != 0) {
            builder.setPositiveButton(mPositiveText, mPositiveListener);
        }
        if (mNegativeText != 0) {
            builder.setNegativeButton(mNegativeText, mNegativeListener);
        }
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // DialogFragment's own dismiss handling runs first; the optional listener is told after
        // it.
        super.onDismiss(dialog);
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(dialog);
        }
    }
}
