// Stand-in for the chat server: JSON API under /api, uploaded files under /files, WebSocket /ws and /sfu (signalling-only SFU: roster, answers, forwarded stream offers); state in memory.
package stubserver;

import fi.iki.elonen.NanoWSD;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 聊天服务端替身：账号/会话/消息/文件/红包/群/朋友圈/通话记录/钱包等都在内存里真实处理。
 * 错误以 HTTP 4xx + {"error": "中文提示"} 返回；/ws?token= 推送 msg / presence，转发 call:* 信令。
 */
public class StubServer extends NanoWSD {

    // ---- 数据 ----
    static class User {
        long id, balance, vipExpireAt, playlistsAt;
        int vipLevel;
        String phone, password, nickname, question = "", answer = "", address = "";
        JSONArray playlists = new JSONArray();
        Map<Long, String> friends = new LinkedHashMap<>();          // 好友 id → 备注
        List<JSONObject> txs = new ArrayList<>(), orders = new ArrayList<>(), withdraws = new ArrayList<>(),
                notices = new ArrayList<>(), mentions = new ArrayList<>(), favorites = new ArrayList<>();
    }

    static class Sess { long id, uid, createdAt; String token, ua, ip; }

    static class Member { String role = "member", nick = ""; long lastRead, mutedUntil; }

    static class Conv {
        long id, ownerId, seq, order, createdAt;
        String type, name = "", notice = "", avatar = "";
        Map<Long, Member> members = new LinkedHashMap<>();
        List<Msg> msgs = new ArrayList<>();
        List<JSONObject> votes = new ArrayList<>(), joinReqs = new ArrayList<>();
        Map<Long, String> mic = new LinkedHashMap<>();               // 连麦：uid → pending / approved
        Map<Long, Long> micKicked = new HashMap<>();
    }

    static class Msg {
        long id, convId, fromId, seq, createdAt;
        String type, body, fileUrl = "";
        JSONObject extra;
        boolean recalled, fileRemoved;
        Set<Long> hiddenFor = new HashSet<>();
    }

    static class Blob { String id, name, mime; byte[] data; }

    static class Moment {
        long id, uid, createdAt;
        String text, videoUrl = "";
        JSONArray images = new JSONArray();
        Set<Long> likes = new LinkedHashSet<>(), viewers = new LinkedHashSet<>();
        List<JSONObject> comments = new ArrayList<>();
    }

    static class Fail extends RuntimeException {
        final int code;
        Fail(int code, String msg) { super(msg); this.code = code; }
    }

    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, Sess> sessions = new LinkedHashMap<>();
    private final Map<Long, Conv> convs = new LinkedHashMap<>();
    private final Map<Long, Msg> msgs = new HashMap<>();
    private final Map<String, Blob> blobs = new HashMap<>();
    private final Map<Long, JSONObject> packets = new HashMap<>(), calls = new LinkedHashMap<>(), sfuTokens = new HashMap<>();
    private final Map<Long, Moment> moments = new LinkedHashMap<>();
    private final List<JSONObject> reports = new ArrayList<>();
    private final Map<Long, List<Sock>> sockets = new HashMap<>();
    private final Map<String, List<Sock>> rooms = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long ids = 1000, tick;
    private String version = "1.0", versionUrl = "", versionNotes = "";
    private JSONArray iceServers = new JSONArray();
    /** 会员价格：等级 → 每月金额（微 USDT，与钱包同单位：10 / 20 / 50 USDT） */
    private final long[] vipPrice = {0, 10_000_000, 20_000_000, 50_000_000};

    public StubServer(int port) { super("127.0.0.1", port); }

    /** 不设读超时，WebSocket 空闲时不断开 */
    @Override public void start() throws IOException { super.start(0, true); }

    public String url() { return "http://127.0.0.1:" + getListeningPort(); }

