/*
 * Replacement for the app's business server, which can't be had here: the JDK's HTTP server and
 * gson, all data held in memory. It speaks the protocol written at the top of ServerAPIService
 * (form or multipart POST to api/[group/]<action>.action, JSON replies whose "result" is a
 * Const.ServiceResult ordinal) and runs a TCP ingest where the engine publishes its lives
 * ("PUBLISH <path>\n" then the stream) and players read them back ("PLAY <path>\n"), following a
 * live while it is published.
 * There is no SMS service here: the code of registerValidateCode is written to this log instead.
 * Settings (system properties): backend.host (the address it names in URLs, 127.0.0.1),
 * backend.ingestPort (0: any free port), backend.redis.host, backend.redis.port,
 * backend.redis.password and backend.mq.key (the tally light's Redis and the XXTea key of mqServer).
 * Start: java backend.Backend <port>
 */
package backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

public class Backend {
    // Const.ServiceResult ordinals
    static final int Succed = 0, Error = 1, DataNotFound = 2, NoLogin = 3, LoginOffline = 4,
            PricePackageTimeout = 6, RoomIsNoPublic = 7, HardEncoderNotFound = 8;
    // Const.RoomStatus, Const.LiveTaskState, LiveRoomPlayerHelper.VodStatus ordinals
    static final int RoomWait = 0, RoomLive = 1, RoomVod = 2;
    static final int TaskStart = 0, TaskStreaming = 1, TaskEnd = 2;
    // getStatusSign's type bits
    static final int LiveStatusChanged = 1, CommendChanged = 2, PlayCountChanged = 4, NewComment = 8, VodStatusChanged = 16;

    static class User {
        String userCode, passwd, userName, email, qq, cellPhone, validcode;
        long liveBillNum = 3600, recordBillNum = 36000, liveConcurrency = 1;
    }

    static class Room {
        long roomID;
        String owner, roomTitle, roomDescription, roomPic, deviceCode;
        int isPublic = 1, isRecord = 1, status = RoomWait, vodStatus, playNum, commendNum;
        final List<long[]> changes = Collections.synchronizedList(new ArrayList<long[]>()); // {time, type bit}
        final List<Map<String, Object>> watermarks = new ArrayList<Map<String, Object>>();
    }

    static class Live {
        long liveID, roomID, startedMs, lastStreamingMs;
        String owner, recordName, beginTime;
        int liveStatus = TaskStart, sort, tryFlag;
    }

    static class Comment {
        long discussID, roomID;
        String discussContent, discussTeminalUserName, createDatetime;
    }

    final String host = System.getProperty("backend.host", "127.0.0.1");
    final Gson gson = new Gson();
    final Random random = new Random();
    final AtomicLong ids = new AtomicLong(1000);
    final Map<String, User> users = new ConcurrentHashMap<String, User>();
    final Map<String, String> tokens = new ConcurrentHashMap<String, String>(); // validcode -> userCode
    final Map<String, Map<String, String>> sessions = new ConcurrentHashMap<String, Map<String, String>>(); // cookie
    final Map<String, String> smsCodes = new ConcurrentHashMap<String, String>(); // cellPhone -> code
    final Map<Long, Room> rooms = new ConcurrentHashMap<Long, Room>();
    final Map<Long, Live> lives = new ConcurrentHashMap<Long, Live>();
    final Map<Long, Comment> comments = new ConcurrentHashMap<Long, Comment>();
    final Map<Long, byte[]> pictures = new ConcurrentHashMap<Long, byte[]>();
    final Map<String, ByteArrayOutputStream> streams = new ConcurrentHashMap<String, ByteArrayOutputStream>();
    final Map<String, AtomicLong> ingestBytes = new ConcurrentHashMap<String, AtomicLong>();
    final Map<String, List<Socket>> followers = new ConcurrentHashMap<String, List<Socket>>(); // viewers of lives being published
    final List<Map<String, Object>> notices = new ArrayList<Map<String, Object>>();
    final List<Map<String, Object>> pricePackages = new ArrayList<Map<String, Object>>();
    HttpServer http;
    ServerSocket ingest;

    public Backend() {
        addNotice("欢迎使用", "<p>欢迎使用手机直播</p>");
        addPricePackage("包月套餐", 1, 30L * 24 * 3600, 3000);
        addPricePackage("10小时套餐", 1, 10L * 3600, 1000);
    }

    public static void main(String[] args) throws IOException {
        Backend backend = new Backend();
        backend.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("backend: http on " + backend.httpPort() + ", ingest on " + backend.ingestPort());
    }

