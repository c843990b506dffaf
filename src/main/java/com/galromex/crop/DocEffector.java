/*
 * Owns the processed document bitmap shown in an ImageView, applies native image effects on a
 * background thread, and tracks a cumulative rotation angle. applyAngle rotates the current bitmap
 * and updates that angle; applyEffect runs doEffect on a worker thread, then posts to the
 * ImageView's thread to swap in the result. doEffect reapplies the stored angle to each freshly
 * processed image, so an effect chosen after rotating keeps the orientation. Each replacement
 * recycles the previous bitmap, and destory recycles the last one.
 */
package com.galromex.crop;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.galromex.jni.ImgProc;
import com.galromex.utils.BitmapUtil;

/**
 * 图像效果处理
 */
@Deprecated
public class DocEffector {
    private final String TAG = DocEffector.class.getSimpleName();
    /**
     * The only bitmap this class owns; it is recycled whenever it is replaced.
     */
    private Bitmap mEffectBitmap;
    /**
     * Id of the last applied effect; it starts at 0, which matches no ImgEffect constant.
     */
    private int mEffect;
    private ImageView mTarget;
    /**
     * Cumulative rotation in degrees, stepped by ±90 and wrapped so it stays among 0, 90, 180 and
     * 270.
     */
    private int mAngle;

    public DocEffector(ImageView target) {
        mTarget = target;
    }

    public boolean applyAngle(RotateDirection direction) {
        if (mEffectBitmap == null || mEffectBitmap.isRecycled()) {
            return false;
        }
        int angle = direction.angle;
        Bitmap rotateImg = BitmapUtil.rotateImage(mEffectBitmap, angle);
        // If rotateImage hands back the same instance, skipping the swap avoids recycling the
        // bitmap that is still displayed.
        if (rotateImg != mEffectBitmap) {
            updateEffectedBitmap(rotateImg);
        }
        // Right from 270 wraps to 0; left from 0 first becomes 360, giving 360 - 90 = 270. For
        // example, 180 turned right gives 270.
        if (angle >= 0) {
            if (mAngle == 270) {
                mAngle = 0;
            } else {
                mAngle += angle;
            }
        } else {
            if (mAngle == 0) {
                mAngle = 360;
            }
            mAngle += angle;
        }
        return true;
    }

    public void applyEffect(final int effect, final Bitmap croppedBitmap, final DocEffector.ApplyEffectDone applyEffectDone) {
        // Reselecting the current effect reports completion at once without reprocessing; the
        // callback receives 0 on both paths.
        if (effect == mEffect) {
            applyEffectDone.onApplyEffectDone(0);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap effectBitmap = doEffect(croppedBitmap, effect);
                // The bitmap swap, the mEffect update and the callback all run on the ImageView's
                // thread.
                mTarget.post(new Runnable() {
                    @Override
                    public void run() {
                        updateEffectedBitmap(effectBitmap);
                        mEffect = effect;
                        applyEffectDone.onApplyEffectDone(0);
                    }
                });
            }
        }).start();

    }

    private Bitmap doEffect(Bitmap croppedBitmap, int effect) {
        Bitmap outputBitmap = null;
        switch (effect) {
            case ImgEffect.ENHANCE_SHARPEN:
                outputBitmap = ImgProc.enhanceSharpen(croppedBitmap);
                break;
            case ImgEffect.GRAY_IMG:
                outputBitmap = ImgProc.grayImg(croppedBitmap);
                break;
            case ImgEffect.MAGIC_COLOR:
                outputBitmap = ImgProc.magicColor(croppedBitmap);
                break;
            case ImgEffect.BLACK_AND_WHITE:
                outputBitmap = ImgProc.blackAndWhite(croppedBitmap);
                break;
            case ImgEffect.COLOR_ENHANCEMENT:
                outputBitmap = ImgProc.colorEnhancement(croppedBitmap);
                break;
            default:
                break;

        }
        // An unmatched effect id or a null native result falls back to an immutable RGB_565 copy
        // of the input.
        if (outputBitmap == null) {
            outputBitmap = croppedBitmap.copy(Bitmap.Config.RGB_565, false);
        }
        // With mAngle 90, the processed output is rotated 90 degrees and the unrotated
        // intermediate is recycled.
        if (mAngle != 0) {
            Bitmap rotateBitmap = BitmapUtil.rotateImage(outputBitmap, mAngle);
            outputBitmap.recycle();
            outputBitmap = rotateBitmap;
        }
        return outputBitmap;
    }

    private void updateEffectedBitmap(Bitmap effectBitmap) {
        releaseEffectBitmap();
        mEffectBitmap = effectBitmap;
        mTarget.setImageBitmap(effectBitmap);
    }

    private void releaseEffectBitmap() {
        if (mEffectBitmap != null && !mEffectBitmap.isRecycled()) {
            mEffectBitmap.recycle();
        }
    }

    public void destory() {
        releaseEffectBitmap();
    }

    public enum RotateDirection {
        /**
         * 左转
         */
        LEFT(-90),
        /**
         * 右转
         */
        RIGHT(90);
        /**
         * Signed step, -90 or 90, that applyAngle adds to the cumulative angle.
         */
        public int angle;

        RotateDirection(int angle) {
            this.angle = angle;
        }
    }

    public final static class ImgEffect {
        public static final byte ENHANCE_SHARPEN = 1;
        public static final byte GRAY_IMG = 2;
        public static final byte MAGIC_COLOR = 3;
        public static final byte BLACK_AND_WHITE = 4;
        public static final byte COLOR_ENHANCEMENT = 5;
    }

    public interface ApplyEffectDone {
        void onApplyEffectDone(int rotate);
    }
}