    public static void main(String[] args) throws Exception {
        StubServer s = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        if (args.length > 1) s.loadSeed(new JSONObject(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8)));
        s.start();
        System.out.println(s.url());
        Thread.sleep(Long.MAX_VALUE);
    }

    // ---- 种子数据与测试辅助 ----
    /**
     * {users:[{id?, phone, password, nickname, question?, answer?}],
     *  friendships:[[a,b] | {a, b, aRemark?, bRemark?}], groups:[{id?, name, ownerId?, admins?, members:[ids], notice?}],
     *  version?:{version, url, notes}}
     */
    public synchronized StubServer loadSeed(JSONObject seed) throws Exception {
        JSONArray us = seed.optJSONArray("users");
        for (int i = 0; us != null && i < us.length(); i++) {
            JSONObject o = us.getJSONObject(i);
            User u = addUser(o.optLong("id"), o.getString("phone"), o.getString("password"), o.getString("nickname"));
            u.question = o.optString("question", "");
            u.answer = o.optString("answer", "");
        }
        JSONArray fs = seed.optJSONArray("friendships");
        for (int i = 0; fs != null && i < fs.length(); i++) {
            JSONArray pair = fs.optJSONArray(i);
            JSONObject o = fs.optJSONObject(i);
            if (pair != null) addFriends(pair.getLong(0), pair.getLong(1));
            else {
                addFriends(o.getLong("a"), o.getLong("b"));
                user(o.getLong("a")).friends.put(o.getLong("b"), o.optString("aRemark", ""));
                user(o.getLong("b")).friends.put(o.getLong("a"), o.optString("bRemark", ""));
            }
        }
        JSONArray gs = seed.optJSONArray("groups");
        for (int i = 0; gs != null && i < gs.length(); i++) {
            JSONObject o = gs.getJSONObject(i);
            JSONArray ms = o.getJSONArray("members");
            long[] mem = new long[ms.length()];
            for (int k = 0; k < mem.length; k++) mem[k] = ms.getLong(k);
            Conv c = group(o.optLong("id"), o.getString("name"), o.optLong("ownerId", mem[0]), mem);
            c.notice = o.optString("notice", "");
            JSONArray ad = o.optJSONArray("admins");
            for (int k = 0; ad != null && k < ad.length(); k++) c.members.get(ad.getLong(k)).role = "admin";
        }
        JSONObject v = seed.optJSONObject("version");
        if (v != null) setLatestVersion(v.optString("version"), v.optString("url"), v.optString("notes"));
        return this;
    }

    public synchronized long addUser(String phone, String password, String nickname) { return addUser(0, phone, password, nickname).id; }

    public synchronized void addFriends(long a, long b) {
        user(a).friends.putIfAbsent(b, "");
        user(b).friends.putIfAbsent(a, "");
    }

    public synchronized long addGroup(String name, long ownerId, long... members) { return group(0, name, ownerId, members).id; }

    /** 某用户（扫群二维码后）申请入群，待群主/管理员审批；返回申请 id */
    public synchronized long addJoinRequest(long convId, long uid, String message) throws Exception {
        JSONObject r = o("id", next(), "userId", uid, "user", brief(user(uid)), "message", message, "status", "pending", "createdAt", now());
        Conv c = convs.get(convId);
        c.joinReqs.add(r);
        // 通知群主和管理员
        for (Map.Entry<Long, Member> e : c.members.entrySet())
            if (!"member".equals(e.getValue().role)) notify(users.get(e.getKey()), "group_request", user(uid), "申请加入群聊「" + c.name + "」", "joinreq");
        return r.getLong("id");
    }

    /** 某用户收藏一条消息（聊天里长按收藏）；返回收藏 id */
    public synchronized long addFavorite(long uid, long msgId) throws Exception {
        Msg m = msgs.get(msgId);
        conv(m.convId, uid);
        JSONObject f = o("id", next(), "type", m.type, "body", m.body, "from", brief(users.get(m.fromId)), "convId", m.convId, "msgId", m.id, "createdAt", now());
        user(uid).favorites.add(f);
        return f.getLong("id");
    }

    public synchronized long userId(String phone) { User u = byPhone(phone); return u == null ? 0 : u.id; }

    public synchronized long balance(long uid) { return user(uid).balance; }

    public synchronized void setLatestVersion(String v, String url, String notes) { version = v; versionUrl = url == null ? "" : url; versionNotes = notes == null ? "" : notes; }

    public synchronized void setIceServers(JSONArray servers) { iceServers = servers; }

    /** 该用户有效的登录 token 数 */
    public synchronized int sessionCount(long uid) { int n = 0; for (Sess s : sessions.values()) if (s.uid == uid) n++; return n; }

    /** 该用户当前的 /ws 连接数 */
    public synchronized int socketCount(long uid) { List<Sock> l = sockets.get(uid); return l == null ? 0 : l.size(); }

    /** 单聊会话 id（没有则创建） */
    public synchronized long directConvId(long a, long b) { return direct(a, b).id; }

    /** 以某用户身份发一条消息（与 HTTP 发送相同：入库、推送） */
    public synchronized JSONObject sendAs(long uid, long convId, String type, String body, JSONObject extra) throws Exception {
        return msgJson(send(user(uid), conv(convId, uid), type, body, extra), uid);
    }

    /** 会话里全部消息（含已撤回），按 id 升序 */
    public synchronized JSONArray allMessages(long convId) throws Exception {
        JSONArray a = new JSONArray();
        for (Msg m : convs.get(convId).msgs) a.put(msgJson(m, 0).put("recalled", m.recalled).put("hiddenFor", new JSONArray(m.hiddenFor)));
        return a;
    }

    // ---- HTTP ----
    @Override protected boolean useGzipWhenAccepted(Response r) { return false; }

    @Override
    protected Response serveHttp(IHTTPSession s) {
        String uri = s.getUri();
        try {
            if (uri.startsWith("/files/")) return file(s, uri.substring(7));
            if (uri.startsWith("/api/conv-avatar/")) return file(s, convAvatar(uri.substring(17)));
            if (!uri.startsWith("/api/")) throw new Fail(404, "接口不存在");
            byte[] raw = new byte[0];
            String len = s.getHeaders().get("content-length");
            if (len != null) {
                raw = new byte[Integer.parseInt(len.trim())];
                new DataInputStream(s.getInputStream()).readFully(raw);
            }
            Object out;
            synchronized (this) { out = api(s, uri.substring(4), raw); }
            return json(Response.Status.OK, out == null ? new JSONObject().put("ok", true) : out);
        } catch (Fail f) {
            return error(f.code, f.getMessage());
        } catch (Exception e) {
            return error(500, "服务器错误：" + e);
        }
    }

    private static Response json(Response.IStatus status, Object o) {
        return newFixedLengthResponse(status, "application/json; charset=utf-8", o.toString());
    }

    private static Response error(int code, String msg) {
        Response.IStatus st = code == 401 ? Response.Status.UNAUTHORIZED : code == 403 ? Response.Status.FORBIDDEN
                : code == 404 ? Response.Status.NOT_FOUND : code == 500 ? Response.Status.INTERNAL_ERROR : Response.Status.BAD_REQUEST;
        try { return json(st, new JSONObject().put("error", msg)); } catch (Exception e) { throw new RuntimeException(e); }
    }

    /** 文件下载（无需登录），支持 Range */
    private Response file(IHTTPSession s, String id) {
        Blob f;
        synchronized (this) { f = id == null ? null : blobs.get(id); }
        if (f == null) return error(404, "文件不存在");
        int len = f.data.length;
        String range = s.getHeaders().get("range");
        Response r;
        if (range != null && range.startsWith("bytes=")) {
            long a, e;
            try {
                String[] ab = range.substring(6).split(",")[0].trim().split("-", 2);
                if (ab[0].isEmpty()) { a = Math.max(0, len - Long.parseLong(ab[1])); e = len - 1; }
                else { a = Long.parseLong(ab[0]); e = ab[1].isEmpty() ? len - 1 : Math.min(Long.parseLong(ab[1]), len - 1); }
            } catch (Exception ex) { a = len; e = -1; }
            if (a >= len || a > e) {
                r = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
                r.addHeader("Content-Range", "bytes */" + len);
                return r;
            }
            r = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, f.mime, new ByteArrayInputStream(f.data, (int) a, (int) (e - a + 1)), e - a + 1);
            r.addHeader("Content-Range", "bytes " + a + "-" + e + "/" + len);
        } else {
            r = newFixedLengthResponse(Response.Status.OK, f.mime, new ByteArrayInputStream(f.data), len);
        }
        r.addHeader("Accept-Ranges", "bytes");
        return r;
    }

    private synchronized String convAvatar(String id) {
        Conv c = id.matches("\\d+") ? convs.get(Long.parseLong(id)) : null;
        return c == null || c.avatar.isEmpty() ? null : c.avatar;
    }

    /** 路由：路径里的数字段记为 *，依次放进 n */
    private Object api(IHTTPSession s, String path, byte[] raw) throws Exception {
        List<Long> n = new ArrayList<>();
        StringBuilder k = new StringBuilder(s.getMethod().name()).append(' ');
        for (String seg : path.split("/")) {
            if (seg.isEmpty()) continue;
            if (seg.matches("\\d+")) { n.add(Long.parseLong(seg)); k.append("/*"); } else k.append('/').append(seg);
        }
        String key = k.toString();
        Map<String, String> q = s.getParms();
        String ct = s.getHeaders().get("content-type");
        // 请求体按 JSON 读（客户端未必标明类型）；上传的原始字节除外
        JSONObject b = raw.length > 0 && (ct == null || !ct.contains("octet-stream")) ? new JSONObject(new String(raw, StandardCharsets.UTF_8)) : new JSONObject();

        // 无需登录
        switch (key) {
            case "POST /auth/login": {
                User u = byPhone(b.optString("phone"));
                if (u == null || !u.password.equals(b.optString("password"))) throw new Fail(400, "手机号或密码错误");
                Sess ss = new Sess();
                ss.id = next(); ss.uid = u.id; ss.createdAt = now();
                ss.token = token();
                ss.ua = s.getHeaders().getOrDefault("user-agent", "");
                ss.ip = s.getHeaders().getOrDefault("remote-addr", "");
                sessions.put(ss.token, ss);
                return o("token", ss.token, "user", self(u));
            }
            case "POST /auth/register": {
                String phone = b.optString("phone"), nick = b.optString("nickname").trim();
                checkPhone(phone);
                if (nick.isEmpty() || nick.length() > 20) throw new Fail(400, "昵称需为 1-20 个字");
                checkPassword(b.optString("password"), "密码至少 8 位且必须同时包含字母和数字");
                if (byPhone(phone) != null) throw new Fail(400, "该手机号已注册");
                return o("user", self(addUser(0, phone, b.optString("password"), nick)));
            }
            case "POST /auth/question": return o("question", withQuestion(b.optString("phone")).question);
            case "POST /auth/reset": {
                User u = withQuestion(b.optString("phone"));
                if (!u.answer.equalsIgnoreCase(b.optString("answer").trim())) throw new Fail(400, "安全问题答案错误");
                checkPassword(b.optString("newPassword"), "新密码至少 8 位且包含字母和数字");
                u.password = b.optString("newPassword");
                return null;
            }
            case "GET /app/version": return o("version", version, "url", versionUrl, "notes", versionNotes);
        }

        String auth = s.getHeaders().getOrDefault("authorization", "");
        Sess ss = sessions.get(auth.startsWith("Bearer ") ? auth.substring(7) : "");
        if (ss == null) throw new Fail(401, "登录已失效，请重新登录");
        User me = users.get(ss.uid);
        long id = n.isEmpty() ? 0 : n.get(0);

        switch (key) {
            // ---- 账号安全 ----
            case "POST /auth/logout": sessions.remove(ss.token); closeSockets(ss.token); return null;
            case "POST /auth/password":
                if (!me.password.equals(b.optString("oldPassword"))) throw new Fail(400, "原密码错误");
                checkPassword(b.optString("newPassword"), "新密码至少 8 位且包含字母和数字");
                me.password = b.optString("newPassword");
                return null;
            case "POST /auth/security-question": {
                if (!me.password.equals(b.optString("password"))) throw new Fail(400, "当前密码错误");
                String qq = b.optString("question").trim(), a = b.optString("answer").trim();
                if (qq.isEmpty() || a.isEmpty()) throw new Fail(400, "请填写安全问题和答案");
                me.question = qq;
                me.answer = a;
                return null;
            }
            case "GET /auth/sessions": {
                JSONArray a = new JSONArray();
                for (Sess x : sessions.values()) if (x.uid == me.id)
                    a.put(o("id", x.id, "ua", x.ua, "ip", x.ip, "createdAt", x.createdAt, "current", x == ss));
                return a;
            }
            case "POST /auth/sessions/revoke": {
                Sess x = null;
                for (Sess y : sessions.values()) if (y.uid == me.id && y.id == b.optLong("id")) x = y;
                if (x == null) throw new Fail(404, "设备不存在或已下线");
                sessions.remove(x.token);
                closeSockets(x.token);
                return null;
            }
            case "POST /auth/sessions/revoke-others":
                for (Iterator<Sess> it = sessions.values().iterator(); it.hasNext(); ) {
                    Sess y = it.next();
                    if (y.uid == me.id && y != ss) { it.remove(); closeSockets(y.token); }
                }
                return null;

            // ---- 会话 / 联系人 ----
            case "GET /convs": {
                List<Conv> list = new ArrayList<>();
                for (Conv c : convs.values())
                    if (c.members.containsKey(me.id) && ("group".equals(c.type) || last(c, me.id) != null)) list.add(c);
                list.sort((x, y) -> Long.compare(y.order, x.order));
                JSONArray a = new JSONArray();
                for (Conv c : list) a.put(convJson(c, me));
                return a;
            }
            case "GET /contacts": {
                JSONArray a = new JSONArray();
                for (Map.Entry<Long, String> f : me.friends.entrySet()) {
                    User u = users.get(f.getKey());
                    a.put(o("user", o("id", u.id, "nickname", u.nickname, "phone", u.phone), "remark", f.getValue(), "convId", direct(me.id, u.id).id));
                }
                return a;
            }
            case "POST /convs/direct": return convJson(direct(me.id, user(b.optLong("userId")).id), me);
            case "GET /convs/*/messages": {
                Conv c = conv(id, me.id);
                long before = q.containsKey("before") ? Long.parseLong(q.get("before")) : Long.MAX_VALUE;
                int limit = Math.min(200, q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : 50);
                List<Msg> vis = new ArrayList<>();
                for (Msg m : c.msgs) if (!m.hiddenFor.contains(me.id) && m.id < before) vis.add(m);
                JSONArray a = new JSONArray();
                for (Msg m : vis.subList(Math.max(0, vis.size() - limit), vis.size())) a.put(msgJson(m, me.id));
                if (!q.containsKey("before")) c.members.get(me.id).lastRead = c.seq;
                return a;
            }
            case "POST /convs/*/messages":
                return msgJson(send(me, conv(id, me.id), b.optString("type", "text"), b.optString("body", ""), b.optJSONObject("extra")), me.id);
            case "POST /messages/*/recall": {
                Msg m = msgs.get(id);
                if (m == null || !convs.get(m.convId).members.containsKey(me.id)) throw new Fail(404, "消息不存在");
                if (m.fromId != me.id) throw new Fail(403, "只能撤回自己发的消息");
                m.recalled = true;
                return null;
            }
            case "POST /messages/delete": {
                JSONArray a = b.optJSONArray("ids");
                for (int i = 0; a != null && i < a.length(); i++) {
                    Msg m = msgs.get(a.getLong(i));
                    if (m != null && convs.get(m.convId).members.containsKey(me.id)) m.hiddenFor.add(me.id);
                }
                return null;
            }
            case "POST /upload": {
                Blob f = new Blob();
                f.id = String.valueOf(next());
                f.name = q.getOrDefault("name", "file");
                f.data = raw;
                f.mime = sniff(raw, q.get("mime"));
                blobs.put(f.id, f);
                return o("id", f.id, "name", f.name, "size", raw.length, "mime", f.mime, "url", "/files/" + f.id);
            }

            // ---- 红包（金额单位：分；钱包是微 USDT，1 分 = 0.01 USDT = 10000） ----
            case "POST /redpackets": {
                Conv c = conv(b.optLong("convId"), me.id);
                long total = b.optLong("totalFen");
                int count = b.optInt("count");
                if (total <= 0 || count <= 0) throw new Fail(400, "金额和个数必须大于 0");
                if (total < count) throw new Fail(400, "单个红包金额不能少于 0.01 元");
                if (me.balance < total * 10_000) throw new Fail(400, "余额不足");
                String g = b.optString("greeting", "").trim().isEmpty() ? "恭喜发财，大吉大利" : b.optString("greeting").trim();
                me.balance -= total * 10_000;
                tx(me, "redpacket_send", -total * 10_000, g);
                JSONObject p = o("id", next(), "convId", c.id, "fromId", me.id, "from", brief(me), "greeting", g,
                        "totalFen", total, "count", count, "remainFen", total, "remainCount", count, "grabs", new JSONArray(), "createdAt", now());
                packets.put(p.getLong("id"), p);
                Msg m = send(me, c, "redpacket", g, o("packetId", p.getLong("id"), "greeting", g));
                return o("packet", p, "msg", msgJson(m, me.id));
            }
            case "GET /redpackets/*": return packetJson(packet(id, me), me);
            case "POST /redpackets/*/grab": {
                JSONObject p = packet(id, me);
                JSONArray grabs = p.getJSONArray("grabs");
                for (int i = 0; i < grabs.length(); i++)
                    if (grabs.getJSONObject(i).getJSONObject("user").getLong("id") == me.id) throw new Fail(400, "你已经领过这个红包了");
                int left = p.getInt("remainCount");
                long remain = p.getLong("remainFen");
                if (left <= 0) throw new Fail(400, "手慢了，红包已被领完");
                // 拼手气：随机 1 分 ~ 剩余均值的 2 倍，且给后面的人每人至少留 1 分
                long amt = left == 1 ? remain : Math.min(remain - (left - 1), 1 + (long) (random.nextDouble() * Math.max(1, 2 * remain / left - 1)));
                p.put("remainFen", remain - amt).put("remainCount", left - 1);
                grabs.put(o("user", brief(me), "amountFen", amt, "createdAt", now()));
                me.balance += amt * 10_000;
                tx(me, "redpacket", amt * 10_000, p.getString("greeting"));
                return o("amountFen", amt, "packet", packetJson(p, me));
            }

            // ---- 群 ----
            case "GET /groups/*": {
                Conv c = group(id, me);
                JSONArray a = new JSONArray();
                for (Map.Entry<Long, Member> e : c.members.entrySet()) {
                    User u = users.get(e.getKey());
                    Member m = e.getValue();
                    a.put(o("user", o("id", u.id, "nickname", m.nick.isEmpty() ? u.nickname : m.nick), "role", m.role,
                            "groupNickname", m.nick, "mutedByOwner", m.mutedUntil > now(), "mutedUntil", m.mutedUntil));
                }
                return o("conv", o("id", c.id, "type", c.type, "name", c.name, "ownerId", c.ownerId, "notice", c.notice,
                        "avatar", c.avatar.isEmpty() ? null : "/files/" + c.avatar), "members", a);
            }
            case "POST /groups/*/update": {
                Conv c = group(id, me);
                manager(c, me);
                JSONObject f = b.optJSONObject("fields");
                if (f != null && f.has("notice")) c.notice = f.optString("notice");
                if (f != null && f.has("name")) c.name = f.optString("name");
                if (f != null && f.has("avatarFileId")) {
                    if (!blobs.containsKey(f.optString("avatarFileId"))) throw new Fail(400, "文件不存在");
                    c.avatar = f.optString("avatarFileId");
                }
                return null;
            }
            case "POST /groups/*/remark": {
                Conv c = group(id, me);
                long uid = b.optLong("userId");
                if (uid != me.id) manager(c, me);
                member(c, uid).nick = b.optString("remark", "").trim();
                return null;
            }
            case "POST /groups/*/mute": {
                Conv c = group(id, me);
                owner(c, me);
                member(c, b.optLong("userId")).mutedUntil = b.optBoolean("muted") ? now() + b.optInt("minutes") * 60_000L : 0;
                return null;
            }
            case "POST /groups/*/admin": {
                Conv c = group(id, me);
                owner(c, me);
                Member m = member(c, b.optLong("userId"));
                if ("owner".equals(m.role)) throw new Fail(400, "不能修改群主");
                m.role = b.optBoolean("admin") ? "admin" : "member";
                return null;
            }
            case "POST /groups/*/remove": {
                Conv c = group(id, me);
                manager(c, me);
                Member m = member(c, b.optLong("userId"));
                if ("owner".equals(m.role) || ("admin".equals(m.role) && c.ownerId != me.id)) throw new Fail(403, "没有权限");
                c.members.remove(b.optLong("userId"));
                return null;
            }
            case "POST /groups/*/transfer": {
                Conv c = group(id, me);
                owner(c, me);
                member(c, b.optLong("userId")).role = "owner";
                c.members.get(me.id).role = "member";
                c.ownerId = b.optLong("userId");
                return null;
            }
            case "POST /groups/*/members": {
                Conv c = group(id, me);
                JSONArray a = b.optJSONArray("userIds");
                for (int i = 0; a != null && i < a.length(); i++) {
                    if (c.members.containsKey(user(a.getLong(i)).id)) continue;
                    Member m = new Member();
                    m.lastRead = c.seq;
                    c.members.put(a.getLong(i), m);
                }
                return null;
            }
            case "POST /groups/*/leave": {
                Conv c = group(id, me);
                if (c.ownerId == me.id && c.members.size() > 1) throw new Fail(400, "群主请先转让群主再退出");
                c.members.remove(me.id);
                return null;
            }
            case "GET /groups/*/join-requests": {
                Conv c = group(id, me);
                manager(c, me);
                JSONArray a = new JSONArray();
                for (JSONObject r : c.joinReqs) if ("pending".equals(r.optString("status"))) a.put(r);
                return a;
            }
            case "POST /groups/*/join-requests/*": {
                Conv c = group(id, me);
                manager(c, me);
                for (JSONObject r : c.joinReqs) if (r.getLong("id") == n.get(1) && "pending".equals(r.optString("status"))) {
                    r.put("status", b.optBoolean("approve") ? "approved" : "rejected");
                    if (b.optBoolean("approve")) { Member m = new Member(); m.lastRead = c.seq; c.members.putIfAbsent(r.getLong("userId"), m); }
                    return null;
                }
                throw new Fail(404, "申请不存在");
            }
            case "GET /groups/*/votes": {
                Conv c = group(id, me);
                JSONArray a = new JSONArray();
                for (int i = c.votes.size() - 1; i >= 0; i--) a.put(voteJson(c.votes.get(i), me.id));
                return a;
            }
            case "POST /groups/*/votes": {
                Conv c = group(id, me);
                String title = b.optString("title").trim();
                JSONArray opts = new JSONArray();
                JSONArray in = b.optJSONArray("options");
                for (int i = 0; in != null && i < in.length(); i++) if (!in.optString(i).trim().isEmpty()) opts.put(o("text", in.optString(i).trim(), "voters", new JSONArray()));
                if (title.isEmpty() || opts.length() < 2) throw new Fail(400, "请填写标题和至少 2 个选项");
                c.votes.add(o("id", next(), "convId", c.id, "title", title, "options", opts, "multiple", b.optBoolean("multiple"),
                        "closed", false, "creatorId", me.id, "createdAt", now()));
                return null;
            }
            case "POST /votes/*/close": {
                JSONObject v = vote(id, me);
                Conv c = convs.get(v.getLong("convId"));
                if (v.getLong("creatorId") != me.id && "member".equals(c.members.get(me.id).role)) throw new Fail(403, "没有权限");
                v.put("closed", true);
                return null;
            }
            case "POST /votes/*/cast": {
                JSONObject v = vote(id, me);
                if (v.getBoolean("closed")) throw new Fail(400, "投票已结束");
                JSONArray opts = v.getJSONArray("options"), pick = b.optJSONArray("options");
                if (pick == null || pick.length() == 0 || (pick.length() > 1 && !v.getBoolean("multiple"))) throw new Fail(400, "请选择选项");
                for (int i = 0; i < opts.length(); i++) if (contains(opts.getJSONObject(i).getJSONArray("voters"), me.id)) throw new Fail(400, "你已经投过票了");
                for (int i = 0; i < pick.length(); i++) {
                    JSONObject op = opts.optJSONObject(pick.getInt(i));
                    if (op == null) throw new Fail(400, "选项不存在");
                    if (!contains(op.getJSONArray("voters"), me.id)) op.getJSONArray("voters").put(me.id);
                }
                return null;
            }
            case "GET /groups/*/files": {
                Conv c = group(id, me);
                JSONArray a = new JSONArray();
                for (int i = c.msgs.size() - 1; i >= 0; i--) {
                    Msg m = c.msgs.get(i);
                    if (!"file".equals(m.type) || m.recalled || m.fileRemoved) continue;
                    a.put(o("msgId", m.id, "name", m.extra.optString("name"), "size", m.extra.optLong("size"), "mime", m.extra.optString("mime"),
                            "url", m.fileUrl, "from", brief(users.get(m.fromId)), "createdAt", m.createdAt));
                }
                return o("files", a);
            }
            case "POST /groups/*/files":
                send(me, group(id, me), "file", "", o("fileId", b.optString("fileId"), "name", b.optString("name"), "mime", b.optString("mime"), "size", b.optLong("size")));
                return null;
            case "POST /groups/*/files/delete": {
                Conv c = group(id, me);
                Msg m = msgs.get(b.optLong("msgId"));
                if (m == null || m.convId != c.id) throw new Fail(404, "文件不存在");
                if (m.fromId != me.id) manager(c, me);
                m.fileRemoved = true;
                return null;
            }
            case "GET /groups/*/qr": return o("url", url() + "/join/group/" + group(id, me).id);

            // ---- 朋友圈 ----
            case "GET /moments": {
                long uid = q.containsKey("userId") ? Long.parseLong(q.get("userId")) : 0;
                if (uid != 0 && uid != me.id && !me.friends.containsKey(uid)) throw new Fail(403, "只能查看好友的朋友圈");
                int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : 30;
                List<Moment> list = new ArrayList<>(moments.values());
                JSONArray a = new JSONArray();
                for (int i = list.size() - 1; i >= 0 && a.length() < limit; i--) {
                    Moment m = list.get(i);
                    if (uid != 0 ? m.uid != uid : m.uid != me.id && !me.friends.containsKey(m.uid)) continue;
                    if (m.uid != me.id) m.viewers.add(me.id);
                    a.put(momentJson(m, me));
                }
                return a;
            }
            case "POST /moments": {
                Moment m = new Moment();
                m.id = next(); m.uid = me.id; m.createdAt = now();
                m.text = b.optString("text", "");
                JSONArray im = b.optJSONArray("images");
                for (int i = 0; im != null && i < im.length(); i++) if (blobs.containsKey(im.optString(i))) m.images.put("/files/" + im.optString(i));
                if (blobs.containsKey(b.optString("video"))) m.videoUrl = "/files/" + b.optString("video");
                if (m.text.trim().isEmpty() && m.images.length() == 0 && m.videoUrl.isEmpty()) throw new Fail(400, "内容不能为空");
                moments.put(m.id, m);
                return o("id", m.id);
            }
            case "GET /moments/*/viewers": {
                Moment m = moment(id, me);
                if (m.uid != me.id) throw new Fail(403, "只能查看自己动态的访客");
                JSONArray a = new JSONArray();
                for (long v : m.viewers) a.put(brief(users.get(v)));
                return o("viewers", a);
            }
            case "POST /moments/*/delete": {
                if (moment(id, me).uid != me.id) throw new Fail(403, "只能删除自己的动态");
                moments.remove(id);
                return null;
            }
            case "POST /moments/*/like": {
                Moment m = moment(id, me);
                if (!m.likes.remove(me.id)) {
                    m.likes.add(me.id);
                    if (m.uid != me.id) notify(users.get(m.uid), "moment_like", me, me.nickname + " 赞了你的动态");
                }
                return o("liked", m.likes.contains(me.id));
            }
            case "POST /moments/*/comments": {
                Moment m = moment(id, me);
                String text = b.optString("text").trim();
                if (text.isEmpty()) throw new Fail(400, "评论不能为空");
                m.comments.add(o("id", next(), "uid", me.id, "text", text, "createdAt", now()));
                if (m.uid != me.id) notify(users.get(m.uid), "moment_comment", me, me.nickname + " 评论了你的动态：" + text);
                return null;
            }
            case "POST /moments/*/comments/*/delete": {
                Moment m = moment(id, me);
                for (Iterator<JSONObject> it = m.comments.iterator(); it.hasNext(); ) {
                    JSONObject c = it.next();
                    if (c.getLong("id") != n.get(1)) continue;
                    if (c.getLong("uid") != me.id && m.uid != me.id) throw new Fail(403, "没有权限");
                    it.remove();
                    return null;
                }
                throw new Fail(404, "评论不存在");
            }
            case "POST /reports":
                reports.add(o("id", next(), "uid", me.id, "targetType", b.optString("targetType"), "targetId", b.optLong("targetId"),
                        "reason", b.optString("reason"), "detail", b.optString("detail"), "createdAt", now()));
                return null;

            // ---- 收藏 / 搜索 / 提及 / 通知 ----
            case "GET /favorites": return new JSONArray(me.favorites);
            case "POST /favorites/*/delete": me.favorites.removeIf(f -> f.optLong("id") == id); return null;
            case "GET /search": {
                String kw = q.getOrDefault("q", "").trim().toLowerCase();
                JSONArray cs = new JSONArray(), gs = new JSONArray(), ms = new JSONArray();
                if (kw.isEmpty()) return o("contacts", cs, "groups", gs, "messages", ms);
                for (Map.Entry<Long, String> f : me.friends.entrySet()) {
                    User u = users.get(f.getKey());
                    if ((u.nickname + "\n" + f.getValue() + "\n" + u.phone).toLowerCase().contains(kw))
                        cs.put(o("id", u.id, "nickname", u.nickname, "remark", f.getValue()));
                }
                for (Conv c : convs.values()) {
                    if (!c.members.containsKey(me.id)) continue;
                    if ("group".equals(c.type) && c.name.toLowerCase().contains(kw)) gs.put(o("id", c.id, "name", c.name));
                    for (Msg m : c.msgs)
                        if ("text".equals(m.type) && !m.recalled && !m.hiddenFor.contains(me.id) && m.body.toLowerCase().contains(kw))
                            ms.put(o("id", m.id, "convId", c.id, "body", m.body, "createdAt", m.createdAt, "from", brief(users.get(m.fromId))));
                }
                return o("contacts", cs, "groups", gs, "messages", ms);
            }
            case "GET /mentions": { JSONArray a = new JSONArray(); for (int i = me.mentions.size() - 1; i >= 0; i--) a.put(me.mentions.get(i)); return a; }
            case "GET /notifications": { JSONArray a = new JSONArray(); for (int i = me.notices.size() - 1; i >= 0; i--) a.put(me.notices.get(i)); return o("notifications", a); }
            case "POST /notifications/read": {
                JSONArray a = b.optJSONArray("ids");
                for (JSONObject x : me.notices) if (b.optBoolean("all") || (a != null && contains(a, x.getLong("id")))) x.put("read", true);
                return null;
            }

            // ---- 通话 ----
            case "POST /calls": {
                User peer = user(b.optLong("peerId"));
                long convId = b.optLong("convId");
                if (convId > 0) conv(convId, me.id);
                JSONObject c = o("id", next(), "callerId", me.id, "calleeId", peer.id, "kind", b.optString("kind", "audio"), "convId", convId,
                        "group", b.optBoolean("group"), "status", "ringing", "durationSec", 0, "createdAt", now());
                calls.put(c.getLong("id"), c);
                return o("id", c.getLong("id"));
            }
            case "POST /calls/*/accept": call(id, me).put("status", "accepted"); return null;
            case "POST /calls/*/end": {
                JSONObject c = call(id, me);
                String st = b.optString("status");
                // 双方都会上报：接通过的记为 answered（取较长时长），否则以先上报的为准
                if ("answered".equals(st) || "accepted".equals(c.getString("status"))) {
                    c.put("status", "answered").put("durationSec", Math.max(c.getLong("durationSec"), b.optLong("durationSec")));
                } else if ("ringing".equals(c.getString("status"))) {
                    c.put("status", st);
                    // 没接通（超时未接或主叫取消）：给被叫记一条未接来电
                    if ("missed".equals(st) || "canceled".equals(st)) notify(user(c.getLong("calleeId")), "call_missed", user(c.getLong("callerId")), "未接来电");
                }
                return null;
            }
            case "GET /calls": {
                JSONArray a = new JSONArray();
                List<JSONObject> list = new ArrayList<>(calls.values());
                for (int i = list.size() - 1; i >= 0; i--) {
                    JSONObject c = list.get(i);
                    boolean out = c.getLong("callerId") == me.id;
                    if (!out && c.getLong("calleeId") != me.id) continue;
                    a.put(o("id", c.get("id"), "peer", brief(users.get(c.getLong(out ? "calleeId" : "callerId"))), "kind", c.get("kind"),
                            "direction", out ? "out" : "in", "status", c.get("status"), "durationSec", c.get("durationSec"),
                            "convId", c.get("convId"), "createdAt", c.get("createdAt")));
                }
                return a;
            }
            case "GET /ice-servers": return iceServers;
            case "POST /sfu/token": {
                Conv c = group(b.optLong("convId"), me);
                long exp = now() / 1000 + 3600;
                String t = token();
                sfuTokens.put(me.id, o("token", t, "room", "conv-" + c.id, "exp", exp));
                return o("url", url().replaceFirst("^http", "ws") + "/sfu", "room", "conv-" + c.id, "uid", me.id, "exp", exp, "token", t);
            }
            case "POST /convs/*/mic/request": {
                Conv c = group(id, me);
                Long kicked = c.micKicked.get(me.id);
                if (kicked != null && kicked > now()) throw new Fail(403, "你已被群主移出连麦，请稍后再试");
                String st = c.ownerId == me.id || "approved".equals(c.mic.get(me.id)) ? "approved" : "pending";
                c.mic.put(me.id, st);
                return o("status", st);
            }
            case "GET /convs/*/mic": {
                Conv c = group(id, me);
                return o("status", c.mic.getOrDefault(me.id, "none"), "kickedUntil", c.micKicked.getOrDefault(me.id, 0L));
            }
            case "GET /convs/*/mic/pending": {
                Conv c = group(id, me);
                JSONArray a = new JSONArray();
                if (c.ownerId == me.id) for (Map.Entry<Long, String> e : c.mic.entrySet())
                    if ("pending".equals(e.getValue())) a.put(o("uid", e.getKey(), "name", users.get(e.getKey()).nickname));
                return a;
            }
            case "POST /convs/*/mic/decide": {
                Conv c = group(id, me);
                owner(c, me);
                long uid = b.optLong("userId");
                if (b.optBoolean("agree")) c.mic.put(uid, "approved"); else c.mic.remove(uid);
                if (b.optBoolean("agree")) push(uid, o("op", "call:mic", "action", "approved", "convId", c.id));
                return null;
            }
            case "POST /convs/*/mic/kick": {
                Conv c = group(id, me);
                owner(c, me);
                long uid = b.optLong("userId");
                c.mic.remove(uid);
                c.micKicked.put(uid, now() + 10 * 60_000L);
                push(uid, o("op", "call:mic", "action", "kick", "convId", c.id));
                return null;
            }

            // ---- 钱包 / 会员 ----
            case "GET /wallet": { JSONArray a = new JSONArray(); for (int i = me.txs.size() - 1; i >= 0; i--) a.put(me.txs.get(i)); return o("balance", me.balance, "txs", a); }
            case "GET /wallet/orders": return reversed(me.orders);
            case "GET /wallet/withdraws": return reversed(me.withdraws);
            case "POST /wallet/recharge": {
                double amt;
                try { amt = Double.parseDouble(b.optString("amount")); } catch (Exception e) { throw new Fail(400, "金额格式不正确"); }
                if (amt < 1 || amt > 100000) throw new Fail(400, "充值金额需在 1 - 100000 之间");
                String no = "R" + next();
                // 收银台金额带一个小尾数，便于链上对账；到账按下单金额
                String pay = new java.math.BigDecimal(b.optString("amount")).add(new java.math.BigDecimal("0.0000" + (10 + random.nextInt(90)))).toPlainString();
                me.orders.add(o("tradeNo", no, "amount", b.optString("amount"), "payAmount", pay, "status", "pending", "createdAt", now(),
                        "payUrl", url() + "/pay/" + no));
                return o("tradeNo", no, "payAmount", pay, "payUrl", url() + "/pay/" + no);
            }
            case "POST /wallet/transfer": {
                User to = user(b.optLong("toUserId"));
                long amt = b.optLong("amount");
                if (to.id == me.id) throw new Fail(400, "不能给自己转账");
                if (amt <= 0) throw new Fail(400, "金额必须大于 0");
                if (me.balance < amt) throw new Fail(400, "余额不足");
                me.balance -= amt;
                to.balance += amt;
                tx(me, "transfer_out", -amt, b.optString("note"));
                tx(to, "transfer_in", amt, b.optString("note"));
                send(me, direct(me.id, to.id), "transfer", b.optString("note"), o("amount", amt, "toUserId", to.id));
                return null;
            }
            case "GET /wallet/address": return o("address", me.address);
            case "POST /wallet/address": me.address = b.optString("address").trim(); return null;
            case "POST /wallet/withdraw": {
                long amt = b.optLong("amount");
                if (amt <= 0) throw new Fail(400, "金额必须大于 0");
                if (me.balance < amt) throw new Fail(400, "余额不足");
                me.balance -= amt;
                tx(me, "withdraw", -amt, b.optString("address"));
                me.withdraws.add(o("id", next(), "amountFen", amt, "address", b.optString("address"), "status", "pending", "createdAt", now()));
                return null;
            }
            case "POST /vip/buy": {
                int level = b.optInt("level"), months = b.optInt("months");
                if (level < 1 || level > 3 || months <= 0) throw new Fail(400, "请选择会员等级和时长");
                long price = vipPrice[level] * months;
                if (me.balance < price) throw new Fail(400, "余额不足");
                me.balance -= price;
                tx(me, "vip", -price, "开通会员");
                me.vipExpireAt = (me.vipLevel == level && me.vipExpireAt > now() ? me.vipExpireAt : now()) + months * 30L * 86_400_000L;
                me.vipLevel = level;
                return o("user", self(me));
            }

            // ---- 歌单 / 备份 ----
            case "GET /playlists": return o("lists", me.playlists, "updatedAt", me.playlistsAt);
            case "POST /playlists":
                me.playlists = b.optJSONArray("lists") == null ? new JSONArray() : b.optJSONArray("lists");
                me.playlistsAt = now();
                return o("updatedAt", me.playlistsAt);
            case "GET /backup": {
                JSONArray a = new JSONArray();
                for (Conv c : convs.values()) {
                    if (!c.members.containsKey(me.id)) continue;
                    JSONArray ms = new JSONArray();
                    for (Msg m : c.msgs) if (!m.hiddenFor.contains(me.id)) ms.put(msgJson(m, me.id));
                    a.put(o("id", c.id, "type", c.type, "name", convJson(c, me).optString("name"), "messages", ms));
                }
                return o("version", 1, "uid", me.id, "exportedAt", now(), "convs", a);
            }
            case "POST /backup/import": {
                // 恢复本人删除过的消息；已存在的跳过
                JSONObject bk = b.optJSONObject("backup");
                JSONArray cs = bk == null ? null : bk.optJSONArray("convs");
                int imported = 0, skipped = 0, touched = 0;
                for (int i = 0; cs != null && i < cs.length(); i++) {
                    JSONArray ms = cs.getJSONObject(i).optJSONArray("messages");
                    boolean any = false;
                    for (int j = 0; ms != null && j < ms.length(); j++) {
                        Msg m = msgs.get(ms.getJSONObject(j).optLong("id"));
                        if (m != null && convs.get(m.convId).members.containsKey(me.id) && m.hiddenFor.remove(me.id)) { imported++; any = true; }
                        else skipped++;
                    }
                    if (any) touched++;
                }
                return o("imported", imported, "skipped", skipped, "convs", touched);
            }
        }
        throw new Fail(404, "接口不存在");
    }

    // ---- 业务 ----
    private User addUser(long id, String phone, String password, String nickname) {
        User u = new User();
        u.id = id > 0 ? id : next();
        ids = Math.max(ids, u.id);
        u.phone = phone; u.password = password; u.nickname = nickname;
        users.put(u.id, u);
        return u;
    }

    private Conv group(long id, String name, long ownerId, long... members) {
        Conv c = newConv(id, "group");
        c.name = name;
        c.ownerId = ownerId;
        for (long m : members) c.members.put(user(m).id, new Member());
        c.members.computeIfAbsent(ownerId, k -> new Member()).role = "owner";
        return c;
    }

    private Conv newConv(long id, String type) {
        Conv c = new Conv();
        c.id = id > 0 ? id : next();
        ids = Math.max(ids, c.id);
        c.type = type;
        c.createdAt = now();
        c.order = ++tick;
        convs.put(c.id, c);
        return c;
    }

    private Conv direct(long a, long b) {
        for (Conv c : convs.values())
            if ("direct".equals(c.type) && c.members.containsKey(a) && c.members.containsKey(b) && c.members.size() == (a == b ? 1 : 2)) return c;
        Conv c = newConv(0, "direct");
        c.members.put(a, new Member());
        c.members.put(b, new Member());
        return c;
    }

    /** 入库并推送给全部成员（含发送者） */
    private Msg send(User me, Conv c, String type, String body, JSONObject extra) throws Exception {
        Member mem = c.members.get(me.id);
        if (mem.mutedUntil > now()) throw new Fail(403, "你已被禁言");
        Msg m = new Msg();
        m.type = type == null || type.isEmpty() ? "text" : type;
        m.body = body == null ? "" : body;
        m.extra = extra;
        if ("text".equals(m.type) && m.body.trim().isEmpty()) throw new Fail(400, "消息不能为空");
        if (extra != null && extra.has("fileId")) {
            Blob f = blobs.get(extra.optString("fileId"));
            if (f == null) throw new Fail(400, "文件不存在，请重新上传");
            m.fileUrl = "/files/" + f.id;
        }
        m.id = next(); m.convId = c.id; m.fromId = me.id; m.seq = ++c.seq; m.createdAt = now();
        c.msgs.add(m);
        msgs.put(m.id, m);
        c.order = ++tick;
        mem.lastRead = m.seq;
        // 群里 @昵称 记一条提及
        if ("group".equals(c.type) && "text".equals(m.type)) for (long uid : c.members.keySet()) {
            User u = users.get(uid);
            if (uid != me.id && m.body.contains("@" + u.nickname))
                u.mentions.add(o("id", m.id, "convId", c.id, "convName", c.name, "from", brief(me), "body", m.body, "createdAt", m.createdAt));
        }
        for (long uid : c.members.keySet()) push(uid, o("op", "msg", "msg", msgJson(m, uid)));
        return m;
    }

    private JSONObject convJson(Conv c, User me) throws Exception {
        JSONObject o = o("id", c.id, "type", c.type, "name", c.name, "unread", 0);
        if ("direct".equals(c.type)) {
            long pid = me.id;
            for (long uid : c.members.keySet()) if (uid != me.id) pid = uid;
            User p = users.get(pid);
            o.put("name", me.friends.getOrDefault(pid, ""));
            o.put("peer", o("id", p.id, "nickname", p.nickname, "online", sockets.containsKey(p.id)));
        } else {
            o.put("ownerId", c.ownerId).put("memberCount", c.members.size());
        }
        int unread = 0;
        long lastRead = c.members.get(me.id).lastRead;
        for (Msg m : c.msgs) if (m.seq > lastRead && m.fromId != me.id && !m.hiddenFor.contains(me.id)) unread++;
        o.put("unread", unread);
        Msg last = last(c, me.id);
        o.put("updatedAt", last == null ? c.createdAt : last.createdAt);
        if (last != null) o.put("lastMsg", o("type", last.recalled ? "system" : last.type, "body", last.recalled ? "消息已撤回" : last.body, "createdAt", last.createdAt));
        return o;
    }

    private Msg last(Conv c, long uid) {
        for (int i = c.msgs.size() - 1; i >= 0; i--) if (!c.msgs.get(i).hiddenFor.contains(uid)) return c.msgs.get(i);
        return null;
    }

    private JSONObject msgJson(Msg m, long viewer) throws Exception {
        JSONObject o = o("id", m.id, "convId", m.convId, "fromId", m.fromId, "from", brief(users.get(m.fromId)), "type", m.type,
                "body", m.recalled ? "" : m.body, "createdAt", m.createdAt, "seq", m.seq, "recalled", m.recalled);
        if (!m.recalled && !m.fileUrl.isEmpty()) o.put("fileUrl", m.fileUrl);
        if (!m.recalled && m.extra != null) o.put("extra", m.extra.toString());
        return o;
    }

    private JSONObject packet(long id, User me) {
        JSONObject p = packets.get(id);
        if (p == null || !convs.get(p.optLong("convId")).members.containsKey(me.id)) throw new Fail(404, "红包不存在");
        return p;
    }

    private JSONObject packetJson(JSONObject p, User me) throws Exception {
        JSONObject o = new JSONObject(p.toString());
        long mine = 0;
        JSONArray g = p.getJSONArray("grabs");
        for (int i = 0; i < g.length(); i++) if (g.getJSONObject(i).getJSONObject("user").getLong("id") == me.id) mine = g.getJSONObject(i).getLong("amountFen");
        return o.put("myAmountFen", mine).put("grabbed", mine > 0);
    }

    private JSONObject voteJson(JSONObject v, long me) throws Exception {
        JSONArray opts = new JSONArray(), mine = new JSONArray();
        Set<Long> voters = new HashSet<>();
        JSONArray src = v.getJSONArray("options");
        for (int i = 0; i < src.length(); i++) {
            JSONArray vs = src.getJSONObject(i).getJSONArray("voters");
            for (int j = 0; j < vs.length(); j++) voters.add(vs.getLong(j));
            if (contains(vs, me)) mine.put(i);
            opts.put(o("text", src.getJSONObject(i).getString("text"), "count", vs.length()));
        }
        return o("id", v.get("id"), "title", v.get("title"), "multiple", v.get("multiple"), "closed", v.get("closed"), "creatorId", v.get("creatorId"),
                "createdAt", v.get("createdAt"), "totalVoters", voters.size(), "options", opts, "myChoices", mine);
    }

    private JSONObject vote(long id, User me) {
        for (Conv c : convs.values()) for (JSONObject v : c.votes)
            if (v.optLong("id") == id && c.members.containsKey(me.id)) return v;
        throw new Fail(404, "投票不存在");
    }

    private JSONObject momentJson(Moment m, User me) throws Exception {
        JSONArray likes = new JSONArray(), comments = new JSONArray();
        for (long uid : m.likes) likes.put(brief(users.get(uid)));
        for (JSONObject c : m.comments) comments.put(o("id", c.get("id"), "text", c.get("text"), "createdAt", c.get("createdAt"), "user", brief(users.get(c.getLong("uid")))));
        return o("id", m.id, "user", brief(users.get(m.uid)), "text", m.text, "images", m.images, "videoUrl", m.videoUrl.isEmpty() ? null : m.videoUrl,
                "createdAt", m.createdAt, "mine", m.uid == me.id, "likedByMe", m.likes.contains(me.id), "likes", likes, "comments", comments);
    }

    private Moment moment(long id, User me) {
        Moment m = moments.get(id);
        if (m == null || (m.uid != me.id && !me.friends.containsKey(m.uid))) throw new Fail(404, "动态不存在");
        return m;
    }

    private JSONObject call(long id, User me) {
        JSONObject c = calls.get(id);
        if (c == null || (c.optLong("callerId") != me.id && c.optLong("calleeId") != me.id)) throw new Fail(404, "通话不存在");
        return c;
    }

    private void notify(User to, String kind, User from, String text) throws Exception { notify(to, kind, from, text, "notification"); }

    /** 存入通知列表并推送；op 为推送的事件名（入群申请推 joinreq） */
    private void notify(User to, String kind, User from, String text, String op) throws Exception {
        JSONObject n = o("id", next(), "kind", kind, "from", brief(from), "text", text, "read", false, "createdAt", now());
        to.notices.add(n);
        push(to.id, o("op", op, "notification", n));
    }

    void tx(User u, String kind, long amount, String note) throws Exception {
        u.txs.add(o("id", next(), "kind", kind, "amountFen", amount, "note", note, "createdAt", now()));
    }

    private Conv conv(long id, long uid) {
        Conv c = convs.get(id);
        if (c == null || !c.members.containsKey(uid)) throw new Fail(404, "会话不存在");
        return c;
    }

    private Conv group(long id, User me) {
        Conv c = conv(id, me.id);
        if (!"group".equals(c.type)) throw new Fail(400, "不是群聊");
        return c;
    }

    private Member member(Conv c, long uid) {
        Member m = c.members.get(uid);
        if (m == null) throw new Fail(404, "该用户不在群里");
        return m;
    }

    private void manager(Conv c, User me) { if ("member".equals(c.members.get(me.id).role)) throw new Fail(403, "只有群主或管理员可以操作"); }

    private void owner(Conv c, User me) { if (c.ownerId != me.id) throw new Fail(403, "只有群主可以操作"); }

    User user(long id) {
        User u = users.get(id);
        if (u == null) throw new Fail(404, "用户不存在");
        return u;
    }

    private User byPhone(String phone) {
        for (User u : users.values()) if (u.phone.equals(phone)) return u;
        return null;
    }

    private User withQuestion(String phone) {
        User u = byPhone(phone);
        if (u == null) throw new Fail(404, "该手机号未注册");
        if (u.question.isEmpty()) throw new Fail(400, "该账号未设置安全问题");
        return u;
    }

    private static void checkPhone(String p) { if (!p.matches("\\d{11}")) throw new Fail(400, "请输入 11 位手机号"); }

    private static void checkPassword(String p, String msg) {
        if (p.length() < 8 || !p.matches(".*[A-Za-z].*") || !p.matches(".*\\d.*")) throw new Fail(400, msg);
    }

    private JSONObject self(User u) throws Exception {
        return o("id", u.id, "nickname", u.nickname, "phone", u.phone, "vipLevel", u.vipLevel, "vipExpireAt", u.vipExpireAt);
    }

    private static JSONObject brief(User u) throws Exception { return o("id", u.id, "nickname", u.nickname); }

    private static JSONArray reversed(List<JSONObject> l) { JSONArray a = new JSONArray(); for (int i = l.size() - 1; i >= 0; i--) a.put(l.get(i)); return a; }

    private static boolean contains(JSONArray a, long v) { for (int i = 0; i < a.length(); i++) if (a.optLong(i) == v) return true; return false; }

    /** 键值对 → JSONObject（值为 null 的键省略） */
    private static JSONObject o(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    private long next() { return ++ids; }

    private static long now() { return System.currentTimeMillis(); }

    private String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** 上传时类型不具体（如 image/*）就看文件头 */
    private static String sniff(byte[] d, String mime) {
        if (mime != null && !mime.isEmpty() && !mime.contains("*")) return mime;
        if (d.length > 8 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') return "image/png";
        if (d.length > 3 && (d[0] & 0xff) == 0xFF && (d[1] & 0xff) == 0xD8) return "image/jpeg";
        if (d.length > 6 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F') return "image/gif";
        if (d.length > 12 && d[0] == 'R' && d[8] == 'W' && d[9] == 'E' && d[10] == 'B' && d[11] == 'P') return "image/webp";
        return "application/octet-stream";
    }

    // ---- WebSocket ----
    private void push(long uid, JSONObject ev) {
        List<Sock> l = sockets.get(uid);
        if (l != null) for (Sock s : new ArrayList<>(l)) s.sendText(ev.toString());
    }

    private void closeSockets(String token) {
        for (List<Sock> l : new ArrayList<>(sockets.values()))
            for (Sock s : new ArrayList<>(l)) if (s.sess.token.equals(token)) s.shut();
    }

    private void presence(long uid, boolean online) throws Exception {
        for (long f : users.get(uid).friends.keySet()) push(f, o("op", "presence", "userId", uid, "online", online));
    }

    private void roster(String room) throws Exception {
        JSONArray peers = new JSONArray();
        List<Sock> l = rooms.getOrDefault(room, new ArrayList<>());
        for (Sock s : l) peers.put(o("uid", s.uid, "name", s.name));
        for (Sock s : l) s.sendText(o("type", "roster", "peers", peers).toString());
    }

    /** SDP 的 m= 段：{kind, mid, direction, msid 流 id, msid 轨道 id} */
    private static List<String[]> mlines(String sdp) {
        List<String[]> out = new ArrayList<>();
        String[] m = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) out.add(m = new String[] {line.substring(2).split(" ")[0], String.valueOf(out.size()), "sendrecv", null, null});
            else if (m == null) continue;
            else if (line.startsWith("a=mid:")) m[1] = line.substring(6);
            else if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) m[2] = line.substring(2);
            else if (line.startsWith("a=msid:")) { String[] p = (line.substring(7) + " -").split(" "); m[3] = p[0]; m[4] = p[1]; }
        }
        return out;
    }

    /** SFU 一侧的 SDP：s.secs 每段 {kind, mid, 来源 uid?, 来源轨道?, 转发中?}；成员自己发布的段由 SFU 接收 */
    private static String sfuSdp(Sock s) {
        StringBuilder b = new StringBuilder("v=0\r\no=- 1 " + ++s.sdpVersion + " IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (String[] x : s.secs) {
            boolean send = x[4] != null, recv = false;
            for (String[] p : s.pub) recv |= p[1].equals(x[1]);
            b.append("m=").append(x[0]).append(" 9 UDP/TLS/RTP/SAVPF ").append("audio".equals(x[0]) ? "111" : "96")
                    .append("\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(x[1]).append("\r\na=")
                    .append(send ? (recv ? "sendrecv" : "sendonly") : (recv ? "recvonly" : "inactive")).append("\r\n");
            if (send) b.append("a=msid:").append(x[2]).append(' ').append(x[3]).append("\r\n");
        }
        return b.toString();
    }

    /** 成员的 offer：记下它发布的段并应答，再把各成员缺的转发流 offer 给它们 */
    private void sfuOffer(Sock s, String sdp) throws Exception {
        List<String[]> secs = new ArrayList<>(), pub = new ArrayList<>();
        for (String[] m : mlines(sdp)) {
            String[] f = null;
            for (String[] x : s.secs) if (x[1].equals(m[1])) f = x;
            secs.add(f != null ? f : new String[] {m[0], m[1], null, null, null});
            if (m[2].startsWith("send")) pub.add(new String[] {m[0], m[1], m[4] == null ? m[1] : m[4]});
        }
        s.secs = secs;
        s.pub = pub;
        s.sendText(o("type", "answer", "sdp", o("type", "answer", "sdp", sfuSdp(s))).toString());
        sfuForward(s.room);
    }

    /** 每个已协商过的成员：其他成员发布的段以 mid "u<uid>-<mid>"、流 id = 发布者 uid 转发，停发的段置为不发送 */
    private void sfuForward(String room) throws Exception {
        List<Sock> l = rooms.getOrDefault(room, new ArrayList<>());
        for (Sock t : l) {
            if (t.sdpVersion == 0) continue;
            Map<String, String[]> live = new LinkedHashMap<>();
            for (Sock p : l) if (p != t) for (String[] x : p.pub) live.put("u" + p.uid + "-" + x[1], new String[] {x[0], "u" + p.uid + "-" + x[1], String.valueOf(p.uid), x[2], "1"});
            boolean changed = false;
            for (String[] x : t.secs) if (x[2] != null && (x[4] != null) != live.containsKey(x[1])) { x[4] = x[4] == null ? "1" : null; changed = true; }
            for (String[] x : t.secs) live.remove(x[1]);
            changed |= !live.isEmpty();
            t.secs.addAll(live.values());
            if (changed) t.sendText(o("type", "offer", "sdp", o("type", "offer", "sdp", sfuSdp(t))).toString());
        }
    }

    @Override protected WebSocket openWebSocket(IHTTPSession h) { return new Sock(h); }

    class Sock extends WebSocket {
        long uid;
        Sess sess;
        String room, name;
        boolean registered;
        int sdpVersion;
        List<String[]> secs = new ArrayList<>(), pub = new ArrayList<>();

        Sock(IHTTPSession h) { super(h); }

        void sendText(String s) { try { send(s); } catch (Exception ignored) {} }

        void shut() { try { close(WebSocketFrame.CloseCode.PolicyViolation, "logged out", false); } catch (Exception ignored) {} }

        @Override protected void onOpen() {
            Map<String, String> p = getHandshakeRequest().getParms();
            synchronized (StubServer.this) {
                try {
                    if ("/sfu".equals(getHandshakeRequest().getUri())) {
                        // 房间名册；offer 由 sfuOffer 应答并转发（媒体不经替身）
                        uid = Long.parseLong(p.getOrDefault("uid", "0"));
                        JSONObject t = sfuTokens.get(uid);
                        if (t == null || !t.getString("token").equals(p.get("token")) || !t.getString("room").equals(p.get("room"))) { shut(); return; }
                        room = t.getString("room");
                        name = p.getOrDefault("name", users.get(uid).nickname);
                        rooms.computeIfAbsent(room, k -> new ArrayList<>()).add(this);
                        registered = true;
                        roster(room);
                        return;
                    }
                    sess = sessions.get(p.getOrDefault("token", ""));
                    if (sess == null) { shut(); return; }
                    uid = sess.uid;
                    boolean first = !sockets.containsKey(uid);
                    sockets.computeIfAbsent(uid, k -> new ArrayList<>()).add(this);
                    registered = true;
                    if (first) presence(uid, true);
                } catch (Exception ignored) {}
            }
        }

        @Override protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean remote) {
            synchronized (StubServer.this) {
                if (!registered) return;
                registered = false;
                try {
                    if (room != null) { rooms.get(room).remove(this); roster(room); sfuForward(room); return; }
                    List<Sock> l = sockets.get(uid);
                    l.remove(this);
                    if (l.isEmpty()) { sockets.remove(uid); presence(uid, false); }
                } catch (Exception ignored) {}
            }
        }

        /** call:* 信令转发给 to 的全部连接，from 改为发送者 id（邀请带昵称） */
        @Override protected void onMessage(WebSocketFrame frame) {
            synchronized (StubServer.this) {
                try {
                    if (!registered) return;
                    JSONObject ev = new JSONObject(frame.getTextPayload());
                    // SFU：只处理 offer（媒体不经替身，answer / ice 无需处理）
                    if (room != null) { if ("offer".equals(ev.optString("type"))) sfuOffer(this, ev.getJSONObject("sdp").getString("sdp")); return; }
                    String op = ev.optString("op");
                    if (!op.startsWith("call:")) return;
                    ev.put("from", uid);
                    if ("call:invite".equals(op)) {
                        ev.put("from", brief(users.get(uid)));
                        Conv c = convs.get(ev.optLong("convId"));
                        if ("group".equals(ev.optString("mode")) && c != null && !ev.has("groupName")) ev.put("groupName", c.name);
                    }
                    push(ev.optLong("to"), ev);
                } catch (Exception ignored) {}
            }
        }

        @Override protected void onPong(WebSocketFrame frame) {}

        @Override protected void onException(IOException e) {}
    }
}
