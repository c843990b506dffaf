/*
 * Builds a DocCropView through DocCropPackage's view manager inside a Robolectric activity and
 * drives it by command id, as the bridge would. After each command the main looper is idled, so
 * posted work such as detector results runs on the test thread. Events are caught by the mock
 * emitter into mEvents and collected by await, which polls while background threads work. Checks
 * read the drawn view, saved crops, detector output and the pixels DocEffector shows.
 */
package com.galromex.crop;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import static com.galromex.crop.DocEffector.ImgEffect.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Does React Native's part for the tests and the example: a mock emitter prints and keeps each
// event; Arguments.createMap, native in React Native, answers a JavaOnlyMap.
@RunWith(RobolectricTestRunner.class)
public class DocCropTest {
    // A white document at DOC, red near its top-left corner, on a dark grey background.
    private static final String DOC_FILE = DocCropTest.class.getResource("/doc.png").getPath();
    /**
     * x,y pairs in image pixels, clockwise from top-left. They serve both as given corners and as
     * the detector's expected answer, within 3 px.
     */
    private static final double[] DOC = {40, 30, 160, 40, 150, 130, 50, 120};
    final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Holds the latest event per name: a repeat overwrites it, and await removes it, so each await
     * needs a fresh event.
     */
    final Map<String, WritableMap> mEvents = new HashMap<>();
    final DocCropViewManager mManager;
    final DocCropView mView;
    final RCTEventEmitter mEmitter;
    /**
     * Must be closed, as close does, because Mockito allows only one active static mock of a class
     * per thread.
     */
    private final MockedStatic<Arguments> mArguments = Mockito.mockStatic(Arguments.class);

