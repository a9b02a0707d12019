/*
 * Serves as the base class of the WiFi dialogs. It keeps a list of IDialog listeners, which the
 * subclasses' button handlers notify with positive or negative results. It also keeps an attribute
 * map that enableAttributes applies to the window, and DialogFactory calls enableAttributes after
 * show.
 */
package com.raltara.ui.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class WifiDialog extends Dialog {

	private List<IDialog> listeners = new ArrayList<IDialog>();
	
	private Map<String, Object> attributes;

	public WifiDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Null listeners are ignored. Registering the same listener twice adds it twice, so it is
	 * notified twice.
	 */
	public void registerListener(IDialog listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}

	/**
	 * Calls the listeners in registration order with the same parameter array.
	 */
	protected void notifyPositive(final Object... params) {
		for (IDialog listener : listeners) {
			listener.onPositive(params);
		}
	}

	protected void notifyNegative(final Object... params) {
		for (IDialog listener : listeners) {
			listener.onNagtive(params);
		}
	}

	/**
	 * A null map leaves any earlier map in place.
	 */
	protected void setAttributeMap(final Map<String, Object> attrMap) {
		if (attrMap != null) {
			this.attributes = attrMap;
		}
	}

	/**
	 * Gravity is read as an Integer. From the layout params, only y and width are copied onto the
	 * window's current attributes, and all other fields stay as they were.
	 */
	public void enableAttributes() {
		if (attributes != null) {
			if (attributes.get(DialogFactory.ATTR_GRAVITY) != null) {
				getWindow().setGravity(
						(Integer) attributes.get(DialogFactory.ATTR_GRAVITY));
			}
			if (attributes.get(DialogFactory.ATTR_LAYOUT_PARAMS) != null) {
				Window window = getWindow();
				WindowManager.LayoutParams cattr = window.getAttributes();
				WindowManager.LayoutParams attr = (WindowManager.LayoutParams) attributes
						.get(DialogFactory.ATTR_LAYOUT_PARAMS);
				cattr.y = attr.y;
				cattr.width = attr.width;
				
				window.setAttributes(cattr);
			}
		}
	}
}
