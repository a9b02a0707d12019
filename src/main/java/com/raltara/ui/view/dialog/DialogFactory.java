/*
 * Holds a static table of five dialog styles and shows the WiFi dialogs built from them. init must
 * run first to fill the table with a theme, a layout and a view-name map for each type. After
 * that, setDialogStyle can override parts of a style, and registerContext supplies the Context
 * that dialogs are built on. startDialog dispatches on the type constant to a show method. That
 * method builds a PasswordDialog, ActiveAndNewDialog or SpeedDialog, registers the listener, fills
 * text from string resources, shows the dialog and then applies its window attributes. Only the
 * password path returns the dialog it built.
 */
package com.raltara.ui.view.dialog;

import android.content.Context;

import com.raltara.ui.ResManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import calvilia.AppInstallState;
import calvilia.WifiReporter;

public class DialogFactory {
	/**
	 * The type constants are also indices into the styles array, so they must stay within 0 to 4.
	 */
	public final static int TYPE_PASSWORD = 0;

	public final static int TYPE_SPEED = 1;

	public final static int TYPE_QUALITY = 2;

	public final static int TYPE_DISCONNECT = 3;

	public final static int TYPE_DISCONNECT_FAIL = 4;

	/**
	 * These are keys of DialogStyle.nameMap. Each role maps to a view id name that is resolved
	 * through ResManager.id.
	 */
	public final static String CMP_TITLE = "cmp_title";

	public final static String CMP_MESSAGE = "cmp_message";

	public final static String CMP_OK = "cmp_ok";

	public final static String CMP_CANCEL = "cmp_cancel";

	public final static String CMP_CLOSE = "cmp_close";

	public final static String CMP_PASSWORD_INPUT = "cmp_password_input";

	/**
	 * These are keys of DialogStyle.attrMap, read by WifiDialog.enableAttributes: gravity as an
	 * Integer, and layout params as a WindowManager.LayoutParams.
	 */
	public final static String ATTR_GRAVITY = "attr_gravity";

	public final static String ATTR_LAYOUT_PARAMS = "attr_layout_params";

	// default values
	private static DialogStyle[] styles = new DialogStyle[5];

	/**
	 * Held weakly so the factory does not keep an Activity alive; once it is collected, most show
	 * methods build and show no dialog.
	 */
	private static WeakReference<Context> contextRef;

	private DialogFactory() {
	}

