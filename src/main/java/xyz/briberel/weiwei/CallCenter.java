/*
 * Routes call events from the socket. An invite opens a call screen when the app is visible, or
 * posts a full-screen notification when it is not. Later call events go to whichever call screen
 * has registered through attach or attachGroup. Weak references let a closed screen be collected
 * even if it never detaches.
 */
package xyz.briberel.weiwei;

import android.content.Intent;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * 全局常驻的来电总机（App 级单例）：
 * - 前台来电 → 拉起通话页
 * - App 在后台收到来电 → 改走全屏来电通知
 * 通话页生命周期内 attach/detach 自己，其余 call: 事件经此路由给它。
 */
public class CallCenter implements Ws.Listener {

    private final App app;
    /**
     * Weak, so this app-wide router does not keep a finished one-to-one call screen alive;
     * current() returns null once that screen is collected.
     */
    private WeakReference<CallActivity> active = new WeakReference<>(null);

    public CallCenter(App app) { this.app = app; }

    public void attach(CallActivity a) { active = new WeakReference<>(a); }

    public void detach(CallActivity a) {
        // Clears only if the caller is the registered screen, so an old screen closing late cannot
        // unregister a newer one that attached after it.
        if (active.get() == a) active = new WeakReference<>(null);
    }

    public CallActivity current() { return active.get(); }

    @Override
    public void onEvent(JSONObject ev) {
        String op = ev.optString("op");
        // 群麦位实时事件：有群通话页则交给它
        if ("call:mic".equals(op)) {
            // Reads the static GroupCallActivity.current, not currentGroup(). When that is null, a
            // call:mic event falls through to the general call: routing below.
            GroupCallActivity gcm = GroupCallActivity.current;
            if (gcm != null) { gcm.onMicEvent(ev); return; }
        }
        if ("call:invite".equals(op)) {
            // Any invite, group or one-to-one, is dropped while a one-to-one call screen is
            // registered.
            if (current() != null) return; // 已在单聊通话页，不打断
            // 群通话来电：call:invite + mode=group（前台拉群通话页，后台用全屏来电通知）
            if ("group".equals(ev.optString("mode"))) {
                if (!App.isForeground()) { NotificationHelper.showIncomingGroupCall(app, ev); return; }
                JSONObject gfrom = ev.optJSONObject("from");
                Intent g = new Intent(app, GroupCallActivity.class);
                g.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                g.putExtra("incoming", true);
                g.putExtra("callId", ev.optLong("callId"));
                // The caller comes either as a "from" object with id and nickname, or as a bare
                // numeric "from". In the bare case the name falls back to the default text.
                g.putExtra("callerId", gfrom != null ? gfrom.optLong("id") : ev.optLong("from"));
                g.putExtra("callerName", gfrom != null ? gfrom.optString("nickname", "群成员") : "群成员");
                g.putExtra("kind", ev.optString("kind", "audio"));
                g.putExtra("convId", ev.optLong("convId"));
                g.putExtra("groupName", ev.optString("groupName", ""));
                g.putExtra("sfu", ev.optBoolean("sfu"));
                app.startActivity(g);
                return;
            }
            // 单聊来电：前台拉起页，后台改走通知
            if (App.isForeground()) {
                JSONObject from = ev.optJSONObject("from");
                Intent i = new Intent(app, CallActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("incoming", true);
                i.putExtra("callId", ev.optLong("callId"));
                i.putExtra("peerId", from != null ? from.optLong("id") : ev.optLong("from"));
                i.putExtra("peerName", from != null ? from.optString("nickname", "对方") : "对方");
                i.putExtra("kind", ev.optString("kind", "audio"));
                i.putExtra("convId", ev.optLong("convId"));
                app.startActivity(i);
            } else {
                NotificationHelper.showIncomingCall(app, ev);
            }
            return;
        }
        // 其余通话事件 → 优先投给群通话页，否则给单聊通话页
        if (op != null && op.startsWith("call:")) {
            GroupCallActivity gc = currentGroup();
            if (gc != null) { gc.onEvent(ev); return; }
        }
        CallActivity a = current();
        if (a != null && op != null && op.startsWith("call:")) a.onWsEvent(ev);
    }

    // —— 群通话常驻（群通话页 attach 自己，WS 事件经此路由）——
    private WeakReference<GroupCallActivity> groupActive = new WeakReference<>(null);
    public void attachGroup(GroupCallActivity a) { groupActive = new WeakReference<>(a); }
    public void detachGroup(GroupCallActivity a) { if (groupActive.get() == a) groupActive = new WeakReference<>(null); }
    public GroupCallActivity currentGroup() { return groupActive.get(); }
}
