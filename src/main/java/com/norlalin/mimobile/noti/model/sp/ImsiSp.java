package com.norlalin.mimobile.noti.model.sp;

import com.norlalin.mimobile.noti.MiRoamApp;
import com.norlalin.mimobile.noti.utils.PreferenceUtils;

/**
 * Each getter returns its default when the key has never been saved: "" for the IMSI, and true for
 * both first-run flags.
 */
public class ImsiSp {
	public static String getImsi(){
		// The cast assumes PreferenceUtils returns the same type as the default that is passed in.
		return (String) PreferenceUtils.getPreference(MiRoamApp.mContextGlobal, "setting", "imsi", "");
	}
	
	public static void saveImsi(String imsi){
		PreferenceUtils.putPreference(MiRoamApp.mContextGlobal, "setting", "imsi", imsi);
	}

	public static Boolean getisFirst(){
		return (Boolean) PreferenceUtils.getPreference(MiRoamApp.mContextGlobal, "setting", "isfirst", true);
	}
	
	public static void saveisFirst(Boolean b){
		PreferenceUtils.putPreference(MiRoamApp.mContextGlobal, "setting", "isfirst", b);
	}

	public static Boolean getShowFirst(){
		return (Boolean) PreferenceUtils.getPreference(MiRoamApp.mContextGlobal, "setting", "isShowFirst", true);
	}
	
	public static void saveisShowFirst(Boolean b){
		PreferenceUtils.putPreference(MiRoamApp.mContextGlobal, "setting", "isShowFirst", b);
	}

}
