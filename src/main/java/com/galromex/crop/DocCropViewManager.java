/*
 * Exposes DocCropView to React Native: it creates the view, maps JS command names to integer ids,
 * routes each command to a view method, and sends completion events back to JS. Appearance props
 * coming from JS are written into one Appearance object that each created view's polygon overlay
 * references, so values set after creation still reach the overlay. Events go through
 * RCTEventEmitter tagged with the view's id, and the four event names are registered as direct
 * events. The manager keeps the most recently created view and its context in fields, and the
 * command handlers emit events through that context.
 */
package com.galromex.crop;

import android.graphics.PointF;

import com.facebook.infer.annotation.Assertions;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class DocCropViewManager extends SimpleViewManager<DocCropView> {
    private static final String TAG = DocCropViewManager.class.getSimpleName();
    /**
     * Holds only the last view created; when several instances exist, earlier ones are no longer
     * referenced here.
     */
    private DocCropView mDocCropView;
    /**
     * One Appearance object shared by this manager and every view it creates; the prop setters
     * below mutate it and ignore their view argument.
     */
    private PolygonView.Appearance mAppearance = new PolygonView.Appearance();
    public static final String EVENT_NAME_ON_FIND_POINTS_DONE = "onFindPointsDone";
    public static final String EVENT_NAME_ON_SAVE_IMG_DONE = "onSaveImgDone";
    public static final String EVENT_NAME_ON_CAPTURE_DONE = "onCaptureDone";
    public static final String EVENT_NAME_ON_APPLY_EFFECT_DONE = "onApplyEffectDone";
    public static final int COMMAND_ROTATE_LEFT = 7;
    public static final int COMMAND_ROTATE_RIGHT = 8;
    public static final int COMMAND_CROP_IMG = 9;
    public static final int COMMAND_SAVE_IMG = 10;
    public static final int COMMAND_INIT_CROPPER = 11;
    public static final int COMMAND_UNINIT_CROPPER = 12;
    /**
     * Context from the latest createViewInstance call; the save command emits its event through
     * it, so that command relies on a view having been created first.
     */
    private ThemedReactContext mContext;

    @Override
    public String getName() {
        return "DocCropView";
    }

    @Override
    protected DocCropView createViewInstance(ThemedReactContext reactContext) {
        mContext = reactContext;
        final DocCropView view = mDocCropView = new DocCropView(reactContext);
        // Assigned by reference rather than copied, so prop setters that run after creation still
        // change this view's overlay.
        mDocCropView.mPolygonView.mAppearance = mAppearance;
        // Reports that the view finished with the fed image. The event has a null payload and is
        // sent with this view's id.
        mDocCropView.setOnFeedImageDoneListener(new DocCropView.OnFeedImageDoneListener() {
            @Override
            public void onFeedImageDone() {
                mContext.getJSModule(RCTEventEmitter.class)
                        .receiveEvent(view.getId(), EVENT_NAME_ON_FIND_POINTS_DONE, null);
            }
        });
        return mDocCropView;
    }

    @Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {
        // Keys are the names JS uses to call commands; the values must match the case labels in
        // receiveCommand.
        Map<String, Integer> map = new HashMap<>();
        map.put("rotateLeft", COMMAND_ROTATE_LEFT);
        map.put("rotateRight", COMMAND_ROTATE_RIGHT);
        map.put("cropImg", COMMAND_CROP_IMG);
        map.put("saveImg", COMMAND_SAVE_IMG);
        map.put("initCropper", COMMAND_INIT_CROPPER);
        map.put("uninitCropper", COMMAND_UNINIT_CROPPER);
        return map;
    }

    @ReactProp(name = "normalColor")
    public void setNormalColor(DocCropView view, String normalColor) {
        mAppearance.normalColor = normalColor;
    }

    @ReactProp(name = "activeColor")
    public void setActiveColor(DocCropView view, String activeColor) {
        mAppearance.activeColor = activeColor;
    }

    @ReactProp(name = "lineColor")
    public void setLineColor(DocCropView view, String lineColor) {
        mAppearance.lineColor = lineColor;
    }

    @ReactProp(name = "cropBtnSize")
    public void setCropBtnSize(DocCropView view, int cropBtnSizeInDp) {
        mAppearance.cropBtnSizeInDp = cropBtnSizeInDp;
    }

    @Override
    public void receiveCommand(final DocCropView docCropView, int commandId, @Nullable final ReadableArray args) {
        // args is asserted non-null even for commands that never read it, so JS must pass an
        // array, possibly empty, with every command.
        Assertions.assertNotNull(docCropView);
        Assertions.assertNotNull(args);
        switch (commandId) {
            case COMMAND_ROTATE_LEFT:
                docCropView.rotateImg(DocEffector.RotateDirection.LEFT);
                break;
            case COMMAND_ROTATE_RIGHT:
                docCropView.rotateImg(DocEffector.RotateDirection.RIGHT);
                break;
            case COMMAND_CROP_IMG:
                docCropView.captureDoc();
                break;
            case COMMAND_SAVE_IMG: {
                // saveImg runs on a new background thread, and the result is posted back to the
                // view's thread before the event is emitted.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final String savedPath = docCropView.saveImg();
                        docCropView.post(new Runnable() {
                            @Override
                            public void run() {
                                WritableMap event = Arguments.createMap();
                                event.putString("imgPath", savedPath);
                                // A null path is the failure signal, giving an event of {imgPath:
                                // null, success: false}.
                                event.putBoolean("success", savedPath != null);
                                mContext.getJSModule(RCTEventEmitter.class)
                                        .receiveEvent(docCropView.getId(), EVENT_NAME_ON_SAVE_IMG_DONE, event);
                            }
                        });
                    }
                }).start();
            }
            break;
            case COMMAND_INIT_CROPPER:
                // Deferred until the view's pending UI work has run. args[0] is an optional array
                // of corner points and args[1] is the string passed to feedImg.
                docCropView.post(() -> {
                    List<PointF> pointFList = null;
                    ReadableArray pointsArray = args.getArray(0);
                    // Exactly four points are accepted; a missing array or any other count leaves
                    // pointFList null, and feedImg is still called with the image string.
                    if (pointsArray != null && pointsArray.size() == 4) {
                        pointFList = new ArrayList<>();
                        int arraySize = pointsArray.size();
                        for (int i = 0; i < arraySize; i++) {
                            ReadableMap pointMap = pointsArray.getMap(i);
                            // Each entry must be a map with numeric x and y; the doubles are
                            // narrowed to float.
                            float x = (float) pointMap.getDouble("x");
                            float y = (float) pointMap.getDouble("y");
                            pointFList.add(new PointF(x, y));
                        }
                    }
                    docCropView.feedImg(args.getString(1), pointFList);
                });
                break;
            case COMMAND_UNINIT_CROPPER:
                docCropView.destroy();
                break;
            default:
                // An unknown id such as 13 raises "Unsupported command 13 received by
                // DocCropViewManager."
                throw new IllegalArgumentException(String.format(
                        "Unsupported command %d received by %s.", commandId,
                        getClass().getSimpleName()));
        }
    }

    @Nullable
    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        // Each event name is registered as its own JS prop name, so JS listens through props such
        // as onSaveImgDone.
        return MapBuilder.of(
                EVENT_NAME_ON_FIND_POINTS_DONE, MapBuilder.of("registrationName", EVENT_NAME_ON_FIND_POINTS_DONE),
                EVENT_NAME_ON_SAVE_IMG_DONE, MapBuilder.of("registrationName", EVENT_NAME_ON_SAVE_IMG_DONE),
                EVENT_NAME_ON_CAPTURE_DONE, MapBuilder.of("registrationName", EVENT_NAME_ON_CAPTURE_DONE),
                EVENT_NAME_ON_APPLY_EFFECT_DONE, MapBuilder.of("registrationName", EVENT_NAME_ON_APPLY_EFFECT_DONE)
        );
    }
}
