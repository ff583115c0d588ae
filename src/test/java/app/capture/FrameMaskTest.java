/*
 * Checks what the recorder hides in or adds to an image: views and objects marked as masked, a
 * window flagged secure, the keyboard area and a gray info band in recorded frames, and a single
 * view stored as a frame. Tests show the example activity, take pixel rows from top() in window
 * coordinates, and compare exact colours or the brightness() mean. Auto start is off in setUp, so
 * only the test that calls startSession records frames to the stream file. lastFrame reads the
 * newest image back from that file, and tearDown ends the recorder's work after each test.
 */
package app.capture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicLong;

import app.example.ExampleActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What frames hide and add: masked views, secure windows, the keyboard block and the info bar, and
 * the screenshot API. Pixels need native graphics: the legacy canvas ignores translations.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameMaskTest {

    private RecorderApi api;
    private ExampleActivity activity;

    @Before
    public void setUp() {
        TestHost.initSdk();
        api = SessionManager.getApi();
        // Without auto start, captureScreenshot is the only source of images unless a test starts
        // a session itself.
        api.setAutoStart(false);
    }

    @After
    public void tearDown() throws Exception {
        TestHost.endRecorderWork();
    }

    private void show() {
        activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // The red background gives a known colour to find again once the button's mask is removed.
        activity.button.setBackgroundColor(Color.RED);
    }

    @Test
    public void aMaskedViewIsBlackAndGivesNoTitleUntilUnmasked() {
        show();
        // The mask reaches getMaskPadding() above the button, so top is the first black row and
        // top - 1 must still show the app.
        int top = top(activity.button) - SessionManager.getMaskPadding();
        api.maskViews(activity.button);
        api.maskObject(activity.field);
        Bitmap masked = api.captureScreenshot();
        // The screenshot is as tall as the decor view, so window rows from top() can be used
        // directly as pixel rows.
        assertEquals(activity.getWindow().getDecorView().getHeight(), masked.getHeight());
        assertEquals(Color.BLACK, masked.getPixel(5, top));
        assertNotEquals(Color.BLACK, masked.getPixel(5, top - 1));
        // The field was masked through maskObject rather than maskViews; its check is 20 px below
        // its top.
        assertEquals(Color.BLACK, masked.getPixel(5, top(activity.field) + 20));
        // A masked view reports an empty title where findViewInfoAt hits it, and its real title
        // comes back after unmasking.
        assertEquals("", title(activity.button));

        api.unmaskViews(activity.button);
        api.unmaskObject(activity.field);
        // The masks of a frame are drawn once more on the next one.
        assertEquals(Color.BLACK, api.captureScreenshot().getPixel(5, top + 5));
        Bitmap shown = api.captureScreenshot();
        // Only the second capture after unmasking shows the red background.
        assertEquals(Color.RED, shown.getPixel(5, top + 5));
        assertEquals("Send", title(activity.button));
        // The bitmap returned before unmasking keeps its black pixels after the later captures.
        assertEquals(Color.BLACK, masked.getPixel(5, top + 5));
    }

    @Test
    public void aSecureWindowIsBlack() {
        show();
        // The flag is added after the activity is shown; the next capture is expected black at its
        // top-left corner, at the button and at its bottom-right corner.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        Bitmap frame = api.captureScreenshot();
        assertEquals(Color.BLACK, frame.getPixel(0, 0));
        assertEquals(Color.BLACK, frame.getPixel(5, top(activity.button) + 5));
        assertEquals(Color.BLACK, frame.getPixel(frame.getWidth() - 1, frame.getHeight() - 1));
    }

    @Test
    public void recordedFramesShowTheKeyboardAndTheInfoBarAndTypingPostponesTheNext() throws Exception {
        // Both settings are turned on before the activity exists; the test expects the gray band
        // in the frame and expects typing to move the pending frame time.
        api.setKeyTracking(true);
        api.setDebugMode(true);
        show();
        // Robolectric's visible frame is the display: shrinking it stands for a 200 px keyboard.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(270);
        api.startSession();
        // Polls for up to 5 s for the first recorded frame, then pauses so that no later frame is
        // appended before lastFrame reads the file.
        TestHost.waitFor("a frame", () -> StreamRecorder.getRecordingCount() > 0, 5000);
        api.pauseRecording();

        Bitmap frame = lastFrame();
        // Frames may be smaller than the 320 px wide window, so window positions are multiplied by
        // scale; a 160 px wide frame gives 0.5, which turns row 260 into 130.
        float scale = frame.getWidth() / 320f;
        int right = frame.getWidth() - 5;
        // The bottom rows lie below the 270 px visible height, in the area standing for the
        // keyboard, and must be dark; row 260 is still inside the visible part and bright.
        assertTrue(brightness(frame.getPixel(5, frame.getHeight() - 3)) < 20);
        assertTrue(brightness(frame.getPixel(5, (int) (260 * scale))) > 200);
        // The gray band over the top 50 px, over the action bar that goes on below it.
        assertTrue(brightness(frame.getPixel(right, 2)) > brightness(frame.getPixel(right, (int) (53 * scale))) + 40);

        // A text change at or after typed must push the recorder's pending frame time to typed or
        // later.
        long typed = Clock.now();
        activity.field.setText("typed");
        assertTrue(pending() >= typed);
    }

    @Test
    public void captureViewImageStoresTheViewAsAFrameWithItsMaskedViewsHidden() throws Exception {
        show();
        api.maskView(activity.field);
        View detached = new View(activity);
        // Laid out but never added to the window: capturing it must leave the stream file at its
        // old length.
        detached.layout(0, 0, 60, 40);
        File images = new File(StreamRecorder.getStreamImagesPath(api.getSessionId()));
        long before = images.length();
        api.captureViewImage(detached);
        assertEquals(before, images.length());
        // The button's parent is a laid-out view inside the window; its frame has exactly its
        // size.
        View root = (View) activity.button.getParent();
        api.captureViewImage(root);
        Bitmap frame = lastFrame();
        assertEquals(root.getWidth(), frame.getWidth());
        assertEquals(root.getHeight(), frame.getHeight());
        // The frame starts at the root's own top, so getTop() relative to the root places the
        // checks, not top() in the window.
        int pixel = frame.getPixel(5, activity.button.getTop() + 5);
        // Red is checked within margins of about 25 per channel rather than as an exact colour.
        assertTrue(Color.red(pixel) > 230 && Color.green(pixel) < 30 && Color.blue(pixel) < 30);
        // The masked field stays dark 20 px below its top inside the stored frame.
        assertTrue(brightness(frame.getPixel(5, activity.field.getTop() + 20)) < 20);
    }

    /**
     * Returns the view's top as a row in window coordinates, the space of a full-window
     * screenshot.
     */
    private static int top(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return at[1];
    }

    private static String title(View view) {
        // Asks for the view at x 5, 5 px below the given view's top, and returns the title
        // reported for it.
        return ViewsUtils.findViewInfoAt(null, 5, top(view) + 5, false).getViewTitle();
    }

    private static int brightness(int pixel) {
        // Mean of the red, green and blue channels, 0 to 255, with alpha ignored; pure red gives
        // 255 / 3 = 85.
        return (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3;
    }

    private static long pending() {
        // Reads the inner recorder's pendingTimestamp by field names, so renaming either field
        // breaks these tests.
        Object recorder = ReflectionHelpers.getField(SessionManager.getInstance().getRecorder(), "recorder");
        return ReflectionHelpers.<AtomicLong>getField(recorder, "pendingTimestamp").get();
    }

    /**
     * The last record of screens.bin: an 8-byte time, a 4-byte length, the image.
     */
    private Bitmap lastFrame() throws Exception {
        ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(new File(StreamRecorder.getStreamImagesPath(api.getSessionId())).toPath()));
        byte[] image = null;
        // More than 12 bytes left means another record header; each pass skips the time, reads the
        // length and then the image, so image ends as the last record's bytes.
        while (in.remaining() > 12) {
            in.getLong();
            image = new byte[in.getInt()];
            in.get(image);
        }
        return BitmapFactory.decodeByteArray(image, 0, image.length);
    }
}
