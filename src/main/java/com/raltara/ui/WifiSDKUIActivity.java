/*
 * Hosts the Wi-Fi list screen: it initialises the SDK, builds seven adapter and presenter pairs
 * from the two factories, attaches the presenters to the shared WifiListManager as scan or
 * connection listeners, and sets window styles for the dialogs. Updates start in onResume only
 * when the permission check passes; otherwise the no-permission code is pushed through the same
 * listener path so the presenters can show it. DialogFactory is given this activity in onCreate
 * and again on each resume, and onDestroy ends this screen's updates with destroy(true).
 */
package com.raltara.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;

import com.raltara.ui.view.AdapterFactory;
import com.raltara.ui.view.connectionview.WifiConnectionAdapter;
import com.raltara.ui.view.dialog.DialogFactory;
import com.raltara.ui.view.hint.WifiBannerAdapter;
import com.raltara.ui.view.hint.WifiNoneAdapter;
import com.raltara.ui.view.hint.WifiSwitchAdapter;
import com.raltara.ui.view.hint.WifiToastAdapter;
import com.raltara.ui.view.hint.WifiWaitingAdapter;
import com.raltara.ui.view.listview.PinnedHeaderListView;
import com.raltara.ui.view.listview.WifiPinnedHeaderAdapter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;

import calvilia.WifiReporter;
import calvilia.AdapterFactoryHolder;
import calvilia.PermissionUtil;
import calvilia.PresenterFactory;
import calvilia.WifiBannerPresenter;
import calvilia.WifiConnectionPresenter;
import calvilia.WifiListManager;
import calvilia.WifiLog;
import calvilia.WifiNonePresenter;
import calvilia.WifiPinnedHeaderPresenter;
import calvilia.WifiSwitchPresenter;
import calvilia.WifiToastPresenter;
import calvilia.WifiWaitingPresenter;

/**
 * wifi界面
 */

public class WifiSDKUIActivity extends Activity implements AbsListView.OnScrollListener  {
    /**
     * Shared list manager singleton, assigned in onCreate and used again by onResume and
     * onDestroy.
     */
    WifiListManager wifiUpdater;
    PinnedHeaderListView listView;
    /**
     * The same factory instance is given to the list adapter and published through
     * AdapterFactoryHolder, so all of them reach the same adapters.
     */
    AdapterFactory adapterFactory = new AdapterFactory();
    PresenterFactory presenterFactory = new PresenterFactory();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WifiLog.info("TMS_ANR", "【函数】onCreate【线程】" + Thread.currentThread().getName() + "【开始】");
        //不显示出标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Runs before setContentView and every ResManager lookup, which read the application
        // context through TMSDKContext; reopening the screen skips the setup because init runs
        // once.
        TMSDKWifiManager.init(this);


        setContentView(ResManager.layout("wifi_sdk_activity_main"));

