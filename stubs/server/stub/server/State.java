// Stand-in for the app's backend server (written from the app's callers): the in-memory state, seeded from seed.json.
package stub.server;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Everything the server knows. Public so tests can look at it; lock on this object when reading from another thread. */
public final class State {
    public static final DateTimeFormatter DTT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    public static final List<String> ROLES = List.of("User_Common", "User_Agent", "User_Partner");

    // seeded (see seed.json)
    public Map<String, Object> settings;
    public List<Grade> grades;
    public List<Fee> fees;
    public List<User> users;
    public List<Pack> packs;
    public List<Item> coupons;
    public List<Config> home;
    public List<Config> mine;
    public List<Order> orders;
    public List<Message> messages;
    public List<Card> cards;
    public List<Entry> ledger;
    public List<Withdraw> withdraws;
    public List<Collect> collects;

    // made at run time
    public final Map<String, User> sessions = new HashMap<>();            // token -> user
    public final List<UpgradeOrder> upgrades = new ArrayList<>();
    public final List<Map<String, Object>> feedback = new ArrayList<>();
    public final Map<String, byte[]> files = new HashMap<>();             // uploaded avatars by path
    public final Map<String, String> tpwds = new HashMap<>();             // item id or url -> token
    final Map<String, Pending> pending = new HashMap<>();                // purpose:key -> code
    final Map<String, String> lastSms = new HashMap<>();                 // phone -> last code sent
    final Map<String, String> captchas = new HashMap<>();                // key -> text
    final Map<String, Integer> failures = new HashMap<>();               // account -> failed logins
    String lastCaptcha;
    private int serial = 1000;
    private static final SecureRandom RANDOM = new SecureRandom();

    public static final class User {
        public String account, password = "", nick, phone = "", number, invitation = "", plan = "A", role = "User_Common";
        public String wechatCode, openid = "", unionid = "", avatar = "", joined;
        public int sex;
        public double experience, balance;
        public List<String> paid = new ArrayList<>();
    }
    public static final class Item {
        public String coupon, id, name, origin, shop, type, couponurl, detailurl, pictureurl, coupontoken = "";
        public String validstart, validend, commissionrate = "0", shelfdtt, couponId, seller, shareurl = "", extra, pack = "";
        public double price, amount, discount;
        public int sales, hits;
        public boolean alimama;
        public List<String> channels = new ArrayList<>(), desc = new ArrayList<>();

        /** The price the app shows (Coupon.getDisplayPrice). */
        public double finalPrice() {
            if ("1".equals(type)) return money(price * discount);
            if ("0".equals(type) || "满减".equals(type) || "优惠".equals(type)) return money(price - amount);
            return price;
        }
    }
    public static final class Pack { public String pack, name, parent = ""; public int layer = 1; }
    public static final class Config { public String name, type, url = "", icon = "", pack = "", remark = "", plans = ""; public int sign; }
    public static final class Grade { public String name, remark; public double value; }
    public static final class Fee { public String name, remark, from = "", to, plans; public double value; }
    public static final class Order {
        public String ordernum, owner = "", dtt, origin;
        public int state;                       // 1 待结算, 2 已结算, 3 无效
        public List<OrderItem> items = new ArrayList<>();
        public double payamount;
        public Map<String, Double> earn = new LinkedHashMap<>();   // account -> commission (owner and uplines)
    }
    public static final class OrderItem { public String coupon; public int quantity = 1; }
    public static final class Message { public String gid, owner, type, title, content, dtt; public boolean read; }
    public static final class Card { public String owner, name, card; public int type = 2; }
    public static final class Entry { public String owner, remark, dtt, kind; public double value; }
    public static final class Withdraw { public String owner, dtt, card; public double amount; public int type; }
    public static final class Collect { public String rid, owner, coupon, dtt; public int type; public Map<String, Object> data; }
    public static final class UpgradeOrder { public String orderNo, owner, fee, dtt; public double amount; public boolean paid, applied; }
    static final class Pending { String code, phone; long until; Map<String, String> data = new HashMap<>(); }

