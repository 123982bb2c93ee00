/*
 * Shows a feed of moments fetched from the server as cards in a RecyclerView and lets the user
 * publish new ones from a dialog anchored to the bottom of the screen. load() fills the shared
 * moments list, and the adapter rebuilds each card's views from that list on every bind.
 * Publishing runs through showPublishDialog, the system pickers, onActivityResult (which fills
 * pendingUris or pendingVideo and redraws the dialog's grid) and publish(), which copies each
 * selection to the cache directory, uploads it and then creates the moment. Publishing, liking,
 * commenting and both delete actions call load() on success to refetch the whole feed. Remote
 * images go through loadImage, which shares one static bitmap cache across all instances.
 */
package xyz.briberel.weiwei.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import xyz.briberel.weiwei.Api;
import xyz.briberel.weiwei.App;
import xyz.briberel.weiwei.R;
import xyz.briberel.weiwei.util.LinkUtil;
import xyz.briberel.weiwei.util.Ui;

/**
 * 朋友圈：卡片化信息流。
 * 从底部弹出的发布面板，支持多图选择（最多 9 张）和视频。
 */
public class MomentsActivity extends Activity {

  /**
   * Request codes that let onActivityResult tell the image picker's result apart from the video
   * picker's; they only need to differ from each other.
   */
  private static final int REQ_IMAGES = 4001;
  private static final int REQ_VIDEO = 4002;

  /** 简单的图片缓存，避免重复解码 */
  private static final Map<String, Bitmap> CACHE = new HashMap<>();

