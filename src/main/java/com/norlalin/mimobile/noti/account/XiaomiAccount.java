/*
 * Lazily created singleton that caches the first com.xiaomi account, its user id and a service
 * token obtained through the passport library. The token can be fetched synchronously on the
 * calling thread or asynchronously through a message to a shared handler thread. Both paths write
 * serviceToken, security and authToken together under the instance lock, and the synchronized
 * getters read them under the same lock. clearAccountInfo invalidates the token with
 * AccountManager and forgets the cached account, so the next blocking getter queries
 * AccountManager again. MiRoamApp.initMiRoam must have run first, because several methods use its
 * application context.
 */
package com.norlalin.mimobile.noti.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.passport.servicetoken.ServiceTokenResult;
import com.xiaomi.passport.servicetoken.ServiceTokenUtilFacade;
import com.norlalin.mimobile.noti.MiRoamApp;

public class XiaomiAccount {
	private final String TAG = "norlalin.XiaomiAccount";
	private String userId;
	private String cUserId;
	private String serviceToken;
	private String security;
	/**
	 * Built from serviceToken, a comma and security; for example, token "t" and security "s" give
	 * "t,s".
	 */
	private String authToken; // serviceToken + "," + security
	private String tokenType; // com.xiaomi
	private Account account;
	private static XiaomiAccount sAccount;

	private final String TOKEN_SPLIT = ",";
	/**
	 * Static, so one thread is shared by every caller; it is started on the first
	 * getServiceTokenAsync call and is not stopped in this class.
	 */
	private static HandlerThread accountHandlerThread = new HandlerThread(
			"account_handle_thread");
	private Handler accountHandler;
	private final int EVENT_GET_TOKEN = 1;

	public static XiaomiAccount getInstance() {
		if (sAccount == null) {
			synchronized (XiaomiAccount.class) {
				// Checked again inside the lock so that two threads racing on first use create
				// only one instance.
				if (sAccount == null) {
					sAccount = new XiaomiAccount("com.xiaomi");
				}
			}
		}
		return sAccount;
	}

	private XiaomiAccount(String type) {
		tokenType = type;
	}

	public void clearAccountInfo() {
		// Token fields are cleared only when an auth token exists, but the account and both ids
		// below are cleared every time.
		setTokenTimeout();
		account = null;
		userId = null;
		cUserId = null;
	}

	public Account getAccount() {
		return account;
	}

	/**
	 * 取第一个小米账号并缓存账号与用户ID
	 * */
	public Account getAccount(Context context) {
		AccountManager am = AccountManager.get(context);
		Account[] accounts = am.getAccountsByType("com.xiaomi");
		if ((accounts != null) && (accounts.length >= 1)) {
			account = accounts[0];
			userId = accounts[0].name;
			return accounts[0];
		}
		return null;
	}

	public Account getAccountBlocking() {
		// Returns the cached account if there is one. Otherwise it queries AccountManager, which
		// also refreshes the cached userId, and returns null when no account exists.
		return account != null ? account : getAccount(MiRoamApp
				.getAppContext());
	}

	public synchronized String getAuthToken() {
		return authToken;
	}

	public String getCUserId() {
		return cUserId;
	}

	public synchronized String getSecurity() {
		return security;
	}

	public synchronized String getServiceToken() {
		return serviceToken;
	}

	/**
	 * get ServiceToken async
	 * */
	public void getServiceTokenAsync() {
		// A thread can be started only once, so it is started only when it is not alive; getLooper
		// then waits until the thread's looper is ready for the new handler.
		if (!accountHandlerThread.isAlive())
			accountHandlerThread.start();
		accountHandler = new TokenHandler(accountHandlerThread.getLooper());
		final Message msg = accountHandler.obtainMessage(EVENT_GET_TOKEN);
		accountHandler.sendMessage(msg);
	}

	/**
	 * get ServiceToken blocking
	 * */
	public String getServiceTokenBlocking() {
		// Returns the cached token when present; otherwise it fetches one on this thread and
		// blocks until the library's result is available.
		return serviceToken != null ? serviceToken : getServiceTokenSync();
	}

	public String getServiceTokenSync() {
		String serviceToken = null;
		try {
			ServiceTokenResult result = ServiceTokenUtilFacade.getInstance().buildMiuiServiceTokenUtil()
					.getServiceToken(MiRoamApp.getAppContext(), "norlalin").get();
			if (result == null) {
				Log.d(TAG, "can't get token for account ");
				return null;
			}
			serviceToken = result.serviceToken;
			// Only a non-null result reaches this block. When the result is null or an exception
			// occurs, the cached fields keep their earlier values and null is returned.
			synchronized (this) {
				this.serviceToken = serviceToken;
				security = result.security;
				authToken = this.serviceToken + TOKEN_SPLIT
						+ security;
			}
		} catch (Exception e) {
			Log.e(TAG, "get account token error:" + e);
		}
		return serviceToken;
	}

	public String getTokenType() {
		return tokenType;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserIdBlocking() {
		if (userId != null) {
			return userId;
		}
		Account blockingAccount = getAccountBlocking();
		return (blockingAccount == null) ? null : blockingAccount.name;
	}

	public void login(Activity activity) {
		// Starts the system add-account flow for this type from the given activity, with no
		// callback, so the outcome is not observed here.
		AccountManager.get(activity).addAccount("com.xiaomi", null, null,
				null, activity, null, null);
	}


	public void login(Activity activity, AccountManagerCallback<Bundle> callback) {
		AccountManager.get(activity).addAccount("com.xiaomi", null, null,
				null, activity, callback, null);
	}

	/**
	 * Invalidates and clears only when an auth token exists.
	 */
	public synchronized void setTokenTimeout() {
		AccountManager am = AccountManager.get(MiRoamApp.getAppContext());
		if (!TextUtils.isEmpty(authToken)) {
			am.invalidateAuthToken("com.xiaomi", authToken);
			security = null;
			serviceToken = null;
			authToken = null;
		}
	}

	/**
	 * 在后台线程获取ServiceToken
	 * */
	class TokenHandler extends Handler {
		public TokenHandler(Looper looper) {
			super(looper);
		}

		/**
		 * Writes the outer fields from the handler thread, under the account's lock.
		 */
		private void fetchServiceToken() {
			try {
				ServiceTokenResult result = ServiceTokenUtilFacade.getInstance().buildMiuiServiceTokenUtil()
						.getServiceToken(MiRoamApp.getAppContext(), "norlalin").get();
				if (result == null) {
					return;
				}
				Log.d(TAG, "ServiceTokenResult: " + result.toString());
				// Uses the same lock as the synchronized getters, so a reader never sees a new
				// token paired with an old security value.
				synchronized (XiaomiAccount.this) {
					serviceToken = result.serviceToken;
					security = result.security;
					authToken = serviceToken + TOKEN_SPLIT
							+ security;
				}
			} catch (Exception e) {
				Log.e(TAG, "get account token error:" + e);
			}
		}

		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Message codes other than EVENT_GET_TOKEN are ignored.
			case EVENT_GET_TOKEN:
				fetchServiceToken();
				break;
			}
		}
	}
}