    public DocCropTest() {
        // Each createMap call gets a fresh map.
        mArguments.when(Arguments::createMap).thenAnswer(invocation -> new JavaOnlyMap());
        // The default answer for every call on the mock, receiveEvent in practice: argument 1 is
        // the event name and argument 2 its map.
        mEmitter = Mockito.mock(RCTEventEmitter.class, invocation -> {
            System.out.println(invocation.getArgument(1) + " " + invocation.getArgument(2));
            return mEvents.put(invocation.getArgument(1), invocation.getArgument(2));
        });
        ReactApplicationContext appContext = new ReactApplicationContext(mActivity);
        // The package returns a single manager, so index 0 is it.
        mManager = (DocCropViewManager) new DocCropPackage().createViewManagers(appContext).get(0);
        mView = mManager.createViewInstance(new ThemedReactContext(appContext, mActivity) {
            @Override
            public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
                // Any JS module requested is answered with the mock emitter.
                return jsInterface.cast(mEmitter);
            }
        });
        mActivity.setContentView(mView);
        // Runs what the main looper has queued after the view is attached.
        idle();
    }

    static JavaOnlyArray points(double... xy) {
        JavaOnlyArray points = new JavaOnlyArray();
        // An odd trailing value is dropped.
        for (int i = 0; i + 1 < xy.length; i += 2) {
            points.pushMap(JavaOnlyMap.of("x", xy[i], "y", xy[i + 1]));
        }
        return points;
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void command(String name, Object... args) {
        // The command id comes from the manager's own map, so tests name commands as JavaScript
        // would.
        mManager.receiveCommand(mView, mManager.getCommandsMap().get(name), JavaOnlyArray.of(args));
        idle();
    }

    WritableMap await(String name) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about 10 s, idling each time so posted results can run. A
        // missing event fails the assertion below.
        for (int i = 0; i < 1000 && !mEvents.containsKey(name); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(mEvents.containsKey(name));
        return mEvents.remove(name);
    }

    @After
    public void close() {
        mView.destroy();
        mArguments.close();
    }

    private void initCropper(JavaOnlyArray points) throws Exception {
        command("initCropper", points, DOC_FILE);
        await("onFindPointsDone");
    }

    /**
     * Sizes may differ by up to 3 px. A low green channel at the given pixel marks the red patch
     * rather than white paper or a blank area.
     */
    private void assertCrop(int width, int height, int redX, int redY) throws Exception {
        command("cropImg");
        command("saveImg");
        Bitmap crop = BitmapFactory.decodeFile(await("onSaveImgDone").getString("imgPath"));
        assertEquals(width, crop.getWidth(), 3);
        assertEquals(height, crop.getHeight(), 3);
        assertTrue(Color.green(crop.getPixel(redX, redY)) < 60);
    }

    private float[] onView(double x, double y) {
        float[] pt = {(float) x, (float) y};
        // Uses the same matrix PolygonView draws with, so image points land where they are drawn.
        mView.mPolygonView.imageMatrix().mapPoints(pt);
        return pt;
    }

    private int drawnAt(double x, double y) {
        // Renders the whole view and reads back the pixel under an image point.
        Bitmap bitmap = Bitmap.createBitmap(mView.getWidth(), mView.getHeight(), Bitmap.Config.ARGB_8888);
        mView.draw(new Canvas(bitmap));
        return bitmap.getPixel((int) onView(x, y)[0], (int) onView(x, y)[1]);
    }

    private void touch(int action, double x, double y) {
        // Coordinates are converted to view space, as a finger would give them.
        mView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, onView(x, y)[0], onView(x, y)[1], 0));
    }

    @Test
    public void registersTheViewWithItsCommandsAndEvents() {
        assertEquals("DocCropView", mManager.getName());
        // Commands are numbered 7 to 12, so 13 is unknown and must throw.
        assertEquals(MapBuilder.of("rotateLeft", 7, "rotateRight", 8, "cropImg", 9, "saveImg", 10,
                "initCropper", 11, "uninitCropper", 12), mManager.getCommandsMap());
        assertEquals(MapBuilder.of("registrationName", "onCaptureDone"),
                mManager.getExportedCustomDirectEventTypeConstants().get("onCaptureDone"));
        assertThrows(IllegalArgumentException.class,
                () -> mManager.receiveCommand(mView, 13, JavaOnlyArray.of()));
    }

    @Test
    public void initCropperDrawsTheImageAndCornersAsThePropsSay() throws Exception {
        // The id lets the verify below check which view the event names.
        mView.setId(5);
        mManager.createViewInstance((ThemedReactContext) mView.getContext());
        mManager.setNormalColor(mView, "#00FF00");
        mManager.setActiveColor(mView, "#0000FF");
        mManager.setLineColor(mView, "#FF00FF");
        mManager.setCropBtnSize(mView, 40);
        initCropper(points(DOC));
        Mockito.verify(mEmitter).receiveEvent(5, "onFindPointsDone", null);
        // Outside the document, on the dark grey background.
        assertEquals(Color.DKGRAY, drawnAt(10, 10));
        // 16 dp left of the corner: outside a 24 dp button, inside a 40 dp one.
        assertEquals(Color.GREEN, drawnAt(30, 30));
        // On the top edge from (40, 30) to (160, 40), y at x = 100 is 35, so the line colour shows
        // there.
        assertEquals(Color.MAGENTA, drawnAt(100, 35));
        touch(MotionEvent.ACTION_DOWN, 40, 30);
        // Touching a corner selects it, and it is then drawn in the active colour.
        assertEquals(Color.BLUE, drawnAt(40, 30));
    }

    @Test
    public void initCropperWithoutFourPointsFindsCornersToCropAndSave() throws Exception {
        // Three points are not used as corners. The detector's corners then give DOC's crop: edges
        // of 120.4 and 100.5 across, and 90.55 on both sides.
        initCropper(points(1, 1, 2, 2, 3, 3));
        assertCrop(120, 91, 30, 23);
    }

    @Test
    public void dragMovesACornerWithinTheImage() throws Exception {
        initCropper(points(DOC));
        touch(MotionEvent.ACTION_DOWN, 40, 30);
        touch(MotionEvent.ACTION_MOVE, -100, -100);
        // The up event ends the drag, so the crop uses the clamped corner.
        touch(MotionEvent.ACTION_UP, 0, 0);
        // Stopped at the image's (0, 0), the corner makes the crop 165 x 130.
        assertCrop(165, 130, 50, 45);
    }

    @Test
    public void rotateTurnsImageAndCorners() throws Exception {
        initCropper(points(DOC));
        command("rotateRight");
        // A quarter turn brings the 90.55 side edges to the top and bottom and the 120.4 top edge
        // to a side, so the crop becomes 91 x 120.
        assertCrop(91, 120, 68, 30);
    }

    @Test
    public void saveWithoutImageFailsAndUninitCropperEndsTheDetector() throws Exception {
        command("saveImg");
        // Before any image, saveImg reports failure with a null path.
        assertEquals(MapBuilder.of("imgPath", null, "success", false), await("onSaveImgDone").toHashMap());
        initCropper(null);
        command("uninitCropper");
        // Every thread named HedNetAsync must end within 5 s of uninitCropper.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("HedNetAsync")) {
                thread.join(5000);
                assertFalse(thread.isAlive());
            }
        }
        // uninitCropper also cleared the image, so saving fails again.
        command("saveImg");
        assertFalse(await("onSaveImgDone").getBoolean("success"));
    }

    @Test
    public void detectorFindsTheCornersInOrderOrNone() throws Exception {
        HedNetAsync hedNetAsync = new HedNetAsync(mActivity);
        LinkedBlockingQueue<Object> results = new LinkedBlockingQueue<>();
        hedNetAsync.setInferenceCallback((bitmap, points) -> results.add(points == null ? "none" : points));
        // Both images are queued at once, so their answers must come back in order.
        hedNetAsync.asyncInference(BitmapFactory.decodeFile(DOC_FILE));
        hedNetAsync.asyncInference(Bitmap.createBitmap(50, 40, Bitmap.Config.ARGB_8888));
        // take blocks with no timeout until the detector answers.
        List<PointF> corners = (List<PointF>) results.take();
        for (int i = 0; i < 8; i++) {
            // Corners arrive in DOC's order, each coordinate within 3 px.
            assertEquals(DOC[i], i % 2 == 0 ? corners.get(i / 2).x : corners.get(i / 2).y, 3);
        }
        // A uniform blank bitmap has no edges, so the detector reports null.
        assertEquals("none", results.take());
        hedNetAsync.release();
    }

    private int[] effect(DocEffector effector, int effect, int... pixels) throws Exception {
        boolean[] done = {false};
        // Applies the effect to a one-row bitmap built from the given pixels, waiting up to 500
        // rounds of 10 ms for the callback.
        effector.applyEffect(effect, Bitmap.createBitmap(pixels, pixels.length, 1, Bitmap.Config.ARGB_8888),
                rotate -> done[0] = true);
        for (int i = 0; i < 500 && !done[0]; i++) {
            Thread.sleep(10);
            idle();
        }
        Bitmap shown = ((BitmapDrawable) ((ImageView) mActivity.findViewById(7)).getDrawable()).getBitmap();
        // Overwrites the input array with what the ImageView shows, so the shown bitmap must have
        // the same pixel count.
        shown.getPixels(pixels, 0, shown.getWidth(), 0, 0, shown.getWidth(), shown.getHeight());
        return pixels;
    }

    @Test
    public void effectsShowTheProcessedImageAndKeepItsTurn() throws Exception {
        ImageView view = new ImageView(mActivity);
        view.setId(7);
        mActivity.setContentView(view);
        DocEffector effector = new DocEffector(view);
        int paper = 0xffc8c8be;
        int ink = 0xff28283c;
        // Paper has luminance 199 (0xc7) and ink 42 (0x2a).
        assertArrayEquals(new int[]{0xffc7c7c7, 0xff2a2a2a}, effect(effector, GRAY_IMG, paper, ink));
        boolean[] done = {false};
        effector.applyEffect(GRAY_IMG, null, rotate -> done[0] = true);
        // With no bitmap, the callback has already run without any idling.
        assertTrue(done[0]);
        // -1 is opaque white. Paper is above the mean of 199 and 42, and ink is below it.
        assertArrayEquals(new int[]{-1, Color.BLACK}, effect(effector, BLACK_AND_WHITE, paper, ink));
        // The left paper is only flanked by paper, or by itself at the edge, so it is unchanged.
        // Next to the ink, paper exceeds 255 and the ink drops below 0.
        assertArrayEquals(new int[]{paper, -1, Color.BLACK}, effect(effector, ENHANCE_SHARPEN, paper, paper, ink));
        // Each channel's mean maps to 255 and its minimum, the ink, to 0.
        assertArrayEquals(new int[]{-1, Color.BLACK, -1}, effect(effector, MAGIC_COLOR, paper, ink, paper));
        int vivid = effect(effector, COLOR_ENHANCEMENT, 0xff966464)[0];
        // Red 171 against green 91 differ by 80.
        assertTrue(Color.red(vivid) - Color.green(vivid) > 60);
        assertTrue(effector.applyAngle(DocEffector.RotateDirection.RIGHT));
        effect(effector, GRAY_IMG, paper, ink);
        // After a quarter turn, the 2 x 1 result is shown 1 pixel wide.
        assertEquals(1, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
    }
}
