/*
 * Runs the launch screen. On first use it shows an agreement panel; otherwise it asks for account,
 * storage, phone and contacts permissions, makes sure an account is signed in, and authenticates
 * the user on a worker thread. The worker reports back to a main-thread handler by message code,
 * and the handler stores the returned number and permission flags in shared preferences before
 * calling goNext. goNext reads the stored permission flag and either opens OpenUpActivity or
 * fetches the call-forward numbers, chooses one by the carrier of the saved own number, and opens
 * MostActivity with an isGoChange extra. Fields such as deviceId, userId, authResponse and
 * pushType are written by earlier steps and read by later ones, so the order is
 * requestPermissions, then signInAndAuthenticate, then the auth thread, then goNext.
 */
package com.norlalin.mimobile.noti.view.activity;

import android.Manifest;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.norlalin.mimobile.noti.CallFlags;
import com.norlalin.mimobile.noti.MiRoamApp;
import com.norlalin.mimobile.noti.R;
import com.norlalin.mimobile.noti.account.XiaomiAccount;
import com.norlalin.mimobile.noti.base.BaseActivity;
import com.norlalin.mimobile.noti.base.ServiceCreator;
import com.norlalin.mimobile.noti.exit.ActivityStack;
import com.norlalin.mimobile.noti.model.entity.GetCallForwardPhoneEntity;
import com.norlalin.mimobile.noti.model.entity.UserAuthenticationEntity;
import com.norlalin.mimobile.noti.model.sp.ImsiSp;
import com.norlalin.mimobile.noti.model.sp.NumSp;
import com.norlalin.mimobile.noti.model.sp.PerminssionSp;
import com.norlalin.mimobile.noti.net.CallForwardPhoneApi;
import com.norlalin.mimobile.noti.net.RequestHelper;
import com.norlalin.mimobile.noti.permission.util.lib.PermissionManager;
import com.norlalin.mimobile.noti.permission.util.lib.a.PermissionRequestCallback;
import com.norlalin.mimobile.noti.utils.CarrierUtils;
import com.norlalin.mimobile.noti.utils.DeviceUtils;
import com.norlalin.mimobile.noti.utils.NetworkUtils;

/**
 * Also serves as the click listener for the agreement panel's checkbox, its two agreement links,
 * and its back and OK buttons.
 */
