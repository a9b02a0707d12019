/*
 * Wraps the platform alert dialog with a builder that creates the dialog up front and applies each
 * setting to it directly, so create and show both hand back that same instance.
 */
package com.xiaomi.passport.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * The account screens' alert: the platform dialog with a title, a message, one button and an
 * optional view.
 */
public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        /**
         * Created in the Builder constructor. Every setter changes this one object, so calling
         * create twice gives the same dialog.
         */
        private final AlertDialog mDialog;

        public Builder(Context context) {
            mDialog = new AlertDialog(context);
        }

        public Builder setTitle(int titleId) {
            mDialog.setTitle(titleId);
            return this;
        }

        public Builder setMessage(int messageId) {
            // Resolved through the dialog's own context; getText keeps any styling in the string.
            return setMessage(mDialog.getContext().getText(messageId));
        }

        public Builder setMessage(CharSequence message) {
            mDialog.setMessage(message);
            return this;
        }

        public Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
            // Only the neutral slot is offered, with its text read from the dialog's context.
            mDialog.setButton(BUTTON_NEUTRAL, mDialog.getContext().getText(textId), listener);
            return this;
        }

        public Builder setView(View view) {
            mDialog.setView(view);
            return this;
        }

        public AlertDialog create() {
            return mDialog;
        }

        public AlertDialog show() {
            // Shows the dialog and returns the same instance that create would.
            mDialog.show();
            return mDialog;
        }
    }
}
