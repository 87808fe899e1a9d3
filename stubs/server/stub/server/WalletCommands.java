// Stand-in for the app's backend server (written from the app's callers): wallet, statistics, Alipay cards, withdrawals, fund details.
package stub.server;

import static stub.server.StubServer.fail;
import static stub.server.StubServer.map;
import static stub.server.StubServer.ok;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import stub.server.State.Card;
import stub.server.State.Entry;
import stub.server.State.Order;
import stub.server.State.User;
import stub.server.State.Withdraw;
import stub.server.StubServer.Cmd;
import stub.server.StubServer.Reply;
import stub.server.StubServer.Req;

/** Wallet commands. */
final class WalletCommands {
    private WalletCommands() {}

    static void register(Map<String, Cmd> m) {
        m.put("MonthStatistic", WalletCommands::monthStatistic);
        m.put("GetMemberInfo", r -> {
            User u = r.user();
            return ok(map("balance", u.balance, "experience", u.experience, "nick", u.nick));
        });
        m.put("GetCard_list", r -> {
            User u = r.user();
            List<Object> out = new ArrayList<>();
            for (Card c : r.st.cards) if (c.owner.equals(u.account) && c.type == r.i("type", 2)) out.add(map("card", c.card, "name", c.name));
            return ok(out);
        });
        m.put("SetAliPayAccountSMSSend", r -> sms(r, "alipay:"));
        m.put("AddCard", WalletCommands::addCard);
        m.put("Delcard", r -> {
            User u = r.user();
            if (!r.st.cards.removeIf(c -> c.owner.equals(u.account) && c.card.equals(r.s("card")))) throw fail("未找到该支付宝账号");
            return ok("已成功解除绑定", null);
        });
        m.put("WithdrawSMSSend", r -> sms(r, "withdraw:"));
        m.put("ExtractApply", WalletCommands::withdraw);
        m.put("ExtractList", r -> {
            User u = r.user();
            List<Withdraw> list = new ArrayList<>();
            for (Withdraw w : r.st.withdraws) if (w.owner.equals(u.account) && (!r.has("type") || w.type == r.i("type", 0))) list.add(w);
            list.sort(Comparator.comparing((Withdraw w) -> w.dtt).reversed());
            List<Object> rows = new ArrayList<>();
            for (Withdraw w : list) rows.add(map("dtt", w.dtt, "type", w.type, "amount", w.amount));
            return ok(StubServer.page(rows, r));
        });
        m.put("IncomeStatistic", WalletCommands::incomeStatistic);
        m.put("FundDetails", WalletCommands::fundDetails);
    }

    static LocalDate day(String dtt) { return LocalDate.parse(dtt.substring(0, 10)); }
    static boolean income(Entry e) { return "commission".equals(e.kind) || "reward".equals(e.kind); }

    /** From the orders the user earns on (own and team): this month, last month's settled income, today; plus the asked month's booked income. */
    static Reply monthStatistic(Req r) {
        User u = r.user();
        LocalDate today = LocalDate.now();
        YearMonth now = YearMonth.now();
        YearMonth asked = r.s("year").isEmpty() || r.s("month").isEmpty() ? now : YearMonth.of(r.i("year", now.getYear()), r.i("month", now.getMonthValue()));
        double month = 0, last = 0, todayEst = 0, booked = 0;
        int todayCount = 0;
        for (Order o : r.st.orders) {
            Double e = o.earn.get(u.account);
            if (e == null || o.state == 3) continue;
            LocalDate d = day(o.dtt);
            if (YearMonth.from(d).equals(now)) month += e;
            if (YearMonth.from(d).equals(now.minusMonths(1)) && o.state == 2) last += e;
            if (d.equals(today)) { todayEst += e; todayCount++; }
        }
        for (Entry e : r.st.ledger) if (e.owner.equals(u.account) && income(e) && YearMonth.from(day(e.dtt)).equals(asked)) booked += e.value;
        return ok(map("thisMonthEstimate", State.money(month), "lastMonthIncome", State.money(last), "todayEstimate", State.money(todayEst),
                "todayOrderCount", todayCount, "monthIncome", State.money(booked)));
    }

    /** Sends a code to the user's bound phone for the purpose (Alipay binding or withdrawal). */
    static Reply sms(Req r, String purpose) {
        User u = r.user();
        if (!AccountCommands.mobile(u.phone)) throw fail("请先绑定手机号码");
        r.st.sms(purpose + u.account, u.phone, null);
        return ok("短信已发送成功", null);
    }