        // Both extras are optional and default to false, so a plain launch keeps the default
        // window styling.
        boolean immersive = getIntent().getBooleanExtra(TMSDKWifiManager.KEY_STATUS_IMMERSION, false);
        if (immersive) {
            ViewGroup root = (ViewGroup) findViewById(ResManager.id("tmsdk_wifi_main_root"));
            StatusBarCompat.setStatusBarColorRes(this, root,
                    ResManager.color("tmsdk_wifi_status_bar_color"));
        }
        //沉浸式状态栏的用户，自行使用启动的方式，达到沉浸式效果
        boolean statusUi = getIntent().getBooleanExtra(TMSDKWifiManager.KEY_STATUS_UI, false);
        if (statusUi) {
            Window window = getWindow();
            //需要设置这个 flag 才能调用 setStatusBarColor 来设置状态栏颜色
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            //取消设置透明状态栏,使 ContentView 内容不再覆盖状态栏
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            //设置系统状态栏的处理模式
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        // The back control closes this screen, which reaches onDestroy and stops its updates.
        findViewById(ResManager.id("tmsdk_wifi_back")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        wifiUpdater = WifiListManager.getInstance();

        // Each pair below follows the same order: the adapter factory builds the adapter for a
        // key, the presenter factory builds the presenter for the same key with that adapter, and
        // the adapter registers the presenter. A factory returning another type for a key fails at
        // the cast with a ClassCastException.
        WifiPinnedHeaderAdapter listAdapter = (WifiPinnedHeaderAdapter) adapterFactory.createAdapter(this, AdapterFactory.LIST);
        // Only the list adapter receives the factory.
        listAdapter.setAdapterFactory(adapterFactory);

        WifiPinnedHeaderPresenter listPresenter = (WifiPinnedHeaderPresenter) presenterFactory.createPresenter(AdapterFactory.LIST, listAdapter);
        listAdapter.registerPresenter(listPresenter);

        WifiConnectionAdapter connectionAdapter = (WifiConnectionAdapter) adapterFactory.createAdapter(this, AdapterFactory.CONNECTION);
        WifiConnectionPresenter connectionPresenter = (WifiConnectionPresenter) presenterFactory.createPresenter(AdapterFactory.CONNECTION, connectionAdapter);
        connectionAdapter.registerPresenter(connectionPresenter);

        WifiNoneAdapter noneAdapter = (WifiNoneAdapter) adapterFactory.createAdapter(this, AdapterFactory.NO_WIFI);
        WifiNonePresenter noneHintPresenter = (WifiNonePresenter) presenterFactory.createPresenter(AdapterFactory.NO_WIFI, noneAdapter);
        noneAdapter.registerPresenter(noneHintPresenter);

        WifiWaitingAdapter waitingAdapter = (WifiWaitingAdapter) adapterFactory.createAdapter(this, AdapterFactory.WAITING);
        WifiWaitingPresenter waitingPresenter = (WifiWaitingPresenter) presenterFactory.createPresenter(AdapterFactory.WAITING, waitingAdapter);
        waitingAdapter.registerPresenter(waitingPresenter);

        WifiBannerAdapter bannerAdapter = (WifiBannerAdapter) adapterFactory.createAdapter(this, AdapterFactory.BANNER);
        WifiBannerPresenter bannerPresenter = (WifiBannerPresenter) presenterFactory.createPresenter(AdapterFactory.BANNER, bannerAdapter);
        bannerAdapter.registerPresenter(bannerPresenter);

        WifiToastAdapter toastAdapter = (WifiToastAdapter) adapterFactory.createAdapter(this, AdapterFactory.TOAST);
        WifiToastPresenter toastPresenter = (WifiToastPresenter) presenterFactory.createPresenter(AdapterFactory.TOAST, toastAdapter);
        toastAdapter.registerPresenter(toastPresenter);

        WifiSwitchAdapter switchAdapter = (WifiSwitchAdapter) adapterFactory.createAdapter(this, AdapterFactory.SWITCH);
        WifiSwitchPresenter switchPresenter = (WifiSwitchPresenter) presenterFactory.createPresenter(AdapterFactory.SWITCH, switchAdapter);
        switchAdapter.registerPresenter(switchPresenter);

        listView = (PinnedHeaderListView) findViewById(ResManager.id("tmsdk_wifi_mylistview"));
        listView.setAdapter(listAdapter);
        // Inflated with the list view as parent but not attached, so its layout params are
        // resolved before it becomes the pinned header.
        View headerView = LayoutInflater.from(this).inflate(ResManager.layout("wifi_sdk_list_view_pinned"), listView, false);
        listView.setPinnedHeaderView(headerView);
        // This activity is the scroll listener so that onScroll can move the pinned header.
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(listAdapter.wifiPinnedOnItemClickListener);

        DialogFactory.registerContext(this);

        // Five presenters listen for scans and two for connections; the list presenter is on both,
        // so it sees list updates as well as connection changes.
        wifiUpdater.addScanListener(listPresenter);
        wifiUpdater.addScanListener(noneHintPresenter);
        wifiUpdater.addScanListener(waitingPresenter);
        wifiUpdater.addScanListener(switchPresenter);

        wifiUpdater.addConnectListener(connectionPresenter);
        wifiUpdater.addConnectListener(listPresenter);
        wifiUpdater.addScanListener(toastPresenter);

        AdapterFactoryHolder.setFactory(adapterFactory);
        //dialog属性风格设置，按顺序
        Display display = getWindowManager().getDefaultDisplay();
        // One LayoutParams object is shared by all five dialog styles below, so changing it later
        // changes every one of them. The width is 95 percent of the display width, cast down: a
        // 1080-pixel display gives (int) 1026.0 = 1026, and y shifts the dialog 24 pixels from its
        // gravity edge.
        WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
        windowParams.y = 24;
        Point point = new Point();
        display.getSize(point);
        windowParams.width = (int) (point.x * 0.95);

        // Quality, speed, disconnect and disconnect-fail dialogs are all pinned to the bottom with
        // the shared params.
        DialogFactory.DialogStyle qualityStyle = new DialogFactory.DialogStyle();
        qualityStyle.typeId = DialogFactory.TYPE_QUALITY;
        qualityStyle.attrMap = new HashMap<>();
        qualityStyle.attrMap.put(DialogFactory.ATTR_GRAVITY, Gravity.BOTTOM);
        qualityStyle.attrMap.put(DialogFactory.ATTR_LAYOUT_PARAMS, windowParams);
        DialogFactory.setDialogStyle(qualityStyle);

        DialogFactory.DialogStyle speedStyle = new DialogFactory.DialogStyle();
        speedStyle.typeId = DialogFactory.TYPE_SPEED;
        speedStyle.attrMap = new HashMap<>();
        speedStyle.attrMap.put(DialogFactory.ATTR_GRAVITY, Gravity.BOTTOM);
        speedStyle.attrMap.put(DialogFactory.ATTR_LAYOUT_PARAMS, windowParams);
        DialogFactory.setDialogStyle(speedStyle);

        DialogFactory.DialogStyle disconnectStyle = new DialogFactory.DialogStyle();
        disconnectStyle.typeId = DialogFactory.TYPE_DISCONNECT;
        disconnectStyle.attrMap = new HashMap<>();
        disconnectStyle.attrMap.put(DialogFactory.ATTR_GRAVITY, Gravity.BOTTOM);
        disconnectStyle.attrMap.put(DialogFactory.ATTR_LAYOUT_PARAMS, windowParams);
        DialogFactory.setDialogStyle(disconnectStyle);

        DialogFactory.DialogStyle disconnectFailStyle = new DialogFactory.DialogStyle();
        disconnectFailStyle.typeId = DialogFactory.TYPE_DISCONNECT_FAIL;
        disconnectFailStyle.attrMap = new HashMap<>();
        disconnectFailStyle.attrMap.put(DialogFactory.ATTR_GRAVITY, Gravity.BOTTOM);
        disconnectFailStyle.attrMap.put(DialogFactory.ATTR_LAYOUT_PARAMS, windowParams);
        DialogFactory.setDialogStyle(disconnectFailStyle);

        // The password style sets only the layout params and has no gravity entry.
        DialogFactory.DialogStyle passwordStyle = new DialogFactory.DialogStyle();
        passwordStyle.typeId = DialogFactory.TYPE_PASSWORD;
        passwordStyle.attrMap = new HashMap<>();
        passwordStyle.attrMap.put(DialogFactory.ATTR_LAYOUT_PARAMS, windowParams);
        DialogFactory.setDialogStyle(passwordStyle);

        WifiLog.info("TMS_ANR", "【函数】onCreate【线程】" + Thread.currentThread().getName() + "【结束】");
    }


    /**
     * 设置状态栏文字的深色模式，仅适配Miui
     *
     * @param dark 是否使用深色文字
     * @return 是否设置成功
     */
    public boolean setStatusBarLightMode(Activity activity, boolean dark) {
        // Returns true only when the manufacturer check matches, the window exists, and the flag
        // lookup and the setExtraFlags call both succeed. For dark, the flag is passed as both
        // value and mask, which sets it; otherwise the value is 0 with the same mask, which clears
        // just that bit.
        boolean result = false;
        //适配Miui
        if (Build.MANUFACTURER.equals("Xiaomi")) {
            Window window = activity.getWindow();
            if (window != null) {
                Class clazz = window.getClass();
                try {
                    Class layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                    Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                    int darkModeFlag = field.getInt(layoutParams);
                    Method setExtraFlags = clazz.getMethod("setExtraFlags", int.class, int.class);
                    if (dark){
                        //状态栏亮色且黑色字体
                        setExtraFlags.invoke(window,darkModeFlag,darkModeFlag);
                    }else{
                        //清除黑色字体
                        setExtraFlags.invoke(window, 0, darkModeFlag);
                    }
                    result = true;
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        return result;
    }


    @Override
    protected void onResume() {
        super.onResume();
        WifiLog.info("TMS_ANR", "【函数】onResume【线程】" + Thread.currentThread().getName() + "【开始】");
        // Registers this activity with DialogFactory again on every resume, not only in onCreate.
        DialogFactory.registerContext(this);
        adapterFactory.onResume(this);
        WifiReporter.saveActionData(398505);
        // Without permission no scan starts; the no-permission code (-3) goes to the same scan
        // listeners that normal updates reach.
        if (PermissionUtil.hasPermission()) {
            wifiUpdater.startUpdate(true);
        }else {
            wifiUpdater.notifyListUpdated(WifiStateCode.UPDATE_NO_PERMISSION);
        }
        WifiLog.info("TMS_ANR", "【函数】onResume【线程】" + Thread.currentThread().getName() + "【结束】");
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Keeps the pinned header in step with the first visible row on every scroll.
        listView.configureHeaderView(firstVisibleItem);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        WifiLog.info("TMS_ANR", "【函数】onDestroy【线程】" + Thread.currentThread().getName() + "【开始】");
        // Passes true, whereas TMSDKWifiManager.stopUpdateTask passes false.
        wifiUpdater.destroy(true);
        WifiLog.info("TMS_ANR", "【函数】onDestroy【线程】" + Thread.currentThread().getName() + "【结束】");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
