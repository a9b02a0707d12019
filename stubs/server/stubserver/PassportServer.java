// Stand-in for the sign-in server (account.passport.example, api.account.passport.example): a plain
// stand-in that keeps accounts (starting from data/passport.json), pass tokens, service tokens,
// captchas and sent codes in memory and answers the requests of com.xiaomi.passport.api.PassportApi
// from that state: password checked by the login hash (same function as
// support.SecurityUtils.hashString), a captcha asked after 3 wrong passwords and for every email
// registration, step 2 for accounts that have it on (until a device is trusted), pass and service
// tokens issued and checked (the service-token GET by its clientSign, signed calls by their signature),
// the login screens' config per locale from the data file, the notice page a login may point to, and
// a plain page where the "forgot password" link lands.
// Two more paths play the user's side: /stub/captcha?ick= reads a captcha image, /stub/outbox?to=
// reads the last code sent to a phone or email.
// The JDK server writes header names in its own case ("userId" goes out as "Userid"); the client
// reads them without regard to case (http.ResponseContent).
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.imageio.ImageIO;

public class PassportServer implements HttpHandler {
    static final String[] HOST_NAMES = {"account.passport.example", "api.account.passport.example"};
    static final String ACCOUNT_URL = "https://account.passport.example";
    static final String LOGIN_CAPTCHA = "/pass/getCode?icodeType=login";
    static final int WRONG_BEFORE_CAPTCHA = 3;

    static class Account {
        String userId, userName, email, phone, password, gender, birthday, locale, region;
        boolean step2, phoneRecycled;
        int securityStatus;
        transient String hash;
        transient int wrong; // wrong passwords since the last login
        transient Set<String> trusted = new HashSet<>(); // device ids that skip step 2
    }

    /** What a login hands on to the service-token GET at its location. */
    static class Ticket {
        String userId, sid, ssecurity;
        long nonce;
    }

    static class ServiceToken {
        String userId, sid, security, slh, ph;
    }

    static class Step1 {
        String userId, sid, sign;
    }

    /** A reply: status, headers (names as the client reads them), and a JSON map, HTML text or PNG bytes. */
    static class Reply {
        int status = 200;
        final Map<String, String> headers = new LinkedHashMap<>();
        Object body;

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    final SecureRandom random = new SecureRandom();
    final Map<String, Account> accounts = new LinkedHashMap<>(); // by user id
    final Set<String> restrictedPhones = new HashSet<>();
    final Map<String, String> passTokens = new HashMap<>(); // pass token -> user id
    final Map<String, Ticket> tickets = new HashMap<>();
    final Map<String, ServiceToken> serviceTokens = new HashMap<>();
    final Map<String, String> cUserIds = new HashMap<>(); // encrypted user id -> user id
    final Map<String, Step1> step1Tokens = new HashMap<>();
    final Map<String, String> captchas = new HashMap<>(); // ick -> code
    final Map<String, String> outbox = new HashMap<>(); // phone or email -> last code sent there
    final Map<String, String> ticketTokens = new HashMap<>(); // ticket token -> phone
    final Map<String, String[]> notices = new HashMap<>(); // notice token -> user id, pass token
    final JsonObject uiConfig; // locale (or "default") -> the login screens' texts and switches
    int nextUserId = 20001;

    public static void register(Map<String, HttpHandler> hosts, String dataDir) throws IOException {
        PassportServer server = new PassportServer(dataDir + "/passport.json");
        for (String h : HOST_NAMES) hosts.put(h, server);
    }

