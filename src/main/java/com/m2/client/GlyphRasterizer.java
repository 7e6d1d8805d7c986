/*
 * Draws text with the device's sans-serif font into an alpha-only bitmap and returns per-pixel
 * coverage, plus font metrics and text width. One static Paint, bitmap and canvas are shared; each
 * public method locks the class and calls setup first, so every call sets its own size and style.
 */
package com.m2.client;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.nio.ByteBuffer;

/**
 * Rasteriza texto com a fonte sans-serif do aparelho.
 */
public final class GlyphRasterizer {

    private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static Bitmap bitmap;
    private static Canvas canvas;

    private GlyphRasterizer() {}

    // flags: bit 0 = negrito, bit 1 = itálico
    private static synchronized void setup(float size, int flags) {
        int style;
        // Only the low two bits count, e.g. flags 5 gives 1, bold.
        switch (flags & 3) {
            case 3: style = Typeface.BOLD_ITALIC; break;
            case 1: style = Typeface.BOLD; break;
            case 2: style = Typeface.ITALIC; break;
            default: style = Typeface.NORMAL; break;
        }
        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, style));
        paint.setTextSize(size);
        paint.setColor(Color.WHITE);
    }

    public static synchronized float[] metrics(float size, int flags) {
        setup(size, flags);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Ascent is negated so both values are positive distances from the baseline.
        return new float[] { -fm.ascent, fm.descent };
    }

    public static synchronized float measure(String s, float size, int flags) {
        setup(size, flags);
        return paint.measureText(s);
    }

    public static synchronized byte[] render(String text, float size, int flags,
                                             int w, int h, float baseline) {
        setup(size, flags);
        // The bitmap only grows, with at least 64x64, so small requests reuse one buffer.
        if (bitmap == null || bitmap.getWidth() < w || bitmap.getHeight() < h) {
            bitmap = Bitmap.createBitmap(Math.max(w, 64), Math.max(h, 64), Bitmap.Config.ALPHA_8);
            canvas = new Canvas(bitmap);
        }
        bitmap.eraseColor(Color.TRANSPARENT);
        canvas.drawText(text, 0, baseline, paint);
        byte[] out = new byte[w * h]; // um byte de cobertura por pixel, linhas de w bytes
        int rowBytes = bitmap.getRowBytes();
        ByteBuffer raw = ByteBuffer.allocate(bitmap.getHeight() * rowBytes);
        bitmap.copyPixelsToBuffer(raw);
        byte[] src = raw.array();
        // Rows are copied one by one because rowBytes follows the bitmap width, which is at least
        // 64, not w; pixels past w or h are dropped.
        for (int y = 0; y < h; y++) {
            System.arraycopy(src, y * rowBytes, out, y * w, w);
        }
        return out;
    }
}
