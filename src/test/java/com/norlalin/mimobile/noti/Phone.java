package com.norlalin.mimobile.noti;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.norlalin.mimobile.noti.account.XiaomiAccount;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSubscriptionManager;


import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubphone.VirtualSimProvider;

/** Test support: the phone the app runs on (account, SIMs, virtual-SIM provider) and the back end's data. */
public final class Phone {
    /**
     * Content URI of the virtual-SIM provider. Calls through it reach the provider only after
     * signIn has registered it, so activatedSim depends on signIn having run.
     */
    public static final Uri SIM = Uri.parse("content://" + VirtualSimProvider.AUTHORITY);

    /**
     * Read fresh on every use, because Robolectric gives each test its own application.
     */
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The com.xiaomi account userId with its service token, every permission granted, the virtual-SIM provider. */
    public static void signIn(String userId) {
        // The account is added before its token is set; setAuthToken stores the token for an
        // account the manager already holds.
        AccountManager am = AccountManager.get(app());
        Account account = new Account(userId, "com.xiaomi");
        shadowOf(am).addAccount(account);
        // Token type "norlalin", value "token<userId>,security": userId 21401 gives
        // "token21401,security". subscribed sends the part before the comma as serviceToken.
        am.setAuthToken(account, "norlalin", "token" + userId + ",security");
        XiaomiAccount.getInstance().clearAccountInfo(); // a process singleton: drop the last test's account
        // Everything is granted up front so screens do not stop to ask. Tests of the permission
        // flow deny one permission again afterwards.
        shadowOf(app()).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // activatedSim calls this provider through SIM, so it must be registered here first.
        Robolectric.setupContentProvider(VirtualSimProvider.class, VirtualSimProvider.AUTHORITY);
        // With no arguments, this installs a contacts provider with no contacts, so a number shows
        // unnamed unless a test adds it.
        contacts();
        // Every data source plays for 4000 ms with no preparation delay, so voice playback works
        // without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
    }

