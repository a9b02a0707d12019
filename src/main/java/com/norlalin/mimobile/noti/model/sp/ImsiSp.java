/*
 * Static accessors for values in the "setting" preference file, read through PreferenceUtils with
 * the app-wide MiRoamApp context: a saved IMSI string and two first-run flags.
 */
package com.norlalin.mimobile.noti.model.sp;

import com.norlalin.mimobile.noti.MiRoamApp;
import com.norlalin.mimobile.noti.utils.PreferenceUtils;

public class ImsiSp {
	public static String getImsi(){
		// PreferenceUtils returns the stored value as the type of the default that is passed in.
		return PreferenceUtils.getPreference(MiRoamApp.mContextGlobal, "setting", "imsi", "");
	}
	
	public static void saveImsi(String imsi){
		PreferenceUtils.putPreference(MiRoamApp.mContextGlobal, "setting", "imsi", imsi);
	}

	/**
	 * Defaults to true, so a fresh install reads as first run until saveisFirst(false) is stored.
	 */
	public static Boolean getisFirst(){
		return PreferenceUtils.getPreference(MiRoamApp.mContextGlobal, "setting", "isfirst", true);
	}
	
	public static void saveisFirst(Boolean b){
		PreferenceUtils.putPreference(MiRoamApp.mContextGlobal, "setting", "isfirst", b);
	}

	/**
	 * Uses its own key, isShowFirst, independent of the isfirst flag above.
	 */
	public static Boolean getShowFirst(){
		return PreferenceUtils.getPreference(MiRoamApp.mContextGlobal, "setting", "isShowFirst", true);
	}
	
	public static void saveisShowFirst(Boolean b){
		PreferenceUtils.putPreference(MiRoamApp.mContextGlobal, "setting", "isShowFirst", b);
	}

}
