/*
 * Chooses which SIM card the app works with, then opens MaddingActivity. startLouHua checks the
 * network, and pickSim reads the card list as JSON from a system content provider and branches on
 * the list size and each card's inserted and virtual flags. A single usable physical card is
 * chosen at once; when both cards are inserted, a bottom SimDialog lets the user tap one. The
 * chosen slot and number are written to the static CallFlags fields before MaddingActivity starts.
 * getSimWhere supplies a carrier label, found through hidden telephony methods called by
 * reflection, for a card with no activated number.
 */
package com.norlalin.mimobile.noti.model.sp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.norlalin.mimobile.noti.CallFlags;
import com.norlalin.mimobile.noti.R;
import com.norlalin.mimobile.noti.model.entity.MinumberEntity;
import com.norlalin.mimobile.noti.utils.NetworkUtils;
import com.norlalin.mimobile.noti.view.activity.MaddingActivity;
import com.norlalin.mimobile.noti.view.dialog.SimDialog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * The context supplies resources, toasts and activity launches; the activity is used only for its
 * window manager when sizing the dialog.
 */
public class CallJs {
	private Context context;
	private Activity activity;
	public final static String TAG = "norlalin.CallJs";
	private Gson gson = new Gson();
	/**
	 * The dialog and both numbers are fields so that the touch listeners, which run after pickSim
	 * has returned, can still reach them; each two-card run replaces them.
	 */
	private SimDialog simDialog;
	private String number1;
	private String number2;

	public CallJs(Context context, Activity activity) {
		this.context = context;
		this.activity = activity;
	}

