package com.pelnenex.gongchengshibaodian.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's own server (the EB API of MainApi, the CC catalogue API of CCApi, the
 * update check and the avatar images), which can't be had. It keeps its state in memory and
 * starts from the small made-up data set in app-server-data.json. Billing (products, WeChat and
 * Alipay orders) answers that nothing was paid. Owned and bound issues go out as the paths the app
 * reads (c&lt;category&gt;,c&lt;sub-category&gt;,i&lt;issue&gt;, the catalogue's ids). With the catalogue
 * stand-in it plays one backend: the catalogue asks it (catalogue/rights) which issues the user
 * signed in on a device may read, so an issue bought with coins or bound by a code is added there.
 * <p>
 * Start: {@code new AppServer(0).start()} in a test, or the main method ({@code [port] [data file]},
 * default port from -Deb.server.port or 3000). Point the app at it with
 * -Deb.server.url=http://127.0.0.1:PORT/.
 */
public class AppServer {

    static final int OK = 0;
    static final int ERR_INTERNAL = 1;
    static final int ERR_BAD_REQUEST = 2;
    static final int ERR_WRONG_PASSWORD = 3;
    static final int ERR_NO_USER = 4;
    static final int ERR_SMS = 5;
    static final int ERR_INVALID_TOKEN = 6;
    static final int ERR_MOBILE_TAKEN = 7;
    static final int ERR_NOT_ENOUGH_COIN = 8;
    static final int ERR_ALREADY_OWNED = 9;
    static final int ERR_CODE_INVALID = 10;
    static final int ERR_NOT_FOUND = 11;
    static final int ERR_PAYMENT_PENDING = 33;

    static final String DATA_NAME = "app-server-data.json";

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> ccTokens = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, JsonObject> categories = new LinkedHashMap<>();
    private final Map<String, JsonObject> issues = new LinkedHashMap<>();
    private final Map<String, JsonObject> codes = new HashMap<>();
    private final JsonArray products;
    private final JsonArray notifications;
    private final JsonObject update;
    private final Map<String, Integer> keywordHits = new HashMap<>();
    private final Map<String, Comment> comments = new LinkedHashMap<>();
    private final Map<String, List<String>> interactions = new HashMap<>();
    private final Map<String, String> orders = new HashMap<>();
    /** The user last signed in on each device, by the kiosk's device id (MD5 of the clientId). */
    private final Map<String, String> deviceUsers = new HashMap<>();
    private int nextId = 1;

    static class User {
        String userId, mobile, nationCode, password, name, realName, role, orgCode, college,
                organization, profession, majorCode, bannerPath;
        int coin, avatarVersion;
        byte[] avatar;
        Set<String> owned = new LinkedHashSet<>();
        List<String> binding = new ArrayList<>();
        List<JsonObject> bills = new ArrayList<>();
    }

    static class Comment {
        String _id, issueId, userId, username, text;
        int state = 1;
        long createTime, lastPostTime;
        List<String> reply = new ArrayList<>(), replySenderId = new ArrayList<>(),
                replySender = new ArrayList<>(), replyTargetId = new ArrayList<>(),
                replyTarget = new ArrayList<>();
        List<Integer> replyState = new ArrayList<>();
        boolean hasApprovedReply;
    }

    public AppServer(int port) throws IOException {
        this(port, null);
    }

    public AppServer(int port, File dataFile) throws IOException {
        JsonObject data = loadData(dataFile);
        for (JsonElement e : data.getAsJsonArray("categories")) {
            categories.put(str(e.getAsJsonObject(), "categoryId"), e.getAsJsonObject());
        }
        for (JsonElement e : data.getAsJsonArray("issues")) {
            issues.put(str(e.getAsJsonObject(), "issueId"), e.getAsJsonObject());
        }
        for (JsonElement e : data.getAsJsonArray("codes")) {
            codes.put(str(e.getAsJsonObject(), "code"), e.getAsJsonObject());
        }
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("hotKeywords").entrySet()) {
            keywordHits.put(e.getKey(), e.getValue().getAsInt());
        }
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = newUser(str(o, "mobile"), str(o, "nationCode"), hash(str(o, "password")));
            u.name = str(o, "name");
            u.realName = str(o, "realName");
            u.role = str(o, "role");
            u.coin = o.get("coin").getAsInt();
        }
        for (JsonElement e : data.getAsJsonArray("comments")) {
            JsonObject o = e.getAsJsonObject();
            newComment(o, userByMobile(str(o, "nationCode"), str(o, "mobile")));
        }
        products = data.getAsJsonArray("products");
        notifications = data.getAsJsonArray("notifications");
        update = data.getAsJsonObject("update");

        // Only the loopback address is bound, so only clients on the same machine can reach this
        // server, unlike a backend that devices reach over the network.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::handle);
    }

    private static JsonObject loadData(File dataFile) throws IOException {
        File file = dataFile != null ? dataFile : new File(System.getProperty("eb.server.data",
                "stubs/servers/com/pelnenex/gongchengshibaodian/server/" + DATA_NAME));
        InputStream in = file.exists() ? Files.newInputStream(file.toPath())
                : AppServer.class.getResourceAsStream(DATA_NAME);
        if (in == null) {
            throw new IOException("data set not found: " + file);
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new JsonParser().parse(reader).getAsJsonObject();
        }
    }

    public AppServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Base URL the clients take (-Deb.server.url). */
    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** The SMS code last issued to a number (what the phone would receive). */
    public synchronized String smsCode(String nationCode, String mobile) {
        return smsCodes.get(nationCode + " " + mobile);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0])
                : Integer.getInteger("eb.server.port", 3000);
        AppServer server = new AppServer(port, args.length > 1 ? new File(args[1]) : null).start();
        System.out.println("app server listening on " + server.url());
    }

    // -----------------------------------------------------------------------------------------
    // HTTP
    // -----------------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            if (path.startsWith("avatar/")) {
                sendAvatar(ex, path.substring("avatar/".length()).replace(".jpg", ""));
                return;
            }
            if (path.startsWith("banner/")) {
                InputStream image = AppServer.class.getResourceAsStream(path);
                send(ex, image == null ? 404 : 200, "image/png", image == null ? new byte[0] : readAll(image));
                return;
            }
            byte[] raw = readAll(ex.getRequestBody());
            JsonObject body;
            if (path.equals("sys/check_update")) {
                body = queryParams(ex.getRequestURI().getRawQuery());
                if (raw.length > 0) {
                    body = queryParams(new String(raw, StandardCharsets.UTF_8));
                }
            } else {
                String text = new String(raw, StandardCharsets.UTF_8).trim();
                body = text.isEmpty() ? new JsonObject() : new JsonParser().parse(text).getAsJsonObject();
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
            JsonObject answer;
            synchronized (this) {
                answer = dispatch(path, body, token);
            }
            if (answer == null) {
                send(ex, 404, "text/plain", "no such endpoint".getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(ex, 200, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(ex, 200, "application/json; charset=utf-8",
                    gson.toJson(error(ERR_INTERNAL, String.valueOf(e))).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static JsonObject queryParams(String query) throws IOException {
        JsonObject o = new JsonObject();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    o.addProperty(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return o;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void sendAvatar(HttpExchange ex, String userId) throws IOException {
        byte[] avatar;
        synchronized (this) {
            User u = users.get(userId);
            avatar = u != null ? u.avatar : null;
        }
        if (avatar == null) {
            send(ex, 404, "text/plain", new byte[0]);
        } else {
            send(ex, 200, "image/jpeg", avatar);
        }
    }

    private JsonObject dispatch(String path, JsonObject b, String token) {
        if (path.startsWith("cc/")) {
            if (token == null || !ccTokens.containsKey(token)) {
                return error(ERR_INVALID_TOKEN, "invalid token");
            }
            switch (path) {
                case "cc/issue/search": return searchIssues(b);
                case "cc/category/get_by_ids": return categoriesByIds(b);
                case "cc/issue/get_written_by": return writtenBy(b);
                case "cc/issue/get_info": return issueInfo(b);
                case "cc/issue/get_update_ids_after": return updatedIdsAfter(b);
                default: return null;
            }
        }
        // open endpoints answer whatever token comes with them; the others need a valid one
        User me = token != null ? users.get(tokens.get(token)) : null;
        switch (path) {
            case "sys/check_update": return checkUpdate(b);
            case "v4/user/login_cc": return loginCc(b);
            case "user/request_sms": return requestSms(b);
            case "user/register": return register(b);
            case "v4/user/login_pwd": return loginPassword(b);
            case "v4/user/login_sms": return loginSms(b);
            case "user/reset_pwd": return resetPassword(b);
            case "keyword/get_hot": return hotKeywords();
            case "keyword/touch": return touchKeyword(b);
            case "comment/get": return issueComments(b);
            case "comment/get_by_ids": return commentsByIds(b);
            case "notification/get": return notifications(b);
            case "v4/issue/get_stats": return issueStats(b);
            case "v4/issue/is_user_bound":
                return token != null && me == null ? error(ERR_INVALID_TOKEN, "invalid token") : isUserBound(b, me);
            case "iap/get_products": return ok("products", products);
            case "catalogue/rights": return rights(b);
            default: break;
        }
        if (me != null && str(b, "clientId") != null) {
            deviceUsers.put(md5(str(b, "clientId")), me.userId);
        }
        if (me == null) {
            return path.matches("v4/user/login_jwt|v4/issue/buy|user/.*|comment/.*|interaction/.*|wx/.*|alipay/.*")
                    ? error(ERR_INVALID_TOKEN, "please sign in") : null;
        }
        switch (path) {
            case "v4/user/login_jwt": return loginResponse(me, token);
            case "user/get_profile": return profile(me);
            case "user/update_profile": return updateProfile(b, me);
            case "user/change_mobile": return changeMobile(b, me);
            case "user/upload_avatar": return uploadAvatar(b, me);
            case "user/use_code": return useCode(b, me);
            case "user/get_bill": return bills(b, me);
            case "v4/issue/buy": return buyIssue(b, me);
            case "comment/new": return newComment(b, me);
            case "comment/reply": return reply(b, me);
            case "interaction/get_comment_ids": return ok("commentIds", interactionsOf(me));
            case "interaction/remove_comment_id": interactionsOf(me).remove(str(b, "commentId")); return ok();
            case "wx/prepay": return wxPrepay(b, me);
            case "alipay/prepay": return alipayPrepay(b, me);
            case "wx/verify":
            case "alipay/verify": return error(ERR_PAYMENT_PENDING, "payment not received");
            default: return null;
        }
    }

    // -----------------------------------------------------------------------------------------
    // Accounts
    // -----------------------------------------------------------------------------------------

    private JsonObject loginCc(JsonObject b) {
        if (str(b, "clientId") == null) {
            return error(ERR_BAD_REQUEST, "clientId missing");
        }
        String token = UUID.randomUUID().toString();
        String ccUserId = "cc-" + str(b, "clientId");
        ccTokens.put(token, ccUserId);
        return ok("ccUserId", ccUserId, "token", token);
    }

    private JsonObject requestSms(JsonObject b) {
        String mobile = str(b, "mobile");
        if (mobile == null || mobile.isEmpty()) {
            return error(ERR_BAD_REQUEST, "mobile missing");
        }
        // Unlike a real SMS service, no text message is sent here: the six-digit code is only
        // printed to standard output and kept for smsCode to read back. A later request for the
        // same number overwrites the earlier code.
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(str(b, "nationCode") + " " + mobile, code);
        System.out.println("[app server] SMS to " + str(b, "nationCode") + " " + mobile + ": " + code);
        return ok();
    }

    /** Checks and uses up the code last sent to the number. */
    private boolean takeSms(String nationCode, String mobile, String sms) {
        String key = nationCode + " " + mobile;
        if (sms == null || !sms.equals(smsCodes.get(key))) {
            return false;
        }
        smsCodes.remove(key);
        return true;
    }

    private User userByMobile(String nationCode, String mobile) {
        for (User u : users.values()) {
            if (u.mobile.equals(mobile) && String.valueOf(u.nationCode).equals(String.valueOf(nationCode))) {
                return u;
            }
        }
        return null;
    }

    private User newUser(String mobile, String nationCode, String passwordHash) {
        User u = new User();
        u.userId = "u" + (nextId++);
        u.mobile = mobile;
        u.nationCode = nationCode;
        u.password = passwordHash;
        u.name = "user" + mobile.substring(Math.max(0, mobile.length() - 4));
        u.role = "user";
        users.put(u.userId, u);
        return u;
    }

    private JsonObject register(JsonObject b) {
        String mobile = str(b, "mobile");
        String nationCode = str(b, "nationCode");
        if (mobile == null || str(b, "password") == null) {
            return error(ERR_BAD_REQUEST, "mobile and password needed");
        }
        if (userByMobile(nationCode, mobile) != null) {
            return error(ERR_MOBILE_TAKEN, "mobile already registered");
        }
        if (!takeSms(nationCode, mobile, str(b, "sms"))) {
            return error(ERR_SMS, "wrong sms code");
        }
        User u = newUser(mobile, nationCode, hash(str(b, "password")));
        return ok("userId", u.userId,
                "username", u.name, "coin", u.coin, "role", u.role, "orgCode", u.orgCode,
                "college", u.college, "organization", u.organization, "profession", u.profession);
    }

    private JsonObject loginPassword(JsonObject b) {
        User u = userByMobile(str(b, "nationCode"), String.valueOf(str(b, "mobile")));
        if (u == null) {
            return error(ERR_NO_USER, "no such user");
        }
        if (!u.password.equals(str(b, "password"))) {
            return error(ERR_WRONG_PASSWORD, "wrong password");
        }
        return signIn(u, b);
    }

    private JsonObject loginSms(JsonObject b) {
        User u = userByMobile(str(b, "nationCode"), String.valueOf(str(b, "mobile")));
        if (u == null) {
            return error(ERR_NO_USER, "no such user");
        }
        if (!takeSms(u.nationCode, u.mobile, str(b, "sms"))) {
            return error(ERR_SMS, "wrong sms code");
        }
        return signIn(u, b);
    }

    private JsonObject signIn(User u, JsonObject b) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, u.userId);
        if (str(b, "clientId") != null) {
            deviceUsers.put(md5(str(b, "clientId")), u.userId);
        }
        return loginResponse(u, token);
    }

    private JsonObject loginResponse(User u, String token) {
        return ok("token", token,
                "userId", u.userId, "username", u.name, "realName", u.realName, "coin", u.coin,
                "avatarVersion", u.avatarVersion, "role", u.role, "orgCode", u.orgCode, "college", u.college,
                "organization", u.organization, "profession", u.profession, "ownedIssues", paths(u.owned),
                "binding", u.binding, "bannerPath", u.bannerPath, "majorCode", u.majorCode);
    }

    private JsonObject resetPassword(JsonObject b) {
        User u = userByMobile(str(b, "nationCode"), String.valueOf(str(b, "mobile")));
        if (u == null) {
            return error(ERR_NO_USER, "no such user");
        }
        if (!takeSms(u.nationCode, u.mobile, str(b, "sms"))) {
            return error(ERR_SMS, "wrong sms code");
        }
        boolean encrypted = b.has("encrypted") && b.get("encrypted").getAsBoolean();
        u.password = encrypted ? str(b, "password") : hash(str(b, "password"));
        // a new password ends the sessions signed in with the old one
        tokens.values().removeAll(Collections.singleton(u.userId));
        return ok();
    }

    private JsonObject changeMobile(JsonObject b, User me) {
        String mobile = str(b, "mobile");
        if (userByMobile(str(b, "nationCode"), String.valueOf(mobile)) != null) {
            return error(ERR_MOBILE_TAKEN, "mobile already registered");
        }
        // the code goes to the number the account has now
        if (!takeSms(me.nationCode, me.mobile, str(b, "sms"))) {
            return error(ERR_SMS, "wrong sms code");
        }
        me.mobile = mobile;
        me.nationCode = str(b, "nationCode");
        return ok();
    }

    private JsonObject profile(User me) {
        return ok("username", me.name,
                "mobile", me.mobile, "nationCode", me.nationCode, "college", me.college,
                "organization", me.organization, "profession", me.profession);
    }

    private JsonObject updateProfile(JsonObject b, User me) {
        JsonObject fields = b.has("fields") ? b.getAsJsonObject("fields") : new JsonObject();
        for (Map.Entry<String, JsonElement> e : fields.entrySet()) {
            String v = e.getValue().getAsString();
            switch (e.getKey().toLowerCase()) {
                case "name": me.name = v; break;
                case "profession": me.profession = v; break;
                case "college": me.college = v; break;
                case "organization": me.organization = v; break;
                default: return error(ERR_BAD_REQUEST, "unknown field " + e.getKey());
            }
        }
        return ok("username", me.name,
                "college", me.college, "organization", me.organization, "profession", me.profession);
    }

    private JsonObject uploadAvatar(JsonObject b, User me) {
        try {
            me.avatar = Base64.getDecoder().decode(String.valueOf(str(b, "avatar")));
        } catch (IllegalArgumentException e) {
            return error(ERR_BAD_REQUEST, "avatar is not base64");
        }
        me.avatarVersion++;
        return ok();
    }

    // -----------------------------------------------------------------------------------------
    // Wallet
    // -----------------------------------------------------------------------------------------

    private void addBill(User u, String type, String issueId, int coin) {
        JsonObject bill = new JsonObject();
        bill.addProperty("type", type);
        bill.addProperty("issueId", issueId);
        bill.addProperty("coin", coin);
        bill.addProperty("timestamp", System.currentTimeMillis());
        u.bills.add(0, bill);
    }

    private JsonObject buyIssue(JsonObject b, User me) {
        String issueId = str(b, "issueId");
        JsonObject issue = issues.get(issueId);
        if (issue == null) {
            return error(ERR_NOT_FOUND, "no such issue");
        }
        if (me.owned.contains(issueId)) {
            return error(ERR_ALREADY_OWNED, "issue already bought");
        }
        int price = issue.get("price").getAsInt();
        if (me.coin < price) {
            return error(ERR_NOT_ENOUGH_COIN, "not enough coin");
        }
        me.coin -= price;
        me.owned.add(issueId);
        issue.addProperty("buy", issue.has("buy") ? issue.get("buy").getAsInt() + 1 : 1);
        addBill(me, "consume", issueId, price);
        return ok("issueId", issueId, "coin", me.coin, "issuePaths", paths(Collections.singleton(issueId)));
    }

    private JsonObject useCode(JsonObject b, User me) {
        JsonObject code = codes.get(str(b, "code"));
        if (code == null || code.has("usedBy")) {
            return error(ERR_CODE_INVALID, "code unknown or already used");
        }
        code.addProperty("usedBy", me.userId);
        int coin = code.get("coin").getAsInt();
        me.coin += coin;
        if (coin > 0) {
            addBill(me, "recharge", null, coin);
        }
        me.majorCode = str(code, "majorCode");
        me.bannerPath = str(code, "bannerPath");
        for (JsonElement e : code.getAsJsonArray("binding")) {
            if (!me.binding.contains(e.getAsString())) {
                me.binding.add(e.getAsString());
            }
        }
        return ok("userId", me.userId,
                "coin", me.coin, "majorCode", me.majorCode, "binding", me.binding,
                "bannerPath", me.bannerPath);
    }

    private JsonObject bills(JsonObject b, User me) {
        String type = str(b, "type");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject bill : me.bills) {
            if (type == null || type.equals(str(bill, "type"))) {
                list.add(bill);
            }
        }
        return ok("count", list.size(), "history", page(list, b));
    }

    private JsonObject wxPrepay(JsonObject b, User me) {
        String tradeNo = order(b, me);
        // The prepay answer carries a fixed merchant id and the word "unsigned" in place of a
        // signature issued through the payment provider, so no real WeChat payment can start from
        // it. The order is only recorded locally.
        return ok("merchantId", "stand-in",
                "prepayId", "prepay-" + tradeNo, "nonceStr", Long.toHexString(random.nextLong()),
                "timestamp", String.valueOf(System.currentTimeMillis() / 1000), "packageValue", "Sign=WXPay",
                "sign", "unsigned", "extraData", tradeNo, "outTradeNo", tradeNo);
    }

    private JsonObject alipayPrepay(JsonObject b, User me) {
        String tradeNo = order(b, me);
        // orderInfo holds only the trade number, not the signed order string an Alipay app payment
        // needs, so the payment cannot go through.
        return ok("orderId", tradeNo, "orderInfo", "out_trade_no=" + tradeNo);
    }

    /** An order that stays unpaid: verify answers that no payment arrived. */
    private String order(JsonObject b, User me) {
        String tradeNo = "T" + (nextId++);
        orders.put(tradeNo, me.userId + " " + str(b, "productId"));
        return tradeNo;
    }

    // -----------------------------------------------------------------------------------------
    // Issues, keywords, notifications
    // -----------------------------------------------------------------------------------------

    private JsonObject isUserBound(JsonObject b, User me) {
        String issueId = str(b, "issueId");
        boolean bound = me != null && readable(me).contains(issueId);
        return ok("issueId", issueId, "bound", bound);
    }

    /** The catalogue stand-in's question: the issues that the user signed in on a device may read. */
    private JsonObject rights(JsonObject b) {
        User u = users.get(deviceUsers.get(str(b, "uid")));
        return ok("issueIds", u == null ? new ArrayList<String>() : readable(u));
    }

    /** Owned issues and the issues that the user's bindings hold (an issue's path or one of its categories). */
    private List<String> readable(User u) {
        List<String> ids = new ArrayList<>(u.owned);
        for (String id : issues.keySet()) {
            for (String binding : u.binding) {
                if (!ids.contains(id) && (path(id).equals(binding) || path(id).startsWith(binding + ","))) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    /** An issue's path in the catalogue, c<category>,c<sub-category>,i<issue>, as the app reads owned issues. */
    private String path(String issueId) {
        JsonObject issue = issues.get(issueId);
        return issue != null && issue.has("path") ? str(issue, "path") : issueId;
    }

    private List<String> paths(Set<String> issueIds) {
        List<String> list = new ArrayList<>();
        for (String id : issueIds) {
            list.add(path(id));
        }
        return list;
    }

    private JsonObject issueStats(JsonObject b) {
        JsonArray stats = new JsonArray();
        JsonObject names = new JsonObject();
        for (String id : strings(b, "issueIds")) {
            JsonObject issue = issues.get(id);
            if (issue == null) {
                continue;
            }
            JsonObject s = new JsonObject();
            s.addProperty("issueId", id);
            s.addProperty("download", issue.get("download").getAsInt());
            int buy = issue.has("buy") ? issue.get("buy").getAsInt() : 0;
            s.addProperty("buy", buy);
            s.addProperty("consume", buy * issue.get("price").getAsInt());
            stats.add(s);
            names.addProperty(id, str(issue, "name"));
        }
        return ok("stats", stats, "names", names);
    }

    private JsonObject hotKeywords() {
        List<Map.Entry<String, Integer>> list = new ArrayList<>(keywordHits.entrySet());
        list.sort((x, y) -> y.getValue() - x.getValue());
        JsonArray keywords = new JsonArray();
        for (Map.Entry<String, Integer> e : list.subList(0, Math.min(10, list.size()))) {
            JsonObject k = new JsonObject();
            k.addProperty("keyword", e.getKey());
            keywords.add(k);
        }
        return ok("keywords", keywords);
    }

    private JsonObject touchKeyword(JsonObject b) {
        String keyword = str(b, "keyword");
        if (keyword == null || keyword.trim().isEmpty()) {
            return error(ERR_BAD_REQUEST, "keyword missing");
        }
        keywordHits.merge(keyword.trim(), 1, Integer::sum);
        return ok();
    }

    private JsonObject notifications(JsonObject b) {
        boolean all = b.has("getAll") && b.get("getAll").getAsBoolean();
        boolean ascending = b.has("ascending") && b.get("ascending").getAsBoolean();
        long now = System.currentTimeMillis();
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : notifications) {
            if (all || e.getAsJsonObject().get("validAt").getAsLong() <= now) {
                list.add(e.getAsJsonObject());
            }
        }
        list.sort((x, y) -> Long.compare(x.get("validAt").getAsLong(), y.get("validAt").getAsLong())
                * (ascending ? 1 : -1));
        return ok("count", list.size(), "notifications", page(list, b));
    }

    // -----------------------------------------------------------------------------------------
    // Comments
    // -----------------------------------------------------------------------------------------

    private JsonObject issueComments(JsonObject b) {
        String issueId = str(b, "issueId");
        List<Comment> list = new ArrayList<>();
        for (Comment c : comments.values()) {
            if (c.issueId.equals(issueId)) {
                list.add(0, c);
            }
        }
        return ok("count", list.size(), "comments", page(list, b));
    }

    private JsonObject commentsByIds(JsonObject b) {
        List<Comment> list = new ArrayList<>();
        for (String id : strings(b, "commentIds")) {
            if (comments.containsKey(id)) {
                list.add(comments.get(id));
            }
        }
        return ok("comments", list);
    }

    private JsonObject newComment(JsonObject b, User me) {
        String text = str(b, "text");
        if (!issues.containsKey(str(b, "issueId")) || text == null || text.trim().isEmpty()) {
            return error(ERR_BAD_REQUEST, "issue or text missing");
        }
        Comment c = new Comment();
        c._id = "c" + (nextId++);
        c.issueId = str(b, "issueId");
        c.userId = me.userId;
        c.username = me.name;
        c.text = text;
        c.createTime = c.lastPostTime = System.currentTimeMillis();
        comments.put(c._id, c);
        return ok("comment", c);
    }

    private JsonObject reply(JsonObject b, User me) {
        Comment c = comments.get(str(b, "commentId"));
        String text = str(b, "text");
        if (c == null || text == null || text.trim().isEmpty()) {
            return error(ERR_BAD_REQUEST, "comment or text missing");
        }
        String targetId = str(b, "replyTargetId") != null ? str(b, "replyTargetId") : c.userId;
        User target = users.get(targetId);
        c.reply.add(text);
        c.replySenderId.add(me.userId);
        c.replySender.add(me.name);
        c.replyTargetId.add(targetId);
        c.replyTarget.add(target != null ? target.name : "");
        c.replyState.add(1);
        c.hasApprovedReply = true;
        c.lastPostTime = System.currentTimeMillis();
        // the one replied to (and the comment's author) find it among their interactions
        for (String userId : new LinkedHashSet<>(java.util.Arrays.asList(targetId, c.userId))) {
            if (!userId.equals(me.userId) && users.containsKey(userId)) {
                List<String> ids = interactionsOf(users.get(userId));
                ids.remove(c._id);
                ids.add(0, c._id);
            }
        }
        return ok("comment", c);
    }

    private List<String> interactionsOf(User u) {
        return interactions.computeIfAbsent(u.userId, k -> new ArrayList<>());
    }

    // -----------------------------------------------------------------------------------------
    // Catalogue (CC)
    // -----------------------------------------------------------------------------------------

    private JsonObject searchIssues(JsonObject b) {
        String keyword = String.valueOf(str(b, "keyword")).trim().toLowerCase();
        List<String> ids = new ArrayList<>();
        for (JsonObject issue : issues.values()) {
            String text = (str(issue, "name") + " " + str(issue, "author") + " " + issue.get("keywords"))
                    .toLowerCase();
            if (!keyword.isEmpty() && text.contains(keyword)) {
                ids.add(str(issue, "issueId"));
            }
        }
        return ok("issueIds", page(ids, b));
    }

    private JsonObject categoriesByIds(JsonObject b) {
        JsonArray list = new JsonArray();
        for (String id : strings(b, "categoryIds")) {
            JsonObject cat = categories.get(id);
            if (cat == null) {
                continue;
            }
            JsonObject info = cat.deepCopy();
            info.addProperty("subCategoryCount", cat.getAsJsonArray("subCatIds").size());
            info.addProperty("issueCount", cat.getAsJsonArray("directIssueIds").size());
            list.add(info);
        }
        return ok("categories", list);
    }

    private JsonObject writtenBy(JsonObject b) {
        List<String> ids = new ArrayList<>();
        String name = str(b, "name");
        for (JsonObject issue : issues.values()) {
            if (name != null && name.equals(str(issue, "author"))) {
                ids.add(str(issue, "issueId"));
            }
        }
        return ok("writtenIssues", ids);
    }

    private JsonObject issueInfo(JsonObject b) {
        JsonObject issue = issues.get(str(b, "issueId"));
        if (issue == null) {
            return error(ERR_NOT_FOUND, "no such issue");
        }
        return ok("issue", issue);
    }

    private JsonObject updatedIdsAfter(JsonObject b) {
        long time = b.has("time") ? b.get("time").getAsLong() : 0;
        List<String> ids = new ArrayList<>();
        for (JsonObject issue : issues.values()) {
            if (issue.get("updateTime").getAsLong() > time) {
                ids.add(str(issue, "issueId"));
            }
        }
        return ok("issueIds", ids);
    }

    // -----------------------------------------------------------------------------------------
    // Update check (the updater's default answer format)
    // -----------------------------------------------------------------------------------------

    private JsonObject checkUpdate(JsonObject b) {
        int current = b.has("versionCode") ? b.get("versionCode").getAsInt() : 0;
        int latest = update.get("VersionCode").getAsInt();
        JsonObject o = update.deepCopy();
        o.addProperty("Code", 0);
        o.addProperty("Msg", "");
        o.addProperty("UpdateStatus", current < latest ? 1 : 0);
        o.addProperty("err_code", OK);
        return o;
    }

    // -----------------------------------------------------------------------------------------
    // Helpers
    // -----------------------------------------------------------------------------------------

    /** A success answer with the given name, value pairs. */
    private JsonObject ok(Object... pairs) {
        JsonObject o = new JsonObject();
        o.addProperty("err_code", OK);
        o.addProperty("err_msg", "");
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            o.add((String) pairs[i], v instanceof JsonElement ? (JsonElement) v : gson.toJsonTree(v));
        }
        return o;
    }

    private JsonObject error(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("err_code", code);
        o.addProperty("err_msg", message);
        return o;
    }

    private <T> List<T> page(List<T> list, JsonObject b) {
        int limit = b.has("limit") ? b.get("limit").getAsInt() : list.size();
        int start = (b.has("page") ? b.get("page").getAsInt() : 0) * limit
                + (b.has("offset") ? b.get("offset").getAsInt() : 0);
        if (limit <= 0 || start >= list.size()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(list.subList(Math.max(0, start), Math.min(list.size(), start + limit)));
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static List<String> strings(JsonObject o, String name) {
        List<String> list = new ArrayList<>();
        if (o.has(name) && o.get(name).isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray(name)) {
                list.add(e.getAsString());
            }
        }
        return list;
    }

    /** MD5 in lower case hexadecimal, the kiosk's device id made from the clientId (ANDROID_ID). */
    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", x));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** SHA-256 in Base64, the form the app sends passwords in. */
    static String hash(String password) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] digest = sha.digest(String.valueOf(password).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
