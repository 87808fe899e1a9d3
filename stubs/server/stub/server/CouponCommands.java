// Stand-in for the app's backend server (written from the app's callers): config and menus, coupons, search, collects, tokens, orders.
package stub.server;

import static stub.server.StubServer.fail;
import static stub.server.StubServer.map;
import static stub.server.StubServer.ok;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stub.server.State.Collect;
import stub.server.State.Config;
import stub.server.State.Item;
import stub.server.State.Order;
import stub.server.State.User;
import stub.server.StubServer.Cmd;
import stub.server.StubServer.Reply;
import stub.server.StubServer.Req;

/** Config, catalogue, collect and order commands. */
final class CouponCommands {
    private CouponCommands() {}

    static final String[] COUPON_KEYS = {"name", "origin", "sales", "type", "shop", "price", "amount", "discount", "couponurl", "pictureurl", "id",
            "detailurl", "coupontoken", "validstart", "validend", "commissionrate", "shelfdtt", "couponId", "seller", "shareurl", "extra"};

    static void register(Map<String, Cmd> m) {
        m.put("GetSysCfgListApp", r -> {
            List<Object> out = new ArrayList<>();
            for (Config c : r.st.home) out.add(map("value", StubServer.GSON.toJson(appInfo(r, c)), "remark", c.remark));
            return ok(out);
        });
        m.put("GetSysCfgListApp2", r -> {
            String plan = r.user().plan.isEmpty() ? "A" : r.user().plan;
            List<Object> out = new ArrayList<>();
            for (Config c : r.st.mine) if (c.plans.isEmpty() || c.plans.contains(plan)) out.add(map("value", StubServer.GSON.toJson(appInfo(r, c))));
            return ok(out);
        });
        m.put("GetSystemSet", r -> ok(map("maxgrade", r.st.maxGrade())));
        m.put("CouponPackList", r -> {
            List<Object> out = new ArrayList<>();
            for (State.Pack p : r.st.packs)
                if (p.parent.equals(r.s("parent")) && p.layer == r.i("layer", 1)) out.add(map("pack", p.pack, "name", p.name));
            return ok(out);
        });
        m.put("CouponSearch", CouponCommands::search);
        m.put("SearchAlimama", CouponCommands::alimama);
        m.put("SetCollect", CouponCommands::collect);
        m.put("SetCollect2", r -> collect2(r, r.user().account, r.s("type")));
        m.put("SetCollect3", r -> collect2(r, null, "3"));
        m.put("Tpwd", r -> ok(tpwd(r, r.s("couponurl"), r.s("couponurl"))));
        m.put("Tpwd2", r -> ok(map("token", tpwd(r, r.s("id"), r.s("id")))));
        m.put("Tpwd3", r -> ok(map("pwd", tpwd(r, r.s("itemid"), r.s("couponurl")))));
        m.put("CollectList", r -> {
            User u = r.user();
            int type = r.i("type", 2);
            List<Collect> mine = new ArrayList<>();
            for (int i = r.st.collects.size() - 1; i >= 0; i--) {
                Collect c = r.st.collects.get(i);
                if (u.account.equals(c.owner) && c.type == type) mine.add(c);
            }
            mine.sort(Comparator.comparing((Collect c) -> c.dtt).reversed());
            List<Object> rows = new ArrayList<>();
            for (Collect c : mine) rows.add(couponJson(r.srv, c));
            return ok(StubServer.page(rows, r));
        });
        m.put("OrderList", CouponCommands::orders);
        m.put("SeekBackOrder", CouponCommands::seekBack);
    }

    // ---- config ----
    static Map<String, Object> appInfo(Req r, Config c) {
        return map("name", c.name, "type", c.type, "url", "1".equals(c.type) ? r.url(c.url) : c.url, "icon", r.url(c.icon),
                "pack", c.pack, "remark", c.remark, "sign", c.sign);
    }

    // ---- coupons ----
    /** A catalogue item as the app's Coupon bean reads it (image and links on this server). */
    static Map<String, Object> couponJson(StubServer s, Item c) {
        Map<String, Object> m = new LinkedHashMap<>();
        if (c.coupon != null) m.put("coupon", c.coupon);
        Object[] v = {c.name, c.origin, c.sales, c.type, c.shop, c.price, c.amount, c.discount,
                c.couponurl != null ? s.abs(c.couponurl) : s.url() + "coupon/" + c.id, s.abs(c.pictureurl), c.id,
                c.detailurl != null ? s.abs(c.detailurl) : s.url() + "item/" + c.id, c.coupontoken, c.validstart, c.validend,
                c.commissionrate, c.shelfdtt, c.couponId, c.seller, c.shareurl, c.extra == null ? "" : c.extra};
        for (int i = 0; i < COUPON_KEYS.length; i++) m.put(COUPON_KEYS[i], v[i]);
        return m;
    }

