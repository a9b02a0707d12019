/*
 * Settings screen for a call-reminder service: it shows the account id and stored number, and lets
 * the user pause the service, switch the call channel, cancel two kinds of call forwarding by
 * dialling service codes, unsubscribe, and open the blacklist and help screens. initViews binds
 * views and registers every listener, and initData fills in text and sets up the shared
 * confirmDialog. The listeners read confirmDialog and loadingDialog only when a click arrives, so
 * both must be set by then. Each network toggle shows the loading dialog, sends a Retrofit
 * request, and on success saves the new state through PerminssionSp. On failure it calls revert()
 * on the switch.
 */
package com.norlalin.mimobile.noti.view.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemProperties;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.norlalin.mimobile.noti.R;
import com.norlalin.mimobile.noti.account.XiaomiAccount;
import com.norlalin.mimobile.noti.base.BaseActivity;
import com.norlalin.mimobile.noti.base.ServiceCreator;
import com.norlalin.mimobile.noti.model.entity.GetCountryCodeEntity;
import com.norlalin.mimobile.noti.model.entity.MinumberEntity;
import com.norlalin.mimobile.noti.model.entity.SyncUserStatusEntity;
import com.norlalin.mimobile.noti.model.sp.NumSp;
import com.norlalin.mimobile.noti.model.sp.PerminssionSp;
import com.norlalin.mimobile.noti.net.ChannelSwitchApi;
import com.norlalin.mimobile.noti.net.UserStatusSyncApi;
import com.norlalin.mimobile.noti.utils.CarrierUtils;
import com.norlalin.mimobile.noti.utils.SimCallUtils;
import com.norlalin.mimobile.noti.view.dialog.WarningDialog;
import com.norlalin.mimobile.noti.view.views.MySwitch;
import com.norlalin.mimobile.noti.view.views.SwitchChannel;

import java.util.List;

public class Settingactivity extends BaseActivity implements View.OnClickListener {

    private TextView titleView;
    private RelativeLayout minameLayout;
    private RelativeLayout numberLayout;
    private RelativeLayout logoffLayout;
    private RelativeLayout questionLayout;
    private ImageView minameImage;
    private TextView minameText;
    private ImageView logoffImage;
    private TextView logoffText;
    private TextView numberText;
    /**
     * Toggle for pausing the service; its stored counterpart is PerminssionSp's call-state flag,
     * which is written only after the server confirms a change.
     */
    private MySwitch callStateSwitch;
    /**
     * Toggle for the call channel; it mirrors PerminssionSp's channel-state flag in the same way
     * callStateSwitch mirrors the call-state flag.
     */
    private SwitchChannel channelSwitch;
    /**
     * Modal spinner shown while a switch request is in flight; built at the end of initViews and
     * dismissed in every Retrofit callback.
     */
    private Dialog loadingDialog;
    private ImageView loadingImage;
    /**
     * Frame animation taken from loadingImage's drawable; it is started each time loadingDialog is
     * shown.
     */
    private AnimationDrawable loadingAnimation;
    /**
     * One dialog reused by every confirmation on this screen; each use overwrites its text and
     * both listeners before show(), so no earlier handler stays attached.
     */
    private WarningDialog confirmDialog;
    private RelativeLayout cancelNoAnswerLayout;
    private RelativeLayout cancelCallLayout;
    private View dividerLine;
    /**
     * SIM slot of the entry that matched the stored number; written in the cancel handlers and
     * read later when the confirm button dials on that slot.
     */
    private int simIndex;

    @Override
    public int getLayoutId() {
        return R.layout.activity_setting_activity;
    }

