/*
 * Shows a chat conversation in a RecyclerView, building each message bubble in code from the
 * message's type, sender and extra JSON. The owner fills the list with submit, then changes it
 * with append, replace and remove. Group mode, read receipts and selection state are held on the
 * adapter and read on every bind. Taps and long presses go out through Listener, or through
 * SelectListener while selecting. Voice rows animate while a clip plays, driven by setPlayingVoice
 * and stopPlayingVoice on a main-thread handler. Images download on a shared thread pool into a
 * static in-memory cache.
 */
package xyz.briberel.weiwei.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import xyz.briberel.weiwei.App;
import xyz.briberel.weiwei.R;
import xyz.briberel.weiwei.model.Message;
import xyz.briberel.weiwei.util.LinkUtil;
import xyz.briberel.weiwei.util.Ui;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.VH> {

    private final long myId;
    private final Listener listener;
    private SelectListener selectListener;
    private boolean selectionMode;
    /**
     * Holds the caller's set itself rather than a copy, so ids the caller adds or removes show up
     * on the next rebind.
     */
    private Set<Long> selectedIds = new HashSet<>();
    /**
     * One JSON object per reader, each carrying a lastReadSeq; readTotal is its length, fixed when
     * setReads is called.
     */
    private JSONArray reads = new JSONArray();
    private int readTotal = 0;
    private boolean group = false;

    /**
     * Also rebinds every row, because selection changes what each row shows and how it responds to
     * taps.
     */
    public void setSelection(boolean on, Set<Long> ids, SelectListener sel){
        selectionMode = on;
        selectedIds = ids == null ? new HashSet<>() : ids;
        selectListener = sel;
        notifyDataSetChanged();
    }

    /**
     * Only takes effect on rows bound afterwards; it does not notify the RecyclerView itself.
     */
    public void setGroup(boolean g){ group = g; }

    /**
     * A null array becomes an empty one, so readTextFor can always loop. Like setGroup, this does
     * not refresh visible rows.
     */
    public void setReads(JSONArray arr){
        reads = arr == null ? new JSONArray() : arr;
        readTotal = reads.length();
    }

    /**
     * Counts readers whose lastReadSeq is at or past the message's seq. For example, with entries
     * at 10 and 5 and seq 7 the count is 1, which gives "已读 1/2" in a group and "已读" otherwise. An
     * empty string hides the status view; that happens for messages whose mine flag is false or
     * whose seq is not positive.
     */
    private String readTextFor(Message m){
        if (!m.mine || m.seq <= 0) return "";
        int c = 0;
        for (int i = 0; i < reads.length(); i++){
            JSONObject r = reads.optJSONObject(i);
            if (r != null && r.optLong("lastReadSeq") >= m.seq) c++;
        }
        if (group) return c > 0 ? ("已读 " + c + "/" + readTotal) : "未读";
        return c > 0 ? "已读" : "未读";
    }
    private final List<Message> items = new ArrayList<>();

    public MessageAdapter(long myId, Listener listener) {
        this.myId = myId;
        this.listener = listener;
    }

    /**
     * Copies the given list, so later changes to the caller's list do not reach the adapter. It
     * then sets showTime on each Message object. The first message always gets a header. After
     * that, a header appears when the gap to the previous dated message is over five minutes. For
     * example, 10:00, 10:03 and 10:09 give true, false, true, because 10:09 is six minutes after
     * 10:03. Messages with no createdAt do not move prev.
     */
    public void submit(List<Message> list) {
        items.clear();
        if (list != null) items.addAll(list);
        long prev = 0;
        for (Message m : items) {
            m.showTime = prev == 0 || (m.createdAt > 0 && (m.createdAt - prev) > 5 * 60_000);
            if (m.createdAt > 0) prev = m.createdAt;
        }
        notifyDataSetChanged();
    }

    /**
     * Formats by the device's default time zone and locale. Today gives "HH:mm", yesterday gives
     * "昨天 HH:mm", earlier this year gives month and day plus time, and older dates add the year.
     * Zero or negative timestamps give an empty string.
     */
    private static String headerTime(long ts){
        if (ts <= 0) return "";
        java.util.Calendar now = java.util.Calendar.getInstance();
        java.util.Calendar c = java.util.Calendar.getInstance(); c.setTimeInMillis(ts);
        String hm = String.format(java.util.Locale.getDefault(), "%02d:%02d", c.get(java.util.Calendar.HOUR_OF_DAY), c.get(java.util.Calendar.MINUTE));
        if (now.get(java.util.Calendar.YEAR) == c.get(java.util.Calendar.YEAR) && now.get(java.util.Calendar.DAY_OF_YEAR) == c.get(java.util.Calendar.DAY_OF_YEAR)) return hm;
        java.util.Calendar y = java.util.Calendar.getInstance(); y.add(java.util.Calendar.DAY_OF_YEAR, -1);
        if (y.get(java.util.Calendar.YEAR) == c.get(java.util.Calendar.YEAR) && y.get(java.util.Calendar.DAY_OF_YEAR) == c.get(java.util.Calendar.DAY_OF_YEAR)) return "昨天 " + hm;
        if (now.get(java.util.Calendar.YEAR) == c.get(java.util.Calendar.YEAR))
            return String.format(java.util.Locale.getDefault(), "%d月%d日 %s", c.get(java.util.Calendar.MONTH)+1, c.get(java.util.Calendar.DAY_OF_MONTH), hm);
        return String.format(java.util.Locale.getDefault(), "%d年%d月%d日 %s", c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH)+1, c.get(java.util.Calendar.DAY_OF_MONTH), hm);
    }

    /**
     * Does not compute showTime, so the appended message keeps whatever flag it already has.
     */
    public void append(Message m) {
        // 去重
        for (Message x : items) if (x.id == m.id) return;
        items.add(m);
        notifyItemInserted(items.size() - 1);
    }

    /**
     * Swaps in the first message with the same id and redraws only that row; an unknown id does
     * nothing.
     */
    public void replace(Message m) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id == m.id) {
                items.set(i, m);
                notifyItemChanged(i);
                return;
            }
        }
    }

    /**
     * Removes only the first match; an unknown id leaves the list and the view unchanged.
     */
    public void remove(long id) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id == id) {
                items.remove(i);
                notifyItemRemoved(i);
                return;
            }
        }
    }

    /**
     * Returns the live backing list, not a copy; changing it directly skips the RecyclerView
     * notifications.
     */
    public List<Message> items() { return items; }

    @NonNull @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message, parent, false);
        return new VH(v);
    }

    @Override public void onBindViewHolder(@NonNull VH h, int pos) {
        Message m = items.get(pos);
        // Decides the side from fromId against the adapter's own user id. The read status in
        // readTextFor uses the message's mine flag instead.
        boolean mine = m.fromId == myId;

        // Assumes the item layout's root is a LinearLayout; another root type would throw a
        // ClassCastException here.
        LinearLayout root = (LinearLayout) h.itemView;
        root.setGravity(mine ? Gravity.END : Gravity.START);

        h.avatar.setVisibility(View.VISIBLE);
        // 自己的消息使用 RTL 布局，交换头像与气泡的左右位置
        h.itemView.setLayoutDirection(mine ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        // Your own avatar is labelled with the fixed text "我" and your own id; other users get
        // their name and id.
        Ui.avatar(h.avatar, mine ? "我" : m.fromName, mine ? myId : m.fromId);
        if (h.readStatusView != null) {
            String rt = readTextFor(m);
            if (!rt.isEmpty()) { h.readStatusView.setText(rt); h.readStatusView.setVisibility(View.VISIBLE); }
            else h.readStatusView.setVisibility(View.GONE);
        }
        // Sender names show only in group chats, only for other users, and only when the name is
        // not empty.
        if (h.senderName != null) {
            if (group && !mine && m.fromName != null && !m.fromName.isEmpty()) {
                h.senderName.setText(m.fromName);
                h.senderName.setVisibility(View.VISIBLE);
            } else h.senderName.setVisibility(View.GONE);
        }

        // Rows are recycled, so the previous message's content and click handlers must be cleared
        // before this one is built.
        h.content.removeAllViews();
        h.content.setOnLongClickListener(v -> { if (listener != null) listener.onLongPress(m); return true; });
        h.content.setOnClickListener(null);
        // Selection mode still builds the bubble and time header, but no entry animation. The whole
        // content area becomes a single toggle target, and selected rows get a translucent
        // background tint.
        if (selectionMode) {
            h.itemView.setBackgroundColor(selectedIds.contains(m.id) ? 0x2207C160 : 0x00000000);
            h.content.setOnClickListener(v -> { if (selectListener != null) selectListener.onToggle(m); });
            h.content.setOnLongClickListener(null);
        } else {
            // Clears any tint left over from selection mode on a recycled row.
            h.itemView.setBackgroundColor(0x00000000);
        }
        if (h.timeHeader != null) {
            if (m.showTime && m.createdAt > 0) {
                h.timeHeader.setText(headerTime(m.createdAt));
                h.timeHeader.setVisibility(View.VISIBLE);
            } else h.timeHeader.setVisibility(View.GONE);
        }
        // Fades and slides the row up by 14dp over 170 ms. This runs on every bind outside
        // selection mode, so rows animate again when they scroll back into view.
        if (!selectionMode) {
            h.itemView.setAlpha(0f);
            h.itemView.setTranslationY(Ui.dp(h.itemView.getContext(), 14));
            h.itemView.animate().alpha(1f).translationY(0f).setDuration(170).start();
        }

        // Types the adapter does not recognise fall through to the final branch and render as
        // plain text bubbles.
        if ("image".equals(m.type)) {
            View iv = buildImage(h.itemView.getContext(), m); attachLong(iv, m);
            h.content.addView(iv);
        } else if ("voice".equals(m.type)) {
            View vv = buildVoice(h.itemView.getContext(), m, mine); attachLong(vv, m);
            h.content.addView(vv);
        } else if ("file".equals(m.type) || "video".equals(m.type)) {
            View fv = buildFile(h.itemView.getContext(), m, mine); attachLong(fv, m);
            // buildFile already set a file click handler; setting a new one here replaces it, so
            // video bubbles report onVideoClick instead of onFileClick.
            if ("video".equals(m.type)) fv.setOnClickListener(v -> { if (listener != null) listener.onVideoClick(m); });
            h.content.addView(fv);
        } else if ("location".equals(m.type)) {
            View lv = buildInfo(h.itemView.getContext(), "📍 " + extraText(m, "title", m.body), mine); attachLong(lv, m);
            lv.setOnClickListener(v -> { if (listener != null) listener.onLocationClick(m); });
            h.content.addView(lv);
        } else if ("link".equals(m.type)) {
            View kv = buildInfo(h.itemView.getContext(), "🔗 " + extraText(m, "title", m.body), mine);
            kv.setOnClickListener(v -> { if (listener != null) listener.onLinkClick(m); }); attachLong(kv, m);
            h.content.addView(kv);
        } else if ("card".equals(m.type)) {
            View dv = buildInfo(h.itemView.getContext(), "👤 " + extraText(m, "name", m.body), mine);
            attachLong(dv, m);
            dv.setOnClickListener(v -> { if (listener != null) listener.onCardClick(m); });
            h.content.addView(dv);
        } else if ("redpacket".equals(m.type)) {
            View rpv = LayoutInflater.from(h.itemView.getContext()).inflate(R.layout.item_redpacket_bubble, h.content, false);
            String greeting = "恭喜发财，大吉大利";
            // Uses the default greeting when extraJson is null, cannot be parsed, or has no
            // non-empty "greeting".
            try { JSONObject ex = new JSONObject(m.extraJson == null ? "{}" : m.extraJson); String g = ex.optString("greeting"); if (!g.isEmpty()) greeting = g; } catch (Exception ignore) {}
            ((TextView) rpv.findViewById(R.id.rp_bubble_title)).setText(greeting);
            ((TextView) rpv.findViewById(R.id.rp_bubble_sub)).setText("微维红包 · USDT");
            rpv.setOnClickListener(v -> { if (listener != null) listener.onPacketClick(m); });
            attachLong(rpv, m);
            h.content.addView(rpv);
        } else if ("transfer".equals(m.type)) {
            View tv = buildTag(h.itemView.getContext(), "💰 转账", mine); attachLong(tv, m);
            h.content.addView(tv);
        } else {
            h.content.addView(buildText(h.itemView.getContext(), m, mine));
        }
        // 选择模式：隐藏气泡交互，统一点击切换
        for (int i = 0; selectionMode && i < h.content.getChildCount(); i++) {
            View c = h.content.getChildAt(i); c.setClickable(false); c.setLongClickable(false);
        }
    }

    /**
     * Lets each bubble pass long presses to the listener itself; without this, a child view that
     * handles clicks could swallow the long press meant for the content frame.
     */
    private void attachLong(View v, Message m) {
        if (v == null) return;
        v.setOnLongClickListener(x -> { if (listener != null) listener.onLongPress(m); return true; });
    }

    /**
     * Recalled messages show fixed placeholder text in grey and get no link handling. The view's
     * tag always holds the original body, even after a recall.
     */
    private View buildText(Context ctx, Message m, boolean mine) {
        TextView tv = new TextView(ctx);
        tv.setText(m.recalled ? "消息已撤回" : m.body); tv.setTag(m.body);
        tv.setTextSize(16);
        tv.setTextColor(m.recalled ? 0xFF888888 : Ui.color(ctx, 0xFF000000, 0xFFE6E6E6));
        tv.setMaxWidth(Ui.dp(ctx, 260));
        int pad = Ui.dp(ctx, 10);
        tv.setPadding(pad, Ui.dp(ctx, 9), pad, Ui.dp(ctx, 9));
        if (!m.recalled) LinkUtil.apply(tv);

        // A "quote" object in extraJson wraps the text in a vertical bubble: the quoted line, a
        // 1-pixel divider, then the text. The quoted body is cut to 40 characters plus "…", so a
        // 50-character quote shows its first 40. Missing or unparseable extra JSON falls back to a
        // single plain bubble.
        String quoteText = null;
        try {
            JSONObject ex = new JSONObject(m.extraJson == null ? "{}" : m.extraJson);
            JSONObject q = ex.optJSONObject("quote");
            if (q != null) {
                String qb = q.optString("body", "");
                if (qb.length() > 40) qb = qb.substring(0, 40) + "…";
                quoteText = q.optString("fromName", "") + "：" + qb;
            }
        } catch (Exception ignore) {}
        if (quoteText == null) {
            tv.setBackgroundResource(mine ? R.drawable.bg_bubble_self : R.drawable.bg_bubble_other);
            return tv;
        }
        LinearLayout bubble = new LinearLayout(ctx);
        bubble.setOrientation(LinearLayout.VERTICAL);
        bubble.setBackgroundResource(mine ? R.drawable.bg_bubble_self : R.drawable.bg_bubble_other);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bubble.setLayoutParams(blp);

        TextView qtv = new TextView(ctx);
        qtv.setText(quoteText); qtv.setTextSize(12);
        qtv.setTextColor(Ui.color(ctx, 0xFF888888, 0xFFAAAAAA));
        qtv.setMaxWidth(Ui.dp(ctx, 240));
        qtv.setPadding(pad, Ui.dp(ctx, 6), pad, Ui.dp(ctx, 4));

        android.view.View divider = new android.view.View(ctx);
        divider.setBackgroundColor(Ui.color(ctx, 0x22000000, 0x33FFFFFF));
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        dlp.setMargins(pad, 0, pad, 0); divider.setLayoutParams(dlp);

        // The wrapper now carries the bubble background, so the inner text is made transparent to
        // avoid drawing a second bubble inside the first.
        tv.setBackgroundColor(0x00000000);

        bubble.addView(qtv); bubble.addView(divider); bubble.addView(tv);
        return bubble;
    }

    /**
     * The width is a quarter of the image's width in dp, kept between 90 and 220 dp; the height
     * follows the aspect ratio and is at least 90 dp. For example, an 800x600 image gives 200 dp
     * wide and 150 dp tall. Without a known size the box is 180 by 180 dp.
     */
    private View buildImage(Context ctx, Message m) {
        ImageView iv = new ImageView(ctx);
        iv.setAdjustViewBounds(true);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        int maxW = Ui.dp(ctx, 220), minW = Ui.dp(ctx, 90);
        int w = m.width > 0 ? Ui.dp(ctx, m.width / 4) : Ui.dp(ctx, 180);
        w = Math.min(maxW, Math.max(minW, w));
        int h = m.height > 0 ? (m.height * w / Math.max(1, m.width)) : Ui.dp(ctx, 180);
        h = Math.max(minW, h);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
        iv.setLayoutParams(lp);
        iv.setBackground(makeRound(Ui.color(ctx, Color.parseColor("#DDDDDD"), 0xFF333333), 10));
        // This system icon stays as the placeholder until loadImage delivers a bitmap; it also
        // remains when the URL is empty or the download fails.
        iv.setImageResource(android.R.drawable.ic_menu_report_image);
        // 异步加载图片
        if (!TextUtils.isEmpty(m.fileUrl)) {
            loadImage(App.absUrl(m.fileUrl), iv, Math.min(m.width / w, m.height / h));
        }
        iv.setOnClickListener(v -> { if (listener != null) listener.onImageClick(m); });
        return iv;
    }

    /**
     * Reads the duration from the label's tag, which buildVoice set, and falls back to 1. Does
     * nothing if that row's label is gone.
     */
    private void updateVoiceText(long msgId, boolean playing){
        WeakReference<TextView> r = voiceDurRefs.get(msgId);
        TextView tv = r == null ? null : r.get();
        if (tv == null) return;
        Object t = tv.getTag();
        int dur = t instanceof Integer ? (Integer) t : 1;
        if (playing) tv.setText(waveFrames[waveFrame] + " " + Math.max(1, dur) + "\"");
        else tv.setText(Math.max(1, dur) + "\"");
    }
    /**
     * Restores the previously playing row's plain label and resets the wave frame. Removing
     * callbacks before posting keeps only one tick loop running.
     */
    public void setPlayingVoice(long msgId){
        long prev = playingVoiceId;
        playingVoiceId = msgId; waveFrame = 0;
        if (prev > 0 && prev != msgId) updateVoiceText(prev, false);
        waveHandler.removeCallbacks(waveTick); waveHandler.post(waveTick);
        updateVoiceText(msgId, true);
    }
    /**
     * Clearing playingVoiceId also makes any tick that is still queued return without posting
     * again.
     */
    public void stopPlayingVoice(){
        long prev = playingVoiceId; playingVoiceId = 0;
        waveHandler.removeCallbacks(waveTick);
        if (prev > 0) updateVoiceText(prev, false);
    }

    /**
     * The label keeps the current wave frame when this message is already playing, so a rebind
     * during playback does not lose the animation.
     */
    private View buildVoice(Context ctx, Message m, boolean mine) {
        LinearLayout box = new LinearLayout(ctx);
        box.setOrientation(LinearLayout.HORIZONTAL);
        box.setGravity(Gravity.CENTER_VERTICAL);
        int pad = Ui.dp(ctx, 10);
        box.setPadding(pad, Ui.dp(ctx, 8), pad, Ui.dp(ctx, 8));
        box.setBackgroundResource(mine ? R.drawable.bg_bubble_self : R.drawable.bg_bubble_other);

        TextView icon = new TextView(ctx);
        icon.setText("🔊"); icon.setTextSize(18);
        box.addView(icon);

        TextView dur = new TextView(ctx);
        if (m.id == playingVoiceId) dur.setText(waveFrames[waveFrame] + " " + Math.max(1, m.duration) + "\"");
        else dur.setText(Math.max(1, m.duration) + "\"");
        dur.setTextColor(Ui.color(ctx, 0xFF000000, 0xFFE6E6E6));
        dur.setPadding(Ui.dp(ctx, 8), 0, 0, 0);
        dur.setTag(Math.max(1, m.duration));
        // Records the latest label built for this id, so updateVoiceText changes the view on
        // screen and not an older recycled one.
        voiceDurRefs.put(m.id, new WeakReference<>(dur));
        box.addView(dur);

        // The bubble grows by 8 dp for each second up to 8 seconds: 1 second gives 88 dp, 3
        // seconds gives 104 dp, and 8 seconds or more gives 144 dp.
        int w = Ui.dp(ctx, 80) + Math.min(8, Math.max(1, m.duration)) * Ui.dp(ctx, 8);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT);
        box.setLayoutParams(lp);

        box.setOnClickListener(v -> { if (listener != null) listener.onVoicePlay(m); });
        return box;
    }

    private View buildFile(Context ctx, Message m, boolean mine) {
        LinearLayout box = new LinearLayout(ctx);
        box.setOrientation(LinearLayout.HORIZONTAL);
        box.setGravity(Gravity.CENTER_VERTICAL);
        int pad = Ui.dp(ctx, 10);
        box.setPadding(pad, Ui.dp(ctx, 9), pad, Ui.dp(ctx, 9));
        box.setBackgroundResource(mine ? R.drawable.bg_bubble_self : R.drawable.bg_bubble_other);

        TextView icon = new TextView(ctx);
        icon.setText("video".equals(m.type) ? "🎥" : "📄"); icon.setTextSize(22);
        box.addView(icon);

        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Ui.dp(ctx, 8), 0, 0, 0);

        TextView name = new TextView(ctx);
        name.setText(TextUtils.isEmpty(m.fileName) ? ("video".equals(m.type) ? "[视频]" : "[文件]") : m.fileName);
        name.setTextSize(14);
        name.setTextColor(Ui.color(ctx, 0xFF000000, 0xFFE6E6E6));
        name.setMaxWidth(Ui.dp(ctx, 220));
        name.setSingleLine(true);
        // Ellipsizes in the middle, so both the start and the end of a long file name, including
        // its extension, stay visible.
        name.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        TextView size = new TextView(ctx);
        size.setText(m.fileSize > 0 ? formatSize(m.fileSize) : "");
        size.setTextSize(11);
        size.setTextColor(Ui.color(ctx, 0xFF444444, 0xFF9A9A9A));
        col.addView(name);
        col.addView(size);
        box.addView(col);

        box.setOnClickListener(v -> { if (listener != null) listener.onFileClick(m); });
        return box;
    }

    /**
     * Returns the fallback when extraJson is null or empty, cannot be parsed, or has no non-empty
     * value for the key.
     */
    private String extraText(Message m, String key, String fallback) {
        try { JSONObject e = new JSONObject(m.extraJson == null || m.extraJson.isEmpty() ? "{}" : m.extraJson); String v = e.optString(key); return v.isEmpty() ? fallback : v; } catch (Exception e) { return fallback; }
    }
    private View buildInfo(Context ctx, String text, boolean mine) {
        TextView tv = new TextView(ctx); tv.setText(text); tv.setTextSize(15);
        tv.setTextColor(Ui.color(ctx, 0xFF000000, 0xFFE6E6E6));
        int pad = Ui.dp(ctx, 10); tv.setPadding(pad, Ui.dp(ctx, 9), pad, Ui.dp(ctx, 9));
        tv.setBackgroundResource(mine ? R.drawable.bg_bubble_self : R.drawable.bg_bubble_other);
        return tv;
    }
    private View buildTag(Context ctx, String text, boolean mine) {
        TextView tv = new TextView(ctx); tv.setText(text); tv.setTextSize(15);
        tv.setTextColor(0xFFFFFFFF);
        int pad = Ui.dp(ctx, 12); tv.setPadding(pad, Ui.dp(ctx, 9), pad, Ui.dp(ctx, 9));
        tv.setBackground(makeRound(Color.parseColor("#F39C12"), 8));
        return tv;
    }

    /**
     * The radius is passed straight to GradientDrawable, so it is in pixels, not dp.
     */
    private GradientDrawable makeRound(int color, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color); d.setCornerRadius(radius); return d;
    }

    /**
     * KB values are whole numbers from integer division, so 1536 gives "1 KB". MB values keep one
     * decimal in the default locale, so 1572864 gives "1.5 MB".
     */
    private static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024*1024) return (bytes/1024) + " KB";
        return String.format("%.1f MB", bytes/1024.0/1024.0);
    }

    /**
     * Maps each message id to a weakly held duration label, so the adapter never keeps recycled
     * views alive.
     */
    private final HashMap<Long, WeakReference<TextView>> voiceDurRefs = new HashMap<>();
    private final android.os.Handler waveHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    private final String[] waveFrames = new String[]{"▁▃▅", "▃▅▃", "▅▃▁"};
    private int waveFrame = 0;
    private long playingVoiceId = 0;
    /**
     * Steps through the three wave frames every 250 ms, and stops rescheduling itself once no
     * voice is playing.
     */
    private final Runnable waveTick = new Runnable() { public void run() {
        if (playingVoiceId <= 0) return;
        waveFrame = (waveFrame + 1) % waveFrames.length;
        updateVoiceText(playingVoiceId, true);
        waveHandler.postDelayed(this, 250);
    }};

    // ====== 异步图片加载 + 内存缓存 ======
    private static final ExecutorService IMAGE_POOL = Executors.newFixedThreadPool(3);
    /**
     * Shared by all adapter instances and keyed by absolute URL. Once it holds more than 60
     * bitmaps, it is emptied completely before the next one is added.
     */
    private static final java.util.Map<String, Bitmap> IMAGE_CACHE = new java.util.HashMap<>();

    /**
     * A cache hit sets the bitmap right away. Otherwise a worker downloads the image with 10 s
     * connect and 15 s read timeouts, decodes it scaled down by sample (the image's size over its
     * box's, so a camera photo is not kept at full resolution), then posts the bitmap to the
     * view's thread. Failures are ignored and the placeholder stays.
     */
    private void loadImage(String url, ImageView view, int sample) {
        Bitmap cached;
        synchronized (IMAGE_CACHE) { cached = IMAGE_CACHE.get(url); }
        if (cached != null) { view.setImageBitmap(cached); return; }

        IMAGE_POOL.execute(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(15000);
                try (InputStream is = conn.getInputStream()) {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inSampleSize = Math.max(1, sample);
                    Bitmap bmp = BitmapFactory.decodeStream(is, null, opts);
                    if (bmp != null) {
                        synchronized (IMAGE_CACHE) {
                            if (IMAGE_CACHE.size() > 60) IMAGE_CACHE.clear();
                            IMAGE_CACHE.put(url, bmp);
                        }
                        view.post(() -> view.setImageBitmap(bmp));
                    }
                }
            } catch (Exception e) {
                // 加载失败忽略
            }
        });
    }

    @Override public int getItemCount() { return items.size(); }

    /**
     * The views are looked up once per holder. The sender name, read status and time header are
     * null-checked at bind time; avatar and content are used without a check.
     */
    static class VH extends RecyclerView.ViewHolder {
        TextView avatar; TextView senderName; TextView readStatusView; TextView timeHeader; FrameLayout content;
        VH(@NonNull View v) {
            super(v);
            avatar = v.findViewById(R.id.avatar);
            senderName = v.findViewById(R.id.sender_name);
            readStatusView = v.findViewById(R.id.read_status);
            timeHeader = v.findViewById(R.id.time_header);
            content = v.findViewById(R.id.content);
        }
    }

    /**
     * Each callback gets the bound Message when its bubble is tapped, or long-pressed in the case
     * of onLongPress. Every call site checks for a null listener first.
     */
    public interface Listener {
        void onLongPress(Message m);
        void onImageClick(Message m);
        void onVoicePlay(Message m);
        void onFileClick(Message m);
        void onVideoClick(Message m);
        void onLocationClick(Message m);
        void onLinkClick(Message m);
        void onCardClick(Message m);
        void onPacketClick(Message m);
    }
    /**
     * Called instead of the Listener callbacks when a row is tapped while selection mode is on.
     */
    public interface SelectListener { void onToggle(Message m); }
}
