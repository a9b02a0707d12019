/*
 * Static registry of live BaseActivity instances that finishAll uses to finish every registered
 * activity at once; an entry stays until removeActivity is called.
 */
package com.norlalin.mimobile.noti.exit;

import com.norlalin.mimobile.noti.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class ActivityStack {

	private static List<BaseActivity> activities = new ArrayList<BaseActivity>();

	public static void finishAll() {
		for (BaseActivity activity : activities) {
			activity.finish();
		}
	}

	public static void addActivity(BaseActivity activity) {
		activities.add(activity);
	}

	public static void removeActivity(BaseActivity activity) {
		activities.remove(activity);
	}

}
