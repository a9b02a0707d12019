/*
 * Static get and save pairs for two strings in the shared "setting" preference file: a number and
 * a call-forward number.
 */
package com.norlalin.mimobile.noti.model.sp;

import com.norlalin.mimobile.noti.MiRoamApp;
import com.norlalin.mimobile.noti.utils.PreferenceUtils;

public class NumSp {
	/**
	 * Returns an empty string until saveNum has stored a value.
	 */
	public static String getNum(){
		return PreferenceUtils.getPreference(MiRoamApp.mContextGlobal, "setting", "num", "");
	}
	
	public static void saveNum(String num){
		PreferenceUtils.putPreference(MiRoamApp.mContextGlobal, "setting", "num", num);
	}

	/**
	 * Returns an empty string until saveCallForwardNum has stored a value.
	 */
	public static String getCallForwardNum(){
		return PreferenceUtils.getPreference(MiRoamApp.mContextGlobal, "setting", "callForwardNum", "");
	}
	
	public static void saveCallForwardNum(String num){
		PreferenceUtils.putPreference(MiRoamApp.mContextGlobal, "setting", "callForwardNum", num);
	}



}
