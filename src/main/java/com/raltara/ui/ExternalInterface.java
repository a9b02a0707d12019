package com.raltara.ui;

/**
 * The host's hook: opens the page where the Wi-Fi manager app is downloaded.
 */
public interface ExternalInterface {
    /**
     * Takes no arguments, so the implementation alone decides which page opens.
     */
    void startExternalActivity();
}