	/**
	 * Creates a fresh DialogStyle in every slot, so calling it again discards earlier
	 * setDialogStyle overrides. All five slots share one theme. Only the password style has an
	 * extra layout and a password input name. The other four share the same message layout and
	 * view names. setDialogStyle and every show method dereference these entries, so this must run
	 * before them.
	 */
	public static void init() {
		// password dialog style
		styles[TYPE_PASSWORD] = new DialogStyle();
		styles[TYPE_PASSWORD].typeId = TYPE_PASSWORD;
		styles[TYPE_PASSWORD].sytleId = ResManager.style("tmsdk_wifi_wifiDialog");
		styles[TYPE_PASSWORD].layoutId = ResManager
				.layout("wifi_sdk_dialog_input");
		// PasswordDialog switches to this layout when the input reaches 8 characters.
		styles[TYPE_PASSWORD].extraLayoutId = ResManager
				.layout("wifi_sdk_dialog_input_2");
		styles[TYPE_PASSWORD].nameMap = new HashMap<String, String>();
		styles[TYPE_PASSWORD].nameMap.put(CMP_CANCEL, "tmsdk_wifi_cancel");
		styles[TYPE_PASSWORD].nameMap.put(CMP_PASSWORD_INPUT,
				"tmsdk_wifi_input");
		styles[TYPE_PASSWORD].nameMap.put(CMP_OK, "tmsdk_wifi_ok");
		styles[TYPE_PASSWORD].nameMap.put(CMP_CLOSE, "tmsdk_wifi_close");
		styles[TYPE_PASSWORD].nameMap.put(CMP_TITLE, "tmsdk_wifi_title");

		// speed message dialog style
		styles[TYPE_SPEED] = new DialogStyle();
		styles[TYPE_SPEED].typeId = TYPE_SPEED;
		styles[TYPE_SPEED].sytleId = ResManager.style("tmsdk_wifi_wifiDialog");
		styles[TYPE_SPEED].layoutId = ResManager
				.layout("wifi_sdk_dialog_message_2");
		styles[TYPE_SPEED].nameMap = new HashMap<String, String>();
		styles[TYPE_SPEED].nameMap.put(CMP_CANCEL,
				"tmsdk_wifi_speed_cancel");
		styles[TYPE_SPEED].nameMap.put(CMP_MESSAGE,
				"tmsdk_wifi_speed_message");
		styles[TYPE_SPEED].nameMap.put(CMP_OK, "tmsdk_wifi_speed_ok");
		styles[TYPE_SPEED].nameMap.put(CMP_CLOSE, "tmsdk_wifi_close");
		styles[TYPE_SPEED].nameMap.put(CMP_TITLE, "tmsdk_wifi_title");

		// active message dialog style
		styles[TYPE_QUALITY] = new DialogStyle();
		styles[TYPE_QUALITY].typeId = TYPE_QUALITY;
		styles[TYPE_QUALITY].sytleId = ResManager.style("tmsdk_wifi_wifiDialog");
		styles[TYPE_QUALITY].layoutId = ResManager
				.layout("wifi_sdk_dialog_message_2");
		styles[TYPE_QUALITY].nameMap = new HashMap<String, String>();
		styles[TYPE_QUALITY].nameMap.put(CMP_MESSAGE,
				"tmsdk_wifi_speed_message");
		styles[TYPE_QUALITY].nameMap.put(CMP_OK, "tmsdk_wifi_speed_ok");
		styles[TYPE_QUALITY].nameMap.put(CMP_CLOSE, "tmsdk_wifi_close");
		styles[TYPE_QUALITY].nameMap.put(CMP_TITLE, "tmsdk_wifi_title");
		styles[TYPE_QUALITY].nameMap.put(CMP_CANCEL,
				"tmsdk_wifi_speed_cancel");

		// disconnect dialog
		styles[TYPE_DISCONNECT] = new DialogStyle();
		styles[TYPE_DISCONNECT].typeId = TYPE_DISCONNECT;
		styles[TYPE_DISCONNECT].sytleId = ResManager
				.style("tmsdk_wifi_wifiDialog");
		styles[TYPE_DISCONNECT].layoutId = ResManager
				.layout("wifi_sdk_dialog_message_2");
		styles[TYPE_DISCONNECT].nameMap = new HashMap<String, String>();
		styles[TYPE_DISCONNECT].nameMap.put(CMP_CANCEL,
				"tmsdk_wifi_speed_cancel");
		styles[TYPE_DISCONNECT].nameMap.put(CMP_MESSAGE,
				"tmsdk_wifi_speed_message");
		styles[TYPE_DISCONNECT].nameMap.put(CMP_OK, "tmsdk_wifi_speed_ok");
		styles[TYPE_DISCONNECT].nameMap.put(CMP_CLOSE, "tmsdk_wifi_close");
		styles[TYPE_DISCONNECT].nameMap.put(CMP_TITLE, "tmsdk_wifi_title");
		
		// disconnect fail dialog
		styles[TYPE_DISCONNECT_FAIL] = new DialogStyle();
		styles[TYPE_DISCONNECT_FAIL].typeId = TYPE_DISCONNECT_FAIL;
		styles[TYPE_DISCONNECT_FAIL].sytleId = ResManager
				.style("tmsdk_wifi_wifiDialog");
		styles[TYPE_DISCONNECT_FAIL].layoutId = ResManager
				.layout("wifi_sdk_dialog_message_2");
		styles[TYPE_DISCONNECT_FAIL].nameMap = new HashMap<String, String>();
		styles[TYPE_DISCONNECT_FAIL].nameMap.put(CMP_CANCEL,
				"tmsdk_wifi_speed_cancel");
		styles[TYPE_DISCONNECT_FAIL].nameMap.put(CMP_MESSAGE,
				"tmsdk_wifi_speed_message");
		styles[TYPE_DISCONNECT_FAIL].nameMap.put(CMP_OK, "tmsdk_wifi_speed_ok");
		styles[TYPE_DISCONNECT_FAIL].nameMap.put(CMP_CLOSE, "tmsdk_wifi_close");
		styles[TYPE_DISCONNECT_FAIL].nameMap.put(CMP_TITLE, "tmsdk_wifi_title");
	}

