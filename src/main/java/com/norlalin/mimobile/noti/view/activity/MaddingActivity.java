/*
 * Runs a loading screen that either turns call forwarding on for a SIM and registers the user, or
 * turns it off and unregisters, chosen by the integer "from" extra (1 or 2; any other value leaves
 * only the spinner). Forwarding is changed either through the virtual SIM content provider's
 * "setCallForwarding" method or, for the "电信" carrier, by dialing a code after a confirmation
 * dialog, and a broadcast receiver handles the outcome. A successful outcome starts a background
 * "yh/SyncUserInfo" request whose result returns to the main thread through the handler by message
 * code. The screen then polls the user-status service every two seconds until a final code opens
 * the next screen. Fields such as phoneNumber and simSlot, plus two static flags that steer SIM
 * polling, carry state between these steps.
 */
package com.norlalin.mimobile.noti.view.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.umeng.analytics.MobclickAgent;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norlalin.mimobile.noti.CallFlags;
import com.norlalin.mimobile.noti.MiRoamApp;
import com.norlalin.mimobile.noti.R;
import com.norlalin.mimobile.noti.account.XiaomiAccount;
import com.norlalin.mimobile.noti.base.BaseActivity;
import com.norlalin.mimobile.noti.base.ServiceCreator;
import com.norlalin.mimobile.noti.exit.ActivityStack;
import com.norlalin.mimobile.noti.exit.UserNameManager;
import com.norlalin.mimobile.noti.model.entity.GetUserstatusEntity;
import com.norlalin.mimobile.noti.model.entity.MinumberEntity;
import com.norlalin.mimobile.noti.model.entity.SyncUserInfoEntity;
import com.norlalin.mimobile.noti.model.sp.ImsiSp;
import com.norlalin.mimobile.noti.model.sp.NumSp;
import com.norlalin.mimobile.noti.model.sp.PerminssionSp;
import com.norlalin.mimobile.noti.net.RequestHelper;
import com.norlalin.mimobile.noti.net.UserStatusApi;
import com.norlalin.mimobile.noti.permission.util.lib.PermissionManager;
import com.norlalin.mimobile.noti.permission.util.lib.a.PermissionRequestCallback;
import com.norlalin.mimobile.noti.utils.CarrierUtils;
import com.norlalin.mimobile.noti.utils.DeviceUtils;
import com.norlalin.mimobile.noti.utils.NetworkUtils;
import com.norlalin.mimobile.noti.utils.SimCallUtils;
import com.norlalin.mimobile.noti.view.dialog.CallSettingDialog;
import com.norlalin.mimobile.noti.view.dialog.PromptDialog;
import com.norlalin.mimobile.noti.view.dialog.WarningDialog;

import java.lang.reflect.Type;
import java.util.List;

public class MaddingActivity extends BaseActivity {

    /**
     * Static, so it outlives one instance; it is set once a SIM info read has completed in the
     * activation poll, and onResume reads it to switch on activateRetry.
     */
    private static boolean simReady = false;
    /**
     * Static; while false, the message-4 poll repeats every second without counting. Once true
     * (set by onResume after simReady, or when the provider's "activateSim" call throws), each
     * poll that finds no number counts toward the 20-attempt limit.
     */
    private static boolean activateRetry = false;
    private Animation loadingAnimation;
    private ImageView loadingView;
    private TextView backView;
    private Gson gson = new Gson();

    private BroadcastReceiver forwardReceiver;
    private PromptDialog errorDialog;
    private CallSettingDialog confirmDialog;
    private Intent intent;
    private int fromSource;
    private boolean simInserted;
    private int simSlot;
    private String phoneNumber;
    private String simInfo;
    /**
     * Counts message-4 polls that found no activated number after activateRetry became true; the
     * 20th such poll ends the screen, about twenty seconds at one poll per second.
     */
    private int retryCount = 0;
    /**
     * Time of the last back press that showed the exit hint; it starts at zero, so the first press
     * always shows the hint.
     */
    private long lastBackTime;

