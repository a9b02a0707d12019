/*
 * Reacts to account-change broadcasts only when their sender is com.xiaomi.account. Every such
 * change resets the saved id permission flag, whether it is an add or a remove. On a remove it
 * also clears WebView cookies, notifies AccountChangeMgr listeners and drops the cached account
 * and token in XiaomiAccount.
 */
package com.norlalin.mimobile.noti.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;

import com.norlalin.mimobile.noti.model.sp.PerminssionSp;

import java.lang.reflect.Method;

public class AccountsChangedReceiver extends BroadcastReceiver {
	public Context mContext;

	private static final String TAG = "AccountsChangedReceiver";
	public static final int TYPE_ADD = 2;
	public static final int TYPE_REMOVE = 1;

	/**
	 * 获得当前已经登录的小米ID：
	 * （这里仅仅是仅仅登录，如果需要获得ServiceToken需要独立的步骤）
	 *
	 * */
	public static String getXiaomiUserId(Context ctx) {
		// An empty string, not null, means there is no account; when several accounts exist only
		// the first one's name is used.
		Account accounts[] = AccountManager.get(ctx).getAccountsByType("com.xiaomi");
		if(accounts == null || accounts.length < 1){
			return "";
		}
		return accounts[0].name;
	}

	public String getSender(Intent intent) {
		String sender = null;
		try {
			Class intentClass = intent.getClass();
			// getSender is looked up by reflection on the intent's runtime class. If the lookup or
			// the call fails, a warning is logged and null is returned, and the sender check in
			// onReceive then rejects the broadcast.
			Method getSenderMethod = intentClass.getDeclaredMethod("getSender");
			sender = (String) getSenderMethod.invoke(intent);
		} catch (Exception e) {
			Log.w(TAG, "failed to getSender", e);
		}
		return sender;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		this.mContext = context;
		if (intent == null)
			return;

		String sender = getSender(intent);
		if (!TextUtils.equals(sender, "com.xiaomi.account")) {
			return;
		}

//		可能为空，作保护措施
		String action = intent.getAction();
		if (action == null)
			return;

		if ("android.accounts.LOGIN_ACCOUNTS_POST_CHANGED".equals(action)) {
			PerminssionSp.saveMiIdPermission(false);
			// -1 is the default when the extra is missing; it matches neither case, so only the
			// permission reset above takes effect.
			int type = intent.getIntExtra("extra_update_type", -1);

			switch (type) {
				case TYPE_ADD:
					break;
				case TYPE_REMOVE:
					Log.i(TAG, "mi account logout");
					CookieManager cookieManager = CookieManager.getInstance();
					cookieManager.removeAllCookie();
					AccountChangeMgr.getInstance().onAccountRemove();
					XiaomiAccount.getInstance().clearAccountInfo();
					break;
			}
		}
	}

}
