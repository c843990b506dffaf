/*
 * Finds four document corners in a bitmap. The bitmap is shrunk, the strongest grey-level edges
 * are marked, and the most extreme edge pixels along the two diagonals are taken as corners, then
 * scaled back to source pixels. init only stores the threshold and returns a fixed handle. Neither
 * handle parameter is used.
 */
package com.galromex.jni;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

// Stands in for the native edge-detection model with a plain search of the image's gradient.
public class DocExtractor {
    private float mThreshold;

    public DocExtractor(Context context) {
    }

    public long init(float threshold) {
        mThreshold = threshold;
        return 1;
    }

    public void unInit(long handle) {
    }

    /**
     * Returns the corners as top-left, top-right, bottom-right, bottom-left, or null for an image
     * with no contrast.
     */
    public List<PointF> scanDoc(Bitmap bitmap, long handle) {
        // Each halving averages 2 x 2 pixels, smoothing text away.
        Bitmap small = bitmap;
        // A 1000 x 800 bitmap becomes 500 x 400 and then 250 x 200, giving a scale of 4.
        while (Math.max(small.getWidth(), small.getHeight()) > 256) {
            small = Bitmap.createScaledBitmap(small, small.getWidth() / 2, small.getHeight() / 2, true);
        }
        int w = small.getWidth();
        float scale = (float) bitmap.getWidth() / w;
        int[] px = ImgProc.pixels(small);
        float[] grey = new float[px.length];
        for (int i = 0; i < px.length; i++) {
            grey[i] = ImgProc.luminance(px[i]);
        }
        float[] gradient = new float[grey.length];
        float max = 0;
        // The first and last rows and columns are skipped, so their gradient stays 0.
        for (int i = w; i < grey.length - w; i++) {
            if (i % w > 0 && i % w < w - 1) {
                gradient[i] = Math.max(Math.abs(grey[i + 1] - grey[i - 1]), Math.abs(grey[i + w] - grey[i - w]));
                max = Math.max(max, gradient[i]);
            }
        }
        // A flat image, such as a blank bitmap, has no edges to search.
        if (max == 0) {
            return null;
        }
        // Top-left has the least x + y, top-right the most x - y, then the most x + y, least x - y.
        int[] corners = new int[4];
        float[] best = new float[4];
        for (int i = 0; i < grey.length; i++) {
            if (gradient[i] < mThreshold * max) {
                continue;
            }
            float x = i % w;
            float y = i / w;
            // Adding grey.length keeps every key positive, so best starting at 0 is beaten by the
            // first edge pixel. The strict > keeps the earliest pixel on a tie.
            float[] keys = {grey.length - x - y, grey.length + x - y, x + y, grey.length + y - x};
            for (int k = 0; k < 4; k++) {
                if (keys[k] > best[k]) {
                    best[k] = keys[k];
                    corners[k] = i;
                }
            }
        }
        List<PointF> points = new ArrayList<>();
        for (int i : corners) {
            // Adding 0.5 takes the small pixel's centre before scaling back.
            points.add(new PointF((i % w + 0.5f) * scale, (i / w + 0.5f) * scale));
        }
        return points;
    }
}
