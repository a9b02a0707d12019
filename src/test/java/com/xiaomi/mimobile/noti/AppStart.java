/*
 * Boots the app under Robolectric as a runnable entry point rather than a check. It sets up the
 * device from system properties, resolves the activity class and builds its launch intent with
 * typed extras. It then advances the main looper for three seconds of app time. Finally it reports
 * the shown texts, any dialog, toasts, started activities and finishing, and renders the screen to
 * a PNG.
 */
package com.xiaomi.mimobile.noti;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.norlalin.mimobile.noti.Phone;
import com.xiaomi.activate.ActivateInfoStore;
import com.xiaomi.passport.PassportTestHost;
import com.xiaomi.passport.ShadowAuthenticatingAccountManager;

import stubphone.VirtualSimProvider;

/**
 * The start (README "Start"), not a test: Robolectric is the host. It creates the manifest's
 * Application, then the launcher activity (or -Dactivity=<class name>, with -Dextras=k=v,k2=v2 as
 * int, boolean or string extras; 'v' stays a string), lets it run, prints the texts on screen and
 * saves a PNG of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowAuthenticatingAccountManager.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The OS's virtual-SIM provider is part of the device, not of the app.
        Robolectric.setupContentProvider(VirtualSimProvider.class, VirtualSimProvider.AUTHORITY);
        Phone.contacts();
        PassportTestHost.install(); // the OS's account service reaching the app's authenticator
        // The device around the app: -Dgrant=true (the user allows every permission the manifest asks),
        // -Dsims=number[,number] (SIMs in slots 0, 1), -Dwifi=SSID:capabilities:level[,...] (a WiFi scan),
        // -Dlocale=zh-CN (the device's locale).
        if (Boolean.getBoolean("grant")) {
            // Grants whatever the manifest requests, read back from the package info, rather than
            // a fixed list.
            shadowOf(app).grantPermissions(app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        }
        if (!System.getProperty("sims", "").isEmpty()) {
            // Slot i gets the i-th number, and ActivateInfoStore records the same number under the
            // id "sim-" plus the number.
            String[] sims = System.getProperty("sims").split(",");
            Phone.sims(sims);
            for (int i = 0; i < sims.length; i++) { // the OS's SIM activation knows them too
                ActivateInfoStore.getInstance(app).insertSim(i, sims[i], "sim-" + sims[i]);
            }
        }
        if (!System.getProperty("locale", "").isEmpty()) java.util.Locale.setDefault(java.util.Locale.forLanguageTag(System.getProperty("locale")));
        List<ScanResult> scan = new ArrayList<>();
        // Each entry is SSID:capabilities:level, and anything without exactly three fields is
        // skipped; that includes the empty default, which splits to one empty field.
        for (String w : System.getProperty("wifi", "").split(",")) {
            String[] f = w.split(":");
            if (f.length == 3) {
                // The BSSID comes from the entry's index, so "a:WPA:-50,b::-60" gets last bytes 00
                // and 01; the frequency is fixed at 2412 MHz and a non-numeric level throws.
                scan.add(ShadowScanResult.newInstance(f[0], String.format("02:00:00:00:00:%02x", scan.size()), f[1],
                        Integer.parseInt(f[2]), 2412));
            }
        }
        if (!scan.isEmpty()) shadowOf(app.getSystemService(WifiManager.class)).setScanResults(scan);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String name = System.getProperty("activity", "");
        // With no -Dactivity, the first activity answering MAIN/LAUNCHER in the app's package is
        // used; get(0) throws if there is none.
        if (name.isEmpty()) {
            intent.addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            name = app.getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo.name;
        } else if (!name.contains(".")) {
            for (ActivityInfo a : app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                if (a.name.endsWith("." + name)) name = a.name;
            }
        }
        for (String kv : System.getProperty("extras", "").split(",")) {
            // Skips the empty default and any entry without '='.
            if (!kv.contains("=")) continue;
            // Only the first '=' splits, so "a=b=c" gives key "a" and value "b=c".
            String k = kv.substring(0, kv.indexOf('=')), v = kv.substring(kv.indexOf('=') + 1);
            // The order of the checks matters. A quoted value stays a string even if it looks
            // numeric, so '42' gives "42". At most nine digits, with an optional minus, become an
            // int, which cannot overflow. true and false become booleans, and anything else stays
            // a string.
            if (v.length() > 1 && v.startsWith("'") && v.endsWith("'")) intent.putExtra(k, v.substring(1, v.length() - 1));
            else if (v.matches("-?\\d{1,9}")) intent.putExtra(k, Integer.parseInt(v));
            else if (v.equals("true") || v.equals("false")) intent.putExtra(k, Boolean.parseBoolean(v));
            else intent.putExtra(k, v);
        }
        System.out.println("== start " + name + " " + intent.getExtras());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // idleFor alone would not wait for other threads; the real sleep gives them time to post
        // results before the next 100 ms step.
        for (int i = 0; i < 30; i++) { // 3 s of the app's time; its requests answer on other threads
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
        }

        View decor = activity.getWindow().getDecorView();
        printTexts(decor);
        // Only the latest dialog is reported, and only while it still shows.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            printTexts(dialog.getWindow().getDecorView());
        }
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("== toasts shown: " + ShadowToast.shownToastCount() + ", last: " + ShadowToast.getTextOfLatestToast());
        }
        // Each call removes the intent it returns, so the loop drains every activity started so
        // far.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("== started: " + next);
        }
        if (activity.isFinishing()) System.out.println("== finished");

        int w = app.getResources().getDisplayMetrics().widthPixels;
        int h = app.getResources().getDisplayMetrics().heightPixels;
        // Measured and laid out again at the full display size so the drawing covers the screen;
        // at 360x640 dp and xhdpi (2x) that is 720x1280 pixels.
        decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("start.dir", "target"), "start-" + cls.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen: " + png);
    }

    /**
     * Depth-first walk that prints each non-empty TextView, Buttons included under their own class
     * name; a view that is not shown stops the walk for its whole subtree.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
