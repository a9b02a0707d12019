package com.xiaomi.sdk.request;

import java.util.Map;

/**
 * Results of passport pages the client follows itself.
 */
public class PassportResults {
    /**
     * What a followed page ended with: its parameters (query of the last URL and the reply's fields).
     */
    public static class ErrorInfo {
        private final Map<String, String> params;

        /**
         * The map is kept and returned as given, so later changes to it show through.
         */
        public ErrorInfo(Map<String, String> params) {
            this.params = params;
        }

        public Map<String, String> getParams() {
            return params;
        }
    }
}