    /** Reads seed.json from the class path, else from the file next to the sources (or -Dstub.seed). */
    public static State load() {
        try (Reader in = open()) {
            State s = new Gson().fromJson(in, State.class);
            s.init();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("seed.json: " + e, e);
        }
    }

    private static Reader open() throws IOException {
        InputStream res = State.class.getResourceAsStream("/stub/server/seed.json");
        if (res != null) return new InputStreamReader(res, StandardCharsets.UTF_8);
        for (String p : new String[]{System.getProperty("stub.seed", ""), "stubs/server/stub/server/seed.json", "stub/server/seed.json"}) {
            Path f = Paths.get(p);
            if (!p.isEmpty() && Files.isRegularFile(f)) return Files.newBufferedReader(f, StandardCharsets.UTF_8);
        }
        throw new IOException("not found on the class path nor under " + Paths.get("").toAbsolutePath());
    }

    private void init() {
        for (User u : users) {
            u.joined = date(u.joined);
            if (u.wechatCode == null) continue;
            Map<String, Object> w = wechat(u.wechatCode);
            u.openid = (String) w.get("OpenId");
            u.unionid = (String) w.get("Unionid");
        }
        for (Item c : coupons) { c.validstart = date(c.validstart); c.validend = date(c.validend); c.shelfdtt = date(c.shelfdtt); }
        for (Message m : messages) m.dtt = date(m.dtt);
        for (Entry e : ledger) e.dtt = date(e.dtt);
        for (Collect c : collects) { c.dtt = date(c.dtt); c.rid = nextId("R"); }
        for (Order o : orders) { o.dtt = date(o.dtt); price(o); }
        for (Order o : orders) if (o.state == 2) settle(o);
        for (Withdraw w : withdraws) {
            w.dtt = date(w.dtt);
            entry(w.owner, "提现申请（" + w.card + "）", -w.amount, w.dtt, "withdraw");
            if (w.type == -1) entry(w.owner, "提现驳回退回", w.amount, w.dtt, "refund");
        }
    }

    // ---- lookups ----
    public User user(String accountOrPhone) {
        if (accountOrPhone == null || accountOrPhone.isEmpty()) return null;
        for (User u : users) if (accountOrPhone.equals(u.account)) return u;
        for (User u : users) if (accountOrPhone.equals(u.phone)) return u;
        return null;
    }
    public User byNumber(String number) {
        for (User u : users) if (number != null && !number.isEmpty() && number.equals(u.number)) return u;
        return null;
    }
    public Item item(String couponOrItemId) {
        for (Item c : coupons) if (couponOrItemId != null && (couponOrItemId.equals(c.coupon) || couponOrItemId.equals(c.id))) return c;
        return null;
    }
    public Grade grade(String role) {
        for (Grade g : grades) if (g.name.equals(role)) return g;
        return grades.get(0);
    }
    public int maxGrade() { return (int) num(settings.get("maxgrade")); }
    public User referrer(User u) { return byNumber(u.invitation); }
    public List<User> children(User u) {
        List<User> out = new ArrayList<>();
        for (User c : users) if (u.number.equals(c.invitation)) out.add(c);
        return out;
    }
    /** Team members level by level: level 1 = direct invitees, up to maxgrade. */
    public Map<User, Integer> team(User u) {
        Map<User, Integer> out = new LinkedHashMap<>();
        List<User> level = List.of(u);
        for (int g = 1; g <= maxGrade(); g++) {
            List<User> next = new ArrayList<>();
            for (User p : level) for (User c : children(p)) if (c != u && !out.containsKey(c)) { out.put(c, g); next.add(c); }
            level = next;
        }
        return out;
    }
    public int buyCount(User u) {
        int n = 0;
        for (Order o : orders) if (u.account.equals(o.owner) && o.state != 3) n++;
        return n;
    }
    /** Commission rate (percent) for a role at a team level (0 = own purchase). */
    @SuppressWarnings("unchecked")
    public double rate(String role, int level) {
        List<Object> r = ((Map<String, List<Object>>) settings.get("commissionRates")).get(role);
        return r == null || level >= r.size() ? 0 : num(r.get(level));
    }

