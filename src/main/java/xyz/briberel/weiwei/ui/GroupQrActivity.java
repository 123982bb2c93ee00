/*
 * Shows a group's join QR code. onCreate reads convId and name from the intent, requests a join
 * URL for that conversation, encodes it as a 720-pixel QR bitmap and shows it at once. A
 * background thread then fetches the group avatar and, when QrAvatar.compose returns a bitmap,
 * shows that instead. lastQr always holds the bitmap on screen, and the save and share buttons use
 * it, refusing with a toast while it is still null.
 */
package xyz.briberel.weiwei.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import xyz.briberel.weiwei.Api;
import xyz.briberel.weiwei.App;
import xyz.briberel.weiwei.R;
import xyz.briberel.weiwei.util.QrAvatar;
import xyz.briberel.weiwei.util.QrUtil;
import xyz.briberel.weiwei.util.Ui;

/** 群二维码 */
public class GroupQrActivity extends Activity {
    private final App app = App.get();
    private ImageView qrImage;
    /**
     * Null until the first code is generated; later replaced by the avatar version if composing
     * succeeds.
     */
    private Bitmap lastQr;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_qr);
        long convId = getIntent().getLongExtra("convId", 0);
        String name = getIntent().getStringExtra("name");
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        qrImage = findViewById(R.id.qr_image);
        ((TextView) findViewById(R.id.qr_name)).setText(name == null ? "群聊" : name);
        ((TextView) findViewById(R.id.qr_phone)).setText("扫一扫二维码，加入群聊");
        ((ImageView) findViewById(R.id.qr_avatar)).setImageResource(R.mipmap.ic_launcher);
        findViewById(R.id.btn_scan).setOnClickListener(
            v -> { startActivity(new Intent(this, ScanActivity.class)); finish(); });
        // Without a positive convId the screen closes; the back and scan handlers and labels are
        // set up, but save, share and the request are skipped.
        if (convId <= 0) { finish(); return; }

        findViewById(R.id.btn_save_qr).setOnClickListener(v -> {
            if (lastQr == null) { Ui.toast(this, "二维码还未生成"); return; }
            boolean ok = QrUtil.saveToGallery(this, lastQr, "weiwei_group_qr");
            Ui.toast(this, ok ? "已保存到相册" : "保存失败");
        });
        findViewById(R.id.btn_share_qr).setOnClickListener(v -> {
            if (lastQr == null) { Ui.toast(this, "二维码还未生成"); return; }
            QrUtil.share(this, lastQr, "weiwei_group_qr");
        });
        app.api.async(() -> app.api.groupQr(convId), new Api.Cb<JSONObject>() {
            @Override public void ok(JSONObject r) {
                String url = r == null ? "" : r.optString("url");
                // A null reply or a missing url both give an empty string and end here with a
                // toast.
                if (url.isEmpty()) { Ui.toast(GroupQrActivity.this, "群二维码生成失败"); return; }
                // 720 is requested as both width and height in pixels.
                final Bitmap bm = makeQr(url, 720);
                if (bm == null) return;
                lastQr = bm;
                qrImage.setImageBitmap(bm);
                new Thread(() -> {
                    Bitmap avatar = Ui.fetchUrlBitmap(
                        App.absUrl("/api/conv-avatar/" + convId + "?t=" + System.currentTimeMillis()));
                    Bitmap composed = QrAvatar.compose(GroupQrActivity.this, bm, avatar);
                    // Only a non-null composite replaces the plain code; the swap runs on the UI
                    // thread, where the view and lastQr are otherwise used.
                    if (composed != null) runOnUiThread(() -> {
                        lastQr = composed; qrImage.setImageBitmap(composed);
                    });
                }).start();
            }
            @Override public void fail(String m) { Ui.toast(GroupQrActivity.this, m); }
        });
    }

    private Bitmap makeQr(String content, int size) {
        // Any exception while encoding or building the bitmap returns null, which the caller
        // treats as nothing to show.
        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
            // A margin of 1 keeps the blank border around the code to one module.
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix m = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
            int w = m.getWidth(), h = m.getHeight();
            int[] px = new int[w * h];
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) px[y * w + x] = m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bm.setPixels(px, 0, w, 0, 0, w, h);
            return bm;
        } catch (Exception e) { return null; }
    }
}
