/*
 * Drives the Wi-Fi connection bar of an Activity layout: it looks up the bar and its child views
 * by resource name, then shows connecting, success or failure states with the SSID and a signal
 * icon whose type differs per state. A ConnectionPresenter must be registered before the cancel
 * handlers or onResume run, because they call it without a null check. The show and update methods
 * may be called from any thread; each posts its view changes through runOnUiThread, so the context
 * must be an Activity. onResume rebinds every view to the new context, then forwards to the
 * presenter.
 */
package com.raltara.ui.view.connectionview;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltara.ui.ResManager;
import com.raltara.ui.components.TMSDKWifiExclusiveLayout;
import com.raltara.ui.components.TMSDKWifiSignal;
import com.raltara.ui.view.IAdapter;
import com.raltara.ui.view.dialog.DialogFactory;
import com.raltara.ui.view.dialog.IDialog;

import calvilia.WifiConnectionInfo;
import calvilia.Presenter;
import calvilia.TextFormatter;
import calvilia.SpeedTestTask;
import calvilia.ConnectionPresenter;
import calvilia.WifiLog;
import calvilia.WifiReporter;

public class WifiConnectionAdapter implements IAdapter {

    /**
     * The labels are static, so all instances share them. They start with built-in defaults and
     * are overwritten from string resources on every initViews.
     */
    private static String    defaultSpeedWord     = "网络测速";  // 默认测速字样
    private static String    connectSuccessText   = "连接成功";
    private static String    connectFailText      = "连接失败";
    private static String    connectingText       = "正在连接……";
    private ConnectionPresenter presenter;
    private Context                 mContext;
    private View             connectionBar;
    private TextView         ssidView;
    private TextView         stateView;
    private TextView         cancelView;
    private TextView         speedView;
    private TextView         interruptView;
    private ImageView        signalIcon;
    private TMSDKWifiExclusiveLayout exclusiveLayout;


