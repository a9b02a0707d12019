// Stand-in for the app's own back end (service.example, api.example, api.demo.example): a small
// working replacement that keeps users, subscriptions, blacklists and missed-call records in memory,
// starting from data/noti.json, and answers every path the app calls (net/*Api, RequestHelper,
// MostActivity's voice download, CommonUtil's market signature) from what the app sends, with the
// codes the app reads. Params come from the query or a form body. One more path,
// api.example stub/call, plays the carrier's side: a call forwarded to the service, which leaves a
// missed call or a voice message for the called user; api.example stub/user shows a user's state,
// stub/outage makes the next requests go unanswered (or answer an HTTP error code), stub/busy
// makes the next orders answer 0005.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class NotiBackend implements HttpHandler {
    static final String[] HOST_NAMES = {"service.example", "api.example", "api.demo.example"};

    static class User {
        String userId, mobile;
        int status = 2, entrID = 2; // status 1 paused / 2 active; entrID 1 channel on (no messages) / 2 off
        boolean subscribed;
        String countryCode, versionNo;
    }

    static class Record {
        String called, caller, voiceUrl, provice, city;
        long connTime;
        int msgid, msg_type, voicePeroid;
        transient String text;
    }

    final Gson gson = new Gson();
    final SecureRandom random = new SecureRandom();
    final Map<String, User> users = new HashMap<>();
    final Map<String, String> orders = new HashMap<>(); // oid (phone + userId) -> GetUserstatus code
    final Map<String, Set<String>> blackLists = new HashMap<>(); // miid + "/" + own number -> callers
    final List<Record> records = new ArrayList<>();
    final String forwardNumbers;
    final byte[] signatureKey;
    int dropped, droppedCode, busy;

    public static void register(Map<String, HttpHandler> hosts, String dataDir) throws IOException {
        NotiBackend backend = new NotiBackend(dataDir + "/noti.json");
        for (String h : HOST_NAMES) hosts.put(h, backend);
    }

    NotiBackend(String dataFile) throws IOException {
        JsonObject d;
        try (InputStreamReader in = new InputStreamReader(Files.newInputStream(Paths.get(dataFile)), StandardCharsets.UTF_8)) {
            d = gson.fromJson(in, JsonObject.class);
        }
        forwardNumbers = d.get("callForwardPhoneNo").getAsString();
        signatureKey = d.get("signatureKey").getAsString().getBytes(StandardCharsets.UTF_8);
        for (JsonElement e : d.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = gson.fromJson(o, User.class);
            u.subscribed = u.mobile != null && !u.mobile.isEmpty();
            users.put(u.userId, u);
            for (JsonElement b : o.getAsJsonArray("blackList")) blackList(u.userId, u.mobile).add(b.getAsString());
        }
        for (JsonElement e : d.getAsJsonArray("records")) {
            Record r = gson.fromJson(e, Record.class);
            r.text = e.getAsJsonObject().has("text") ? e.getAsJsonObject().get("text").getAsString() : null;
            addRecord(r);
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
        String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
        Map<String, String> p = params(ex);
        Object reply;
        synchronized (this) {
            if (dropped > 0 && !path.startsWith("stub/")) { // an outage: the connection closes unanswered, or the code answers
                dropped--;
                if (droppedCode > 0) StubServer.reply(ex, droppedCode, "unavailable");
                else ex.close();
                return;
            }
            reply = answer(host, path, p, cookies(ex));
        }
        if (reply == null) {
            StubServer.reply(ex, 404, "no such path here: " + host + "/" + path);
        } else if (reply instanceof Integer) {
            StubServer.reply(ex, (Integer) reply, "refused");
        } else {
            String body = reply instanceof String ? (String) reply : gson.toJson(reply);
            ex.getResponseHeaders().set("Content-Type", reply instanceof String ? "text/plain; charset=utf-8" : "application/json; charset=utf-8");
            StubServer.reply(ex, 200, body);
        }
    }

    /** The reply: a JSON object, a text body, an Integer HTTP error code, or null for an unknown path. */
    Object answer(String host, String path, Map<String, String> p, Map<String, String> cookies) {
        switch (host + "/" + path) {
            case "api.demo.example/yh/UserAuthentication": {
                if (!signedIn(p, cookies)) return 401;
                User u = users.get(p.get("userId"));
                Map<String, Object> r = new LinkedHashMap<>();
                if (u == null || !u.subscribed) {
                    r.put("retCode", "0001"); // not a subscriber
                    return r;
                }
                r.put("retCode", "0000");
                r.put("mobile", u.mobile);
                r.put("status", u.status);
                r.put("entrID", u.entrID);
                return r;
            }
            case "api.demo.example/yh/SyncUserInfo": {
                if (!signedIn(p, cookies)) return 401;
                String c = syncUserInfo(p.get("userId"), p.get("operType"), p.get("phoneNo"));
                if (users.containsKey(p.get("userId"))) users.get(p.get("userId")).versionNo = p.get("versionNo"); // the app version that ordered
                return code("rescode", c);
            }
            case "api.demo.example/yh/GetLostAndVoice": // RequestHelper.requestWithCreateTime: records after createTime
                if (!signedIn(p, cookies)) return 401;
                return recordsAfter(p.get("userId"), parseLong(p.get("createTime")));
            case "service.example/yh/GetUserstatus": {
                String oid = p.getOrDefault("oid", "");
                String c = orders.getOrDefault(oid, "101"); // 101: no order for it (yet)
                if ("100".equals(c)) orders.put(oid, "102"); // new once, in force afterwards
                return code("rescode", c);
            }
            case "service.example/yh/SyncUserStatus": {
                User u = subscriber(p.get("miid"), p.get("phoneNo"));
                String op = p.get("operType");
                if (u == null || !("4".equals(op) || "5".equals(op))) return code("rescode", "0001");
                u.status = "4".equals(op) ? 1 : 2;
                return code("rescode", "0000");
            }
            case "service.example/channel/ChannelSwitch": {
                User u = subscriber(p.get("miid"), p.get("mobile"));
                String op = p.get("operType");
                if (u == null || !("1".equals(op) || "2".equals(op))) return code("resCode", "0001");
                u.entrID = Integer.parseInt(op);
                return code("resCode", "0000");
            }
            case "service.example/yh3/GetCallForwardPhone": {
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("reCode", "0000");
                r.put("callForwardPhoneNo", forwardNumbers);
                return r;
            }
            case "service.example/yh5/GETBlackList": {
                JsonArray list = new JsonArray();
                Set<String> set = blackLists.get(p.get("miid") + "/" + p.get("phoneNo"));
                if (set != null) for (String n : set) {
                    JsonObject o = new JsonObject();
                    o.addProperty("blackPhoneNo", n);
                    list.add(o);
                }
                JsonObject r = new JsonObject();
                r.add("blackList", list);
                return r;
            }
            case "service.example/yh5/BlackListOperate": {
                String caller = p.getOrDefault("caller", "").trim();
                if (caller.isEmpty() || isEmpty(p.get("miid")) || isEmpty(p.get("called"))) return code("resCode", "0001");
                Set<String> set = blackList(p.get("miid"), p.get("called"));
                if ("1".equals(p.get("operate"))) return code("resCode", set.add(caller) ? "0000" : "0002");
                if ("2".equals(p.get("operate"))) return code("resCode", set.remove(caller) ? "0000" : "0001");
                return code("resCode", "0001");
            }
            case "api.example/yh/GetLostAndVoice":
                return recordsAfter(p.get("id"), parseLong(p.get("timestamp")));
            case "api.example/yh/GetVoiceAttachment": {
                Record r = find(p.get("fileUrl"));
                return r == null ? (Object) 404 : Base64.getEncoder().encodeToString(amr(r.voicePeroid));
            }
            case "api.example/signature/market": {
                String id = p.get("id"), client = p.get("appClientId"), ref = p.get("ref");
                if (isEmpty(id) || isEmpty(client) || isEmpty(ref)) return 400;
                byte[] n = new byte[16];
                random.nextBytes(n);
                String nonce = hex(n);
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("nonce", nonce);
                r.put("appSignature", hex(hmac(client + "&" + id + "&" + ref + "&" + nonce)));
                return r;
            }
            case "api.example/stub/call":
                return forwardedCall(p);
            case "api.example/stub/outage": // the next n requests to the back end go unanswered, or answer HTTP code
                dropped = (int) parseLong(p.get("requests"));
                droppedCode = (int) parseLong(p.get("code"));
                return code("resCode", "0000");
            case "api.example/stub/busy": // the next n SyncUserInfo orders find the server busy
                busy = (int) parseLong(p.get("requests"));
                return code("resCode", "0000");
            case "api.example/stub/user": { // the back end's view of a user, for the tests and the start
                User u = users.get(p.get("userId"));
                return u == null ? (Object) 404 : u;
            }
            case "service.example/yh2/GetCountryCode": { // no base URL in the code for this and the next: the app uses service.example
                User u = subscriber(p.get("miid"), p.get("mobile"));
                if (u == null || isEmpty(p.get("countryNum"))) return code("resCode", "0001");
                u.countryCode = p.get("countryNum");
                return code("resCode", "0000");
            }
            case "service.example/yh3/VoiceConvertWords": { // fileName: the record's voiceUrl
                Record found = find(p.get("fileName"));
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("resCode", found == null || found.text == null ? "0001" : "0000");
                if (found != null && found.text != null) r.put("words", found.text);
                return r;
            }
        }
        return null;
    }

    /** operType "1" subscribes phoneNo for userId, "0" unsubscribes; GetUserstatus(phoneNo + userId) tells the outcome. */
    String syncUserInfo(String userId, String op, String phone) {
        if (isEmpty(userId) || isEmpty(phone) || !("0".equals(op) || "1".equals(op))) return "0001";
        User u = users.computeIfAbsent(userId, k -> {
            User n = new User();
            n.userId = k;
            return n;
        });
        if (busy > 0) {
            busy--;
            return "0005";
        }
        String oid = phone + userId;
        if ("1".equals(op)) {
            User holder = subscriberOf(phone);
            if (holder != null || u.subscribed) {
                orders.put(oid, "104"); // the number or the account is already subscribed
            } else {
                u.mobile = phone;
                u.subscribed = true;
                u.status = 2;
                u.entrID = 2;
                orders.put(oid, "100");
            }
        } else if (!u.subscribed || !phone.equals(u.mobile)) {
            orders.put(oid, "201"); // this account has no subscription of this number
        } else {
            u.subscribed = false;
            orders.put(oid, "200");
        }
        return "0000";
    }

    /** The carrier's side: a call to a subscriber's number, forwarded to the service. */
    Object forwardedCall(Map<String, String> p) {
        User u = subscriberOf(p.get("called"));
        if (u == null) return code("resCode", "0001"); // not forwarded to the service
        if (u.status == 1) return code("resCode", "0003"); // paused
        if (blackList(u.userId, u.mobile).contains(p.get("caller"))) return code("resCode", "0002");
        Record r = new Record();
        r.called = u.mobile;
        r.caller = p.get("caller");
        r.provice = p.getOrDefault("provice", "");
        r.city = p.getOrDefault("city", "");
        r.voicePeroid = (int) parseLong(p.get("seconds"));
        r.text = p.get("text"); // what the caller said, for voice to text
        r.msg_type = u.entrID == 2 && r.voicePeroid > 0 ? 2 : 1;
        if (r.msg_type == 1) r.voicePeroid = 0;
        long last = records.isEmpty() ? 0 : records.get(records.size() - 1).connTime;
        r.connTime = Math.max(System.currentTimeMillis(), last + 1);
        addRecord(r);
        return r;
    }

    void addRecord(Record r) {
        r.msgid = records.size() + 1;
        if (r.msg_type == 2) r.voiceUrl = "voice/" + r.called + "/" + r.msgid + ".amr";
        records.add(r);
    }

    Map<String, Object> recordsAfter(String userId, long timestamp) {
        List<Record> list = new ArrayList<>();
        User u = users.get(userId);
        if (u != null && u.subscribed) for (Record r : records) {
            if (r.called.equals(u.mobile) && r.connTime > timestamp) list.add(r);
        }
        list.sort((a, b) -> Long.compare(a.connTime, b.connTime));
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("aa", list);
        return r;
    }

    Record find(String voiceUrl) {
        for (Record r : records) if (r.voiceUrl != null && r.voiceUrl.equals(voiceUrl)) return r;
        return null;
    }

    User subscriber(String userId, String phone) {
        User u = users.get(userId);
        return u != null && u.subscribed && u.mobile.equals(phone) ? u : null;
    }

    User subscriberOf(String phone) {
        for (User u : users.values()) if (u.subscribed && u.mobile.equals(phone)) return u;
        return null;
    }

    Set<String> blackList(String miid, String phone) {
        return blackLists.computeIfAbsent(miid + "/" + phone, k -> new LinkedHashSet<>());
    }

    /** RequestHelper's calls carry the cookies userId (the same as the param) and serviceToken. */
    static boolean signedIn(Map<String, String> p, Map<String, String> cookies) {
        String token = cookies.get("serviceToken");
        return !isEmpty(p.get("userId")) && p.get("userId").equals(cookies.get("userId"))
                && !isEmpty(token) && !"null".equals(token);
    }

    /** An AMR-NB file of the given length: its header and one NO_DATA frame per 20 ms. */
    static byte[] amr(int seconds) {
        byte[] b = new byte[6 + 50 * Math.max(seconds, 1)];
        System.arraycopy("#!AMR\n".getBytes(StandardCharsets.US_ASCII), 0, b, 0, 6);
        for (int i = 6; i < b.length; i++) b[i] = 0x7C;
        return b;
    }

    byte[] hmac(String s) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signatureKey, "HmacSHA256"));
            return mac.doFinal(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    static Map<String, Object> code(String key, String value) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put(key, value);
        return r;
    }

    static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** The query's and a form body's params (the form wins). */
    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        parse(ex.getRequestURI().getRawQuery(), p);
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            String type = ex.getRequestHeaders().getFirst("Content-Type"); // the JDK's Headers ignore the name's case
            if (type == null || type.startsWith("application/x-www-form-urlencoded")) {
                parse(body.toString(StandardCharsets.UTF_8.name()), p);
            }
        }
        return p;
    }

    static void parse(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) p.put(decode(kv.substring(0, i)), decode(kv.substring(i + 1)));
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static Map<String, String> cookies(HttpExchange ex) {
        Map<String, String> c = new HashMap<>();
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers != null) for (String h : headers) {
            for (String kv : h.split(";")) {
                int i = kv.indexOf('=');
                if (i > 0) c.put(kv.substring(0, i).trim(), kv.substring(i + 1).trim());
            }
        }
        return c;
    }
}
