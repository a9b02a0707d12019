/*
 * Keeps the application object in a static field and runs one-time library setup from initMiRoam.
 * getAppContext throws until initMiRoam has stored a non-null context, so initMiRoam must run
 * before any code that needs the context.
 */
package com.norlalin.mimobile.noti;

import android.app.Application;

import com.umeng.analytics.MobclickAgent;
import com.norlalin.mimobile.noti.exit.NotiInitializer;

public class MiRoamApp {
	public static Application mContextGlobal;

	public static int mTitleLayoutID;

	public static Application getAppContext() {
		if (mContextGlobal == null)
			throw new IllegalStateException("No MiRoamApp here!");
		return mContextGlobal;
	}

	public static void initMiRoam(Application context) {
		// Stored before the setup steps so that getAppContext returns instead of throwing for the
		// rest of this sequence.
		mContextGlobal = context;
		initXutils(mContextGlobal);
		mTitleLayoutID = initTitleBar();
		initOthers();
		initumeng(mContextGlobal);
		NotiInitializer.getInstance().init(mContextGlobal);
	}

	private static int initTitleBar() {
		return R.layout.titlebar;
	}

	private static void initOthers() {
	}

	private static void initXutils(Application context) {
		org.xutils.x.Ext.init(context);
		org.xutils.x.Ext.setDebug(isDebug());
	}	
	private static void initumeng(Application context) {
		MobclickAgent.setScenarioType(context, MobclickAgent.EScenarioType.E_UM_NORMAL);
	}

	private static boolean isDebug() {
		return false;
	}



}
