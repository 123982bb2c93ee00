/*
 * Builds an animated GIF in memory from a list of bitmaps. encode writes the header, a fixed
 * global palette and a looping extension. For each frame it maps every pixel to its nearest
 * palette index and compresses the indices with lzw through Bits into length-prefixed sub-blocks.
 * The screen size comes from the first bitmap, and every frame uses the same delay. The list must
 * not be empty, because get(0) throws otherwise.
 */
package xyz.briberel.weiwei.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.List;

/** 简易 GIF89a 编码：固定 256 色调色板（6x6x6 色立方 + 40 级灰，取最近色），LZW 压缩，无限循环。 */
public final class GifEncoder {
    private GifEncoder() {}

    public static byte[] encode(List<Bitmap> frames, int delayMs) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap first = frames.get(0);
        out.write('G'); out.write('I'); out.write('F'); out.write('8'); out.write('9'); out.write('a');
        short16(out, first.getWidth());
        short16(out, first.getHeight());
        // 0xF7 sets the global table flag, 8-bit colour resolution and a table size of 2^(7+1) =
        // 256; the two zeros are the background index and the aspect ratio.
        out.write(0xF7); // 全局调色板，256 色
        out.write(0);
        out.write(0);
        // Entry i holds levels i/36, i/6%6 and i%6 times 51, so i = 215 is white; entries 216 to
        // 255 are grays from 0 to 255.
        for (int i = 0; i < 216; i++) { out.write(i / 36 * 51); out.write(i / 6 % 6 * 51); out.write(i % 6 * 51); }
        for (int i = 0; i < 40; i++) { int g = i * 255 / 39; out.write(g); out.write(g); out.write(g); }
        // NETSCAPE2.0 扩展：循环次数 0 = 无限
        byte[] loop = {0x21, (byte) 0xFF, 11, 'N', 'E', 'T', 'S', 'C', 'A', 'P', 'E', '2', '.', '0', 3, 1, 0, 0, 0};
        out.write(loop, 0, loop.length);
        for (Bitmap f : frames) {
            int w = f.getWidth(), h = f.getHeight();
            int[] px = new int[w * h];
            f.getPixels(px, 0, w, 0, 0, w, h);
            frame(out, px, w, h, delayMs);
        }
        out.write(0x3B);
        return out.toByteArray();
    }

    private static void frame(ByteArrayOutputStream out, int[] px, int w, int h, int delayMs) {
        // 图形控制扩展：延时单位 1/100 秒
        out.write(0x21); out.write(0xF9); out.write(4); out.write(0);
        // 100 ms becomes 10 hundredths; anything under 10 ms rounds down to 0.
        short16(out, delayMs / 10);
        out.write(0); out.write(0);
        // 图像描述符：左上角起整帧，用全局调色板
        out.write(0x2C);
        short16(out, 0); short16(out, 0); short16(out, w); short16(out, h);
        out.write(0);
        byte[] idx = new byte[px.length];
        for (int i = 0; i < px.length; i++) idx[i] = (byte) nearest(px[i]);
        byte[] data = lzw(idx);
        out.write(8); // LZW 最小码长
        // 600 bytes of data become blocks of 255, 255 and 90 bytes, each preceded by its length,
        // followed by the zero terminator.
        for (int off = 0; off < data.length; off += 255) {
            int n = Math.min(255, data.length - off);
            out.write(n);
            out.write(data, off, n);
        }
        out.write(0);
    }

    /** 色立方最近点与灰阶最近点中取误差小者 */
    private static int nearest(int c) {
        int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
        int ri = (r + 25) / 51, gi = (g + 25) / 51, bi = (b + 25) / 51;
        int e1 = sq(r - ri * 51) + sq(g - gi * 51) + sq(b - bi * 51);
        // For 0xFF808080 the cube gives level 3 (153) with error 1875 and the gray scale gives k =
        // 20 (130) with error 12, so index 236 is returned; on a tie the cube wins.
        int k = ((r + g + b) / 3 * 39 + 127) / 255, v = k * 255 / 39;
        int e2 = sq(r - v) + sq(g - v) + sq(b - v);
        return e2 < e1 ? 216 + k : ri * 36 + gi * 6 + bi;
    }

    private static int sq(int x) { return x * x; }

    /** 变长码 LZW；码表满（4095）时发清除码重来 */
    private static byte[] lzw(byte[] idx) {
        final int clear = 256, eoi = 257;
        Bits bits = new Bits();
        // Keys reach at most 4095<<8|255, the last slot. Raising epoch invalidates every entry
        // without clearing the array, and the initial zeros never match because epoch starts at 1.
        int[] dict = new int[4096 * 256]; // (前缀码<<8|像素) → epoch<<12|码，epoch 不符即无效
        int epoch = 1, next = 258;
        bits.size = 9;
        bits.put(clear);
        int prefix = idx[0] & 0xFF;
        for (int i = 1; i < idx.length; i++) {
            int k = idx[i] & 0xFF, key = prefix << 8 | k, v = dict[key];
            if (v >>> 12 == epoch) { prefix = v & 0xFFF; continue; }
            bits.code(prefix, next);
            if (next < 4095) {
                dict[key] = epoch << 12 | next++;
            } else {
                bits.put(clear);
                bits.size = 9;
                next = 258;
                epoch++;
            }
            prefix = k;
        }
        bits.code(prefix, next);
        bits.put(eoi);
        // Writes out the final partial byte; Bits packs codes least-significant bit first.
        if (bits.n > 0) bits.buf.write(bits.acc);
        return bits.buf.toByteArray();
    }

    private static final class Bits {
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int acc, n, size;

        void put(int code) {
            acc |= code << n;
            n += size;
            while (n >= 8) { buf.write(acc & 0xFF); acc >>>= 8; n -= 8; }
        }

        /** 写一个数据码；解码端随后码表长到 2^size 时码长加一 */
        void code(int code, int next) {
            put(code);
            // At size 9, a code written while next has reached 512 makes the following codes 10
            // bits wide; the width stops growing at 12.
            if (next >= 1 << size && size < 12) size++;
        }
    }

    private static void short16(ByteArrayOutputStream out, int v) {
        out.write(v & 0xFF);
        out.write((v >> 8) & 0xFF);
    }
}
