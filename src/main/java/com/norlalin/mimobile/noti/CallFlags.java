package com.norlalin.mimobile.noti;

/**
 * Static call state shared across the process; ProximityController reads and resets these flags.
 */
public class CallFlags {
	public static String callerName, callerNumber;
	public static int callState;
	public static boolean ringing;
	public static boolean useSpeaker = true;
	public static boolean sensorDisabled = false;
	public static boolean keepScreenOn = true;
	/** The SIM that CallJs picked for subscribing, read by MaddingActivity. */
	public static int simIndex;
	public static String simNumber;
	public static boolean isDefaultSim;
}
