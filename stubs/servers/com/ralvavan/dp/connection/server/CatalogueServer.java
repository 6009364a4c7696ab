/*
 * Loads catalogue.json from the class path, or from the stubs/servers folder, and builds each
 * issue package as an in-memory zip, with PDF pages, drawn PNG pages and text files, then stamps
 * every matching issue source with its package hash. A loopback HttpServer sends each request
 * through route by path: HEAD requests get a Date header, packages and images are served as bytes,
 * search calls are checked against open sessions, and applicationController.php calls go to kiosk.
 * kiosk decrypts the data parameter, dispatches on pattern and service, and seals the answer; a
 * Refusal becomes the result's status and message, with no data. kiosk is synchronized, so the
 * kiosk handlers change the public state maps one call at a time, and purchases, libraries,
 * vouchers, subscriptions and user data are keyed by owner, the linked account or else the device.
 * The constructor binds the port, and start must follow it, because the dp.connection.* properties
 * it sets are built from the bound port.
 */
package com.ralvavan.dp.connection.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralvavan.dp.connection.utils.DPConnectLibrary;
import com.ralvavan.utils.crypto.CryptoUtils;
import com.ralvavan.utils.crypto.MD5;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * STAND-IN for the kiosk catalogue server (the "core" applicationController.php with its media,
 * image and package addresses, and the analytics collector). It answers the kiosk protocol of
 * com.ralvavan.dp.connection from the small made-up catalogue in catalogue.json: requests carry an
 * encrypted "data" parameter and replies an encrypted "data" object, both through
 * {@link DPConnectLibrary}, the stand-in for the native dpconnect library.
 * <p>
 * It keeps sessions, devices, user accounts, acquired issues, libraries, notification
 * subscriptions, remote user data (reading history) and analytics messages in memory. Payment is
 * never made here: a paid issue is only acquired through a purchase the server has recorded, or
 * when the app server stand-in (at -Deb.server.url) answers that the user signed in on the device
 * may read it (bought with coins or bound by a code): the two stand-ins play one backend.
 * Each issue source carries the hash of its package that the app's reader checks, and a HEAD
 * request gets the Date header that the device's clock check reads (dp.connection.dateUrl).
 * <p>
 * Start it in-process with {@link #startInProcess()} (tests) or with {@link #main(String[])}; both
 * point the app's settings (system properties dp.connection.*) at it.
 */
public class CatalogueServer {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String CATALOGUE = "com/ralvavan/dp/connection/server/catalogue.json";
    private static final int STATUS_OK = 0;
    private static final int STATUS_BAD_PARAMETER = 5;
    private static final int STATUS_ACTION_FAILED = 102;
    private static final int STATUS_NO_SESSION = 201;
    private static final int STATUS_BAD_LOGIN = 202;
    private static final int STATUS_LOGIN_USED = 205;
    private static final int STATUS_USER_NOT_FOUND = 212;
    private static final int STATUS_ISSUE_NOT_FOUND = 305;
    private static final int STATUS_ISSUE_NOT_ACQUIRED = 309;
    private static final int STATUS_VOUCHER_USED = 601;
    private static final int STATUS_BAD_VOUCHER = 602;

    private static CatalogueServer sInstance;

    private final Gson _gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Map<String, Object> _catalogue;
    private final byte[] _key;
    private final HttpServer _server;
    /** The issue packages, each built once from catalogue.json: served as built, and hashed so. */
    private final Map<String, byte[]> _packages = new HashMap<>();

    /** Recorded state, public for tests and checks. */
    public final Map<String, Map<String, Object>> sessions = new HashMap<>();
    public final Map<String, Map<String, Object>> devices = new HashMap<>();
    public final Map<String, Map<String, Object>> accounts = new HashMap<>();
    public final Map<String, List<String>> acquiredIssues = new HashMap<>();
    public final Map<String, List<String>> libraries = new HashMap<>();
    public final Map<String, List<String>> usedVouchers = new HashMap<>();
    public final Map<String, Object> restoredPurchases = new LinkedHashMap<>();
    public final Map<String, Map<String, Object>> notificationSubscriptions = new HashMap<>();
    public final Map<String, Map<String, Map<String, Object>>> remoteUserData = new HashMap<>();
    public final List<String> analyticsMessages = new CopyOnWriteArrayList<>();
    public final List<String> requestLog = new CopyOnWriteArrayList<>();

    public CatalogueServer(int port) throws IOException {
        _catalogue = parse(new String(readAll(openCatalogue()), UTF8));
        _key = DPConnectLibrary.key((String) _catalogue.get("serverKey"), (String) _catalogue.get("applicationKey"));
        for (Map.Entry<String, Object> entry : map(_catalogue.get("packages")).entrySet()) {
            _packages.put(entry.getKey(), zip((Map<String, String>) entry.getValue()));
        }
        // Each source carries the hash the app's reader checks its package against.
        for (Map<String, Object> issue : list("issues")) {
            for (Map<String, Object> source : (List<Map<String, Object>>) issue.get("sources")) {
                byte[] zip = _packages.get(String.valueOf(source.get("url")).replace("/packages/", ""));
                if (zip != null) {
                    // The package as the app's download leaves it: its files and the empty .downloaded marker.
                    Map<String, byte[]> files = unzip(zip);
                    files.put(".downloaded", new byte[0]);
                    source.put("hash", androidHash((String) issue.get("id"), files));
                }
            }
        }
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        _server.createContext("/", new com.sun.net.httpserver.HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                } catch (RuntimeException e) {
                    send(exchange, 500, "text/plain", String.valueOf(e).getBytes(UTF8));
                }
            }
        });
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("catalogue.port", 8088);
        if (System.getProperty("eb.server.url") == null) {
            System.setProperty("eb.server.url", "http://127.0.0.1:3000/");
        }
        CatalogueServer server = new CatalogueServer(port);
        server.start();
        System.out.println("Catalogue server stand-in on " + server.getBaseUrl());
        System.out.println("Run the app with -Ddp.connection.coreUrl=" + System.getProperty("dp.connection.coreUrl")
                + " -Ddp.connection.mediaUrl=" + System.getProperty("dp.connection.mediaUrl")
                + " -Ddp.connection.kyashuUrl=" + System.getProperty("dp.connection.kyashuUrl")
                + " -Ddp.connection.searchUrl=" + System.getProperty("dp.connection.searchUrl")
                + " -Ddp.connection.analyticsUrl=" + System.getProperty("dp.connection.analyticsUrl")
                + " -Ddp.connection.dateUrl=" + System.getProperty("dp.connection.dateUrl"));
    }

    /** One server per JVM, started on a free port on first use. */
    public static synchronized CatalogueServer startInProcess() throws IOException {
        if (sInstance == null) {
            sInstance = new CatalogueServer(Integer.getInteger("catalogue.port", 0));
            sInstance.start();
        }
        return sInstance;
    }

    public void start() {
        _server.start();
        String base = getBaseUrl();
        System.setProperty("dp.connection.coreUrl", base + "/applicationController.php");
        System.setProperty("dp.connection.mediaUrl", base + "/media/");
        System.setProperty("dp.connection.kyashuUrl", base + "/kyashu?service=KS-Portal");
        System.setProperty("dp.connection.searchUrl", base + "/search");
        System.setProperty("dp.connection.analyticsUrl", base + "/messages/");
        System.setProperty("dp.connection.dateUrl", base + "/");
    }

    public void stop() {
        _server.stop(0);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + _server.getAddress().getPort();
    }

    private static InputStream openCatalogue() throws IOException {
        InputStream stream = CatalogueServer.class.getClassLoader().getResourceAsStream(CATALOGUE);
        return stream != null ? stream : new FileInputStream(new File("stubs/servers/" + CATALOGUE));
    }

    // ------------------------------------------------------------------ HTTP

    private void route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        requestLog.add(exchange.getRequestMethod() + " " + path + (query.containsKey("service") ? " " + query.get("pattern") + "/" + query.get("service") : ""));
        if ("HEAD".equals(exchange.getRequestMethod())) {
            // The device's clock check (DeviceUtils) reads the Date header only.
            exchange.getResponseHeaders().set("Date", java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC)));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        } else if (path.endsWith("/applicationController.php")) {
            if ("POST".equals(exchange.getRequestMethod())) {
                query.putAll(parseQuery(new String(readAll(exchange.getRequestBody()), UTF8)));
            }
            sendJson(exchange, 200, kiosk(query));
        } else if (path.startsWith("/messages")) {
            Map<String, String> form = parseQuery(new String(readAll(exchange.getRequestBody()), UTF8));
            if (form.get("json_source") == null) {
                send(exchange, 400, "application/json", "{}".getBytes(UTF8));
                return;
            }
            analyticsMessages.add(form.get("json_source"));
            sendJson(exchange, 200, Collections.<String, Object>singletonMap("received", analyticsMessages.size()));
        } else if (path.startsWith("/packages/")) {
            byte[] zip = _packages.get(path.substring("/packages/".length()));
            if (zip == null) {
                send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            send(exchange, 200, "application/zip", zip);
        } else if (path.startsWith("/media/") || path.startsWith("/kyashu")) {
            send(exchange, 200, "image/png", PIXEL_PNG);
        } else if (path.equals("/search/issues/fields")) {
            sendJson(exchange, sessions.containsKey(query.get("token")) ? 200 : 401, Arrays.asList("name", "description", "author"));
        } else if (path.equals("/search/issues/content/_search") || path.equals("/search/pages/content/_search")) {
            Map<String, Object> body = parse(new String(readAll(exchange.getRequestBody()), UTF8));
            if (!sessions.containsKey(query.get("token"))) {
                sendJson(exchange, 401, object());
                return;
            }
            sendJson(exchange, 200, path.contains("/issues/") ? searchIssueContent(body) : searchPageContent(body));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /** JSON to maps and lists, with whole numbers as longs (Gson reads every number as a double). */
    private Map<String, Object> parse(String json) {
        return (Map<String, Object>) wholeNumbers(_gson.fromJson(json, new TypeToken<Map<String, Object>>() { }.getType()));
    }

    private static Object wholeNumbers(Object value) {
        if (value instanceof Double && (Double) value == Math.rint((Double) value)) {
            return ((Double) value).longValue();
        } else if (value instanceof Map) {
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                entry.setValue(wholeNumbers(entry.getValue()));
            }
        } else if (value instanceof List) {
            List<Object> list = (List<Object>) value;
            for (int i = 0; i < list.size(); i++) {
                list.set(i, wholeNumbers(list.get(i)));
            }
        }
        return value;
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String key = URLDecoder.decode(pair.substring(0, eq), "UTF-8");
                String value = pair.substring(eq + 1);
                map.put(key, key.equals("data") ? value : URLDecoder.decode(value, "UTF-8"));
            }
        }
        return map;
    }

    private void sendJson(HttpExchange exchange, int code, Object body) throws IOException {
        send(exchange, code, "application/json; charset=utf-8", _gson.toJson(body).getBytes(UTF8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static byte[] zip(Map<String, String> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (Map.Entry<String, String> entry : entries.entrySet()) {
            if (entry.getKey().endsWith(".pdf")) {
                pdf(zip, entry.getKey(), entry.getValue().split("\n"));
                continue;
            }
            if (entry.getKey().endsWith(".png")) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                ImageIO.write(picture(entry.getValue()), "png", zip);
                zip.closeEntry();
                continue;
            }
            zip.putNextEntry(new ZipEntry(entry.getKey()));
            zip.write(entry.getValue().getBytes(UTF8));
            zip.closeEntry();
        }
        zip.close();
        return bytes.toByteArray();
    }

    private static Map<String, byte[]> unzip(byte[] zip) throws IOException {
        Map<String, byte[]> files = new HashMap<>();
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
        for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
            files.put(entry.getName(), readAll(in));
        }
        return files;
    }

    /**
     * The hash the app's reader checks an issue's package against (CheckHashAsyncTask): the MD5 of the
     * app's package name, the issue id and the package's hash, which is the MD5 of its files' MD5s
     * sorted (a description file, .xml or .proj, whole, any other file its first 40 KB).
     */
    public static String androidHash(String issueId, Map<String, byte[]> files) {
        List<String> hashes = new ArrayList<>();
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            String name = file.getKey().toLowerCase();
            byte[] bytes = file.getValue();
            hashes.add(new String(CryptoUtils.md5(name.endsWith(".xml") || name.endsWith(".proj") ? bytes : Arrays.copyOf(bytes, Math.min(bytes.length, 40 * 1024)))));
        }
        Collections.sort(hashes);
        return MD5.getHashString("com.pelnenex.gongchengshibaodian" + issueId + MD5.getHashString(String.join("", hashes)));
    }

    /** The same hash for a package folder: its files and those of its folders, but for the reader's own .nomedia and .readerpersistence. */
    public static String androidHash(String issueId, File folder) throws IOException {
        Map<String, byte[]> files = new HashMap<>();
        addFiles(folder, "", files);
        return androidHash(issueId, files);
    }

    private static void addFiles(File folder, String prefix, Map<String, byte[]> files) throws IOException {
        for (File file : folder.listFiles()) {
            if (file.isDirectory() && !file.getName().startsWith(".")) {
                addFiles(file, prefix + file.getName() + "/", files);
            } else if (file.isFile() && !file.getName().equals(".nomedia") && !file.getName().equals(".readerpersistence")) {
                files.put(prefix + file.getName(), java.nio.file.Files.readAllBytes(file.toPath()));
            }
        }
    }

    /** A picture entry of a package (a comic's page) is drawn from its text. */
    private static BufferedImage picture(String text) {
        BufferedImage image = new BufferedImage(600, 900, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 600, 900);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 32));
        g.drawString(text, 40, 120);
        g.dispose();
        return image;
    }

    /** A PDF entry of a package is written from its pages' text, a line each, with its pages' thumbnails (thumb0.png, ...). */
    private static void pdf(ZipOutputStream zip, String name, String[] pages) throws IOException {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        try (PDDocument pdf = new PDDocument()) {
            for (String text : pages) {
                PDPage page = new PDPage(PDRectangle.A4);
                pdf.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                    content.beginText();
                    content.setFont(PDType1Font.HELVETICA, 18);
                    content.newLineAtOffset(56, 760);
                    content.showText(text);
                    content.endText();
                }
            }
            PDFRenderer renderer = new PDFRenderer(pdf);
            for (int i = 0; i < pages.length; i++) {
                zip.putNextEntry(new ZipEntry("thumb" + i + ".png"));
                ImageIO.write(renderer.renderImage(i, 0.2f), "png", zip);
                zip.closeEntry();
            }
            pdf.save(file);
        }
        zip.putNextEntry(new ZipEntry(name));
        zip.write(file.toByteArray());
        zip.closeEntry();
    }

    // ------------------------------------------------------------------ kiosk protocol

    /** Status and message of a refused request. */
    private static class Refusal extends RuntimeException {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private synchronized Map<String, Object> kiosk(Map<String, String> query) {
        Map<String, Object> reply = new LinkedHashMap<>();
        Map<String, Object> result = new LinkedHashMap<>();
        reply.put("result", result);
        try {
            if (!"com.pelnenex.gongchengshibaodian".equals(query.get("appCertificate"))) {
                throw new Refusal(8, "unknown application certificate");
            }
            String data = query.get("data");
            if (data == null || data.isEmpty()) {
                throw new Refusal(STATUS_BAD_PARAMETER, "no data");
            }
            Map<String, Object> request = parse(DPConnectLibrary.decodeRequestData(_key, data));
            String pattern = query.containsKey("pattern") ? query.get("pattern") : (String) request.get("pattern");
            Object answer = answer(pattern, query.get("service"), request);
            result.put("status", String.valueOf(STATUS_OK));
            result.put("message", "");
            // Package addresses are kept relative in the data set; clients get them on this server.
            String json = _gson.toJson(answer).replace("\"url\":\"/packages/", "\"url\":\"" + getBaseUrl() + "/packages/");
            String[] sealed = DPConnectLibrary.sealReply(_key, json);
            Map<String, Object> seal = new LinkedHashMap<>();
            seal.put("crypted", sealed[1]);
            seal.put("envKey", sealed[2]);
            Map<String, Object> dataReply = new LinkedHashMap<>();
            dataReply.put("crypt", sealed[0]);
            dataReply.put("seal", seal);
            reply.put("data", dataReply);
        } catch (Refusal refusal) {
            result.put("status", String.valueOf(refusal.status));
            result.put("message", refusal.getMessage());
        }
        return reply;
    }

    private Object answer(String pattern, String service, Map<String, Object> request) {
        if ("hello".equals(pattern)) {
            return hello(request);
        }
        Map<String, Object> session = sessions.get(request.get("token"));
        if (session == null) {
            throw new Refusal(STATUS_NO_SESSION, "no open session");
        }
        String call = pattern + "/" + (service == null ? "" : service);
        switch (call) {
            case "getSetupData/":
                Map<String, Object> account = accounts.get(session.get("email"));
                return object("user", object("isTester", false, "metadata", account == null ? null : account.get("metadata")),
                        "application", object("metadata", "{}"), "deeplinkUrl", "");
            case "category/getAll":
                return object("categories", wrapAll("category", list("categories")));
            case "category/get":
                if (request.containsKey("categoryId")) {
                    return object("category", find("categories", (String) request.get("categoryId")));
                }
                return object("categories", wrapAll("category", findAll("categories", strings(request.get("categoriesIds")))));
            case "category/getContent":
                return categoryContent(session, request);
            case "navigationMenu/get":
                return object("categories", wrapAll("category", rootCategories()));
            case "issue/getByIds":
                return object("issues", wrapAll("issue", forOwner(session, findAll("issues", Arrays.asList(String.valueOf(request.get("issueIds")).split(";"))))));
            case "issue/getAll":
            case "issue/getLatest":
                return page(forOwner(session, issuesOfTitle((String) request.get("titleId"))), request, "issues", "issue");
            case "issue/getIssueAndSource":
                return object("issue", issueWithSource(session, find("issues", (String) request.get("issueId"))));
            case "issue/getIssueAndSourceForTitle": {
                List<Map<String, Object>> issues = issuesOfTitle((String) request.get("titleId"));
                if (issues.isEmpty()) {
                    throw new Refusal(STATUS_ISSUE_NOT_FOUND, "no issue for this title");
                }
                return object("issue", issueWithSource(session, issues.get(issues.size() - 1)));
            }
            case "issue/getSourceByZaveId":
                return source(session, find("issues", (String) request.get("issueId")), (String) request.get("zaveId"));
            case "issue/getSource": {
                Map<String, Object> source = source(session, find("issues", (String) request.get("issueId")), null);
                return object("source", source.get("url"), "hash", source.get("hash"), "kind", "DEFAULT",
                        "applicationId", "com.pelnenex.gongchengshibaodian");
            }
            case "issue/add":
                acquire(session, (String) request.get("issueId"), request.get("receipt"));
                return object();
            case "issue/selectIssue":
                throw new Refusal(STATUS_ACTION_FAILED, "no subscription to take the issue from");
            case "issue/getPurchased":
                return page(forOwner(session, findAll("issues", owned(acquiredIssues, session))), request, "issues", "issue");
            case "issue/getUserLibrary":
                return page(forOwner(session, findAll("issues", owned(libraries, session))), request, "issues", "issue");
            case "issue/addInUserLibrary":
                for (String id : strings(request.get("issueIds"))) {
                    find("issues", id);
                    if (!owned(libraries, session).contains(id)) {
                        owned(libraries, session).add(id);
                    }
                }
                return object();
            case "issue/removeFromUserLibrary":
                owned(libraries, session).removeAll(strings(request.get("issueIds")));
                return object();
            case "featuredItems/get": {
                Object entries = map(_catalogue.get("featuredItems")).get(request.get("key"));
                return object("entries", entries == null ? new ArrayList<>() : entries);
            }
            case "storeModel/get": {
                Map<String, Object> model = map(map(_catalogue.get("storeModels")).get(request.get("key")));
                if (model == null) {
                    throw new Refusal(STATUS_BAD_PARAMETER, "unknown store model");
                }
                return storeModel(model);
            }
            case "storeModel/getLocalizations":
                return object("issues", Collections.singletonList("zh"));
            case "title/get":
                return object("title", find("titles", (String) request.get("titleId")));
            case "title/getAll": {
                Map<String, Object> filters = map(request.get("filters"));
                List<Map<String, Object>> titles = filters != null && filters.get("titleIdentifiers") != null
                        ? findAll("titles", strings(filters.get("titleIdentifiers"))) : list("titles");
                return page(titles, request, "titles", "title");
            }
            case "title/getAllCurrentSubscriptions":
            case "purchase/getUserSubscriptions":
            case "applicationProduct/get":
                return object("products", new ArrayList<>());
            case "title/subscribe":
                throw new Refusal(STATUS_ACTION_FAILED, "subscription not paid");
            case "purchase/restore":
                restoredPurchases.put(owner(session) + ":" + restoredPurchases.size(), request.get("receipt"));
                return page(forOwner(session, findAll("issues", owned(acquiredIssues, session))), request, "issues", "issue");
            case "account/clean":
                owned(acquiredIssues, session).clear();
                return object();
            case "voucher/redeem":
                return redeem(session, request);
            case "notification/subscribe":
            case "notification/update_channel":
            case "notification/update_location":
                subscription(session).putAll(request);
                subscription(session).remove("token");
                return object();
            case "notification/unsubscribe":
                notificationSubscriptions.remove(owner(session));
                return object();
            case "dataUserCollection/add":
                return addRemoteUserData(session, request);
            case "dataUserCollection/get":
            case "dataUserCollection/getAll":
            case "dataUserCollection/remove":
                return remoteUserData(session, request, service);
            case "search/":
                return search(session, request);
            case "account/create":
                return createAccount(request);
            case "account/lookup":
                if (!accounts.containsKey(request.get("email"))) {
                    throw new Refusal(STATUS_USER_NOT_FOUND, "user not found");
                }
                return object();
            case "account/link": {
                Map<String, Object> linked = login(request);
                session.put("email", linked.get("email"));
                strings(linked.get("devices")).add((String) session.get("uid"));
                return object("metadata", linked.get("metadata"), "identifier", linked.get("email"));
            }
            case "account/unlink": {
                login(request);
                session.remove("email");
                String token = UUID.randomUUID().toString();
                sessions.remove(request.get("token"));
                sessions.put(token, session);
                return object("token", token);
            }
            case "account/getMetadata": {
                Map<String, Object> linked = accounts.get(session.get("email"));
                if (linked == null) {
                    throw new Refusal(STATUS_USER_NOT_FOUND, "no linked account");
                }
                return object("data", linked.get("metadata"));
            }
            case "account/resetPassword":
                if (!accounts.containsKey(request.get("email"))) {
                    throw new Refusal(STATUS_USER_NOT_FOUND, "user not found");
                }
                accounts.get(request.get("email")).put("passwordResetRequested", true);
                return object();
            case "rights/update":
                return object();
            default:
                throw new Refusal(STATUS_BAD_PARAMETER, "unknown service " + call);
        }
    }

    private Map<String, Object> hello(Map<String, Object> request) {
        String uid = (String) request.get("uid");
        if (uid == null) {
            throw new Refusal(STATUS_BAD_PARAMETER, "no device id");
        }
        devices.put(uid, map(request.get("deviceInformation")));
        Map<String, Object> session = new HashMap<>();
        session.put("uid", uid);
        Object metadata = null;
        if (request.get("email") != null) {
            Map<String, Object> account = login(request);
            session.put("email", account.get("email"));
            metadata = account.get("metadata");
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, session);
        Map<String, Object> reply = object("token", token, "tester", false, "time", System.currentTimeMillis() / 1000,
                "applicationSettings", object("metadata", "{}"), "deeplinkUrl", "");
        if (metadata != null) {
            reply.put("metadata", metadata);
        }
        return reply;
    }

    private Map<String, Object> login(Map<String, Object> request) {
        Map<String, Object> account = accounts.get(request.get("email"));
        if (account == null || (account.get("password") != null && !account.get("password").equals(request.get("password")))) {
            throw new Refusal(STATUS_BAD_LOGIN, "bad login");
        }
        return account;
    }

    private Map<String, Object> createAccount(Map<String, Object> request) {
        String email = (String) request.get("email");
        if (email == null || email.isEmpty()) {
            throw new Refusal(STATUS_BAD_PARAMETER, "no email");
        }
        if (accounts.containsKey(email)) {
            throw new Refusal(STATUS_LOGIN_USED, "login already used");
        }
        Map<String, Object> account = object("email", email, "password", request.get("password"),
                "connectionType", request.get("connectionType"),
                "metadata", request.get("metadatas") == null ? "{}" : _gson.toJson(request.get("metadatas")),
                "devices", new ArrayList<String>());
        accounts.put(email, account);
        return object();
    }

    private Map<String, Object> categoryContent(Map<String, Object> session, Map<String, Object> request) {
        Map<String, Object> category = find("categories", (String) request.get("categoryId"));
        List<Map<String, Object>> issues = new ArrayList<>();
        for (Map<String, Object> issue : list("issues")) {
            if (strings(issue.get("categoryIds")).contains(category.get("id"))) {
                issues.add(issue);
            }
        }
        List<Map<String, Object>> titles = new ArrayList<>();
        for (Map<String, Object> title : list("titles")) {
            if (strings(title.get("categoryIds")).contains(category.get("id"))) {
                titles.add(title);
            }
        }
        List<Map<String, Object>> children = new ArrayList<>();
        if (Boolean.TRUE.equals(request.get("getCategories"))) {
            for (Map<String, Object> child : list("categories")) {
                if (category.get("id").equals(child.get("parentId"))) {
                    children.add(child);
                }
            }
        }
        Map<String, Object> issuesPage = page(forOwner(session, issues), request, "issues", "issue");
        return object("content", object("issues", issuesPage.get("issues"), "titles", wrapAll("title", titles),
                "categories", wrapAll("category", children)), "moreToLoad", issuesPage.get("moreToLoad"));
    }

    private Map<String, Object> issueWithSource(Map<String, Object> session, Map<String, Object> issue) {
        Map<String, Object> withSource = forOwner(session, Collections.singletonList(issue)).get(0);
        withSource.put("source", source(session, issue, null));
        return withSource;
    }

    /**
     * The issue's source, with an absolute package address, once the issue may be read (a preview always may).
     * With no source named, the first one the session may read: the preview of an issue not acquired yet.
     */
    private Map<String, Object> source(Map<String, Object> session, Map<String, Object> issue, String sourceId) {
        boolean acquired = ((Number) issue.get("price")).doubleValue() <= 0 || owned(acquiredIssues, session).contains(issue.get("id"));
        for (Map<String, Object> source : (List<Map<String, Object>>) issue.get("sources")) {
            if (sourceId == null || sourceId.equals(source.get("id"))) {
                if (!acquired && !"PREVIEW".equals(source.get("type"))) {
                    if (sourceId == null) {
                        continue;
                    }
                    throw new Refusal(STATUS_ISSUE_NOT_ACQUIRED, "issue not acquired");
                }
                Map<String, Object> copy = new LinkedHashMap<>(source);
                copy.put("url", getBaseUrl() + source.get("url"));
                return copy;
            }
        }
        if (!acquired && sourceId == null) {
            throw new Refusal(STATUS_ISSUE_NOT_ACQUIRED, "issue not acquired");
        }
        throw new Refusal(311, "no source found");
    }

    private void acquire(Map<String, Object> session, String issueId, Object receipt) {
        Map<String, Object> issue = find("issues", issueId);
        boolean free = ((Number) issue.get("price")).doubleValue() <= 0;
        if (!free && (receipt == null || !restoredPurchases.containsValue(receipt)) && !appServerRights(session).contains(issueId)) {
            throw new Refusal(STATUS_ACTION_FAILED, "payment required");
        }
        if (!owned(acquiredIssues, session).contains(issueId)) {
            owned(acquiredIssues, session).add(issueId);
        }
    }

    /**
     * A code of catalogue.json's "vouchers" grants its issues once to each owner: those of them named
     * in the request's data (Base64 JSON with "issueIds") when it carries one.
     */
    private Map<String, Object> redeem(Map<String, Object> session, Map<String, Object> request) {
        String code = (String) request.get("code");
        List<String> granted = strings(map(_catalogue.get("vouchers")).get(code));
        if (granted.isEmpty()) {
            throw new Refusal(STATUS_BAD_VOUCHER, "unknown voucher code");
        }
        if (owned(usedVouchers, session).contains(code)) {
            throw new Refusal(STATUS_VOUCHER_USED, "voucher already used");
        }
        owned(usedVouchers, session).add(code);
        List<String> wanted = request.get("data") == null ? granted
                : strings(parse(new String(java.util.Base64.getDecoder().decode((String) request.get("data")), UTF8)).get("issueIds"));
        for (String issueId : granted) {
            if (wanted.contains(issueId) && !owned(acquiredIssues, session).contains(issueId)) {
                owned(acquiredIssues, session).add(issueId);
            }
        }
        return object();
    }

    /** The issues that the app server stand-in lets the user signed in on the session's device read; none when it is not there. */
    private List<String> appServerRights(Map<String, Object> session) {
        String appServer = System.getProperty("eb.server.url");
        if (appServer == null) {
            return new ArrayList<>();
        }
        try {
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(appServer + "catalogue/rights").openConnection();
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(_gson.toJson(object("uid", session.get("uid"))).getBytes(UTF8));
            }
            return strings(parse(new String(readAll(connection.getInputStream()), UTF8)).get("issueIds"));
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }

    private Map<String, Object> storeModel(Map<String, Object> model) {
        Map<String, Object> reply = new LinkedHashMap<>(model);
        List<Map<String, Object>> elements = new ArrayList<>();
        for (Map<String, Object> element : (List<Map<String, Object>>) model.get("elements")) {
            elements.add(object("render", element.get("render"),
                    "data", java.util.Base64.getEncoder().encodeToString(_gson.toJson(element.get("data")).getBytes(UTF8))));
        }
        reply.put("elements", elements);
        return reply;
    }

    private Map<String, Object> search(Map<String, Object> session, Map<String, Object> request) {
        String collection = strings(request.get("entities")).isEmpty() ? "issues" : strings(request.get("entities")).get(0);
        String entity = collection.equals("titles") ? "title" : collection.equals("categories") ? "category" : "issue";
        List<String> tokens = request.get("tokens") == null ? new ArrayList<String>()
                : Arrays.asList(((String) request.get("tokens")).toLowerCase().split(";"));
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> item : list(collection)) {
            String text = (item.get("name") + " " + item.get("description")).toLowerCase();
            boolean all = true;
            for (String token : tokens) {
                all &= text.contains(token);
            }
            if (all) {
                found.add(item);
            }
        }
        return object(collection, wrapAll(entity, entity.equals("issue") ? forOwner(session, found) : found));
    }

    /** Issues whose name, description or page text holds the query, with their readable content. */
    private Map<String, Object> searchIssueContent(Map<String, Object> body) {
        String text = String.valueOf(body.get("query")).toLowerCase();
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Map<String, Object> issue : list("issues")) {
            if ((issue.get("name") + " " + issue.get("description") + " " + pageTexts(issue.get("id"))).toLowerCase().contains(text)) {
                Map<String, Object> source = ((List<Map<String, Object>>) issue.get("sources")).get(0);
                hits.add(object("id", issue.get("id"), "name", issue.get("name"), "description", issue.get("description"),
                        "publication_date", String.valueOf(issue.get("publicationDate")),
                        "cover_id", Collections.singletonList(map(issue.get("resources")).get("coverId")),
                        "title_name", object("default", issue.get("titleName")),
                        "_contains", Collections.singletonList(object("zave_id", source.get("id"), "reader_id", "mag",
                                "num_pages", pageTexts(issue.get("id")).size(), "is_default", true,
                                "_info", object("format", source.get("format"), "type", source.get("type"), "kind", source.get("kind"),
                                        "screenDensity", "", "screenSize", "", "resolution", "", "diagonal", "0")))));
            }
        }
        return object("issues", object("total", hits.size(), "hits", page(hits, body)));
    }

    /** Pages of one issue whose text holds the query. */
    private Map<String, Object> searchPageContent(Map<String, Object> body) {
        String text = String.valueOf(body.get("query")).toLowerCase();
        Map<String, Object> issue = find("issues", (String) body.get("issue_id"));
        List<Map<String, Object>> hits = new ArrayList<>();
        List<String> pages = pageTexts(issue.get("id"));
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i).toLowerCase().contains(text)) {
                hits.add(object("thumbnail_id", Collections.singletonList(map(issue.get("resources")).get("coverId")),
                        "_lines", Collections.singletonList(pages.get(i)),
                        "_deeplink", "issue/" + issue.get("id") + "/page/" + i));
            }
        }
        return object("pages", object("total", hits.size(), "hits", page(hits, body)));
    }

    private List<String> pageTexts(Object issueId) {
        List<String> texts = (List<String>) map(_catalogue.get("pageTexts")).get(issueId);
        return texts == null ? new ArrayList<String>() : texts;
    }

    /** The from/size window of a search service reply. */
    private static List<Map<String, Object>> page(List<Map<String, Object>> hits, Map<String, Object> body) {
        int from = body.get("from") == null ? 0 : ((Number) body.get("from")).intValue();
        int size = body.get("size") == null ? hits.size() : ((Number) body.get("size")).intValue();
        return from < hits.size() ? hits.subList(from, Math.min(hits.size(), from + Math.max(size, 0))) : new ArrayList<Map<String, Object>>();
    }

    private Map<String, Object> addRemoteUserData(Map<String, Object> session, Map<String, Object> request) {
        Map<String, Map<String, Object>> stored = userData(session, (String) request.get("type"));
        Map<String, Object> entries = map(request.get("dataForKey"));
        if (entries == null) {
            throw new Refusal(STATUS_BAD_PARAMETER, "no data");
        }
        for (Object value : entries.values()) {
            Map<String, Object> entry = map(value);
            stored.put((String) entry.get("key"), object("key", entry.get("key"),
                    "timestamp", String.valueOf(((Number) entry.get("timestamp")).longValue()),
                    "metadata", _gson.toJson(entry.get("metadata"))));
        }
        return object();
    }

    private Map<String, Object> remoteUserData(Map<String, Object> session, Map<String, Object> request, String service) {
        Map<String, Map<String, Object>> stored = userData(session, (String) request.get("type"));
        List<Map<String, Object>> found = new ArrayList<>();
        if ("remove".equals(service)) {
            for (String key : strings(request.get("keys"))) {
                stored.remove(key);
            }
        } else {
            long since = request.get("since") == null ? 0 : ((Number) request.get("since")).longValue();
            for (Map<String, Object> entry : stored.values()) {
                boolean wanted = "get".equals(service) ? strings(request.get("keys")).contains(entry.get("key"))
                        : Long.parseLong((String) entry.get("timestamp")) >= since;
                if (wanted) {
                    found.add(entry);
                }
            }
        }
        return object("issues", found, "moreToLoad", false);
    }

    // ------------------------------------------------------------------ helpers

    private Map<String, Map<String, Object>> userData(Map<String, Object> session, String type) {
        if (type == null) {
            throw new Refusal(STATUS_BAD_PARAMETER, "no type");
        }
        String key = owner(session) + ":" + type;
        if (!remoteUserData.containsKey(key)) {
            remoteUserData.put(key, new LinkedHashMap<String, Map<String, Object>>());
        }
        return remoteUserData.get(key);
    }

    private Map<String, Object> subscription(Map<String, Object> session) {
        if (!notificationSubscriptions.containsKey(owner(session))) {
            notificationSubscriptions.put(owner(session), new HashMap<String, Object>());
        }
        return notificationSubscriptions.get(owner(session));
    }

    /** Purchases and data belong to the linked account, else to the device. */
    private static String owner(Map<String, Object> session) {
        return session.get("email") != null ? "account:" + session.get("email") : "device:" + session.get("uid");
    }

    private static List<String> owned(Map<String, List<String>> store, Map<String, Object> session) {
        String owner = owner(session);
        if (!store.containsKey(owner)) {
            store.put(owner, new ArrayList<String>());
        }
        return store.get(owner);
    }

    private Map<String, Object> page(List<Map<String, Object>> items, Map<String, Object> request, String key, String wrapper) {
        int offset = request.get("offset") == null ? 0 : ((Number) request.get("offset")).intValue();
        int limit = request.get("limit") == null ? items.size() : ((Number) request.get("limit")).intValue();
        int end = Math.min(items.size(), offset + Math.max(limit, 0));
        List<Map<String, Object>> slice = offset < end ? items.subList(offset, end) : new ArrayList<Map<String, Object>>();
        return object(key, wrapAll(wrapper, slice), "moreToLoad", end < items.size());
    }

    /** Copies of the issues, each saying whether the session's owner acquired it and keeps it in the library. */
    private List<Map<String, Object>> forOwner(Map<String, Object> session, List<Map<String, Object>> issues) {
        List<Map<String, Object>> copies = new ArrayList<>();
        for (Map<String, Object> issue : issues) {
            Map<String, Object> copy = new LinkedHashMap<>(issue);
            copy.put("acquired", owned(acquiredIssues, session).contains(issue.get("id")));
            copy.put("inAppLibrary", owned(libraries, session).contains(issue.get("id")));
            copies.add(copy);
        }
        return copies;
    }

    private List<Map<String, Object>> issuesOfTitle(String titleId) {
        find("titles", titleId);
        List<Map<String, Object>> issues = new ArrayList<>();
        for (Map<String, Object> issue : list("issues")) {
            if (titleId.equals(issue.get("titleId"))) {
                issues.add(issue);
            }
        }
        return issues;
    }

    private List<Map<String, Object>> rootCategories() {
        List<Map<String, Object>> roots = new ArrayList<>();
        for (Map<String, Object> category : list("categories")) {
            if ("".equals(category.get("parentId"))) {
                roots.add(category);
            }
        }
        return roots;
    }

    private List<Map<String, Object>> list(String collection) {
        return (List<Map<String, Object>>) _catalogue.get(collection);
    }

    private Map<String, Object> find(String collection, String id) {
        for (Map<String, Object> item : list(collection)) {
            if (item.get("id").equals(id)) {
                return item;
            }
        }
        throw new Refusal(collection.equals("issues") ? STATUS_ISSUE_NOT_FOUND : collection.equals("titles") ? 304 : STATUS_BAD_PARAMETER,
                "not found: " + id);
    }

    private List<Map<String, Object>> findAll(String collection, Collection<String> ids) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> item : list(collection)) {
            if (ids.contains(item.get("id"))) {
                found.add(item);
            }
        }
        return found;
    }

    private static List<Map<String, Object>> wrapAll(String wrapper, List<Map<String, Object>> items) {
        List<Map<String, Object>> wrapped = new ArrayList<>();
        for (Map<String, Object> item : items) {
            wrapped.add(Collections.<String, Object>singletonMap(wrapper, item));
        }
        return wrapped;
    }

    private static List<String> strings(Object value) {
        if (value instanceof List) {
            return (List<String>) value;
        }
        return value == null ? new ArrayList<String>() : new ArrayList<>(Collections.singletonList(String.valueOf(value)));
    }

    private static Map<String, Object> map(Object value) {
        return (Map<String, Object>) value;
    }

    private static Map<String, Object> object(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /** A 1x1 transparent PNG, the stand-in for every cover and title image. */
    private static final byte[] PIXEL_PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");
}