	/**
	 * With one entry, the loop only shows a toast for a virtual or missing card. With two or more
	 * entries, only indexes 0 and 1 are read. An empty list reads as no card; a null list from null
	 * JSON is not guarded against.
	 */
	private void pickSim() {
		// Calls the provider's getSimInfo method with the argument "-1" and takes the sim_info
		// string from the returned Bundle; that string is the JSON parsed below.
		String result = context.getContentResolver().call(Uri.parse("content://com.miui.virtualsim.provider.virtualsimInfo"), "getSimInfo", "-1", null).getString("sim_info");
		// The anonymous TypeToken subclass keeps the generic List<MinumberEntity> type, so Gson
		// builds entity objects instead of maps.
		final List<MinumberEntity> entities = gson.fromJson(result, new TypeToken<List<MinumberEntity>>() {
		}.getType());

		// 手机中只有一个SIM卡的情况
		if (entities.size() == 1) {
			for (MinumberEntity bean : entities) {
				if (bean.isSim_inserted()) {
					if (bean.is_vsim()) {
						Toast.makeText(context, R.string.virtualsim, Toast.LENGTH_SHORT).show();
						continue;
					}
					// With one card, the slot comes from the entity's own sim index rather than a
					// fixed position.
					CallFlags.simIndex = bean.getSim_index();
					CallFlags.simNumber = bean.getActivate_phone();

					Intent callbackIntent = new Intent(context, MaddingActivity.class);
					// Every launch path in this class starts the same activity with from set to 1.
					callbackIntent.putExtra("from", 1);
					context.startActivity(callbackIntent);
				} else {
					Toast.makeText(context, R.string.nosim, Toast.LENGTH_SHORT).show();
					continue;
				}
			}
		}
		// 手机中有多张SIM卡的情况，按前两张处理
		else {
			// 手机中两张卡都没有插入
			if (entities.isEmpty() || !entities.get(0).isSim_inserted() && !entities.get(1).isSim_inserted()) {
				Toast.makeText(context, "手机中没有电话卡，请检查后重试", Toast.LENGTH_SHORT).show();
			}

			// 手机中两张卡都已插入
			else if (entities.get(0).isSim_inserted() && entities.get(1).isSim_inserted()) {
				MobclickAgent.onEvent(context, "isDoubleSims");
				simDialog = new SimDialog(context);
				// Pins the dialog to the bottom and stretches it to the width of the activity's
				// default display.
				simDialog.getWindow().setGravity(Gravity.BOTTOM);
				Display d = activity.getWindowManager().getDefaultDisplay();
				WindowManager.LayoutParams p = simDialog.getWindow().getAttributes();
				p.width = d.getWidth();
				simDialog.getWindow().setAttributes(p);

				number1 = entities.get(0).getActivate_phone();
				number2 = entities.get(1).getActivate_phone();

				// Label priority for each card is the virtual-card text, then the activated
				// number, then a carrier label from getSimWhere, with the list position passed as
				// the slot id.
				if (entities.get(0).is_vsim()) {
					simDialog.setNumber1("虚拟卡");
				} else if (number1 != null) {
					simDialog.setNumber1(number1);
				} else {
					simDialog.setNumber1(getSimWhere(0));
				}

				if (entities.get(1).is_vsim()) {
					simDialog.setNumber2("虚拟卡");
				} else if (number2 != null) {
					simDialog.setNumber2(number2);
				} else {
					simDialog.setNumber2(getSimWhere(1));
				}

				// DOWN on a physical card records its default-SIM flag and shows the pressed look.
				// UP logs an event, then either rejects a virtual card with a toast or restores
				// the normal look, stores slot 0 with number1, closes the dialog and starts
				// MaddingActivity.
				simDialog.setCard1TouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							if (!entities.get(0).is_vsim()) {
								CallFlags.isDefaultSim = entities.get(0).is_default_sim();
								simDialog.setSim1ImageResource(R.drawable.icon_simcard1_pressed);
								simDialog.setCard1Color(context.getResources().getColor(R.color.simdialogColorProgress));
							}
						}
						if (event.getAction() == MotionEvent.ACTION_UP) {
							MobclickAgent.onEvent(context, "cardDoubleSims_1");
							if (entities.get(0).is_vsim()) {
								Toast.makeText(context, "虚拟卡无法开通业务", Toast.LENGTH_SHORT).show();
							} else {
								simDialog.setSim1ImageResource(R.drawable.icon_simcard1_normal);
								simDialog.setCard1Color(context.getResources().getColor(R.color.simdialogColorNomal));
								// Here the slot is the fixed list position 0, whereas the
								// single-card branches copy getSim_index from the entity.
								CallFlags.simIndex = 0;
								CallFlags.simNumber = number1;
								simDialog.dismiss();
								Intent callbackIntent = new Intent(context, MaddingActivity.class);
								callbackIntent.putExtra("from", 1);
								context.startActivity(callbackIntent);
							}
						}
						// Returning true consumes every touch, so the view never turns these
						// events into a click.
						return true;
					}
				});
				// Mirrors the card 1 listener, using list entry 1, slot 1 and number2.
				simDialog.setCard2TouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							if (!entities.get(1).is_vsim()) {
								CallFlags.isDefaultSim = entities.get(1).is_default_sim();
								simDialog.setSim2ImageResource(R.drawable.icon_simcard2_pressed);
								simDialog.setCard2Color(context.getResources().getColor(R.color.simdialogColorProgress));
							}
						}
						if (event.getAction() == MotionEvent.ACTION_UP) {
							MobclickAgent.onEvent(context, "cardDoubleSims_2");
							if (entities.get(1).is_vsim()) {
								Toast.makeText(context, "虚拟卡无法开通业务", Toast.LENGTH_SHORT).show();
							} else {
								simDialog.setSim2ImageResource(R.drawable.icon_simcard2_normal);
								simDialog.setCard2Color(context.getResources().getColor(R.color.simdialogColorNomal));
								CallFlags.simIndex = 1;
								CallFlags.simNumber = number2;
								simDialog.dismiss();
								Intent callbackIntent = new Intent(context, MaddingActivity.class);
								callbackIntent.putExtra("from", 1);
								context.startActivity(callbackIntent);
							}
						}
						return true;
					}
				});
				simDialog.show();

			}
			// 手机中只有一张卡插入的情况
			else if (entities.get(0).isSim_inserted()) {
				if (!entities.get(0).is_vsim()) {
					CallFlags.simIndex = entities.get(0).getSim_index();
					CallFlags.simNumber = entities.get(0).getActivate_phone();
					Intent callbackIntent = new Intent(context, MaddingActivity.class);
					callbackIntent.putExtra("from", 1);
					context.startActivity(callbackIntent);
				} else {
					Toast.makeText(context, "虚拟卡无法开通业务", Toast.LENGTH_SHORT).show();
				}
			} else if (entities.get(1).isSim_inserted()) {
				if (!entities.get(1).is_vsim()) {
					CallFlags.simIndex = entities.get(1).getSim_index();
					CallFlags.simNumber = entities.get(1).getActivate_phone();
					Intent callbackIntent = new Intent(context, MaddingActivity.class);
					callbackIntent.putExtra("from", 1);
					context.startActivity(callbackIntent);
				} else {
					Toast.makeText(context, "虚拟卡无法开通业务", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Returns a bracketed carrier label for a slot, or the unknown label if no subscription id is
	 * found, if the subscriber id cannot be read, or if the IMSI matches no listed prefix. Only
	 * the first subscription id of the slot is used.
	 */
	public String getSimWhere(int slotId) {
		int[] subId = null;
		String imsi = null;

		try {
			// 通过反射调用隐藏方法获取卡槽对应的subId
			Method method = SubscriptionManager.class.getDeclaredMethod("getSubId", new Class<?>[] { int.class });
			method.setAccessible(true);
			// The null receiver works because getSubId is static; any reflection failure below
			// leaves subId null, which the next check turns into the unknown label.
			subId = (int[]) method.invoke(null, slotId);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			subId = null;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			subId = null;
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			subId = null;
		}

		if (subId == null || subId.length == 0) {
			return "(未知)";
		}

		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		Class<?> c = tm.getClass();
		try {
			// 获取被hide的方法
			Method getSubscriberId = c.getMethod("getSubscriberId", new Class[] { int.class });
			getSubscriberId.setAccessible(true);
			// The invoke result is cast straight to String, so a non-String return would throw
			// ClassCastException, which is not caught here.
			// 返回的是IMSI号
			imsi = (String) getSubscriberId.invoke(tm, subId[0]);

		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		// The IMSI is tested against three fixed prefix lists in order, and the first match wins;
		// an IMSI starting 46001 gets the second label, and one starting 46099 falls through to
		// the unknown label.
		if (imsi != null) {

			// 判断卡的运营商
			if (imsi.startsWith("46000") || imsi.startsWith("46002") || imsi.startsWith("46007") || imsi.startsWith("46020")) {
				return "(中国移动)";
			} else if (imsi.startsWith("46001") || imsi.startsWith("46006")) {
				return "(中国联通)";
			} else if (imsi.startsWith("46003") || imsi.startsWith("46005") || imsi.startsWith("46011")) {
				return "(中国电信)";
			}

		}
		return "(未知)";

	}

	/**
	 * Logs an analytics event on every call, then runs pickSim only when NetworkUtils reports a
	 * network; otherwise it shows a toast and stops.
	 */
	public void startLouHua() {
		MobclickAgent.onEvent(context, "faultLogIN");
		boolean networkAvailable = NetworkUtils.isNetworkAvailable(context);
		if (!networkAvailable) {
			Toast.makeText(context, R.string.net_work, Toast.LENGTH_SHORT).show();
		} else {
			pickSim();
		}

	}
}
