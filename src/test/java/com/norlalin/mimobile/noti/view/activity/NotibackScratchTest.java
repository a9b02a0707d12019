package com.norlalin.mimobile.noti.view.activity;

import android.widget.ListView;
import com.norlalin.mimobile.noti.Phone;
import com.norlalin.mimobile.noti.R;
import com.norlalin.mimobile.noti.exit.UserNameManager;
import com.norlalin.mimobile.noti.model.sp.LinerLineSp;
import com.norlalin.mimobile.noti.model.sp.NumSp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NotibackScratchTest {
    @Test
    public void debug() {
        ShadowLog.stream = System.out;
        Phone.signIn("29801");
        Phone.subscribed("29801", "13000009801");
        NumSp.saveNum("13000009801");
        System.out.println("CALL " + Phone.call("13900000011", "13000009801", 4));
        MostActivity most = Robolectric.buildActivity(MostActivity.class).setup().get();
        ListView list = most.findViewById(R.id.lv_most);
        try { Phone.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2); } catch (AssertionError e) { System.out.println("TIMEOUT"); }
        System.out.println("LINER " + LinerLineSp.getLinerLine() + " now " + System.currentTimeMillis() + " rows " + new UserNameManager().loadUserNames().size()
          + " adapter " + (list.getAdapter() == null ? null : list.getAdapter().getCount()));
        System.out.println("SERVER " + Phone.send("https://api.example/yh/GetLostAndVoice", "id=29801&type=1&timestamp=0", null));
    }
}
