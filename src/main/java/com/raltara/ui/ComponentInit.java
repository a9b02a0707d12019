package com.raltara.ui;

import com.raltara.ui.view.dialog.DialogFactory;

/**
 * Sets up the screen's parts once TMSDKContext has the application context.
 */
public class ComponentInit {
    /**
     * Call before any dialog is built; its only step is DialogFactory.init.
     */
    public static void init() {
        // DialogFactory needs its default styles before setDialogStyle and startDialog.
        DialogFactory.init();
    }
}
