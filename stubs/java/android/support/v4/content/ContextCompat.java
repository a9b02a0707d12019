// Stand-in for the support library's ContextCompat (android.support.v4, served by no registry):
// the called member, over Context.checkSelfPermission.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        // Needs API 23, unlike the library.
        return context.checkSelfPermission(permission);
    }
}