    public void start(int port) throws IOException {
        ingest = new ServerSocket(Integer.getInteger("backend.ingestPort", 0));
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptIngest();
            }
        }, "ingest");
        acceptor.setDaemon(true);
        acceptor.start();
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        http.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), null);
            }
        });
        http.start();
    }

    public void stop() throws IOException {
        http.stop(0);
        ingest.close();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int ingestPort() {
        return ingest.getLocalPort();
    }

    /** Bytes the ingest has received for a path such as "/live/1001". */
    public long ingestedBytes(String path) {
        AtomicLong n = ingestBytes.get(path);
        return n == null ? 0 : n.get();
    }

    /** Binds an encoder device to a room (the server's administration does this). */
    public void bindEncoder(long roomID, String deviceCode) {
        rooms.get(roomID).deviceCode = deviceCode;
    }

    /**
     * Puts a watermark on a room (the server's administration does this): an image, served here,
     * or a text.
     */
    public void addWatermark(long roomID, byte[] image, String text) {
        Map<String, Object> wm = new LinkedHashMap<String, Object>();
        long id = ids.incrementAndGet();
        wm.put("id", id);
        wm.put("modifyDatetime", now("yyyy-MM-dd HH:mm:ss"));
        wm.put("type", image != null ? 0 : 1);
        wm.put("position", 0);
        wm.put("status", 1);
        wm.put("width", "10%");
        wm.put("height", "10%");
        wm.put("xcoordinate", "10");
        wm.put("ycoordinate", "10");
        if (image != null)
            pictures.put(id, image);
        wm.put("content", image != null ? "http://" + host + ":" + httpPort() + "/pic/" + id + ".jpg" : text);
        Room room = rooms.get(roomID);
        synchronized (room.watermarks) {
            room.watermarks.add(wm);
        }
    }

    /** Sets the seconds left of a user's live package (the server's administration does this). */
    public void setLiveBillNum(String userCode, long seconds) {
        users.get(userCode).liveBillNum = seconds;
    }

    public void addNotice(String title, String content) {
        Map<String, Object> n = new LinkedHashMap<String, Object>();
        n.put("noticeID", ids.incrementAndGet());
        n.put("title", title);
        n.put("content", content);
        synchronized (notices) {
            notices.add(0, n);
        }
    }

    void addPricePackage(String name, int billType, long billNum, long totalPrice) {
        Map<String, Object> p = new LinkedHashMap<String, Object>();
        p.put("id", ids.incrementAndGet());
        p.put("packageName", name);
        p.put("billType", billType);
        p.put("billNum", billNum);
        p.put("liveConcurrency", 1);
        p.put("recordValidDatatime", 30L * 24 * 3600);
        p.put("totalPrice", totalPrice);
        pricePackages.add(p);
    }

    static String now(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    static Map<String, Object> reply(int result, String msg) {
        Map<String, Object> r = new LinkedHashMap<String, Object>();
        r.put("result", result);
        if (msg != null)
            r.put("resultMsg", msg);
        return r;
    }

    static Map<String, Object> ok() {
        return reply(Succed, null);
    }

    // ---------- HTTP

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> session = session(ex);
        if (path.endsWith("/image.jsp")) {
            String text = String.format("%04d", random.nextInt(10000));
            session.put("captcha", text);
            send(ex, 200, "image/png", captcha(text), session);
            return;
        }
        if (path.startsWith("/pic/")) {
            byte[] pic = pictures.get(Long.parseLong(path.substring(5).replace(".jpg", "")));
            send(ex, pic == null ? 404 : 200, "image/jpeg", pic == null ? new byte[0] : pic, session);
            return;
        }
        if (path.startsWith("/record/")) {
            ByteArrayOutputStream s = streams.get("/live/" + path.substring(8).replace(".flv", ""));
            send(ex, s == null ? 404 : 200, "video/x-flv", s == null ? new byte[0] : s.toByteArray(), session);
            return;
        }
        if (path.startsWith("/p/")) {
            long roomID = Long.parseLong(new String(Base64.getDecoder().decode(path.substring(3).trim()), StandardCharsets.UTF_8));
            Room room = rooms.get(roomID);
            String page = room == null ? "<html><body>直播间不存在</body></html>"
                    : "<html><head><title>" + room.roomTitle + "</title></head><body><h1>" + room.roomTitle + "</h1><p>"
                    + (room.roomDescription == null ? "" : room.roomDescription) + "</p></body></html>";
            send(ex, room == null ? 404 : 200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8), session);
            return;
        }
        if (!path.endsWith(".action")) {
            send(ex, 404, "text/plain", new byte[0], session);
            return;
        }
        String action = path.substring(path.lastIndexOf('/') + 1, path.length() - ".action".length());
        Map<String, Object> params = params(ex);
        Map<String, Object> result = dispatch(action, params, session);
        System.out.println("backend: " + action + " -> " + result.get("result"));
        send(ex, 200, "application/json; charset=UTF-8", gson.toJson(result).getBytes(StandardCharsets.UTF_8), session);
    }

    Map<String, String> session(HttpExchange ex) {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie != null)
            for (String part : cookie.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("SESSIONID") && sessions.containsKey(kv[1]))
                    return sessions.get(kv[1]);
            }
        Map<String, String> s = new ConcurrentHashMap<String, String>();
        String id = UUID.randomUUID().toString();
        s.put("id", id);
        sessions.put(id, s);
        return s;
    }

    void send(HttpExchange ex, int code, String type, byte[] body, Map<String, String> session) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (session != null)
            ex.getResponseHeaders().add("Set-Cookie", "SESSIONID=" + session.get("id") + "; Path=/");
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    static Map<String, Object> params(HttpExchange ex) throws IOException {
        Map<String, Object> params = new HashMap<String, Object>();
        String query = ex.getRequestURI().getRawQuery();
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), params);
        } else {
            query = query == null ? new String(body, StandardCharsets.UTF_8) : query + "&" + new String(body, StandardCharsets.UTF_8);
        }
        if (query != null)
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2)
                    params.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        return params;
    }

    static void parseMultipart(byte[] body, String boundary, Map<String, Object> params) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length + 2;
            int next = indexOf(body, delimiter, start);
            if (next < 0)
                break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int nameAt = headers.indexOf("name=\"") + 6;
            String name = headers.substring(nameAt, headers.indexOf('"', nameAt));
            byte[] value = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            params.put(name, headers.contains("filename=") ? value : new String(value, StandardCharsets.UTF_8));
            pos = next;
        }
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    /** The captcha's digits drawn as 5x7 blocks on a PNG. */
    static byte[] captcha(String text) throws IOException {
        String[] font = {"01110100011001110101110011000101110", "00100011000010000100001000010001110",
                "01110100010000100010001000100011111", "11111000100010000010000011000101110",
                "00010001100101010010111110001000010", "11111100001111000001000011000101110",
                "00110010001000011110100011000101110", "11111000010001000100010000100001000",
                "01110100011000101110100011000101110", "01110100011000101111000010001001100"};
        int scale = 4;
        BufferedImage img = new BufferedImage(text.length() * 6 * scale + scale, 9 * scale, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < img.getWidth(); x++)
            for (int y = 0; y < img.getHeight(); y++)
                img.setRGB(x, y, 0xFFFFFF);
        for (int c = 0; c < text.length(); c++) {
            String glyph = font[text.charAt(c) - '0'];
            for (int i = 0; i < 35; i++)
                if (glyph.charAt(i) == '1')
                    for (int dx = 0; dx < scale; dx++)
                        for (int dy = 0; dy < scale; dy++)
                            img.setRGB((c * 6 + i % 5) * scale + scale + dx, (i / 5 + 1) * scale + dy, 0x203080);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---------- actions

    static String str(Map<String, Object> p, String key) {
        Object v = p.get(key);
        return v == null ? null : v.toString();
    }

    static long num(Map<String, Object> p, String key) {
        String v = str(p, key);
        return v == null || v.isEmpty() ? 0 : Long.parseLong(v);
    }

    Map<String, Object> dispatch(String action, Map<String, Object> p, Map<String, String> session) {
        switch (action) {
            case "registerValidateCode": return registerValidateCode(p);
            case "register": return register(p, session);
            case "login": return login(p);
            case "thirdPartyConnect": return thirdPartyConnect(p);
            case "agentInfo": return agentInfo();
            case "notice": return notice();
            case "checkVersion": return checkVersion();
            case "checkShareTextTemplate": return checkShareTextTemplate();
            case "validSDKLicense": return reply(Error, "license refused");
            case "listPricePackage": return listPricePackage();
            case "getLiveRoom": return getLiveRoom(p, userOf(p));
            case "getStatusSign": return getStatusSign(p);
            case "playAddress": return playAddress(p);
            case "listLiveRoomDiscuss": return listLiveRoomDiscuss(p);
            default:
        }
        User user = userOf(p);
        if (user == null || !user.userCode.equals(str(p, "userCode")))
            return reply(NoLogin, "请先登录");
        if (!str(p, "validcode").equals(user.validcode))
            return reply(LoginOffline, "已在其他设备登录");
        switch (action) {
            case "logout":
                tokens.remove(user.validcode);
                user.validcode = null;
                return ok();
            case "getTerminalUserInfo": return userInfo(user);
            case "getStreamTransfers": return streamTransfers();
            case "createLiveRoom": return createLiveRoom(p, user);
            case "updateLiveRoom": return updateLiveRoom(p, user);
            case "deleteLiveRoom": return deleteLiveRoom(p, user);
            case "listLiveRoom": return listLiveRoom(user);
            case "uploadPic": return uploadPic(p, user);
            case "updateRecord": case "updateRecordSort": return updateRecord(p, user);
            case "deleteLive": return deleteLive(p, user);
            case "startEncoder": case "stopEncoder": return encoder(p, user, action.equals("startEncoder"));
            case "startLive": return startLive(p, user);
            case "streamingLive": return streamingLive(p, user);
            case "endLive": return endLive(p, user);
            case "checkWatermark": return checkWatermark(p, user);
            case "createLiveRoomDiscuss": return createDiscuss(p, user);
            case "deleteLiveRoomDiscuss": return deleteDiscuss(p, user);
            case "buyPricePackage": return buyPricePackage(p, user);
            default: return reply(Error, "unknown action " + action);
        }
    }

    User userOf(Map<String, Object> p) {
        String owner = tokens.get(String.valueOf(str(p, "validcode")));
        return owner == null ? null : users.get(owner);
    }

    Map<String, Object> registerValidateCode(Map<String, Object> p) {
        String phone = str(p, "cellPhone");
        if (phone == null || !phone.matches("\\d{11}"))
            return reply(Error, "error_cellphone");
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(phone, code);
        System.out.println("backend: SMS code for " + phone + ": " + code);
        return ok();
    }

    /** The SMS code sent to the phone last, for tests and for whoever reads this log. */
    public String smsCode(String cellPhone) {
        return smsCodes.get(cellPhone);
    }

    Map<String, Object> register(Map<String, Object> p, Map<String, String> session) {
        String userCode = str(p, "userCode"), email = str(p, "email"), code = str(p, "validateCode");
        if (userCode == null || userCode.isEmpty() || users.containsKey(userCode))
            return reply(Error, "error_usercode");
        if (email != null && !email.isEmpty())
            for (User u : users.values())
                if (email.equalsIgnoreCase(u.email))
                    return reply(Error, "error_email");
        String sms = smsCodes.get(str(p, "cellPhone"));
        if (sms != null) {
            if (!sms.equals(code))
                return reply(Error, "error_validatecode");
            smsCodes.remove(str(p, "cellPhone"));
        } else if (code == null || !code.equalsIgnoreCase(session.remove("captcha"))) {
            return reply(Error, "error_captcha");
        }
        User user = new User();
        user.userCode = userCode;
        user.passwd = str(p, "passwd");
        user.userName = str(p, "userName");
        user.email = email;
        user.qq = str(p, "qq");
        user.cellPhone = str(p, "cellPhone");
        users.put(userCode, user);
        Room room = newRoom(user.userCode, (user.userName == null || user.userName.isEmpty() ? userCode : user.userName) + "的直播间");
        rooms.put(room.roomID, room);
        return ok();
    }

    Map<String, Object> login(Map<String, Object> p) {
        User user = users.get(String.valueOf(str(p, "userCode")));
        if (user == null)
            return reply(DataNotFound, "用户不存在");
        if (!user.passwd.equals(str(p, "userPasswd")))
            return reply(Error, "密码错误");
        user.validcode = UUID.randomUUID().toString();
        tokens.put(user.validcode, user.userCode);
        Map<String, Object> r = ok();
        r.put("validcode", user.validcode);
        r.put("sysVersion", 0);
        r.put("agentName", "直播服务");
        r.put("agentNameDisplay", 1);
        return r;
    }

    Map<String, Object> thirdPartyConnect(Map<String, Object> p) {
        String code = str(p, "code");
        if (code == null || code.isEmpty())
            return reply(Error, "error_code");
        String userCode = "wx_" + Integer.toHexString(code.hashCode());
        User user = users.get(userCode);
        if (user == null) {
            user = new User();
            user.userCode = userCode;
            user.passwd = UUID.randomUUID().toString().substring(0, 12);
            user.userName = userCode;
            users.put(userCode, user);
            Room room = newRoom(userCode, userCode + "的直播间");
            rooms.put(room.roomID, room);
        }
        Map<String, Object> r = ok();
        r.put("userCode", user.userCode);
        r.put("passwd", user.passwd);
        return r;
    }

    Map<String, Object> agentInfo() {
        Map<String, Object> r = ok();
        r.put("contactContent", "客服邮箱：support@localhost");
        r.put("protocal", "手机直播软件使用许可协议：使用本软件直播须遵守法律法规。");
        return r;
    }

    Map<String, Object> notice() {
        Map<String, Object> r = ok();
        synchronized (notices) {
            r.put("noticeList", new ArrayList<Map<String, Object>>(notices));
        }
        return r;
    }

    Map<String, Object> checkVersion() {
        Map<String, Object> r = ok();
        r.put("versionCode", Integer.getInteger("backend.versionCode", 1));
        r.put("versionName", System.getProperty("backend.versionName", "1.0"));
        r.put("downloadUrl", "http://" + host + ":" + httpPort() + "/download/app.apk");
        r.put("description", "");
        return r;
    }

    Map<String, Object> checkShareTextTemplate() {
        Map<String, Object> r = ok();
        r.put("shareTextTemplate", "我正在直播：{title}，快来看 {url}");
        return r;
    }

    Map<String, Object> userInfo(User user) {
        Map<String, Object> r = ok();
        r.put("userCode", user.userCode);
        r.put("userName", user.userName);
        r.put("liveConcurrency", user.liveConcurrency);
        r.put("liveBillType", 1);
        r.put("liveBillNum", user.liveBillNum);
        r.put("recordBillNum", user.recordBillNum);
        r.put("recordValidDatatime", 30L * 24 * 3600);
        r.put("liveDuration", 0);
        return r;
    }

    Map<String, Object> streamTransfers() {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (String key : new String[]{"main", "backup"}) {
            Map<String, Object> t = new LinkedHashMap<String, Object>();
            t.put("serverKey", key);
            t.put("serverName", key.equals("main") ? "本机转码服务器" : "本机备用转码服务器");
            t.put("internetIp", host);
            t.put("defaultFlag", key.equals("main") ? 0 : 1);
            list.add(t);
        }
        Map<String, Object> r = ok();
        r.put("streamTransfers", list);
        return r;
    }

    Map<String, Object> listPricePackage() {
        Map<String, Object> r = ok();
        r.put("pricePackage", pricePackages);
        return r;
    }

    Map<String, Object> buyPricePackage(Map<String, Object> p, User user) {
        long id = num(p, "pricePackageID");
        for (Map<String, Object> pack : pricePackages)
            if (((Long) pack.get("id")) == id) {
                Map<String, Object> r = ok();
                r.put("orderID", ids.incrementAndGet());
                r.put("totalPrice", pack.get("totalPrice"));
                r.put("payStatus", 0);
                return r;
            }
        return reply(DataNotFound, "套餐不存在");
    }

    // ---------- rooms

    Room newRoom(String owner, String title) {
        Room room = new Room();
        room.roomID = ids.incrementAndGet();
        room.owner = owner;
        room.roomTitle = title;
        return room;
    }

    void changed(Room room, int bit) {
        synchronized (room.changes) { // each change its own millisecond, so that a poll's cursor tells them apart
            long last = room.changes.isEmpty() ? 0 : room.changes.get(room.changes.size() - 1)[0];
            room.changes.add(new long[]{Math.max(System.currentTimeMillis(), last + 1), bit});
        }
    }

    Room ownRoom(Map<String, Object> p, User user) {
        Room room = rooms.get(num(p, "roomID"));
        return room != null && room.owner.equals(user.userCode) ? room : null;
    }

    Map<String, Object> roomFields(Room room) {
        Map<String, Object> r = new LinkedHashMap<String, Object>();
        r.put("roomID", room.roomID);
        r.put("roomTitle", room.roomTitle);
        r.put("roomDescription", room.roomDescription);
        r.put("roomPic", room.roomPic);
        r.put("isPublic", room.isPublic);
        r.put("isRecord", room.isRecord);
        r.put("status", room.status);
        r.put("playNum", room.playNum);
        r.put("commendNum", room.commendNum);
        return r;
    }

    Map<String, Object> createLiveRoom(Map<String, Object> p, User user) {
        Room room = newRoom(user.userCode, str(p, "roomTitle"));
        room.roomDescription = str(p, "roomDescription");
        room.isPublic = (int) num(p, "isPublic");
        room.isRecord = (int) num(p, "isRecord");
        rooms.put(room.roomID, room);
        Map<String, Object> r = ok();
        r.put("roomID", room.roomID);
        return r;
    }

    Map<String, Object> updateLiveRoom(Map<String, Object> p, User user) {
        Room room = ownRoom(p, user);
        if (room == null)
            return reply(DataNotFound, "直播间不存在");
        room.roomTitle = str(p, "roomTitle");
        room.roomDescription = str(p, "roomDescription");
        room.isPublic = (int) num(p, "isPublic");
        room.isRecord = (int) num(p, "isRecord");
        return ok();
    }

    Map<String, Object> deleteLiveRoom(Map<String, Object> p, User user) {
        Room room = ownRoom(p, user);
        if (room == null)
            return reply(DataNotFound, "直播间不存在");
        rooms.remove(room.roomID);
        Map<String, Object> r = ok();
        r.put("roomID", room.roomID);
        return r;
    }

    Map<String, Object> listLiveRoom(User user) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Room room : rooms.values())
            if (room.owner.equals(user.userCode))
                list.add(roomFields(room));
        Collections.sort(list, (a, b) -> Long.compare((Long) b.get("roomID"), (Long) a.get("roomID")));
        Map<String, Object> r = ok();
        r.put("liveRooms", list);
        return r;
    }

    List<Map<String, Object>> records(long roomID) {
        List<Live> list = new ArrayList<Live>();
        for (Live live : lives.values())
            if (live.roomID == roomID)
                list.add(live);
        Collections.sort(list, (a, b) -> a.sort != b.sort ? Integer.compare(a.sort, b.sort) : Long.compare(b.liveID, a.liveID));
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        for (Live live : list) {
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put("liveID", live.liveID);
            m.put("recordName", live.recordName);
            m.put("beginTime", live.beginTime);
            m.put("liveStatus", live.liveStatus);
            m.put("sort", live.sort);
            result.add(m);
        }
        return result;
    }

    Map<String, Object> getLiveRoom(Map<String, Object> p, User user) {
        Room room = rooms.get(num(p, "roomID"));
        if (room == null)
            return reply(DataNotFound, "直播间不存在");
        if (room.isPublic == 0 && (user == null || !room.owner.equals(user.userCode)))
            return reply(RoomIsNoPublic, "该直播间需要密码");
        Map<String, Object> r = ok();
        r.putAll(roomFields(room));
        r.put("vodStatus", room.vodStatus);
        r.put("lives", records(room.roomID));
        if (room.deviceCode != null)
            r.put("encoderInfo", Collections.singletonMap("deviceCode", room.deviceCode));
        r.put("mqServer", mqServer());
        return r;
    }

    String mqServer() {
        String plain = System.getProperty("backend.redis.password", "tally") + ":"
                + System.getProperty("backend.redis.host", host) + ":"
                + System.getProperty("backend.redis.port", "6379") + ":tally.room.";
        byte[] key = System.getProperty("backend.mq.key", "YOUR_MQ_SERVER_KEY").getBytes(StandardCharsets.UTF_8);
        return XXTea.encrypt(plain.getBytes(StandardCharsets.UTF_8), key);
    }

    Map<String, Object> getStatusSign(Map<String, Object> p) {
        Room room = rooms.get(num(p, "roomID"));
        if (room == null)
            return reply(DataNotFound, "直播间不存在");
        long since;
        try {
            since = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(str(p, "startTime")).getTime();
        } catch (Exception e) {
            since = 0;
        }
        // the oldest change since startTime with the changes of its kind right after it: the app
        // acts on one kind per answer, and the answer's values are absolute
        long[] next = null;
        synchronized (room.changes) {
            for (long[] change : room.changes)
                if (change[0] > since) {
                    if (next != null && next[1] != change[1])
                        break;
                    next = change;
                }
        }
        Map<String, Object> r = ok();
        r.put("type", next == null ? 0 : (int) next[1]);
        r.put("liveStatus", room.status);
        r.put("vodStatus", room.vodStatus);
        r.put("playCount", room.playNum);
        r.put("commendNum", room.commendNum);
        r.put("activityTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(next == null ? since : next[0])));
        return r;
    }

    Map<String, Object> uploadPic(Map<String, Object> p, User user) {
        Object pic = p.get("picFile");
        Room room = ownRoom(p, user);
        if (!(pic instanceof byte[]) || room == null)
            return reply(Error, "上传失败");
        long id = ids.incrementAndGet();
        pictures.put(id, (byte[]) pic);
        if (p.get("liveID") == null)
            room.roomPic = "http://" + host + ":" + httpPort() + "/pic/" + id + ".jpg";
        return ok();
    }

    Live ownLive(long liveID, User user) {
        Live live = lives.get(liveID);
        return live != null && live.owner.equals(user.userCode) ? live : null;
    }

    Map<String, Object> updateRecord(Map<String, Object> p, User user) {
        Live live = ownLive(num(p, "recordID"), user);
        if (live == null)
            return reply(DataNotFound, "录像不存在");
        if (p.get("recordName") != null)
            live.recordName = str(p, "recordName");
        live.sort = (int) num(p, "sort");
        return ok();
    }

    Map<String, Object> deleteLive(Map<String, Object> p, User user) {
        Live live = ownLive(num(p, "liveID"), user);
        if (live == null)
            return reply(DataNotFound, "录像不存在");
        lives.remove(live.liveID);
        return ok();
    }

    Map<String, Object> encoder(Map<String, Object> p, User user, boolean start) {
        Room room = ownRoom(p, user);
        if (room == null || room.deviceCode == null)
            return reply(HardEncoderNotFound, "设备不存在");
        room.status = start ? RoomLive : RoomWait;
        changed(room, LiveStatusChanged);
        return ok();
    }

    // ---------- lives

    Map<String, Object> startLive(Map<String, Object> p, User user) {
        Room room = ownRoom(p, user);
        if (room == null)
            return reply(DataNotFound, "直播间不存在");
        int tryFlag = (int) num(p, "tryFlag");
        String ingestUrl = "rtmp://" + host + ":" + ingestPort() + "/live/";
        Map<String, Object> r = ok();
        if (tryFlag == 2) {
            r.put("rtmpAddress", ingestUrl + "speedtest");
            return r;
        }
        if (tryFlag == 1 && user.liveBillNum <= 0)
            return reply(PricePackageTimeout, "套餐已用完");
        Live live = new Live();
        live.liveID = ids.incrementAndGet();
        live.roomID = room.roomID;
        live.owner = user.userCode;
        live.tryFlag = tryFlag;
        live.beginTime = now("yyyy-MM-dd HH:mm:ss");
        live.recordName = room.roomTitle;
        live.startedMs = live.lastStreamingMs = System.currentTimeMillis();
        lives.put(live.liveID, live);
        room.status = RoomLive;
        changed(room, LiveStatusChanged);
        r.put("liveID", live.liveID);
        if (room.isRecord == 1)
            r.put("recordID", live.liveID);
        r.put("rtmpAddress", ingestUrl + live.liveID);
        r.put("streamingUrl", "");
        return r;
    }

    Map<String, Object> streamingLive(Map<String, Object> p, User user) {
        Live live = ownLive(num(p, "liveID"), user);
        if (live == null || live.liveStatus == TaskEnd)
            return reply(DataNotFound, "直播不存在");
        long now = System.currentTimeMillis();
        if (live.tryFlag == 1)
            user.liveBillNum -= (now - live.lastStreamingMs) / 1000;
        live.lastStreamingMs = now;
        live.liveStatus = TaskStreaming;
        if (live.tryFlag == 1 && user.liveBillNum <= 0)
            return reply(PricePackageTimeout, "套餐已用完");
        return ok();
    }

    Map<String, Object> endLive(Map<String, Object> p, User user) {
        Live live = ownLive(num(p, "liveID"), user);
        if (live == null)
            return reply(DataNotFound, "直播不存在");
        live.liveStatus = TaskEnd;
        Room room = rooms.get(live.roomID);
        if (room != null) {
            room.status = room.isRecord == 1 ? RoomVod : RoomWait;
            changed(room, LiveStatusChanged);
        }
        return ok();
    }

    Map<String, Object> checkWatermark(Map<String, Object> p, User user) {
        Room room = ownRoom(p, user);
        if (room == null)
            return reply(DataNotFound, "直播间不存在");
        Map<String, Object> r = ok();
        synchronized (room.watermarks) {
            r.put("watermarks", new ArrayList<Map<String, Object>>(room.watermarks));
        }
        return r;
    }

    Map<String, Object> playAddress(Map<String, Object> p) {
        Room room = rooms.get(num(p, "roomID"));
        if (room == null)
            return reply(DataNotFound, "直播间不存在");
        long liveID = num(p, "liveID");
        if (num(p, "playType") == 0) { // Const.PlayType.Live: the room's current live
            liveID = 0;
            for (Live live : lives.values())
                if (live.roomID == room.roomID && live.liveStatus != TaskEnd)
                    liveID = Math.max(liveID, live.liveID);
        }
        room.playNum++;
        changed(room, PlayCountChanged);
        Map<String, Object> r = ok();
        // The rtmp and rtsp addresses both point to the TCP ingest port, which speaks neither
        // protocol, only its PLAY line. The hls address serves the kept FLV bytes over HTTP rather
        // than an HLS playlist.
        r.put("rtmp", "rtmp://" + host + ":" + ingestPort() + "/live/" + liveID);
        r.put("hls", "http://" + host + ":" + httpPort() + "/record/" + liveID + ".flv");
        r.put("rtsp", "rtsp://" + host + ":" + ingestPort() + "/live/" + liveID);
        return r;
    }

    // ---------- comments

    Map<String, Object> createDiscuss(Map<String, Object> p, User user) {
        Room room = rooms.get(num(p, "roomID"));
        if (room == null)
            return reply(DataNotFound, "直播间不存在");
        Comment c = new Comment();
        c.discussID = ids.incrementAndGet();
        c.roomID = room.roomID;
        c.discussContent = str(p, "discussContent");
        c.discussTeminalUserName = user.userName == null || user.userName.isEmpty() ? user.userCode : user.userName;
        c.createDatetime = now("yyyy-MM-dd HH:mm:ss");
        comments.put(c.discussID, c);
        changed(room, NewComment);
        return ok();
    }

    Map<String, Object> deleteDiscuss(Map<String, Object> p, User user) {
        Comment c = comments.get(num(p, "discussID"));
        Room room = c == null ? null : rooms.get(c.roomID);
        if (c == null || room == null || !room.owner.equals(user.userCode))
            return reply(DataNotFound, "评论不存在");
        comments.remove(c.discussID);
        return ok();
    }

    Map<String, Object> listLiveRoomDiscuss(Map<String, Object> p) {
        long roomID = num(p, "roomID");
        List<Comment> list = new ArrayList<Comment>();
        for (Comment c : comments.values())
            if (c.roomID == roomID)
                list.add(c);
        Collections.sort(list, (a, b) -> Long.compare(b.discussID, a.discussID));
        int pageNum = (int) Math.max(1, num(p, "pagenum"));
        long pageSize = Math.max(1, num(p, "pagesize"));
        long from = Math.min(list.size(), (pageNum - 1) * pageSize);
        long to = Math.min(list.size(), from + pageSize);
        Map<String, Object> r = ok();
        r.put("datatotal", list.size());
        r.put("liveRoomDiscuss", list.subList((int) from, (int) to));
        return r;
    }

    // ---------- TCP ingest

    void acceptIngest() {
        while (!ingest.isClosed()) {
            try {
                final Socket socket = ingest.accept();
                Thread t = new Thread(() -> serveIngest(socket), "ingest-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    void serveIngest(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            StringBuilder line = new StringBuilder();
            for (int c; (c = in.read()) >= 0 && c != '\n'; )
                line.append((char) c);
            String[] words = line.toString().trim().split(" ", 2);
            String path = words.length > 1 ? words[1] : "/";
            if (words[0].equals("PLAY")) {
                ByteArrayOutputStream stream = streams.get(path);
                if (stream == null)
                    return;
                synchronized (stream) {
                    s.getOutputStream().write(stream.toByteArray());
                    if (!followers.containsKey(path))
                        return;
                    followers.get(path).add(s);
                }
                while (in.read() >= 0) ; // a live still published is followed until it ends or the viewer leaves
                return;
            }
            AtomicLong count = ingestBytes.computeIfAbsent(path, k -> new AtomicLong());
            ByteArrayOutputStream keep = streams.computeIfAbsent(path, k -> new ByteArrayOutputStream());
            List<Socket> viewers = new ArrayList<Socket>();
            synchronized (keep) {
                followers.put(path, viewers);
            }
            byte[] buf = new byte[64 * 1024];
            try {
                for (int n; (n = in.read(buf)) > 0; ) {
                    count.addAndGet(n);
                    synchronized (keep) {
                        // Each path keeps only about its first 4 MiB, up to one more 64 KiB read
                        // past that. A later PLAY or /record/ request for a longer live therefore
                        // gets only its start, while followers still receive every byte.
                        if (keep.size() < 4 * 1024 * 1024)
                            keep.write(buf, 0, n);
                        for (Iterator<Socket> it = viewers.iterator(); it.hasNext(); )
                            try {
                                it.next().getOutputStream().write(buf, 0, n);
                            } catch (IOException e) {
                                it.remove();
                            }
                    }
                }
            } finally {
                synchronized (keep) {
                    followers.remove(path, viewers);
                    for (Socket viewer : viewers)
                        viewer.close();
                }
            }
            System.out.println("backend: ingest " + path + " received " + count.get() + " bytes");
        } catch (IOException e) {
            System.out.println("backend: ingest " + e.getMessage());
        }
    }
}
