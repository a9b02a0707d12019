/*
 * Checks the record store the app reads through UserNameManager and LinerLineSp, using rows saved
 * straight into the xUtils database so the test controls every field. Before each test the account
 * ME is signed in and NUM is stored as the own number. The manager's queries then see only rows
 * that match both, and a row's isDownload decides whether it is listed. Deleting a row that has a
 * savepath also removes that file.
 */
package com.norlalin.mimobile.noti.exit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.norlalin.mimobile.noti.MiRoamApp;
import com.norlalin.mimobile.noti.account.XiaomiAccount;
import com.norlalin.mimobile.noti.model.sp.LinerLineSp;
import com.norlalin.mimobile.noti.model.sp.NumSp;
import com.norlalin.mimobile.noti.model.task.UserName;
import com.norlalin.mimobile.noti.model.task.UserNameDaoConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xutils.x;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The local stores: the record database behind UserNameManager and LinerLineSp. */
@RunWith(RobolectricTestRunner.class)
public class StoresTest {

    private static final String ME = "1001";
    private static final String NUM = "13800000000";

    /**
     * The account object is a process singleton, so clearAccountInfo is needed here; without it
     * the previous test's account would still answer and ME would not be the current user.
     */
    @Before
    public void signIn() {
        shadowOf(AccountManager.get(MiRoamApp.getAppContext())).addAccount(new Account(ME, "com.xiaomi"));
        XiaomiAccount.getInstance().clearAccountInfo();
        NumSp.saveNum(NUM);
    }

    /**
     * msg_type follows savepath: 1 for a row with no file, 2 for a row with a voice file. Rows are
     * saved directly, so their times are exactly the values passed in.
     */
    private static UserName row(String miId, String called, String caller, long time, int isDownload, String savepath)
            throws Exception {
        UserName u = new UserName();
        u.setMiId(miId);
        u.setCalled(called);
        u.setCaller(caller);
        u.setTime(time);
        u.setIsDownload(isDownload);
        u.setMsg_type(savepath == null ? 1 : 2);
        u.setSavepath(savepath);
        x.getDb(UserNameDaoConfig.getUserNameConfig()).save(u);
        return u;
    }

    private static List<Long> times(List<UserName> rows) {
        List<Long> t = new ArrayList<>();
        for (UserName u : rows) t.add(u.getTime());
        return t;
    }

    @Test
    public void recordsOfThisUserAndNumberLoadNewestFirstAndDeleteWithTheirFiles() throws Exception {
        File voice = File.createTempFile("voice", ".amr");
        // The rows go in with times 1, 3, 2, out of time order, so the newest-first order asserted
        // below comes from the query, not from insertion order.
        row(ME, NUM, "10086", 1, 2, null);
        UserName voiceRow = row(ME, NUM, "10010", 3, 2, voice.getPath());
        row(ME, NUM, "10086", 2, 0, null);
        row(ME, NUM, "10086", 9, 1, null);          // download pending: not listed yet
        row(ME, "13900000000", "10086", 5, 2, null); // another own number
        row("2002", NUM, "10086", 7, 2, null);       // another account

        UserNameManager manager = new UserNameManager();
        // Only the ME/NUM rows with isDownload 2 or 0 count (times 1, 3, 2), giving 3, 2, 1; time
        // 9 is pending, time 5 has another own number and time 7 another account.
        assertEquals(List.of(3L, 2L, 1L), times(manager.loadUserNames()));
        // For caller 10086 this leaves times 2 and 1; the time-3 row is from 10010 and the time-9
        // row is still pending.
        assertEquals(List.of(2L, 1L), times(manager.loadUserNamesByCaller("10086")));
        assertFalse(manager.loadUserNames().get(0).getRead());

        voiceRow.setRead(true); // the adapters mark a played message this way
        x.getDb(UserNameDaoConfig.getUserNameConfig()).update(voiceRow, "read");
        assertTrue(manager.loadUserNames().get(0).getRead());

        LinerLineSp.savelinerLine();
        assertEquals(9L, LinerLineSp.getLinerLine()); // the newest stored time of the account, pending rows too

        // This deletes the time-3 row and its temp file, so only times 2 and 1 are left.
        manager.deleteUserNames(manager.loadUserNamesByCaller("10010"));
        assertFalse(voice.exists());
        assertEquals(List.of(2L, 1L), times(manager.loadUserNames()));

        // This clears only the current own number's rows: after switching to 13900000000, the
        // time-5 row is still there.
        manager.deleteCalledUserNames();
        assertTrue(manager.loadUserNames().isEmpty());
        NumSp.saveNum("13900000000");
        assertEquals(List.of(5L), times(manager.loadUserNames()));
    }
}