  private final App app = App.get();
  /**
   * Feed items in display order; load() clears and refills it and then notifies the adapter, which
   * reads positions straight from this list.
   */
  private final List<JSONObject> moments = new ArrayList<>();
  private RecyclerView list;
  private Adapter adapter;
  /**
   * Set by showPublishDialog; onActivityResult and publish() find the grid, add button and publish
   * button through it, because picker results arrive in a separate callback after the dialog's
   * views were created.
   */
  private Dialog publishDialog;
  private EditText publishText;
  private final List<String> pendingIds = new ArrayList<>();
  /**
   * Images chosen for the next moment, at most 9; cleared each time the dialog opens and replaced,
   * not appended to, by each image picker result.
   */
  private final List<Uri> pendingUris = new ArrayList<>();
  /**
   * A chosen video; when set, publish() uploads only this video and sends an empty image list.
   */
  private Uri pendingVideo;
  private TextView videoLabel;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_moments);

    list = findViewById(R.id.moment_list);
    list.setLayoutManager(new LinearLayoutManager(this));
    adapter = new Adapter();
    list.setAdapter(adapter);

    findViewById(R.id.btn_back).setOnClickListener(v -> finish());
    findViewById(R.id.btn_publish).setOnClickListener(v -> showPublishDialog());

    // 「我的朋友圈」入口，插在发布按钮之前
    try {
      // The extra entry is added only when the publish button's parent is a LinearLayout;
      // otherwise the top row keeps its inflated layout.
      LinearLayout topRow = findViewById(R.id.btn_publish).getParent() instanceof LinearLayout
          ? (LinearLayout) findViewById(R.id.btn_publish).getParent() : null;
      if (topRow != null) {
        TextView my = new TextView(this);
        my.setText("我的朋友圈");
        my.setTextSize(13);
        my.setTextColor(0xFF2E86DE);
        my.setPadding(Ui.dp(this, 8), Ui.dp(this, 6), Ui.dp(this, 8), Ui.dp(this, 6));
        my.setOnClickListener(v -> {
          Intent i = new Intent(this, UserMomentsActivity.class);
          // Opens the user-moments screen for the signed-in user, passing the id and nickname from
          // the session.
          i.putExtra(UserMomentsActivity.EXTRA_USER_ID, app.session.uid());
          i.putExtra(UserMomentsActivity.EXTRA_NAME, app.session.user().optString("nickname"));
          startActivity(i);
        });
        // Inserting at the publish button's index shifts that button right, so the new entry sits
        // just before it; Math.max turns the -1 that indexOfChild returns for a non-child into
        // index 0.
        topRow.addView(my, Math.max(0, topRow.indexOfChild(findViewById(R.id.btn_publish))));
      }
    } catch (Exception ignored) {}

    load();
  }

  /**
   * Calls app.api.moments(30) and, on success, replaces the feed wholesale; a null array gives an
   * empty feed and null entries are skipped.
   */
  private void load() {
    app.api.async(() -> app.api.moments(30), new Api.Cb<JSONArray>() {
      @Override public void ok(JSONArray v) {
        moments.clear();
        for (int i = 0; v != null && i < v.length(); i++) {
          JSONObject o = v.optJSONObject(i);
          if (o != null) moments.add(o);
        }
        adapter.notifyDataSetChanged();
      }
      @Override public void fail(String m) { Ui.toast(MomentsActivity.this, m); }
    });
  }

  // ---------- 发布（从底部弹出的面板）----------

  private void showPublishDialog() {
    // Each opening starts with no images and, a few lines down, no video, so an earlier selection
    // is dropped even if the last dialog was cancelled.
    pendingUris.clear();
    LayoutInflater inf = LayoutInflater.from(this);
    LinearLayout root = (LinearLayout) inf.inflate(R.layout.dialog_publish_moment,
        null, false);

    publishText = root.findViewById(R.id.pm_text);
    LinearLayout grid = root.findViewById(R.id.pm_grid);
    TextView addBtn = root.findViewById(R.id.pm_add);
    TextView addVideoBtn = root.findViewById(R.id.pm_add_video);
    videoLabel = root.findViewById(R.id.pm_video_label);
    pendingVideo = null;
    TextView cancel = root.findViewById(R.id.pm_cancel);
    TextView publish = root.findViewById(R.id.pm_publish);

    Dialog dlg = new Dialog(this);
    publishDialog = dlg;
    dlg.setContentView(root);
    Window win = dlg.getWindow();
    if (win != null) {
      // A transparent window background, bottom gravity and full screen width make the dialog read
      // as a sheet attached to the bottom edge; ADJUST_RESIZE resizes the window so the text field
      // stays above the soft keyboard.
      win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      win.setGravity(Gravity.BOTTOM);
      win.setLayout(getResources().getDisplayMetrics().widthPixels,
          ViewGroup.LayoutParams.WRAP_CONTENT);
      win.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    addBtn.setOnClickListener(v -> pickImages());
    addVideoBtn.setOnClickListener(v -> pickVideo());
    cancel.setOnClickListener(v -> dlg.dismiss());
    publish.setOnClickListener(v -> publish());

    dlg.show();
    // Drawn after show() from the just-cleared selection; with no images this only empties the
    // grid and shows the add button.
    refreshPublishGrid(grid, addBtn, dlg);
  }

  /**
   * Rebuilds the thumbnail grid from pendingUris in rows of three fixed-size cells, for example 5
   * images give a row of 3 and a row of 2; called on open, after each image pick and after each
   * removal.
   */
  private void refreshPublishGrid(LinearLayout grid, TextView addBtn, Dialog dlg) {
    if (grid == null) return;
    grid.removeAllViews();
    final int cellSize = Ui.dp(this, 92);
    final int gap = Ui.dp(this, 5);
    LinearLayout row = null;
    for (int i = 0; i < pendingUris.size(); i++) {
      // A new horizontal row starts at indexes 0, 3 and 6, so row is always set before the first
      // cell is added to it.
      if (i % 3 == 0) {
        row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        grid.addView(row);
      }
      // Captured per cell so the delete handler removes this position; the grid is rebuilt right
      // after each removal, so the remaining cells get fresh indexes before another click can
      // happen.
      final int pos = i;
      // 每格一个 FrameLayout：图片 + 右上角「×」
      FrameLayout cell = new FrameLayout(this);
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(cellSize, cellSize);
      lp.setMargins(0, 0, gap, gap);
      cell.setLayoutParams(lp);

      ImageView iv = new ImageView(this);
      iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
      GradientDrawable ph = new GradientDrawable();
      ph.setColor(0xFFEDEDED); ph.setCornerRadius(Ui.dp(this, 8));
      iv.setBackground(ph);
      iv.setImageURI(pendingUris.get(pos));
      cell.addView(iv, new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

      // 右上角删除按钮
      TextView del = new TextView(this);
      del.setText("×"); del.setTextColor(0xFFFFFFFF); del.setTextSize(13);
      del.setGravity(Gravity.CENTER);
      GradientDrawable delBg = new GradientDrawable();
      delBg.setColor(0xAA000000); delBg.setShape(GradientDrawable.OVAL);
      del.setBackground(delBg);
      FrameLayout.LayoutParams dlp = new FrameLayout.LayoutParams(
          Ui.dp(this, 22), Ui.dp(this, 22));
      dlp.gravity = Gravity.TOP | Gravity.END;
      dlp.setMargins(0, Ui.dp(this, 3), Ui.dp(this, 3), 0);
      del.setLayoutParams(dlp);
      del.setOnClickListener(v -> {
        pendingUris.remove(pos);
        refreshPublishGrid(grid, addBtn, dlg);
      });
      cell.addView(del);

      row.addView(cell);
    }
    // The add button hides once 9 images are chosen, matching the cap applied in onActivityResult.
    addBtn.setVisibility(pendingUris.size() >= 9 ? View.GONE : View.VISIBLE);
  }

  private void pickVideo() {
    // 视频与图片互斥：已选图片时提示
    if (!pendingUris.isEmpty()) {
      Ui.toast(this, "视频和图片不能同时发布，请先取消已选图片");
      return;
    }
    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
    i.setType("video/*"); i.addCategory(Intent.CATEGORY_OPENABLE);
    // startActivityForResult throws when no app can handle the intent; that case becomes a toast
    // instead of a crash.
    try { startActivityForResult(i, REQ_VIDEO); }
    catch (Exception e) { Ui.toast(this, "没有可用的视频选择器"); }
  }

  private void pickImages() {
    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
    // EXTRA_ALLOW_MULTIPLE lets the picker return several images through ClipData; pickers that
    // honour only one pick return a single URI in getData.
    i.setType("image/*"); i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
    i.addCategory(Intent.CATEGORY_OPENABLE);
    try { startActivityForResult(i, REQ_IMAGES); }
    catch (Exception e) { Ui.toast(this, "没有可用的图片选择器"); }
  }

  @Override protected void onActivityResult(int req, int res, Intent data) {
    super.onActivityResult(req, res, data);
    // A video result only sets pendingVideo and shows the label; a cancelled pick leaves any
    // earlier video choice as it was.
    if (req == REQ_VIDEO) {
      if (res == Activity.RESULT_OK && data != null && data.getData() != null) {
        pendingVideo = data.getData();
        if (videoLabel != null) { videoLabel.setVisibility(View.VISIBLE);
          videoLabel.setText("已选择视频，发布时上传（不能同时发图片）"); }
      }
      return;
    }
    if (req == REQ_IMAGES && res == Activity.RESULT_OK && data != null) {
      List<Uri> newUris = new ArrayList<>();
      // Multiple selections arrive as ClipData and a single one as getData, so both are read.
      if (data.getClipData() != null) {
        for (int i = 0; i < data.getClipData().getItemCount(); i++)
          newUris.add(data.getClipData().getItemAt(i).getUri());
      } else if (data.getData() != null) {
        newUris.add(data.getData());
      }
      // 最多 9 张
      if (newUris.size() > 9) newUris = newUris.subList(0, 9);
      // Replaces the whole selection, so picking again swaps the images rather than adding to
      // them; picking 12, for example, keeps the first 9 after the cap above.
      pendingUris.clear(); pendingUris.addAll(newUris);
      // 刷新发布弹窗的宫格
      if (publishDialog != null && publishDialog.isShowing()) {
        // Looked up through the dialog because this callback has no access to the locals that
        // showPublishDialog created.
        TextView addBtn = publishDialog.findViewById(R.id.pm_add);
        LinearLayout grid = publishDialog.findViewById(R.id.pm_grid);
        refreshPublishGrid(grid, addBtn, publishDialog);
      }
    }
  }

  private void publish() {
    // Text is trimmed, so whitespace-only input counts as empty.
    final String text = publishText == null ? "" : publishText.getText().toString().trim();
    // A moment needs at least one of text, images or a video.
    if (text.isEmpty() && pendingUris.isEmpty() && pendingVideo == null) {
      Ui.toast(this, "写点什么或选张图片/视频吧"); return;
    }
    // 禁用发布按钮防重复
    TextView pubBtn = publishDialog == null ? null :
        publishDialog.findViewById(R.id.pm_publish);
    // The button stays disabled while the request runs; only the failure callback re-enables it,
    // while success dismisses the whole dialog.
    if (pubBtn != null) { pubBtn.setEnabled(false); pubBtn.setText("发布中…"); }

    // The video and images are copied into final locals because the lambda needs effectively final
    // values. This also means a later reset of pendingVideo or pendingUris in showPublishDialog
    // does not change the publish already running.
    final Uri video = pendingVideo;
    final List<Uri> uris = new ArrayList<>(pendingUris);
    app.api.async(() -> {
      // With a video set, it is the only attachment uploaded; its upload id goes in the third
      // argument next to an empty image list, and a null upload response gives an empty id.
      if (video != null) {
        File vf = copyVideoToCache(video);
        JSONObject up = app.api.upload(vf, "video/mp4");
        String vid = up == null ? "" : up.optString("id");
        app.api.createMoment(text, new JSONArray(), vid);
        return Boolean.TRUE;
      }
      JSONArray ids = new JSONArray();
      // Each image is copied to a local file first because upload takes a File rather than a
      // content URI; an upload that returns null is skipped, so the moment is created with the
      // remaining ids.
      for (Uri uri : uris) {
        File f = copyToCache(uri);
        JSONObject up = app.api.upload(f, "image/jpeg");
        if (up != null) ids.put(up.optString("id"));
      }
      app.api.createMoment(text, ids);
      return Boolean.TRUE;
    }, new Api.Cb<Boolean>() {
      @Override public void ok(Boolean v) {
        if (publishDialog != null) publishDialog.dismiss();
        Ui.toast(MomentsActivity.this, "已发表");
        // Refetches the feed so the new moment appears in the list.
        load();
      }
      @Override public void fail(String m) {
        Ui.toast(MomentsActivity.this, m);
        if (pubBtn != null) { pubBtn.setEnabled(true); pubBtn.setText("发表"); }
      }
    });
  }

  /**
   * Streams the picked video into cache/upload under a timestamped mv_ name with an .mp4 suffix,
   * in 8 KB chunks; a null stream from the resolver becomes an exception that propagates out of
   * publish's background task.
   */
  private File copyVideoToCache(Uri uri) throws Exception {
    File dir = new File(getCacheDir(), "upload");
    if (!dir.exists()) dir.mkdirs();
    File out = new File(dir, "mv_" + System.currentTimeMillis() + ".mp4");
    try (InputStream in = getContentResolver().openInputStream(uri);
         FileOutputStream fos = new FileOutputStream(out)) {
      if (in == null) throw new Exception("读取视频失败");
      byte[] buf = new byte[8192]; int len;
      while ((len = in.read(buf)) > 0) fos.write(buf, 0, len);
    }
    return out;
  }

  /**
   * Same copy as copyVideoToCache, writing to an m_ file with a .jpg suffix in the same upload
   * directory.
   */
  private File copyToCache(Uri uri) throws Exception {
    File dir = new File(getCacheDir(), "upload");
    if (!dir.exists()) dir.mkdirs();
    File out = new File(dir, "m_" + System.currentTimeMillis() + ".jpg");
    try (InputStream in = getContentResolver().openInputStream(uri);
         FileOutputStream fos = new FileOutputStream(out)) {
      if (in == null) throw new Exception("读取图片失败");
      byte[] buf = new byte[8192]; int len;
      while ((len = in.read(buf)) > 0) fos.write(buf, 0, len);
    }
    return out;
  }

  // ---------- 列表 ----------

  private class Adapter extends RecyclerView.Adapter<Adapter.VH> {
    /**
     * Builds an empty rounded card whose background colour comes from Ui.color's light and dark
     * choices; its content is filled per item in onBindViewHolder.
     */
    @Override public VH onCreateViewHolder(ViewGroup parent, int vt) {
      LinearLayout card = new LinearLayout(MomentsActivity.this);
      card.setOrientation(LinearLayout.VERTICAL);
      int p = Ui.dp(MomentsActivity.this, 14);
      card.setPadding(p, p, p, p);
      GradientDrawable bg = new GradientDrawable();
      bg.setColor(Ui.color(MomentsActivity.this, 0xFFFFFFFF, 0xFF1E1E1E));
      bg.setCornerRadius(Ui.dp(MomentsActivity.this, 14));
      card.setBackground(bg);
      RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      int mg = Ui.dp(MomentsActivity.this, 10);
      lp.setMargins(mg, Ui.dp(MomentsActivity.this, 5), mg, Ui.dp(MomentsActivity.this, 5));
      card.setLayoutParams(lp);
      return new VH(card);
    }

    /**
     * Cards are recycled, so every child view is removed and rebuilt on each bind, and all
     * listeners are rebound to the moment at this position.
     */
    @Override public void onBindViewHolder(VH h, int pos) {
      final JSONObject m = moments.get(pos);
      LinearLayout card = h.card;
      card.removeAllViews();

      // 长按整条弹出操作菜单
      card.setOnLongClickListener(v -> { momentActions(m); return true; });

      // 头部：头像 + 昵称
      JSONObject user = m.optJSONObject("user");
      String name = user == null ? "" : user.optString("nickname");
      // A missing user gives an empty name and id 0 for the avatar and nickname row.
      long uid = user == null ? 0 : user.optLong("id");
      card.addView(headerRow(name, uid));

      // 正文
      String text = m.optString("text");
      if (!text.isEmpty()) {
        TextView t = new TextView(MomentsActivity.this);
        t.setText(text);
        // Applied after setting the text so LinkUtil works on the moment's own content.
        LinkUtil.apply(t);
        t.setTextSize(15);
        t.setTextColor(Ui.color(MomentsActivity.this, Color.parseColor("#111111"), 0xFFE6E6E6));
        t.setPadding(0, Ui.dp(MomentsActivity.this, 8), 0, 0);
        card.addView(t);
      }

      // 图片（可预览大图）
      JSONArray imgs = m.optJSONArray("images");
      if (imgs != null && imgs.length() > 0) {
        int cell = Ui.dp(MomentsActivity.this, 100);
        int gap = Ui.dp(MomentsActivity.this, 5);
        int maxCols = 3;
        // The number of cells shown, capped at 9. For example, 11 images give 9 cells in rows of
        // 3, 3 and 3, and the last 2 are not shown.
        int shown = Math.min(imgs.length(), 9);
        // 按固定宽度排列
        LinearLayout grid = new LinearLayout(MomentsActivity.this);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setPadding(0, Ui.dp(MomentsActivity.this, 8), 0, 0);
        LinearLayout row = null;
        for (int i = 0; i < shown; i++) {
          if (i % maxCols == 0) {
            row = new LinearLayout(MomentsActivity.this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            grid.addView(row);
          }
          ImageView iv = new ImageView(MomentsActivity.this);
          LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(cell, cell);
          ip.setMargins(0, 0, gap, gap);
          iv.setLayoutParams(ip);
          iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
          GradientDrawable ph = new GradientDrawable();
          ph.setColor(Ui.color(MomentsActivity.this, Color.parseColor("#E6E6E6"), 0xFF333333));
          ph.setCornerRadius(Ui.dp(MomentsActivity.this, 8));
          iv.setBackground(ph);
          // Image paths are resolved with App.absUrl before loading, and each cell opens a
          // full-screen preview of its own index in the same array.
          loadImage(App.absUrl(imgs.optString(i)), iv);
          final int fi = i;
          iv.setOnClickListener(v -> previewImage(imgs, fi));
          row.addView(iv);
        }
        card.addView(grid);
      }

      // 点赞
      JSONArray likes = m.optJSONArray("likes");
      StringBuilder ls = new StringBuilder();
      for (int i = 0; likes != null && i < likes.length(); i++) {
        JSONObject u = likes.optJSONObject(i);
        // Nicknames are joined with 、 and no leading separator, so two likers A and B show as A、B;
        // without likes no line is added.
        if (u != null) ls.append(ls.length() == 0 ? "" : "、").append(u.optString("nickname"));
      }
      if (ls.length() > 0) {
        TextView lp = new TextView(MomentsActivity.this);
        lp.setText("❤ " + ls);
        lp.setTextColor(Color.parseColor("#D35400"));
        lp.setTextSize(13);
        lp.setPadding(0, Ui.dp(MomentsActivity.this, 8), 0, 0);
        card.addView(lp);
      }

      // 评论（长按删除）
      JSONArray comments = m.optJSONArray("comments");
      for (int i = 0; comments != null && i < comments.length(); i++) {
        JSONObject c = comments.optJSONObject(i);
        if (c == null) continue;
        JSONObject cu = c.optJSONObject("user");
        TextView ct = new TextView(MomentsActivity.this);
        // A comment without a user shows its text alone; otherwise the text is prefixed with the
        // nickname and a full-width colon.
        ct.setText((cu == null ? "" : cu.optString("nickname") + "：") + c.optString("text"));
        ct.setTextSize(13);
        ct.setTextColor(Ui.color(MomentsActivity.this, Color.parseColor("#333333"), 0xFFCCCCCC));
        int cp = Ui.dp(MomentsActivity.this, 8);
        ct.setPadding(cp, cp, cp, cp);
        GradientDrawable cbg = new GradientDrawable();
        cbg.setColor(Ui.color(MomentsActivity.this, Color.parseColor("#F2F3F5"), 0xFF262626));
        cbg.setCornerRadius(Ui.dp(MomentsActivity.this, 8));
        ct.setBackground(cbg);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clp.setMargins(0, Ui.dp(MomentsActivity.this, 6), 0, 0);
        ct.setLayoutParams(clp);
        // Long press passes both the moment and the comment, because deletion rights depend on
        // either of them.
        ct.setOnLongClickListener(v -> { commentActions(m, c); return true; });
        card.addView(ct);
      }

      // 底部操作栏
      LinearLayout act = new LinearLayout(MomentsActivity.this);
      act.setOrientation(LinearLayout.HORIZONTAL);
      act.setPadding(0, Ui.dp(MomentsActivity.this, 8), 0, 0);

      Button likeBtn = new Button(MomentsActivity.this);
      // The label follows likedByMe, while the click always calls the same toggleLike request.
      likeBtn.setText(m.optBoolean("likedByMe") ? "取消赞" : "赞");
      likeBtn.setTextSize(12); likeBtn.setOnClickListener(v -> toggleLike(m));
      Button cmtBtn = new Button(MomentsActivity.this);
      cmtBtn.setText("评论"); cmtBtn.setTextSize(12);
      cmtBtn.setOnClickListener(v -> showCommentDialog(m));

      act.addView(likeBtn); act.addView(cmtBtn);
      card.addView(act);
    }

    private LinearLayout headerRow(String name, long uid) {
      LinearLayout hdr = new LinearLayout(MomentsActivity.this);
      hdr.setOrientation(LinearLayout.HORIZONTAL);
      hdr.setGravity(Gravity.CENTER_VERTICAL);
      TextView avatar = new TextView(MomentsActivity.this);
      // Ui.avatar draws the avatar from the name and user id onto a 40 dp TextView.
      Ui.avatar(avatar, name, uid);
      ViewGroup.LayoutParams avlp = new ViewGroup.LayoutParams(
          Ui.dp(MomentsActivity.this, 40), Ui.dp(MomentsActivity.this, 40));
      avatar.setLayoutParams(avlp);
      hdr.addView(avatar);
      TextView nick = new TextView(MomentsActivity.this);
      nick.setText(name);
      nick.setTextSize(15); nick.setTextColor(Color.parseColor("#576B95"));
      nick.setPadding(Ui.dp(MomentsActivity.this, 10), 0, 0, 0);
      hdr.addView(nick);
      return hdr;
    }
    @Override public int getItemCount() { return moments.size(); }
    class VH extends RecyclerView.ViewHolder {
      LinearLayout card;
      /**
       * The holder keeps the card cast to LinearLayout so onBindViewHolder can clear and refill it
       * directly.
       */
      VH(View v) { super(v); card = (LinearLayout) v; }
    }
  }

  // ---------- 操作 ----------

  /** 长按动态弹出的操作：查看浏览者 / 删除动态 / 举报 */
  private void momentActions(JSONObject m) {
    // The id and ownership flag are read once here and captured by the dialog's click handler.
    final long id = m.optLong("id");
    final boolean mine = m.optBoolean("mine");
    List<String> items = new ArrayList<>();
    // codes runs parallel to items so the clicked position maps to an action whatever entries are
    // present; for a moment not marked mine only the report entry is listed, so which 0 gives code
    // 3.
    List<Integer> codes = new ArrayList<>();
    if (mine) { items.add("查看浏览者"); codes.add(1); items.add("删除动态"); codes.add(2); }
    items.add("举报"); codes.add(3);
    new AlertDialog.Builder(this).setTitle("动态操作")
        .setItems(items.toArray(new String[0]), (d, which) -> {
          int c = codes.get(which);
          if (c == 1) showViewers(id);
          else if (c == 2) deleteMoment(id);
          else reportMoment(id);
        }).show();
  }

  private void showViewers(long momentId) {
    app.api.async(() -> app.api.momentViewers(momentId), new Api.Cb<JSONObject>() {
      @Override public void ok(JSONObject v) {
        // Viewer nicknames come from the viewers array; with none, a single placeholder row is
        // shown instead of an empty list.
        JSONArray arr = v == null ? null : v.optJSONArray("viewers");
        List<String> names = new ArrayList<>();
        for (int i = 0; arr != null && i < arr.length(); i++) {
          JSONObject u = arr.optJSONObject(i);
          if (u != null) names.add(u.optString("nickname"));
        }
        if (names.isEmpty()) names.add("还没有人浏览");
        new AlertDialog.Builder(MomentsActivity.this)
            .setTitle("浏览者（" + names.size() + "）")
            .setItems(names.toArray(new String[0]), null)
            .setPositiveButton("关闭", null).show();
      }
      @Override public void fail(String m) { Ui.toast(MomentsActivity.this, m); }
    });
  }

  private void deleteMoment(long momentId) {
    // Deletion runs only after the positive button of this confirmation, and a success reloads the
    // feed.
    new AlertDialog.Builder(this).setTitle("删除动态").setMessage("确定删除这条朋友圈？")
        .setNegativeButton("取消", null).setPositiveButton("删除", (d, w) ->
          app.api.async(() -> { app.api.momentDelete(momentId); return Boolean.TRUE; },
              new Api.Cb<Boolean>() {
                @Override public void ok(Boolean v) {
                  Ui.toast(MomentsActivity.this, "已删除"); load();
                }
                @Override public void fail(String m) { Ui.toast(MomentsActivity.this, m); }
              })).show();
  }

  private void reportMoment(long momentId) {
    // The chosen reason text is sent as the report's reason along with an empty detail string.
    String[] reasons = {"垃圾广告", "色情低俗", "违法违规", "侵权", "其他"};
    new AlertDialog.Builder(this).setTitle("举报动态")
        .setItems(reasons, (d, which) -> app.api.async(() -> {
          app.api.createReport("moment", momentId, reasons[which], ""); return Boolean.TRUE;
        }, new Api.Cb<Boolean>() {
          @Override public void ok(Boolean v) { Ui.toast(MomentsActivity.this, "举报已提交"); }
          @Override public void fail(String m) { Ui.toast(MomentsActivity.this, m); }
        })).show();
  }

  /** 长按评论：自己的评论或自己的动态下的评论才可删除 */
  private void commentActions(JSONObject moment, JSONObject comment) {
    JSONObject cu = comment.optJSONObject("user");
    // Deletion is offered when the comment's author id equals the session uid or the moment itself
    // is marked mine; any other long press returns without showing a dialog.
    boolean mine = (cu != null && cu.optLong("id") == app.session.uid()) || moment.optBoolean("mine");
    if (!mine) return;
    new AlertDialog.Builder(this).setTitle("删除评论").setMessage("确定删除这条评论？")
        .setNegativeButton("取消", null).setPositiveButton("删除", (d, w) ->
          app.api.async(() -> {
            // Both the moment id and the comment id are sent to identify the comment.
            app.api.momentCommentDelete(moment.optLong("id"), comment.optLong("id"));
            return Boolean.TRUE;
          }, new Api.Cb<Boolean>() {
            @Override public void ok(Boolean v) { load(); }
            @Override public void fail(String m) { Ui.toast(MomentsActivity.this, m); }
          })).show();
  }

  /**
   * Sends one request whatever the current like state, then refetches the feed so the like line
   * and button label show the server's result.
   */
  private void toggleLike(JSONObject m) {
    long id = m.optLong("id");
    app.api.async(() -> { app.api.likeMoment(id); return Boolean.TRUE; },
        new Api.Cb<Boolean>() {
          @Override public void ok(Boolean v) { load(); }
          @Override public void fail(String msg) { Ui.toast(MomentsActivity.this, msg); }
        });
  }

  private void showCommentDialog(JSONObject m) {
    EditText input = new EditText(this);
    input.setHint("写评论…");
    new AlertDialog.Builder(this).setTitle("评论").setView(input)
        .setNegativeButton("取消", null)
        .setPositiveButton("发送", (d, w) -> {
          String text = input.getText().toString().trim();
          // Empty or whitespace-only input closes the dialog without sending anything.
          if (TextUtils.isEmpty(text)) return;
          long id = m.optLong("id");
          app.api.async(() -> { app.api.commentMoment(id, text); return Boolean.TRUE; },
              new Api.Cb<Boolean>() {
                @Override public void ok(Boolean v) { load(); }
                @Override public void fail(String msg) {
                  Ui.toast(MomentsActivity.this, msg);
                }
              });
        }).show();
  }

  /** 预览大图（全屏） */
  private void previewImage(JSONArray imgs, int index) {
    try {
      // Opens the tapped image in a black full-screen dialog that closes on a tap; any exception
      // while building it is dropped.
      Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
      ImageView iv = new ImageView(this);
      iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
      iv.setBackgroundColor(0xFF000000);
      dialog.setContentView(iv);
      loadImage(App.absUrl(imgs.optString(index)), iv);
      iv.setOnClickListener(v -> dialog.dismiss());
      dialog.show();
    } catch (Exception ignored) {}
  }

  /** 轻量图片加载（下载 + 缓存 + 设置到 ImageView） */
  private static void loadImage(String url, ImageView view) {
    // Empty URLs are ignored; a cache hit is set at once on the calling thread, while a miss
    // downloads and decodes on a new thread.
    if (TextUtils.isEmpty(url)) return;
    Bitmap cached;
    // The static map is shared by every load, so each read and write takes its lock.
    synchronized (CACHE) { cached = CACHE.get(url); }
    if (cached != null) { view.setImageBitmap(cached); return; }
    new Thread(() -> {
      try {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Waits up to 10 seconds to connect and 15 seconds per read; any failure or undecodable
        // data leaves the view with its placeholder background.
        conn.setConnectTimeout(10000); conn.setReadTimeout(15000);
        try (InputStream in = conn.getInputStream()) {
          Bitmap bmp = BitmapFactory.decodeStream(in);
          if (bmp != null) {
            // When the cache holds more than 80 bitmaps it is emptied before the insert, so it
            // never exceeds 81: at 81 entries the next put clears it and leaves 1.
            synchronized (CACHE) { if (CACHE.size() > 80) CACHE.clear(); CACHE.put(url, bmp); }
            // Posted to the view so the bitmap is set on the thread that owns it, not on the
            // download thread.
            view.post(() -> view.setImageBitmap(bmp));
          }
        }
      } catch (Exception ignored) {}
    }).start();
  }
}
