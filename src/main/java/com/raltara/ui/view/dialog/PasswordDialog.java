/*
 * Shows a password entry dialog. The constructor inflates the style's layout, and bindViews looks
 * up the input, buttons and title, attaches their listeners and installs the layout as content.
 * When the style has an extra layout, a text watcher swaps layouts as the input length moves
 * between 7 and 8. On each swap it rebinds every view and carries over the typed text and the
 * title. OK accepts only input of 8 or more characters and sends it as the positive parameter.
 * Cancel and close dismiss the dialog and notify the negative result.
 */
package com.raltara.ui.view.dialog;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.raltara.ui.ResManager;

public class PasswordDialog extends WifiDialog {
	private EditText passwordInput;
	private TextView titleView;
	private View okView;
	private View cancelView;
	private View closeView;
	private Context mContext;
	private View contentView;

	/**
	 * Empty input shows one toast and 1 to 7 characters show another, and in both cases the dialog
	 * stays open. With 8 or more, listeners receive the text before the dismiss, which is the
	 * reverse of the cancel order.
	 */
	private View.OnClickListener okClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (passwordInput.length() == 0) {
				Toast.makeText(mContext, "请输入密码", Toast.LENGTH_LONG).show();
				return;
			} else if (passwordInput.length() < 8) {
				Toast.makeText(mContext, "密码长度不小于8", Toast.LENGTH_LONG).show();
				return;
			}
			notifyPositive(passwordInput.getEditableText().toString());
			dismiss();
		}
	};
	private View.OnClickListener cancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			dismiss();
			notifyNegative((Object[]) null);
		}
	};

	public PasswordDialog(Context context, DialogFactory.DialogStyle style) {
		super(context, style.sytleId);
		this.mContext = context;
		setAttributeMap(style.attrMap);
		contentView = LayoutInflater.from(mContext).inflate(style.layoutId,
				null);
		bindViews(style, null);
	}

	/**
	 * Called from the constructor with a null password and from the text watcher with the current
	 * text. Each call rebinds every view field against the current contentView and ends by setting
	 * that view as the content.
	 */
	private void bindViews(final DialogFactory.DialogStyle style, String password) {
		passwordInput = (EditText) contentView.findViewById(ResManager
				.id(style.nameMap.get(DialogFactory.CMP_PASSWORD_INPUT)));
		if (password != null) {
			passwordInput.setText(password);
			// Places the cursor after the carried-over text, so typing continues at the end after
			// a layout swap.
			passwordInput.setSelection(password.length());
		}
		// Forces the soft keyboard to be visible whenever the input gains focus.
		passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		// Masking is installed only when the dot string resource resolves to an id above 0.
		if (ResManager.string("tmsdk_wifi_password_dot") > 0) {
			passwordInput
					.setTransformationMethod(new PasswordTransformationMethod() {
						@Override
						public CharSequence getTransformation(
								CharSequence source, View view) {
							// keeps the last typed character visible and masks the rest with the dot string
							class ComplexCharSequence implements CharSequence {
								private CharSequence sequence;

								public ComplexCharSequence(CharSequence sequence) {
									this.sequence = sequence;
								}

								@Override
								public int length() {
									return sequence.length();
								}

								@Override
								public char charAt(int index) {
									// Only the last index shows the real character; every other
									// index shows the first character of the dot string, which is
									// read from resources on each call. Example: "abc" displays as
									// two dots followed by c.
									if (index == sequence.length() - 1)
										return sequence.charAt(sequence
												.length() - 1);
									return mContext
											.getResources()
											.getString(
													ResManager
															.string("tmsdk_wifi_password_dot"))
											.charAt(0);
								}

								@Override
								public CharSequence subSequence(int start,
										int end) {
									// Returns the unmasked source characters.
									return sequence.subSequence(start, end);
								}
							}
							return new ComplexCharSequence(source);
						}
					});
		}
		if (style.extraLayoutId > 0) {
			// swap to the extra layout when the input reaches 8 characters and back when it drops to 7
			passwordInput.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					String password = s.toString();
					// The checks use exact equality, so typing from 7 to 8 characters swaps
					// layouts once. Pasting from 5 to 10 characters jumps past 8 and does not
					// swap. bindViews sets the carried-over text before it adds the new watcher,
					// so the rebind does not trigger another swap.
					if (s.length() == 8) {
						contentView = LayoutInflater.from(mContext).inflate(
								style.extraLayoutId, null);
						bindViews(style, password);
						passwordInput.requestFocus();
						getWindow().setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					} else if (s.length() == 7) {
						contentView = LayoutInflater.from(mContext).inflate(
								style.layoutId, null);
						bindViews(style, password);
						passwordInput.requestFocus();
						getWindow().setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				}
			});
		}

		okView = contentView.findViewById(ResManager
				.id(style.nameMap.get(DialogFactory.CMP_OK)));
		if (okView != null) {
			okView.setOnClickListener(okClickListener);
		}
		if (style.nameMap.get(DialogFactory.CMP_CANCEL) != null) {
			cancelView = contentView.findViewById(ResManager
					.id(style.nameMap.get(DialogFactory.CMP_CANCEL)));
			if (cancelView != null) {
				cancelView.setOnClickListener(cancelClickListener);
			}
		}
		if (style.nameMap.get(DialogFactory.CMP_CLOSE) != null) {
			closeView = contentView.findViewById(ResManager
					.id(style.nameMap.get(DialogFactory.CMP_CLOSE)));
			if (closeView != null) {
				closeView.setOnClickListener(cancelClickListener);
			}
		}

		// The view is looked up by the fixed name "tmsdk_wifi_title", not by the nameMap value. On
		// a rebind, the old view's text is copied into the new one so a title set through setTitle
		// survives the swap.
		if (style.nameMap.get(DialogFactory.CMP_TITLE) != null) {
			if (titleView == null) {
				titleView = (TextView) contentView.findViewById(ResManager
						.id("tmsdk_wifi_title"));
			} else {
				String text = titleView.getText().toString();
				titleView = (TextView) contentView.findViewById(ResManager
						.id("tmsdk_wifi_title"));
				titleView.setText(text);
			}
		}

		this.setContentView(contentView);
	}

	/**
	 * Updates only the title view of the layout that is currently bound.
	 */
	public void setTitle(String title) {
		if (titleView != null) {
			titleView.setText(title);
		}
	}

}
