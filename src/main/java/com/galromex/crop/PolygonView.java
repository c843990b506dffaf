/*
 * Draws the bitmap scaled to fit the view and centred, with the corners joined into a closed
 * outline and a round button on each. Corners are kept in image pixels and mapped through
 * imageMatrix at every draw and touch, so they survive resizing. A touch near a button selects
 * that corner, and moves drag it through the inverse matrix, clamped inside the image.
 */
package com.galromex.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

// Draws the image fitted in with its corners on top, and lets the user drag them.
public class PolygonView extends View {
    /**
     * Read at every draw, so a change shows after the next invalidate. Color.parseColor throws
     * IllegalArgumentException on a malformed colour string.
     */
    Appearance mAppearance = new Appearance();
    Bitmap mBitmap;
    // The corners in image pixels: x0, y0, x1, y1, ...
    float[] mPoints = new float[0];
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Index of the dragged corner's x in mPoints, always even, or -1 when no corner is being
     * dragged.
     */
    private int mActiveIndex = -1;

    public PolygonView(Context context) {
        super(context);
    }

    /**
     * Copies the points, so later changes to the list do not move the corners. Any drag in
     * progress is dropped.
     */
    void setPoints(List<PointF> points) {
        mPoints = new float[points.size() * 2];
        for (int i = 0; i < points.size(); i++) {
            mPoints[i * 2] = points.get(i).x;
            mPoints[i * 2 + 1] = points.get(i).y;
        }
        mActiveIndex = -1;
        invalidate();
    }

    /**
     * Needs mBitmap. CENTER keeps the aspect ratio: a 200 x 150 image in a 400 x 400 view is
     * scaled by 2 and shifted down 50.
     */
    Matrix imageMatrix() {
        Matrix matrix = new Matrix();
        matrix.setRectToRect(new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        return matrix;
    }

    private float[] viewPoints() {
        // Cloned, so mapping to view coordinates leaves the image-pixel corners untouched.
        float[] pts = mPoints.clone();
        imageMatrix().mapPoints(pts);
        return pts;
    }

    private float dp(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap == null) {
            return;
        }
        canvas.drawBitmap(mBitmap, imageMatrix(), mPaint);
        float[] pts = viewPoints();
        mPaint.setStrokeWidth(dp(2));
        mPaint.setColor(Color.parseColor(mAppearance.lineColor));
        for (int i = 0; i < pts.length; i += 2) {
            // j wraps to 0 after the last corner, which closes the outline.
            int j = (i + 2) % pts.length;
            canvas.drawLine(pts[i], pts[i + 1], pts[j], pts[j + 1], mPaint);
        }
        for (int i = 0; i < pts.length; i += 2) {
            mPaint.setColor(Color.parseColor(i == mActiveIndex ? mAppearance.activeColor : mAppearance.normalColor));
            // The radius is half the button size, for a drawn diameter of cropBtnSizeInDp.
            canvas.drawCircle(pts[i], pts[i + 1], dp(mAppearance.cropBtnSizeInDp) / 2, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            float[] pts = viewPoints();
            for (int i = 0; i < pts.length; i += 2) {
                // The hit radius is the full button size, twice the drawn radius. The loop does
                // not stop, so when corners overlap the last one in reach wins.
                if (Math.hypot(event.getX() - pts[i], event.getY() - pts[i + 1]) <= dp(mAppearance.cropBtnSizeInDp)) {
                    mActiveIndex = i;
                }
            }
        } else if (action == MotionEvent.ACTION_MOVE && mActiveIndex >= 0) {
            Matrix inverse = new Matrix();
            imageMatrix().invert(inverse);
            float[] pt = {event.getX(), event.getY()};
            inverse.mapPoints(pt);
            // Clamping keeps the corner inside the image, between 0 and its width and height.
            mPoints[mActiveIndex] = Math.max(0, Math.min(mBitmap.getWidth(), pt[0]));
            mPoints[mActiveIndex + 1] = Math.max(0, Math.min(mBitmap.getHeight(), pt[1]));
        } else if (action != MotionEvent.ACTION_MOVE) {
            mActiveIndex = -1;
        }
        invalidate();
        // Returning false on a down that misses every corner means the view gets no more events
        // from that gesture.
        return mActiveIndex >= 0;
    }

    /**
     * Defaults used until the manager's props set other values.
     */
    public static class Appearance {
        public String normalColor = "#FFFFFF";
        public String activeColor = "#FF9800";
        public String lineColor = "#2196F3";
        public int cropBtnSizeInDp = 24;
    }
}
