/*
 * A screen that implements CaptchaInterface owns this controller. triggerNewCaptchaTask opens the
 * dialog and starts a DownloadCaptchaTask on the shared passport executor; its result fills the
 * image and the ick. Pressing OK records the typed code and calls tryCaptcha with both values. The
 * getters and shouldForceNewCaptcha let the owner read that state later and choose between
 * retrying and showing a fresh captcha. Of the interface, this class calls only tryCaptcha.
 */
package com.xiaomi.passport.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.xiaomi.passport.R;
import com.xiaomi.passport.api.PassportApi;
import com.xiaomi.passport.task.DownloadCaptchaTask;
import com.xiaomi.passport.utils.XiaomiPassportExecutor;

/**
 * The captcha a registration asks for: a dialog with the image and a field; OK retries the
 * registration with the code and the image's ick.
 */
public class CaptchaDialogController {

    public interface CaptchaInterface {
        void onCaptchaFinished();

        void onCaptchaRequired();

        void tryCaptcha(String ick, String captCode);
    }

    private final Activity mActivity;
    private final CaptchaInterface mCaptchaInterface;
    /**
     * Null when no dialog is open; dismiss sets it back to null.
     */
    private AlertDialog mDialog;
    /**
     * Key that comes with the current image. It is null until the download succeeds and stays null
     * if the download returns no result.
     */
    private String mIck;
    private String mCaptchaCode;

    public CaptchaDialogController(Activity activity, CaptchaInterface captchaInterface) {
        mActivity = activity;
        mCaptchaInterface = captchaInterface;
    }

    public void triggerNewCaptchaTask() {
        // Closes any earlier dialog and clears the old ick and code, so a stale key never goes out
        // with a new image.
        dismiss();
        mIck = null;
        mCaptchaCode = null;
        View view = LayoutInflater.from(mActivity).inflate(R.layout.passport_captcha_dialog, null);
        final ImageView imageView = (ImageView) view.findViewById(R.id.et_captcha_image);
        final EditText codeView = (EditText) view.findViewById(R.id.et_captcha_code);
        mDialog = new AlertDialog.Builder(mActivity).setTitle(R.string.passport_input_captcha_hint).setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Read when OK is pressed. If the image has not arrived yet, tryCaptcha
                        // receives a null ick.
                        mCaptchaCode = codeView.getText().toString();
                        mCaptchaInterface.tryCaptcha(mIck, mCaptchaCode);
                    }
                }).setNegativeButton(android.R.string.cancel, null).create();
        mDialog.show();
        new DownloadCaptchaTask.Builder().setCaptchaUrlPath(PassportApi.REGISTER_ICODE_URL)
                .setOnPostExecuteRunnable(new DownloadCaptchaTask.OnPostExecuteRunnable() {
                    @Override
                    public void run(Pair<Bitmap, String> result) {
                        if (result != null) {
                            imageView.setImageBitmap(result.first);
                            mIck = result.second;
                        }
                    }
                }).build().executeOnExecutor(XiaomiPassportExecutor.getSingleton());
    }

    /**
     * A captcha was shown but no code was typed for it.
     */
    public boolean shouldForceNewCaptcha() {
        // Example: the image has loaded (ick set) and OK was pressed with an empty field, so this
        // gives true. Before the image loads the ick is null, so it gives false.
        return mIck != null && TextUtils.isEmpty(mCaptchaCode);
    }

    public String getIck() {
        return mIck;
    }

    public String getCaptchaCode() {
        return mCaptchaCode;
    }

    public void dismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog = null;
    }
}
