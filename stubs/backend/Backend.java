/*
 * Stand-in for the app's backend server (not served): one small HTTP and HTTPS server (the JDK's
 * com.sun.net.httpserver) that answers every endpoint the app calls, routed by the path after "/rest/" whatever
 * the host and prefix, over HTTPS with HTTP 200 and {"status","message","data"} (plain HTTP serves only the
 * files, and 403 to the API), computed from state kept in memory and loaded from seed.json next to keystore.p12.
 * The code's host names reach it through the hosts file and trust store in this folder (see make-keystore.sh).
 * It sends no SMS: codes are printed and readable by smsCode(...). It never marks anything paid by itself: only
 * a test's own markPaid(houseId) does.
 * Tests: Backend.start() (once per JVM, whatever the class loader; test calls reach the running server through
 * the platform MBean server), reset(), smsCode(..), markPaid(..), state(). By itself:
 * java -cp ... -Djavax.net.ssl.trustStore=stubs/backend/keystore.p12 backend.Backend [httpPort httpsPort]
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {

    /** The test-side operations of the running server, registered as an MBean so that any class loader reaches it. */
    public interface Admin {
        String call(String op, String[] args) throws Exception;
    }

    private static final String NAME = "backend:type=Backend";
    private static final String[] SIG = {String.class.getName(), String[].class.getName()};
    private static final String[] TYPES = {"", "房主", "家庭成员", "朋友", "租户"};
    private static final Random random = new Random();

    private static File dir;
    private static int httpPort;
    private static HttpServer http;
    private static HttpServer https;

    private static JSONObject update;
    private static final List<JSONObject> users = new ArrayList<>(), houses = new ArrayList<>(), rels = new ArrayList<>(),
            invites = new ArrayList<>(), notices = new ArrayList<>(), calls = new ArrayList<>(), stations = new ArrayList<>(),
            tempPwds = new ArrayList<>(), orders = new ArrayList<>(), payments = new ArrayList<>(), feedback = new ArrayList<>();
    private static final Map<String, String> tokens = new HashMap<>(), sms = new HashMap<>(), lastSms = new HashMap<>(),
            commonPwds = new HashMap<>(), coercionPwds = new HashMap<>();
    // "itemId/userId" of notices and call records a user has read or deleted
    private static final Set<String> read = new HashSet<>(), gone = new HashSet<>();
    private static final Map<String, byte[]> files = new HashMap<>();
    private static int seq;

    // ---------------------------------------------------------------- public API for tests and by-hand runs

    public static void main(String[] args) {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 80, args.length > 1 ? Integer.parseInt(args[1]) : 443);
    }

    /** Starts the server on 127.0.0.1:80 and :443 unless one is running in this JVM already. */
    public static void start() {
        start(80, 443);
    }

    public static synchronized void start(int httpPort, int httpsPort) {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        try {
            ObjectName name = new ObjectName(NAME);
            if (mbs.isRegistered(name)) {
                return;
            }
            String store = System.getProperty("javax.net.ssl.trustStore");
            dir = store != null ? new File(store).getAbsoluteFile().getParentFile() : new File("stubs/backend");
            Backend.httpPort = httpPort;
            load();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(new File(dir, "keystore.p12"))) {
                ks.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "changeit".toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https = s;
            http.createContext("/", Backend::handle);
            https.createContext("/", Backend::handle);
            http.start();
            https.start();
            mbs.registerMBean(new StandardMBean((Admin) Backend::admin, Admin.class), name);
            System.out.println("[backend] listening on http://127.0.0.1:" + httpPort + " and https://127.0.0.1:" + httpsPort
                    + ", state from " + new File(dir, "seed.json"));
        } catch (Exception e) {
            if (http != null) {
                http.stop(0);
            }
            http = null;
            throw new IllegalStateException("backend: cannot start on ports " + httpPort + "/" + httpsPort + ": " + e, e);
        }
    }

    public static void stop() {
        try {
            if (ManagementFactory.getPlatformMBeanServer().isRegistered(new ObjectName(NAME))) {
                call("stop");
            }
        } catch (javax.management.MalformedObjectNameException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Back to the seed (users, houses, codes, notices, ... as in seed.json). */
    public static void reset() {
        call("reset");
    }

    /** The last SMS code "sent" to a phone for a code type ("1" register, "2" login, "3" reset, "4" new phone), or null. */
    public static String smsCode(String phone, String codeType) {
        return call("sms", phone, codeType);
    }

    /** The last SMS code "sent" to a phone, of any type, or null. */
    public static String smsCode(String phone) {
        return call("lastSms", phone);
    }

    /** A test's own payment: pays what the house owes, marks its open orders paid; returns the payment id or null. */
    public static String markPaid(String houseId) {
        return call("markPaid", houseId);
    }

    /** Records a call from a door station to a house (callResult connected/reject/not_reply) and its notice; the callId. */
    public static String addCall(String houseId, String stationId, String callResult) {
        return call("addCall", houseId, stationId, callResult);
    }

    /** What user/update answers (the seed gives the app's own version, i.e. no update). */
    public static void setUpdate(int verNum, String verName, String apkFileUrl, String content) {
        call("setUpdate", "" + verNum, verName, apkFileUrl, content);
    }

    /** The intercom account state of a user that user/getEmusuerStatus answers ("1", "2" ok, "3" needs repair). */
    public static void setEmStatus(String phone, String emStatus) {
        call("setEmStatus", phone, emStatus);
    }

    /** A copy of the whole state: users, houses, relations, invites, notices, calls, tempPwds, commonPwds, ... */
    public static JSONObject state() {
        try {
            return new JSONObject(call("state"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A copy of the user with this phone (with passWord, regId, emStatus), or null. */
    public static JSONObject user(String phone) {
        JSONArray a = state().optJSONArray("users");
        for (int i = 0; i < a.length(); i++) {
            if (phone.equals(a.optJSONObject(i).optString("mobilePhone"))) {
                return a.optJSONObject(i);
            }
        }
        return null;
    }

    /** A copy of the feedback kept from user/feedback (each with userId and createDate). */
    public static JSONArray feedback() {
        return state().optJSONArray("feedback");
    }

    private static String call(String op, String... args) {
        start();
        try {
            return (String) ManagementFactory.getPlatformMBeanServer().invoke(new ObjectName(NAME), "call",
                    new Object[]{op, args}, SIG);
        } catch (Exception e) {
            throw new IllegalStateException("backend " + op + ": " + e, e);
        }
    }

    private static String admin(String op, String[] a) throws Exception {
        if (op.equals("stop")) {
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(new ObjectName(NAME));
            http.stop(0);
            https.stop(0);
            return null;
        }
        synchronized (Backend.class) {
            switch (op) {
                case "reset":
                    load();
                    return null;
                case "sms":
                    return sms.get(a[0] + "/" + a[1]);
                case "lastSms":
                    return lastSms.get(a[0]);
                case "markPaid":
                    return paid(a[0]);
                case "addCall":
                    if (find(houses, "houseId", a[0]) == null || !a[2].matches("connected|reject|not_reply")) {
                        throw new IllegalArgumentException("house " + a[0] + ", callResult " + a[2]);
                    }
                    return addCall(obj("callId", id("c"), "houseId", a[0], "stationId", a[1], "time", now(), "callResult", a[2]));
                case "setUpdate":
                    update = obj("verNum", Integer.parseInt(a[0]), "verName", a[1], "apkFileUrl", a[2], "content", a[3]);
                    return null;
                case "setEmStatus":
                    find(users, "mobilePhone", a[0]).put("emStatus", a[1]);
                    return null;
                case "state":
                    JSONArray hs = new JSONArray();
                    for (JSONObject h : houses) {
                        hs.put(new JSONObject(h.toString()).put("isPay", isPay(h)));
                    }
                    return obj("users", new JSONArray(users), "houses", hs, "relations", new JSONArray(rels),
                            "invites", new JSONArray(invites), "notices", new JSONArray(notices), "calls", new JSONArray(calls),
                            "stations", new JSONArray(stations), "tempPwds", new JSONArray(tempPwds),
                            "commonPwds", new JSONObject(commonPwds), "coercionPwds", new JSONObject(coercionPwds),
                            "orders", new JSONArray(orders), "payments", new JSONArray(payments),
                            "feedback", new JSONArray(feedback), "tokens", new JSONObject(tokens), "sms", new JSONObject(sms),
                            "update", update).toString();
                default:
                    throw new IllegalArgumentException(op);
            }
        }
    }

    // ---------------------------------------------------------------- seed

    private static void load() throws Exception {
        JSONObject s = new JSONObject(new String(Files.readAllBytes(new File(dir, "seed.json").toPath()), StandardCharsets.UTF_8));
        for (List<JSONObject> l : List.of(users, houses, rels, invites, notices, calls, stations, tempPwds, orders, payments, feedback)) {
            l.clear();
        }
        for (Map<String, ?> m : List.of(tokens, sms, lastSms, commonPwds, coercionPwds, files)) {
            m.clear();
        }
        read.clear();
        gone.clear();
        seq = 100;
        update = s.getJSONObject("update");
        for (JSONObject u : list(s, "users")) {
            JSONObject d = obj("image", "", "passWord", "", "houseId", "", "regId", "", "emStatus", "2", "userName", "");
            for (Iterator<String> k = u.keys(); k.hasNext(); ) {
                String key = k.next();
                d.put(key, u.get(key));
            }
            users.add(d);
        }
        for (JSONObject h : list(s, "houses")) {
            houses.add(h.put("expirationTime", h.optString("expirationTime")).put("payItems", h.optJSONArray("payItems") == null
                    ? new JSONArray() : h.getJSONArray("payItems")));
        }
        rels.addAll(list(s, "relations"));
        for (JSONObject p : list(s, "commonPwds")) {
            commonPwds.put(p.getString("userId") + "/" + p.getString("houseId"), p.getString("password"));
        }
        tempPwds.addAll(list(s, "tempPwds"));
        stations.addAll(list(s, "stations"));
        for (JSONObject n : list(s, "notices")) {
            notices.add(obj("userId", "", "phone", "", "houseId", n.optString("houseId"), "noticeType", "1", "moduleNum", "",
                    "noticeId", n.getString("noticeId"), "noticeDetail", n.getString("noticeDetail"), "createDate", n.getString("createDate")));
        }
        for (JSONObject c : list(s, "calls")) {
            addCall(c);
        }
    }

    private static List<JSONObject> list(JSONObject s, String key) {
        List<JSONObject> l = new ArrayList<>();
        JSONArray a = s.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) {
            l.add(a.optJSONObject(i));
        }
        return l;
    }

    private static String addCall(JSONObject c) throws JSONException {
        JSONObject st = find(stations, "stationId", c.optString("stationId"));
        String unit = st != null ? st.optString("unitName") : c.optString("unitName");
        calls.add(c.put("unitName", unit));
        notices.add(obj("noticeId", id("n"), "userId", "", "phone", "", "houseId", c.optString("houseId"), "noticeType", "3",
                "moduleNum", c.optString("callId"), "noticeDetail", unit + "有访客呼叫", "createDate", c.optString("time")));
        return c.optString("callId");
    }

    // ---------------------------------------------------------------- HTTP

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int i = path.toLowerCase(Locale.ROOT).indexOf("/rest/");
        int code = 200;
        String type = "application/json;charset=UTF-8";
        byte[] out;
        try {
            if (i >= 0 && !(ex instanceof HttpsExchange)) {
                // the API is served over TLS only: a request in cleartext gets no answer from it
                code = 403;
                out = new byte[0];
            } else if (i >= 0) {
                String api = path.substring(i + 6).toLowerCase(Locale.ROOT);
                JSONObject q = params(ex);
                JSONObject res;
                synchronized (Backend.class) {
                    try {
                        res = route(api, q);
                    } catch (Fail f) {
                        res = res(f.status, f.getMessage(), null);
                    }
                }
                System.out.println("[backend] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + res.optString("status"));
                out = res.toString().getBytes(StandardCharsets.UTF_8);
            } else {
                String name = path.startsWith("/files/") ? path.substring(7) : "";
                synchronized (Backend.class) {
                    out = files.get(name);
                    if (out == null && name.matches("call-.+\\.png") && find(calls, "callId", name.substring(5, name.length() - 4)) != null) {
                        files.put(name, out = snapshot(name));
                    }
                }
                if (out == null) {
                    code = 404;
                    out = new byte[0];
                }
                type = name.endsWith(".png") ? "image/png" : "image/jpeg";
            }
        } catch (Exception e) {
            out = res("3001", "请求错误：" + e.getMessage(), null).toString().getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    /** The JSON body, plus the query parameters (token, noticeId) it does not already hold. */
    private static JSONObject params(HttpExchange ex) throws IOException, JSONException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        JSONObject q = body.startsWith("{") ? new JSONObject(body) : new JSONObject();
        String query = ex.getRequestURI().getRawQuery();
        for (String kv : query == null ? new String[0] : query.split("&")) {
            String[] p = kv.split("=", 2);
            String k = URLDecoder.decode(p[0], "UTF-8");
            if (!k.isEmpty() && !q.has(k)) {
                q.put(k, p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "");
            }
        }
        return q;
    }

    // ---------------------------------------------------------------- endpoints

    private static JSONObject route(String api, JSONObject q) throws Exception {
        String phone = q.optString("mobilePhone").trim();
        switch (api) {
            // ---- user, no token
            case "user/getsmscode": {
                String type = q.optString("codeType");
                failIf(phone.isEmpty() || !type.matches("[1-4]"), "3001", "参数错误");
                boolean known = find(users, "mobilePhone", phone) != null;
                failIf(known && (type.equals("1") || type.equals("4")), "3001", "该手机号已注册");
                failIf(!known && type.equals("3"), "3001", "该手机号未注册");
                String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
                sms.put(phone + "/" + type, code);
                lastSms.put(phone, code);
                System.out.println("[backend] SMS code for " + phone + " (codeType " + type + "): " + code);
                return res("2000", "验证码已发送", null);
            }
            case "user/register": {
                failIf(find(users, "mobilePhone", phone) != null, "3001", "该手机号已注册");
                failIf(q.optString("passWord").isEmpty(), "3001", "请输入密码");
                checkCode(phone, "1", q);
                newUser(phone, q.optString("passWord"));
                return res("2000", "注册成功", null);
            }
            case "user/login": {
                JSONObject u = find(users, "mobilePhone", phone);
                failIf(u == null, "3001", "该手机号未注册");
                failIf(u.optString("passWord").isEmpty() || !u.optString("passWord").equals(q.optString("passWord")),
                        "4002", "手机号或密码错误");
                return res("2000", "登录成功", signIn(u, q));
            }
            case "user/smscodelogin": {
                checkCode(phone, "2", q);
                JSONObject u = find(users, "mobilePhone", phone);
                return res("2000", "登录成功", signIn(u != null ? u : newUser(phone, ""), q));
            }
            case "user/resetpwdbysmscode": {
                JSONObject u = find(users, "mobilePhone", phone);
                failIf(u == null, "3001", "该手机号未注册");
                failIf(q.optString("newPwd").isEmpty(), "3001", "请输入新密码");
                checkCode(phone, "3", q);
                u.put("passWord", q.optString("newPwd"));
                return res("2000", "密码重置成功", null);
            }
            case "user/update":
                return res("2000", "成功", update);
            // ---- user, with token
            case "user/resetpwdbyoldpwd": {
                JSONObject u = me(q);
                String pwd = u.optString("passWord"), old = q.optString("password"), np = q.optString("newPassword");
                failIf(!q.optString("userId").isEmpty() && !q.optString("userId").equals(u.optString("id")), "4003", "无权限");
                failIf(pwd.isEmpty() || !(pwd.equals(old) || pwd.equals(md5(old))), "4002", "原密码错误");
                failIf(np.isEmpty(), "3001", "请输入新密码");
                // the screen may send the new password hashed like the others, or in plain text
                u.put("passWord", np.matches("[0-9a-f]{32}") ? np : md5(np));
                return res("2000", "密码修改成功", null);
            }
            case "user/getuserdetail":
                return res("2000", "成功", userData(me(q), q.optString("token")));
            case "user/edituserinfo": {
                JSONObject u = me(q);
                String nick = q.optString("nickName").trim(), img = q.optString("image");
                if (!nick.isEmpty()) {
                    u.put("userName", nick);
                }
                if (!img.isEmpty()) {
                    byte[] b;
                    try {
                        b = Base64.getMimeDecoder().decode(img.replaceFirst("^data:[^,]*,", ""));
                    } catch (IllegalArgumentException e) {
                        throw fail("3001", "图片格式错误");
                    }
                    String ext = q.optString("imgFormat").replaceAll("[^A-Za-z0-9]", "");
                    String name = "avatar-" + u.optString("id") + "-" + id("") + "." + (ext.isEmpty() ? "jpg" : ext);
                    files.put(name, b);
                    u.put("image", "http://api.example" + (httpPort == 80 ? "" : ":" + httpPort) + "/files/" + name);
                }
                return res("2000", "修改成功", null);
            }
            case "user/updatephone": {
                JSONObject u = me(q);
                failIf(phone.isEmpty(), "3001", "请输入手机号");
                failIf(u.optString("passWord").isEmpty() || !u.optString("passWord").equals(q.optString("passWord")),
                        "4002", "密码错误");
                failIf(find(users, "mobilePhone", phone) != null, "3001", "该手机号已注册");
                checkCode(phone, "4", q);
                attach(u.put("mobilePhone", phone));
                return res("2000", "手机号修改成功", null);
            }
            case "user/exit":
                me(q);
                tokens.remove(q.optString("token"));
                return res("2000", "已退出登录", null);
            case "user/feedback": {
                JSONObject u = me(q);
                failIf(q.optString("msg").trim().isEmpty(), "3001", "请输入反馈内容");
                q.remove("token");
                feedback.add(q.put("userId", u.optString("id")).put("createDate", now()));
                return res("2000", "感谢您的反馈", null);
            }
            case "user/getemusuerstatus":
                return res("2000", "成功", obj("emStatus", me(q).optString("emStatus")));
            case "user/repairemusuer":
                me(q).put("emStatus", "2");
                return res("2000", "修复成功", null);
            // ---- notice
            case "notice/getnoticelist": {
                JSONObject u = me(q);
                return res("2000", "成功", page(myNotices(u).stream().map(n -> noticeItem(n, u)).collect(Collectors.toList()), q));
            }
            case "notice/getunreadnoticenum": {
                JSONObject u = me(q);
                long n = myNotices(u).stream().filter(x -> !read.contains(x.optString("noticeId") + "/" + u.optString("id"))).count();
                return res("2000", "成功", obj("noticeNum", (int) n));
            }
            case "notice/getcontentnotice": {
                JSONObject u = me(q), n = find(myNotices(u), "noticeId", q.optString("noticeId"));
                failIf(n == null, "3001", "通知不存在");
                read.add(n.optString("noticeId") + "/" + u.optString("id"));
                return res("2000", "成功", noticeItem(n, u));
            }
            case "notice/delete":
            case "notice/readed": {
                JSONObject u = me(q);
                List<JSONObject> mine = myNotices(u);
                for (String id : ids(q, q.has("noticeIdList") ? "noticeIdList" : "noticeId")) {
                    if (find(mine, "noticeId", id) != null) {
                        (api.endsWith("delete") ? gone : read).add(id + "/" + u.optString("id"));
                    }
                }
                return res("2000", api.endsWith("delete") ? "删除成功" : "成功", null);
            }
            // ---- house
            case "house/getauthhouses": {
                JSONArray a = new JSONArray();
                for (JSONObject r : findAll(rels, "userId", me(q).optString("id"))) {
                    JSONObject h = find(houses, "houseId", r.optString("houseId"));
                    a.put(obj("houseId", h.optString("houseId"), "id", h.optString("houseId"), "houseName", h.optString("houseName"),
                            "userType", r.optString("userType"), "receCall", r.optString("receCall"),
                            "projectRelation", h.optInt("projectRelation"), "isPay", isPay(h), "isPayWarning", isPay(h) == 1
                                    && h.optInt("projectRelation") == 1 && h.optString("expirationTime").compareTo(day(30)) < 0 ? 1 : 0,
                            "expirationTime", h.optString("expirationTime")));
                }
                return res("2000", "成功", a);
            }
            case "house/authhouse": {
                JSONObject u = me(q);
                String code = q.optString("authCode").trim();
                JSONObject h = code.isEmpty() ? null : find(houses, "authCode", code);
                failIf(h == null, "3001", "房屋认证码错误");
                JSONObject r = rel(u, h);
                failIf(r != null && "1".equals(r.optString("userType")), "3001", "您已认证该房屋");
                link(u, h, "1");
                return res("2000", "认证成功", obj("houseId", h.optString("houseId"), "houseName", h.optString("houseName")));
            }
            case "house/sethouserececall": {
                JSONObject u = me(q), h = myHouse(u, q);
                String s = q.optString("receState");
                failIf(!s.matches("[01]"), "3001", "参数错误");
                for (JSONObject r : findAll(rels, "houseId", h.optString("houseId"))) {
                    if (s.equals("1")) {
                        r.put("receCall", "0");
                    }
                }
                rel(u, h).put("receCall", s);
                return res("2000", "设置成功", null);
            }
            case "house/gethavepaidinfo": {
                JSONObject h = myHouse(me(q), q), p = null;
                failIf(h.optInt("projectRelation") != 1, "4028", "暂时无需缴费");
                for (JSONObject x : findAll(payments, "houseId", h.optString("houseId"))) {
                    p = x;
                }
                failIf(isPay(h) == 0 || p == null, "4023", "未缴费或已过期");
                return res("2000", "成功", p);
            }
            case "house/getpayinfo": {
                JSONArray items = due(myHouse(me(q), q));
                return res("2000", "成功", obj("payAmount", sum(items, 0), "payItems", items));
            }
            // ---- orders: they only create orders, never pay them
            case "alipay/getorder":
            case "wxpay/getorder": {
                JSONObject u = me(q), h = myHouse(u, q);
                JSONArray items = due(h);
                failIf(items.length() == 0, "3001", "房屋暂时不需要缴费");
                String oid = id("o"), amount = sum(items, 0), channel = api.substring(0, api.indexOf('/'));
                orders.add(obj("orderId", oid, "houseId", h.optString("houseId"), "userId", u.optString("id"), "channel", channel,
                        "payAmount", amount, "payItems", items, "paid", false, "createDate", now()));
                String subject = h.optString("houseName") + "物业缴费";
                if (channel.equals("alipay")) {
                    String content = "out_trade_no=" + oid + "&total_amount=" + amount + "&subject=" + subject;
                    // The order string holds only out_trade_no, total_amount and subject, with an
                    // MD5 of them as sign. An Alipay app-pay order string, by contrast, also
                    // carries app_id, method, biz_content and sign_type, and is signed with the
                    // merchant's RSA key.
                    return res("2000", "成功", obj("orderId", oid, "payContent", content + "&sign=" + md5(content)));
                }
                String nonce = md5(oid + random.nextLong()).substring(0, 16), ts = "" + new Date().getTime() / 1000;
                // The sign here is an upper-case MD5 of order id, nonce, timestamp and amount, and
                // appId and partnerId are fixed values. WeChat Pay's app-payment sign, by
                // contrast, covers the sorted appid, partnerid, prepayid, package, noncestr and
                // timestamp fields together with the merchant key.
                return res("2000", "成功", obj("orderId", oid, "appId", "wxbackendstandin", "partnerId", "1900000001",
                        "prepayId", "wx" + oid, "packageValue", "Sign=WXPay", "nonceStr", nonce, "timeStamp", ts,
                        "sign", md5(oid + nonce + ts + amount).toUpperCase(Locale.ROOT)));
            }
            // ---- userRelation
            case "userrelation/invite": {
                JSONObject u = me(q), h = myHouse(u, q);
                String type = q.optString("userType");
                failIf(!"1".equals(rel(u, h).optString("userType")), "4003", "只有房主可以邀请成员");
                failIf(!type.matches("[234]") || phone.isEmpty(), "3001", "请填写手机号并选择成员关系");
                failIf(phone.equals(u.optString("mobilePhone")), "3001", "不能邀请自己");
                JSONObject v = find(users, "mobilePhone", phone);
                failIf(v != null && rel(v, h) != null, "3001", "该用户已是房屋成员");
                String iid = id("i"), vid = v == null ? "" : v.optString("id");
                invites.add(obj("inviteId", iid, "inviterId", u.optString("id"), "houseId", h.optString("houseId"), "userType", type,
                        "phone", phone, "userId", vid, "inviteState", "1", "createDate", now()));
                notices.add(obj("noticeId", id("n"), "userId", vid, "phone", phone, "houseId", "", "noticeType", "2", "moduleNum", iid,
                        "noticeDetail", u.optString("userName") + "邀请您成为" + h.optString("houseName") + "的"
                                + TYPES[Integer.parseInt(type)], "createDate", now()));
                return res("2000", "邀请已发送", null);
            }
            case "userrelation/getinvitedetail": {
                JSONObject u = me(q), i = invite(u, q, true);
                JSONObject from = find(users, "id", i.optString("inviterId")), h = find(houses, "houseId", i.optString("houseId"));
                for (JSONObject n : findAll(notices, "moduleNum", i.optString("inviteId"))) {
                    read.add(n.optString("noticeId") + "/" + u.optString("id"));
                }
                return res("2000", "成功", obj("inviteId", i.optString("inviteId"), "nickName", from.optString("userName"),
                        "mobilePhone", from.optString("mobilePhone"), "inviteState", i.optString("inviteState"),
                        "houseName", h.optString("houseName"), "userType", i.optString("userType")));
            }
            case "userrelation/invitehandle": {
                JSONObject u = me(q), i = invite(u, q, false);
                String s = q.optString("state");
                failIf(!s.matches("[23]"), "3001", "参数错误");
                failIf(!"1".equals(i.optString("inviteState")), "3001", "该邀请已处理");
                i.put("inviteState", s);
                JSONObject h = find(houses, "houseId", i.optString("houseId"));
                if (s.equals("2") && rel(u, h) == null) {
                    link(u, h, i.optString("userType"));
                }
                return res("2000", s.equals("2") ? "已同意邀请" : "已拒绝邀请", null);
            }
            case "userrelation/getrelationuser": {
                JSONObject u = me(q), h = myHouse(u, q);
                JSONArray a = new JSONArray();
                List<JSONObject> rs = findAll(rels, "houseId", h.optString("houseId"));
                rs.removeIf(r -> r.optString("userId").equals(u.optString("id"))); // the house's other users
                rs.sort(Comparator.comparing(r -> r.optString("userType")));
                for (JSONObject r : rs) {
                    JSONObject m = find(users, "id", r.optString("userId"));
                    a.put(obj("userId", m.optString("id"), "nickName", m.optString("userName"), "image", m.optString("image"),
                            "mobilePhone", m.optString("mobilePhone"), "userType", r.optString("userType")));
                }
                return res("2000", "成功", a);
            }
            case "userrelation/cancel": {
                JSONObject u = me(q), h = myHouse(u, q), r = rel(u, h);
                String uid = q.optString("userId");
                if (!uid.isEmpty() && !uid.equals(u.optString("id"))) {
                    failIf(!"1".equals(r.optString("userType")), "4003", "只有房主可以删除成员");
                    JSONObject m = find(users, "id", uid);
                    r = m == null ? null : rel(m, h);
                    failIf(r == null, "3001", "该成员不存在");
                    failIf("1".equals(r.optString("userType")), "4003", "不能删除房主");
                }
                rels.remove(r);
                JSONObject m = find(users, "id", r.optString("userId"));
                if (m.optString("houseId").equals(h.optString("houseId"))) {
                    JSONObject other = find(rels, "userId", m.optString("id"));
                    m.put("houseId", other == null ? "" : other.optString("houseId"));
                }
                return res("2000", "操作成功", null);
            }
            // ---- accessControl
            case "accesscontrol/getcommonpwd":
            case "accesscontrol/getcoercionpwd": {
                JSONObject u = me(q);
                Map<String, String> pwds = api.endsWith("commonpwd") ? commonPwds : coercionPwds;
                JSONArray a = new JSONArray();
                for (JSONObject r : findAll(rels, "userId", u.optString("id"))) {
                    JSONObject h = find(houses, "houseId", r.optString("houseId"));
                    a.put(obj("houseId", h.optString("houseId"), "houseName", h.optString("houseName"), "isPay", isPay(h),
                            "password", pwds.getOrDefault(u.optString("id") + "/" + h.optString("houseId"), "")));
                }
                return res("2000", "成功", a);
            }
            case "accesscontrol/setcommonpwd":
            case "accesscontrol/setcoercionpwd": {
                JSONObject u = me(q), h = myHouse(u, q);
                failIf(!q.optString("password").matches("\\d{4}"), "3001", "请输入4位数字密码");
                (api.endsWith("commonpwd") ? commonPwds : coercionPwds)
                        .put(u.optString("id") + "/" + h.optString("houseId"), q.optString("password"));
                return res("2000", "设置成功", null);
            }
            case "accesscontrol/gettemporarypwd": {
                JSONArray a = new JSONArray();
                for (JSONObject p : findAll(tempPwds, "userId", me(q).optString("id"))) {
                    a.put(new JSONObject(p.toString()).put("id", p.optString("pwdId"))
                            .put("houseName", find(houses, "houseId", p.optString("houseId")).optString("houseName")));
                }
                return res("2000", "成功", a);
            }
            case "accesscontrol/addtemporarypwd": {
                JSONObject u = me(q), h = myHouse(u, q);
                String pwd = q.optString("password"), st = q.optString("startTime"), et = q.optString("endTime");
                failIf(!pwd.matches("\\d{4}"), "3001", "请输入4位数字密码");
                failIf(st.isEmpty() || et.compareTo(st) <= 0, "3001", "结束时间须晚于开始时间");
                failIf(!q.optString("openNum").matches("[1-9]|10"), "3001", "开门次数须为1到10次");
                tempPwds.add(0, obj("pwdId", id("p"), "userId", u.optString("id"), "houseId", h.optString("houseId"),
                        "password", pwd, "startTime", st, "endTime", et, "openNum", q.optString("openNum")));
                return res("2000", "添加成功", null);
            }
            case "accesscontrol/deltemporarypwd": {
                JSONObject u = me(q), p = find(tempPwds, "pwdId", q.optString("pwdId"));
                failIf(p == null || !p.optString("userId").equals(u.optString("id")), "3001", "密码不存在");
                tempPwds.remove(p);
                return res("2000", "删除成功", null);
            }
            case "accesscontrol/callhistorydata": {
                JSONObject u = me(q);
                List<JSONObject> a = new ArrayList<>();
                for (JSONObject c : myCalls(u)) {
                    a.add(callItem(c, u));
                }
                return res("2000", "成功", page(a, q));
            }
            case "accesscontrol/callhistorydetaildata": {
                JSONObject u = me(q), c = find(myCalls(u), "callId", q.optString("callHistoryId"));
                failIf(c == null, "3001", "记录不存在");
                read.add(c.optString("callId") + "/" + u.optString("id"));
                for (JSONObject n : findAll(notices, "moduleNum", c.optString("callId"))) {
                    read.add(n.optString("noticeId") + "/" + u.optString("id"));
                }
                return res("2000", "成功", callItem(c, u).put("callImg",
                        "http://api.example" + (httpPort == 80 ? "" : ":" + httpPort) + "/files/call-" + c.optString("callId") + ".png"));
            }
            case "accesscontrol/deletecallhistory": {
                JSONObject u = me(q);
                List<JSONObject> mine = myCalls(u);
                for (String id : ids(q, "idList")) {
                    if (find(mine, "callId", id) != null) {
                        gone.add(id + "/" + u.optString("id"));
                    }
                }
                return res("2000", "删除成功", null);
            }
            default:
                throw fail("3001", "接口不存在：" + api);
        }
    }

    // ---------------------------------------------------------------- state helpers

    private static class Fail extends RuntimeException {
        final String status;

        Fail(String status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static Fail fail(String status, String message) {
        return new Fail(status, message);
    }

    private static void failIf(boolean failed, String status, String message) {
        if (failed) {
            throw fail(status, message);
        }
    }

    private static JSONObject res(String status, String message, Object data) {
        return obj("status", status, "message", message, "data", data == null ? JSONObject.NULL : data);
    }

    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) {
                o.put((String) kv[i], kv[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    private static JSONObject find(List<JSONObject> l, String key, String value) {
        List<JSONObject> all = findAll(l, key, value);
        return all.isEmpty() ? null : all.get(0);
    }

    private static List<JSONObject> findAll(List<JSONObject> l, String key, String value) {
        return l.stream().filter(o -> value != null && value.equals(o.optString(key))).collect(Collectors.toList());
    }

    private static String id(String prefix) {
        return prefix + (++seq);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
    }

    /** The day that is so many days from today, yyyy-MM-dd. */
    private static String day(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(c.getTime());
    }

    private static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static JSONObject me(JSONObject q) {
        JSONObject u = find(users, "id", tokens.get(q.optString("token")));
        failIf(u == null, "4000", "登录已失效，请重新登录");
        return u;
    }

    private static JSONObject rel(JSONObject u, JSONObject h) {
        for (JSONObject r : findAll(rels, "userId", u.optString("id"))) {
            if (r.optString("houseId").equals(h.optString("houseId"))) {
                return r;
            }
        }
        return null;
    }

    /** The request's house, which the user must be linked to. */
    private static JSONObject myHouse(JSONObject u, JSONObject q) {
        JSONObject h = find(houses, "houseId", q.optString("houseId"));
        failIf(h == null, "3001", "房屋不存在");
        failIf(rel(u, h) == null, "4003", "您未关联该房屋");
        return h;
    }

    private static void checkCode(String phone, String type, JSONObject q) {
        String code = q.optString("smsCode").trim();
        failIf(code.isEmpty() || !code.equals(sms.get(phone + "/" + type)), "4002", "验证码错误");
        sms.remove(phone + "/" + type);
    }

    private static JSONObject newUser(String phone, String passWord) throws JSONException {
        JSONObject u = obj("id", id("u"), "mobilePhone", phone, "passWord", passWord, "userName",
                "用户" + phone.substring(Math.max(0, phone.length() - 4)), "image", "", "houseId", "", "regId", "", "emStatus", "2");
        users.add(u);
        attach(u);
        return u;
    }

    /** Gives a user the invitations (and their notices) sent to the phone before it had an account. */
    private static void attach(JSONObject u) throws JSONException {
        for (List<JSONObject> l : List.of(invites, notices)) {
            for (JSONObject o : findAll(l, "phone", u.optString("mobilePhone"))) {
                if (o.optString("userId").isEmpty()) {
                    o.put("userId", u.optString("id"));
                }
            }
        }
    }

    private static JSONObject signIn(JSONObject u, JSONObject q) throws JSONException {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u.optString("id"));
        u.put("regId", q.optString("regId"));
        return userData(u, token);
    }

    /** The login / user-detail answer: the user and their current house. */
    private static JSONObject userData(JSONObject u, String token) {
        JSONObject h = find(houses, "houseId", u.optString("houseId")), r = h == null ? null : rel(u, h);
        return obj("id", u.optString("id"), "token", token, "mobilePhone", u.optString("mobilePhone"),
                "userName", u.optString("userName"), "image", u.optString("image"), "houseId", r == null ? "" : h.optString("houseId"),
                "houseName", r == null ? "" : h.optString("houseName"), "receCall", r == null ? 0 : Integer.parseInt(r.optString("receCall")),
                "userType", r == null ? 0 : Integer.parseInt(r.optString("userType")));
    }

    /** Links a user to a house (owner "1", or the invited type); the first receiver of a house's calls is its owner. */
    private static void link(JSONObject u, JSONObject h, String userType) throws JSONException {
        JSONObject r = rel(u, h);
        if (r == null) {
            boolean receiver = false;
            for (JSONObject x : findAll(rels, "houseId", h.optString("houseId"))) {
                receiver |= "1".equals(x.optString("receCall"));
            }
            rels.add(r = obj("userId", u.optString("id"), "houseId", h.optString("houseId"), "receCall",
                    userType.equals("1") && !receiver ? "1" : "0"));
        }
        r.put("userType", userType);
        commonPwds.putIfAbsent(u.optString("id") + "/" + h.optString("houseId"), String.format(Locale.ROOT, "%04d", random.nextInt(10000)));
        if (find(houses, "houseId", u.optString("houseId")) == null) {
            u.put("houseId", h.optString("houseId"));
        }
    }

    private static JSONObject invite(JSONObject u, JSONObject q, boolean inviterToo) {
        JSONObject i = find(invites, "inviteId", q.optString("inviteId"));
        if (i == null || !(u.optString("id").equals(i.optString("userId"))
                || inviterToo && u.optString("id").equals(i.optString("inviterId")))) {
            throw fail("3001", "邀请不存在");
        }
        return i;
    }

    /** 1 when the house needs no payment or is paid until today or later. */
    private static int isPay(JSONObject h) {
        return h.optInt("projectRelation") != 1 || h.optString("expirationTime").compareTo(day(0)) >= 0 ? 1 : 0;
    }

    /** The service period a payment made now pays: from the end of the paid period (or today) for a year. */
    private static String[] period(JSONObject h) {
        String start = isPay(h) == 1 && h.optInt("projectRelation") == 1 ? h.optString("expirationTime") : day(0);
        Calendar c = Calendar.getInstance();
        try {
            c.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(start));
        } catch (java.text.ParseException e) {
            throw new IllegalStateException(e);
        }
        c.add(Calendar.YEAR, 1);
        return new String[]{start, new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(c.getTime())};
    }

    /** What a house owes now: its pay items, the deposit only until it was paid once, the fee for the next period. */
    private static JSONArray due(JSONObject h) {
        JSONArray a = new JSONArray(), items = h.optJSONArray("payItems");
        boolean paidBefore = !findAll(payments, "houseId", h.optString("houseId")).isEmpty();
        String[] p = period(h);
        for (int i = 0; h.optInt("projectRelation") == 1 && i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            if (it.optInt("type") != 1 || !paidBefore) {
                a.put(obj("type", it.optInt("type"), "title", it.optString("title"), "money", it.optString("money"),
                        "remark", it.optInt("type") == 2 ? p[0] + "至" + p[1] : ""));
            }
        }
        return a;
    }

    /** Sum of the money of the items of a type (0: all types), "0.00". */
    private static String sum(JSONArray items, int type) {
        BigDecimal s = BigDecimal.ZERO;
        for (int i = 0; i < items.length(); i++) {
            if (type == 0 || items.optJSONObject(i).optInt("type") == type) {
                s = s.add(new BigDecimal(items.optJSONObject(i).optString("money")));
            }
        }
        return s.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /** A test's own payment (markPaid): records it, extends the paid period and marks the house's open orders paid. */
    private static String paid(String houseId) throws JSONException {
        JSONObject h = find(houses, "houseId", houseId);
        JSONArray items = h == null ? new JSONArray() : due(h);
        if (items.length() == 0) {
            return null;
        }
        BigDecimal deposit = new BigDecimal(sum(items, 1));
        for (JSONObject p : findAll(payments, "houseId", houseId)) {
            deposit = deposit.add(new BigDecimal(p.optString("refundableAmount")));
        }
        String pid = id("pay");
        payments.add(obj("paymentId", pid, "houseId", houseId, "payAmount", sum(items, 0), "refundableAmount", deposit.toPlainString(),
                "refundState", 0, "refundIden", "", "payItems", items, "payTime", now()));
        h.put("expirationTime", period(h)[1]);
        for (JSONObject o : findAll(orders, "houseId", houseId)) {
            o.put("paid", true);
        }
        return pid;
    }

    /** Notices the user sees (their own, the house ones of their houses, the general ones), newest first. */
    private static List<JSONObject> myNotices(JSONObject u) {
        String uid = u.optString("id");
        return notices.stream().filter(n -> !gone.contains(n.optString("noticeId") + "/" + uid) && (uid.equals(n.optString("userId"))
                || n.optString("userId").isEmpty() && n.optString("phone").isEmpty() && (n.optString("houseId").isEmpty()
                || findAll(rels, "houseId", n.optString("houseId")).stream().anyMatch(r -> uid.equals(r.optString("userId"))))))
                .sorted(Comparator.comparing((JSONObject n) -> n.optString("createDate")).reversed()).collect(Collectors.toList());
    }

    private static JSONObject noticeItem(JSONObject n, JSONObject u) {
        return obj("noticeId", n.optString("noticeId"), "noticeType", n.optString("noticeType"), "moduleNum", n.optString("moduleNum"),
                "noticeDetail", n.optString("noticeDetail"), "createDate", n.optString("createDate"),
                "noticeState", read.contains(n.optString("noticeId") + "/" + u.optString("id")) ? "2" : "1");
    }

    /** Call records of the user's houses, newest first. */
    private static List<JSONObject> myCalls(JSONObject u) {
        String uid = u.optString("id");
        return calls.stream().filter(c -> !gone.contains(c.optString("callId") + "/" + uid)
                && findAll(rels, "houseId", c.optString("houseId")).stream().anyMatch(r -> uid.equals(r.optString("userId"))))
                .sorted(Comparator.comparing((JSONObject c) -> c.optString("time")).reversed()).collect(Collectors.toList());
    }

    private static JSONObject callItem(JSONObject c, JSONObject u) {
        return obj("callId", c.optString("callId"), "unitName", c.optString("unitName"), "time", c.optString("time"),
                "callResult", c.optString("callResult"), "readState", read.contains(c.optString("callId") + "/" + u.optString("id")) ? "2" : "1");
    }

    /** Ids sent as "a,b,c" (or a JSON array). */
    private static List<String> ids(JSONObject q, String key) {
        List<String> l = new ArrayList<>();
        JSONArray a = q.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) {
            l.add(a.optString(i).trim());
        }
        if (a == null) {
            for (String s : q.optString(key).split(",")) {
                l.add(s.trim());
            }
        }
        return l;
    }

    /** A page (1-based pageIndex, pageSize) of a list; past the end it is empty. */
    private static JSONArray page(List<JSONObject> l, JSONObject q) {
        long i, n;
        try {
            i = Math.max(1, Long.parseLong(q.optString("pageIndex", "1").trim()));
            n = Math.max(1, Long.parseLong(q.optString("pageSize", "20").trim()));
        } catch (NumberFormatException e) {
            throw fail("3001", "分页参数错误");
        }
        JSONArray a = new JSONArray();
        for (long k = (i - 1) * n; k < Math.min(l.size(), i * n); k++) {
            a.put(l.get((int) k));
        }
        return a;
    }

    /** The door station's snapshot of a call: a picture computed from the call's file name. */
    private static byte[] snapshot(String name) throws IOException {
        BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(name.hashCode() & 0x7f7f7f));
        g.fillRect(0, 0, 320, 240);
        g.setColor(Color.LIGHT_GRAY);
        g.fillRect(110, 40, 100, 200);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
