/*
 * Holds the bitmap being cropped and, through showImage, keeps PolygonView's copy of it and its
 * corners in step. Feeding a file either shows the given corners at once or hands the bitmap to a
 * lazily made HedNetAsync detector, whose answer is posted back to the UI thread. Whenever corners
 * are shown, the done listener fires. Rotating and cropping each build a new bitmap with matching
 * corners. saveImg writes whatever bitmap is current as a JPEG in the cache directory.
 */
package com.galromex.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.widget.FrameLayout;

import com.galromex.utils.BitmapUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Shows the image and its corners (image pixels, clockwise from top-left) in a PolygonView.
public class DocCropView extends FrameLayout implements HedNetAsync.InferenceCallback {
    /**
     * Read directly by captureDoc and rotateImg, whose corners live in its mPoints.
     */
    final PolygonView mPolygonView;
    private Bitmap mBitmap;
    /**
     * Made on the first feed that needs detection and reused after that, until destroy releases
     * it.
     */
    private HedNetAsync mHedNetAsync;
    private OnFeedImageDoneListener mOnFeedImageDoneListener;

    public DocCropView(Context context) {
        super(context);
        mPolygonView = new PolygonView(context);
        addView(mPolygonView);
    }

    public void setOnFeedImageDoneListener(OnFeedImageDoneListener onFeedImageDoneListener) {
        mOnFeedImageDoneListener = onFeedImageDoneListener;
    }

    /**
     * The old corners are cleared before anything else. If the file cannot be decoded, mBitmap
     * stays null and nothing further happens, so the listener never fires.
     */
    public void feedImg(String path, List<PointF> points) {
        showImage(BitmapFactory.decodeFile(path), new ArrayList<>());
        if (mBitmap != null && points != null) {
            showCorners(points);
        } else if (mBitmap != null) {
            // The callback is set once, on creation, so repeated feeds share one detector.
            if (mHedNetAsync == null) {
                mHedNetAsync = new HedNetAsync(getContext());
                mHedNetAsync.setInferenceCallback(this);
            }
            mHedNetAsync.asyncInference(mBitmap);
        }
    }

    // Called on the detector's thread.
    @Override
    public void inferenceDone(final Bitmap bitmap, final List<PointF> pointFList) {
        // Posting moves the work to the UI thread. A null answer falls back to the full frame of
        // the bitmap the detector reports.
        post(() -> showCorners(pointFList != null ? pointFList : imageCorners(bitmap)));
    }

    /**
     * The listener must be set before any corners are shown, since it is called without a check.
     */
    private void showCorners(List<PointF> points) {
        mPolygonView.setPoints(points);
        mOnFeedImageDoneListener.onFeedImageDone();
    }

    private static List<PointF> imageCorners(Bitmap bitmap) {
        float w = bitmap.getWidth();
        float h = bitmap.getHeight();
        return Arrays.asList(new PointF(0, 0), new PointF(w, 0), new PointF(w, h), new PointF(0, h));
    }

    /**
     * Corner i/2 of the turned image takes an old corner shifted by angle / 45 floats. With angle
     * 90, k = i - 2 (mod 8), so the new top-left is the old bottom-left. Then (x, y) becomes (H -
     * y, x): in an image 150 high, (50, 120) goes to (30, 50). A negative angle takes the next
     * corner and maps (x, y) to (y, W - x).
     */
    public void rotateImg(DocEffector.RotateDirection direction) {
        if (mBitmap == null) {
            return;
        }
        float[] p = mPolygonView.mPoints;
        List<PointF> rotated = new ArrayList<>();
        for (int i = 0; i < p.length; i += 2) {
            int k = (i - direction.angle / 45 + 8) % 8;
            rotated.add(direction.angle > 0 ? new PointF(mBitmap.getHeight() - p[k + 1], p[k])
                    : new PointF(p[k + 1], mBitmap.getWidth() - p[k]));
        }
        showImage(BitmapUtil.rotateImage(mBitmap, direction.angle), rotated);
    }

    /**
     * Needs exactly four corners, in clockwise order from top-left.
     */
    public void captureDoc() {
        float[] src = mPolygonView.mPoints;
        if (mBitmap == null || src.length != 8) {
            return;
        }
        // Width is the longer of the top and bottom edges, and height the longer of the left and
        // right ones, each at least 1. For corners (40,30), (160,40), (150,130), (50,120), the
        // edges are 120.4 and 100.5 wide, so width is 120, and 90.55 high on both sides, so height
        // is 91.
        int width = (int) Math.max(1, Math.round(Math.max(Math.hypot(src[2] - src[0], src[3] - src[1]),
                Math.hypot(src[4] - src[6], src[5] - src[7]))));
        int height = (int) Math.max(1, Math.round(Math.max(Math.hypot(src[6] - src[0], src[7] - src[1]),
                Math.hypot(src[4] - src[2], src[5] - src[3]))));
        Matrix matrix = new Matrix();
        // Maps the four corners onto the output rectangle's corners, so a skewed quadrilateral is
        // straightened by perspective.
        matrix.setPolyToPoly(src, 0, new float[]{0, 0, width, 0, width, height, 0, height}, 0, 4);
        Bitmap cropped = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(cropped).drawBitmap(mBitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        // The crop becomes the new image, with corners on its own full frame, so it can be cropped
        // again.
        showImage(cropped, imageCorners(cropped));
    }

    // Runs off the UI thread.
    public String saveImg() {
        // A local copy, so a showImage on the UI thread cannot swap the bitmap mid-write.
        Bitmap bitmap = mBitmap;
        if (bitmap == null) {
            return null;
        }
        try {
            // createTempFile gives each save a fresh, unique name.
            File file = File.createTempFile("doc_crop_", ".jpg", getContext().getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                // Null on a failed compress, on an IO error, or when there is no image.
                return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out) ? file.getPath() : null;
            }
        } catch (IOException e) {
            return null;
        }
    }

    public void destroy() {
        if (mHedNetAsync != null) {
            mHedNetAsync.release();
            mHedNetAsync = null;
        }
        // Clearing the image also makes a later saveImg return null.
        showImage(null, new ArrayList<>());
    }

    // The old bitmap is not recycled: the detector or saveImg may still read it.
    private void showImage(Bitmap bitmap, List<PointF> points) {
        // Both fields must point at the same bitmap, because PolygonView fits and clamps corners
        // to its own copy.
        mBitmap = bitmap;
        mPolygonView.mBitmap = bitmap;
        mPolygonView.setPoints(points);
    }

    public interface OnFeedImageDoneListener {
        void onFeedImageDone();
    }
}