    // ---- derived order data ----
    /** Fills payamount and who earns what: the owner at level 0, the referrers above at levels 1..maxgrade. */
    void price(Order o) {
        double pay = 0, base = 0;
        for (OrderItem i : o.items) {
            Item c = item(i.coupon);
            if (c == null) continue;
            pay += c.finalPrice() * i.quantity;
            base += c.finalPrice() * i.quantity * num(c.commissionrate) / 100;
        }
        o.payamount = money(pay);
        o.earn.clear();
        User u = user(o.owner);
        for (int level = 0; u != null && level <= maxGrade(); level++, u = referrer(u)) {
            double e = money(base * rate(u.role, level) / 100);
            if (e > 0) o.earn.put(u.account, e);
        }
    }
    void settle(Order o) {
        for (Map.Entry<String, Double> e : o.earn.entrySet())
            entry(e.getKey(), (e.getKey().equals(o.owner) ? "自购订单佣金 " : "团队订单佣金 ") + o.ordernum, e.getValue(), o.dtt, "commission");
    }
    void entry(String owner, String remark, double value, String dtt, String kind) {
        Entry e = new Entry();
        e.owner = owner; e.remark = remark; e.value = money(value); e.dtt = dtt; e.kind = kind;
        ledger.add(e);
    }

    // ---- codes and tokens ----
    String nextId(String prefix) { return prefix + (++serial); }
    static String token() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
    static String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(RANDOM.nextInt(10));
        return sb.toString();
    }
    /** Sends (prints) a fresh 6-digit code to the phone and keeps it under the purpose key for 10 minutes. */
    Pending sms(String key, String phone, Map<String, String> data) {
        Pending p = pending.containsKey(key) ? pending.get(key) : new Pending();
        if (data != null) p.data.putAll(data);
        p.phone = phone;
        p.code = digits(6);
        p.until = System.currentTimeMillis() + 600_000;
        pending.put(key, p);
        lastSms.put(phone, p.code);
        System.out.println("[stub-server] SMS to " + phone + ": 验证码 " + p.code + " (" + key + ")");
        return p;
    }
    /** The pending entry when the code matches (and consumes it), else null. */
    Pending useCode(String key, String code) {
        Pending p = pending.get(key);
        if (p == null || System.currentTimeMillis() > p.until || !p.code.equals(code)) return null;
        pending.remove(key);
        return p;
    }

    /** The WeChat profile of the sign-in code: everything derived from the code, the same every time. */
    static Map<String, Object> wechat(String code) {
        // In this stub the profile comes from a hash of the code alone, with no call to WeChat's
        // service. So any code, even one WeChat never issued, yields a profile, and the same code
        // always yields the same profile.
        String h = sha256(code);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("OpenId", "o" + h.substring(0, 27));
        m.put("NickName", "微信用户" + h.substring(28, 32).toUpperCase());
        m.put("HeadImgUrl", "img/wx_" + h.substring(28, 36) + ".png");
        m.put("Sex", (Character.digit(h.charAt(40), 16) & 1) == 0 ? 1 : 2);   // WeChat: 1 male, 2 female
        m.put("Unionid", "u" + h.substring(36, 63));
        return m;
    }
    static String sha256(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- small helpers ----
    static double money(double v) { return Math.round(v * 100) / 100.0; }
    static double num(Object o) {
        if (o instanceof Number) return ((Number) o).doubleValue();
        try { return Double.parseDouble(String.valueOf(o)); } catch (NumberFormatException e) { return 0; }
    }
    static String now() { return LocalDateTime.now().format(DTT); }

    private static final Pattern REL = Pattern.compile("([+-])(\\d+)d(?: (\\d\\d:\\d\\d:\\d\\d))?");
    /** Seed dates: absolute text, or relative to today: "-3d 10:20:00" (date and time) or "+20d" (date only). */
    static String date(String spec) {
        if (spec == null) return now();
        Matcher m = REL.matcher(spec.trim());
        if (!m.matches()) return spec;
        LocalDate d = LocalDate.now().plusDays(("-".equals(m.group(1)) ? -1 : 1) * Long.parseLong(m.group(2)));
        return m.group(3) == null ? d.toString() : d + " " + m.group(3);
    }
}
