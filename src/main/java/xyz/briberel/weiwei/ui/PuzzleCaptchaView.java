/*
 * Draws a gradient with a translucent hole, plus a movable piece filled with the same gradient
 * shifted so it shows what lies under the hole. The owner moves the piece with setProgress, calls
 * check when the drag ends, and calls reset for a new round. gap and pos are fractions of the
 * travel range, converted to pixels in onDraw and check.
 */
package xyz.briberel.weiwei.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

import xyz.briberel.weiwei.util.Ui;

/** 滑块拼图验证：背景上有一个缺口，拖动滑块把拼图块移到缺口处。 */
public class PuzzleCaptchaView extends View {
    private final Random random = new Random();
    private final Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint piece = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint hole = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix shift = new Matrix();
    private final RectF rect = new RectF();
    private final int size, tolerance;
    /** 缺口位置占可移动范围的比例；块位置同理 */
    private float gap, pos;
    private int hue;
    private boolean verified;

    public PuzzleCaptchaView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        size = Ui.dp(ctx, 48);
        tolerance = Ui.dp(ctx, 5);
        hole.setColor(0x99000000);
        edge.setStyle(Paint.Style.STROKE);
        edge.setStrokeWidth(Ui.dp(ctx, 2));
        edge.setColor(Color.WHITE);
        piece.setShadowLayer(Ui.dp(ctx, 4), 0, 0, 0x80000000);
        newGap();
    }

    /** 跟随滑块：progress/max 映射到块的横向位置 */
    public void setProgress(int progress, int max) {
        if (verified) return;
        // Example: progress 50 of max 200 gives pos 0.25. Values are clamped to 0..1, and a max of
        // 0 or below yields 0.
        pos = max <= 0 ? 0 : Math.max(0, Math.min(1, progress / (float) max));
        invalidate();
    }

    /** 块与缺口相差几 dp 以内即通过 */
    public boolean check() {
        // Example: width 348 px with size 48 px gives a range of 300; pos 0.50 and gap 0.52 differ
        // by 6 px, which fails against a 5 px tolerance. On success the piece snaps exactly onto
        // the hole.
        verified = Math.abs((pos - gap) * range()) <= tolerance;
        if (verified) { pos = gap; invalidate(); }
        return verified;
    }

    public boolean isVerified() { return verified; }

    /** 块回到起点，换一个缺口 */
    public void reset() {
        verified = false;
        pos = 0;
        newGap();
        invalidate();
    }

    private void newGap() {
        // The gap lies between 0.35 and 0.95 of the range. Clearing the shader makes the next
        // onDraw rebuild both gradients in the new hue.
        gap = 0.35f + random.nextFloat() * 0.6f;
        hue = random.nextInt(360);
        bg.setShader(null);
    }

    private Shader gradient(int w, int h) {
        int a = Color.HSVToColor(new float[]{hue, 0.55f, 0.9f}), b = Color.HSVToColor(new float[]{(hue + 120) % 360, 0.6f, 0.7f});
        return new LinearGradient(0, 0, w, h, a, b, Shader.TileMode.MIRROR);
    }

    /**
     * At least 1, so a view no wider than the piece never gives zero or negative travel.
     */
    private float range() { return Math.max(1, getWidth() - size); }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        // The gradient spans the view size, so it is rebuilt on the next draw.
        bg.setShader(null);
    }

    @Override protected void onDraw(Canvas c) {
        int w = getWidth(), h = getHeight();
        if (bg.getShader() == null) { bg.setShader(gradient(w, h)); piece.setShader(gradient(w, h)); }
        c.drawRect(0, 0, w, h, bg);
        float r = size / 6f, top = (h - size) / 2f, gx = gap * range(), px = pos * range();
        rect.set(gx, top, gx + size, top + size);
        c.drawRoundRect(rect, r, r, hole);
        c.drawRoundRect(rect, r, r, edge);
        // 块里画的是缺口处的背景，移到哪儿都一样
        shift.setTranslate(px - gx, 0);
        piece.getShader().setLocalMatrix(shift);
        rect.offsetTo(px, top);
        c.drawRoundRect(rect, r, r, piece);
        edge.setColor(verified ? 0xFF07C160 : Color.WHITE);
        c.drawRoundRect(rect, r, r, edge);
        // edge is shared with the hole outline, so its color goes back to white for the next
        // frame.
        edge.setColor(Color.WHITE);
    }
}
