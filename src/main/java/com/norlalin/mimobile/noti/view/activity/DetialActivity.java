/*
 * Shows the voice messages left by one caller, whose number and city arrive as intent extras, with
 * call-back, multi-select delete and headset handling. initViews reads the extras and the
 * subscriber id, then wires the title buttons, the delete button, long-press edit mode and the
 * confirm dialog. initData fills the header, attaches VoiceMessageAdapter and registers the
 * headset receiver, which onDestroy unregisters before releasing the adapter. Calling back dials
 * at once when the current subscriber id matches the saved one; otherwise it goes through the
 * confirm dialog, whose checkbox decides whether the new id is saved. Playback stops in onStop.
 */
package com.norlalin.mimobile.noti.view.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norlalin.mimobile.noti.R;
import com.norlalin.mimobile.noti.base.BaseActivity;
import com.norlalin.mimobile.noti.model.sp.ImsiSp;
import com.norlalin.mimobile.noti.model.sp.NumSp;
import com.norlalin.mimobile.noti.model.sp.PerminssionSp;
import com.norlalin.mimobile.noti.utils.ContactNameUtils;
import com.norlalin.mimobile.noti.view.adapter.VoiceMessageAdapter;
import com.norlalin.mimobile.noti.view.dialog.ImsiDialog;
import com.norlalin.mimobile.noti.view.broadcast.HeadsetReceiver;

public class DetialActivity extends BaseActivity implements View.OnClickListener {

    private TextView titleLeft;
    private TextView titleRight;
    private ImageView backImage;
    private TextView nameText;
    private TextView myPhoneText;
    private ImageView callImage;
    private ListView listView;

    private String phoneNumber;
    private String city;
    private Intent intent;
    private VoiceMessageAdapter numberAdapter;
    private RelativeLayout deleteLayout;
    private LinearLayout deleteCenterLayout;
    private ImageView deleteImage;
    private RelativeLayout firstTitleLayout;

    private FrameLayout titleBarLayout;
    private HeadsetReceiver headsetReceiver;
    private boolean editMode;
    private boolean deleteEnabled;
    private ImsiDialog confirmDialog;
    private String imsi;
    private boolean rememberImsi;
    private TextView cityText;

    private View notchView;

