package com.raltara.ui.view.dialog;

/**
 * A dialog's answer: the password dialog gives [password], the message dialogs [context]; the
 * negative answer gives null.
 */
public interface IDialog {
    void onPositive(Object[] param);

    /**
     * Called for the negative answer, and param is then null, so it must not be indexed.
     */
    void onNagtive(Object[] param);
}