    /** A collect record: the catalogue item it points at (or the fields it was sent with), its record id in "coupon". */
    static Map<String, Object> couponJson(StubServer s, Collect c) {
        Item item = s.state.item(c.coupon);
        Map<String, Object> m = item != null ? couponJson(s, item) : new LinkedHashMap<>(c.data);
        m.put("coupon", c.rid);
        return m;
    }

    static int popularity(State st, Item c) {
        int n = c.hits;
        for (Collect x : st.collects) if (c.coupon.equals(x.coupon)) n++;
        return n;
    }

    /** Keyword, channel and pack filters; sort "0" 综合 (catalogue order), "1" price, "3" sales, "4" popularity; sortDirect "0" = high to low. */
    static Reply search(Req r) {
        State st = r.st;
        String kw = r.s("keyword").toLowerCase(Locale.ROOT), channel = r.s("channel"), pack = r.s("pack");
        List<Item> list = new ArrayList<>();
        for (Item c : st.coupons)
            if (!c.alimama && matches(c, kw) && (channel.isEmpty() || c.channels.contains(channel)) && (pack.isEmpty() || pack.equals(c.pack))) list.add(c);
        Map<Item, Integer> pop = new HashMap<>();
        for (Item c : list) pop.put(c, popularity(st, c));
        Comparator<Item> cmp;
        switch (r.s("sort")) {
            case "1": cmp = Comparator.comparingDouble(Item::finalPrice); break;
            case "3": cmp = Comparator.comparingInt(c -> c.sales); break;
            case "4": cmp = Comparator.comparingInt(pop::get); break;
            default: cmp = Comparator.comparingInt(c -> -st.coupons.indexOf(c));
        }
        list.sort("1".equals(r.s("sortDirect")) ? cmp : cmp.reversed());
        List<Object> rows = new ArrayList<>();
        for (Item c : list) rows.add(couponJson(r.srv, c));
        return ok(StubServer.page(rows, r));
    }

    /** Every word of the keyword must be in the title or shop name. */
    static boolean matches(Item c, String kw) {
        for (String w : kw.trim().split("\\s+"))
            if (!w.isEmpty() && !(c.name + " " + c.shop).toLowerCase(Locale.ROOT).contains(w)) return false;
        return true;
    }

    /** The whole item set (catalogue and search-only items) by keyword; a bare array; S=-82 when nothing is left. */
    static Reply alimama(Req r) {
        String kw = r.s("key").toLowerCase(Locale.ROOT);
        int size = Math.max(1, r.i("perPageSize", 10)), page = Math.max(1, r.i("toPage", 1));
        List<Item> hits = new ArrayList<>();
        for (Item c : r.st.coupons) if (matches(c, kw)) hits.add(c);
        if (hits.isEmpty()) throw fail(-82, "没有找到相关的商品");
        if ((page - 1) * size >= hits.size()) throw fail(-82, "已经到底了，没有更多商品");
        List<Object> out = new ArrayList<>();
        for (Item c : hits.subList((page - 1) * size, Math.min(hits.size(), page * size))) {
            Map<String, Object> j = couponJson(r.srv, c);
            j.remove("coupon");
            out.add(j);
        }
        return ok(out);
    }

    // ---- collect records: 2 = click/history, 3 = went to the shop, 4 = share ----
    /** SetCollect: by catalogue coupon id, item id, coupon link or an earlier record id. */
    static Reply collect(Req r) {
        User u = r.user();
        int type = r.i("type", 0);
        if (type < 2 || type > 4) throw fail("记录类型不正确");
        String key = r.s("coupon");
        Item item = r.st.item(key);
        for (Item c : r.st.coupons) if (item == null && !key.isEmpty() && (key.equals(r.srv.abs(c.couponurl)) || key.equals(r.srv.url() + "coupon/" + c.id))) item = c;
        Collect earlier = null;
        for (Collect c : r.st.collects) if (c.rid.equals(key)) earlier = c;
        if (item == null && earlier == null) throw fail("优惠券不存在");
        String coupon = item != null ? item.coupon : earlier.coupon;
        Map<String, Object> data = coupon != null ? null : item != null ? couponJson(r.srv, item) : new LinkedHashMap<>(earlier.data);
        if (data != null) data.remove("coupon");
        add(r.st, u.account, type, coupon, data);
        return ok(null);
    }