    /**
     * One listener serves both the cancel and the interrupt views.
     */
    public View.OnClickListener mCancelClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // State 1 asks for confirmation first, and restore then waits for the dialog's
            // positive button; any other state restores at once.
            if (presenter.getConnectionState() == 1) {
                // 如果当前是连接成功，中断连接需要提示
                DialogFactory.startDialog(DialogFactory.TYPE_DISCONNECT, mDisconnectListener, "");
            } else {
                presenter.restore();
            }

        }
    };

    /**
     * Only the positive button restores; the negative one does nothing, leaving the connection as
     * it was.
     */
    public IDialog mDisconnectListener = new IDialog() {

        @Override
        public void onPositive(Object[] param) {
            presenter.restore();
        }

        @Override
        public void onNagtive(Object[] param) {

        }
    };

    /**
     * Every click records action code 398528 and starts a fresh SpeedTestTask.
     */
    public View.OnClickListener mSpeedTestClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 收集数据日志
            WifiReporter.saveActionData(398528);

            new SpeedTestTask().start();
        }
    };

    /**
     * Views are bound immediately, so the Activity's layout must already contain the connection
     * bar. Otherwise connectionBar is null and the child lookups in initViews throw.
     */
    public WifiConnectionAdapter(Context context) {
        initViews(context);
    }

    /**
     * 隐藏
     */
    public void setViewGone() {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hides the whole bar while leaving the child texts and icon as last set; any show
                // method makes it visible again.
                connectionBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void registerPresenter(Presenter presenter) {
        // The cast means only a ConnectionPresenter can be registered; any other Presenter throws
        // ClassCastException here.
        this.presenter = (ConnectionPresenter) presenter;
    }

    /*
     * 显示OK界面
     */
    public void showSuccessView(final WifiConnectionInfo connectionInfo) {
        WifiLog.i("TMS_ANR","【函数】WifiConnectionAdapter showSuccessView【线程】" + Thread.currentThread().getName() +"【开始】");
        ((Activity) mContext).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                WifiLog.i("TMS_ANR","【函数】WifiConnectionAdapter showSuccessView【线程】" + "主线程" +"【开始】");

                // Each show method first makes the bar visible, then sets the signal icon from
                // connectionInfo.level. Success uses icon type 3, connecting type 5 and failure
                // type 4.
                connectionBar.setVisibility(View.VISIBLE);
                // exclusiveLayout stays null when the layout has no such view, so every state
                // switch guards it.
                if (exclusiveLayout != null) {
                    exclusiveLayout.setCurrentState("run_states_connect_success");
                }

                ((TMSDKWifiSignal) signalIcon).setType(3).setLevel(connectionInfo.level)
                        .update();

                // Action code 398527 is recorded only when the success view is shown.
                WifiReporter.saveActionData(398527);

                stateView.setText(connectSuccessText);
                ssidView.setText(connectionInfo.SSID);
                WifiLog.i("TMS_ANR","【函数】WifiConnectionAdapter showSuccessView【线程】" + "主线程" +"【结束】");

            }
        });
        // On the main thread, runOnUiThread runs the block at once, so this logs after it. From
        // another thread the block is only queued, so this line may log before the UI work
        // happens.
        WifiLog.i("TMS_ANR","【函数】WifiConnectionAdapter showSuccessView【线程】" + Thread.currentThread().getName() +"【结束】");

    }

    /*
     * 显示连接中界面
     */
    public void showConnectingView(final WifiConnectionInfo connectionInfo) {
        WifiLog.i("TMS_ANR","【函数】WifiConnectionAdapter showConnectingView【线程】" + Thread.currentThread().getName() +"【开始】");

        ((Activity) mContext).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                WifiLog.i("TMS_ANR","【函数】WifiConnectionAdapter showConnectingView ui【线程】" + Thread.currentThread().getName() +"【开始】");

                connectionBar.setVisibility(View.VISIBLE);
                if (exclusiveLayout != null) {
                    exclusiveLayout.setCurrentState("run_states_connecting");
                }

                ((TMSDKWifiSignal) signalIcon).setType(5)
                        .setLevel(connectionInfo.level).update();

                stateView.setText(connectingText);
                // Only the SSID and the state label change here; the speed and cancel views keep
                // whatever initViews gave them.
                ssidView.setText(connectionInfo.SSID);
                WifiLog.i("TMS_ANR","【函数】WifiConnectionAdapter showConnectingView ui【线程】" + Thread.currentThread().getName() +"【结束】");

            }
        });
        WifiLog.i("TMS_ANR","【函数】WifiConnectionAdapter showConnectingView ui【线程】" + Thread.currentThread().getName() +"【结束】");

    }

    /*
     * 显示失败界面
     */
    public void showFailedView(final WifiConnectionInfo connectionInfo) {
        WifiLog.i("TMS_ANR","【函数】WifiConnectionAdapter showFailedView【线程】" + Thread.currentThread().getName() +"【开始】");

        ((Activity) mContext).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                WifiLog.i("TMS_ANR","【函数】WifiConnectionAdapter showFailedView ui【线程】" + Thread.currentThread().getName() +"【开始】");

                connectionBar.setVisibility(View.VISIBLE);
                if (exclusiveLayout != null) {
                    exclusiveLayout.setCurrentState("run_states_connect_fail");
                }

                ((TMSDKWifiSignal) signalIcon).setType(4)
                        .setLevel(connectionInfo.level).update();

                stateView.setText(connectFailText);
                // The failure view still shows the SSID that was being tried, taken from the same
                // connectionInfo.
                ssidView.setText(connectionInfo.SSID);
                WifiLog.i("TMS_ANR","【函数】WifiConnectionAdapter showFailedView ui【线程】" + Thread.currentThread().getName() +"【开始】");

            }
        });
        WifiLog.i("TMS_ANR","【函数】WifiConnectionAdapter showFailedView【线程】" + Thread.currentThread().getName() +"【开始】");

    }

    /**
     * Only the state label's text changes; visibility and icon stay as set. Type 1 selects the
     * authenticating string and 2 the IP string; any other value, e.g. 0 or 3, falls back to the
     * connecting string.
     */
    public void updateDetailState(final int type) {
        WifiLog.i("TMS_ANR","【函数】WifiConnectionAdapter updateDetailState【线程】" + Thread.currentThread().getName() +"【开始】");

        ((Activity) mContext).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                WifiLog.i("TMS_ANR","【函数】WifiConnectionAdapter updateDetailState ui【线程】" + Thread.currentThread().getName() +"【开始】");

                switch (type) {
                    case 1:
                        stateView.setText(mContext.getString(ResManager.string("tmsdk_wifi_connection_authenticating")));
                        break;
                    case 2:
                        stateView.setText(mContext.getString(ResManager.string("tmsdk_wifi_connection_ip")));
                        break;
                    default:
                        stateView.setText(mContext.getString(ResManager.string("tmsdk_wifi_connection_connecting")));
                        break;
                }
                WifiLog.i("TMS_ANR","【函数】WifiConnectionAdapter updateDetailState ui【线程】" + Thread.currentThread().getName() +"【开始】");

            }
        });
        WifiLog.i("TMS_ANR","【函数】WifiConnectionAdapter updateDetailState【线程】" + Thread.currentThread().getName() +"【开始】");

    }

    @Override
    public void onResume(Context context) {
        mContext = context;
        // Re-runs the full lookup so the fields point at the resumed Activity's views, the
        // listeners are re-attached and the labels are reloaded. The presenter is resumed only
        // after that.
        initViews(context);

        presenter.onResume();
    }

    // 初始化各种View相关内容
    private void initViews(Context context) {
        // mContext must be set first, because all the string and view lookups below read it.
        mContext = context;

        defaultSpeedWord = mContext.getString(ResManager.string("tmsdk_wifi_default_speed_word"));
        connectSuccessText = mContext.getString(ResManager.string("tmsdk_wifi_connection_success"));
        connectFailText = mContext.getString(ResManager.string("tmsdk_wifi_connection_fail"));
        connectingText = mContext.getString(ResManager.string("tmsdk_wifi_connection_connecting"));

        // Cast to Activity, so a plain Context fails here.
        connectionBar = ((Activity) mContext).findViewById(ResManager.id("tmsdk_wifi_connection_bar"));
        ssidView = (TextView) connectionBar.findViewById(ResManager.id("tmsdk_wifi_ssid"));
        stateView = (TextView) connectionBar.findViewById(ResManager.id("tmsdk_wifi_state"));

        cancelView = (TextView) connectionBar.findViewById(ResManager.id("tmsdk_wifi_cancel"));
        // The cancel, speed and interrupt views are optional in the layout, so each is
        // null-checked before use.
        if (cancelView != null) {
            cancelView.setOnClickListener(mCancelClickListener);
        }
        speedView = (TextView) connectionBar.findViewById(ResManager.id("tmsdk_wifi_speed"));
        if (speedView != null) {
            // Every init resets the speed label to the formatted default word.
            speedView.setText(TextFormatter.format(defaultSpeedWord));
            speedView.setOnClickListener(mSpeedTestClickListener);
        }
        interruptView = (TextView) connectionBar.findViewById(ResManager.id("tmsdk_wifi_interrupt"));
        if (interruptView != null) {
            interruptView.setOnClickListener(mCancelClickListener);
        }

        // Stored as an ImageView but cast to TMSDKWifiSignal in the show methods, so the laid-out
        // view must be of that type.
        signalIcon = (ImageView) connectionBar.findViewById(ResManager.id("tmsdk_wifi_wifi_icon"));
        // 布局中可能没有该控件
        if (ResManager.id("tmsdk_wifi_ex_l") != -1) {
            // Assigned only when the id resolves to something other than -1; otherwise
            // exclusiveLayout keeps its earlier value, which is null on the first init.
            exclusiveLayout = (TMSDKWifiExclusiveLayout) connectionBar.findViewById(ResManager.id("tmsdk_wifi_ex_l"));
        }
    }
}
