// Stand-in for the app's backend server (written from the app's callers): login, sign-up, SMS codes, profile, messages, feedback.
package stub.server;

import static stub.server.StubServer.fail;
import static stub.server.StubServer.map;
import static stub.server.StubServer.ok;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import stub.server.State.Message;
import stub.server.State.Pending;
import stub.server.State.User;
import stub.server.StubServer.Cmd;
import stub.server.StubServer.Reply;
import stub.server.StubServer.Req;

/** Account commands and the multipart avatar upload. */
final class AccountCommands {
    private AccountCommands() {}

    static void register(Map<String, Cmd> m) {
        m.put("Login2", AccountCommands::login);
        m.put("GetVerifyCode", AccountCommands::captcha);
        m.put("GetWechatUser", r -> {
            if (r.s("code").isEmpty()) throw fail("微信授权失败，请重试");
            Map<String, Object> p = State.wechat(r.s("code"));
            p.put("HeadImgUrl", r.url((String) p.get("HeadImgUrl")));
            return ok(p);
        });
        m.put("OAuthLogin2", AccountCommands::wechatLogin);
        m.put("RegisterSMSSend", AccountCommands::registerSend);
        m.put("RegisterSMSComplete", AccountCommands::registerComplete);
        m.put("RegisterSMSRepeat", r -> resend(r, "register:" + r.s("account"), "注册信息已失效，请重新注册"));
        m.put("OAuthSMSSend", AccountCommands::wechatSend);
        m.put("OAuthSMSComplete", AccountCommands::wechatComplete);
        m.put("OAuthRegisterSMSRepeat", r -> resend(r, "wechat:" + r.s("openid"), "绑定信息已失效，请重新授权"));
        m.put("SetPasswordSMSSend", r -> {
            User u = r.st.user(r.s("account"));
            if (u == null) throw fail("该账号未注册");
            if (u.phone.isEmpty()) throw fail("该账号未绑定手机号码");
            r.st.sms("password:" + u.account, u.phone, null);
            return ok("验证码已发送", null);
        });
        m.put("SetPasswordSMSComplete", AccountCommands::passwordComplete);
        m.put("SetPhoneSMSSend", AccountCommands::phoneSend);
        m.put("SetPhoneSMSComplete", AccountCommands::phoneComplete);
        m.put("SetMemberInfo", AccountCommands::memberInfo);
        m.put("SetInvitation", AccountCommands::invitation);
        m.put("SessionLogOut", r -> {
            String tok = r.token();
            if (tok == null) throw fail(-81, "登录已过期，请重新登录");
            r.st.sessions.remove(tok);
            r.setCookie = StubServer.COOKIE + "=; Path=/; Max-Age=0";
            return ok("已退出登录", null);
        });
        m.put("IssuePush", r -> {
            String content = r.s("content");
            if (content.length() < 6 || content.length() > 200) throw fail("内容长度：6~200字");
            r.st.feedback.add(map("type", r.i("type", 0), "content", content, "account", r.s("account"), "dtt", State.now()));
            return ok("感谢您提交的宝贵意见", null);
        });
        m.put("MessageGetList", AccountCommands::messages);
        m.put("MessageGetContent", r -> {
            User u = r.user();
            for (Message x : r.st.messages)
                if (x.owner.equals(u.account) && x.gid.equals(r.s("gid"))) { x.read = true; return ok(message(x, 0, null)); }
            throw fail("消息不存在或已删除");
        });
        m.put("MessageNotReadCount", r -> {
            User u = r.user();
            int n = 0;
            for (Message x : r.st.messages) if (x.owner.equals(u.account) && !x.read) n++;
            return ok(n);
        });
        m.put("GetSession", r -> {
            User u = r.user();
            r.setCookie = StubServer.COOKIE + "=" + r.token() + "; Path=/; HttpOnly"; // the session cookie again, e.g. after an app restart
            return ok(map("Account", u.account, "Number", u.number, "Nick", u.nick, "Sex", u.sex, "Phone", u.phone,
                    "Amount", u.balance, "Experience", u.experience, "Invitation", u.invitation, "PlanSelect", u.plan));
        });
        m.put("GetMemberPhoto2", r -> ok(r.url(r.user().avatar)));
    }