    PassportServer(String dataFile) throws IOException {
        JsonObject d;
        try (InputStreamReader in = new InputStreamReader(Files.newInputStream(Paths.get(dataFile)), StandardCharsets.UTF_8)) {
            d = gson.fromJson(in, JsonObject.class);
        }
        for (JsonElement e : d.getAsJsonArray("restrictedPhones")) restrictedPhones.add(e.getAsString());
        uiConfig = d.getAsJsonObject("uiConfig");
        for (JsonElement e : d.getAsJsonArray("accounts")) {
            Account a = gson.fromJson(e, Account.class);
            a.hash = md5Hex(a.password);
            a.trusted = new HashSet<>();
            accounts.put(a.userId, a);
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
        String path = ex.getRequestURI().getPath();
        Reply r;
        synchronized (this) {
            r = answer(host, path, params(ex), cookies(ex));
        }
        if (r == null) {
            StubServer.reply(ex, 404, "no such path here: " + host + path);
            return;
        }
        for (Map.Entry<String, String> h : r.headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
        byte[] body;
        if (r.body instanceof byte[]) {
            ex.getResponseHeaders().set("Content-Type", "image/png");
            body = (byte[]) r.body;
        } else if (r.body instanceof String) {
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            body = ((String) r.body).getBytes(StandardCharsets.UTF_8);
        } else {
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            body = r.body == null ? new byte[0] : gson.toJson(r.body).getBytes(StandardCharsets.UTF_8);
        }
        ex.sendResponseHeaders(r.status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    Reply answer(String host, String path, Map<String, String> p, Map<String, String> c) {
        if (host.equals("account.passport.example")) {
            switch (path) {
                case "/pass/serviceLoginAuth2": return passwordLogin(p);
                case "/pass/serviceLogin": return passTokenLogin(p);
                case "/pass/loginStep2": return step2Login(p, c);
                case "/sts": return serviceToken(p);
                case "/pass/getCode": return captcha();
                case "/pass/sendPhoneRegTicket": return sendPhoneRegTicket(p);
                case "/pass/verifyRegPhone": return verifyRegPhone(p);
                case "/pass/tokenRegister": return tokenRegister(p, c);
                case "/pass/auth/resetPassword": return resetPassword(p, c);
                case "/appConf/randomPwd": return json("code", 0, "data", gson.toJson(map("pwd", randomPassword())));
                case "/appConf/uiConfig": {
                    String locale = or(p.get("_locale"), "default");
                    return json("code", 0, "data", uiConfig.get(uiConfig.has(locale) ? locale : "default"));
                }
                case "/pass/notification": return notice(p);
                case "/pass/notification/end": return noticeRead(p);
                case "/pass/notification/done": return html("<p>Done.</p>");
                case "/pass/forgetPassword": return html("<p>Password recovery</p>"); // opened in a browser
                case "/stub/captcha": return html(String.valueOf(captchas.get(p.get("ick"))));
                case "/stub/outbox": return html(String.valueOf(outbox.get(p.get("to"))));
                default:
                    if (path.startsWith("/avatar/") && accounts.containsKey(path.substring(8).replace(".png", ""))) {
                        return png(square(path.hashCode()));
                    }
                    return null;
            }
        }
        switch (path) {
            case "/pass/v3/user@id": {
                Account a = "EM".equals(p.get("type")) ? byEmail(p.get("externalId")) : byPhone(p.get("externalId"));
                if (p.get("externalId") == null) return json("code", 10017, "description", "no externalId");
                return json("code", 0, "data", map("userId", a != null ? "1" : "-1"));
            }
            case "/pass/v2/user/full": return emailRegister(p, c);
            case "/pass/sendActivateMessage": {
                Account a = accounts.get(p.get("userId"));
                if (a == null || a.email == null || !a.email.equals(p.get("address"))) return json("code", 10017);
                outbox.put(a.email, ACCOUNT_URL + "/pass/activate?userId=" + a.userId + "&t=" + token());
                return json("code", 0);
            }
            case "/pass/v2/safe/user/coreInfo": return coreInfo(path, p, c);
            default: return null;
        }
    }

    Reply passwordLogin(Map<String, String> p) {
        Account a = find(p.get("user"));
        if (a == null) return json("code", 20003, "description", "no such user");
        String sid = or(p.get("sid"), "passport");
        if (a.wrong >= WRONG_BEFORE_CAPTCHA) {
            String code = captchas.remove(or(p.get("ick"), ""));
            if (code == null || !code.equalsIgnoreCase(or(p.get("captCode"), ""))) {
                return json("code", 87001, "captchaUrl", LOGIN_CAPTCHA);
            }
        }
        if (!a.hash.equals(p.get("hash"))) {
            a.wrong++;
            return loginData(json("code", 70016), sid, token())
                    .put("captchaUrl", a.wrong >= WRONG_BEFORE_CAPTCHA ? LOGIN_CAPTCHA : "null").reply;
        }
        a.wrong = 0;
        if (a.step2 && !a.trusted.contains(or(p.get("deviceId"), ""))) {
            Step1 s = new Step1();
            s.userId = a.userId;
            s.sid = sid;
            s.sign = token();
            String step1Token = token();
            step1Tokens.put(step1Token, s);
            outbox.put(a.phone != null ? a.phone : a.email, String.format("%06d", random.nextInt(1000000)));
            return loginData(json("code", 81003, "userId", a.userId), sid, s.sign).reply.header("step1Token", step1Token);
        }
        return loginOk(a, sid, null);
    }

    Reply passTokenLogin(Map<String, String> p) {
        Account a = accounts.get(p.get("userId"));
        if (a == null) return json("code", 20003, "description", "no such user");
        String sid = or(p.get("sid"), "passport");
        String passToken = p.get("passToken");
        if (passToken == null || !a.userId.equals(passTokens.get(passToken))) {
            return loginData(json("code", 70016), sid, token()).put("captchaUrl", "null").reply;
        }
        return loginOk(a, sid, passToken);
    }

    Reply step2Login(Map<String, String> p, Map<String, String> c) {
        Step1 s = step1Tokens.get(or(c.get("step1Token"), ""));
        Account a = find(p.get("user"));
        if (s == null || a == null || !a.userId.equals(s.userId) || !s.sign.equals(p.get("_sign"))) return status(401);
        String sent = outbox.get(a.phone != null ? a.phone : a.email);
        if (sent == null || !sent.equals(p.get("code"))) {
            return loginData(json("code", 81003), s.sid, s.sign).reply; // no new step1Token: a wrong code
        }
        step1Tokens.remove(c.get("step1Token"));
        if ("true".equals(p.get("trust")) && c.get("deviceId") != null) a.trusted.add(c.get("deviceId"));
        return loginOk(a, or(p.get("sid"), s.sid), null);
    }

    /** A login's success: pass token and securities in the headers, the service-token location in the body. */
    Reply loginOk(Account a, String sid, String passToken) {
        if (passToken == null) {
            passToken = token();
            passTokens.put(passToken, a.userId);
        }
        Ticket t = new Ticket();
        t.userId = a.userId;
        t.sid = sid;
        t.ssecurity = token();
        t.nonce = random.nextLong() & Long.MAX_VALUE;
        String ticket = token();
        tickets.put(ticket, t);
        Reply r = json("code", 0, "userId", a.userId, "passToken", passToken, "securityStatus", a.securityStatus,
                "location", ACCOUNT_URL + "/sts?sid=" + enc(sid) + "&ticket=" + ticket);
        if (a.securityStatus != 0) {
            String notice = token();
            notices.put(notice, new String[]{a.userId, passToken});
            body(r).put("notificationUrl", "/pass/notification?token=" + notice);
        }
        return r.header("userId", a.userId).header("passToken", passToken)
                .header("extension-pragma", gson.toJson(map("ssecurity", t.ssecurity, "nonce", t.nonce, "psecurity", token())));
    }

    /** The service-token GET: the login's ticket, signed with the login's ssecurity over its nonce. */
    Reply serviceToken(Map<String, String> p) {
        Ticket t = tickets.remove(or(p.get("ticket"), ""));
        if (t == null || !t.sid.equals(p.get("sid"))) return status(401);
        TreeMap<String, String> nonce = new TreeMap<>();
        nonce.put("nonce", String.valueOf(t.nonce));
        if (!signature(null, null, nonce, t.ssecurity).equals(p.get("clientSign"))) return status(403);
        ServiceToken st = new ServiceToken();
        st.userId = t.userId;
        st.sid = t.sid;
        st.security = t.ssecurity;
        st.slh = token();
        st.ph = token();
        String serviceToken = token();
        serviceTokens.put(serviceToken, st);
        String cUserId = Base64.getUrlEncoder().withoutPadding().encodeToString(sha1(t.userId + "/cuid"));
        cUserIds.put(cUserId, t.userId);
        Reply r = new Reply();
        return r.header("serviceToken", serviceToken).header("cUserId", cUserId)
                .header(t.sid + "_slh", st.slh).header(t.sid + "_ph", st.ph);
    }

    Reply captcha() {
        String ick = token();
        String code = String.format("%04d", random.nextInt(10000));
        captchas.put(ick, code);
        return png(digits(code)).header("ick", ick);
    }

    /** The SMS code a phone registration without a SIM proves the number with (kept in the outbox). */
    Reply sendPhoneRegTicket(Map<String, String> p) {
        String phone = or(p.get("phone"), "");
        if (!phone.matches("\\+?\\d{5,15}")) return json("code", 10017, "description", "invalid phone");
        outbox.put(phone, String.format("%06d", random.nextInt(1000000)));
        return json("code", 0);
    }

    Reply verifyRegPhone(Map<String, String> p) {
        String phone = or(p.get("phone"), "");
        String ticket = p.get("ticket");
        boolean proven = ticket != null ? ticket.equals(outbox.get(phone)) : p.get("simId") != null;
        if (!phone.matches("\\+?\\d{5,15}") || !proven) return json("code", 10017, "description", "invalid phone or ticket");
        if (restrictedPhones.contains(phone)) return json("code", 20023, "description", "restricted");
        Account a = byPhone(phone);
        String ticketToken = token();
        ticketTokens.put(ticketToken, phone);
        Map<String, Object> data = map("status", a == null ? 0 : a.phoneRecycled ? 1 : 2);
        if (a != null) {
            data.put("userId", a.userId);
            data.put("userName", a.userName);
            data.put("portraitUrl", ACCOUNT_URL + "/avatar/" + a.userId + ".png");
        }
        return json("code", 0, "data", data).header("ticketToken", ticketToken);
    }

    Reply tokenRegister(Map<String, String> p, Map<String, String> c) {
        String phone = or(p.get("phone"), "");
        String ticketToken = or(c.get("ticketToken"), "");
        if (!phone.equals(ticketTokens.get(ticketToken))) return json("code", 21327, "description", "ticket token expired");
        Account owner = byPhone(phone);
        if (!passwordOk(p.get("password")) || owner != null && !owner.phoneRecycled) {
            return json("code", 10017, "description", "invalid params");
        }
        ticketTokens.remove(ticketToken);
        if (owner != null) owner.phone = null; // the recycled number passes to the new account
        Account a = newAccount(p.get("password"));
        a.phone = phone;
        a.userName = phone;
        a.locale = p.get("_locale");
        a.region = p.get("region");
        return json("code", 0, "userId", a.userId);
    }

    Reply resetPassword(Map<String, String> p, Map<String, String> c) {
        ServiceToken st = serviceTokens.get(or(c.get("serviceToken"), ""));
        if (st == null || !st.userId.equals(c.get("userId")) || !st.userId.equals(p.get("userId"))
                || !st.ph.equals(c.get("passportsecurity_ph")) || !st.slh.equals(c.get("passportsecurity_slh"))) {
            return status(401);
        }
        if (!passwordOk(p.get("password"))) return json("result", 110021001L);
        Account a = accounts.get(st.userId);
        a.password = p.get("password");
        a.hash = md5Hex(a.password);
        a.wrong = 0;
        return json("result", 0);
    }

    Reply emailRegister(Map<String, String> p, Map<String, String> c) {
        String code = captchas.remove(or(c.get("ick"), ""));
        if (code == null || !code.equals(p.get("inputcode"))) return json("code", 87001, "description", "captcha");
        String email = or(p.get("email"), "");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || !passwordOk(p.get("password"))) return json("code", 10017);
        if (byEmail(email) != null) return json("code", 70013, "description", "email taken");
        Account a = newAccount(p.get("password"));
        a.email = email;
        a.userName = email.substring(0, email.indexOf('@'));
        return json("code", 0, "data", map("userId", a.userId));
    }

    /** A signed call: the service token in the cookies, the signature over method, path and parameters. */
    Reply coreInfo(String path, Map<String, String> p, Map<String, String> c) {
        ServiceToken st = serviceTokens.get(or(c.get("serviceToken"), ""));
        String userId = c.get("userId") != null ? c.get("userId") : cUserIds.get(or(c.get("cUserId"), ""));
        if (st == null || !st.userId.equals(userId) || !userId.equals(p.get("userId"))) return status(401);
        TreeMap<String, String> signed = new TreeMap<>(p);
        String signature = signed.remove("signature");
        if (!signature("GET", path, signed, st.security).equals(signature)) return status(403);
        Account a = accounts.get(userId);
        int flags = Integer.parseInt(or(p.get("flags"), "1"));
        Map<String, Object> data = new LinkedHashMap<>();
        if ((flags & 1) != 0) data.put("userName", a.userName);
        if ((flags & 2) != 0) {
            List<Object> addresses = new ArrayList<>();
            if (a.phone != null) addresses.add(map("addressType", 1, "address", a.phone, "flags", 2));
            if (a.email != null) addresses.add(map("addressType", 2, "address", a.email, "flags", 2));
            data.put("userAddresses", addresses);
        }
        if ((flags & 4) != 0) {
            data.put("birthday", a.birthday);
            data.put("gender", a.gender);
            data.put("locale", a.locale);
            data.put("region", a.region);
        }
        return json("code", 0, "data", data);
    }

    /** The notice page a login with a non-zero securityStatus points to; reading it ends with the login's tokens. */
    Reply notice(Map<String, String> p) {
        if (!notices.containsKey(or(p.get("token"), ""))) return status(401);
        return html("<p>Please check your account's security settings.</p><a href=\"/pass/notification/end?token="
                + p.get("token") + "\">Done</a> <a href=\"/pass/notification/done?relogin=1\">Not me</a>");
    }

    Reply noticeRead(Map<String, String> p) {
        String[] n = notices.remove(or(p.get("token"), ""));
        if (n == null) return status(401);
        accounts.get(n[0]).securityStatus = 0;
        Reply r = status(302);
        return r.header("Location", ACCOUNT_URL + "/pass/notification/done?userId=" + enc(n[0]) + "&passToken=" + enc(n[1]));
    }

    // --- accounts ---

    Account find(String user) {
        if (user == null) return null;
        for (Account a : accounts.values()) {
            if (user.equals(a.userId) || user.equals(a.userName) || user.equals(a.email) || user.equals(a.phone)) return a;
        }
        return null;
    }

    Account byEmail(String email) {
        for (Account a : accounts.values()) if (email != null && email.equalsIgnoreCase(a.email)) return a;
        return null;
    }

    Account byPhone(String phone) {
        for (Account a : accounts.values()) if (phone != null && phone.equals(a.phone)) return a;
        return null;
    }

    Account newAccount(String password) {
        Account a = new Account();
        a.userId = String.valueOf(nextUserId++);
        a.password = password;
        a.hash = md5Hex(password);
        accounts.put(a.userId, a);
        return a;
    }

    /** 8 to 16 characters with letters and digits. */
    static boolean passwordOk(String pwd) {
        return pwd != null && pwd.length() >= 8 && pwd.length() <= 16 && pwd.matches(".*[A-Za-z].*") && pwd.matches(".*\\d.*");
    }

    String randomPassword() {
        String letters = "abcdefghjkmnpqrstuvwxyz", digits = "23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            String from = i % 3 == 2 ? digits : letters;
            sb.append(from.charAt(random.nextInt(from.length())));
        }
        return sb.toString();
    }

    // --- replies ---

    /** Adds the login data a wrong-credential or step-2 answer carries. */
    class Data {
        final Reply reply;

        Data(Reply reply) {
            this.reply = reply;
        }

        Data put(String key, Object value) {
            body(reply).put(key, value);
            return this;
        }
    }

    Data loginData(Reply r, String sid, String sign) {
        return new Data(r).put("_sign", sign).put("qs", "%3Fsid%3D" + enc(sid)).put("callback", ACCOUNT_URL + "/sts?sid=" + enc(sid));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> body(Reply r) {
        return (Map<String, Object>) r.body;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Reply json(Object... kv) {
        Reply r = new Reply();
        r.body = map(kv);
        return r;
    }

    static Reply html(String text) {
        Reply r = new Reply();
        r.body = text;
        return r;
    }

    static Reply status(int status) {
        Reply r = new Reply();
        r.status = status;
        return r;
    }

    static Reply png(BufferedImage image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Reply r = new Reply();
        r.body = out.toByteArray();
        return r;
    }

    /** The captcha picture: the code's digits in seven-segment form, dark on light. */
    static BufferedImage digits(String code) {
        int[] segments = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F}; // bits a..g
        int[][] rects = {{3, 0, 14, 3}, {17, 3, 3, 14}, {17, 19, 3, 14}, {3, 33, 14, 3}, {0, 19, 3, 14}, {0, 3, 3, 14}, {3, 16, 14, 3}};
        BufferedImage img = new BufferedImage(16 + 28 * code.length(), 56, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xF2F2E6));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(new Color(0x1A237E));
        for (int i = 0; i < code.length(); i++) {
            int bits = segments[code.charAt(i) - '0'];
            for (int s = 0; s < 7; s++) {
                if ((bits & (1 << s)) != 0) g.fillRect(10 + 28 * i + rects[s][0], 10 + rects[s][1], rects[s][2], rects[s][3]);
            }
        }
        g.dispose();
        return img;
    }

    static BufferedImage square(int seed) {
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x400000 | (seed & 0x3F3F3F)));
        g.fillRect(0, 0, 48, 48);
        g.dispose();
        return img;
    }

