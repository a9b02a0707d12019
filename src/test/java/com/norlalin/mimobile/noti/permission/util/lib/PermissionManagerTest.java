/*
 * Puts the start screen and the record list into the state of one denied permission, then plays
 * the user's answer inside HelpActivity. answer takes the intent the screen started, builds
 * HelpActivity from it and checks that only the missing permission was requested. It then sets the
 * rationale flag and delivers the result. The tests check which toast each kind of refusal shows
 * and that the screen finishes. A grant instead lets the start screen go on to OpenUpActivity.
 */
package com.norlalin.mimobile.noti.permission.util.lib;

import static com.norlalin.mimobile.noti.Phone.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.norlalin.mimobile.noti.Phone;
import com.norlalin.mimobile.noti.model.sp.PerminssionSp;
import com.norlalin.mimobile.noti.view.activity.MostActivity;
import com.norlalin.mimobile.noti.view.activity.OpenUpActivity;
import com.norlalin.mimobile.noti.view.activity.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The screens' permission requests: a missing permission is asked through HelpActivity, and the answer comes back. */
@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {

    private static final int OK = PackageManager.PERMISSION_GRANTED;
    private static final int NO = PackageManager.PERMISSION_DENIED;

    /** HelpActivity asks for the missing permission; the user answers, with the system's rationale flag. */
    private static void answer(Activity screen, String missing, boolean rationale, int result) {
        // Taking the screen's next started intent both gets the HelpActivity request and removes
        // it from the queue, so the later check of started activities sees only what follows the
        // answer.
        Intent ask = shadowOf(screen).getNextStartedActivity();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, ask).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(help).getLastRequestedPermission();
        shadowOf(help).getNextStartedActivity(); // the system's permission dialog
        assertArrayEquals(new String[]{missing}, request.requestedPermissions);
        // The flag is set before the result is delivered. The true and false cases below lead to
        // different toasts, so the handling of a refusal depends on this flag.
        shadowOf(help.getPackageManager()).setShouldShowRequestPermissionRationale(missing, rationale);
        help.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
        assertTrue(help.isFinishing());
    }

    private static StartActivity start() {
        // The same value is stored before each of the three builds below, so each StartActivity
        // starts from the same stored flag.
        PerminssionSp.savefirstHave(false);
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    @Test
    public void startGoesOnWhenGrantedAndClosesWhenRefused() {
        Phone.signIn("21401");
        // signIn grants CALL_PHONE along with the others, so it is denied again here to be the
        // missing permission.
        shadowOf(app()).denyPermissions(Manifest.permission.CALL_PHONE);
        StartActivity start = start();
        answer(start, Manifest.permission.CALL_PHONE, false, OK);
        Intent[] next = new Intent[1];
        // The next screen is started off the main thread's current step, so the looper is pumped
        // until some activity start shows up on the application.
        Phone.waitFor(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        assertEquals(OpenUpActivity.class.getName(), next[0].getComponent().getClassName());

        start = start();
        answer(start, Manifest.permission.CALL_PHONE, true, NO);
        assertEquals("没有读取账号权限，无法进入，请到系统设置中设置", ShadowToast.getTextOfLatestToast());
        assertTrue(start.isFinishing());
        start = start();
        answer(start, Manifest.permission.CALL_PHONE, false, NO); // refused for good
        assertEquals("权限申请失败或权限未开启,请到设置开启权限", ShadowToast.getTextOfLatestToast());
        assertTrue(start.isFinishing());
    }

    @Test
    public void listClosesWhenRefused() {
        Phone.subscriber("21402", "13000003402");
        // subscriber grants READ_CONTACTS through signIn, so it is denied here to make the list
        // ask for it.
        shadowOf(app()).denyPermissions(Manifest.permission.READ_CONTACTS);
        MostActivity most = Robolectric.buildActivity(MostActivity.class).setup().get();
        answer(most, Manifest.permission.READ_CONTACTS, true, NO);
        assertEquals("权限申请失败或权限未开启,请到设置开启权限", ShadowToast.getTextOfLatestToast());
        assertTrue(most.isFinishing()); // the whole app closes

        // The earlier MostActivity has finished, so each answer needs a newly built screen.
        most = Robolectric.buildActivity(MostActivity.class).setup().get();
        answer(most, Manifest.permission.READ_CONTACTS, false, NO); // refused for good
        assertEquals("没有系统权限，无法进入，请到系统设置中设置", ShadowToast.getTextOfLatestToast());
        assertTrue(most.isFinishing());
    }
}