    /**
     * Returns null when the phone-state permission is missing and getSubscriberId throws
     * SecurityException. With a null id the call button only logs its analytics event.
     */
    private String readSubscriberId(Context context) {
        String imsi = null;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imsi = telephonyManager.getSubscriberId();
            return imsi;
        } catch (SecurityException e) {
            return null;
        }
    }

    private void setupConfirmDialog() {
        confirmDialog.getWindow().setGravity(Gravity.BOTTOM);
        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams params = confirmDialog.getWindow().getAttributes();
        params.width = display.getWidth();
        confirmDialog.getWindow().setAttributes(params);
    }

    @SuppressLint("MissingPermission")
    private void callPhone() {
        String message = "示例来电留言温馨提示";
        if (!(phoneNumber.equals(message))) {
            activity.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber)));
        }
    }

    /**
     * deleteEnabled gates the delete button's touch handler; the drawables show the matching
     * enabled or disabled look.
     */
    public void setDeleteEnabled(boolean value) {
        if (value) {
            deleteCenterLayout.setBackgroundResource(R.drawable.action_button_bg_first_normal);
            deleteImage.setImageResource(R.drawable.action_button_delete_normal);
            deleteEnabled = true;
        } else {
            deleteCenterLayout.setBackgroundResource(R.drawable.action_button_bg_first_disable);
            deleteImage.setImageResource(R.drawable.action_button_delete_disable);
            deleteEnabled = false;
        }
    }

    /**
     * Scans from the last character back to the first: "10086" gives true, "+8610086" gives false
     * because of the '+', and an empty string gives true because the loop never runs.
     */
    public boolean isDigits(String number) {
        int i = number.length();
        while (--i >= 0) {
            if (!Character.isDigit(number.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_detial;
    }

    @Override
    public void initViews() {
        intent = getIntent();
        phoneNumber = intent.getStringExtra("phonenumber");
        city = intent.getStringExtra("city");
        imsi = readSubscriberId(DetialActivity.this);
        /*titlebar*/
        titleBarLayout = findViewById(R.id.titlebar_detail);
        titleLeft = findViewById(R.id.title_left);
        titleRight = findViewById(R.id.title_right);

        /*title*/
        backImage = findViewById(R.id.imgv_back_detail);
        nameText = findViewById(R.id.name_detail);
        myPhoneText = findViewById(R.id.myphone_detail);
        callImage = findViewById(R.id.call_detail);
        notchView = findViewById(R.id.liuhai_detial);

        String message = "示例来电留言温馨提示";
        // The call icon is hidden for the placeholder entry and for any number with a non-digit
        // character, such as a leading '+'.
        if (message.equals(phoneNumber) || !isDigits(phoneNumber)) {
            callImage.setVisibility(View.GONE);
        } else {
            callImage.setVisibility(View.VISIBLE);
        }

        /*ListView*/
        listView = findViewById(R.id.lv_detail);

        /*Delete*/
        deleteLayout = findViewById(R.id.delete_detail);
        deleteCenterLayout = findViewById(R.id.delete_center_detail);
        deleteImage = findViewById(R.id.imgv_delete_detail);

        firstTitleLayout = findViewById(R.id.firsttitle);

        cityText = findViewById(R.id.city_detail_activity);
        listView.setDivider(null);

        numberAdapter = new VoiceMessageAdapter(phoneNumber, DetialActivity.this, DetialActivity.this);

        /*OnClick*/
        backImage.setOnClickListener(this);
        callImage.setOnClickListener(this);
        titleLeft.setOnClickListener(this);
        titleRight.setOnClickListener(this);
        // On DOWN the button shows its pressed look; on UP the adapter deletes the selected items.
        // A true result closes the screen, otherwise the button reverts to its disabled drawables.
        // Returning true consumes every event, so no click listener fires on this view.
        deleteCenterLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if ((event.getAction() == MotionEvent.ACTION_DOWN) && deleteEnabled) {
                    deleteCenterLayout.setBackgroundResource(R.drawable.action_button_bg_first_pressed);
                    deleteImage.setImageResource(R.drawable.action_button_delete_pressed);
                }
                if ((event.getAction() == MotionEvent.ACTION_UP) && deleteEnabled) {
                    if (numberAdapter.deleteSelected()) {
                        finish();
                    }
                    deleteCenterLayout.setBackgroundResource(R.drawable.action_button_bg_first_disable);
                    deleteImage.setImageResource(R.drawable.action_button_delete_disable);
                }
                return true;
            };
        });
        /*dialog*/
        if (confirmDialog == null) {
            confirmDialog = new ImsiDialog(activity);
            setupConfirmDialog();
        }

        /*onLongClick*/
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                firstTitleLayout.setVisibility(View.GONE);
                titleBarLayout.setVisibility(View.VISIBLE);
                deleteLayout.setVisibility(View.VISIBLE);
                editMode = true;
                numberAdapter.setEditMode(editMode);
                return true;
            }
        });

        confirmDialog.setCallListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id is saved only when the checkbox is ticked and the id could be read; after
                // that a matching id dials without showing the dialog.
                if (rememberImsi) {
                    if (imsi != null) {
                        ImsiSp.saveImsi(imsi);
                    }
                }
                callPhone();
                confirmDialog.dismiss();
            }
        });

        confirmDialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        });
        confirmDialog.setCheckBoxListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rememberImsi = ((CheckBox) v).isChecked();
            }
        });
        String message1 = "请注意原卡槽号码";
        String message2 = "已更换，将使用当前号码回拨";
        // The warning text embeds the number stored in NumSp.
        confirmDialog.setMessage(message1 + NumSp.getNum() + message2);

        // The notch spacer is shown only when the system property reads 1; an unset property
        // counts as 0.
        if (SystemProperties.getInt("ro.miui.notch", 0) == 1) {
            notchView.setVisibility(View.VISIBLE);
        } else {
            notchView.setVisibility(View.GONE);
        }
    }

    @Override
    public void initData() {
        // A contact-name lookup is done only for digit-only numbers; the placeholder and other
        // text are shown as they are.
        if ("示例来电留言温馨提示".equals(phoneNumber) || !isDigits(phoneNumber)) {
            nameText.setText(phoneNumber);
        } else {
            nameText.setText(ContactNameUtils.getContactName(phoneNumber, DetialActivity.this));
        }
        myPhoneText.setText(phoneNumber);
        cityText.setText(city);
        listView.setAdapter(numberAdapter);

        // The receiver is created once and registered on each initData run; onDestroy unregisters
        // it and clears the field.
        if (headsetReceiver == null) {
            headsetReceiver = new HeadsetReceiver();
        }
        IntentFilter headsetFilter = new IntentFilter();
        headsetFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetReceiver, headsetFilter);
    }

    @Override
    public void onClick(View v) {
        if (R.id.imgv_back_detail == v.getId()) {
            finish();
        }
        if (R.id.call_detail == v.getId()) {

            com.umeng.analytics.MobclickAgent.onEvent(this, "itemRecall_2");

            // A null subscriber id does nothing. A match with the saved id calls at once; a
            // mismatch asks first through the confirm dialog.
            if (imsi != null) {
                if (imsi.equals(ImsiSp.getImsi())) {
                    callPhone();
                } else {
                    confirmDialog.show();
                }
            }
        }
        // Cancel leaves edit mode: the selection is cleared, the adapter goes back to normal mode
        // and the original title returns.
        if (R.id.title_left == v.getId()) {
            numberAdapter.deselectAll();
            editMode = false;
            numberAdapter.setEditMode(editMode);
            titleBarLayout.setVisibility(View.GONE);
            deleteLayout.setVisibility(View.GONE);
            firstTitleLayout.setVisibility(View.VISIBLE);
        }
        if (R.id.title_right == v.getId()) {
            numberAdapter.selectAll();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (headsetReceiver != null) {
            unregisterReceiver(headsetReceiver);
            headsetReceiver = null;
        }
        numberAdapter.release();
    }

    @Override
    protected void onPause() {
        super.onPause();
        com.umeng.analytics.MobclickAgent.onPause(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // If the stored permission flag is off when the user comes back, the start screen opens
        // and this one closes.
        if (!PerminssionSp.getMiIdPermission()) {
            openActivity(StartActivity.class);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        com.umeng.analytics.MobclickAgent.onResume(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops any playing message once the activity is no longer visible.
        numberAdapter.stopPlaying();
    }

}
