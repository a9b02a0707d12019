/*
 * Builds a message dialog from a DialogFactory.DialogStyle. The constructor inflates the style's
 * layout and looks up the title, message, OK, close and cancel views by the resource names in the
 * style's nameMap. It wires their click handlers and then installs the layout as the content view.
 * OK dismisses the dialog and calls notifyPositive with the Context. Close and cancel both dismiss
 * it and call notifyNegative with a null array. The setters write text only to views that were
 * found, so DialogFactory fills text after construction and before show.
 */
package com.raltara.ui.view.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.raltara.ui.ResManager;

public class ActiveAndNewDialog extends WifiDialog {
	private TextView titleView;
	private TextView messageView;
	private TextView okButton;
	private View closeView;

	private Context mContext;
	private View contentView;

	/**
	 * Dismisses before notifying, so listeners run with the dialog already closed. The Context is
	 * the single positive parameter.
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

	public ActiveAndNewDialog(Context context, DialogFactory.DialogStyle style) {
		// The theme is the style's sytleId. attrMap is only stored here and is applied later by
		// enableAttributes.
		super(context, style.sytleId);
		this.mContext = context;
		this.setAttributeMap(style.attrMap);
		contentView = LayoutInflater.from(mContext).inflate(style.layoutId,
				null);
		// The title view is looked up only when the style names one; otherwise titleView stays
		// null and setTitle does nothing.
		if (style.nameMap.get(DialogFactory.CMP_TITLE) != null) {
			titleView = (TextView) contentView.findViewById(ResManager
					.id(style.nameMap.get(DialogFactory.CMP_TITLE)));
		}
		messageView = (TextView) contentView.findViewById(ResManager
				.id(style.nameMap.get(DialogFactory.CMP_MESSAGE)));
		okButton = (TextView) contentView.findViewById(ResManager.id(style.nameMap.get(DialogFactory.CMP_OK)));

		if (okButton != null) {
			okButton.setOnClickListener(okClickListener);
		}
		if (style.nameMap.get(DialogFactory.CMP_CLOSE) != null) {
			closeView = contentView.findViewById(ResManager.id(style.nameMap.get(DialogFactory.CMP_CLOSE)));
			if (closeView != null) {
				closeView.setOnClickListener(cancelClickListener);
			}
		}
		if (style.nameMap.get(DialogFactory.CMP_CANCEL) != null) {
			View cancelButton = contentView.findViewById(ResManager.id(style.nameMap.get(DialogFactory.CMP_CANCEL)));
			cancelButton.setOnClickListener(cancelClickListener);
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