    /** The phone's contacts: these name, number pairs. */
    public static void contacts(String... nameNumber) {
        // Each call installs a new provider and replaces the last one. Pairs come as name then
        // number, e.g. contacts("老王", "13900003001").
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY).nameNumber = nameNumber;
    }

    /** The phone's contacts provider: a query answers the contacts whose number is one of its arguments. */
    public static class Contacts extends ContentProvider {
        /**
         * Names sit at even indices and numbers at odd ones.
         */
        String[] nameNumber = {};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER});
            // The condition i + 1 < length drops a trailing name that has no number.
            for (int i = 0; i + 1 < nameNumber.length; i += 2) {
                // A row matches only when its number equals one of the selection arguments
                // exactly; selection and projection are ignored. Arrays.asList throws on a null
                // args array.
                if (Arrays.asList(args).contains(nameNumber[i + 1])) cursor.addRow(new Object[]{nameNumber[i], nameNumber[i + 1]});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** SIMs with these numbers in slots 0, 1, ... (null: an empty slot); the first SIM is the default. */
    public static void sims(String... numbers) {
        // Modem count and phone count equal the argument count, empty slots included; sims() with
        // no arguments gives a phone with no slot.
        shadowOf(app().getSystemService(TelephonyManager.class)).setActiveModemCount(numbers.length);
        shadowOf(app().getSystemService(TelephonyManager.class)).setPhoneCount(numbers.length);
        List<SubscriptionInfo> list = new ArrayList<>();
        for (int i = 0; i < numbers.length; i++) {
            // The subscription id is the slot index plus 1. sims(null, "13900000000") gives one
            // subscription, id 2, in slot 1; a null slot gets no SubscriptionInfo.
            if (numbers[i] != null) list.add(ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(i + 1).setSimSlotIndex(i)
                    .setNumber(numbers[i]).buildSubscriptionInfo());
        }
        shadowOf(app().getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(list);
        TelecomManager telecom = app().getSystemService(TelecomManager.class);
        // Accounts from an earlier sims call are dropped, so calling again replaces the SIM set
        // instead of adding to it.
        shadowOf(telecom).clearAccounts();
        for (SubscriptionInfo sim : list) { // one call-capable phone account per SIM, in slot order
            // The handle id is the subscription id as text, e.g. "1" for slot 0, labelled "SIM1".
            PhoneAccountHandle handle = new PhoneAccountHandle(new ComponentName("com.android.phone",
                    "com.android.services.telephony.TelephonyConnectionService"), String.valueOf(sim.getSubscriptionId()));
            telecom.registerPhoneAccount(PhoneAccount.builder(handle, "SIM" + (sim.getSimSlotIndex() + 1))
                    .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER | PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION).build());
            // Enabled as well as registered, so it counts among the phone's enabled call accounts.
            shadowOf(telecom).enablePhoneAccount(handle, true);
        }
        // -1 when every slot is empty; otherwise the lowest occupied slot's subscription.
        ShadowSubscriptionManager.setDefaultVoiceSubscriptionId(list.isEmpty() ? -1 : list.get(0).getSubscriptionId());
    }

    /** A SIM in slot 0 activated with the virtual-SIM service. */
    public static void activatedSim(String number) {
        sims(number);
        // Slot "0" holds this number, because sims(number) ran just before.
        app().getContentResolver().call(SIM, "activateSim", "0", null);
    }

    /** The account userId subscribes number at the back end, as the app's SyncUserInfo does. */
    public static void subscribed(String userId, String number) {
        // The cookie's serviceToken matches the token signIn stored. Number and userId go into the
        // form unencoded, so they must be plain digits.
        String r = send("https://api.demo.example/yh/SyncUserInfo", "operType=1&phoneNo=" + number + "&userId=" + userId,
                "userId=" + userId + "; serviceToken=token" + userId);
        // Both replies are checked by substring: "0000" from the sync, and "100" from the status
        // of oid = number + userId, e.g. "13000003402" + "21402".
        if (!r.contains("0000") || !send("https://service.example/yh/GetUserstatus", "oid=" + number + userId, null).contains("100")) {
            throw new IllegalStateException("not subscribed: " + r);
        }
    }

    /** The account userId, subscribed with number at the back end, and the app keeping that number. */
    public static void subscriber(String userId, String number) {
        // Sign-in comes first so the account and token exist; the number is saved last, for the
        // app to read.
        signIn(userId);
        subscribed(userId, number);
        com.norlalin.mimobile.noti.model.sp.NumSp.saveNum(number);
    }

    /** A call to a subscriber's number forwarded to the service: seconds > 0 leaves a voice message. */
    public static String call(String caller, String called, int seconds) {
        return call(caller, called, seconds, null);
    }

    /** The same, with the words the caller said (for voice to text). */
    public static String call(String caller, String called, int seconds, String words) {
        // Only words is URL-encoded, as UTF-8; caller, called and seconds go in as they are.
        return send("https://api.example/stub/call", "caller=" + caller + "&called=" + called + "&seconds=" + seconds
                + "&provice=%E5%8C%97%E4%BA%AC&city=%E5%8C%97%E4%BA%AC"
                + (words == null ? "" : "&text=" + URLEncoder.encode(words, StandardCharsets.UTF_8)), null);
    }

    /** The back end's view of a user (subscribed, mobile, status, entrID, countryCode). */
    public static String user(String userId) {
        return send("https://api.example/stub/user", "userId=" + userId, null);
    }

    /**
     * Posts form as the body and returns the reply body as UTF-8 text. Any failure becomes
     * IllegalStateException carrying the URL, including an HTTP error status, for which
     * getInputStream throws.
     */
    public static String send(String url, String form, String cookie) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Sending a body turns the request into a POST.
            c.setDoOutput(true);
            if (cookie != null) c.setRequestProperty("Cookie", cookie);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                in.transferTo(body);
            }
            return body.toString("UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException(url, e);
        }
    }

    /** Runs the main looper (and its clock) until done holds; the app's requests answer on other threads. */
    public static void waitFor(BooleanSupplier done) {
        // A 20 s wall-clock limit. Each pass runs 100 ms of looper time and sleeps 20 ms, so up to
        // about 1000 passes can run about 100 s of main-thread time.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Advancing the looper clock runs delayed main-thread work such as polls, and results
            // that worker threads post.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }
}