    @Override
    public void initViews() {
        titleView = findViewById(R.id.tv_title_first);
        minameLayout = findViewById(R.id.miname_setting);
        minameImage = findViewById(R.id.imgv_miname);
        minameText = findViewById(R.id.tv_miname_setting);

        numberLayout = findViewById(R.id.number_setting);
        numberText = findViewById(R.id.tv_number_setting);

        logoffLayout = findViewById(R.id.td_setting);
        logoffImage = findViewById(R.id.imgv_td);
        logoffText = findViewById(R.id.tv_td_setting);

        questionLayout = findViewById(R.id.qustion_setting);

        callStateSwitch = findViewById(R.id.sw_setting);

        cancelCallLayout = findViewById(R.id.canceldowncall);
        dividerLine = findViewById(R.id.segmenting_line_setting);
        settingsContainer = findViewById(R.id.ll_setting);

        // Push the content down on devices with a notch
        if (SystemProperties.getInt("ro.miui.notch", 0) == 1) {
            // Replaces the container's layout params with wrap_content plus a top margin;
            // setMargins takes pixels, so the offset is 50 px whatever the screen density.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 50,0,0);
            settingsContainer.setLayoutParams(layoutParams);
        }

        // Cancels one forwarding setting by dialling a service code, choosing the SIM that carries
        // the stored number when one can be found.
        cancelCallLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(Settingactivity.this,"cancelCallForward_2");

                // Asks the system content provider for SIM info; the call returns a Bundle whose
                // "sim_info" entry holds a JSON array.
                Uri uri = Uri.parse("content://com.miui.virtualsim.provider.virtualsimInfo");
                String method = "getSimInfo";
                String arg = "-1";
                Bundle bundle = getContentResolver().call(uri, method, arg, null);
                String simInfo = bundle.getString("sim_info");

                // The TypeToken keeps the generic List element type at runtime, so Gson builds
                // MinumberEntity objects rather than plain maps.
                List<MinumberEntity> minumberEntities = jsonParser.fromJson(simInfo,
                        new TypeToken<List<MinumberEntity>>() {
                        }.getType());

                // Takes the first entry whose activated phone equals the number saved in NumSp.
                // For example, with stored number N and entries [A, N], the second entry wins, and
                // its sim index picks the slot to dial.
                for (MinumberEntity minumberEntity : minumberEntities) {
                    if (NumSp.getNum().equals(minumberEntity.getActivate_phone())) {
                        simEnabled = false;
                        simIndex = minumberEntity.getSim_index();

                        // The second argument is a dialog mode passed through to WarningDialog.
                        // This path uses 1, the matching no-answer path uses 2, and the fallback
                        // paths use 0.
                        confirmDialog.setWarning("无法继续提供拒接和占线的服务提醒，若关闭则无法重新开启，确认关闭么？", 1);
                        confirmDialog.setConfirmText("确认关闭");
                        confirmDialog.setConfirmListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                confirmDialog.dismiss();
                                // Builds a tel URI for the MMI code ##67#; each '#' is
                                // percent-encoded by Uri.encode, because a raw '#' would start the
                                // URI fragment and be cut off the dialled number.
                                String codeUri = "tel:" + Uri.encode("#") + Uri.encode("#") + "67" + Uri.encode("#");
                                // Dials through SimCallUtils on the matched slot. The field
                                // simIndex is read at click time, so it holds whichever slot the
                                // latest matching lookup stored.
                                SimCallUtils.callWithSim(Settingactivity.this, simIndex, codeUri);
                            }
                        });
                        confirmDialog.setCancelListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                confirmDialog.dismiss();
                            }
                        });
                        confirmDialog.show();
                        // Returning here skips the fallback dialog below; that dialog is reached
                        // only when no entry matches, which includes an empty list.
                        return;
                    }
                }

                // Fallback when the stored number is on no listed SIM: the user is asked to pick
                // the right number, and the code is dialled without choosing a slot.
                confirmDialog.setWarning("无法继续提供拒接和占线的服务提醒，请选择开通来电留言的号码拨打代码完成设置", 0);
                confirmDialog.setConfirmText("确认关闭");
                confirmDialog.setCancelListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmDialog.dismiss();
                    }
                });
                confirmDialog.setConfirmListener(new View.OnClickListener() {
                    @SuppressLint("MissingPermission")
                    @Override
                    public void onClick(View v) {
                        confirmDialog.dismiss();
                        String codeUri = "tel:" + Uri.encode("#") + Uri.encode("#") + "67" + Uri.encode("#");
                        // ACTION_CALL dials straight away instead of opening the dialer, and needs
                        // the CALL_PHONE permission at runtime; the annotation only silences the
                        // lint check.
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(codeUri));
                        startActivity(intent);
                    }
                });
                confirmDialog.show();
            }
        });

        cancelNoAnswerLayout = findViewById(R.id.cancelnohavecall);
        // Same flow as the handler above, but for the no-answer forwarding: it dials ##61# and
        // passes dialog mode 2 when a SIM matches.
        cancelNoAnswerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(Settingactivity.this,"cancelCallForward_1");

                Uri uri = Uri.parse("content://com.miui.virtualsim.provider.virtualsimInfo");
                String method = "getSimInfo";
                String arg = "-1";
                Bundle bundle = getContentResolver().call(uri, method, arg, null);
                String simInfo = bundle.getString("sim_info");

                List<MinumberEntity> minumberEntities = jsonParser.fromJson(simInfo,
                        new TypeToken<List<MinumberEntity>>() {
                        }.getType());

                for (MinumberEntity minumberEntity : minumberEntities) {
                    if (NumSp.getNum().equals(minumberEntity.getActivate_phone())) {
                        simEnabled = false;
                        simIndex = minumberEntity.getSim_index();

                        confirmDialog.setWarning("无法继续提供无应答的服务提醒，若关闭则无法重新开启,确认关闭么？", 2);
                        confirmDialog.setConfirmText("确认关闭");
                        confirmDialog.setConfirmListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                confirmDialog.dismiss();
                                String codeUri = "tel:" + Uri.encode("#") + Uri.encode("#") + "61" + Uri.encode("#");
                                SimCallUtils.callWithSim(Settingactivity.this, simIndex, codeUri);
                            }
                        });
                        confirmDialog.setCancelListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                confirmDialog.dismiss();
                            }
                        });
                        confirmDialog.show();
                        return;
                    }
                }

                confirmDialog.setWarning("无法继续提供无应答的服务提醒，请选择开通来电留言的号码拨打代码完成设置", 0);
                confirmDialog.setConfirmText("确认关闭");
                confirmDialog.setCancelListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmDialog.dismiss();
                    }
                });
                confirmDialog.setConfirmListener(new View.OnClickListener() {
                    @SuppressLint("MissingPermission")
                    @Override
                    public void onClick(View v) {
                        confirmDialog.dismiss();

                        String codeUri = "tel:" + Uri.encode("#") + Uri.encode("#") + "61" + Uri.encode("#");
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(codeUri));
                        startActivity(intent);
                    }
                });
                confirmDialog.show();
            }
        });

        // Pausing and resuming the service. The listener asks the server first and keeps the
        // stored flag unchanged until the server answers "0000".
        callStateSwitch.setOnCheckChangeListener(new MySwitch.OnCheckChangeListener() {
            @Override
            public void onCheckChanged(View myButton, boolean turnOn) {
                // Acts only when the new position differs from the saved flag. Example: the saved
                // flag is false and the user turns the switch on, so !true == false holds and a
                // request is sent. If the flag were already true, nothing is sent.
                if (!turnOn == PerminssionSp.getCallStatePermission()) {
                    // setCancelable(false) on this dialog keeps the back key from hiding it, so it
                    // stays up until a callback dismisses it.
                    loadingDialog.show();
                    loadingAnimation.start();
                    if (turnOn) {
                        MobclickAgent.onEvent(Settingactivity.this,"PauseOn");
                        // Status code 4 is sent when pausing and 5 when resuming, together with
                        // the stored number and the account id.
                        ServiceCreator.createService("https://service.example/", UserStatusSyncApi.class)
                                .syncUserStatus(4, NumSp.getNum(), XiaomiAccount.getInstance().getUserIdBlocking())
                                .enqueue(new Callback<SyncUserStatusEntity>() {
                                    @Override
                                    public void onResponse(Call<SyncUserStatusEntity> call, Response<SyncUserStatusEntity> response) {
                                        SyncUserStatusEntity responseBody = response.body();
                                        if (responseBody != null) {
                                            // Only "0000" saves the new state and only "0001"
                                            // reverts the switch. Any other code dismisses the
                                            // spinner and leaves both the switch and the stored
                                            // flag as they are.
                                            if ("0000".equals(responseBody.getRescode())) {
                                                Toast.makeText(Settingactivity.this, "暂停业务成功", Toast.LENGTH_SHORT).show();
                                                PerminssionSp.saveCallStatePermission(true);
                                            }
                                            if ("0001".equals(responseBody.getRescode())) {
                                                Toast.makeText(Settingactivity.this, "暂停服务操作失败，请重试", Toast.LENGTH_SHORT).show();
                                                callStateSwitch.revert();
                                            }
                                        } else {
                                            // A null body covers non-2xx HTTP replies and empty
                                            // bodies; the switch is put back to match the saved
                                            // flag.
                                            Toast.makeText(Settingactivity.this, "服务器出错，请稍后重试", Toast.LENGTH_SHORT).show();
                                            callStateSwitch.revert();
                                        }
                                        // Dismissed after either branch, so the spinner is cleared
                                        // whatever response code arrives.
                                        loadingDialog.dismiss();
                                    }

                                    @Override
                                    public void onFailure(Call<SyncUserStatusEntity> call, Throwable t) {
                                        // onFailure handles transport errors such as no network;
                                        // the spinner is cleared and the switch reverted so it
                                        // again matches the saved flag.
                                        loadingDialog.dismiss();
                                        Toast.makeText(Settingactivity.this, "网络访问出错，请重试", Toast.LENGTH_SHORT).show();
                                        callStateSwitch.revert();
                                    }
                                });
                    } else {
                        // Mirror of the pause branch: it sends status 5 and on "0000" saves false.
                        MobclickAgent.onEvent(Settingactivity.this,"PauseOff");
                        ServiceCreator.createService("https://service.example/", UserStatusSyncApi.class)
                                .syncUserStatus(5, NumSp.getNum(), XiaomiAccount.getInstance().getUserIdBlocking())
                                .enqueue(new Callback<SyncUserStatusEntity>() {
                                    @Override
                                    public void onResponse(Call<SyncUserStatusEntity> call, Response<SyncUserStatusEntity> response) {
                                        SyncUserStatusEntity responseBody = response.body();
                                        if (responseBody != null) {
                                            if ("0000".equals(responseBody.getRescode())) {
                                                Toast.makeText(Settingactivity.this, "恢复业务成功", Toast.LENGTH_SHORT).show();
                                                PerminssionSp.saveCallStatePermission(false);
                                            }
                                            if ("0001".equals(responseBody.getRescode())) {
                                                Toast.makeText(Settingactivity.this, "恢复业务操作失败，请重试", Toast.LENGTH_SHORT).show();
                                                callStateSwitch.revert();
                                            }
                                        } else {
                                            Toast.makeText(Settingactivity.this, "服务器出错，请稍后重试", Toast.LENGTH_SHORT).show();
                                            callStateSwitch.revert();
                                        }
                                        loadingDialog.dismiss();
                                    }

                                    @Override
                                    public void onFailure(Call<SyncUserStatusEntity> call, Throwable t) {
                                        loadingDialog.dismiss();
                                        Toast.makeText(Settingactivity.this, "网络访问出错，请重试", Toast.LENGTH_SHORT).show();
                                        callStateSwitch.revert();
                                    }
                                });
                    }
                }
            }
        });

        channelSwitch = findViewById(R.id.sw_changetype);

        // Channel switch. Turning it on needs an extra confirmation, while turning it off sends
        // the request at once. The server receives 1 for on and 2 for off.
        channelSwitch.setOnCheckChangeListener(new SwitchChannel.OnChannelCheckChangeListener() {
            @Override
            public void onCheckChanged(View myButton, boolean turnOn) {
                // Same guard as the call-state switch, compared against the channel flag, so a
                // switch position that already matches the saved flag sends no request.
                if (!turnOn == PerminssionSp.getChannelStatePermission()) {
                    if (turnOn) {
                        // Nothing is sent yet: the request starts only from the confirm button,
                        // and cancelling reverts the switch so it matches the saved flag again.
                        confirmDialog.setWarning("开启功能后主叫用户无法为您留言，确认仅接收来电提醒么？", 0);
                        confirmDialog.setConfirmText("确认切换");
                        confirmDialog.setCancelListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Without this revert, the switch would show "on" while the saved
                                // flag and the server still say off.
                                channelSwitch.revert();
                                confirmDialog.dismiss();
                            }
                        });
                        confirmDialog.setConfirmListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The confirmation is dismissed before the spinner is shown, so
                                // the two dialogs are never visible together.
                                confirmDialog.dismiss();
                                loadingDialog.show();
                                loadingAnimation.start();
                                MobclickAgent.onEvent(Settingactivity.this,"changeEnteridTrue");
                                // Channel value 1 turns the channel on. The reply is parsed as
                                // GetCountryCodeEntity, and only its result code is read here.
                                ServiceCreator.createService("https://service.example/", ChannelSwitchApi.class)
                                        .switchChannel(NumSp.getNum(), XiaomiAccount.getInstance().getUserIdBlocking(), 1)
                                        .enqueue(new Callback<GetCountryCodeEntity>() {
                                            @Override
                                            public void onResponse(Call<GetCountryCodeEntity> call, Response<GetCountryCodeEntity> response) {
                                                GetCountryCodeEntity responseBody = response.body();
                                                if (responseBody != null) {
                                                    if ("0000".equals(responseBody.getResCode())) {
                                                        Toast.makeText(Settingactivity.this, "关闭留言成功", Toast.LENGTH_SHORT).show();
                                                        // True is saved only on "0000"; the guard above then
                                                        // treats later "on" events as no change.
                                                        PerminssionSp.saveChannelStatePermission(true);
                                                    }
                                                    if ("0001".equals(responseBody.getResCode())) {
                                                        Toast.makeText(Settingactivity.this, "关闭留言操作失败，请重试", Toast.LENGTH_SHORT).show();
                                                        channelSwitch.revert();
                                                    }
                                                } else {
                                                    Toast.makeText(Settingactivity.this, "服务器出错，请稍后重试", Toast.LENGTH_SHORT).show();
                                                    channelSwitch.revert();
                                                }
                                                loadingDialog.dismiss();
                                            }

                                            @Override
                                            public void onFailure(Call<GetCountryCodeEntity> call, Throwable t) {
                                                loadingDialog.dismiss();
                                                Toast.makeText(Settingactivity.this, "网络访问出错，请重试", Toast.LENGTH_SHORT).show();
                                                channelSwitch.revert();
                                            }
                                        });
                            }
                        });
                        confirmDialog.show();
                    } else {
                        MobclickAgent.onEvent(Settingactivity.this,"changeEnteridFALSE");
                        // Off path with channel value 2. No spinner is shown here, but the
                        // callbacks still call dismiss on loadingDialog, which has no effect on a
                        // hidden dialog.
                        ServiceCreator.createService("https://service.example/", ChannelSwitchApi.class)
                                .switchChannel(NumSp.getNum(), XiaomiAccount.getInstance().getUserIdBlocking(), 2)
                                .enqueue(new Callback<GetCountryCodeEntity>() {
                                    @Override
                                    public void onResponse(Call<GetCountryCodeEntity> call, Response<GetCountryCodeEntity> response) {
                                        GetCountryCodeEntity responseBody = response.body();
                                        if (responseBody != null) {
                                            if ("0000".equals(responseBody.getResCode())) {
                                                Toast.makeText(Settingactivity.this, "开启留言成功", Toast.LENGTH_SHORT).show();
                                                // Saving false restores the state in which turning
                                                // the switch on again will send a request.
                                                PerminssionSp.saveChannelStatePermission(false);
                                            }
                                            if ("0001".equals(responseBody.getResCode())) {
                                                Toast.makeText(Settingactivity.this, "开启留言操作失败，请重试", Toast.LENGTH_SHORT).show();
                                                channelSwitch.revert();
                                            }
                                        } else {
                                            Toast.makeText(Settingactivity.this, "服务器出错，请稍后重试", Toast.LENGTH_SHORT).show();
                                            channelSwitch.revert();
                                        }
                                        loadingDialog.dismiss();
                                    }

                                    @Override
                                    public void onFailure(Call<GetCountryCodeEntity> call, Throwable t) {
                                        loadingDialog.dismiss();
                                        Toast.makeText(Settingactivity.this, "网络访问出错，请重试", Toast.LENGTH_SHORT).show();
                                        channelSwitch.revert();
                                    }
                                });
                    }
                }
            }
        });

        // One listener serves all five views; onClick tells them apart by id.
        titleView.setOnClickListener(this);
        minameLayout.setOnClickListener(this);
        logoffLayout.setOnClickListener(this);
        questionLayout.setOnClickListener(this);
        // The blacklist row is looked up only to attach the listener and is not kept in a field.
        findViewById(R.id.black_setting).setOnClickListener(this);

        // Builds the spinner dialog from scratch instead of using a dialog class, with the styling
        // taken from R.style.dialog_style.
        loadingDialog = new Dialog(this, R.style.dialog_style);
        loadingDialog.setCancelable(false);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The dialog window's content container is sized to the full display before anything is
        // inflated into it.
        ViewGroup rootView = loadingDialog.getWindow().getDecorView().findViewById(android.R.id.content);
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        wm.getDefaultDisplay().getSize(point);
        // Point receives the display size in pixels from getSize, so the content area covers the
        // whole screen.
        rootView.setLayoutParams(new LinearLayout.LayoutParams(point.x, point.y));

        // Inflated with attachToRoot false so that the layout params from rootView apply, and the
        // view is then set as content below.
        View dialogLayout = inflater.inflate(R.layout.dialog_layout, rootView, false);
        loadingImage = dialogLayout.findViewById(R.id.loading_setting);
        // The cast requires the ImageView's drawable in dialog_layout to be a frame animation; any
        // other drawable would throw ClassCastException here.
        loadingAnimation = (AnimationDrawable) loadingImage.getDrawable();

        loadingDialog.setContentView(dialogLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void initData() {
        // Shows the account id and the stored number; both come from the same sources that the
        // server requests send.
        minameText.setText(XiaomiAccount.getInstance().getUserIdBlocking());
        numberText.setText(NumSp.getNum());
        // Created here and reused by every handler. The unsubscribe handler also creates it if it
        // is still null.
        confirmDialog = new WarningDialog(activity);

        // Anchors the confirmation dialog to the bottom edge; with the width below, it spans the
        // screen like a bottom sheet.
        confirmDialog.getWindow().setGravity(Gravity.BOTTOM);

        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = confirmDialog.getWindow().getAttributes();

        // Sets the window width to the display width in pixels; only the width is changed, so the
        // height keeps its default.
        lp.width = display.getWidth();
        confirmDialog.getWindow().setAttributes(lp);

        // For the carrier string matched here, both forwarding-cancel rows and their divider are
        // removed, so those handlers cannot be reached.
        if ("电信".equals(CarrierUtils.getCarrier(NumSp.getNum()))) {
            cancelCallLayout.setVisibility(View.GONE);
            cancelNoAnswerLayout.setVisibility(View.GONE);
            dividerLine.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Shared handler for the views registered in initViews. The id checks are separate ifs,
        // and each view id matches one branch.
        if (R.id.tv_title_first == v.getId()) {
            finish();
        }

        if (R.id.miname_setting == v.getId()) {
            MobclickAgent.onEvent(Settingactivity.this,"userAccount");
            Intent intent = new Intent();
            // An implicit intent with only an action; startActivity throws
            // ActivityNotFoundException if no installed app handles it.
            intent.setAction("com.xiaomi.account.action.USER_INFO_DETAIL");
            startActivity(intent);
        }
        if (R.id.td_setting == v.getId()) {
            MobclickAgent.onEvent(Settingactivity.this,"LogOff");
            // Fallback creation, which skips the bottom gravity and full width that initData
            // applies.
            if (confirmDialog == null) {
                confirmDialog = new WarningDialog(activity);
            }
            confirmDialog.setWarning("退订服务将不再收到漏接电话与语音留言，原记录也不能查看，确认退订么？", 0);
            confirmDialog.setConfirmText("确认退订");
            confirmDialog.setConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MobclickAgent.onEvent(Settingactivity.this,"logoffTrue");
                    confirmDialog.dismiss();
                    // Unsubscribing is handed to MaddingActivity; the extra "from" = 2 tells that
                    // screen where it was started from.
                    Intent addintent = new Intent(activity, MaddingActivity.class);
                    addintent.putExtra("from", 2);
                    startActivity(addintent);
                }
            });
            confirmDialog.setCancelListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(Settingactivity.this,"logoffFalse");
                    confirmDialog.dismiss();
                }
            });
            confirmDialog.show();
        }
        if (R.id.black_setting == v.getId()) {
            // Opens the blacklist screen; there is no analytics event for this row, unlike the
            // others.
            startActivity(new Intent(activity, BlackActivity.class));
        }
        if (R.id.qustion_setting == v.getId()) {
            MobclickAgent.onEvent(Settingactivity.this,"Question");
            // Opens MainActivity with "where" = 2 to select which part of it the help entry leads
            // to.
            Intent intent = new Intent(activity, MainActivity.class);
            intent.putExtra("where", 2);
            activity.startActivity(intent);

        }
    }

    private boolean simEnabled;
    /**
     * Parser for the SIM-info JSON; one instance is reused by both forwarding-cancel handlers.
     */
    private Gson jsonParser = new Gson();
    /**
     * Root container of the settings rows; initViews gives it a top margin on notch devices.
     */
    private LinearLayout settingsContainer;

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with MobclickAgent.onResume in onResume, so the analytics library can record the
        // time spent on this page.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Runs when the user returns to this activity after it was stopped. If the saved id
        // permission is gone, it sends the user to StartActivity and closes this screen.
        if (!PerminssionSp.getMiIdPermission()) {
            openActivity(StartActivity.class);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Counterpart of the onPause call; the two must stay paired so the analytics sessions
        // balance.
        MobclickAgent.onResume(this);
    }
}
