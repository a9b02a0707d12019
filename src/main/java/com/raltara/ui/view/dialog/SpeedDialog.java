/*
 * Builds the disconnect and disconnect-fail message dialogs from a DialogFactory.DialogStyle. The
 * constructor inflates the style's layout and finds the title, message, OK, close and cancel views
 * by their nameMap names. OK dismisses the dialog and calls notifyPositive with the Context. Close
 * and cancel share one handler that dismisses the dialog and calls notifyNegative with a null
 * array. The setters write only to views that were found, so unset roles are ignored.
 */
package com.raltara.ui.view.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.raltara.ui.ResManager;

public class SpeedDialog extends WifiDialog {
	private TextView titleView;
	private TextView messageView;
	private TextView okButton;
	private View closeView;
	private View cancelView;

	private Context mContext;
	private View contentView;

	/**
	 * Dismisses first, so listeners run after the dialog has closed.
	 */
	private View.OnClickListener okClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			dismiss();
			notifyPositive(mContext);
		}
	};
	private View.OnClickListener cancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			dismiss();
			notifyNegative((Object[]) null);
		}
	};

	/**
	 * The theme comes from sytleId. attrMap is stored for a later enableAttributes call, which
	 * DialogFactory makes after show.
	 */
	public SpeedDialog(Context context, DialogFactory.DialogStyle style) {
		super(context, style.sytleId);
		this.mContext = context;
		this.setAttributeMap(style.attrMap);
		contentView = LayoutInflater.from(mContext).inflate(style.layoutId,
				null);
		if (style.nameMap.get(DialogFactory.CMP_TITLE) != null) {
			titleView = (TextView) contentView.findViewById(ResManager
					.id(style.nameMap.get(DialogFactory.CMP_TITLE)));
		}
		messageView = (TextView) contentView.findViewById(ResManager
				.id(style.nameMap.get(DialogFactory.CMP_MESSAGE)));
		okButton = (TextView) contentView.findViewById(ResManager
				.id(style.nameMap.get(DialogFactory.CMP_OK)));

		if (okButton != null) {
			okButton.setOnClickListener(okClickListener);
		}
		if (style.nameMap.get(DialogFactory.CMP_CLOSE) != null) {
			closeView = contentView.findViewById(ResManager
					.id(style.nameMap.get(DialogFactory.CMP_CLOSE)));
			if (closeView != null) {
				closeView.setOnClickListener(cancelClickListener);
			}
		}
		// The cancel view is looked up only when the style names one, and it is wired only if the
		// lookup finds it.
		if (style.nameMap.get(DialogFactory.CMP_CANCEL) != null) {
			cancelView = contentView.findViewById(ResManager
					.id(style.nameMap.get(DialogFactory.CMP_CANCEL)));
			if (cancelView != null) {
				cancelView.setOnClickListener(cancelClickListener);
			}
		}

		this.setContentView(contentView);
	}

	public void setTitle(String title) {
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	public void setMessage(String message) {
		if (messageView != null) {
			messageView.setText(message);
		}
	}

	public void setButton(String message) {
		if (okButton != null) {
			okButton.setText(message);
		}
	}

}
