/*
 * Shows one group conversation's details and lets the user act on the group: members, notice,
 * avatar, votes, join requests, calls, adding members, leaving, and shared files. onCreate reads
 * the conversation id, wires each button to a dialog method, and calls loadDetail. loadDetail
 * fetches the group and its member list, works out the current user's role in myRole, and fills
 * the member list through renderMembers. Most actions that change the group call loadDetail again
 * on success, so the list and the role-gated options follow the server's state. The avatar and
 * file pickers come back through onActivityResult, which copies the picked content into the cache
 * directory and uploads it.
 */
package xyz.briberel.weiwei.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

import xyz.briberel.weiwei.Api;
import xyz.briberel.weiwei.App;
import xyz.briberel.weiwei.GroupCallActivity;
import xyz.briberel.weiwei.R;
import xyz.briberel.weiwei.util.Ui;

/** Group info: members, member admin, notice, votes, join requests, calls and group files. */
public class GroupInfoActivity extends Activity {
    /**
     * Intent extra key for the conversation id; onCreate reads it with a default of 0 when the
     * caller leaves it out.
     */
    public static final String EXTRA_CONV_ID = "convId";
    private final App app = App.get();
    private long convId;
    private long ownerId;
    /**
     * Placeholder title used until loadDetail replaces it with the server's name. The QR and call
     * screens receive whatever value is current when their button is tapped.
     */
    private String groupName = "\u7fa4\u804a";
    /**
     * Raw member entries from the last group detail response. Each entry carries a "user" object
     * and a "role". It can become null if a response has no "members" array, which is why every
     * loop over it checks for null first.
     */
    private JSONArray members = new JSONArray();
    /**
     * Current user's role, recomputed by each loadDetail. It gates the owner and admin options in
     * memberActionDialog, the join-request button, vote closing and file deletion.
     */
    private String myRole = "member";
    private android.widget.TextView noticeView;
    private android.widget.ListView memberList;
    private android.widget.ArrayAdapter<String> memberAdapter;
    /**
     * memberItems and memberLabels are parallel lists: index i of one matches index i of the other
     * and the list row at position i. renderMembers keeps them in step.
     */
    private final java.util.List<JSONObject> memberItems = new java.util.ArrayList<>();
    private final java.util.List<JSONObject> groupFiles = new java.util.ArrayList<>();
    private final java.util.List<String> memberLabels = new java.util.ArrayList<>();

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b); setContentView(R.layout.activity_group_info);
        convId = getIntent().getLongExtra(EXTRA_CONV_ID, 0);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        noticeView = findViewById(R.id.group_notice);
        memberList = findViewById(R.id.member_list);
        // The adapter is backed by memberLabels itself, so renderMembers has to change that same
        // list in place and then notify the adapter; assigning a new list would leave the adapter
        // showing the old one.
        memberAdapter = new android.widget.ArrayAdapter<>(this, android.R.layout.simple_list_item_1, memberLabels);
        memberList.setAdapter(memberAdapter);
        findViewById(R.id.btn_notice).setOnClickListener(v -> editNotice());
        // Avatar picking asks for any image. The result returns to onActivityResult under
        // REQ_AVATAR.
        findViewById(R.id.btn_group_avatar).setOnClickListener(v -> { Intent it = new Intent(Intent.ACTION_GET_CONTENT); it.setType("image/*"); it.addCategory(Intent.CATEGORY_OPENABLE); startActivityForResult(it, REQ_AVATAR); });
        findViewById(R.id.btn_qr).setOnClickListener(v -> { Intent it = new Intent(this, GroupQrActivity.class); it.putExtra("convId", convId); it.putExtra("name", groupName); startActivity(it); });
        findViewById(R.id.btn_vote).setOnClickListener(v -> showVotesDialog());
        // The dialog's first item maps to "audio" and the second to "video", and that kind string
        // is passed to the member picker.
        findViewById(R.id.btn_group_call).setOnClickListener(v -> new android.app.AlertDialog.Builder(this).setTitle("\u7fa4\u901a\u8bdd").setItems(new String[]{"\u8bed\u97f3\u901a\u8bdd", "\u89c6\u9891\u901a\u8bdd"}, (d, i) -> showCallMemberPicker(i == 1 ? "video" : "audio")).setNegativeButton("\u53d6\u6d88", null).show());
        findViewById(R.id.btn_join).setOnClickListener(v -> showJoinRequests());
        findViewById(R.id.btn_add_member).setOnClickListener(v -> addMembersDialog());
        findViewById(R.id.btn_files).setOnClickListener(v -> showFilesDialog());
        findViewById(R.id.btn_leave).setOnClickListener(v -> leaveGroup());
        // Long-pressing a member opens the action dialog for that row. The bounds check guards
        // against a position outside memberItems, which renderMembers rebuilds. Returning true
        // consumes the long press.
        memberList.setOnItemLongClickListener((parent, view, pos, id) -> { if (pos >= 0 && pos < memberItems.size()) memberActionDialog(memberItems.get(pos)); return true; });
        loadDetail();
    }

    /** Pick other members for a group call (more than 6 opens a big room). */
    private void showCallMemberPicker(final String kind) {
        // The current user is left out of the candidate list, so the call can only target other
        // members.
        long me = app.session.uid();
        final java.util.List<Long> ids = new java.util.ArrayList<>();
        final java.util.List<String> labels = new java.util.ArrayList<>();
        // ids and labels are filled together, so a checked index maps straight to a user id.
        // Entries without a "user" object are skipped in both lists.
        for (int i = 0; members != null && i < members.length(); i++) {
            JSONObject mm = members.optJSONObject(i);
            JSONObject u = mm == null ? null : mm.optJSONObject("user");
            if (u == null) continue;
            long uid = u.optLong("id");
            if (uid == me) continue;
            ids.add(uid);
            labels.add(u.optString("nickname", "\u7fa4\u6210\u5458"));
        }
        if (labels.isEmpty()) { Ui.toast(this, "\u7fa4\u5185\u6ca1\u6709\u5176\u4ed6\u6210\u5458"); return; }
        // Holds the checkbox state by index. The multi-choice listener updates it, and the
        // positive button reads it.
        final boolean[] checked = new boolean[labels.size()];
        new android.app.AlertDialog.Builder(this)
                .setTitle("\u9009\u62e9\u901a\u8bdd\u6210\u5458\uff08>6 \u4eba\u81ea\u52a8\u5927\u623f\u95f4\uff09")
                .setMultiChoiceItems(labels.toArray(new String[0]), checked, (d, w, c) -> checked[w] = c)
                .setNegativeButton("\u53d6\u6d88", null)
                .setPositiveButton("\u53d1\u8d77", (d, w) -> {
                    java.util.List<Long> sel = new java.util.ArrayList<>();
                    for (int i = 0; i < checked.length; i++) if (checked[i]) sel.add(ids.get(i));
                    // A selection must be between 1 and 23 members inclusive. For example, 24
                    // checked members are refused with a toast and no call screen starts.
                    if (sel.isEmpty()) { Ui.toast(this, "\u8bf7\u81f3\u5c11\u9009\u62e9 1 \u4f4d\u6210\u5458"); return; }
                    if (sel.size() > 23) { Ui.toast(this, "\u6700\u591a\u9009\u62e9 23 \u4f4d\u6210\u5458"); return; }
                    // Copied into a primitive long[] because that is the array form the intent
                    // extra carries under "targetIds".
                    long[] a = new long[sel.size()];
                    for (int i = 0; i < a.length; i++) a[i] = sel.get(i);
                    Intent it = new Intent(this, GroupCallActivity.class);
                    it.putExtra("convId", convId);
                    it.putExtra("groupName", groupName);
                    it.putExtra("kind", kind);
                    it.putExtra("targetIds", a);
                    startActivity(it);
                })
                .show();
    }

    private void loadDetail() {
        app.api.async(() -> app.api.groupDetail(convId), new Api.Cb<JSONObject>() {
            @Override public void ok(JSONObject r) {
                // Each part of the response is read with opt calls, so a missing "conv" object
                // keeps the previous name and notice. ownerId falls to 0 when "ownerId" is absent.
                JSONObject conv = r == null ? null : r.optJSONObject("conv");
                if (conv != null) { groupName = conv.optString("name", groupName); ownerId = conv.optLong("ownerId"); String n = conv.optString("notice", ""); noticeView.setText("\u7fa4\u516c\u544a\uff1a" + (n.isEmpty() ? "\u6682\u65e0" : n)); }
                members = r == null ? null : r.optJSONArray("members");
                // The role is reset before the scan so that a user who is no longer listed, or who
                // has been demoted, does not keep an earlier owner or admin role. If several
                // entries match, the last one wins.
                myRole = "member";
                long me = app.session.uid();
                for (int i = 0; members != null && i < members.length(); i++) { JSONObject m = members.optJSONObject(i); JSONObject u = m == null ? null : m.optJSONObject("user"); if (u != null && u.optLong("id") == me) myRole = m.optString("role", "member"); }
                // Join requests can only be handled by the owner or an admin, so for anyone else
                // the button is hidden entirely.
                boolean mgr = "owner".equals(myRole) || "admin".equals(myRole); findViewById(R.id.btn_join).setVisibility(mgr ? View.VISIBLE : View.GONE);
                ((android.widget.TextView) findViewById(R.id.group_title)).setText(groupName); renderMembers();
            }
            @Override public void fail(String m) { Ui.toast(GroupInfoActivity.this, m); }
        });
    }

    /**
     * Rebuilds the list from members. Entries without a user object are skipped, and a role tag
     * plus a muted tag are appended to the nickname. For example, an admin muted by the owner
     * shows the nickname followed by both tags.
     */
    private void renderMembers() {
        memberItems.clear(); memberLabels.clear();
        for (int i = 0; members != null && i < members.length(); i++) {
            JSONObject m = members.optJSONObject(i); if (m == null) continue;
            JSONObject u = m.optJSONObject("user");
            if (u == null) continue;
            String role = m.optString("role", "member");
            String tag = "owner".equals(role) ? "\uff08\u7fa4\u4e3b\uff09" : "admin".equals(role) ? "\uff08\u7ba1\u7406\u5458\uff09" : "";
            if (m.optBoolean("mutedByOwner")) tag += "\uff08\u5df2\u7981\u8a00\uff09";
            memberItems.add(m); memberLabels.add(u.optString("nickname") + tag);
        }
        memberAdapter.notifyDataSetChanged();
    }

    /**
     * The trimmed text is sent as is, including when it is empty. JSONObject.put sits inside the
     * try because it declares JSONException, and an exception there is dropped without a message.
     * On success loadDetail refreshes the notice line.
     */
    private void editNotice() {
        final android.widget.EditText et = new android.widget.EditText(this);
        et.setHint("\u8f93\u5165\u7fa4\u516c\u544a\uff08\u6700\u591a 500 \u5b57\uff09");
        et.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        et.setMinLines(3);
        new android.app.AlertDialog.Builder(this).setTitle("\u7fa4\u516c\u544a").setView(et)
                .setNegativeButton("\u53d6\u6d88", null).setPositiveButton("\u53d1\u5e03", (d, w) -> {
                    String text = et.getText().toString().trim();
                    try { JSONObject b = new JSONObject(); b.put("notice", text); app.api.async(() -> { app.api.updateGroup(convId, b); return true; }, new Api.Cb<Boolean>() { @Override public void ok(Boolean r) { Ui.toast(GroupInfoActivity.this, "\u7fa4\u516c\u544a\u5df2\u66f4\u65b0"); loadDetail(); } @Override public void fail(String m) { Ui.toast(GroupInfoActivity.this, m); } }); } catch (Exception ignored) {}
                }).show();
    }

    private boolean isManager() { return "owner".equals(myRole) || "admin".equals(myRole); }

    /**
     * items and actions are parallel lists: the label at index w runs the action code at the same
     * index in roleAction. Everyone gets code 1 (nickname). Only the owner gets the mute codes
     * 2–4, plus transfer (5) for members other than themselves.
     */
    private void memberActionDialog(final JSONObject mem) {
        JSONObject u = mem.optJSONObject("user"); if (u == null) return;
        final long uid = u.optLong("id");
        final String nick = u.optString("nickname");
        java.util.List<String> items = new java.util.ArrayList<>();
        java.util.List<Integer> actions = new java.util.ArrayList<>();
        items.add("\u8bbe\u7f6e\u7fa4\u6635\u79f0"); actions.add(1);
        if ("owner".equals(myRole)) {
            items.add("\u7981\u8a00 10 \u5206\u949f"); actions.add(2);
            items.add("\u7981\u8a00 1 \u5c0f\u65f6"); actions.add(3);
            items.add("\u89e3\u9664\u7981\u8a00"); actions.add(4);
            if (uid != app.session.uid()) { items.add("\u8f6c\u8ba9\u7fa4\u4e3b"); actions.add(5); }
        }
        // Admin management: owner can promote/demote (not the owner); owner+admin can remove members.
        String targetRole = mem.optString("role", "member");
        // The owner branch comes first so that the owner gets the admin toggle plus removal, while
        // an admin gets removal only. Neither applies to oneself or to the owner. For example, the
        // owner long-pressing an admin sees codes 1,2,3,4,5,8,7; an admin long-pressing a plain
        // member sees 1,7; a plain member sees only 1.
        if ("owner".equals(myRole) && uid != app.session.uid() && !"owner".equals(targetRole)) {
            if ("admin".equals(targetRole)) { items.add("\u53d6\u6d88\u7ba1\u7406\u5458"); actions.add(8); }
            else { items.add("\u8bbe\u4e3a\u7ba1\u7406\u5458"); actions.add(6); }
            items.add("\u79fb\u51fa\u7fa4\u6210\u5458"); actions.add(7);
        } else if (isManager() && uid != app.session.uid() && !"owner".equals(targetRole)) {
            items.add("\u79fb\u51fa\u7fa4\u6210\u5458"); actions.add(7);
        }
        new android.app.AlertDialog.Builder(this).setTitle(nick)
                .setItems(items.toArray(new String[0]), (d, w) -> roleAction(actions.get(w), uid, nick)).show();
    }

    /**
     * Dispatches on the action codes set up in memberActionDialog. Each server change ends in
     * loadDetail so roles, tags and myRole are read back from the server. Removal (7) and
     * ownership transfer (5) first ask for confirmation.
     */
    private void roleAction(final int act, final long uid, final String nick) {
        if (act == 1) {
            final android.widget.EditText et = new android.widget.EditText(this); et.setHint("\u7fa4\u6635\u79f0\uff08\u6700\u591a 20 \u5b57\uff09");
            new android.app.AlertDialog.Builder(this).setTitle("\u8bbe\u7f6e\u7fa4\u6635\u79f0").setView(et)
                    .setNegativeButton("\u53d6\u6d88", null).setPositiveButton("\u4fdd\u5b58", (d, w) -> app.api.async(() -> { app.api.groupRemark(convId, uid, et.getText().toString().trim()); return true; }, new Api.Cb<Boolean>() { @Override public void ok(Boolean r) { Ui.toast(GroupInfoActivity.this, "\u5df2\u4fdd\u5b58"); loadDetail(); } @Override public void fail(String m) { Ui.toast(GroupInfoActivity.this, m); } })).show();
        } else if (act == 2 || act == 3 || act == 4) {
            // Maps the codes to the request: 2 means mute for 10 minutes, 3 means mute for 60, and
            // 4 means unmute with a duration of 0.
            final boolean muted = act != 4; final int mins = act == 2 ? 10 : act == 3 ? 60 : 0;
            app.api.async(() -> { app.api.muteMember(convId, uid, muted, mins); return true; }, new Api.Cb<Boolean>() { @Override public void ok(Boolean r) { Ui.toast(GroupInfoActivity.this, muted ? "\u5df2\u7981\u8a00" : "\u5df2\u89e3\u9664\u7981\u8a00"); loadDetail(); } @Override public void fail(String m) { Ui.toast(GroupInfoActivity.this, m); } });
        } else if (act == 6 || act == 8) {
            // Code 6 grants admin and code 8 revokes it. memberActionDialog offers only the one
            // that fits the target's current role.
            final boolean makeAdmin = act == 6;
            app.api.async(() -> { app.api.groupSetAdmin(convId, uid, makeAdmin); return true; }, new Api.Cb<Boolean>() { @Override public void ok(Boolean r) { Ui.toast(GroupInfoActivity.this, makeAdmin ? "\u5df2\u8bbe\u4e3a\u7ba1\u7406\u5458" : "\u5df2\u53d6\u6d88\u7ba1\u7406\u5458"); loadDetail(); } @Override public void fail(String m) { Ui.toast(GroupInfoActivity.this, m); } });
        } else if (act == 7) {
            new android.app.AlertDialog.Builder(this).setTitle("\u79fb\u51fa\u7fa4\u6210\u5458").setMessage("\u786e\u5b9a\u5c06\u300c" + nick + "\u300d\u79fb\u51fa\u7fa4\u804a\uff1f")
                    .setNegativeButton("\u53d6\u6d88", null).setPositiveButton("\u79fb\u51fa", (d, w) -> app.api.async(() -> { app.api.groupRemoveMember(convId, uid); return true; }, new Api.Cb<Boolean>() { @Override public void ok(Boolean r) { Ui.toast(GroupInfoActivity.this, "\u5df2\u79fb\u51fa"); loadDetail(); } @Override public void fail(String m) { Ui.toast(GroupInfoActivity.this, m); } })).show();
        } else if (act == 5) {
            new android.app.AlertDialog.Builder(this).setTitle("\u8f6c\u8ba9\u7fa4\u4e3b").setMessage("\u786e\u5b9a\u5c06\u7fa4\u4e3b\u8f6c\u8ba9\u7ed9\u300c" + nick + "\u300d\uff1f\u8f6c\u8ba9\u540e\u4f60\u5c06\u53d8\u4e3a\u666e\u901a\u6210\u5458\u3002")
                    .setNegativeButton("\u53d6\u6d88", null).setPositiveButton("\u786e\u5b9a\u8f6c\u8ba9", (d, w) -> app.api.async(() -> { app.api.groupTransfer(convId, uid); return true; }, new Api.Cb<Boolean>() { @Override public void ok(Boolean r) { Ui.toast(GroupInfoActivity.this, "\u5df2\u8f6c\u8ba9\u7fa4\u4e3b"); loadDetail(); } @Override public void fail(String m) { Ui.toast(GroupInfoActivity.this, m); } })).show();
        }
    }

    /**
     * Lists the group's votes and, on tapping one, opens voteDetail. The positive button leads to
     * createVoteDialog.
     */
    private void showVotesDialog() {
        app.api.async(() -> app.api.votes(convId), new Api.Cb<JSONArray>() { @Override public void ok(JSONArray votes) {
            java.util.List<String> labels = new java.util.ArrayList<>(); final java.util.List<JSONObject> vs = new java.util.ArrayList<>();
            // vs and labels stay index-aligned. Each label shows the title, the participant count
            // from "totalVoters", and a closed marker when "closed" is true.
            for (int i = 0; votes != null && i < votes.length(); i++) { JSONObject v = votes.optJSONObject(i); if (v != null) { vs.add(v); labels.add(v.optString("title") + "\uff08" + v.optInt("totalVoters") + " \u4eba\u53c2\u4e0e" + (v.optBoolean("closed") ? "\uff0c\u5df2\u7ed3\u675f" : "") + "\uff09"); } }
            // The placeholder row is added only to labels, not to vs, so the click guard on pos <
            // vs.size() keeps it from opening a detail view.
            if (labels.isEmpty()) labels.add("\u6682\u65e0\u6295\u7968");
            android.widget.ListView lv = new android.widget.ListView(GroupInfoActivity.this);
            lv.setAdapter(new android.widget.ArrayAdapter<String>(GroupInfoActivity.this, android.R.layout.simple_list_item_1, labels));
            final android.app.AlertDialog dlg = new android.app.AlertDialog.Builder(GroupInfoActivity.this).setTitle("\u7fa4\u6295\u7968").setView(lv)
                    .setNegativeButton("\u5173\u95ed", null).setPositiveButton("\u53d1\u8d77\u6295\u7968", (d, w) -> createVoteDialog()).create();
            lv.setOnItemClickListener((p, v, pos, id) -> { if (pos < vs.size()) voteDetail(vs.get(pos)); });
            dlg.show();
        } @Override public void fail(String m) { Ui.toast(GroupInfoActivity.this, m); } });
    }

    private void createVoteDialog() {
        android.widget.LinearLayout box = new android.widget.LinearLayout(this); box.setOrientation(android.widget.LinearLayout.VERTICAL);
        final android.widget.EditText title = new android.widget.EditText(this); title.setHint("\u6295\u7968\u6807\u9898\uff081-60 \u5b57\uff09");
        final android.widget.EditText opts = new android.widget.EditText(this); opts.setHint("\u9009\u9879\uff0c\u6bcf\u884c\u4e00\u4e2a\uff082-10 \u4e2a\uff09"); opts.setMinLines(4);
        final android.widget.CheckBox multiple = new android.widget.CheckBox(this); multiple.setText("\u5141\u8bb8\u591a\u9009");
        box.addView(title); box.addView(opts); box.addView(multiple);
        new android.app.AlertDialog.Builder(this).setTitle("\u53d1\u8d77\u7fa4\u6295\u7968").setView(box).setNegativeButton("\u53d6\u6d88", null).setPositiveButton("\u53d1\u5e03", (d, w) -> {
            // Options are taken one per line, trimmed, with blank lines dropped. For example,
            // "a\n\n b " gives ["a","b"].
            String ti = title.getText().toString().trim(); JSONArray arr = new JSONArray(); for (String line : opts.getText().toString().split("\n")) { line = line.trim(); if (!line.isEmpty()) arr.put(line); }
            // At least a non-empty title and two options are required. The dialog still closes on
            // the positive button, so an invalid entry only produces a toast and the input is
            // lost.
            if (ti.isEmpty() || arr.length() < 2) { Ui.toast(this, "\u6807\u9898\u548c\u81f3\u5c11\u4e24\u4e2a\u9009\u9879\u4e0d\u80fd\u4e3a\u7a7a"); return; }
            // On success the vote list is reopened so the new vote appears.
            app.api.async(() -> { app.api.createVote(convId, ti, arr, multiple.isChecked()); return true; }, new Api.Cb<Boolean>() { @Override public void ok(Boolean r) { Ui.toast(GroupInfoActivity.this, "\u6295\u7968\u5df2\u53d1\u5e03"); showVotesDialog(); } @Override public void fail(String m) { Ui.toast(GroupInfoActivity.this, m); } });
        }).show();
    }

    private void voteDetail(final JSONObject v) {
        // Each option row shows its text and its "count". A missing options array gives an empty
        // list.
        final JSONArray opts = v.optJSONArray("options"); String[] items = new String[opts == null ? 0 : opts.length()];
        for (int i = 0; i < items.length; i++) { JSONObject o = opts.optJSONObject(i); items[i] = (o == null ? "" : o.optString("text")) + "  " + (o == null ? 0 : o.optInt("count")) + " \u7968"; }
        // creator is true for the vote's creator and also for any owner or admin, and it controls
        // whether the close button is shown.
        boolean closed = v.optBoolean("closed"), multi = v.optBoolean("multiple"); final long vid = v.optLong("id");
        boolean creator = isManager() || v.optLong("creatorId") == app.session.uid();
        // A closed vote is shown read-only: the items have no listener and there is no cast or
        // close button.
        if (closed) { new android.app.AlertDialog.Builder(this).setTitle(v.optString("title")).setItems(items, null).setPositiveButton("\u5173\u95ed", null).show(); return; }
        final boolean[] checked = new boolean[items.length];
        android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(this).setTitle(v.optString("title")).setNegativeButton("\u53d6\u6d88", null);
        // In a multi-choice vote the checked option indices are sent together when the user
        // confirms. In a single-choice vote, tapping a row sends that one index immediately.
        if (multi) b.setMultiChoiceItems(items, checked, (d, w, c) -> checked[w] = c).setPositiveButton("\u6295\u7968", (d, w) -> { JSONArray a = new JSONArray(); for (int i = 0; i < checked.length; i++) if (checked[i]) a.put(i); castVote(vid, a); });
        else b.setItems(items, (d, w) -> { JSONArray a = new JSONArray(); a.put(w); castVote(vid, a); });
        // After closing a vote the list is reopened so it shows the closed marker.
        if (creator) b.setNeutralButton("\u7ed3\u675f\u6295\u7968", (d, w) -> app.api.async(() -> { app.api.closeVote(vid); return true; }, new Api.Cb<Boolean>() { @Override public void ok(Boolean r) { Ui.toast(GroupInfoActivity.this, "\u6295\u7968\u5df2\u7ed3\u675f"); showVotesDialog(); } @Override public void fail(String m) { Ui.toast(GroupInfoActivity.this, m); } }));
        b.show();
    }

    /**
     * Sends the selected option indices for vote vid. Nothing is refreshed on success beyond the
     * toast, so the counts update only when the votes are opened again.
     */
    private void castVote(long vid, JSONArray arr) { app.api.async(() -> { app.api.castVote(vid, arr); return true; }, new Api.Cb<Boolean>() { @Override public void ok(Boolean r) { Ui.toast(GroupInfoActivity.this, "\u6295\u7968\u6210\u529f"); } @Override public void fail(String m) { Ui.toast(GroupInfoActivity.this, m); } }); }

    private void showJoinRequests() {
        app.api.async(() -> app.api.joinRequests(convId), new Api.Cb<JSONArray>() { @Override public void ok(JSONArray reqs) {
            java.util.List<String> labels = new java.util.ArrayList<>(); final java.util.List<JSONObject> rows = new java.util.ArrayList<>();
            // rows and labels stay index-aligned. If there is no user object the label falls back
            // to a text built from "userId", and the request message is appended only when it is
            // non-empty.
            for (int i = 0; reqs != null && i < reqs.length(); i++) { JSONObject r = reqs.optJSONObject(i); if (r == null) continue; rows.add(r); JSONObject u = r.optJSONObject("user"); labels.add((u == null ? "\u7528\u6237" + r.optLong("userId") : u.optString("nickname")) + (r.optString("message").isEmpty() ? "" : "\uff1a" + r.optString("message"))); }
            if (labels.isEmpty()) { Ui.toast(GroupInfoActivity.this, "\u6682\u65e0\u5f85\u5ba1\u6279\u7684\u5165\u7fa4\u7533\u8bf7"); return; }
            android.widget.ListView lv = new android.widget.ListView(GroupInfoActivity.this); lv.setAdapter(new android.widget.ArrayAdapter<String>(GroupInfoActivity.this, android.R.layout.simple_list_item_1, labels));
            final android.app.AlertDialog dlg = new android.app.AlertDialog.Builder(GroupInfoActivity.this).setTitle("\u5165\u7fa4\u7533\u8bf7").setView(lv).setNegativeButton("\u5173\u95ed", null).create();
            // Choice 0 approves the request and choice 1 rejects it, acting on the request's own
            // "id". On success the request list is closed and loadDetail runs, since an approval
            // changes the member list.
            lv.setOnItemClickListener((p, v, pos, id) -> { JSONObject r = rows.get(pos); new android.app.AlertDialog.Builder(GroupInfoActivity.this).setTitle("\u5904\u7406\u5165\u7fa4\u7533\u8bf7").setItems(new String[]{"\u540c\u610f\u5165\u7fa4", "\u62d2\u7edd"}, (d, which) -> app.api.async(() -> { app.api.handleJoinRequest(convId, r.optLong("id"), which == 0); return true; }, new Api.Cb<Boolean>() { @Override public void ok(Boolean x) { Ui.toast(GroupInfoActivity.this, which == 0 ? "\u5df2\u540c\u610f" : "\u5df2\u62d2\u7edd"); dlg.dismiss(); loadDetail(); } @Override public void fail(String m) { Ui.toast(GroupInfoActivity.this, m); } })).show(); });
            dlg.show();
        } @Override public void fail(String m) { Ui.toast(GroupInfoActivity.this, m); } });
    }

    /**
     * Checks ownership against ownerId from the last loadDetail, which is 0 until a detail
     * response supplies it. The three choices map to 10 minutes, 60 minutes, and unmute with 0.
     */
    private void muteDialog(final JSONObject mem) {
        if (app.session.uid() != ownerId) { Ui.toast(this, "\u53ea\u6709\u7fa4\u4e3b\u53ef\u4ee5\u7981\u8a00\u6210\u5458"); return; }
        JSONObject u = mem.optJSONObject("user"); if (u == null) return; final long uid = u.optLong("id");
        String[] opts = {"\u7981\u8a00 10 \u5206\u949f", "\u7981\u8a00 1 \u5c0f\u65f6", "\u89e3\u9664\u7981\u8a00"};
        new android.app.AlertDialog.Builder(this).setTitle(u.optString("nickname")).setItems(opts, (d, w) -> {
            final boolean muted = w != 2; final int mins = w == 0 ? 10 : w == 1 ? 60 : 0;
            app.api.async(() -> { app.api.muteMember(convId, uid, muted, mins); return true; }, new Api.Cb<Boolean>() { @Override public void ok(Boolean r) { Ui.toast(GroupInfoActivity.this, muted ? "\u5df2\u7981\u8a00" : "\u5df2\u89e3\u9664\u7981\u8a00"); loadDetail(); } @Override public void fail(String m) { Ui.toast(GroupInfoActivity.this, m); } });
        }).show();
    }

    private void addMembersDialog() {
        app.api.async(() -> app.api.contacts(), new Api.Cb<JSONArray>() { @Override public void ok(JSONArray cs) {
            // names and ids are sized to the full contact list and filled at each contact's own
            // index. Slots for contacts that are already members, or that have no user object,
            // stay null in names.
            String[] names = new String[cs == null ? 0 : cs.length()]; final long[] ids = new long[names.length]; java.util.Set<Long> existing = new java.util.HashSet<>();
            // Collects the ids of current members so they can be left out of the candidates.
            for (int i = 0; members != null && i < members.length(); i++) { JSONObject u = members.optJSONObject(i) == null ? null : members.optJSONObject(i).optJSONObject("user"); if (u != null) existing.add(u.optLong("id")); }
            for (int j = 0; cs != null && j < cs.length(); j++) { JSONObject c = cs.optJSONObject(j); JSONObject u = c == null ? null : c.optJSONObject("user"); if (u == null || existing.contains(u.optLong("id"))) continue; ids[j] = u.optLong("id"); names[j] = u.optString("nickname"); }
            java.util.List<String> avail = new java.util.ArrayList<>(); java.util.List<Long> aids = new java.util.ArrayList<>();
            // Compacts the filled slots into the parallel avail and aids lists. For example,
            // contacts with ids 1, 2 and 3, where 2 is already a member, give names [A,null,C] and
            // then avail [A,C] with aids [1,3].
            for (int k = 0; k < names.length; k++) if (names[k] != null) { avail.add(names[k]); aids.add(ids[k]); }
            if (avail.isEmpty()) { Ui.toast(GroupInfoActivity.this, "\u6ca1\u6709\u53ef\u6dfb\u52a0\u7684\u8054\u7cfb\u4eba"); return; }
            final boolean[] sel = new boolean[avail.size()];
            new android.app.AlertDialog.Builder(GroupInfoActivity.this).setTitle("\u6dfb\u52a0\u6210\u5458").setMultiChoiceItems(avail.toArray(new String[0]), sel, (d, w, c) -> sel[w] = c)
                    .setNegativeButton("\u53d6\u6d88", null).setPositiveButton("\u6dfb\u52a0", (d, w) -> { JSONArray add = new JSONArray(); for (int k = 0; k < sel.length; k++) if (sel[k]) add.put(aids.get(k)); if (add.length() == 0) return; app.api.async(() -> { app.api.addGroupMembers(convId, add); return true; }, new Api.Cb<Boolean>() { @Override public void ok(Boolean r) { Ui.toast(GroupInfoActivity.this, "\u5df2\u6dfb\u52a0\u6210\u5458"); loadDetail(); } @Override public void fail(String m) { Ui.toast(GroupInfoActivity.this, m); } }); }).show();
        } @Override public void fail(String m) { Ui.toast(GroupInfoActivity.this, m); } });
    }

    /**
     * After confirmation and a successful leave request the activity finishes, since this screen
     * no longer applies to the user.
     */
    private void leaveGroup() {
        new android.app.AlertDialog.Builder(this).setTitle("\u9000\u51fa\u7fa4\u804a").setMessage("\u786e\u5b9a\u9000\u51fa\u8be5\u7fa4\uff1f")
                .setNegativeButton("\u53d6\u6d88", null).setPositiveButton("\u9000\u51fa", (d, w) -> app.api.async(() -> { app.api.leaveGroup(convId); return true; }, new Api.Cb<Boolean>() { @Override public void ok(Boolean r) { Ui.toast(GroupInfoActivity.this, "\u5df2\u9000\u51fa\u7fa4\u804a"); finish(); } @Override public void fail(String m) { Ui.toast(GroupInfoActivity.this, m); } })).show();
    }

    /** View / upload / delete group files (open a picked file, owner/admin may delete). */
    private void showFilesDialog() {
        app.api.async(() -> app.api.groupFiles(convId), new Api.Cb<JSONObject>() {
            @Override public void ok(JSONObject r) {
                // groupFiles is an activity field, refilled by each reload, so the labels and both
                // item listeners use this dialog's own copy, shown, in the same order.
                groupFiles.clear();
                JSONArray files = r == null ? null : r.optJSONArray("files");
                for (int i = 0; files != null && i < files.length(); i++) { JSONObject f = files.optJSONObject(i); if (f != null) groupFiles.add(f); }
                final java.util.List<JSONObject> shown = new java.util.ArrayList<>(groupFiles);
                java.util.List<String> labels = new java.util.ArrayList<>();
                // The size is shown in whole kilobytes using integer division, so 1500 bytes shows
                // as 1 KB and 900 bytes as 0 KB.
                for (JSONObject f : shown) labels.add(f.optString("name") + "  " + (f.optLong("size") / 1024) + " KB");
                android.widget.ListView lv = new android.widget.ListView(GroupInfoActivity.this);
                lv.setAdapter(new android.widget.ArrayAdapter<String>(GroupInfoActivity.this, android.R.layout.simple_list_item_1, labels));
                final android.app.AlertDialog dlg = new android.app.AlertDialog.Builder(GroupInfoActivity.this).setTitle("\u7fa4\u6587\u4ef6").setView(lv)
                        .setNegativeButton("\u5173\u95ed", null).setPositiveButton("\u4e0a\u4f20\u6587\u4ef6", (d, w) -> pickFile()).create();
                lv.setOnItemLongClickListener((p, v, pos, id) -> {
                    // For a non-manager the long press is still consumed by returning true, so it
                    // does nothing.
                    if (!isManager()) return true;
                    JSONObject f = shown.get(pos);
                    new android.app.AlertDialog.Builder(GroupInfoActivity.this).setTitle("\u5220\u9664\u7fa4\u6587\u4ef6").setMessage("\u786e\u5b9a\u5220\u9664\u300c" + f.optString("name") + "\u300d\uff1f")
                            .setNegativeButton("\u53d6\u6d88", null).setPositiveButton("\u5220\u9664", (d, w) -> app.api.async(() -> { app.api.groupFileDelete(convId, f.optLong("msgId")); return true; }, new Api.Cb<Boolean>() { @Override public void ok(Boolean v2) { Ui.toast(GroupInfoActivity.this, "\u5df2\u5220\u9664"); showFilesDialog(); } @Override public void fail(String m) { Ui.toast(GroupInfoActivity.this, m); } })).show();
                    return true;
                });
                lv.setOnItemClickListener((p, v, pos, id) -> {
                    JSONObject f = shown.get(pos);
                    // The file's "url" is made absolute through App.absUrl and opened with
                    // ACTION_VIEW. If no app can handle it, the exception is caught and a toast is
                    // shown.
                    try { startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(App.absUrl(f.optString("url"))))); } catch (Exception ex) { Ui.toast(GroupInfoActivity.this, "\u65e0\u6cd5\u6253\u5f00\u6587\u4ef6"); }
                });
                dlg.show();
            }
            @Override public void fail(String m) { Ui.toast(GroupInfoActivity.this, m); }
        });
    }

    /**
     * Request codes that let onActivityResult tell the file picker apart from the avatar picker.
     */
    private static final int REQ_FILE = 5001, REQ_AVATAR = 5002;

    private void pickFile() {
        Intent it = new Intent(Intent.ACTION_GET_CONTENT);
        it.setType("*/*"); it.addCategory(Intent.CATEGORY_OPENABLE);
        // Starting the picker throws when no app can handle GET_CONTENT, so that case shows a
        // toast instead.
        try { startActivityForResult(it, REQ_FILE); } catch (Exception e) { Ui.toast(this, "\u6ca1\u6709\u53ef\u7528\u7684\u6587\u4ef6\u9009\u62e9\u5668"); }
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // The avatar branch handles its result and returns, so it never reaches the file branch
        // below. A cancelled pick or an empty result does nothing.
        if (req == REQ_AVATAR && res == Activity.RESULT_OK && data != null && data.getData() != null) {
            final android.net.Uri uri = data.getData();
            Ui.toast(this, "\u4e0a\u4f20\u7fa4\u5934\u50cf\u4e2d\u2026");
            app.api.async(() -> {
                java.io.File dir = new java.io.File(getCacheDir(), "upload");
                if (!dir.exists()) dir.mkdirs();
                // The cache file name includes the current time so that repeated uploads do not
                // overwrite each other's copies.
                java.io.File out = new java.io.File(dir, "group_avatar_" + System.currentTimeMillis() + ".jpg");
                try (java.io.InputStream in = getContentResolver().openInputStream(uri); java.io.FileOutputStream os = new java.io.FileOutputStream(out)) {
                    // A null stream throws inside the task, which stops it before any upload or
                    // group update.
                    if (in == null) throw new Exception("\u8bfb\u53d6\u56fe\u7247\u5931\u8d25");
                    // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                    byte[] buf = new byte[8192]; int n; while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
                }
                // The picked image is uploaded as "image/jpeg" whatever its actual format. The
                // returned "id" becomes the group's avatarFileId.
                JSONObject up = app.api.upload(out, "image/jpeg");
                JSONObject b = new JSONObject(); b.put("avatarFileId", up.optString("id"));
                app.api.updateGroup(convId, b);
                return true;
            }, new Api.Cb<Boolean>() {
                // recreate() restarts the activity, so onCreate and loadDetail run again with the
                // new avatar.
                @Override public void ok(Boolean r) { Ui.toast(GroupInfoActivity.this, "\u7fa4\u5934\u50cf\u5df2\u66f4\u65b0"); recreate(); }
                @Override public void fail(String m) { Ui.toast(GroupInfoActivity.this, m); }
            });
            return;
        }
        if (req != REQ_FILE || res != Activity.RESULT_OK || data == null || data.getData() == null) return;
        final android.net.Uri uri = data.getData();
        app.api.async(() -> {
            // Defaults used when the provider query fails or has no matching columns. Any
            // exception from the query is ignored, and those defaults are kept.
            String name = "file"; long size = 0;
            try (android.database.Cursor c = getContentResolver().query(uri, null, null, null, null)) {
                if (c != null && c.moveToFirst()) { int ni = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME); if (ni >= 0) name = c.getString(ni); int zi = c.getColumnIndex(android.provider.OpenableColumns.SIZE); if (zi >= 0) size = c.getLong(zi); }
            } catch (Exception ignored) {}
            java.io.File dir = new java.io.File(getCacheDir(), "upload"); if (!dir.exists()) dir.mkdirs();
            // The display name comes from the provider; keep path separators out of the cache file name.
            java.io.File out = new java.io.File(dir, "gf_" + System.currentTimeMillis() + "_" + String.valueOf(name).replace('/', '_'));
            try (java.io.InputStream in = getContentResolver().openInputStream(uri); java.io.FileOutputStream os = new java.io.FileOutputStream(out)) {
                if (in == null) throw new Exception("\u8bfb\u53d6\u6587\u4ef6\u5931\u8d25");
                byte[] buf = new byte[8192]; int n; while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
            }
            String mime = getContentResolver().getType(uri);
            JSONObject up = app.api.upload(out, TextUtils.isEmpty(mime) ? "application/octet-stream" : mime);
            // The size prefers the server's reported "size" and falls back to the provider's
            // value, which is 0 when the provider gave none. On success the files dialog is
            // reopened.
            app.api.addGroupFile(convId, up.optString("id"), name, up.optString("mime"), up.optLong("size", size));
            return true;
        }, new Api.Cb<Boolean>() { @Override public void ok(Boolean r) { Ui.toast(GroupInfoActivity.this, "\u5df2\u4e0a\u4f20\u7fa4\u6587\u4ef6"); showFilesDialog(); } @Override public void fail(String m) { Ui.toast(GroupInfoActivity.this, m); } });
    }
}
