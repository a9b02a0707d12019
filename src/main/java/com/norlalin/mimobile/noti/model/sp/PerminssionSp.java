/*
 * Static get and save pairs for boolean flags in the same "setting" file used by ImsiSp and NumSp,
 * so keys here must not collide with theirs. Most flags default to false.
 */
package com.norlalin.mimobile.noti.model.sp;

import com.norlalin.mimobile.noti.MiRoamApp;
import com.norlalin.mimobile.noti.utils.PreferenceUtils;

public class PerminssionSp {
	public static boolean getMiIdPermission(){
		return PreferenceUtils.getPreference(MiRoamApp.mContextGlobal, "setting", "isHaveMiId", false);
	}
	
	public static void saveMiIdPermission(boolean miIdPermission){
		PreferenceUtils.putPreference(MiRoamApp.mContextGlobal, "setting", "isHaveMiId", miIdPermission);
	}

	/**
	 * The stored key is "isLouHua", not a name derived from the method; renaming it would stop
	 * already saved values from being read.
	 */
	public static boolean getChannelStatePermission(){
		return PreferenceUtils.getPreference(MiRoamApp.mContextGlobal, "setting", "isLouHua", false);
	}
	
	public static void saveChannelStatePermission(boolean channelStatePermission){
		PreferenceUtils.putPreference(MiRoamApp.mContextGlobal, "setting", "isLouHua", channelStatePermission);
	}

	
	public static boolean getCallStatePermission(){
		return PreferenceUtils.getPreference(MiRoamApp.mContextGlobal, "setting", "isCallState", false);
	}
	
	public static void saveCallStatePermission(boolean callStatePermission){
		PreferenceUtils.putPreference(MiRoamApp.mContextGlobal, "setting", "isCallState", callStatePermission);

	}

	/**
	 * The save and get method names are spelled differently, but both use the key "change", so
	 * they write and read the same flag.
	 */
	public static void saveChamgeCallStatePermission(boolean chamgeCallStatePermission){
		PreferenceUtils.putPreference(MiRoamApp.mContextGlobal, "setting", "change", chamgeCallStatePermission);
	}
	
	public static boolean getChangeCallStatePermission(){
		return PreferenceUtils.getPreference(MiRoamApp.mContextGlobal, "setting", "change", false);
	}

	public static void savefirstHave(boolean have){
		PreferenceUtils.putPreference(MiRoamApp.mContextGlobal, "setting", "firstHave", have);
	}
	
	/**
	 * Unlike the other flags here, this one defaults to true until savefirstHave(false) is stored.
	 */
	public static boolean getfirstHave(){
		return PreferenceUtils.getPreference(MiRoamApp.mContextGlobal, "setting", "firstHave", true);
	}
	
	public static void saveChamgeNobody(boolean nobody){
		PreferenceUtils.putPreference(MiRoamApp.mContextGlobal, "setting", "nobody", nobody);
	}
	
	public static boolean getChangeNobody(){
		return PreferenceUtils.getPreference(MiRoamApp.mContextGlobal, "setting", "nobody", false);
	}
	
	/**
	 * Read from and written to the key "isUser".
	 */
	public static boolean getPermission(){
		return PreferenceUtils.getPreference(MiRoamApp.mContextGlobal, "setting", "isUser", false);
	}
	
	public static void savePermission(boolean permission){
		PreferenceUtils.putPreference(MiRoamApp.mContextGlobal, "setting", "isUser", permission);
		
	}

}