public class StartActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = StartActivity.class.getSimpleName();
    /**
     * Set from getIntent inside the permission callback's onStart, and read only there.
     */
    private Intent launchIntent;
    /**
     * Rebuilt by goNext or its callbacks each time before it is started, so the extras it carries
     * depend only on the branch just taken.
     */
    private Intent nextIntent;
    /**
     * Read in onStart and sent with the authentication request; it stays null when readDeviceId
     * catches a SecurityException.
     */
    private String deviceId;
    private int launchFrom;
    /**
     * Both values come from the launching intent and default to 0 when absent. A non-zero pushType
     * makes goNext add where=4 when it opens OpenUpActivity.
     */
    private int pushType;
    /**
     * True from the start of a permission request until its onStart callback runs; onRestart
     * finishes the activity while it is still true.
     */
    private boolean permissionRequested;
    private RelativeLayout openLayout;
    private LinearLayout haveLayout;
    /**
     * True while the account login callback is pending; it changes back-press handling and makes
     * onRestart close every activity in ActivityStack.
     */
    private boolean loggingIn;

    private Gson jsonParser = new Gson();

    /**
     * Returns the telephony device id, or null when the call throws SecurityException because the
     * phone-state permission is not granted.
     */
    private String readDeviceId(Context context) {
        String deviceId = null;
        try {
            TelephonyManager tm;
            tm = (TelephonyManager) context.getSystemService(TELEPHONY_SERVICE);
            deviceId = tm.getDeviceId();
        } catch (SecurityException ignored) {
        }
        return deviceId;
    }

    //私有变量初始化
    private String userId;
    /**
     * Raw reply body written by the auth thread before it posts message 1, which the handler
     * parses.
     */
    private String authResponse;
    /**
     * Kept so that a running authentication is not started twice; the handler and
     * signInAndAuthenticate both check isAlive before creating a new thread.
     */
    private Thread userAuthThread;
    /**
     * Starts true, so OK works until the checkbox is cleared; the checkbox toggles it, and OK
     * requires it before asking for permissions.
     */
    private boolean agreementChecked = true;
    private CheckBox firstCheckBox;
    private TextView userAgreementView;
    private TextView networkAgreementView;
    private TextView backView;
    private TextView okView;
    /**
     * Dispatches by message code: 1 parses the auth reply, 2 shows an auth error and finishes, 3
     * shows a network error and opens MostActivity or finishes, 4 calls goNext without
     * authenticating, and 5 starts the auth thread. It is built with no Looper argument, so it
     * handles messages on the thread that constructs the activity.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                UserAuthenticationEntity authEntity = null;
                try {
                    // A malformed body throws JsonSyntaxException, which is swallowed and leaves
                    // authEntity null for the check below.
                    authEntity = jsonParser.fromJson(authResponse, UserAuthenticationEntity.class);
                } catch (JsonSyntaxException e) {
                }
                // A reply that does not parse, or that has no retCode, ends as a failed request does.
                if (authEntity == null || authEntity.getRetCode() == null) {
                    sendEmptyMessage(2);
                }
                if (authEntity != null) {
                    if (authEntity.getRetCode() != null) {
                        // The returned mobile number is saved for pickCarrierNum, which chooses
                        // the forward number by that number's carrier.
                        if (authEntity.getMobile() != null)
                            NumSp.saveNum(authEntity.getMobile());
                        // Status 1 or 2 sets the call-state flag; any other value leaves the
                        // stored flag as it was.
                        if (authEntity.getStatus() == 1)
                            PerminssionSp.saveCallStatePermission(true);
                        else if (authEntity.getStatus() == 2)
                            PerminssionSp.saveCallStatePermission(false);
                        // entrID follows the same pattern for the channel flag: 1 sets it true, 2
                        // false, and other values leave it unchanged.
                        if (authEntity.getEntrID() == 1)
                            PerminssionSp.saveChannelStatePermission(true);
                        else if (authEntity.getEntrID() == 2)
                            PerminssionSp.saveChannelStatePermission(false);
                        // Both branches call goNext; only retCode 0000 stores the permission flag
                        // as true. For example, retCode 0001 stores false, and goNext with a
                        // network then opens OpenUpActivity instead of looking up forward numbers.
                        if (authEntity.getRetCode().equals("0000")) {
                            PerminssionSp.savePermission(true);
                            goNext();
                        } else {
                            PerminssionSp.savePermission(false);
                            goNext();
                        }
                    }
                }
            }
            if (msg.what == 2) {
                Toast.makeText(StartActivity.this, "用户鉴权返回异常", Toast.LENGTH_SHORT).show();
                finish();
            }
            if (msg.what == 3) {
                Toast.makeText(StartActivity.this, "网络连接异常", Toast.LENGTH_SHORT).show();
                // Falls back on the flag stored by an earlier run: if permission was granted
                // before, MostActivity opens even without a reply.
                if (PerminssionSp.getPermission()) {
                    Intent mIntent = new Intent(StartActivity.this, MostActivity.class);
                    startActivity(mIntent);
                } else
                    finish();
            }
            if (msg.what == 4)
                goNext();
            if (msg.what == 5) {
                // This guard keeps a second auth thread from starting while one is running.
                // signInAndAuthenticate uses the same check, because requestPermissions can run again
                // from onRestart.
                if (userAuthThread == null || !userAuthThread.isAlive()) {
                    userAuthThread = new Thread(authRunnable);
                    userAuthThread.start();
                }
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.activity_start;
    }

    @Override
    public void initViews() {
        openLayout = findViewById(R.id.rl_open_start);
        haveLayout = findViewById(R.id.rl_starthave_start);
        // getfirstHave chooses the panel. The agreement panel waits for OK before any permission
        // request, while the other panel asks at once.
        if (PerminssionSp.getfirstHave()) {
            openLayout.setVisibility(View.GONE);
            haveLayout.setVisibility(View.VISIBLE);
            bindViews();
        } else {
            haveLayout.setVisibility(View.GONE);
            openLayout.setVisibility(View.VISIBLE);
            requestPermissions();
        }
    }

    @Override
    public void initData() {
    }

    /**
     * Wires the agreement panel's five views to onClick; only initViews calls it, and only when
     * that panel is shown.
     */
    private void bindViews() {
        firstCheckBox = findViewById(R.id.cb_first);
        userAgreementView = findViewById(R.id.agreement_user);
        networkAgreementView = findViewById(R.id.agreement_insetnet);
        backView = findViewById(R.id.back_first);
        okView = findViewById(R.id.ok_first);
        firstCheckBox.setOnClickListener(this);
        userAgreementView.setOnClickListener(this);
        networkAgreementView.setOnClickListener(this);
        backView.setOnClickListener(this);
        okView.setOnClickListener(this);
    }

    //goNext：根据网络状态和鉴权结果决定进入的页面
    private void goNext() {
        // The stored permission flag decides between the call-forward lookup and the other exit.
        // With the flag set, the same lookup runs whether or not a network is reported; without
        // it, the offline case shows a toast and finishes, and the online case opens
        // OpenUpActivity.
        if (!NetworkUtils.isNetworkAvailable(MiRoamApp.mContextGlobal)) {
            if (PerminssionSp.getPermission()) {
                CallForwardPhoneApi phoneApi = ServiceCreator.createService("https://service.example/",
                        CallForwardPhoneApi.class);
                // Enqueued asynchronously, so the callbacks run after goNext has returned. A null
                // body is only logged, and the activity stays on this screen.
                phoneApi.getCallForwardPhone().enqueue(new Callback<GetCallForwardPhoneEntity>() {
                    @Override
                    public void onResponse(Call<GetCallForwardPhoneEntity> call, Response<GetCallForwardPhoneEntity> response) {
                        GetCallForwardPhoneEntity getCallForwardphone = response.body();
                        if (getCallForwardphone != null) {
                            nextIntent = new Intent(StartActivity.this, MostActivity.class);
                            // isGoChange is true only when a number was chosen, it differs from
                            // the stored forward number, and getShowFirst is false. For example,
                            // stored A, chosen B and getShowFirst false give true; chosen A gives
                            // false.
                            if ("0000".equals(getCallForwardphone.getReCode())) {
                                CallFlags.callerName = pickCarrierNum(getCallForwardphone.getCallForwardPhoneNo());
                                // pickCarrierNum can return null, for example when no own number
                                // is saved or the carrier is not one of the three; then there is
                                // no forward number to change to.
                                if (CallFlags.callerName != null && !CallFlags.callerName.equals(NumSp.getCallForwardNum()) && !ImsiSp.getShowFirst()) {
                                    nextIntent.putExtra("isGoChange", true);
                                    startActivity(nextIntent);
                                } else {
                                    nextIntent.putExtra("isGoChange", false);
                                    startActivity(nextIntent);
                                }
                            } else {
                                nextIntent.putExtra("isGoChange", false);
                                startActivity(nextIntent);
                            }
                        } else
                            Log.d(TAG, "getCallForwardPhoneEntity=null");
                    }

                    @Override
                    public void onFailure(Call<GetCallForwardPhoneEntity> call, Throwable t) {
                        // A failed lookup closes this screen even when the permission flag is set,
                        // unlike message 3 in the handler.
                        Toast.makeText(activity, "网络连接异常", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            } else {
                Toast.makeText(this, R.string.net_work, Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {
            if (PerminssionSp.getPermission()) {
                CallForwardPhoneApi phoneApi = ServiceCreator.createService("https://service.example/",
                        CallForwardPhoneApi.class);
                phoneApi.getCallForwardPhone().enqueue(new Callback<GetCallForwardPhoneEntity>() {
                    @Override
                    public void onResponse(Call<GetCallForwardPhoneEntity> call, Response<GetCallForwardPhoneEntity> response) {
                        GetCallForwardPhoneEntity getCallForwardphone = response.body();
                        if (getCallForwardphone != null) {
                            nextIntent = new Intent(StartActivity.this, MostActivity.class);
                            if ("0000".equals(getCallForwardphone.getReCode())) {
                                CallFlags.callerName = pickCarrierNum(getCallForwardphone.getCallForwardPhoneNo());
                                if (CallFlags.callerName != null && !CallFlags.callerName.equals(NumSp.getCallForwardNum()) && !ImsiSp.getShowFirst()) {
                                    nextIntent.putExtra("isGoChange", true);
                                    startActivity(nextIntent);
                                } else {
                                    nextIntent.putExtra("isGoChange", false);
                                    startActivity(nextIntent);
                                }
                            } else {
                                nextIntent.putExtra("isGoChange", false);
                                startActivity(nextIntent);
                            }
                        } else
                            Log.d(TAG, "getCallForwardPhoneEntity=null");
                    }

                    @Override
                    public void onFailure(Call<GetCallForwardPhoneEntity> call, Throwable t) {
                        Toast.makeText(activity, "网络连接异常", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            } else {
                // Without the stored permission the user goes to OpenUpActivity, with where=4
                // added only when the launch intent carried a non-zero push_type.
                nextIntent = new Intent(this, OpenUpActivity.class);
                if (pushType != 0) {
                    nextIntent.putExtra("where", 4);
                }
                startActivity(nextIntent);
            }
        }
    }

    //鉴权服务
    Runnable authRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on a worker thread, so the service-token lookup may block here. Results
            // return to the UI thread only through handler messages, each delayed 500 ms.
            String serviceToken = XiaomiAccount.getInstance().getServiceTokenBlocking();
            try {
                // userId and deviceId must already be set: onStart fills deviceId and then calls
                // signInAndAuthenticate, which fills userId before this thread starts. The app
                // version code is sent as a string.
                authResponse = RequestHelper.requestWithImei(StartActivity.this, "yh/UserAuthentication",
                        userId, serviceToken, deviceId, String.valueOf(DeviceUtils.getVersionCode(StartActivity.this)));
                if (authResponse != null) {
                    handler.sendEmptyMessageDelayed(1, 500);
                } else {
                    handler.sendEmptyMessageDelayed(3, 500);
                }
            } catch (Exception e) {
                handler.sendEmptyMessageDelayed(2, 500);
            }
        }
    };

    /**
     * Sets the pending mark before asking. onStart clears it, reads the device id and launch
     * extras, and then signs in.
     */
    private void requestPermissions() {
        permissionRequested = true;
        PermissionManager.getInstance().request(activity,
                new String[]{Manifest.permission.GET_ACCOUNTS,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.CALL_PHONE,
                        Manifest.permission.READ_CONTACTS},
                new PermissionRequestCallback() {
                    @Override
                    public void onStart() {
                        permissionRequested = false;
                        deviceId = readDeviceId(StartActivity.this);
                        launchIntent = getIntent();
                        //获取到intent中的数据包

                        if (launchIntent != null) {
                            //包含了启动源和type
                            launchFrom = launchIntent.getIntExtra("launchfrom", 0);
                            pushType = launchIntent.getIntExtra("push_type", 0);
                            if (launchFrom == 1 && pushType == 0) {
                            }
                        }
                        signInAndAuthenticate();
                    }

                    @Override
                    public void onRequest(String... permissions) {
                    }

                    @Override
                    public void onDenied(String... permissions) {
                        // onDenied and onRationale both show a toast and finish, so neither one
                        // reaches signInAndAuthenticate.
                        Toast.makeText(StartActivity.this, "没有读取账号权限，无法进入，请到系统设置中设置", Toast.LENGTH_SHORT).show();
                        finish();
                    }

                    @Override
                    public void onRationale(String... permissions) {
                        Toast.makeText(StartActivity.this, "权限申请失败或权限未开启,请到设置开启权限", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
    }

    /**
     * With no account on the device, it starts login and continues from the login callback through
     * handler message 4 or 5. With an account present, it calls goNext or starts the auth thread
     * directly. On that path the blocking getUserIdBlocking call runs on the calling thread.
     */
    public void signInAndAuthenticate() {
        if (XiaomiAccount.getInstance().getAccount(MiRoamApp.getAppContext()) == null) {
            loggingIn = true;
            XiaomiAccount.getInstance().login(StartActivity.this, new AccountManagerCallback<Bundle>() {
                @Override
                public void run(AccountManagerFuture<Bundle> future) {
                    try {
                        // getResult can throw, for example when the login is cancelled. The catch
                        // only logs, so loggingIn stays true and the screen stays open.
                        if (future.getResult() != null) {
                            PerminssionSp.saveMiIdPermission(true);
                            if (!NetworkUtils.isNetworkAvailable(MiRoamApp.mContextGlobal)) {
                                // The callback posts to the handler instead of calling goNext or
                                // starting the thread itself, so both run on the handler's thread.
                                Message message = new Message();
                                message.what = 4;
                                handler.sendMessage(message);
                            } else {
                                userId = XiaomiAccount.getInstance().getUserIdBlocking();
                                Message message = new Message();
                                message.what = 5;
                                handler.sendMessage(message);
                            }
                            loggingIn = false;
                        } else {
                            Toast.makeText(activity, "获取小米账号失败", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "AccountManagerCallback exception", e);
                    }
                }
            });
        } else {
            PerminssionSp.saveMiIdPermission(true);
            if (!NetworkUtils.isNetworkAvailable(MiRoamApp.mContextGlobal)) {
                goNext();
            } else {
                userId = XiaomiAccount.getInstance().getUserIdBlocking();
                if (userAuthThread == null || !userAuthThread.isAlive()) {
                    userAuthThread = new Thread(authRunnable);
                    userAuthThread.start();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While login is pending, finish is called before the default back handling runs.
        if (loggingIn) {
            finish();
        }
        super.onBackPressed();
    }

    /**
     * Splits the comma-separated list from the server and takes index 0, 1 or 2 according to which
     * of the three carrier names CarrierUtils returns for the saved own number. For example,
     * "a,b,c" with the second carrier gives "b". Returns null when no own number is saved or the
     * carrier matches none of the three.
     */
    private String pickCarrierNum(String carrierNum) {
        String callForwardPhoneNo = null;
        if (NumSp.getNum() != null) {
            String callerCarrier = CarrierUtils.getCarrier(NumSp.getNum());
            String[] callForwardPhoneNoArr = carrierNum.split(",");
            if ("移动".equals(callerCarrier)) {
                callForwardPhoneNo = callForwardPhoneNoArr[0];
            } else if ("联通".equals(callerCarrier)) {
                callForwardPhoneNo = callForwardPhoneNoArr[1];
            } else if ("电信".equals(callerCarrier)) {
                callForwardPhoneNo = callForwardPhoneNoArr[2];
            }
        }
        return callForwardPhoneNo;
    }

    @Override
    public void onClick(View v) {
        // The views are looked up again on every click, so these fields are set here even if
        // bindViews has not run.
        firstCheckBox = findViewById(R.id.cb_first);
        userAgreementView = findViewById(R.id.agreement_user);
        networkAgreementView = findViewById(R.id.agreement_insetnet);
        backView = findViewById(R.id.back_first);
        okView = findViewById(R.id.ok_first);
        if (v.getId() == R.id.cb_first) {
            // The checkbox state is read after the click has toggled it, so agreementChecked
            // matches what the user sees, and the OK text colour shows whether OK will act.
            if (firstCheckBox.isChecked()) {
                agreementChecked = true;
                okView.setTextColor(Color.parseColor("#6ec4ff"));
            } else {
                agreementChecked = false;
                okView.setTextColor(Color.parseColor("#edeff0"));
            }
        } else if (v.getId() == R.id.agreement_user) {
            // Both agreement links open MainActivity and differ only in the where extra, 6 or 7.
            Intent userIntent = new Intent(activity, MainActivity.class);
            userIntent.putExtra("where", 6);
            activity.startActivity(userIntent);
        } else if (v.getId() == R.id.agreement_insetnet) {
            Intent userIntent = new Intent(activity, MainActivity.class);
            userIntent.putExtra("where", 7);
            activity.startActivity(userIntent);
        } else if (v.getId() == R.id.back_first) {
            finish();
        } else if (v.getId() == R.id.ok_first) {
            // OK clears the first-use flag before it switches panels, so the next launch goes
            // straight to the permission request. When the box is unchecked, OK does nothing.
            if (agreementChecked) {
                PerminssionSp.savefirstHave(false);
                haveLayout.setVisibility(View.GONE);
                openLayout.setVisibility(View.VISIBLE);
                requestPermissions();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        // When the Mi ID was already obtained, returning to this screen asks for permissions
        // again. If they still have to be asked for, permissionRequested stays set, so the check
        // right after it finishes the activity; if they are granted, onStart has cleared it.
        if (PerminssionSp.getMiIdPermission()) {
            requestPermissions();
        }
        if (permissionRequested) {
            finish();
        }
        // A login still pending when the user returns closes every activity tracked in
        // ActivityStack, not just this one.
        if (loggingIn) {
            ActivityStack.finishAll();
        }
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
