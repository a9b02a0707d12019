package com.norlalin.mimobile.noti.model.sp;

import com.norlalin.mimobile.noti.MiRoamApp;
import com.norlalin.mimobile.noti.account.XiaomiAccount;
import com.norlalin.mimobile.noti.model.task.UserName;
import com.norlalin.mimobile.noti.model.task.UserNameDaoConfig;
import com.norlalin.mimobile.noti.utils.PreferenceUtils;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.x;

/**
 * Keeps the time of the current account's newest UserName record in its own "linerLine" preference
 * file.
 */
public class LinerLineSp {
	public static long getLinerLine(){
		// Returns 0 when nothing has been saved. The default must be a long literal, 0L, for the
		// value to be read as a long.
		return PreferenceUtils.getPreference(MiRoamApp.mContextGlobal, "linerLine", "linerLine", 0L);
	}
	
	/**
	 * 保存当前账号最新一条记录的时间
	 */
	public static void savelinerLine(){
		long newestTime=0L;
		try {
			DbManager db = x.getDb(UserNameDaoConfig.getUserNameConfig());
			// orderBy("time", true) is treated as descending here, so findFirst gives the newest
			// record.
			UserName name = db.selector(UserName.class).where("miId", "=", XiaomiAccount.getInstance().getUserIdBlocking()).orderBy("time", true).findFirst();
			if (name != null) {
				newestTime = name.getTime();
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		// If there is no record or the query fails, 0 is written, which overwrites any earlier
		// value.
		PreferenceUtils.putPreference(MiRoamApp.mContextGlobal, "linerLine", "linerLine",newestTime);
	}

}
