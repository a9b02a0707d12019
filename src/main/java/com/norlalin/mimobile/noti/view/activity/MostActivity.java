/*
 * Main screen that lists the user's stored voice-message records and, when asked, sets up call
 * forwarding for the registered number. Permission grant seeds a welcome entry on first run and
 * starts a refresh. A refresh fetches the remote list with Retrofit and hands it to a worker
 * thread, which saves it, downloads pending voice files and reloads the adapter. The worker then
 * posts message 1 to the handler, which updates the UI on the main thread. When the activity was
 * opened with isGoChange, message 1 also resolves the SIM slot and asks for forwarding, and
 * messages 2 and 3 poll SIM activation once a second. records and thread are shared between the
 * network callback and the worker under the activity's lock.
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
import android.support.v4.widget.SwipeRefreshLayout;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.norlalin.mimobile.noti.CallFlags;
import com.norlalin.mimobile.noti.R;
import com.norlalin.mimobile.noti.account.XiaomiAccount;
import com.norlalin.mimobile.noti.base.BaseActivity;
import com.norlalin.mimobile.noti.base.ServiceCreator;
import com.norlalin.mimobile.noti.exit.ActivityStack;
import com.norlalin.mimobile.noti.exit.UserNameManager;
import com.norlalin.mimobile.noti.model.entity.ListEntity;
import com.norlalin.mimobile.noti.model.entity.MinumberEntity;
import com.norlalin.mimobile.noti.model.sp.ImsiSp;
import com.norlalin.mimobile.noti.model.sp.LinerLineSp;
import com.norlalin.mimobile.noti.model.sp.NumSp;
import com.norlalin.mimobile.noti.model.sp.PerminssionSp;
import com.norlalin.mimobile.noti.model.task.UserName;
import com.norlalin.mimobile.noti.model.task.UserNameDaoConfig;
import com.norlalin.mimobile.noti.net.LostAndVoiceListApi;
import com.norlalin.mimobile.noti.permission.util.lib.PermissionManager;
import com.norlalin.mimobile.noti.permission.util.lib.callback.PermissionCallback;
import com.norlalin.mimobile.noti.utils.Ba64;
import com.norlalin.mimobile.noti.utils.CarrierUtils;
import com.norlalin.mimobile.noti.utils.SimCallUtils;
import com.norlalin.mimobile.noti.view.adapter.CallRecordAdapter;
import com.norlalin.mimobile.noti.view.dialog.CallSettingDialog;
import com.norlalin.mimobile.noti.view.dialog.PromptDialog;
import com.norlalin.mimobile.noti.view.dialog.FestivalDialog;
import com.norlalin.mimobile.noti.view.broadcast.HeadsetReceiver;
import com.norlalin.mimobile.noti.view.views.MineSwipeRefreashLayout;

import org.xutils.ex.DbException;
import org.xutils.x;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class MostActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    /**
     * Static, so it is shared by every instance; setDeleteMode writes it, and the delete button's
     * touch handler does nothing while it is false.
     */
    public static boolean deleteMode = false;
    /**
     * Written by the network callback and taken by the worker thread, both under this activity's
     * lock; the worker sets it back to null when it takes the list.
     */
    public List<ListEntity.AaBean> records;
    private HeadsetReceiver headsetReceiver;
    /**
     * Read from the isGoChange intent extra in initViews; message 1 acts on it once and then
     * clears it.
     */
    private boolean goChange;
    /**
     * Filled from NumSp only on the isGoChange path of message 1; resolveSimIndex and messages 2
     * and 3 compare each slot's activated number against it.
     */
    private String num;
    private String simInfo;
    /**
     * Polling rounds shared by messages 2 and 3; each round that finds no activated number adds
     * one, and at 20 the polling stops with a toast.
     */
    private int count = 0;
    /**
     * Single-use listener for the forwarding result; it is registered only on the isGoChange path
     * and unregistered either by itself on its first broadcast or in onDestroy.
     */
    private BroadcastReceiver receiver;
    private PromptDialog promptDialog;
    private CallSettingDialog callSettingDialog;
    /**
     * Parses the sim_info JSON string from the virtual-SIM provider into a list of MinumberEntity,
     * one per slot.
     */
    private Gson jsonConverter = new Gson();
    private View notchView;
    private FrameLayout titlebar;
    private TextView titleLeft;
    private TextView titleCenter;
    private TextView titleRight;
    private RelativeLayout backLayout;
    private Intent intent;
    private TextView titleFirst;
    private ImageView settingImage;
    private ListView listview;
    private RelativeLayout deleteLayout;
    private LinearLayout deleteCenterLayout;
    private ImageView deleteImage;
    private CallRecordAdapter adapter;
    /**
     * True while the list shows selection boxes; long press sets it, and the delete button or the
     * left title action clears it.
     */
    private boolean editMode;
    private String imsi;
    private LinearLayout noMessageLayout;
    private UserNameManager userNameManager;
    /**
     * Written by the worker thread and the network callbacks, and read in message 1 to choose
     * between the list and the empty view.
     */
    private List<UserName> userNames;
    private MineSwipeRefreashLayout swipeLayout;
    /**
     * Worker running recordsTask; read and replaced only under the activity's lock, so at most one
     * worker is alive at a time.
     */
    private Thread thread;
    /**
     * Rows still marked isDownload 1. It is a field, so a failed query keeps the list from the
     * previous run.
     */
    private List<UserName> downloads;
    private FestivalDialog festivalDialog;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // recordsTask and the network callbacks send message 1 once the list is ready, so
                // this clears the flag that onGranted set before the refresh.
                CallFlags.ringing = false;
                if (userNames != null && userNames.size() != 0) {
                    // Notifying and then re-setting the adapter makes the list bind to the data
                    // just reloaded by adapter.reload().
                    adapter.notifyDataSetChanged();
                    listview.setAdapter(adapter);
                    noMessageLayout.setVisibility(View.GONE);
                    swipeLayout.setVisibility(View.VISIBLE);
                } else {
                    //没有录音
                    swipeLayout.setVisibility(View.GONE);
                    noMessageLayout.setVisibility(View.VISIBLE);
                }
                swipeLayout.setRefreshing(false);

                // This first-time notice is shown once: the flag is saved false right after the
                // dialog is shown, and an analytics event is sent at the same point.
                if (ImsiSp.getShowFirst()) {
                    if (promptDialog == null) {
                        promptDialog = new PromptDialog(MostActivity.this);
                    }
                    configurePromptDialog();
                    promptDialog.setTitle("来电留言已开通");
                    promptDialog.setOperatorVisible(false);
                    promptDialog.setMessage("开通号码：" + NumSp.getNum() + "\n本业务基于运营商为您免费开通的呼叫转移业务,如有疑问可咨询所属运营商客服");
                    promptDialog.show();
                    ImsiSp.saveisShowFirst(false);
                    MobclickAgent.onEvent(MostActivity.this, "regSuccess");

                
                }

                // This path runs only once per launch with isGoChange, because goChange is cleared
                // below whatever slot is found.
                if (goChange) {
                    num = NumSp.getNum();
                    // The receiver waits for the login action's boolean result extra. On success
                    // it saves CallFlags.callerName as the forward number. In either case it
                    // unregisters itself, so only the first broadcast counts.
                    receiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            boolean result = intent.getBooleanExtra(
                                    "result", false);
                            if (result) {
                                Toast.makeText(MostActivity.this,
                                        "呼叫转移设置成功", Toast.LENGTH_SHORT).show();
                                if (receiver != null) {
                                    unregisterReceiver(receiver);
                                    receiver = null;
                                }
                                if (CallFlags.callerName != null) {
                                    NumSp.saveCallForwardNum(CallFlags.callerName);
                                }
                            } else {
                                if (receiver != null) {
                                    unregisterReceiver(receiver);
                                    receiver = null;
                                }
                                Toast.makeText(MostActivity.this,
                                        "呼叫转移设置失败，请联系您的运营商客服",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    };

                    IntentFilter intentfilter = new IntentFilter();
                    intentfilter.addAction("android.intent.action.login");
                    registerReceiver(receiver, intentfilter);
                    // 0 or 1 means the registered number sits on that real slot, so forwarding can
                    // start now. For any other value, resolveSimIndex has already shown a dialog
                    // or started activation polling, and that polling may call forwardCall later.
                    int slot = resolveSimIndex();
                    if (slot == 0) {
                        forwardCall(NumSp.getNum(), 0);
                    } else if (slot == 1) {
                        forwardCall(NumSp.getNum(), 1);
                    }
                    goChange = false;
                }
            } else if (msg.what == 2) {
                // Slot-0 polling round, started by resolveSimIndex right after it asks the
                // provider to activate slot 0.
                Uri uri = Uri.parse("content://com.miui.virtualsim.provider.virtualsimInfo");
                try {
                    Bundle simResult = getContentResolver().call(uri, "getSimInfo", String.valueOf(0), null);
                    // If the provider call fails or gives no bundle, polling stops with a toast.
                    simInfo = simResult.getString("sim_info");
                } catch (Exception e) {
                    Toast.makeText(MostActivity.this, "读取sim卡出错，请重试", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The provider returns all slots in one JSON list, and this branch reads only
                // entry 0.
                List<MinumberEntity> sims = jsonConverter.fromJson(simInfo, new TypeToken<List<MinumberEntity>>() {
                }.getType());

                // No activated number yet means activation has not finished. The first round runs
                // at once and later ones come 1000 ms apart, so the 20th empty round ends polling
                // after about 19 seconds.
                if (sims.get(0).getActivate_phone() == null) {

                    count++;
                    if (count >= 20) {
                        Toast.makeText(MostActivity.this, "短信激活失败，请检查SIM卡资费是否正常", Toast.LENGTH_SHORT).show();
                    } else {
                        handler.sendEmptyMessageDelayed(2, 1000);
                    }
                } else {
                    // Forwarding is asked for only when the newly activated number is the
                    // registered one; otherwise the user is told the original card is not in this
                    // phone.
                    if (num.equals(sims.get(0).getActivate_phone())) {
                        forwardCall(NumSp.getNum(), 0);
                    } else {

                        if (promptDialog == null) {
                            promptDialog = new PromptDialog(MostActivity.this);
                        }
                        configurePromptDialog();
                        promptDialog.setOperatorVisible(false);
                        promptDialog.setMessage("来电留言服务升级，系统检测开通功能的手机卡不在本机。请将原卡插回本机，系统将为您更新语音服务呼转号码");
                        promptDialog.show();

                    }
                }

            } else if (msg.what == 3) {
                // Slot-1 counterpart of message 2: it asks the provider with argument 1, reads
                // entry 1, reposts message 3 and forwards on slot 1.
                Uri uri = Uri.parse("content://com.miui.virtualsim.provider.virtualsimInfo");
                try {
                    Bundle simResult = getContentResolver().call(uri, "getSimInfo", String.valueOf(1), null);
                    simInfo = simResult.getString("sim_info");
                } catch (Exception e) {
                    Toast.makeText(MostActivity.this, "读取sim卡出错，请重试", Toast.LENGTH_SHORT).show();
                    return;
                }

                List<MinumberEntity> sims = jsonConverter.fromJson(simInfo, new TypeToken<List<MinumberEntity>>() {
                }.getType());

                if (sims.get(1).getActivate_phone() == null) {
                    count++;
                    if (count >= 20) {
                        Toast.makeText(MostActivity.this, "短信激活失败，请检查SIM卡资费是否正常", Toast.LENGTH_SHORT).show();
                    } else {
                        handler.sendEmptyMessageDelayed(3, 1000);
                    }
                } else {

                    if (num.equals(sims.get(1).getActivate_phone())) {
                        forwardCall(NumSp.getNum(), 1);
                    } else {

                        if (promptDialog == null) {
                            promptDialog = new PromptDialog(MostActivity.this);
                        }
                        configurePromptDialog();
                        promptDialog.setOperatorVisible(false);
                        promptDialog.setMessage("来电留言服务升级，系统检测开通功能的手机卡不在本机。请将原卡插回本机，系统将为您更新语音服务呼转号码");
                        promptDialog.show();
                    }
                }


            }

            // Every code above falls through to here, except the two provider-error branches,
            // which return early.
            super.handleMessage(msg);
        }
    };
    /**
     * Runs on a background thread. It saves fetched records, downloads any pending voice files,
     * then reloads the list and posts message 1. At most one instance runs at a time, because
     * loadRecords checks whether the thread is alive, and a list that arrived meanwhile gets the
     * next run.
     */
    private Runnable recordsTask = new Runnable() {
        @Override
        public void run() {
            List<ListEntity.AaBean> fetched;
            synchronized (MostActivity.this) {
                fetched = records;
                records = null;
            }
            // The list is taken under the lock, but saving runs outside it, so a network callback
            // can store the next list while the database is being written.
            userNameManager.saveRecords(fetched);

            try {
                // Only rows with isDownload 1 are fetched; rows set to 2 are done, which also
                // covers the bundled welcome entry seeded in onGranted.
                downloads = x.getDb(UserNameDaoConfig.getUserNameConfig()).selector(UserName.class).where("isDownload", "=", 1).findAll();
            } catch (DbException dbException) {
                dbException.printStackTrace();
            }

            if (downloads != null) {


                // Each pending row is fetched in turn and the whole body is buffered in memory.
                // The body is passed through Ba64.decode and written to the row's savepath. Then
                // only the isDownload column is updated to 2. A row whose fetch throws or whose
                // decode gives null stays at 1 and is tried again on the next run.
                for (UserName pending : downloads) {


                    ByteArrayOutputStream baos = new ByteArrayOutputStream();

                    HttpURLConnection connection = null;
                    FileOutputStream fos = null;
                    InputStream is = null;
                    try {
                        // The row's stored URL is appended as the fileUrl query value of a GET
                        // request.
                        URL url = new URL("https://api.example/yh/GetVoiceAttachment?fileUrl=" + pending.getUrl());

                        connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestMethod("GET");
                        connection.setReadTimeout(15 * 1000);
                        connection.setConnectTimeout(15 * 1000);
                        // The output file is opened before the response is read, so a download
                        // that fails after this point leaves the file created or truncated while
                        // the row stays at 1.
                        fos = new FileOutputStream(pending.getSavepath());
                        is = connection.getInputStream();
                        // The buffer is 100 KB per read; baos grows until the stream ends with -1.
                        byte[] buf = new byte[100 * 1024];
                        int bytesRead;
                        while ((bytesRead = is.read(buf)) != -1) {
                            baos.write(buf, 0, bytesRead);
                        }

                        byte[] base64 = baos.toByteArray();


                        byte[] decode = Ba64.decode(base64);
                        if (decode != null) {
                            fos.write(decode);
                            fos.flush();
                            pending.setIsDownload(2);

                            x.getDb(UserNameDaoConfig.getUserNameConfig()).update(pending, "isDownload");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                    } finally {
                        // Cleanup runs in finally for each row, so a failure on one download does
                        // not leave its stream or connection open before the next row starts.
                        closeStreams(is, fos, connection, baos);
                    }
                }


            }

            // The reload happens after all downloads, so the adapter sees the updated isDownload
            // states. The UI is then updated from the main thread through message 1.
            userNames = userNameManager.loadUserNames();
            adapter.reload();

            Message msg = new Message();
            msg.what = 1;
            handler.sendMessage(msg);
            // The lock is taken again, so the check against records and the write of thread happen
            // together with onResponse's alive check.
            synchronized (MostActivity.this) {
                // A list that came in meanwhile gets the next run; null lets the next response start one.
                thread = records != null ? new Thread(this) : null;
                if (thread != null) {
                    thread.start();
                }
            }
        }
    };
    /**
     * Gives null when TelephonyManager throws SecurityException, for example while
     * READ_PHONE_STATE is not granted.
     */
    private String getImsi(Context context) {
        String imsi = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(TELEPHONY_SERVICE);
            imsi = tm.getSubscriberId();
        } catch (SecurityException e) {
        }
        return imsi;

    }

    /**
     * The carrier is derived from the registered number passed in, which shadows the num field;
     * the forward target is always CallFlags.callerName.
     */
    private void forwardCall(String num, int slotId) {
        // For this carrier label the user confirms in a bottom dialog, and the code then dials the
        // *68 code followed by the forward number on the chosen SIM.
        if ("电信".equals(CarrierUtils.getCarrier(num))) {

            if (callSettingDialog == null) {
                callSettingDialog = new CallSettingDialog(activity);
            }
            configureSettingDialog();
            callSettingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    callSettingDialog.dismiss();
                }
            });
            callSettingDialog.setActivateListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SimCallUtils.callWithSim(activity, slotId, "tel:*68" + CallFlags.callerName);
                    callSettingDialog.dismiss();
                    // The forward number is saved as soon as the dial is placed; no result from
                    // the call is waited for.
                    NumSp.saveCallForwardNum(CallFlags.callerName);
                }
            });
            callSettingDialog.show();
        } else if ("联通".equals(CarrierUtils.getCarrier(num))) {


            // The other two carrier labels both go through the provider's setCallForwarding, with
            // action 1, the slot and the forward number. Numbers whose label matches none of the
            // three are left unforwarded.
            Bundle data = new Bundle();
            data.putInt("action", 1);
            data.putInt("slot_id", slotId);
            data.putString("phone_number", CallFlags.callerName);
            this.getContentResolver().call(Uri.parse("content://com.miui.virtualsim.provider.virtualsimInfo"), "setCallForwarding", null, data);


        } else if ("移动".equals(CarrierUtils.getCarrier(num))) {


            Bundle data = new Bundle();
            data.putInt("action", 1);
            data.putInt("slot_id", slotId);
            data.putString("phone_number", CallFlags.callerName);
            this.getContentResolver().call(Uri.parse("content://com.miui.virtualsim.provider.virtualsimInfo"), "setCallForwarding", null, data);

        }
    }

    /**
     * Pull-to-refresh and permission grant both end up here; all loading goes through loadRecords.
     */
    private void refresh() {
        loadRecords();
    }

    /**
     * Called from initData and again from onRestart, so the grant callback can run more than once
     * during the activity's life.
     */
    private void requestPermissions() {
        PermissionManager.getInstance().request(activity, new String[]{
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_CONTACTS}, new PermissionCallback() {
            // Runs each time the permissions are granted. On the first run it seeds one bundled
            // welcome voice entry, which points at the raw resource play and is already marked
            // downloaded; every time it then starts a refresh.
            @Override
            public void onGranted() {
                //申请成功
                imsi = getImsi(activity);

                // On the first run the IMSI is saved only if one could be read. isFirst is still
                // cleared after a failed save, so the welcome entry is never retried.
                if (ImsiSp.getisFirst()) {
                    if (imsi != null) {
                        ImsiSp.saveImsi(imsi);
                    }


                    UserName uname = new UserName();
                    uname.setCaller("小米来电留言温馨提示");
                    uname.setTime(System.currentTimeMillis());
                    uname.setProvice("北京");
                    uname.setMsg_type(2);
                    uname.setIsDownload(2);
                    uname.setVoicePeroid(14);
                    uname.setCalled(NumSp.getNum());
                    uname.setMiId(XiaomiAccount.getInstance().getUserIdBlocking());
                    // The save path is an android.resource URI of the bundled raw clip, and
                    // isDownload is already 2, so the worker never tries to fetch it.
                    uname.setSavepath("android.resource://com.xiaomi.mimobile.noti/" + R.raw.play);


                    try {
                        x.getDb(UserNameDaoConfig.getUserNameConfig()).save(uname);
                        // The list marker is saved only after the welcome row is stored;
                        // loadRecords sends this marker with every request.
                        LinerLineSp.savelinerLine();
                    } catch (DbException dbException) {
                        dbException.printStackTrace();
                    }

                    ImsiSp.saveisFirst(false);
                }

                swipeLayout.setRefresh();


                CallFlags.ringing = true;
            }

            @Override
            public void onDenied(String... permission) {


            }

            @Override
            public void onNeverAskAgain(String... permission) {
                //没有权限,用户拒绝了此权限授予，不在询问,直接关闭程序
                Toast.makeText(MostActivity.this, "没有系统权限，无法进入，请到系统设置中设置", Toast.LENGTH_SHORT).show();
                // Never-ask-again closes only this activity, while a failed request below closes
                // the whole ActivityStack.
                finish();
            }

            @Override
            public void onFailed(String... permission) {
                //权限申请失败或权限为开启，提示用户打开
                Toast.makeText(MostActivity.this, "权限申请失败或权限未开启,请到设置开启权限", Toast.LENGTH_SHORT).show();
                ActivityStack.finishAll();

            }
        });
    }

    // 返回开通号码所在的卡槽，未找到时返回2
    private int resolveSimIndex() {
        Uri uri = Uri.parse("content://com.miui.virtualsim.provider.virtualsimInfo");
        Bundle simResult = getContentResolver().call(uri, "getSimInfo", String.valueOf(-1), null);
        String simInfo = simResult.getString("sim_info");

        List<MinumberEntity> sims = jsonConverter.fromJson(simInfo, new TypeToken<List<MinumberEntity>>() {
        }.getType());

        // An empty list (no SIM slot) has no slot to use.
        if (sims.isEmpty()) {
            // 2 is the value that tells the caller that no slot is ready to forward now.
            return 2;
        }
        // Multi-entry case. First, any non-virtual slot whose activated number equals num wins.
        // After that, slots 0 and then 1 are checked in order, and activation is started on the
        // first real slot with no number. This branch reads entries 0 and 1, so it assumes at
        // least two entries.
        if (sims.size() != 1) {
            for (MinumberEntity entity : sims) {
                if (entity.getActivate_phone() != null && !entity.is_vsim() && entity.getActivate_phone().equals(num)) {
                    return entity.getSim_index();
                }
            }

            if (!sims.get(0).is_vsim()) {
                if (sims.get(0).getActivate_phone() == null) {

                    // Activation of slot 0 is requested, and polling starts right away through
                    // message 2. The method still returns 2, so any forwarding comes later from
                    // the handler.
                    getContentResolver().call(uri, "activateSim", String.valueOf(0), null);
                    Message msg = new Message();
                    msg.what = 2;
                    handler.sendMessage(msg);

                } else {
                    if (sims.get(0).getActivate_phone().equals(num)) {
                        return 0;
                    } else {
                        if (!sims.get(1).is_vsim()) {
                            if (sims.get(1).getActivate_phone() == null) {

                                getContentResolver().call(uri, "activateSim", String.valueOf(1), null);
                                Message msg = new Message();
                                msg.what = 3;
                                handler.sendMessage(msg);

                            } else {
                                if (sims.get(1).getActivate_phone().equals(num)) {
                                    return 1;
                                } else {
                                    // Both real slots already hold numbers other than the
                                    // registered one, so the user is asked to put the original
                                    // card back.
                                    if (promptDialog == null) {
                                        promptDialog = new PromptDialog(this);
                                    }
                                    configurePromptDialog();
                                    promptDialog.setOperatorVisible(false);
                                    promptDialog.setMessage("来电留言服务升级，系统检测开通功能的手机卡不在本机。请将原卡插回本机，系统将为您更新语音服务呼转号码");
                                    promptDialog.show();
                                }
                            }
                        } else {
                            if (promptDialog == null) {
                                promptDialog = new PromptDialog(this);
                            }
                            configurePromptDialog();
                            promptDialog.setOperatorVisible(false);
                            promptDialog.setMessage("来电留言服务升级，系统检测开通功能的手机卡不在本机。请将原卡插回本机，系统将为您更新语音服务呼转号码");
                            promptDialog.show();
                        }
                    }
                }
            } else {
                // Slot 0 is virtual, so only slot 1 can carry the registered number or be
                // activated.
                if (!sims.get(1).is_vsim()) {
                    if (sims.get(1).getActivate_phone() == null) {
                        getContentResolver().call(uri, "activateSim", String.valueOf(1), null);
                        Message msg = new Message();
                        msg.what = 3;
                        handler.sendMessage(msg);
                    } else {
                        if (sims.get(1).getActivate_phone().equals(num)) {
                            return 1;
                        } else {
                            if (promptDialog == null) {
                                promptDialog = new PromptDialog(this);
                            }
                            configurePromptDialog();
                            promptDialog.setOperatorVisible(false);
                            promptDialog.setMessage("来电留言服务升级，系统检测开通功能的手机卡不在本机。请将原卡插回本机，系统将为您更新语音服务呼转号码");
                            promptDialog.show();
                        }
                    }
                } else {
                    // Both slots are virtual, and the user is shown the variant of the notice
                    // about a virtual card.
                    if (promptDialog == null) {
                        promptDialog = new PromptDialog(this);
                    }
                    configurePromptDialog();
                    promptDialog.setOperatorVisible(false);
                    promptDialog.setMessage("由于系统升级，需要更改呼叫转移号码，现在手机中为虚拟卡，请将原手机卡插回再次进入，如有打扰，敬请谅解，谢谢");
                    promptDialog.show();
                }
            }
        } else {
            // A single slot is handled like slot 0 in the multi-slot case; a virtual card there
            // gets the virtual-card notice.
            if (!sims.get(0).is_vsim()) {
                if (sims.get(0).getActivate_phone() == null) {
                    getContentResolver().call(uri, "activateSim", String.valueOf(0), null);
                    Message msg = new Message();
                    msg.what = 2;
                    handler.sendMessage(msg);
                } else {
                    if (sims.get(0).getActivate_phone().equals(num)) {
                        return 0;
                    } else {
                        if (promptDialog == null) {
                            promptDialog = new PromptDialog(this);
                        }
                        configurePromptDialog();
                        promptDialog.setOperatorVisible(false);
                        promptDialog.setMessage("来电留言服务升级，系统检测开通功能的手机卡不在本机。请将原卡插回本机，系统将为您更新语音服务呼转号码");
                        promptDialog.show();
                    }
                }
            } else {
                if (promptDialog == null) {
                    promptDialog = new PromptDialog(this);
                }
                configurePromptDialog();
                promptDialog.setOperatorVisible(false);
                promptDialog.setMessage("由于系统升级，需要更改呼叫转移号码，当前手机中的卡为虚拟卡，请将原手机卡插回再次进入，如有打扰，敬请谅解，谢谢");
                promptDialog.show();
            }
        }
        // Reached after activation polling was started or a dialog was shown; slot matches return
        // early.
        return 2;
    }

    /**
     * The prompt dialog is shared by several paths, so it is reset before each show: centered, as
     * wide as the display, and dismissed by its cancel action.
     */
    private void configurePromptDialog() {
        promptDialog.getWindow().setGravity(Gravity.CENTER);

        Display d = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams p = promptDialog.getWindow().getAttributes();
        p.width = d.getWidth(); // 宽度改成屏幕的宽
        promptDialog.getWindow().setAttributes(p);


        promptDialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptDialog.dismiss();
            }
        });
    }

    /**
     * The forwarding dialog sits at the bottom at full display width; forwardCall calls this
     * before every show.
     */
    private void configureSettingDialog() {
        callSettingDialog.getWindow().setGravity(Gravity.BOTTOM);
        Display d = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams p = callSettingDialog.getWindow().getAttributes();
        p.width = d.getWidth(); // 宽度改成屏幕的宽
        callSettingDialog.getWindow().setAttributes(p);
    }

    /**
     * Each resource is null-checked and closed in its own try, so one IOException does not stop
     * the others; the connection is disconnected last.
     */
    public void closeStreams(InputStream inputStream, FileOutputStream fos, HttpURLConnection connection, ByteArrayOutputStream baos) {

        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (fos != null) {
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (baos != null) {
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * Switches the delete button between its enabled and disabled drawables and sets the static
     * flag that the touch handler checks.
     */
    public void setDeleteMode(boolean status) {
        if (status) {
            deleteCenterLayout.setBackgroundResource(R.drawable.action_button_bg_first_normal);
            deleteImage.setImageResource(R.drawable.action_button_delete_normal);
            deleteMode = true;
        } else {
            deleteCenterLayout.setBackgroundResource(R.drawable.action_button_bg_first_disable);
            deleteImage.setImageResource(R.drawable.action_button_delete_disable);
            deleteMode = false;
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_most;


    }

    /**
     * Finds every view that initData and the handler later use, so those must not run before this.
     */
    @Override
    public void initViews() {
        intent = getIntent();
        goChange = intent.getBooleanExtra("isGoChange", false);
        noMessageLayout = findViewById(R.id.noMessage);
        titlebar = findViewById(R.id.titlebar_most);
        titleLeft = findViewById(R.id.title_left);
        titleCenter = findViewById(R.id.title_center);
        titleRight = findViewById(R.id.title_right);
        backLayout = findViewById(R.id.back_most);
        titleFirst = findViewById(R.id.tv_title_first);
        settingImage = findViewById(R.id.setting_most);
        listview = findViewById(R.id.lv_most);
        deleteLayout = findViewById(R.id.delete_most);
        deleteCenterLayout = findViewById(R.id.delete_center_most);
        deleteImage = findViewById(R.id.imgv_delete_most);
        notchView = findViewById(R.id.liuhai_most);

        // The notch spacer is shown only when the system property ro.miui.notch reads 1; a missing
        // property reads as 0 and hides it.
        if (SystemProperties.getInt("ro.miui.notch", 0) == 1) {
            notchView.setVisibility(View.VISIBLE);
        } else {
            notchView.setVisibility(View.GONE);
        }

        listview.setDivider(null);
        titleLeft.setOnClickListener(this);
        titleRight.setOnClickListener(this);
        titleFirst.setOnClickListener(this);
        settingImage.setOnClickListener(this);
        swipeLayout = findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);


        swipeLayout.setColorSchemeResources(android.R.color.holo_orange_dark,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);


        // Press shows pressed art only in delete mode. Release deletes the selected rows, leaves
        // edit mode and restores the normal title bar. It reloads the records to switch to the
        // empty view when none are left. Returning true consumes every event on this view.
        deleteCenterLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN && deleteMode) {
                    deleteCenterLayout.setBackgroundResource(R.drawable.action_button_bg_first_pressed);
                    deleteImage.setImageResource(R.drawable.action_button_delete_pressed);
                }
                if (event.getAction() == MotionEvent.ACTION_UP && deleteMode) {
                    adapter.deleteSelected();
                    editMode = false;
                    adapter.setEditMode(editMode);
                    titlebar.setVisibility(View.GONE);
                    backLayout.setVisibility(View.VISIBLE);
                    deleteLayout.setVisibility(View.GONE);

                    userNames = userNameManager.loadUserNames();
                    if (userNames.size() == 0) {
                        swipeLayout.setVisibility(View.GONE);
                        noMessageLayout.setVisibility(View.VISIBLE);
                    }

                    deleteCenterLayout.setBackgroundResource(R.drawable.action_button_bg_first_disable);
                    deleteImage.setImageResource(R.drawable.action_button_delete_disable);
                }
                return true;
            }
        });


        festivalDialog = new FestivalDialog(this,R.style.dialog_style);


    }

    /**
     * Asks for permissions first. It then builds the adapter from the userNames and imsi fields as
     * they stand when this line runs.
     */
    @Override
    public void initData() {
        requestPermissions();

        adapter = new CallRecordAdapter(this, activity, userNames, imsi);
        userNameManager = new UserNameManager();


        // Long press enters edit mode: it swaps the back bar for the selection title bar and the
        // delete bar and turns selection on in the adapter. Returning true keeps it from also
        // counting as a click.
        listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                backLayout.setVisibility(View.GONE);
                titlebar.setFocusable(false);
                titlebar.setFocusableInTouchMode(false);
                deleteLayout.setFocusable(false);
                deleteLayout.setFocusableInTouchMode(false);
                titlebar.setVisibility(View.VISIBLE);
                deleteLayout.setVisibility(View.VISIBLE);

                editMode = true;
                adapter.setEditMode(editMode);
                return true;
            }
        });


        if (headsetReceiver == null) {
            headsetReceiver = new HeadsetReceiver();
        }

        IntentFilter headsetFilter = new IntentFilter();
        headsetFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        // The headset receiver is registered here and unregistered in onDestroy.
        registerReceiver(headsetReceiver, headsetFilter);
    }

    public void loadRecords() {

        // The request uses the account user id, page 1, and the saved list marker. If the body is
        // null, the list loads from the local database, as on a failure.
        ServiceCreator.createService("https://api.example/", LostAndVoiceListApi.class)
                .getLostAndVoice(XiaomiAccount.getInstance().getUserIdBlocking(), 1, LinerLineSp.getLinerLine())
                .enqueue(new Callback<ListEntity>() {

                    // Retrofit delivers these callbacks on the main thread on Android, so the
                    // fallback paths load from the database on that thread before posting message
                    // 1.
                    @Override
                    public void onResponse(Call<ListEntity> call, Response<ListEntity> response) {
                        ListEntity listEntity = response.body();

                        if (listEntity != null) {
                            synchronized (MostActivity.this) {
                                records = listEntity.getAa();

                                // A new worker is started only when none is running. A response
                                // that arrives while one is running waits in records for its next run.
                                if (thread == null || !thread.isAlive()) {
                                    thread = new Thread(recordsTask);
                                    thread.start();
                                }
                            }
                        } else {
                            userNames = userNameManager.loadUserNames();
                            adapter.reload();
                            handler.sendEmptyMessage(1);
                        }
                    }

                    @Override
                    public void onFailure(Call<ListEntity> call, Throwable t) {
                        // On a network failure the user gets a toast, but the list still shows
                        // whatever the local database holds.
                        Toast.makeText(MostActivity.this, "网络连接异常，请重试", Toast.LENGTH_SHORT).show();

                        userNames = userNameManager.loadUserNames();
                        adapter.reload();
                        Message msg = new Message();
                        msg.what = 1;
                        handler.sendMessage(msg);
                    }
                });
    }

    /**
     * Back closes this activity and then every activity in ActivityStack.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ActivityStack.finishAll();
    }

    /**
     * The four ids are checked with separate ifs. The left title action leaves edit mode and
     * clears selection, and the right one selects everything. The first title closes the app
     * stack, and the settings icon logs an analytics event before opening settings.
     */
    @Override
    public void onClick(View v) {
        if (R.id.title_left == v.getId()) {
            adapter.deselectAll();
        
            editMode = false;
            adapter.setEditMode(editMode);
            titlebar.setVisibility(View.GONE);
            backLayout.setVisibility(View.VISIBLE);
            deleteLayout.setVisibility(View.GONE);
        }
        if (R.id.title_right == v.getId()) {
            adapter.selectAll();
        }
        if (R.id.tv_title_first == v.getId()) {
            ActivityStack.finishAll();
        }
        if (R.id.setting_most == v.getId()) {
            MobclickAgent.onEvent(this,"Setting");
            openActivity(Settingactivity.class);
        }

    }

    /**
     * Both receivers are unregistered only if still held, so a forwarding receiver that already
     * removed itself is not unregistered twice.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (headsetReceiver != null) {
            unregisterReceiver(headsetReceiver);
            headsetReceiver = null;
        }
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }

        adapter.release();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Analytics session tracking is paired with onResume.
        MobclickAgent.onPause(this);
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    /**
     * Coming back to this screen, the saved flag decides between asking for permissions again,
     * which refreshes on grant, and going back to StartActivity.
     */
    @Override
    protected void onRestart() {
        super.onRestart();


        if(PerminssionSp.getMiIdPermission()){
            requestPermissions();
        }else{
            openActivity(StartActivity.class);
            finish();
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);

    }

    /**
     * Any voice the adapter is playing is stopped when the screen is no longer visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        adapter.stopVoice();
    }
}
