/*
 * Recolors bitmaps in HSV space, moving pixels from a base color toward a target color; pixels
 * that are fully transparent or have hue 0 are left alone. The constructor computes the HSV of
 * both colors and their difference. tintBitmap shifts each pixel's hue by that difference and
 * pulls its saturation and value toward the target, more strongly the closer the pixel is to the
 * base. decodeBitmap and createNinePatch load a resource as a mutable bitmap and tint it;
 * createNinePatch first replaces the target color, which also affects later calls. Because the
 * arrays are shared scratch space, one instance should not tint on several threads at once.
 */
package ru.ixrevia.ecgdongle.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.util.TypedValue;

import java.io.IOException;
import java.io.InputStream;

public class HsvTinter {
    /**
     * Scratch buffer for the pixel being converted, reused for every pixel.
     */
    private final float[] pixelHsv = new float[3];
    /**
     * Holds target minus base for hue, saturation and value; tinting reads only the hue entry.
     */
    private final float[] hueDelta = new float[3];
    private final float[] targetHsv = new float[3];
    private final float[] baseHsv = new float[3];

    public HsvTinter(int baseColor, int targetColor) {
        colorToHsv(baseColor, baseHsv);
        colorToHsv(targetColor, targetHsv);
        for (int i = 0; i < 3; ++i) {
            hueDelta[i] = targetHsv[i] - baseHsv[i];
        }
    }

    /**
     * Converts an HSV color value to RGB.
     *
     * @param hsv The HSV element, where index 0 is hue, 1 is saturation, and 2 is value.
     *
     * @return int The RGB representation.
     */
    private int hsvToColor(final float[] hsv) {
        float r = 0, g = 0, b = 0;

        // Hue is in turns from 0 to 1, not degrees; saturation and value are also 0 to 1.
        float h = hsv[0];
        float s = hsv[1];
        float v = hsv[2];

        if (s == 0) {
            // A grey sets all three channels to value scaled to 0..255; the added 0.5 rounds when
            // the result is truncated to int.
            r = v * 255.0f + 0.5f;
            g = v * 255.0f + 0.5f;
            b = v * 255.0f + 0.5f;
        } else {
            // Keeps only the fractional part, so a hue shifted outside 0..1 wraps around: 1.2
            // becomes 0.2 and -0.1 becomes 0.9.
            float x = h - (float) Math.floor(h);
            x *= 6f;

            // x in 0..6 picks one of six color-wheel sectors, and f is the position inside it; p,
            // q and t are the low, falling and rising channel levels.
            float f = x - (float) Math.floor(x);
            float p = v * (1.0f - s);
            float q = v * (1.0f - (s * f));
            float t = v * (1.0f - (s * (1.0f - f)));

            switch ((int) x) {
                case 0: {
                    r = v * 255.0f + 0.5f;
                    g = t * 255.0f + 0.5f;
                    b = p * 255.0f + 0.5f;
                    break;
                }
                case 1: {
                    r = q * 255.0f + 0.5f;
                    g = v * 255.0f + 0.5f;
                    b = p * 255.0f + 0.5f;
                    break;
                }
                case 2: {
                    r = p * 255.0f + 0.5f;
                    g = v * 255.0f + 0.5f;
                    b = t * 255.0f + 0.5f;
                    break;
                }
                case 3: {
                    r = p * 255.0f + 0.5f;
                    g = q * 255.0f + 0.5f;
                    b = v * 255.0f + 0.5f;
                    break;
                }
                case 4: {
                    r = t * 255.0f + 0.5f;
                    g = p * 255.0f + 0.5f;
                    b = v * 255.0f + 0.5f;
                    break;
                }
                case 5: {
                    r = v * 255.0f + 0.5f;
                    g = p * 255.0f + 0.5f;
                    b = q * 255.0f + 0.5f;
                    break;
                }
            }
        }

        // Packs only RGB and leaves the alpha byte 0, so callers OR their own alpha back in.
        return ((int) r << 16) | ((int) g << 8) | ((int) b << 0);
    }