    /** SetCollect2 (logged in) and SetCollect3 (anonymous): the coupon fields as sent; type 4 answers the share URL. */
    static Reply collect2(Req r, String owner, String typeText) {
        int type = "2".equals(typeText) || "3".equals(typeText) || "4".equals(typeText) ? Integer.parseInt(typeText) : 0;
        if (type == 0) throw fail("记录类型不正确");
        if (r.s("name").isEmpty() || r.s("id").isEmpty()) throw fail("商品信息不完整");
        Item item = r.st.item(r.s("id"));
        Map<String, Object> data = null;
        if (item == null || item.alimama) {
            data = new LinkedHashMap<>();
            for (String k : COUPON_KEYS) data.put(k, r.s(k));
            data.put("type", r.s("couponType"));
            data.put("sales", r.i("sales", 0));
            for (String k : new String[]{"price", "amount", "discount"}) data.put(k, r.n(k));
        }
        Collect c = add(r.st, owner, type, item != null && !item.alimama ? item.coupon : null, data);
        return type == 4 ? ok(r.srv.url() + "share/" + c.rid) : ok(null);
    }

    static Collect add(State st, String owner, int type, String coupon, Map<String, Object> data) {
        if (type == 2 && owner != null) {    // history keeps the newest click of each item
            String id = coupon != null ? st.item(coupon).id : String.valueOf(data.get("id"));
            st.collects.removeIf(x -> owner.equals(x.owner) && x.type == 2
                    && id.equals(x.coupon != null ? st.item(x.coupon).id : String.valueOf(x.data.get("id"))));
        }
        Collect c = new Collect();
        c.rid = st.nextId("R"); c.owner = owner; c.type = type; c.coupon = coupon; c.data = data; c.dtt = State.now();
        st.collects.add(c);
        return c;
    }

    /** The shop password of an item (or coupon link): the catalogue one, else made once and kept. */
    static String tpwd(Req r, String itemId, String couponUrl) {
        if (itemId.isEmpty() && couponUrl.isEmpty()) throw fail("缺少商品信息，无法生成淘口令");
        Item item = r.st.item(itemId);
        for (Item c : r.st.coupons) if (item == null && !couponUrl.isEmpty() && couponUrl.equals(r.srv.abs(c.couponurl))) item = c;
        if (item == null) for (Item c : r.st.coupons) if (couponUrl.equals(r.srv.url() + "coupon/" + c.id)) item = c;
        if (item != null && !item.coupontoken.isEmpty()) return item.coupontoken;
        String key = item != null ? item.id : itemId.isEmpty() ? couponUrl : itemId;
        String token = r.st.tpwds.computeIfAbsent(key, k -> {
            String h = State.sha256(k), abc = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
            StringBuilder sb = new StringBuilder("￥");
            for (int i = 0; i < 11; i++) sb.append(abc.charAt(Integer.parseInt(h.substring(i * 2, i * 2 + 2), 16) % abc.length()));
            return sb.append("￥").toString();
        });
        if (item != null) item.coupontoken = token;
        return token;
    }

    // ---- orders ----
    static final String[] ORDER_STATE = {"", "待结算", "已结算", "无效"};

    /** Order groups of the user, newest first; origin "TaoBao" covers TaoBao and Tmall orders, "" all. */
    static Reply orders(Req r) {
        User u = r.user();
        String origin = r.s("origin"), state = r.s("orderstate"), kw = r.s("keyword");
        List<Order> list = new ArrayList<>();
        for (Order o : r.st.orders) {
            if (!u.account.equals(o.owner)) continue;
            if (!origin.isEmpty() && !(origin.equals(o.origin) || "TaoBao".equals(origin) && "Tmall".equals(o.origin))) continue;
            if (!state.isEmpty() && !state.equals(String.valueOf(o.state))) continue;
            if (!kw.isEmpty() && !o.ordernum.contains(kw) && o.items.stream().noneMatch(i -> r.st.item(i.coupon).name.contains(kw))) continue;
            list.add(o);
        }
        list.sort(Comparator.comparing((Order o) -> o.dtt).reversed());
        List<Object> rows = new ArrayList<>();
        for (Order o : list) {
            List<Object> items = new ArrayList<>();
            for (State.OrderItem i : o.items) {
                Item c = r.st.item(i.coupon);
                items.add(map("couponname", c.name, "pictureurl", r.url(c.pictureurl), "price", c.finalPrice(), "orderstate", ORDER_STATE[o.state], "quantity", i.quantity));
            }
            rows.add(map("orderdtt", o.dtt, "origin", o.origin, "ordernum", o.ordernum, "payamount", o.payamount, "datalist", items));
        }
        return ok(StubServer.page(rows, r));
    }

    /** Claims an order nobody owns yet. */
    static Reply seekBack(Req r) {
        User u = r.user();
        String num = r.s("orderNum");
        if (!num.matches("\\d+")) throw fail("请输入订单号！");
        for (Order o : r.st.orders) {
            if (!o.ordernum.equals(num)) continue;
            if (u.account.equals(o.owner)) throw fail("该订单已在您的订单列表中");
            if (!o.owner.isEmpty()) throw fail("该订单已被其他用户找回");
            o.owner = u.account;
            r.st.price(o);
            if (o.state == 2) r.st.settle(o);
            return ok("订单找回成功", null);
        }
        throw fail("未找到该订单，请核对订单号");
    }
}
