/*
 * Wraps the chat server's HTTP JSON endpoints. Each public method builds a path and a key/value
 * body, then hands it to get, post or req, which return the parsed JSONObject or JSONArray or
 * throw an Exception carrying the server's error text. Each request reads the bearer token from
 * the shared Session at call time. The blocking methods are meant for a worker thread: async runs
 * a Task on the shared daemon pool and posts the result or message back to the main looper. fire
 * sends without waiting and drops failures, while iceServers blocks its caller until the pool
 * finishes the request.
 */
package xyz.briberel.weiwei;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 服务端接口：每个方法是一次同步 HTTP JSON 调用（带 token），出错抛出带服务端提示的异常。
 * 页面用 async 在后台执行，结果回到主线程。
 */
public class Api {

    /**
     * async calls exactly one of these for each task, always on the main thread.
     */
    public interface Cb<T> { void ok(T value); void fail(String message); }

    /**
     * The blocking work to run off the main thread; any exception it throws becomes the fail
     * message.
     */
    public interface Task<T> { T run() throws Exception; }

    /**
     * Shared by every Api instance. The cached pool starts a thread for each concurrent request
     * and reuses idle ones, and the daemon threads named "api" do not keep the JVM alive.
     */
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "api");
        t.setDaemon(true);
        return t;
    });

    /**
     * Supplies the bearer token for every request and receives the refreshed user in vipBuy.
     */
    private final Session session;

    public Api(Session session) { this.session = session; }

    /** 服务器地址（系统属性 weiwei.server），不带结尾斜杠 */
    public static String base() { return System.getProperty("weiwei.server", "https://chat.example"); }

    /**
     * The Handler is bound to the main looper, so async may be called from any thread. A null
     * result from the task is passed to ok unchanged. When an exception has no message, its
     * toString (the class name) is used, so fail never receives null.
     */
    public <T> void async(Task<T> task, Cb<T> cb) {
        Handler main = new Handler(Looper.getMainLooper());
        POOL.execute(() -> {
            try {
                T v = task.run();
                main.post(() -> cb.ok(v));
            } catch (Exception e) {
                String m = e.getMessage() != null ? e.getMessage() : e.toString();
                main.post(() -> cb.fail(m));
            }
        });
    }

    // ---- 请求 ----
    /** body 为 JSON 或 File（原样上传）；返回 JSONObject / JSONArray，HTTP 错误抛出服务端的 error */
    private static Object req(String token, String method, String path, Object body) throws Exception {
        // The path is appended after "/api", so callers pass it with a leading slash and with any
        // query values already encoded.
        HttpURLConnection c = (HttpURLConnection) new URL(base() + "/api" + path).openConnection();
        // Connect timeout is 10 s and read timeout 30 s; either one expiring surfaces as an
        // exception from this blocking call.
        c.setConnectTimeout(10000);
        c.setReadTimeout(30000);
        c.setRequestMethod(method);
        c.setRequestProperty("User-Agent", "WeiWei/1.0 (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")");
        // With no token, as for login and register, no Authorization header is sent.
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            // A File body streams with a fixed length taken from the file size, so
            // HttpURLConnection does not buffer it; a JSON body is written as the UTF-8 text of
            // its toString.
            if (body instanceof File) c.setFixedLengthStreamingMode(((File) body).length());
            c.setRequestProperty("Content-Type", body instanceof File ? "application/octet-stream" : "application/json; charset=utf-8");
            try (OutputStream out = c.getOutputStream()) {
                if (body instanceof File) try (InputStream in = new FileInputStream((File) body)) { copy(in, out); }
                else out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // This sends the request and blocks until the status line arrives.
        int code = c.getResponseCode();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // A status below 400 is read from the normal stream, anything else from the error stream,
        // which may be null when the server sent no body.
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) { if (in != null) copy(in, buf); }
        String s = buf.toString("UTF-8").trim();
        // A blank body yields null, so get and post callers can receive null. Otherwise nextValue
        // parses the first JSON value, whether object, array or scalar.
        Object v = s.isEmpty() ? null : new JSONTokener(s).nextValue();
        // Example: 403 with {"error":"no permission"} throws "no permission"; 500 with an empty or
        // non-JSON body throws "请求失败（500）".
        if (code >= 400) {
            String err = v instanceof JSONObject ? ((JSONObject) v).optString("error", "") : "";
            throw new Exception(err.isEmpty() ? "请求失败（" + code + "）" : err);
        }
        return v;
    }

    /**
     * Reads through an 8 KB buffer until read returns -1 at end of stream; read returns 0 only for
     * an empty buffer, so the > 0 test stops at the end.
     */
    private static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0) out.write(b, 0, n);
    }

    /**
     * T is whatever type the caller assigns to, so a response of another shape fails with
     * ClassCastException at the caller, not here.
     */
    @SuppressWarnings("unchecked")
    private <T> T get(String path) throws Exception { return (T) req(session.token(), "GET", path, null); }

    /** kv：键值对，组成 JSON 请求体 */
    @SuppressWarnings("unchecked")
    private <T> T post(String path, Object... kv) throws Exception {
        // kv must alternate a String key and its value; an odd length throws
        // ArrayIndexOutOfBoundsException. A null value leaves that key out, since JSONObject.put
        // with null removes the mapping. Example: post(p, "a", 1, "b", null) sends {"a":1}.
        JSONObject b = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) b.put((String) kv[i], kv[i + 1]);
        return (T) req(session.token(), "POST", path, b);
    }

    /** 主线程直接调用的接口：后台发出，不等结果 */
    private void fire(String path, Object... kv) {
        // The token is read here on the calling thread before the task runs, so a later
        // session.clear() does not take it from this request. The body is built on the worker, and
        // every exception, HTTP errors included, is discarded.
        String token = session.token();
        POOL.execute(() -> {
            try {
                JSONObject b = new JSONObject();
                for (int i = 0; i < kv.length; i += 2) b.put((String) kv[i], kv[i + 1]);
                req(token, "POST", path, b);
            } catch (Exception ignored) {}
        });
    }

    /**
     * A null string becomes an empty parameter; URLEncoder uses form encoding, so a space becomes
     * "+".
     */
    private static String enc(String s) throws Exception { return URLEncoder.encode(s == null ? "" : s, "UTF-8"); }

    // ---- 账号与安全 ----
    public JSONObject login(String phone, String password) throws Exception { return post("/auth/login", "phone", phone, "password", password); }
    /**
     * A null nickname or inviteCode is simply left out of the body.
     */
    public void register(String phone, String password, String nickname, String inviteCode) throws Exception { post("/auth/register", "phone", phone, "password", password, "nickname", nickname, "inviteCode", inviteCode); }
    public JSONObject securityQuestion(String phone) throws Exception { return post("/auth/question", "phone", phone); }
    public void resetByQuestion(String phone, String answer, String newPassword) throws Exception { post("/auth/reset", "phone", phone, "answer", answer, "newPassword", newPassword); }
    public void changePassword(String oldPassword, String newPassword) throws Exception { post("/auth/password", "oldPassword", oldPassword, "newPassword", newPassword); }
    public void setSecurityQuestion(String question, String answer, String password) throws Exception { post("/auth/security-question", "question", question, "answer", answer, "password", password); }
    public JSONArray sessions() throws Exception { return get("/auth/sessions"); }
    public void revokeSession(long id) throws Exception { post("/auth/sessions/revoke", "id", id); }
    /**
     * With no pairs, post still sends an empty JSON object {} as the body.
     */
    public void revokeOtherSessions() throws Exception { post("/auth/sessions/revoke-others"); }
    /** 退出登录：在主线程调用，token 先取出，随后本地即清空 */
    public void logout() { fire("/auth/logout"); }

    // ---- 会话 / 联系人 / 消息 ----
    public JSONArray convs() throws Exception { return get("/convs"); }
    public JSONArray contacts() throws Exception { return get("/contacts"); }
    public JSONObject directConv(long userId) throws Exception { return post("/convs/direct", "userId", userId); }
    public JSONArray messages(long convId, int limit) throws Exception { return get("/convs/" + convId + "/messages?limit=" + limit); }
    /**
     * Same endpoint as messages, with an extra before id in the query for loading an earlier page.
     */
    public JSONArray messagesBefore(long convId, long beforeId, int limit) throws Exception { return get("/convs/" + convId + "/messages?before=" + beforeId + "&limit=" + limit); }
    /**
     * When extra is null, no "extra" key is sent.
     */
    public JSONObject sendMessage(long convId, String type, String body, JSONObject extra) throws Exception { return post("/convs/" + convId + "/messages", "type", type, "body", body, "extra", extra); }
    public void recall(long messageId) throws Exception { post("/messages/" + messageId + "/recall"); }
    /**
     * The ids become a JSON array of numbers: {1, 2} is sent as {"ids":[1,2]}.
     */
    public void deleteMessages(long[] ids) throws Exception { post("/messages/delete", "ids", new JSONArray(ids)); }
    /** 上传文件：原始字节作请求体，文件名与类型放在查询参数；返回 {id, name, size, mime, url} */
    public JSONObject upload(File file, String mime) throws Exception {
        // The file name and mime type are URL-encoded into the query, and a null mime is sent
        // empty. A blank response returns null; an array response throws ClassCastException at
        // this cast.
        return (JSONObject) req(session.token(), "POST", "/upload?name=" + enc(file.getName()) + "&mime=" + enc(mime), file);
    }

    // ---- 红包 ----
    public JSONObject createRedPacket(long convId, long totalFen, int count, String greeting) throws Exception { return post("/redpackets", "convId", convId, "totalFen", totalFen, "count", count, "greeting", greeting); }
    public JSONObject redPacket(long packetId) throws Exception { return get("/redpackets/" + packetId); }
    public JSONObject grabRedPacket(long packetId) throws Exception { return post("/redpackets/" + packetId + "/grab"); }

    // ---- 群 ----
    public JSONObject groupDetail(long convId) throws Exception { return get("/groups/" + convId); }
    /**
     * fields is nested as an object under "fields", not merged into the top-level body.
     */
    public void updateGroup(long convId, JSONObject fields) throws Exception { post("/groups/" + convId + "/update", "fields", fields); }
    public void groupRemark(long convId, long userId, String remark) throws Exception { post("/groups/" + convId + "/remark", "userId", userId, "remark", remark); }
    /**
     * minutes is sent even when muted is false.
     */
    public void muteMember(long convId, long userId, boolean muted, int minutes) throws Exception { post("/groups/" + convId + "/mute", "userId", userId, "muted", muted, "minutes", minutes); }
    public void groupSetAdmin(long convId, long userId, boolean admin) throws Exception { post("/groups/" + convId + "/admin", "userId", userId, "admin", admin); }
    public void groupRemoveMember(long convId, long userId) throws Exception { post("/groups/" + convId + "/remove", "userId", userId); }
    public void groupTransfer(long convId, long userId) throws Exception { post("/groups/" + convId + "/transfer", "userId", userId); }
    public void addGroupMembers(long convId, JSONArray userIds) throws Exception { post("/groups/" + convId + "/members", "userIds", userIds); }
    public void leaveGroup(long convId) throws Exception { post("/groups/" + convId + "/leave"); }
    public JSONArray joinRequests(long convId) throws Exception { return get("/groups/" + convId + "/join-requests"); }
    /**
     * The request id travels in the path; approve is the only body field.
     */
    public void handleJoinRequest(long convId, long requestId, boolean approve) throws Exception { post("/groups/" + convId + "/join-requests/" + requestId, "approve", approve); }
    public JSONArray votes(long convId) throws Exception { return get("/groups/" + convId + "/votes"); }
    public void createVote(long convId, String title, JSONArray options, boolean multiple) throws Exception { post("/groups/" + convId + "/votes", "title", title, "options", options, "multiple", multiple); }
    public void closeVote(long voteId) throws Exception { post("/votes/" + voteId + "/close"); }
    public void castVote(long voteId, JSONArray options) throws Exception { post("/votes/" + voteId + "/cast", "options", options); }
    public JSONObject groupFiles(long convId) throws Exception { return get("/groups/" + convId + "/files"); }
    public void addGroupFile(long convId, String fileId, String name, String mime, long size) throws Exception { post("/groups/" + convId + "/files", "fileId", fileId, "name", name, "mime", mime, "size", size); }
    public void groupFileDelete(long convId, long msgId) throws Exception { post("/groups/" + convId + "/files/delete", "msgId", msgId); }
    public JSONObject groupQr(long convId) throws Exception { return get("/groups/" + convId + "/qr"); }

    // ---- 朋友圈 ----
    public JSONArray moments(int limit) throws Exception { return get("/moments?limit=" + limit); }
    public JSONArray momentsOf(long userId, int limit) throws Exception { return get("/moments?userId=" + userId + "&limit=" + limit); }
    /**
     * The two-argument form sends an empty video id.
     */
    public void createMoment(String text, JSONArray imageIds) throws Exception { createMoment(text, imageIds, ""); }
    public void createMoment(String text, JSONArray imageIds, String videoId) throws Exception { post("/moments", "text", text, "images", imageIds, "video", videoId); }
    public JSONObject momentViewers(long momentId) throws Exception { return get("/moments/" + momentId + "/viewers"); }
    public void momentDelete(long momentId) throws Exception { post("/moments/" + momentId + "/delete"); }
    public void likeMoment(long momentId) throws Exception { post("/moments/" + momentId + "/like"); }
    public void commentMoment(long momentId, String text) throws Exception { post("/moments/" + momentId + "/comments", "text", text); }
    public void momentCommentDelete(long momentId, long commentId) throws Exception { post("/moments/" + momentId + "/comments/" + commentId + "/delete"); }
    public void createReport(String targetType, long targetId, String reason, String detail) throws Exception { post("/reports", "targetType", targetType, "targetId", targetId, "reason", reason, "detail", detail); }

    // ---- 收藏 / 搜索 / 提及 / 通知 ----
    public JSONArray favorites() throws Exception { return get("/favorites"); }
    public void deleteFavorite(long id) throws Exception { post("/favorites/" + id + "/delete"); }
    /**
     * enc keeps characters such as & or # in q from breaking the query string; a null q searches
     * for an empty string.
     */
    public JSONObject globalSearch(String q) throws Exception { return get("/search?q=" + enc(q)); }
    public JSONArray mentions() throws Exception { return get("/mentions"); }
    public JSONObject notifications() throws Exception { return get("/notifications"); }
    /**
     * With null ids the body carries only "all"; otherwise the ids become a JSON array.
     */
    public void markNotificationsRead(boolean all, long[] ids) throws Exception { post("/notifications/read", "all", all, "ids", ids == null ? null : new JSONArray(ids)); }

    // ---- 通话 ----
    public long createCall(long peerId, String kind, long convId) throws Exception { return this.<JSONObject>post("/calls", "peerId", peerId, "kind", kind, "convId", convId).optLong("id"); }
    /**
     * Same endpoint as createCall with "group": true added; the userId is sent under the key
     * "peerId".
     */
    public long createGroupCall(long userId, String kind, long convId) throws Exception { return this.<JSONObject>post("/calls", "peerId", userId, "kind", kind, "convId", convId, "group", true).optLong("id"); }
    public void acceptCall(long callId) throws Exception { post("/calls/" + callId + "/accept"); }
    /** 结束通话记录：在主线程调用，后台发出 */
    public void endCall(long callId, String status, int durationSec) { fire("/calls/" + callId + "/end", "status", status, "durationSec", durationSec); }
    public JSONArray calls() throws Exception { return get("/calls"); }
    /** 也会在主线程调用，所以请求放到后台线程并等它结束 */
    public JSONArray iceServers() throws Exception { return POOL.submit(() -> this.<JSONArray>get("/ice-servers")).get(); }
    public JSONObject sfuToken(long convId) throws Exception { return post("/sfu/token", "convId", convId); }
    public JSONObject convMicRequest(long convId) throws Exception { return post("/convs/" + convId + "/mic/request"); }
    public JSONObject convMicStatus(long convId) throws Exception { return get("/convs/" + convId + "/mic"); }
    public JSONArray convMicPending(long convId) throws Exception { return get("/convs/" + convId + "/mic/pending"); }
    public void convMicDecide(long convId, long userId, boolean agree) throws Exception { post("/convs/" + convId + "/mic/decide", "userId", userId, "agree", agree); }
    public void convMicKick(long convId, long userId) throws Exception { post("/convs/" + convId + "/mic/kick", "userId", userId); }

    // ---- 钱包 / 会员 ----
    public JSONObject wallet() throws Exception { return get("/wallet"); }
    public JSONArray usdtOrders() throws Exception { return get("/wallet/orders"); }
    public JSONArray withdraws() throws Exception { return get("/wallet/withdraws"); }
    /**
     * amount is passed through as a string, unparsed.
     */
    public JSONObject usdtCreate(String amount) throws Exception { return post("/wallet/recharge", "amount", amount); }
    public void transferMoney(long toUserId, long amount, String note) throws Exception { post("/wallet/transfer", "toUserId", toUserId, "amount", amount, "note", note); }
    public JSONObject usdtAddressGet() throws Exception { return get("/wallet/address"); }
    public void usdtAddressSet(String address) throws Exception { post("/wallet/address", "address", address); }
    /**
     * atoms are sent under the key "amount".
     */
    public void withdrawAtoms(long atoms, String address) throws Exception { post("/wallet/withdraw", "amount", atoms, "address", address); }
    /** 开通会员；返回的新资料存入 session（会员页从 session 读等级） */
    public void vipBuy(int level, int months) throws Exception {
        // r is null when the body is blank. Session's user is replaced only when the response
        // holds a "user" object, and setUser also persists it.
        JSONObject r = post("/vip/buy", "level", level, "months", months);
        if (r != null && r.optJSONObject("user") != null) session.setUser(r.optJSONObject("user"));
    }

    // ---- 歌单 / 备份 / 更新 ----
    public JSONObject playlistsGet() throws Exception { return get("/playlists"); }
    public JSONObject playlistsPut(JSONArray lists) throws Exception { return post("/playlists", "lists", lists); }
    public JSONObject backupExport() throws Exception { return get("/backup"); }
    /**
     * The backup object is nested under the key "backup".
     */
    public JSONObject backupImport(JSONObject backup) throws Exception { return post("/backup/import", "backup", backup); }
    /** 最新版本 {version, url, notes} */
    public JSONObject latestVersion() throws Exception { return get("/app/version"); }
}
