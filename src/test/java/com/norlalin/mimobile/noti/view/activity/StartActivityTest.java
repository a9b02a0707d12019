/*
 * Covers the first-run agreement page of StartActivity: the OK button stays inert until the box is
 * ticked, and only then hides the agreement, clears the first-run flag and starts the permission
 * helper. The links open MainActivity pages chosen by a "where" extra, and the back button
 * finishes the screen.
 */
package com.norlalin.mimobile.noti.view.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.norlalin.mimobile.noti.R;
import com.norlalin.mimobile.noti.model.sp.PerminssionSp;
import com.norlalin.mimobile.noti.permission.util.lib.HelpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J1: the first-run agreement page of the launcher screen. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void okNeedsTheTickThenLeavesTheAgreementAndAsksForPermissions() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Holds the agreement panel and the panel behind it, so their visibility can be compared
        // before and after OK.
        View agreement = start.findViewById(R.id.rl_starthave_start);
        View open = start.findViewById(R.id.rl_open_start);
        TextView ok = start.findViewById(R.id.ok_first);
        assertEquals(View.VISIBLE, agreement.getVisibility());
        assertEquals(View.GONE, open.getVisibility());

        // Unticking greys the OK text, and the next OK click must leave the agreement showing and
        // the first-run flag still true.
        start.findViewById(R.id.cb_first).performClick(); // the box starts ticked
        assertEquals(Color.parseColor("#edeff0"), ok.getCurrentTextColor());
        ok.performClick();
        assertEquals(View.VISIBLE, agreement.getVisibility());
        assertTrue(PerminssionSp.getfirstHave());

        start.findViewById(R.id.cb_first).performClick();
        // Re-ticking turns the OK text blue, and this time OK takes effect.
        assertEquals(Color.parseColor("#6ec4ff"), ok.getCurrentTextColor());
        ok.performClick();
        // The first-run flag is cleared only on the ticked OK, so the agreement is shown again on
        // each start until the user accepts.
        assertFalse(PerminssionSp.getfirstHave());
        assertEquals(View.GONE, agreement.getVisibility());
        assertEquals(View.VISIBLE, open.getVisibility());
        Intent help = shadowOf(start).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        // The helper gets exactly these six permissions, in this order, as the "permissions"
        // string array.
        assertArrayEquals(new String[]{Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS},
                help.getStringArrayExtra("permissions"));
    }

    @Test
    public void agreementLinksOpenTheirPagesAndBackCloses() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.findViewById(R.id.agreement_user).performClick();
        Intent user = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), user.getComponent().getClassName());
        // The user-agreement link asks MainActivity for page 6 and the network link asks for page
        // 7. The default of 0 would show that the extra is missing.
        assertEquals(6, user.getIntExtra("where", 0));
        start.findViewById(R.id.agreement_insetnet).performClick();
        assertEquals(7, shadowOf(start).getNextStartedActivity().getIntExtra("where", 0));
        start.findViewById(R.id.back_first).performClick();
        // Back finishes the launcher screen.
        assertTrue(start.isFinishing());
    }
}
