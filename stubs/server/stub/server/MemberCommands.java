// Stand-in for the app's backend server (written from the app's callers): member grades, upgrade fees and orders, team, commissions.
package stub.server;

import static stub.server.StubServer.fail;
import static stub.server.StubServer.map;
import static stub.server.StubServer.ok;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import stub.server.State.Fee;
import stub.server.State.UpgradeOrder;
import stub.server.State.User;
import stub.server.StubServer.Cmd;
import stub.server.StubServer.Reply;
import stub.server.StubServer.Req;

/** Member and team commands, and Commissions. */
final class MemberCommands {
    private MemberCommands() {}

    static void register(Map<String, Cmd> m) {
        m.put("GetRoleRemark", r -> {
            User u = r.user();
            return ok(List.of(map("role", u.role, "remark", r.st.grade(u.role).remark)));
        });
        m.put("GetGradeCode", r -> {
            List<Object> list = new ArrayList<>();
            for (State.Grade g : r.st.grades) list.add(map("name", g.name, "value", g.value, "remark", g.remark));
            return ok(map("gradeDescript", r.st.settings.get("gradeDescript"), "gradeList", list));
        });
        m.put("AgentFeeList", r -> {
            User u = r.user();
            List<Object> out = new ArrayList<>();
            for (Fee f : fees(r.st, u)) out.add(map("name", f.name, "value", f.value, "remark", f.remark, "ispaid", paid(u, f)));
            return ok(out);
        });
        m.put("AlipayAgencyFee", MemberCommands::payOrder);
        m.put("UpdateMember", MemberCommands::update);
        m.put("TeamList_F", MemberCommands::teamList);
        m.put("TeamList_D", MemberCommands::teamList);
        m.put("TeamList_C", MemberCommands::teamList);
        m.put("TeamStatistic_F", r -> {
            List<User> members = team(r);
            int valid = 0;
            for (User x : members) if (r.st.buyCount(x) > 0) valid++;
            return ok(map("count", members.size(), "validcount", valid));
        });
        m.put("Commissions", r -> {
            User u = r.user();
            List<Object> rows = new ArrayList<>();
            rows.add(map("name", "自购佣金（" + r.st.grade(u.role).remark + "）", "value", percent(r.st.rate(u.role, 0))));
            for (int g = 1; g <= r.st.maxGrade(); g++) rows.add(map("name", g + "级好友订单佣金", "value", percent(r.st.rate(u.role, g))));
            return ok(rows);
        });
    }

    static int rank(String role) { return State.ROLES.indexOf(role); }

    /** The upgrade fees of the user's scheme: A/B (and "") the three named upgrades, C/D/F one per level of gradeList[1..]. */
    static List<Fee> fees(State st, User u) {
        String plan = u.plan.isEmpty() ? "A" : u.plan;
        List<Fee> out = new ArrayList<>();
        for (Fee f : st.fees) if (f.plans.contains(plan)) out.add(f);
        return out;
    }

    static boolean paid(User u, Fee f) { return u.paid.contains(f.name) || rank(u.role) >= rank(f.to); }

    /** Records an unpaid upgrade order and answers the payment order string. It stays unpaid until a test marks it paid. */
    static Reply payOrder(Req r) {
        User u = r.user();
        Fee fee = null;
        for (Fee f : fees(r.st, u)) if (f.name.equals(r.s("type"))) fee = f;
        if (fee == null) throw fail("加盟类型不存在");
        if (paid(u, fee)) throw fail("已加盟过该等级");
        if (!fee.from.isEmpty() && !fee.from.equals(u.role)) throw fail("当前等级不能办理该升级");
        UpgradeOrder o = new UpgradeOrder();
        o.orderNo = "UP" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + r.st.nextId("");
        o.owner = u.account; o.fee = fee.name; o.amount = fee.value; o.dtt = State.now();
        r.st.upgrades.add(o);
        String biz = StubServer.GSON.toJson(map("out_trade_no", o.orderNo, "total_amount", String.format("%.2f", o.amount),
                "subject", fee.remark, "product_code", "QUICK_MSECURITY_PAY"));
        String info = "app_id=2021000000000000&biz_content=" + enc(biz) + "&charset=utf-8&method=alipay.trade.app.pay&notify_url="
                + enc(r.srv.url() + "page/notify") + "&sign_type=RSA2&timestamp=" + enc(o.dtt) + "&version=1.0";
        System.out.println("[stub-server] upgrade order " + o.orderNo + " " + fee.name + " ￥" + o.amount + " for " + u.account + " (unpaid)");
        // The sign appended here is a hex SHA-256 digest of the order string, not an RSA2
        // signature (RSA with SHA-256, Base64-encoded) as Alipay's sign_type names, so Alipay
        // would reject this order string.
        return ok(info + "&sign=" + enc(State.sha256(info)));
    }

    /** Applies the user's paid upgrade orders: the new role, and the fee counted as paid. */
    static Reply update(Req r) {
        User u = r.user();
        boolean applied = false, unpaid = false;
        for (UpgradeOrder o : r.st.upgrades) {
            if (!o.owner.equals(u.account) || o.applied) continue;
            if (!o.paid) { unpaid = true; continue; }
            for (Fee f : r.st.fees) if (f.name.equals(o.fee)) {
                if (rank(f.to) > rank(u.role)) u.role = f.to;
                if (!u.paid.contains(f.name)) u.paid.add(f.name);
            }
            o.applied = applied = true;
        }
        if (applied) return ok("升级成功，当前等级：" + r.st.grade(u.role).remark, null);
        throw fail(unpaid ? "订单尚未支付，请完成支付后重试" : "没有待生效的升级订单");
    }

    /** Team members at the grade asked for ("" = every level up to maxgrade), optionally only those with (isvalid 1) or without (0) orders. */
    static List<User> team(Req r) {
        User u = r.user();
        String grade = r.s("grade"), valid = r.s("isvalid");
        List<User> out = new ArrayList<>();
        for (Map.Entry<User, Integer> e : r.st.team(u).entrySet()) {
            if (!grade.isEmpty() && !grade.equals(String.valueOf(e.getValue()))) continue;
            int buys = r.st.buyCount(e.getKey());
            if ("1".equals(valid) && buys == 0 || "0".equals(valid) && buys > 0) continue;
            out.add(e.getKey());
        }
        out.sort(Comparator.comparing((User x) -> x.joined).reversed());
        return out;
    }

    static Reply teamList(Req r) {
        List<Object> rows = new ArrayList<>();
        for (User x : team(r))
            rows.add(map("account", x.account, "nick", x.nick, "photo", r.url(x.avatar), "dtt", x.joined,
                    "buycount", r.st.buyCount(x), "childcount", r.st.children(x).size()));
        return ok(StubServer.page(rows, r));
    }

    static String percent(double v) { return (v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v)) + "%"; }
    static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }
}