    // ---- login ----
    /** Password login. After a wrong password (S=-1) the account needs the image captcha: missing or wrong gives S=-2. */
    static Reply login(Req r) {
        State st = r.st;
        String account = r.s("account"), password = r.s("password");
        if (account.isEmpty() || password.isEmpty()) throw fail("请输入账号和密码");
        User u = st.user(account);
        if (u == null) throw fail("该账号未注册");
        int failed = st.failures.getOrDefault(u.account, 0);
        if (failed > 0) {
            String answer = st.captchas.remove(r.s("verifyKey"));
            if (answer == null || !answer.equalsIgnoreCase(r.s("code"))) throw fail(-2, "图片验证码错误，请重新输入");
        }
        if (u.password.isEmpty() || !u.password.equals(password)) {
            st.failures.put(u.account, failed + 1);
            throw fail(-1, "账号或密码错误，请输入图片验证码后重试");
        }
        st.failures.remove(u.account);
        return session(r, u);
    }

    /** Opens a session: D = the new token, also set as the session cookie. */
    static Reply session(Req r, User u) {
        String tok = State.token();
        r.st.sessions.put(tok, u);
        r.setCookie = StubServer.COOKIE + "=" + tok + "; Path=/; HttpOnly";
        System.out.println("[stub-server] session for " + u.account + ": " + tok);
        return ok("登录成功", tok);
    }

    static Reply captcha(Req r) throws IOException {
        String key = State.token(), text = State.digits(4);
        r.st.captchas.put(key, text);
        r.st.lastCaptcha = text;
        System.out.println("[stub-server] image captcha " + key + ": " + text);
        return ok(map("key", key, "value", Base64.getEncoder().encodeToString(captchaPng(text))));
    }