    private View notchView;

    /**
     * Shared by both sync tasks; it is set right before each request and appended to the stored
     * number to build one request argument.
     */
    private long requestTime;
    /**
     * Raw response text written by the worker thread and handed to the handler through message 2;
     * numberSyncResult does the same through message 3.
     */
    private String userSyncResult;
    private String numberSyncResult;
    private String userId;
    /**
     * Kept so startUserIdSync can tell whether a request is still running.
     */
    private Thread userInfoSyncThread;
    private Thread numberSyncThread;
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 4) {
                try {
                    // Reads the virtual SIM info for the slot taken from CallFlags; an exception
                    // from the provider or a missing bundle ends the screen with a toast.
                    Bundle simResult = MaddingActivity.this.getContentResolver().call(Uri.parse("content://com.miui.virtualsim.provider.virtualsimInfo"), "getSimInfo", String.valueOf(simSlot), null);
                    simInfo = simResult.getString("sim_info");
                } catch (Exception e) {
                    Toast.makeText(MaddingActivity.this, "读取sim卡出错，请重试", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }

                Type type = new TypeToken<List<MinumberEntity>>() {
                }.getType();
                // The JSON is a list of SIM entries. The loop keeps the activated number of the
                // last entry, so entries [A, null] give null, and an empty list leaves phoneNumber
                // as it was.
                List<MinumberEntity> numberEntities = gson.fromJson(simInfo, type);

                for (MinumberEntity number : numberEntities) {
                    phoneNumber = number.getActivate_phone();
                }

                // Marking the read as done lets the next onResume switch on counted retries.
                simReady = true;
                // Until a resume or an activation error sets activateRetry, polling continues
                // every second with no limit.
                if (!activateRetry) {
                    handler.sendEmptyMessageDelayed(4, 1000);
                } else {
                    if (phoneNumber == null) {
                        retryCount++;
                        // Example: with retryCount at 19, one more empty poll makes it 20, which
                        // fails this test and ends activation.
                        if (retryCount < 20) {
                            handler.sendEmptyMessageDelayed(4, 1000);
                        } else {
                            // Both static flags are reset so a later instance starts polling
                            // afresh; the screen closes right after the toast.
                            simReady = false;
                            activateRetry = false;
                            if (errorDialog == null) {
                                errorDialog = new PromptDialog(MaddingActivity.this);
                                setupErrorDialog();
                            }
                            errorDialog.setOperatorVisible(false);
                            errorDialog.setMessage("短信激活失败，请检查SIM卡资费是否正常");
                            Toast.makeText(MaddingActivity.this, "短信激活失败，请检查SIM卡资费是否正常", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    } else {
                        // A number was found, so the static flags are reset before forwarding
                        // starts and a new instance of the screen does not inherit them.
                        simReady = false;
                        activateRetry = false;
                        forwardCalls(phoneNumber);
                    }
                }

            } else if (msg.what == 2) {
                // "0000" moves on to polling the user-status service, and "0005" shows the
                // busy-server toast and closes; any other rescode leaves the screen waiting.
                SyncUserInfoEntity syncUserInfo = gson.fromJson(userSyncResult, SyncUserInfoEntity.class);
                if (syncUserInfo != null && syncUserInfo.getRescode().equals("0000")) {
                    checkUserStatus();
                } else if (syncUserInfo != null && syncUserInfo.getRescode().equals("0005")) {
                    Toast.makeText(activity, "服务器访问量过大,请过段时间再试", Toast.LENGTH_SHORT).show();
                    activity.finish();
                }
            } else if (msg.what == 3) {
                // On "0000" the stored called-user names are cleared, the two ImsiSp flags are set
                // and status polling for unsubscription starts; any other code leaves the screen
                // waiting.
                SyncUserInfoEntity syncUserInfo = gson.fromJson(numberSyncResult, SyncUserInfoEntity.class);
                if (syncUserInfo != null && syncUserInfo.getRescode().equals("0000")) {
                    userNameManager.deleteCalledUserNames();
                    ImsiSp.saveisFirst(true);
                    ImsiSp.saveisShowFirst(true);
                    checkUnsubscribeStatus();
                }
            } else if (msg.what == 6) {
                // Both sync tasks send this code when the request returns null or throws.
                Toast.makeText(MaddingActivity.this, "网络连接异常", Toast.LENGTH_SHORT).show();
                finish();
            }
            super.handleMessage(msg);
        }
    };
    private UserNameManager userNameManager = new UserNameManager();

    @Override
    public int getLayoutId() {
        return R.layout.activity_madding;
    }

    @Override
    public void initViews() {
        // Fetched once here and used later by numberSyncTask; userIdSyncTask and the status checks
        // fetch the id again.
        userId = XiaomiAccount.getInstance().getUserIdBlocking();
        loadingView = findViewById(R.id.loading_madding);
        loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.load);
        backView = findViewById(R.id.tv_back_madding);
        loadingView.startAnimation(loadingAnimation);
        // The confirmation dialog must exist before setDialogAtBottom below reads its window.
        confirmDialog = new CallSettingDialog(activity);

        notchView = findViewById(R.id.liuhai_madding);

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dropping queued messages and delayed runnables stops the SIM poll and the status
                // checks from acting after the user leaves.
                handler.removeCallbacksAndMessages(null);
                openActivity(StartActivity.class);
                finish();
            }
        });

        // Cancelling the confirmation dialog, for example with back, closes the whole screen.
        confirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        setDialogAtBottom();

        intent = getIntent();
        // 1 starts activation and 2 starts unsubscription; a missing extra gives 0, which initData
        // ignores.
        fromSource = intent.getIntExtra("from", 0);


        // Only a warning; the flow goes on without a network.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.net_work, Toast.LENGTH_SHORT).show();
        }


        // 刘海屏时显示顶部占位视图
        if (SystemProperties.getInt("ro.miui.notch", 0) == 1) {
            notchView.setVisibility(View.VISIBLE);
        } else {
            notchView.setVisibility(View.GONE);
        }
    }

    @Override
    public void initData() {
        if (fromSource == 1) {
            // Receiver for the activation outcome: a true "result" extra starts the user sync,
            // while false or a missing extra shows the error dialog.
            forwardReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    boolean result = intent.getBooleanExtra("result", false);
                    if (result) {
                        MobclickAgent.onEvent(MaddingActivity.this, "callForwardTrue_1");
                        startUserIdSync();
                    } else {
                        MobclickAgent.onEvent(MaddingActivity.this, "callForwardFalse_1");
                        if (errorDialog == null) {
                            errorDialog = new PromptDialog(MaddingActivity.this);
                            setupErrorDialog();
                        }
                        // With CallFlags.isDefaultSim set, the dialog offers a retry and a button
                        // that calls the carrier; otherwise only the message changes, depending on
                        // the network.
                        if (CallFlags.isDefaultSim) {
                            errorDialog.setOperatorVisible(true);
                            errorDialog.setMessage("呼叫转移设置失败，请联系您的运营商客服");
                            errorDialog.setCallAgainListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    MobclickAgent.onEvent(MaddingActivity.this, "callfalse_2");
                                    forwardCalls(phoneNumber);
                                    errorDialog.dismiss();
                                }
                            });

                            errorDialog.setOperatorListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    MobclickAgent.onEvent(MaddingActivity.this, "callfalse_1");
                                    // Picks the number to dial from the carrier name, using the
                                    // same slot; for any other carrier nothing is dialed, but the
                                    // dialog still closes and ActivityStack.finishAll runs.
                                    if ("联通".equals(CarrierUtils.getCarrier(phoneNumber))) {
                                        SimCallUtils.callWithSim(MaddingActivity.this, simSlot, "tel:" + "10010");
                                    } else if ("移动".equals(CarrierUtils.getCarrier(phoneNumber))) {
                                        SimCallUtils.callWithSim(MaddingActivity.this, simSlot, "tel:" + "10086");
                                    }
                                    errorDialog.dismiss();
                                    ActivityStack.finishAll();
                                }
                            });
                        } else {
                            if (NetworkUtils.isNetworkAvailable(MaddingActivity.this)) {
                                errorDialog.setOperatorVisible(false);
                                errorDialog.setMessage("呼叫转移设置失败，尝试将您的手机卡设置为主卡(上网卡)，再次尝试开通");
                            } else {
                                errorDialog.setOperatorVisible(false);
                                errorDialog.setMessage("网络异常，请检查网络后重试");
                            }
                        }
                        errorDialog.show();
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.intent.action.login");
            registerReceiver(forwardReceiver, intentFilter);

            // CallFlags supplies the slot and, if known, its number; a null number means the SIM
            // must first be activated and then polled.
            simSlot = CallFlags.simIndex;
            phoneNumber = CallFlags.simNumber;

            if (phoneNumber == null) {

                try {
                    // Asks the provider to activate the SIM; if this throws, activateRetry is set
                    // so the poll below counts attempts from the start.
                    MaddingActivity.this.getContentResolver().call(Uri.parse("content://com.miui.virtualsim.provider.virtualsimInfo"), "activateSim", String.valueOf(simSlot), null);
                } catch (Exception e) {

                    activateRetry = true;

                }

                // Starts the message-4 poll at once; the handler then repeats it every second.
                Message msg = new Message();
                msg.what = 4;
                MaddingActivity.this.handler.sendMessage(msg);
            } else {
                forwardCalls(phoneNumber);
            }
        } else if (fromSource == 2) {
            showUnsubscribeDialog();
        }
    }

    /**
     * Action 1 is the activation dial and any other value is the cancel dial. Both only set up and
     * show the bottom confirmation dialog, and the dial happens when the user confirms.
     */
    private void requestCallPermissions(int action) {

        // The dialog is shown from onStart; onDenied and onRationale instead unregister the
        // forwarding receiver and close the screen.
        PermissionManager.getInstance().request(activity, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS},
                new PermissionRequestCallback() {
                    @Override
                    public void onStart() {
                        {
                            if (action == 1) {
                                confirmDialog.setActivateListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        MobclickAgent.onEvent(MaddingActivity.this, "CTphoneConfirm");
                                        // Dials through the chosen slot, then starts the user sync
                                        // here directly rather than from the receiver.
                                        SimCallUtils.callWithSim(activity, simSlot, "tel:*92" + "15500000001");
                                        ImsiSp.saveisFirst(true);
                                        ImsiSp.saveisShowFirst(true);
                                        confirmDialog.dismiss();
                                        startUserIdSync();
                                    }
                                });
                                confirmDialog.show();
                            } else {
                                confirmDialog.setActivateListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The cancel dial leads straight into the number sync.
                                        SimCallUtils.callWithSim(activity, simSlot, "tel:*730");
                                        confirmDialog.dismiss();
                                        startNumberSync();

                                    }
                                });
                                confirmDialog.show();
                            }
                        }
                    }

                    @Override
                    public void onRequest(String... permissions) {
                    }

                    @Override
                    public void onDenied(String... permissions) {
                        Toast.makeText(MaddingActivity.this, "没有拨打电话权限，无法继续开通，请到系统设置中设置", Toast.LENGTH_SHORT).show();
                        if (forwardReceiver != null) {
                            unregisterReceiver(forwardReceiver);
                            forwardReceiver = null;
                        }
                        finish();
                    }

                    @Override
                    public void onRationale(String... permissions) {
                        Toast.makeText(MaddingActivity.this, "权限申请失败或权限未开启,请到设置开启权限", Toast.LENGTH_SHORT).show();
                        if (forwardReceiver != null) {
                            unregisterReceiver(forwardReceiver);
                            forwardReceiver = null;
                        }
                        finish();
                    }
                });

    }


    //呼叫转移启动
    private void forwardCalls(String activatePhone) {

        // Saves the field phoneNumber, not the argument; every caller passes phoneNumber, so the
        // two match.
        NumSp.saveNum(phoneNumber);

        // The carrier name picks the route; a carrier matching none of the three strings does
        // nothing and the screen keeps loading.
        if ("电信".equals(CarrierUtils.getCarrier(activatePhone))) {
            requestCallPermissions(1);
        } else if ("联通".equals(CarrierUtils.getCarrier(activatePhone))) {
            // Action 1 asks the provider to set forwarding on the slot toward the given number;
            // the screen then waits for the broadcast handled by the receiver registered in
            // initData.
            Bundle activateCall = new Bundle();
            activateCall.putInt("action", 1);
            activateCall.putInt("slot_id", simSlot);
            activateCall.putString("phone_number", "13000000001");
            getContentResolver().call(Uri.parse("content://com.miui.virtualsim.provider.virtualsimInfo"), "setCallForwarding", null, activateCall);
        } else if ("移动".equals(CarrierUtils.getCarrier(activatePhone))) {
            Bundle activateCall = new Bundle();
            activateCall.putInt("action", 1);
            activateCall.putInt("slot_id", simSlot);
            activateCall.putString("phone_number", "15500000001");
            getContentResolver().call(Uri.parse("content://com.miui.virtualsim.provider.virtualsimInfo"), "setCallForwarding", null, activateCall);
        }
    }

    /**
     * Docks the confirmation dialog to the bottom at the full display width.
     */
    private void setDialogAtBottom() {
        Window confirmDialogWindow = confirmDialog.getWindow();
        confirmDialogWindow.setGravity(Gravity.BOTTOM);
        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = confirmDialogWindow.getAttributes();
        lp.width = display.getWidth();
        confirmDialogWindow.setAttributes(lp);
    }

    /**
     * Polls the user-status service every two seconds, keyed by phoneNumber followed by the
     * account user id. It stops on "100", "102" or "104", or on a failure while there is no
     * network.
     */
    private void checkUserStatus() {
        // Unregistering here means later forwarding broadcasts no longer restart the sync.
        if (forwardReceiver != null) {
            unregisterReceiver(forwardReceiver);
            forwardReceiver = null;
        }
        // Each retry comes back through here, so this check ends the polling chain once the
        // activity is destroyed.
        if (isDestroyed()) {
            return;
        }
        if (handler == null) {
            handler = new Handler();
        }
        // The two-second delay is the polling interval; onDestroy drops any runnable still queued.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Call<GetUserstatusEntity> call = ServiceCreator.createService("https://service.example/", UserStatusApi.class).getUserStatus(phoneNumber + XiaomiAccount.getInstance().getUserIdBlocking());
                call.enqueue(new Callback<GetUserstatusEntity>() {
                    @Override
                    public void onResponse(Call<GetUserstatusEntity> call, Response<GetUserstatusEntity> response) {
                        GetUserstatusEntity status = response.body();
                        if (status != null && status.getRescode() != null) {
                            Log.e("Madding", status.getRescode());
                            // "100" and "102" both finish registration, but only "100" also stores
                            // the number and resets the first-run and permission flags. Example:
                            // "102" skips those saves and still opens MostActivity.
                            if (status.getRescode().equals("100") || "102".equals(status.getRescode())) {
                                if (status.getRescode().equals("100")) {
                                    NumSp.saveNum(phoneNumber);
                                    ImsiSp.saveisFirst(true);
                                    ImsiSp.saveisShowFirst(true);
                                    PerminssionSp.saveCallStatePermission(false);
                                    PerminssionSp.saveChannelStatePermission(false);


                                }
                                loadingView.clearAnimation();
                                PerminssionSp.savePermission(true);
                                openActivity(MostActivity.class);
                                finish();

                            } else if (status.getRescode().equals("104")) {
                                // "104" shows the repeat-registration dialog. Its cancel listener
                                // replaces the one from setupErrorDialog and returns to
                                // StartActivity.
                                if (errorDialog == null) {
                                    errorDialog = new PromptDialog(MaddingActivity.this);
                                    MaddingActivity.this.setupErrorDialog();
                                }
                                errorDialog.setOperatorVisible(false);
                                errorDialog.setMessage("重复注册");
                                errorDialog.setCancelListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        loadingView.clearAnimation();
                                        MaddingActivity.this.openActivity(StartActivity.class);
                                        finish();
                                    }
                                });
                                errorDialog.show();

                            } else {
                                // Any other code polls again after the next two-second delay.
                                checkUserStatus();
                            }
                        } else {
                            checkUserStatus();
                        }
                    }

                    @Override
                    public void onFailure(Call<GetUserstatusEntity> call, Throwable t) {
                        // Without a network it only shows a toast and stops polling; with a
                        // network it retries.
                        if (!NetworkUtils.isNetworkAvailable(activity)) {
                            Toast.makeText(MiRoamApp.mContextGlobal, R.string.net_work, Toast.LENGTH_SHORT).show();
                        } else {
                            checkUserStatus();
                        }
                    }
                });

            }
        }, 2000);
    }


    /**
     * Polls like checkUserStatus, but keyed by the number stored in NumSp and with end codes for
     * unsubscription.
     */
    private void checkUnsubscribeStatus() {
        if (forwardReceiver != null) {
            unregisterReceiver(forwardReceiver);
            forwardReceiver = null;
        }
        if (isDestroyed()) {
            return;
        }
        if (handler == null) {
            handler = new Handler();
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Call<GetUserstatusEntity> call = ServiceCreator.createService("https://service.example/", UserStatusApi.class).getUserStatus(NumSp.getNum() + XiaomiAccount.getInstance().getUserIdBlocking());
                call.enqueue(new Callback<GetUserstatusEntity>() {
                    @Override
                    public void onResponse(Call<GetUserstatusEntity> call, Response<GetUserstatusEntity> response) {
                        GetUserstatusEntity status = response.body();
                        if (status == null) {
                            checkUnsubscribeStatus();
                            return;
                        }
                        // "200" clears the permission flag and opens OpenUpActivity; "201", "202"
                        // and "203" close with an error toast; a null body or any other code polls
                        // again.
                        if (status.getRescode().equals("200")) {
                            loadingView.clearAnimation();
                            PerminssionSp.savePermission(false);
                            openActivity(OpenUpActivity.class);
                            finish();
                        } else if (status.getRescode().equals("201")) {
                            Toast.makeText(MaddingActivity.this, "网络服务异常，请等一段时间再试", Toast.LENGTH_SHORT).show();
                            finish();
                        } else if (status.getRescode().equals("202") || status.getRescode().equals("203")) {
                            Toast.makeText(MaddingActivity.this, "系统服务异常，请等一段时间再试", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            checkUnsubscribeStatus();
                        }
                    }

                    @Override
                    public void onFailure(Call<GetUserstatusEntity> call, Throwable t) {
                        // Unlike checkUserStatus, a failed call always retries, even without a
                        // network.
                        checkUnsubscribeStatus();
                    }
                });
            }
        }, 2000);
    }

    private void startUserIdSync() {
        // A thread starts only when none is running, so repeated broadcasts or clicks do not send
        // overlapping requests; a finished thread is replaced.
        if (userInfoSyncThread == null || !userInfoSyncThread.isAlive()) {
            userInfoSyncThread = new Thread(userIdSyncTask);
            userInfoSyncThread.start();
        }
    }

    private void startNumberSync() {
        if (numberSyncThread == null || !numberSyncThread.isAlive()) {
            numberSyncThread = new Thread(numberSyncTask);
            numberSyncThread.start();
        }
    }

    /**
     * Runs on the thread from startUserIdSync. The response goes back through handler code 2, or
     * code 6 when it is null or an exception occurs.
     */
    private Runnable userIdSyncTask = new Runnable() {
        @Override
        public void run() {
            String serviceToken = XiaomiAccount.getInstance().getServiceTokenBlocking();
            requestTime = System.currentTimeMillis();
            try {
                // The fourth argument is "1" here and "0" in numberSyncTask. The second-to-last
                // joins the stored number and requestTime as text, e.g. "13800000000" and
                // 1700000000000 give "138000000001700000000000".
                userSyncResult = RequestHelper.submitOrder(MaddingActivity.this,"yh/SyncUserInfo",serviceToken,"1",NumSp.getNum(),
                        XiaomiAccount.getInstance().getUserIdBlocking(),"1","1","99","","99","1","99","0",
                        NumSp.getNum() + requestTime + "",String.valueOf(DeviceUtils.getVersionCode(MaddingActivity.this)));

                if (userSyncResult == null) {
                    Message message = new Message();
                    message.what = 6;
                    handler.sendMessage(message);

                } else {
                    Message message = new Message();
                    message.what = 2;
                    handler.sendMessage(message);
                }
            } catch (Exception e) {
                e.printStackTrace();
                handler.sendEmptyMessage(6);
            }
        }
    };

    /**
     * Sends the same request as userIdSyncTask but reports through code 3 and uses the userId read
     * in initViews.
     */
    private Runnable numberSyncTask = new Runnable() {
        @Override
        public void run() {
            String serviceToken = XiaomiAccount.getInstance().getServiceTokenBlocking();
            requestTime = System.currentTimeMillis();

            try {
                numberSyncResult = RequestHelper.submitOrder(MaddingActivity.this,"yh/SyncUserInfo",serviceToken,"0",NumSp.getNum(),
                        userId,"1","1","99","","99","1","99","0",
                        NumSp.getNum() + requestTime + "",String.valueOf(DeviceUtils.getVersionCode(MaddingActivity.this)));

                if (numberSyncResult == null) {
                    Message message = new Message();
                    message.what = 6;
                    handler.sendMessage(message);

                } else {
                    Message message = new Message();
                    message.what = 3;
                    handler.sendMessage(message);
                }
            } catch (Exception e) {
                e.printStackTrace();
                handler.sendEmptyMessage(6);
            }
        }
    };

    /**
     * Looks for the SIM whose activated number matches the stored one. A match cancels forwarding
     * on that slot; otherwise a warning dialog lets the user continue unsubscribing without
     * cancelling forwarding.
     */
    private void showUnsubscribeDialog() {
        Bundle simResult = getContentResolver().call(Uri.parse("content://com.miui.virtualsim.provider.virtualsimInfo"), "getSimInfo", "-1", null);
        String simInfo = simResult.getString("sim_info");
        Type type = new TypeToken<List<MinumberEntity>>() {
        }.getType();
        List<MinumberEntity> numberEntities = gson.fromJson(simInfo, type);

        for (MinumberEntity number : numberEntities) {
            // The first matching entry wins and ends the method; entries with no activated number
            // only record whether any of them has a SIM inserted.
            if (NumSp.getNum().equals(number.getActivate_phone())) {
                simSlot = number.getSim_index();
                registerForwardReceiver();
                return;
            } else if (number.getActivate_phone() == null) {
                if (number.isSim_inserted()) {
                    simInserted = true;
                }
            }
        }

        WarningDialog quitConfirmDialog = new WarningDialog(this);
        quitConfirmDialog.setConfirmText("继续注销");
        quitConfirmDialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quitConfirmDialog.dismiss();
                finish();
            }
        });

        quitConfirmDialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quitConfirmDialog.dismiss();
                startNumberSync();
            }
        });

        // The warning text depends on whether an inserted SIM without an activated number was
        // seen; either way, confirming runs the number sync.
        if (simInserted) {
            quitConfirmDialog.setWarning("移动/联通拨打##002#取消呼转，电信拨打*730取消呼转", 0);
            quitConfirmDialog.show();
        } else {
            quitConfirmDialog.setWarning("开通业务号码不在当前手机中，注销将不会取消呼叫转移号码，是否继续注销？", 0);
            quitConfirmDialog.show();
        }
    }

    /**
     * Registers the receiver for the cancel outcome, then starts the cancel by the same carrier
     * routes as forwardCalls, with action 2 instead of 1.
     */
    private void registerForwardReceiver() {
        forwardReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean result = intent.getBooleanExtra("result", false);
                // With "where" equal to 1 the result is ignored. Otherwise true and false both go
                // on to the number sync, and false also shows a toast, so unsubscription goes
                // ahead even when cancelling forwarding failed.
                int from = intent.getIntExtra("where", 0);
                if (from == 1) {
                    startNumberSync();
                } else {
                    if (result) {
                        MobclickAgent.onEvent(MaddingActivity.this, "callForwardTrue_0");
                        startNumberSync();
                    } else {
                        MobclickAgent.onEvent(MaddingActivity.this, "callForwardFalse_0");
                        Toast.makeText(MaddingActivity.this, "呼叫转移取消失败，请联系您的运营商客服", Toast.LENGTH_SHORT).show();
                        startNumberSync();
                    }
                }

            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.logout");
        registerReceiver(forwardReceiver, intentFilter);

        // A carrier matching none of the three names sends no cancel request, and the screen
        // waits.
        if ("电信".equals(CarrierUtils.getCarrier(NumSp.getNum()))) {
            requestCallPermissions(2);
        } else if ("联通".equals(CarrierUtils.getCarrier(NumSp.getNum()))) {
            Bundle cancelCall = new Bundle();
            cancelCall.putInt("action", 2);
            cancelCall.putInt("slot_id", simSlot);
            cancelCall.putString("phone_number", "13000000001");
            getContentResolver().call(Uri.parse("content://com.miui.virtualsim.provider.virtualsimInfo"), "setCallForwarding", null, cancelCall);
        } else if ("移动".equals(CarrierUtils.getCarrier(NumSp.getNum()))) {
            Bundle cancelCall = new Bundle();
            cancelCall.putInt("action", 2);
            cancelCall.putInt("slot_id", simSlot);
            cancelCall.putString("phone_number", "15500000001");
            getContentResolver().call(Uri.parse("content://com.miui.virtualsim.provider.virtualsimInfo"), "setCallForwarding", null, cancelCall);
        }

    }

    /**
     * Centers the error dialog at full width and makes it non-cancelable, so back cannot dismiss
     * it. Every place that creates errorDialog calls this right after. Its cancel button closes
     * the screen unless a caller replaces the listener, as the "104" branch does.
     */
    private void setupErrorDialog() {
        Window errorDialogWindow = errorDialog.getWindow();
        errorDialogWindow.setGravity(Gravity.CENTER);
        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = errorDialogWindow.getAttributes();
        lp.width = display.getWidth();
        errorDialogWindow.setAttributes(lp);
        errorDialog.setCancelable(false);
        errorDialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorDialog.dismiss();
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back while the confirmation dialog is showing closes the screen; on the unsubscribe path
        // ("from" is 2), back otherwise does nothing.
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
            finish();
        } else if (fromSource != 2) {
            long currentTime = System.currentTimeMillis();
            // Two presses within two seconds go to StartActivity. Example: a press at t shows the
            // hint and stores t; a press at t+1500 exits, while one at t+2500 shows the hint
            // again.
            if (currentTime - lastBackTime > 2000) {
                Toast.makeText(this, "再按一次退出页面", Toast.LENGTH_SHORT).show();
                lastBackTime = currentTime;
            } else {
                handler.removeCallbacksAndMessages(null);
                openActivity(StartActivity.class);
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver if no earlier step did; clearing the handler drops the pending
        // SIM poll and any delayed status checks.
        if (forwardReceiver != null) {
            unregisterReceiver(forwardReceiver);
            forwardReceiver = null;
        }
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // simReady means a SIM read has happened, so coming back to the screen after that switches
        // the poll to counted retries.
        if (simReady) {
            activateRetry = true;
        }
    }
}