    static Reply addCard(Req r) {
        User u = r.user();
        String name = r.s("name"), card = r.s("card");
        if (!name.matches("[\\u4e00-\\u9fa5·]{2,9}")) throw fail("请输入真实姓名");
        if (!AccountCommands.mobile(card) && !card.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+")) throw fail("请输入支付宝账户");
        int type = r.i("type", 2);
        for (Card c : r.st.cards) if (c.owner.equals(u.account) && c.type == type) throw fail("已绑定支付宝账号，请先解除绑定");
        if (r.st.useCode("alipay:" + u.account, r.s("code")) == null) throw fail("验证码错误或已过期");
        Card c = new Card();
        c.owner = u.account; c.name = name; c.card = card; c.type = type;
        r.st.cards.add(c);
        return ok("成功绑定支付宝", null);
    }

    /** Checks the card, the amount, the balance and the code; then deducts and records the request (状态 0 申请中). */
    static Reply withdraw(Req r) {
        User u = r.user();
        String card = r.s("card"), amountText = r.s("amount");
        if (r.st.cards.stream().noneMatch(c -> c.owner.equals(u.account) && c.card.equals(card))) throw fail("提现账号不存在，请先绑定支付宝");
        if (!amountText.matches("\\d+(\\.\\d{1,2})?")) throw fail("请输入正确的提现金额");
        double amount = Double.parseDouble(amountText), min = State.num(r.st.settings.get("minWithdraw"));
        if (amount <= 0) throw fail("提现金额必须大于零");
        if (amount < min) throw fail("单次提现金额不能小于" + min + "元");
        if (amount > u.balance) throw fail("提现金额不能大于余额：" + u.balance);
        if (r.st.useCode("withdraw:" + u.account, r.s("code")) == null) throw fail("验证码错误或已过期");
        u.balance = State.money(u.balance - amount);
        Withdraw w = new Withdraw();
        w.owner = u.account; w.card = card; w.amount = amount; w.type = 0; w.dtt = State.now();
        r.st.withdraws.add(w);
        r.st.entry(u.account, "提现申请（" + card + "）", -amount, w.dtt, "withdraw");
        return ok("提现申请成功", null);
    }

    /** Booked income (commissions and rewards) by year and month, newest first, for the last `years` years. */
    static Reply incomeStatistic(Req r) {
        User u = r.user();
        int from = LocalDate.now().getYear() - Math.max(1, r.i("years", 10)) + 1;
        TreeMap<Integer, TreeMap<Integer, Double>> sums = new TreeMap<>();
        for (Entry e : r.st.ledger) {
            if (!e.owner.equals(u.account) || !income(e)) continue;
            LocalDate d = day(e.dtt);
            if (d.getYear() >= from) sums.computeIfAbsent(d.getYear(), y -> new TreeMap<>()).merge(d.getMonthValue(), e.value, Double::sum);
        }
        List<Object> out = new ArrayList<>();
        for (Map.Entry<Integer, TreeMap<Integer, Double>> y : sums.descendingMap().entrySet()) {
            List<Object> months = new ArrayList<>();
            double total = 0;
            for (Map.Entry<Integer, Double> mo : y.getValue().descendingMap().entrySet()) {
                months.add(map("MonthNum", mo.getKey(), "MonTotal", State.money(mo.getValue())));
                total += mo.getValue();
            }
            out.add(map("YearNum", y.getKey(), "YearTotal", State.money(total), "MonthStatistic", months));
        }
        return ok(out);
    }

    /** Ledger rows of one month, newest first; type "1" incomings only, "2" outgoings only, "" all. */
    static Reply fundDetails(Req r) {
        User u = r.user();
        YearMonth now = YearMonth.now();
        YearMonth ym = YearMonth.of(r.i("year", now.getYear()), r.i("month", now.getMonthValue()));
        String type = r.s("type");
        List<Entry> list = new ArrayList<>();
        for (Entry e : r.st.ledger)
            if (e.owner.equals(u.account) && YearMonth.from(day(e.dtt)).equals(ym)
                    && !("1".equals(type) && e.value < 0) && !("2".equals(type) && e.value > 0)) list.add(e);
        list.sort(Comparator.comparing((Entry e) -> e.dtt).reversed());
        List<Object> rows = new ArrayList<>();
        for (Entry e : list) rows.add(map("remark", e.remark, "value", String.format("%+.2f", e.value), "dtt", e.dtt));
        return ok(map("DataList", StubServer.page(rows, r)));
    }
}
