/*
 * Shows a full-screen, swipeable gallery of image URLs passed in the launching intent, with close,
 * counter and save overlays on a ViewPager2. The adapter downloads each page's bitmap on a
 * background thread, keeps it in a per-position array, and shows it in a zoomable view fitted to
 * the screen. The selected page index is shared state: swipes and long presses update it, and
 * save, share, wallpaper and edit all act on the URL or cached bitmap at that index.
 */
package xyz.briberel.weiwei.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import xyz.briberel.weiwei.App;
import xyz.briberel.weiwei.util.Ui;

public class ImagePreviewActivity extends Activity {
    /**
     * Pages in display order, filled once in onCreate before the adapter is built, because the
     * adapter sizes its cache from this list's length.
     */
    private final List<String> urls = new ArrayList<>();
    /**
     * Selected page, clamped to [0, size-1] at start and then set by the page callback and by
     * showImageActions.
     */
    private int index = 0;
    private ViewPager2 pager;
    private TextView counter;
    private GalleryAdapter adapter;
    private android.graphics.Bitmap currentBitmap;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Window w = getWindow();
        w.setStatusBarColor(Color.BLACK); w.setNavigationBarColor(Color.BLACK);
        w.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Hides the status and navigation bars in sticky immersive mode; any exception is ignored
        // so the viewer still opens.
        try { w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION); } catch (Exception ignored) {}
        // The "urls" list wins; the single "url" extra is read only when the list is absent or
        // empty.
        ArrayList<String> incoming = getIntent().getStringArrayListExtra("urls");
        if (incoming != null) urls.addAll(incoming);
        if (urls.isEmpty()) { String one = getIntent().getStringExtra("url"); if (one != null && !one.isEmpty()) urls.add(one); }
        // Clamp example: with 3 urls an index extra of 7 becomes min(7, 2) = 2, and -1 becomes 0;
        // with no urls the upper bound is max(0, -1) = 0.
        index = Math.max(0, Math.min(getIntent().getIntExtra("index", 0), Math.max(0, urls.size()-1)));
        FrameLayout root = new FrameLayout(this); root.setBackgroundColor(Color.BLACK);
        pager = new ViewPager2(this); root.addView(pager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        // The adapter must be attached before setCurrentItem; passing false jumps to the page
        // without a scroll animation.
        adapter = new GalleryAdapter(); pager.setAdapter(adapter); pager.setCurrentItem(index, false);
        TextView close = new TextView(this); close.setText("✕"); close.setTextColor(Color.WHITE); close.setTextSize(20); close.setPadding(Ui.dp(this,12), Ui.dp(this,8), Ui.dp(this,12), Ui.dp(this,8)); close.setBackgroundColor(0x66000000);
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT); clp.gravity = Gravity.START | Gravity.TOP; clp.topMargin=Ui.dp(this,12); clp.leftMargin=Ui.dp(this,14);
        root.addView(close, clp); close.setOnClickListener(v -> finish());
        counter = new TextView(this); counter.setTextColor(Color.WHITE); counter.setTextSize(14); counter.setPadding(Ui.dp(this,10), Ui.dp(this,6), Ui.dp(this,10), Ui.dp(this,6)); counter.setBackgroundColor(0x66000000);
        FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT); tlp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP; tlp.topMargin=Ui.dp(this,12);
        root.addView(counter, tlp);
        TextView save = new TextView(this); save.setText("保存"); save.setTextColor(Color.WHITE); save.setTextSize(14); save.setPadding(Ui.dp(this,12), Ui.dp(this,8), Ui.dp(this,12), Ui.dp(this,8)); save.setBackgroundColor(0x66000000);
        FrameLayout.LayoutParams slp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT); slp.gravity = Gravity.END | Gravity.TOP; slp.topMargin=Ui.dp(this,12); slp.rightMargin=Ui.dp(this,14);
        root.addView(save, slp); save.setOnClickListener(v -> saveCurrent());
        setContentView(root);
        // Keeps index in step with swipes so the counter and every action follow the visible page.
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() { @Override public void onPageSelected(int position) { index = position; updateCounter(); } });
        updateCounter();
    }
    /**
     * Index 0 of 3 urls shows "1 / 3"; an empty list still shows "1 / 1" because of Math.max.
     */
    private void updateCounter() { counter.setText((index + 1) + " / " + Math.max(1, urls.size())); }

    /**
     * Writes the selected page's cached bitmap as a JPEG at quality 92, named from the current
     * time in milliseconds. On Android Q and later it inserts into MediaStore under
     * Pictures/WeiWei; if that insert returns null, or on older versions, it writes a file under
     * the app-specific external Pictures/WeiWei folder. Any exception is caught and shown as a
     * toast with its message.
     */
    private void saveCurrent() {
        android.graphics.Bitmap bm = adapter.bitmapAt(index);
        // The bitmap is null until the page's download succeeds, so nothing is saved before then.
        if (bm == null) { Ui.toast(this, "图片尚未加载完成"); return; }
        try {
            String name = "weiwei_" + System.currentTimeMillis() + ".jpg";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues(); values.put(MediaStore.Images.Media.DISPLAY_NAME, name); values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg"); values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/WeiWei");
                Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                // Returning here keeps the file fallback below from also writing a copy.
                if (uri != null) { try (FileOutputStream out = (FileOutputStream) getContentResolver().openOutputStream(uri)) { bm.compress(android.graphics.Bitmap.CompressFormat.JPEG, 92, out); } Ui.toast(this, "已保存到相册"); return; }
            }
            // If the folder cannot be created, opening the stream below throws and the catch
            // reports it.
            File dir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "WeiWei"); if (!dir.exists()) dir.mkdirs(); File file = new File(dir, name);
            try (FileOutputStream out = new FileOutputStream(file)) { bm.compress(android.graphics.Bitmap.CompressFormat.JPEG, 92, out); }
            Ui.toast(this, "已保存：" + file.getAbsolutePath());
        } catch (Exception e) { Ui.toast(this, "保存失败：" + e.getMessage()); }
    }
    /**
     * Strings starting with "http" (so https too) pass through unchanged; every other string is
     * resolved by App.absUrl.
     */
    private String absolute(String raw) { return raw.startsWith("http") ? raw : App.absUrl(raw); }
    /**
     * Reached from a page's long press; first makes that page current so the chosen action targets
     * it. Item 0 saves, 1 shares, 2 sets the wallpaper, 3 edits, and 4 closes the list with no
     * action.
     */
    private void showImageActions(int page) {
        if (page < 0 || page >= urls.size()) return; index = page; updateCounter();
        new AlertDialog.Builder(this).setItems(new String[]{"保存到相册","分享","设为壁纸","编辑","取消"}, (d,w) -> { if (w==0) saveCurrent(); else if (w==1) shareCurrent(); else if (w==2) setAsWallpaper(); else if (w==3) editCurrent(); }).show();
    }
    /**
     * Hands the editor the absolute URL, not the cached bitmap.
     */
    private void editCurrent() {
        if (index < 0 || index >= urls.size()) return;
        Intent i = new Intent(this, ImageEditActivity.class);
        i.putExtra("url", absolute(urls.get(index)));
        startActivity(i);
    }
    /**
     * Uses the cached bitmap of the selected page; WallpaperManager errors are caught and shown as
     * a toast.
     */
    private void setAsWallpaper() {
        android.graphics.Bitmap bm = adapter.bitmapAt(index); if (bm == null) { Ui.toast(this, "图片尚未加载完成"); return; }
        try { android.app.WallpaperManager.getInstance(this).setBitmap(bm); Ui.toast(this, "已设为壁纸"); } catch (Exception e) { Ui.toast(this, "设置壁纸失败：" + e.getMessage()); }
    }
    /**
     * Shares the image's absolute URL as plain text through a chooser, not the image data.
     */
    private void shareCurrent() { if (index < 0 || index >= urls.size()) return; String url = absolute(urls.get(index)); Intent share = new Intent(Intent.ACTION_SEND); share.setType("text/plain"); share.putExtra(Intent.EXTRA_TEXT, url); startActivity(Intent.createChooser(share, "分享图片")); }

    /**
     * One page per URL. The cache array is indexed by position and sized once from urls (at least
     * 1); downloaded bitmaps stay in it while the adapter lives, so revisiting a page skips the
     * network.
     */
    private class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.PageHolder> {
        private final android.graphics.Bitmap[] cache = new android.graphics.Bitmap[Math.max(1, urls.size())];
        /**
         * Positions outside the cache return null instead of throwing.
         */
        android.graphics.Bitmap bitmapAt(int pos){ return pos >= 0 && pos < cache.length ? cache[pos] : null; }
        @Override public PageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            FrameLayout frame = new FrameLayout(parent.getContext()); frame.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
            ZoomImageView image = new ZoomImageView(parent.getContext());
            frame.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
            ProgressBar loading = new ProgressBar(parent.getContext());
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT); lp.gravity = Gravity.CENTER; frame.addView(loading, lp);
            return new PageHolder(frame, image, loading);
        }
        /**
         * Holders are recycled, so every bind resets the zoom and clears the old image first. A
         * cached bitmap is shown at once; otherwise a thread downloads and decodes the URL, stores
         * the result, and updates the holder on the UI thread.
         */
        @Override public void onBindViewHolder(PageHolder holder, int position) {
            String url = absolute(urls.get(position));
            // page records which position this holder now shows; the download callback compares it
            // to drop results for a page the holder no longer displays.
            holder.page = position; holder.image.reset(); holder.image.setImageBitmap(null);
            // Captures the bound position, so a long press opens the actions for this page even if
            // index differs.
            holder.image.onLongPress = () -> ImagePreviewActivity.this.runOnUiThread(() -> showImageActions(position));
            android.graphics.Bitmap cached = cache[position];
            // fitCenter is posted because the view can still have zero size before layout, and
            // fitCenter does nothing in that case.
            if (cached != null) { holder.loading.setVisibility(View.GONE); holder.image.setImageBitmap(cached); holder.image.post(holder.image::fitCenter); return; }
            holder.loading.setVisibility(View.VISIBLE);
            new Thread(() -> {
                // Connect times out after 15 s and reads after 30 s; either failure lands in the
                // catch and shows the load-failed toast.
                try { HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection(); conn.setConnectTimeout(15000); conn.setReadTimeout(30000); try (InputStream in = conn.getInputStream()) {
                    // decodeStream returns null for data it cannot decode; throwing turns that
                    // into the same failure toast.
                    android.graphics.Bitmap bitmap = BitmapFactory.decodeStream(in); if (bitmap == null) throw new java.io.IOException("not an image");
                    // Stored even if the holder has since been rebound, so a later bind of this
                    // position hits the cache.
                    cache[position] = bitmap;
                    runOnUiThread(() -> {
                        if (position == index) currentBitmap = bitmap;
                        if (holder.page != position) return; // the holder was rebound to another page meanwhile
                        holder.loading.setVisibility(View.GONE);
                        holder.image.setImageBitmap(bitmap); holder.image.post(holder.image::fitCenter);
                    });
                }} catch (Exception e) { runOnUiThread(() -> { if (holder.page == position) holder.loading.setVisibility(View.GONE); Ui.toast(ImagePreviewActivity.this, "图片加载失败"); }); }
            }).start();
        }
        @Override public int getItemCount() { return urls.size(); }
        class PageHolder extends RecyclerView.ViewHolder { final ZoomImageView image; final ProgressBar loading; int page; PageHolder(FrameLayout f, ZoomImageView i, ProgressBar p){ super(f); image=i; loading=p; } }
    }

    /** Zoomable image view: pinch zoom, rotation, double tap, drag and long press action. */
    static class ZoomImageView extends ImageView {
        /**
         * Cumulative transform applied through ScaleType.MATRIX; zoom, rotation and drag all post
         * onto it.
         */
        private final Matrix matrix = new Matrix();
        /**
         * Zoom factor tracked for clamping and double tap; rotation and drag leave it unchanged,
         * and fitCenter sets it to the fit factor.
         */
        private float scale = 1f;
        private android.graphics.Bitmap bitmap;
        private final ScaleGestureDetector scaleDetector;
        private final GestureDetector gestureDetector;
        private final RotationGestureDetector rotationDetector;
        Runnable onLongPress;
        ZoomImageView(Context ctx) {
            super(ctx); setScaleType(ScaleType.MATRIX);
            scaleDetector = new ScaleGestureDetector(ctx, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override public boolean onScale(ScaleGestureDetector detector) { zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY()); return true; }
            });
            rotationDetector = new RotationGestureDetector((delta,fx,fy)->{ matrix.postRotate(delta,fx,fy); setImageMatrix(matrix); });
            gestureDetector = new GestureDetector(ctx, new GestureDetector.SimpleOnGestureListener() {
                @Override public void onLongPress(android.view.MotionEvent e) { if (onLongPress != null) onLongPress.run(); }
                // From scale 1 the target is 2.5, so the factor is 2.5; from 2.5 the target is 1,
                // so the factor is 0.4, both about the tapped point.
                @Override public boolean onDoubleTap(android.view.MotionEvent e) { float target = scale >= 2f ? 1f : 2.5f; zoom(target / scale, e.getX(), e.getY()); return true; }
                // One-finger drags only; multi-pointer moves are left to pinch and rotation. The
                // scroll distances run from the current point back to the previous one, so they
                // are negated to move the image with the finger.
                @Override public boolean onScroll(android.view.MotionEvent e1, android.view.MotionEvent e2, float dx, float dy) { if (e1 == null || e1.getPointerCount() > 1) return false; matrix.postTranslate(-dx, -dy); setImageMatrix(matrix); return true; }
            });
            // Each event goes to the scale and rotation detectors first; only the tap and drag
            // detector's result decides whether the event is consumed.
            setOnTouchListener((v,event) -> { scaleDetector.onTouchEvent(event); rotationDetector.onTouchEvent(event); return gestureDetector.onTouchEvent(event); });
        }
        void setBitmap(android.graphics.Bitmap bm) { bitmap = bm; }
        /**
         * Keeps the bitmap field in sync so fitCenter can size against it.
         */
        @Override public void setImageBitmap(android.graphics.Bitmap bm) { bitmap = bm; super.setImageBitmap(bm); }
        void reset() { scale = 1f; matrix.reset(); setImageMatrix(matrix); }
        /**
         * Clamps the total zoom to [0.5, 5]: at scale 4 a factor of 2 targets min(5, 8) = 5, so
         * the matrix is scaled by only 5 / 4 = 1.25 about the focus point.
         */
        private void zoom(float factor, float fx, float fy) { float target = Math.max(0.5f, Math.min(5f, scale * factor)); factor = target / scale; scale = target; matrix.postScale(factor, factor, fx, fy); setImageMatrix(matrix); }
        /**
         * Scales uniformly so the whole bitmap fits, then centers it: a 2160×1440 bitmap in a
         * 1080×1920 view gives f = min(0.5, 1.33) = 0.5, a 1080×720 image, and an offset of (0,
         * 600).
         */
        void fitCenter() {
            if (bitmap == null || getWidth()==0 || getHeight()==0) return;
            float f = Math.min(getWidth()/(float)bitmap.getWidth(), getHeight()/(float)bitmap.getHeight()); scale = f; matrix.reset(); matrix.setScale(f,f); matrix.postTranslate((getWidth()-bitmap.getWidth()*f)/2f, (getHeight()-bitmap.getHeight()*f)/2f); setImageMatrix(matrix);
        }
    }

    /**
     * Reports the change in angle, in degrees, of the line from the first pointer to the second
     * since the last move event, pivoting about their midpoint. Tracking starts at
     * ACTION_POINTER_DOWN and stops at ACTION_POINTER_UP or when fewer than two pointers remain.
     */
    static class RotationGestureDetector {
        interface Listener { void onRotate(float delta, float fx, float fy); }
        private final Listener listener; private float lastAngle; private boolean rotating;
        RotationGestureDetector(Listener listener){ this.listener=listener; }
        boolean onTouchEvent(android.view.MotionEvent event) {
            if (event.getPointerCount() < 2) { rotating = false; return false; }
            // Angle example: the second pointer straight to the right of the first gives 0°, and
            // straight below it gives 90°, because screen y grows downward.
            float dx=event.getX(1)-event.getX(0), dy=event.getY(1)-event.getY(0); float angle=(float)Math.toDegrees(Math.atan2(dy,dx)); float fx=(event.getX(0)+event.getX(1))/2f, fy=(event.getY(0)+event.getY(1))/2f;
            switch(event.getActionMasked()){ case android.view.MotionEvent.ACTION_POINTER_DOWN: lastAngle=angle; rotating=true; break; case android.view.MotionEvent.ACTION_MOVE: if (rotating){ float d=angle-lastAngle; lastAngle=angle; listener.onRotate(d,fx,fy); return true; } break; case android.view.MotionEvent.ACTION_POINTER_UP: rotating=false; break; }
            return false;
        }
    }
}
