/*
 * Lets the user pick an image and decodes a QR code from it with ZXing off the main thread. An
 * http(s) result opens in WebViewActivity and closes this screen; any other text is shown in the
 * status view. onCreate opens the picker, onActivityResult hands the chosen uri to a worker
 * thread, and runOnUiThread passes the bitmap and text back to preview, status and open.
 */
package xyz.briberel.weiwei.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

import xyz.briberel.weiwei.R;
import xyz.briberel.weiwei.util.Ui;

/** 扫一扫：从相册选一张二维码图片识别；网址用内置网页打开，其余显示文本。 */
public class ScanActivity extends Activity {
    /**
     * Request code checked in onActivityResult, so results from any other request are ignored.
     */
    private static final int REQ_PICK = 1;
    private ImageView preview;
    private TextView status;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_scan);
        preview = findViewById(R.id.preview);
        status = findViewById(R.id.status);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        findViewById(R.id.btn_image).setOnClickListener(v -> pick());
        // A non-null saved state means the activity is being recreated, for example after
        // rotation, so the picker opens by itself only on first creation.
        if (s == null) pick();
    }

    private void pick() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        // startActivityForResult throws when no app handles the intent; the catch turns that into
        // a toast instead of a crash.
        try { startActivityForResult(i, REQ_PICK); }
        catch (Exception e) { Ui.toast(this, "没有可用的图片选择器"); }
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // A cancelled pick or a result without an image uri leaves the screen unchanged.
        if (req != REQ_PICK || res != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        status.setText("识别中…");
        new Thread(() -> {
            Bitmap bm = null;
            String text = null;
            // Any failure while opening, decoding or recognising falls into the empty catch and
            // leaves text null, so the user sees the not-found message; a bitmap that did decode
            // is still previewed.
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                bm = BitmapFactory.decodeStream(in);
                if (bm != null) text = decode(bm);
            } catch (Exception ignored) {}
            final Bitmap shown = bm;
            final String result = text;
            runOnUiThread(() -> {
                if (shown != null) preview.setImageBitmap(shown);
                if (result == null) { status.setText("未识别到二维码"); return; }
                open(result);
            });
        }).start();
    }

    /** zxing 识别整张图，失败抛出 NotFoundException 等 */
    static String decode(Bitmap bm) throws Exception {
        int w = bm.getWidth(), h = bm.getHeight();
        int[] px = new int[w * h];
        // getPixels fills px row by row with ARGB ints, the layout RGBLuminanceSource reads.
        bm.getPixels(px, 0, w, 0, 0, w, h);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        BinaryBitmap bb = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)));
        return new MultiFormatReader().decode(bb, hints).getText();
    }

    /** http(s) 网址（如群二维码的入群链接）交给 WebViewActivity，其它内容原样显示 */
    private void open(String text) {
        String t = text.trim();
        if (t.startsWith("http://") || t.startsWith("https://")) {
            startActivity(new Intent(this, WebViewActivity.class).putExtra("url", t));
            finish();
        } else {
            status.setText(t);
        }
    }
}
