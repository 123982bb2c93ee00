/*
 * Writes a bitmap as a PNG through MediaStore, then either reports success of a gallery save or
 * passes the new uri to the system share chooser. saveToGallery falls back to a file under the
 * app's external Pictures/WeiWei folder when insert returns null or throws. share gives up with a
 * toast instead.
 */
package xyz.briberel.weiwei.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/** 图片（二维码）存相册与分享。 */
public final class QrUtil {
    private QrUtil() {}

    /**
     * 存到相册 Pictures/WeiWei（PNG）。媒体库写不进时（如 Android 9 及以下无存储权限）同
     * ImagePreviewActivity 一样落到应用外部目录 Pictures/WeiWei。
     */
    public static boolean saveToGallery(Context ctx, Bitmap bmp, String baseName) {
        try {
            if (insert(ctx, bmp, baseName) != null) return true;
        } catch (Exception ignored) {}
        try {
            File dir = new File(ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "WeiWei");
            if (!dir.exists()) dir.mkdirs();
            // Appending the current time keeps repeated saves with the same baseName from
            // colliding.
            try (OutputStream out = new FileOutputStream(new File(dir, baseName + "_" + System.currentTimeMillis() + ".png"))) {
                return bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (Exception e) {
            return false;
        }
    }

    /** 先写入媒体库，再把该图片 uri 交给系统分享面板 */
    public static void share(Context ctx, Bitmap bmp, String baseName) {
        Uri uri = null;
        try { uri = insert(ctx, bmp, baseName); } catch (Exception ignored) {}
        // Sharing has no file fallback; without a media store uri there is nothing to attach.
        if (uri == null) { Ui.toast(ctx, "分享失败"); return; }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("image/png");
        send.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the app picked in the chooser read the uri.
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ctx.startActivity(Intent.createChooser(send, "分享二维码"));
    }

    /** MediaStore 新建 PNG 并写入，返回其 uri；失败返回 null 或抛出 */
    private static Uri insert(Context ctx, Bitmap bmp, String baseName) throws Exception {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DISPLAY_NAME, baseName + "_" + System.currentTimeMillis() + ".png");
        v.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // RELATIVE_PATH exists only from Android 10 (Q), so older versions get no folder hint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) v.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/WeiWei");
        ContentResolver cr = ctx.getContentResolver();
        Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        if (uri == null) return null;
        try (OutputStream out = cr.openOutputStream(uri)) {
            if (out != null && bmp.compress(Bitmap.CompressFormat.PNG, 100, out)) return uri;
        }
        // Removes the row inserted above when no stream opened or compression failed, then reports
        // null.
        cr.delete(uri, null, null);
        return null;
    }
}