    // --- the protocol's hashes (the same as com.xiaomi.passport.support.SecurityUtils) ---

    static String md5Hex(String s) {
        StringBuilder sb = new StringBuilder();
        for (byte b : digest("MD5", s)) sb.append(String.format("%02X", b & 0xff));
        return sb.toString();
    }

    static byte[] sha1(String s) {
        return digest("SHA-1", s);
    }

    static String signature(String method, String path, TreeMap<String, String> params, String security) {
        List<String> parts = new ArrayList<>();
        if (method != null) parts.add(method.toUpperCase());
        if (path != null) parts.add(path);
        for (Map.Entry<String, String> e : params.entrySet()) parts.add(e.getKey() + "=" + e.getValue());
        parts.add(security);
        return Base64.getEncoder().encodeToString(sha1(String.join("&", parts)));
    }

    static byte[] digest(String algorithm, String s) {
        try {
            return MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    String token() {
        byte[] b = new byte[18];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    // --- requests: parameters from the query and a form body, cookies from the Cookie header ---

    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        parse(ex.getRequestURI().getRawQuery(), p);
        if ("POST".equals(ex.getRequestMethod())) {
            try (InputStream in = ex.getRequestBody()) {
                parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), p);
            }
        }
        return p;
    }

    static void parse(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    static Map<String, String> cookies(HttpExchange ex) {
        Map<String, String> c = new HashMap<>();
        String header = ex.getRequestHeaders().getFirst("Cookie");
        if (header == null) return c;
        for (String pair : header.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) c.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
        }
        return c;
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static String or(String s, String dflt) {
        return s == null || s.isEmpty() ? dflt : s;
    }
}