    /**
     * Convert RGB to an HSV triplet.
     */
    private float[] colorToHsv(int color, float hsv[]) {
        // The alpha bits are ignored.
        int r = (color >> 16) & 0xFF;
        int g = (color >>  8) & 0xFF;
        int b = (color      ) & 0xFF;

        if (hsv == null) {
            hsv = new float[3];
        }

        // V is the largest channel and temp the smallest; saturation is their difference divided
        // by V.
        int V = Math.max(b, Math.max(r, g));
        int temp = Math.min(b, Math.min(r, g));

        float H, S;
        float B = V / 255f;

        if (V == 0)
            S = 0;
        else
            S = (V - temp) / (float)V;

        // A grey has no hue, so it is reported as 0.
        if (S == 0)
            H = 0;
        else {
            // Each C is a channel's distance below the maximum, divided by the spread.
            float Cr = (V - r) / (float)(V - temp);
            float Cg = (V - g) / (float)(V - temp);
            float Cb = (V - b) / (float)(V - temp);
            // The sector offset depends on which channel is largest; pure green 0x00FF00 gives 2 +
            // 1 - 1 = 2, then 2/6 = 1/3.
            if (r == V)
                H = Cb - Cg;
            else if (g == V)
                H = 2 + Cr - Cb;
            else
                H = 4 + Cg - Cr;
            H /= 6;
            // Negative results, where blue is above green with red largest, wrap into 0..1.
            if (H < 0)
                H++;
        }

        hsv[0] = H;
        hsv[1] = S;
        hsv[2] = B;
        return hsv;
    }

    /**
     * Just like {@link BitmapFactory#decodeResource(Resources, int, BitmapFactory.Options)}, but
     * the image is recolored.
     */
    public Bitmap decodeBitmap(Resources res, int id, Rect padding) {
        TypedValue value = new TypedValue();
        // Opening through a TypedValue lets decodeResourceStream apply the resource's density, as
        // BitmapFactory.decodeResource does.
        InputStream inputStream = res.openRawResource(id, value);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The bitmap must be mutable because tintBitmap writes its pixels back with setPixels.
        opts.inMutable = true;
        Bitmap bitmap = BitmapFactory.decodeResourceStream(res, value, inputStream, padding, opts);
        try {
            inputStream.close();
        } catch (IOException e) {
            // ignore
        }
        tintBitmap(bitmap);
        return bitmap;
    }

    public NinePatchDrawable createNinePatch(Context context, int drawableId, int color) {
        colorToHsv(color, targetHsv);
        for (int i = 0; i < 3; ++i) {
            hueDelta[i] = targetHsv[i] - baseHsv[i];
        }

        Resources resources = context.getResources();
        Bitmap bitmap = decodeBitmap(resources, drawableId, null);
        // An image that carries no nine-patch chunk gives null.
        if (bitmap.getNinePatchChunk() == null)
            return null;
        return new NinePatchDrawable(resources, bitmap, bitmap.getNinePatchChunk(), new Rect(), null);
    }

    /**
     * Receives a bitmap, and applies the recoloring to all its pixels.
     */
    public void tintBitmap(Bitmap bitmap) {
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        int[] pixels = new int[bw * bh];
        bitmap.getPixels(pixels, 0, bw, 0, 0, bw, bh);
        for (int i = 0; i < pixels.length; ++i) {
            int color = pixels[i];
            // Keeps the alpha byte to put back after conversion; fully transparent pixels are left
            // unchanged.
            int alpha = color & 0xff000000;
            if (alpha == 0)
                continue;
            colorToHsv(color, pixelHsv);
            // Pixels with hue exactly 0 keep their colour, and this includes every grey and pure
            // red.
            if (pixelHsv[0] != 0) {
                // The closer the pixel is to the base color, the more it takes on the target color

                float frac = baseHsv[1] - pixelHsv[1];
                if (frac < 0)
                    frac = -frac;
                if (pixelHsv[2] < baseHsv[2])
                    frac += baseHsv[2] - pixelHsv[2];
                else
                    frac += pixelHsv[2] - baseHsv[2];
                // frac is the pixel's saturation and value distance from the base, capped at 1. A
                // pixel equal to the base gets 0 and takes the target saturation and value fully;
                // one at least 1 away keeps its own.
                frac = Math.min(frac, 1.0f);

                // The hue is shifted, not replaced, so hue differences between pixels survive;
                // hsvToColor wraps results outside 0..1.
                pixelHsv[0] += hueDelta[0];
                pixelHsv[1] = pixelHsv[1] * frac + targetHsv[1] * (1 - frac);
                pixelHsv[2] = pixelHsv[2] * frac + targetHsv[2] * (1 - frac);

                int newColor = hsvToColor(pixelHsv);
                pixels[i] = newColor | alpha;
            }
        }
        bitmap.setPixels(pixels, 0, bw, 0, 0, bw, bh);
    }
}