    /** The digits drawn as seven-segment figures (no fonts needed), with a little noise. */
    static byte[] captchaPng(String text) throws IOException {
        int[] segs = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
        BufferedImage img = new BufferedImage(120, 44, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Random rnd = new Random(text.hashCode());
        g.setColor(new Color(0xF2F2F2));
        g.fillRect(0, 0, 120, 44);
        for (int i = 0; i < 60; i++) { g.setColor(new Color(rnd.nextInt(0xFFFFFF))); g.fillRect(rnd.nextInt(120), rnd.nextInt(44), 2, 2); }
        g.setColor(new Color(0x30406A));
        for (int i = 0; i < text.length(); i++) {
            int s = segs[text.charAt(i) - '0'], x = 12 + i * 26, y = 7, w = 16, h = 30, t = 3;
            int[][] rects = {{x, y, w, t}, {x + w - t, y, t, h / 2}, {x + w - t, y + h / 2, t, h / 2}, {x, y + h - t, w, t},
                    {x, y + h / 2, t, h / 2}, {x, y, t, h / 2}, {x, y + h / 2 - 1, w, t}};
            for (int b = 0; b < 7; b++) if ((s >> b & 1) == 1) g.fillRect(rects[b][0], rects[b][1], rects[b][2], rects[b][3]);
        }
        g.dispose();
        return StubServer.png(img);
    }

    /** WeChat login; a WeChat not yet bound to an account fails, and the app opens the phone binding. */
    static Reply wechatLogin(Req r) {
        State st = r.st;
        String openid = r.s("openid"), unionid = r.s("unionid");
        if (openid.isEmpty() && unionid.isEmpty()) throw fail("微信授权信息无效，请重新授权");
        User u = byWechat(st, openid, unionid);
        if (u == null) throw fail("该微信尚未绑定手机号码，请先绑定");
        return session(r, u);
    }

    static User byWechat(State st, String openid, String unionid) {
        for (User u : st.users) if (!openid.isEmpty() && openid.equals(u.openid)) return u;
        for (User u : st.users) if (!unionid.isEmpty() && unionid.equals(u.unionid)) return u;
        return null;
    }

    // ---- sign-up ----
    static Reply registerSend(Req r) {
        State st = r.st;
        String phone = r.s("account"), password = r.s("password");
        if (!mobile(phone)) throw fail("手机号码不正确");
        if (password.length() < 6 || password.length() > 12) throw fail("请输入6位至12位长度的密码");
        if (st.user(phone) != null) throw fail("该手机号码已注册，请直接登录");
        referrerOrFail(st, r.s("invitation"));
        st.sms("register:" + phone, phone, Map.of("password", password, "invitation", r.s("invitation")));
        return ok("验证码已发送", null);
    }

    static Reply registerComplete(Req r) {
        State st = r.st;
        String phone = r.s("account");
        if (st.user(phone) != null) throw fail("该手机号码已注册，请直接登录");
        Pending p = st.useCode("register:" + phone, r.s("code"));
        if (p == null) throw fail("验证码错误或已过期");
        newUser(st, phone, p.data.get("password"), "用户" + phone.substring(7), 1, phone, referrerOrFail(st, p.data.get("invitation")), "");
        return ok("注册成功，请登录", null);
    }

    static Reply resend(Req r, String key, String gone) {
        Pending p = r.st.pending.get(key);
        if (p == null) throw fail(gone);
        r.st.sms(key, p.phone, null);
        return ok("验证码已重新发送", null);
    }

    static Reply wechatSend(Req r) {
        State st = r.st;
        String openid = r.s("openid"), phone = r.s("account");
        if (openid.isEmpty()) throw fail("微信授权信息无效，请重新授权");
        if (!mobile(phone)) throw fail("手机号码不正确");
        if (byWechat(st, openid, "") != null) throw fail("该微信已绑定手机号码，请直接登录");
        User owner = st.user(phone);
        if (owner != null && !owner.openid.isEmpty()) throw fail("该手机号码已绑定其他微信");
        referrerOrFail(st, r.s("invitation"));
        st.sms("wechat:" + openid, phone, Map.of("nick", r.s("nick"), "sex", String.valueOf(r.i("sex", 1)), "photo", r.s("photo"),
                "unionid", r.s("unionid"), "invitation", r.s("invitation")));
        return ok("验证码已发送", null);
    }

    /** Links the WeChat openid to the phone's account, opening one when the phone is new. */
    static Reply wechatComplete(Req r) {
        State st = r.st;
        String openid = r.s("openid");
        Pending p = st.useCode("wechat:" + openid, r.s("code"));
        if (p == null) throw fail("验证码错误或已过期");
        User u = st.user(p.phone);
        if (u == null) {
            u = newUser(st, p.phone, "", p.data.get("nick").isEmpty() ? "用户" + p.phone.substring(7) : p.data.get("nick"),
                    "2".equals(p.data.get("sex")) ? 0 : 1, p.phone, referrerOrFail(st, p.data.get("invitation")), p.data.get("photo"));
        }
        u.openid = openid;
        u.unionid = p.data.get("unionid");
        return ok("绑定成功", null);
    }

    static Reply passwordComplete(Req r) {
        State st = r.st;
        User u = st.user(r.s("account"));
        if (u == null) throw fail("该账号未注册");
        String pwd = r.s("newpas");
        if (pwd.length() < 6 || pwd.length() > 12) throw fail("请输入6位至12位长度的密码");
        if (st.useCode("password:" + u.account, r.s("code")) == null) throw fail("验证码错误或已过期");
        u.password = pwd;
        st.failures.remove(u.account);
        return ok("密码修改成功", null);
    }

    // ---- profile ----
    static Reply phoneSend(Req r) {
        User u = r.user();
        String phone = r.s("phone");
        if (!mobile(phone)) throw fail("手机号码不正确");
        if (phone.equals(u.phone)) throw fail("新手机号码跟旧手机号码一致");
        User other = r.st.user(phone);
        if (other != null && other != u) throw fail("该手机号码已被其他账号使用");
        r.st.sms("phone:" + r.token(), phone, null);
        return ok("验证码已发送", null);
    }

    static Reply phoneComplete(Req r) {
        User u = r.user();
        Pending p = r.st.useCode("phone:" + r.token(), r.s("code"));
        if (p == null) throw fail("验证码错误或已过期");
        User other = r.st.user(p.phone);
        if (other != null && other != u) throw fail("该手机号码已被其他账号使用");
        u.phone = p.phone;
        return ok("成功设置手机号码", null);
    }

    /** {nick} or {sex}; or, as multipart, the avatar file, kept and served under /avatar/. */
    static Reply memberInfo(Req r) {
        User u = r.user();
        if (r.file != null) {
            if (r.file.length == 0) throw fail("未能获取到选中的图片");
            String type = StubServer.sniff(r.file);
            String path = "avatar/" + u.number + "-" + r.st.nextId("") + "." + (type.startsWith("image/") ? type.substring(6).replace("jpeg", "jpg") : "bin");
            r.st.files.put(path, r.file);
            u.avatar = path;
            return ok("头像上传成功", r.url(path));
        }
        if (!r.has("nick") && !r.has("sex")) throw fail("没有要修改的资料");
        if (r.has("nick")) {
            String nick = r.s("nick");
            if (nick.isEmpty() || nick.length() > 20) throw fail("昵称长度为1~20个字");
            u.nick = nick;
        }
        if (r.has("sex")) {
            int sex = r.i("sex", -1);
            if (sex != 0 && sex != 1) throw fail("性别不正确");
            u.sex = sex;
        }
        return ok("修改成功", null);
    }

    /** Sets the referrer once: by invite code or phone, never oneself or one's own downline. */
    static Reply invitation(Req r) {
        State st = r.st;
        User u = r.user();
        if (!u.invitation.isEmpty()) throw fail("推荐人已设置，不能修改");
        String code = r.s("invitation");
        if (code.isEmpty()) throw fail("请输入推荐码或手机号码");
        User ref = referrerOrFail(st, code);
        if (ref == u) throw fail("不能填写自己的推荐码");
        for (User up = ref; up != null; up = st.referrer(up)) if (up == u) throw fail("不能设置自己团队的成员为推荐人");
        u.invitation = ref.number;
        for (State.Order o : st.orders) if (u.account.equals(o.owner) && o.state == 1) st.price(o);
        return ok("推荐人设置成功", null);
    }

    // ---- messages ----
    static Reply messages(Req r) {
        User u = r.user();
        List<Message> mine = new ArrayList<>();
        for (Message x : r.st.messages) if (x.owner.equals(u.account)) mine.add(x);
        mine.sort(Comparator.comparing((Message x) -> x.dtt).reversed());
        List<Object> rows = new ArrayList<>();
        for (Message x : mine) rows.add(message(x, r.i("titleMax", 0), r.opt("suffix")));
        return ok(StubServer.page(rows, r));
    }

    static Map<String, Object> message(Message x, int titleMax, String suffix) {
        String title = titleMax > 0 && x.title.length() > titleMax ? x.title.substring(0, titleMax) + (suffix == null ? "" : suffix) : x.title;
        return map("gid", x.gid, "title", title, "dtt", x.dtt, "type", x.type, "content", x.content, "read", x.read);
    }

    // ---- helpers ----
    static boolean mobile(String s) { return s.matches("1[3-9]\\d{9}"); }

    /** The referrer named by invite code or phone; null for "", an error when unknown. */
    static User referrerOrFail(State st, String code) {
        if (code == null || code.isEmpty()) return null;
        User ref = st.byNumber(code) != null ? st.byNumber(code) : st.user(code);
        if (ref == null) throw fail("推荐码不存在");
        return ref;
    }

    static User newUser(State st, String account, String password, String nick, int sex, String phone, User ref, String avatar) {
        User u = new User();
        u.account = account; u.password = password == null ? "" : password; u.nick = nick; u.sex = sex; u.phone = phone;
        u.invitation = ref == null ? "" : ref.number;
        u.avatar = avatar == null ? "" : avatar;
        u.joined = State.now();
        int n = 30000 + st.users.size();
        while (st.byNumber("U" + n) != null) n++;
        u.number = "U" + n;
        st.users.add(u);
        Message welcome = new Message();
        welcome.gid = st.nextId("M"); welcome.owner = account; welcome.type = "系统通知"; welcome.title = "欢迎加入";
        welcome.content = "欢迎加入，您的推荐码是 " + u.number + "，分享给好友一起省钱。"; welcome.dtt = State.now();
        st.messages.add(welcome);
        System.out.println("[stub-server] new user " + account + " (" + u.number + ")");
        return u;
    }
}
