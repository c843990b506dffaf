/*
 * Pixel effects on the row-major ARGB array from pixels, each returned as a new ARGB_8888 bitmap
 * of the same size. The colour effects keep each pixel's alpha, while blackAndWhite writes opaque
 * white or black. Grey and colour enhancement share saturate, and luminance also serves
 * DocExtractor.
 */
package com.galromex.jni;

import android.graphics.Bitmap;
import android.graphics.Color;

// DocEffector's image effects, each into a new bitmap.
public class ImgProc {
    public static Bitmap grayImg(Bitmap bitmap) {
        return saturate(bitmap, 0);
    }

    public static Bitmap colorEnhancement(Bitmap bitmap) {
        return saturate(bitmap, 1.6f);
    }

    /**
     * Moves each channel away from the pixel's luminance by the given factor: 0 gives grey, and
     * above 1 is more vivid. For 0xff966464, l = 115, so red becomes 115 + 35 x 1.6 = 171 and
     * green becomes 91.
     */
    private static Bitmap saturate(Bitmap bitmap, float saturation) {
        int[] px = pixels(bitmap);
        for (int i = 0; i < px.length; i++) {
            int l = luminance(px[i]);
            int c = px[i] & 0xff000000;
            // Shifts 0, 8 and 16 are blue, green and red. Alpha was copied into c beforehand.
            for (int shift = 0; shift <= 16; shift += 8) {
                c |= clamp(Math.round(l + ((px[i] >> shift & 0xff) - l) * saturation)) << shift;
            }
            px[i] = c;
        }
        return toBitmap(px, bitmap);
    }

    public static Bitmap blackAndWhite(Bitmap bitmap) {
        int[] px = pixels(bitmap);
        long sum = 0;
        for (int c : px) {
            sum += luminance(c);
        }
        for (int i = 0; i < px.length; i++) {
            // Compares each luminance with the mean without dividing, using longs so large images
            // cannot overflow. A pixel exactly at the mean goes black. For luminances 199 and 42,
            // the sum is 241, and 398 > 241 gives white while 84 gives black.
            px[i] = luminance(px[i]) * (long) px.length > sum ? Color.WHITE : Color.BLACK;
        }
        return toBitmap(px, bitmap);
    }

    public static Bitmap enhanceSharpen(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] px = pixels(bitmap);
        int[] out = new int[px.length];
        for (int i = 0; i < px.length; i++) {
            int x = i % w;
            int y = i / w;
            // The left and right neighbours stay in the pixel's row. At an edge, a missing
            // neighbour is the pixel itself.
            int[] near = {px[i - x + Math.max(0, x - 1)], px[i - x + Math.min(w - 1, x + 1)],
                    px[Math.max(0, y - 1) * w + x], px[Math.min(h - 1, y + 1) * w + x]};
            out[i] = px[i] & 0xff000000;
            for (int shift = 0; shift <= 16; shift += 8) {
                // Five times the centre minus its four neighbours. In a flat area this leaves the
                // value unchanged, and next to a dark pixel it pushes the value past 255 or below
                // 0, where clamp stops it.
                int v = 5 * (px[i] >> shift & 0xff);
                for (int c : near) {
                    v -= c >> shift & 0xff;
                }
                out[i] |= clamp(v) << shift;
            }
        }
        return toBitmap(out, bitmap);
    }

    // Stretches each channel from its darkest value, the ink, to black and from its mean to white.
    public static Bitmap magicColor(Bitmap bitmap) {
        int[] px = pixels(bitmap);
        int[] out = new int[px.length];
        for (int shift = 0; shift <= 16; shift += 8) {
            long sum = 0;
            int lo = 255;
            for (int c : px) {
                sum += c >> shift & 0xff;
                lo = Math.min(lo, c >> shift & 0xff);
            }
            // At least 1, so a channel with mean equal to its minimum does not divide by zero. For
            // values 200, 40 and 200, lo is 40 and range is 146 - 40 = 106, so 200 maps to 384,
            // clamped to 255.
            long range = Math.max(1, sum / px.length - lo);
            for (int i = 0; i < px.length; i++) {
                // out starts at zero, and each pass ORs in one channel with the same alpha.
                out[i] |= px[i] & 0xff000000 | clamp((int) (((px[i] >> shift & 0xff) - lo) * 255 / range)) << shift;
            }
        }
        return toBitmap(out, bitmap);
    }

    static int luminance(int c) {
        // Weighted sum of red, green and blue, rounded, giving 0 to 255. Paper 0xffc8c8be gives
        // 199.
        return Math.round(0.299f * Color.red(c) + 0.587f * Color.green(c) + 0.114f * Color.blue(c));
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    static int[] pixels(Bitmap bitmap) {
        int[] px = new int[bitmap.getWidth() * bitmap.getHeight()];
        // The stride equals the width, so rows are packed with no gaps.
        bitmap.getPixels(px, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return px;
    }

    private static Bitmap toBitmap(int[] px, Bitmap like) {
        return Bitmap.createBitmap(px, like.getWidth(), like.getHeight(), Bitmap.Config.ARGB_8888);
    }
}
