// Stand-in for the app's backend server (written from the app's callers): HTTP frame, envelope, images, QR, item descriptions.
package stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * The app's backend in one process: POST (or GET) /BaseAPI, /AppApi, /CollectApi, /BackApi with form fields c, t, d,
 * answering {"S","M","D","H"}; plus images, the share QR code and item descriptions. Use {@link #start(int)} in tests.
 */
public final class StubServer {
    static final String COOKIE = "UNICORN_SID";
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    /** The whole in-memory state (users, orders, ...); synchronize on it when reading from a test thread. */
    public final State state;
    private final HttpServer http;
    private final Map<String, Cmd> commands = new HashMap<>();
    /** Closed by {@link #holdReplies()}: every request waits on it, as on a slow network. */
    private volatile CountDownLatch held = new CountDownLatch(0);

    interface Cmd { Reply run(Req r) throws Exception; }

    /** A command's answer. */
    static final class Reply {
        final int s; final String m; final Object d;
        Reply(int s, String m, Object d) { this.s = s; this.m = m; this.d = d; }
    }

    /** An error answer thrown from anywhere inside a command. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int s;
        Fail(int s, String m) { super(m); this.s = s; }
    }

    static Reply ok(Object d) { return new Reply(1, "操作成功", d); }
    static Reply ok(String m, Object d) { return new Reply(1, m, d); }
    static Fail fail(String m) { return new Fail(0, m); }
    static Fail fail(int s, String m) { return new Fail(s, m); }

    /** One request: c, t, the parsed d, the session cookie and the uploaded file. */
    final class Req {
        final State st = state;
        final StubServer srv = StubServer.this;
        String c = "", t = "", cookie;
        JsonObject d = new JsonObject();
        byte[] file;
        String setCookie;

        String s(String k) { String v = opt(k); return v == null ? "" : v.trim(); }
        String opt(String k) {
            JsonElement e = d.get(k);
            return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
        }
        int i(String k, int def) { String v = opt(k); return v == null || v.isEmpty() ? def : (int) State.num(v); }
        double n(String k) { return State.num(opt(k)); }
        boolean has(String k) { return opt(k) != null; }
        /** The session token in use: t if it is a live token, else the cookie's. */
        String token() {
            if (state.sessions.containsKey(t)) return t;
            return cookie != null && state.sessions.containsKey(cookie) ? cookie : null;
        }
        State.User user() {
            String tok = token();
            if (tok == null) throw fail(-81, "登录已过期，请重新登录");
            return state.sessions.get(tok);
        }
        String url(String path) { return StubServer.this.abs(path); }
    }

    private StubServer(int port) throws IOException {
        state = State.load();
        AccountCommands.register(commands);
        CouponCommands.register(commands);
        MemberCommands.register(commands);
        WalletCommands.register(commands);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    /** Starts on 127.0.0.1 (port 0 = any free port). */
    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer(port);
        s.http.start();
        return s;
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("[stub-server] listening on " + s.url() + " (" + s.commands.size() + " commands)");
    }

    /** e.g. "http://127.0.0.1:PORT/" */
    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }

    public void stop() { http.stop(0); }

    // ---- accessors for tests ----
    /** Holds every reply until {@link #releaseReplies()}, as a slow network would. */
    public void holdReplies() { held = new CountDownLatch(1); }
    /** Lets the held replies go. */
    public void releaseReplies() { held.countDown(); }
    /** The last SMS code sent to this phone (any purpose), or null. */
    public String lastSmsCode(String phone) { synchronized (state) { return state.lastSms.get(phone); } }
    /** The text of the last image captcha handed out, or null. */
    public String lastCaptcha() { synchronized (state) { return state.lastCaptcha; } }
    /** A user by account or phone, or null. */
    public State.User user(String accountOrPhone) { synchronized (state) { return state.user(accountOrPhone); } }
    /** The user's avatar as the absolute URL the app gets, or "" when none. */
    public String avatarUrl(String accountOrPhone) { synchronized (state) { State.User u = state.user(accountOrPhone); return u == null ? null : abs(u.avatar); } }
    /** Marks an upgrade order (AlipayAgencyFee) paid, as the payment service would; false if unknown. */
    public boolean markOrderPaid(String orderNo) {
        synchronized (state) {
            for (State.UpgradeOrder o : state.upgrades) if (o.orderNo.equals(orderNo)) { o.paid = true; return true; }
            return false;
        }
    }
    /** Marks the newest upgrade order paid and returns it, or null when there is none. */
    public State.UpgradeOrder markLastUpgradeOrderPaid() {
        synchronized (state) {
            if (state.upgrades.isEmpty()) return null;
            State.UpgradeOrder o = state.upgrades.get(state.upgrades.size() - 1);
            o.paid = true;
            return o;
        }
    }

    /** Absolute URL on this server for a relative path from the data; absolute URLs and "" stay as they are. */
    String abs(String path) {
        if (path == null || path.isEmpty() || path.startsWith("http://") || path.startsWith("https://")) return path == null ? "" : path;
        return url() + (path.startsWith("/") ? path.substring(1) : path);
    }

    // ---- HTTP ----
    private void handle(HttpExchange ex) throws IOException {
        try {
            held.await();
            String path = ex.getRequestURI().getRawPath();
            String name = path.substring(path.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
            if (List.of("baseapi", "appapi", "collectapi", "backapi").contains(name)) api(ex);
            else if (path.startsWith("/img/")) send(ex, 200, "image/png", solidPng(path.substring(5)));
            else if (path.startsWith("/avatar/")) avatar(ex, path.substring(1));
            else if (path.startsWith("/cache/mtop.wdetail.getItemDescx/")) itemDesc(ex);
            else if (path.matches("/(page|coupon|item|share)/.+") || path.equals("/invite")) page(ex, path);
            else send(ex, 404, "text/plain; charset=utf-8", ("没有这个地址: " + path).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex) throws IOException {
        Map<String, String> f = new HashMap<>(query(ex.getRequestURI().getRawQuery()));
        Req r = new Req();
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.toLowerCase(Locale.ROOT).startsWith("multipart/")) r.file = multipart(body, type, f);
        else if (body.length > 0) f.putAll(query(new String(body, StandardCharsets.UTF_8)));
        r.c = f.getOrDefault("c", "");
        r.t = f.getOrDefault("t", "");
        r.cookie = cookie(ex.getRequestHeaders().getFirst("Cookie"));
        if ("ShareQRCode".equals(r.c) && "GET".equals(ex.getRequestMethod())) { shareQr(ex, f.getOrDefault("d", "")); return; }
        Reply reply;
        synchronized (state) {
            try {
                String d = f.get("d");
                if (d != null && !d.isBlank()) r.d = JsonParser.parseString(d).getAsJsonObject();
                Cmd cmd = commands.get(r.c);
                reply = cmd == null ? new Reply(-404, "未知的接口命令：" + r.c, null) : cmd.run(r);
            } catch (Fail e) {
                reply = new Reply(e.s, e.getMessage(), null);
            } catch (Exception e) {
                e.printStackTrace();
                reply = new Reply(0, "参数错误：" + e.getMessage(), null);
            }
        }
        Map<String, Object> env = new LinkedHashMap<>();
        env.put("S", reply.s);
        env.put("M", reply.m);
        env.put("D", reply.d);
        env.put("H", reply.s > 0);
        System.out.println("[stub-server] " + r.c + " t=" + r.t + " d=" + f.get("d") + " -> S=" + reply.s + " " + reply.m);
        if (r.setCookie != null) ex.getResponseHeaders().add("Set-Cookie", r.setCookie);
        send(ex, 200, "application/json; charset=utf-8", GSON.toJson(env).getBytes(StandardCharsets.UTF_8));
    }

    static Map<String, String> query(String q) {
        Map<String, String> m = new HashMap<>();
        if (q == null) return m;
        for (String kv : q.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            m.put(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
        }
        return m;
    }
    static String decode(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    private static String cookie(String header) {
        if (header == null) return null;
        for (String part : header.split(";")) {
            String p = part.trim();
            if (p.startsWith(COOKIE + "=")) return p.substring(COOKIE.length() + 1);
        }
        return null;
    }

    /** Text parts go into the form map; returns the bytes of the (last) file part. */
    private static byte[] multipart(byte[] body, String type, Map<String, String> form) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!bm.find()) return null;
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] file = null;
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int head = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, start);
            if (head < 0 || next < 0) break;
            String headers = new String(body, start, head - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, head + 4, Math.max(head + 4, next - 2));
            Matcher nm = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            String name = nm.find() ? nm.group(1) : "";
            if (headers.contains("filename=")) file = content;
            else form.put(name, new String(content, StandardCharsets.UTF_8));
            pos = next;
        }
        return file;
    }
    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    // ---- images and pages ----
    /** A plain PNG whose colour comes from its name: the same name always gives the same colour. */
    static byte[] solidPng(String name) throws IOException {
        boolean wide = name.startsWith("banner_") || name.startsWith("channel_");
        BufferedImage img = new BufferedImage(wide ? 600 : 200, wide ? 250 : 200, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xffff) / 65535f, 0.45f, 0.9f);
        for (int y = 0; y < img.getHeight(); y++) for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, rgb);
        return png(img);
    }
    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private void avatar(HttpExchange ex, String path) throws IOException {
        byte[] b;
        synchronized (state) { b = state.files.get(path); }
        if (b == null) send(ex, 404, "text/plain", new byte[0]);
        else send(ex, 200, sniff(b), b);
    }
    /** The upload's part type says nothing, so the image type comes from its first bytes. */
    static String sniff(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P') return "image/png";
        if (b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) return "image/jpeg";
        if (b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "image/gif";
        if (b.length > 11 && b[8] == 'W' && b[9] == 'E' && b[10] == 'B') return "image/webp";
        return "application/octet-stream";
    }

    /** GET /AppApi?c=ShareQRCode&t=..&d=<invite code>: a QR code of the user's invite link. */
    private void shareQr(HttpExchange ex, String number) throws IOException {
        boolean known;
        synchronized (state) { known = state.byNumber(number) != null; }
        if (!known) { send(ex, 404, "text/plain; charset=utf-8", "推荐码不存在".getBytes(StandardCharsets.UTF_8)); return; }
        try {
            BitMatrix m = new QRCodeWriter().encode(inviteLink(number), BarcodeFormat.QR_CODE, 300, 300);
            BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < m.getHeight(); y++) for (int x = 0; x < m.getWidth(); x++) img.setRGB(x, y, m.get(x, y) ? 0 : 0xffffff);
            send(ex, 200, "image/png", png(img));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
    String inviteLink(String number) { return url() + "invite?code=" + number; }

    /** The item description the detail screens parse (PageImage.parseList): images if the item has any, else HTML pages. */
    private void itemDesc(HttpExchange ex) throws IOException {
        Matcher m = Pattern.compile("item_num_id:\\s*(\\d+)").matcher(decode(String.valueOf(ex.getRequestURI().getRawQuery())));
        Map<String, Object> out = new LinkedHashMap<>(), data = new LinkedHashMap<>();
        synchronized (state) {
            State.Item c = m.find() ? state.item(m.group(1)) : null;
            if (c == null) {
                out.put("ret", List.of("FAIL_SYS_ITEM_NOT_FOUND::宝贝不存在"));
            } else {
                List<String> images = new ArrayList<>();
                for (String p : c.desc) images.add(abs(p));
                out.put("ret", List.of("SUCCESS::调用成功"));
                data.put("images", images);
                data.put("pages", images.isEmpty()
                        ? List.of("<p>" + c.name + "</p>", "<p>店铺：" + c.shop + "</p><p>月销 " + c.sales + " 件</p>") : List.of());
            }
        }
        out.put("data", data);
        send(ex, 200, "application/json; charset=utf-8", GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
    }

    /** Small HTML pages for the web links, coupon/item links, share links and invite links the data names. */
    private void page(HttpExchange ex, String path) throws IOException {
        String title, text;
        synchronized (state) {
            String key = path.substring(path.lastIndexOf('/') + 1);
            State.Item c = state.item(key);
            if (path.equals("/invite")) {
                String code = query(ex.getRequestURI().getRawQuery()).getOrDefault("code", "");
                State.User u = state.byNumber(code);
                title = "邀请注册"; text = u == null ? "推荐码不存在" : u.nick + " 邀请您注册，推荐码：" + code;
            } else if (path.startsWith("/share/")) {
                State.Collect s = null;
                for (State.Collect x : state.collects) if (x.rid.equals(key)) s = x;
                title = "好券分享"; text = s == null ? "分享已失效" : String.valueOf(CouponCommands.couponJson(this, s).get("name"))
                        + "  淘口令：" + CouponCommands.couponJson(this, s).get("coupontoken");
            } else if (c != null) {
                title = c.name; text = c.shop + "  券后价 ￥" + c.finalPrice();
            } else {
                title = key; text = "页面：" + key;
            }
        }
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1><p>" + text + "</p></body></html>";
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ---- shared reply helpers ----
    /** PageResult {Length, CurrentPage, Count, CountPage, Data} of one page of the whole list. */
    static Map<String, Object> page(List<?> all, int pageSize, int currentPage) {
        int size = pageSize <= 0 ? 10 : pageSize, cur = Math.max(1, currentPage);
        int from = Math.min(all.size(), (cur - 1) * size), to = Math.min(all.size(), from + size);
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("Length", to - from);
        p.put("CurrentPage", cur);
        p.put("Count", all.size());
        p.put("CountPage", (all.size() + size - 1) / size);
        p.put("Data", new ArrayList<>(all.subList(from, to)));
        return p;
    }
    static Map<String, Object> page(List<?> all, Req r) { return page(all, r.i("pageSize", 10), r.i("currentPage", 1)); }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}
