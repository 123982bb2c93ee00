/*
 * Draws an avatar in the middle of a QR bitmap on a rounded white square. It works on a mutable
 * ARGB copy, so the qr bitmap passed in keeps its pixels.
 */
package xyz.briberel.weiwei.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/** 在二维码中心叠加头像（白色圆角底）。 */
public final class QrAvatar {
    private QrAvatar() {}

    /** 无头像时原样返回二维码；头像约占边长 1/5，容错级别 M 仍可识别 */
    public static Bitmap compose(Context ctx, Bitmap qr, Bitmap avatar) {
        if (avatar == null) return qr;
        int w = qr.getWidth(), h = qr.getHeight();
        Bitmap out = qr.copy(Bitmap.Config.ARGB_8888, true);
        Canvas c = new Canvas(out);
        // For a 500x500 code: size 100 and pad 10 give a white box from 190 to 310 with corner
        // radius 20, and after inset(pad) the avatar fills 200 to 300.
        float size = Math.min(w, h) / 5f, pad = size / 10f;
        RectF box = new RectF((w - size) / 2f - pad, (h - size) / 2f - pad, (w + size) / 2f + pad, (h + size) / 2f + pad);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        p.setColor(Color.WHITE);
        c.drawRoundRect(box, pad * 2, pad * 2, p);
        // 头像取中间正方形，缩放进白底内
        int aw = avatar.getWidth(), ah = avatar.getHeight(), side = Math.min(aw, ah);
        // The centred square crop keeps a non-square avatar from being stretched.
        Rect src = new Rect((aw - side) / 2, (ah - side) / 2, (aw + side) / 2, (ah + side) / 2);
        box.inset(pad, pad);
        c.drawBitmap(avatar, src, box, p);
        return out;
    }
}
