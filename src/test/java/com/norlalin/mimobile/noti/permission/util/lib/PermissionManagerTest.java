package com.norlalin.mimobile.noti.permission.util.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.norlalin.mimobile.noti.permission.util.lib.a.PermissionRequestCallback;
import com.norlalin.mimobile.noti.permission.util.lib.callback.PermissionCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** PermissionManager: granted at once, or asked through HelpActivity with its three outcomes. */
@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {

    private static final String CALL = Manifest.permission.CALL_PHONE;
    private static final String CONTACTS = Manifest.permission.READ_CONTACTS;

    private final StringBuilder log = new StringBuilder();

    private final PermissionRequestCallback requestCallback = new PermissionRequestCallback() {
        public void onStart() { log.append("start;"); }
        public void onRequest(String... p) { log.append("request ").append(p.length).append(';'); }
        public void onDenied(String... p) { log.append("denied ").append(p.length).append(';'); }
        public void onRationale(String... p) { log.append("rationale ").append(p.length).append(';'); }
    };

    private final PermissionCallback permissionCallback = new PermissionCallback() {
        public void onGranted() { log.append("granted;"); }
        public void onDenied(String... p) { log.append("denied;"); }
        public void onNeverAskAgain(String... p) { log.append("never;"); }
        public void onFailed(String... p) { log.append("failed;"); }
    };

    /** The asking screen gets the missing permissions, asks for them, hands the answer on and closes. */
    private void answer(Activity screen, int... results) {
        Intent ask = shadowOf(screen).getNextStartedActivity();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, ask).setup().get();
        String[] asked = shadowOf(help).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{CALL, CONTACTS}, asked);
        help.onRequestPermissionsResult(shadowOf(help).getLastRequestedPermission().requestCode, asked, results);
        assertTrue(help.isFinishing());
    }

    @Test
    public void grantedPermissionsStartAtOnce() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CALL, CONTACTS);
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionManager.getInstance().request(screen, new String[]{CALL, CONTACTS}, requestCallback);
        PermissionManager.getInstance().request(screen, new String[]{CALL, CONTACTS}, permissionCallback);
        assertEquals("start;granted;", log.toString());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void missingPermissionsAreAskedAndTheAnswerComesBack() {
        int ok = PackageManager.PERMISSION_GRANTED;
        int no = PackageManager.PERMISSION_DENIED;
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

        PermissionManager.getInstance().request(screen, new String[]{CALL, CONTACTS}, requestCallback);
        answer(screen, ok, ok);
        PermissionManager.getInstance().request(screen, new String[]{CALL, CONTACTS}, requestCallback);
        answer(screen, ok, no); // denied for good: the system shows no rationale any more
        assertEquals("request 2;start;request 2;rationale 1;", log.toString());

        log.setLength(0);
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(CONTACTS, true);
        PermissionManager.getInstance().request(screen, new String[]{CALL, CONTACTS}, requestCallback);
        answer(screen, ok, no);
        PermissionManager.getInstance().request(screen, new String[]{CALL, CONTACTS}, permissionCallback);
        answer(screen, ok, no);
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(CONTACTS, false);
        PermissionManager.getInstance().request(screen, new String[]{CALL, CONTACTS}, permissionCallback);
        answer(screen, no, no);
        assertEquals("request 2;denied 1;denied;failed;never;", log.toString());
    }
}
