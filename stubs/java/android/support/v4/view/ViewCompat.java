// Stand-in for the support library's ViewCompat (android.support.v4, served by no registry):
// the called members, over the platform View methods.
package android.support.v4.view;

import android.view.View;

public class ViewCompat {

    public static void setFitsSystemWindows(View view, boolean fitSystemWindows) {
        view.setFitsSystemWindows(fitSystemWindows);
    }

    public static void requestApplyInsets(View view) {
        // Needs API 20, unlike the library.
        view.requestApplyInsets();
    }
}