	/**
	 * Merges an override into the existing style selected by style.typeId; a typeId outside 0 to 4
	 * throws ArrayIndexOutOfBoundsException. A sytleId or layoutId of -1 keeps the default.
	 * Example: on TYPE_SPEED, a nameMap of {cmp_ok: "my_ok", cmp_foo: "x"} changes the OK name to
	 * "my_ok" and ignores cmp_foo, because only keys already in the default map are visited.
	 * attrMap is replaced outright, even with null.
	 */
	public static void setDialogStyle(DialogStyle style) {
		DialogStyle current = styles[style.typeId];
		current.typeId = style.typeId;
		if (style.sytleId != -1)
			current.sytleId = style.sytleId;
		if (style.layoutId != -1)
			current.layoutId = style.layoutId;
		if (style.nameMap != null) {
			// Walks the current map and writes through each entry, so values change while the key
			// set stays the same.
			for (Map.Entry<String, String> e : current.nameMap.entrySet()) {
				String k = e.getKey();
				String v = style.nameMap.get(k);
				if (v != null) {
					e.setValue(v);
				}
			}
		}
		current.attrMap = style.attrMap;
	}

	/**
	 * Replaces any earlier context. Only a weak reference is kept.
	 */
	public static void registerContext(Context context) {
		contextRef = new WeakReference<Context>(context);
	}

	/**
	 * An unknown type matches no case and returns null. Only the password and quality dialogs use
	 * the title argument; the speed and disconnect dialogs take their titles from resources.
	 */
	public static WifiDialog startDialog(int dialogtype, IDialog listener,
			String title) {
		switch (dialogtype) {
		case TYPE_PASSWORD:
			return showPasswordDialog(listener, title);
		case TYPE_QUALITY:
			showActiveDialog(listener, title);
			break;
		case TYPE_SPEED:
			showSpeedNoticeDialog(listener, title);
			break;
		case TYPE_DISCONNECT:
			showDisconnectDialog(listener, title);
			break;
		case TYPE_DISCONNECT_FAIL:
			showDisconnectFailDialog(listener, title);
			break;
		}
		return null;
	}

	/**
	 * As in every show method, enableAttributes runs after show, so gravity and layout params are
	 * applied to the window of the dialog that is already showing.
	 */
	private static WifiDialog showPasswordDialog(IDialog listener, String title) {
		PasswordDialog dialog = new PasswordDialog(contextRef.get(),
				styles[TYPE_PASSWORD]);
		dialog.registerListener(listener);
		dialog.setTitle(title);
		dialog.show();
		dialog.enableAttributes();
		return dialog;
	}

	/**
	 * The message and button text are chosen by the install state. Each branch records its own
	 * action code through WifiReporter. Any other state leaves the layout's text in place and
	 * records nothing.
	 */
	private static void showActiveDialog(IDialog listener, String title) {
		Context context = contextRef.get();
		if (context != null) {
			ActiveAndNewDialog dialog = new ActiveAndNewDialog(
					context, styles[TYPE_QUALITY]);
			dialog.registerListener(listener);
			dialog.setTitle(title);
			// 0: not downloaded, 1: downloaded, 2: installed
			switch (AppInstallState.getState()) {
			case 0:
				String msgNull = context
						.getString(ResManager.string("tmsdk_wifi_quality_null"));
				// The dialog's setters are called only when the string lookup returned a value.
				if (msgNull != null) {
					dialog.setMessage(msgNull);
				}
				String buttonNull = context
						.getString(ResManager.string("tmsdk_wifi_download"));
				if (buttonNull != null) {
					dialog.setButton(buttonNull);
				}
				WifiReporter.saveActionData(398536);
				break;
			case 1:
				String msgDown = context
						.getString(ResManager.string("tmsdk_wifi_quality_downloaded"));
				if (msgDown != null) {
					dialog.setMessage(msgDown);
				}
				String buttonDown = context
						.getString(ResManager.string("tmsdk_wifi_install"));
				if (buttonDown != null) {
					dialog.setButton(buttonDown);
				}
				WifiReporter.saveActionData(398538);
				break;
			case 2:
				String msgInstall = context
						.getString(ResManager.string("tmsdk_wifi_quality_installed"));
				if (msgInstall != null) {
					dialog.setMessage(msgInstall);
				}
				String buttonInstall = context
						.getString(ResManager.string("tmsdk_wifi_open"));
				if (buttonInstall != null) {
					dialog.setButton(buttonInstall);
				}
				WifiReporter.saveActionData(398540);
				break;
			}
			dialog.show();
			dialog.enableAttributes();
		}
	}

