/*
 * Runs document edge detection on a dedicated HandlerThread so the native calls stay off the
 * caller's thread. The constructor starts the thread and queues INIT, which creates the
 * DocExtractor and stores its native handle; because one looper handles messages in order, INIT
 * runs before any INFERENCE or UNINIT sent later. asyncInference queues a bitmap, and the callback
 * receives that bitmap and the detected points on the worker thread. release queues UNINIT and
 * then quits the looper.
 */
package com.galromex.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.galromex.jni.DocExtractor;

import java.util.List;

public class HedNetAsync implements Handler.Callback {
    private static final String TAG = HedNetAsync.class.getSimpleName();
    private final HandlerThread mHandlerThread;
    private final Handler mHandler;
    /**
     * Native handle returned by init, passed back to both scanDoc and unInit.
     */
    private long inferPointer;
    private DocExtractor docExtractor;
    private InferenceCallback mInferenceCallback;
    private Context context;

    public HedNetAsync(Context context) {
        this.context = context;
        //初始化边缘检测模型
        mHandlerThread = new HandlerThread("HedNetAsync");
        mHandlerThread.start();
        Looper thLoop = mHandlerThread.getLooper();
        mHandler = new Handler(thLoop, this);
        // The model loads asynchronously, so the constructor returns before INIT has run.
        mHandler.sendEmptyMessage(MsgType.INIT);

    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MsgType.INIT:
                docExtractor = new DocExtractor(context);
                inferPointer = docExtractor.init(0.85f);
                break;
            case MsgType.UNINIT:
                docExtractor.unInit(inferPointer);
                break;
            case MsgType.INFERENCE:
                Bitmap clearBitmap = (Bitmap) msg.obj;
                List<PointF> pointFS = docExtractor.scanDoc(clearBitmap, inferPointer);
                // The callback is read when the message is handled, so one set after queuing still
                // receives the result, on this worker thread.
                if (mInferenceCallback != null) {
                    mInferenceCallback.inferenceDone(clearBitmap, pointFS);
                }
                break;
            default:
                break;
        }

        // Returning true marks every message as handled, including unknown ones.
        return true;
    }

    public void asyncInference(Bitmap bitmap) {
        Message message = mHandler.obtainMessage(MsgType.INFERENCE, bitmap);
        mHandler.sendMessage(message);
    }

    public void release() {
        mHandler.sendEmptyMessage(MsgType.UNINIT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // quitSafely lets messages already queued, including the UNINIT just sent, finish
            // first; plain quit discards pending messages, so UNINIT may not run on older
            // versions.
            mHandlerThread.quitSafely();
        } else {
            mHandlerThread.quit();
        }
    }

    public void setInferenceCallback(HedNetAsync.InferenceCallback inferenceCallback) {
        mInferenceCallback = inferenceCallback;
    }


    public interface InferenceCallback {
        void inferenceDone(Bitmap bitmap, List<PointF> pointFList);
    }

    private static class MsgType {
        static final int INIT = 0;
        static final int UNINIT = 1;
        static final int INFERENCE = 3;
    }
}
