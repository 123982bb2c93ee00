/*
 * Shows a full-screen black page with a top bar of close, rotate and save buttons. It loads the
 * image from the url extra on a background thread and keeps the current Bitmap in a field; rotate
 * replaces that field and save writes it through QrUtil.saveToGallery.
 */
package xyz.briberel.weiwei.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import xyz.briberel.weiwei.util.QrUtil;
import xyz.briberel.weiwei.util.Ui;

/** 图片编辑：打开 extra "url" 的图片，可旋转 90°，保存到相册 Pictures/WeiWei。 */
public class ImageEditActivity extends Activity {
    private ImageView image;
    private Bitmap bitmap;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        String url = getIntent().getStringExtra("url");
        // Without a url the page closes before building any view.
        if (url == null || url.isEmpty()) { finish(); return; }
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout bar = new LinearLayout(this);
        bar.addView(button("✕", v -> finish()));
        View space = new View(this);
        // This zero-width view with weight 1 takes all spare width, pushing rotate and save to the
        // right edge.
        bar.addView(space, new LinearLayout.LayoutParams(0, 1, 1));
        bar.addView(button("旋转", v -> rotate()));
        bar.addView(button("保存", v -> save()));
        FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        blp.gravity = Gravity.TOP;
        blp.topMargin = Ui.dp(this, 12);
        root.addView(bar, blp);
        setContentView(root);
        // The download runs off the main thread and its result is applied on the UI thread. Until
        // then bitmap stays null, which rotate and save check for.
        new Thread(() -> {
            Bitmap bm = Ui.fetchUrlBitmap(url);
            runOnUiThread(() -> {
                if (bm == null) { Ui.toast(this, "图片加载失败"); return; }
                bitmap = bm;
                image.setImageBitmap(bm);
            });
        }).start();
    }

    private TextView button(String text, View.OnClickListener l) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextColor(Color.WHITE);
        t.setTextSize(14);
        t.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8));
        t.setBackgroundColor(0x66000000);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = lp.rightMargin = Ui.dp(this, 7);
        t.setLayoutParams(lp);
        t.setOnClickListener(l);
        return t;
    }

    /** 顺时针旋转 90° */
    private void rotate() {
        if (bitmap == null) { Ui.toast(this, "图片尚未加载完成"); return; }
        Matrix m = new Matrix();
        m.postRotate(90);
        // Each call rotates the current bitmap, so four taps restore the original orientation.
        // Width and height swap, so 800×600 becomes 600×800, and filter=true smooths the
        // resampling.
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        image.setImageBitmap(bitmap);
    }

    private void save() {
        if (bitmap == null) { Ui.toast(this, "图片尚未加载完成"); return; }
        // The bitmap is saved as currently rotated, with "weiwei_edit" passed as the name.
        Ui.toast(this, QrUtil.saveToGallery(this, bitmap, "weiwei_edit") ? "已保存到相册" : "保存失败");
    }
}