	/**
	 * Ignores the title argument and uses the warm-message string as its title. For install state
	 * 1 the button uses the no-mobile-data-open string, whereas the quality dialog uses the
	 * install string.
	 */
	private static void showSpeedNoticeDialog(IDialog listener, String title) {
		Context context = contextRef.get();
		if (context != null) {
			ActiveAndNewDialog dialog = new ActiveAndNewDialog(
					context, styles[TYPE_SPEED]);
			dialog.registerListener(listener);
			dialog.setTitle(context.getString(ResManager
					.string("tmsdk_wifi_warm_message")));
			switch (AppInstallState.getState()) {
			case 0:
				String msgNull = context
						.getString(ResManager.string("tmsdk_wifi_speed_null"));
				if (msgNull != null) {
					dialog.setMessage(msgNull);
				}
				String buttonNull = context
						.getString(ResManager.string("tmsdk_wifi_download"));
				if (buttonNull != null) {
					dialog.setButton(buttonNull);
				}
				WifiReporter.saveActionData(398529);
				break;
			case 1:
				String msgDown = context
						.getString(ResManager.string("tmsdk_wifi_speed_downloaded"));
				if (msgDown != null) {
					dialog.setMessage(msgDown);
				}
				String buttonDown = context
						.getString(ResManager.string("tmsdk_wifi_no_mobile_data_open"));
				if (buttonDown != null) {
					dialog.setButton(buttonDown);
				}
				WifiReporter.saveActionData(398531);
				break;
			case 2:
				String msgInstall = context
						.getString(ResManager.string("tmsdk_wifi_speed_installed"));
				if (msgInstall != null) {
					dialog.setMessage(msgInstall);
				}
				String buttonInstall = context
						.getString(ResManager.string("tmsdk_wifi_open"));
				if (buttonInstall != null) {
					dialog.setButton(buttonInstall);
				}
				WifiReporter.saveActionData(398533);
				break;
			}

			dialog.show();
			dialog.enableAttributes();
		}
	}

	/**
	 * Uses SpeedDialog with fixed title and message strings from resources and ignores the title
	 * argument.
	 */
	private static void showDisconnectDialog(IDialog listener, String title) {
		Context context = contextRef.get();
		if (context != null) {
			SpeedDialog dialog = new SpeedDialog(context,
					styles[TYPE_DISCONNECT]);
			dialog.registerListener(listener);
			String warmMsg = context
					.getString(ResManager.string("tmsdk_wifi_warm_message"));
			if (warmMsg != null) {
				dialog.setTitle(warmMsg);
			}
			String msg = context
					.getString(ResManager.string("tmsdk_wifi_disconnect_msg"));
			if (msg != null) {
				dialog.setMessage(msg);
			}
			dialog.show();
			dialog.enableAttributes();
		}
	}
	
	/**
	 * Works like the disconnect dialog but takes its title and message from the disconnect-fail
	 * strings.
	 */
	private static void showDisconnectFailDialog(IDialog listener, String title) {
		Context context = contextRef.get();
		if (context != null) {
			SpeedDialog dialog = new SpeedDialog(context,
					styles[TYPE_DISCONNECT_FAIL]);
			dialog.registerListener(listener);
			String msgTitle = context
					.getString(ResManager.string("tmsdk_wifi_disconnect_fail"));
			if (msgTitle != null) {
				dialog.setTitle(msgTitle);
			}
			String msg = context
					.getString(ResManager.string("tmsdk_wifi_disconnect_fail_msg"));
			if (msg != null) {
				dialog.setMessage(msg);
			}
			dialog.show();
			dialog.enableAttributes();
		}
	}

	/**
	 * A value of -1 means unset. setDialogStyle keeps the default when sytleId or layoutId is -1,
	 * and PasswordDialog enables layout swapping only when extraLayoutId is above 0.
	 */
	public static class DialogStyle {
		public Map<String, String> nameMap;
		public Map<String, Object> attrMap;
		public int typeId = -1;
		public int sytleId = -1;
		public int layoutId = -1;
		public int extraLayoutId = -1;
	}
}
