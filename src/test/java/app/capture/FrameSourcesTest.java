/*
 * Checks what frames take from sources other than the window's normal drawing: rectangles a web
 * page reports through its script bridge, map snapshots painted into map areas, and surface views
 * copied in. Tests add views to the button's parent with add(), idle the main looper so they are
 * laid out, then capture screenshots and read pixels at window rows from top(). For web pages the
 * tests expect a capture followed by an idle to run the page script, and the rectangles handed to
 * the bridge to show on the next capture. pending() reads the recorder's next frame time so that
 * scroll, key and loading effects can be compared with Clock.now().
 */
package app.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.yandex.runtime.view.PlatformGLSurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicLong;

import app.example.ExampleActivity;
import io.flutter.embedding.android.FlutterSurfaceView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What frames take from outside the views: the masks a page reports, map snapshots, surface copies.
 * Robolectric's PixelCopy (software mode) copies a SurfaceView by calling its draw(), which the
 * window's own drawing skips: the surfaces here paint their content there.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameSourcesTest {

    private RecorderApi api;
    private ExampleActivity activity;

    @Before
    public void setUp() {
        TestHost.initSdk();
        // Set before any capture in the test; tearDown clears it so that other test classes keep
        // the default copy mode.
        System.setProperty("robolectric.pixelCopyRenderMode", "software");
        api = SessionManager.getApi();
        api.setAutoStart(false);
        activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // The example list is taken out of the layout before views are added under the button.
        activity.list.setVisibility(View.GONE);
    }

    @After
    public void tearDown() throws Exception {
        TestHost.endRecorderWork();
        System.clearProperty("robolectric.pixelCopyRenderMode");
    }

    /** The page's engine as the masker reads it (Robolectric's never sizes the view): progress, size. */
    private static class Page extends WebView {
        /**
         * Tests set this below 100 for a page that is still loading.
         */
        int progress = 100;

        Page(Context context) {
            super(context);
            getSettings().setJavaScriptEnabled(true);
        }

        @Override
        public int getProgress() {
            return progress;
        }

        @Override
        protected void onMeasure(int width, int height) {
            // Takes the size the parent offers, so a page added as 300x200 measures 300x200.
            setMeasuredDimension(MeasureSpec.getSize(width), MeasureSpec.getSize(height));
        }

        @Override
        protected boolean setFrame(int left, int top, int right, int bottom) {
            return new PrivateAccess().super_setFrame(left, top, right, bottom);
        }
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void rectanglesThePageReportsAreMaskedScaledAndClippedToTheWebView() {
        // The page is 300x200 px; y is its top in the window, and every check below is an offset
        // from it.
        Page page = add(new Page(activity), 300, 200);
        int y = top(page);
        // The selector given to maskObject is expected inside the script the page evaluates after
        // the next capture.
        api.maskObject(".card");
        api.attachWebView(page);
        // The object the SDK registered on the page; the test calls its methods directly, as the
        // page script would.
        WebViewMasker.JsBridge bridge = (WebViewMasker.JsBridge) shadowOf(page).getJavascriptInterface("UserX");
        // A capture followed by an idle lets the masking script be evaluated, which the next
        // assert checks for the selector.
        capture();
        idle();
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("querySelectorAll('.card')"));

        bridge.hideViews(new String[]{"{'rectLeft':10,'rectTop':20,'rectWidth':30,'rectHeight':10}",
                "{'rectLeft':100,'rectTop':90,'rectWidth':20,'rectHeight':20}"});
        Bitmap frame = capture();
        // Density 2, then 15 px around: (5, y+25) to (95, y+75); the second is cut at the bottom.
        assertEquals(Color.BLACK, frame.getPixel(5, y + 25));
        assertEquals(Color.BLACK, frame.getPixel(94, y + 74));
        // The first rectangle's padded right edge is x 95, so x 94 is black and x 96 shows the
        // app.
        assertNotEquals(Color.BLACK, frame.getPixel(96, y + 50));
        // Second rectangle: (100, 90) by 20 at density 2 is (200, 180) to (240, 220), padded to
        // rows 165 to 235 but kept within the page's 200 rows, so row y+199 is black and y+201 is
        // not.
        assertEquals(Color.BLACK, frame.getPixel(200, y + 199));
        assertNotEquals(Color.BLACK, frame.getPixel(200, y + 201));

        // The next batch is not in yet: the masks already drawn are drawn again.
        idle();
        assertEquals(Color.BLACK, capture().getPixel(5, y + 25));
        // Another page drops them.
        page.loadUrl("https://example.test/next");
        // After the load, a capture and an idle let the next script round run; the capture after
        // that shows the page uncovered.
        capture();
        idle();
        assertNotEquals(Color.BLACK, capture().getPixel(5, y + 25));
    }

    @Test
    public void aWebViewAwayFromTheLeftEdgeOrBrieflyHiddenIsStillMasked() throws Exception {
        Page page = new Page(activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(300, 200);
        // The 40 px margin shifts the page right, and every rectangle with it.
        params.leftMargin = 40;
        ((ViewGroup) activity.button.getParent()).addView(page, params);
        // Lays the page out so that top() and the bridge's rectangles refer to its real place.
        idle();
        int y = top(page);
        api.attachWebView(page);
        WebViewMasker.JsBridge bridge = (WebViewMasker.JsBridge) shadowOf(page).getJavascriptInterface("UserX");
        capture();
        idle();
        bridge.hideViews(new String[]{"{'rectLeft':10,'rectTop':20,'rectWidth':30,'rectHeight':10}"});
        Bitmap frame = capture();
        // 15 px around, moved by the 40 px margin: (35, y+5) to (95, y+45), cut at the WebView's left.
        assertEquals(Color.BLACK, frame.getPixel(41, y + 25));
        assertEquals(Color.BLACK, frame.getPixel(94, y + 25));
        assertNotEquals(Color.BLACK, frame.getPixel(96, y + 25));

        // Each time it is hidden, the WebView is kept for the timeout.
        page.setVisibility(View.INVISIBLE);
        // Right after being hidden, the page is still the one returned for the activity.
        assertSame(page, WebViewMasker.getWebView(activity));
        page.setVisibility(View.VISIBLE);
        assertSame(page, WebViewMasker.getWebView(activity));
        // The sleep outlasts the timeout started by the first hide, so the last assert holds only
        // if the second hide starts a new one.
        Thread.sleep(WebViewMasker.viewTimeoutMs + 50);
        page.setVisibility(View.INVISIBLE);
        assertSame(page, WebViewMasker.getWebView(activity));
    }

    @Test
    public void theBridgeFollowsThePageLoadAndPostponesFramesOnScrollAndKeys() {
        Page page = add(new Page(activity), 300, 200);
        // A plain WebView, which unlike Page leaves JavaScript off, gets no bridge and does not
        // replace page as the activity's WebView.
        WebView plain = add(new WebView(activity), 10, 10);
        api.attachWebView(page);
        api.attachWebView(plain);
        assertNull(shadowOf(plain).getJavascriptInterface("UserX"));
        assertSame(page, WebViewMasker.getWebView(activity));
        WebViewMasker.JsBridge bridge = (WebViewMasker.JsBridge) shadowOf(page).getJavascriptInterface("UserX");

        // Progress 40 stands for a loading page: after a capture and an idle, masking is expected
        // paused and the next frame postponed to at least loading.
        page.progress = 40;
        long loading = Clock.now();
        capture();
        idle();
        assertTrue(WebViewMasker.isPaused());
        long postponed = pending();
        assertTrue(postponed >= loading);
        // While masking is paused, a document scroll leaves the pending frame time unchanged.
        bridge.onDocumentScroll(0, 50);
        assertEquals(postponed, pending());

        page.progress = 100;
        capture();
        idle();
        assertFalse(WebViewMasker.isPaused());
        // Once the page is loaded, a scroll puts the next frame at least 350 ms later; a key press
        // then brings it back to no later than now.
        long scrolled = Clock.now();
        bridge.onDocumentScroll(0, 50);
        assertTrue(pending() >= scrolled + 350);
        bridge.onKeyDown();
        assertTrue(pending() <= Clock.now());
    }

    @Test
    public void aGoogleMapIsPaintedFromItsSnapshotUnderTheViewsAboveIt() {
        FrameLayout container = new FrameLayout(activity);
        // The generated id is what links the container to the map registered below.
        container.setId(View.generateViewId());
        int y = underABlueSquare(container);
        // The map snapshot is 200x100, the same size as the holder that underABlueSquare gives the
        // container.
        MapsService.setGoogleMap(container.getId(), new GoogleMap(Color.YELLOW, 200, 100), 1000);
        Bitmap frame = capture();
        // (150, y+80) lies outside the 50x50 square and shows the snapshot; (10, y+10) lies under
        // the square, which stays blue over the map.
        assertEquals(Color.YELLOW, frame.getPixel(150, y + 80));
        assertEquals(Color.BLUE, frame.getPixel(10, y + 10));
    }

    @Test
    public void aMapViewOrAResumedFragmentIsPaintedAndAnObjectOfAnotherTypeIsNot() {
        GoogleMap map = new GoogleMap(Color.YELLOW, 100, 80);
        View mapView = add(new com.google.android.gms.maps.MapView(activity, map), 100, 80);
        View fragmentView = add(new View(activity), 100, 80);

        // Only a fragment built with true, the resumed case the test name refers to, gets its area
        // painted from the map.
        MapsService.setGoogleMapFragment(new SupportMapFragment(fragmentView, false), map, 0);
        assertNotEquals(Color.YELLOW, capture().getPixel(50, top(fragmentView) + 40));
        MapsService.setGoogleMapFragment(new SupportMapFragment(fragmentView, true), map, 0);
        assertEquals(Color.YELLOW, capture().getPixel(50, top(fragmentView) + 40));
        MapsService.setGoogleMapView(mapView, 0);
        assertEquals(Color.YELLOW, capture().getPixel(50, top(mapView) + 40));
        // Registering an object that is not a map leaves the map view's area unpainted, though it
        // was yellow just before.
        MapsService.setGoogleMap(0, new Object(), 0);
        assertNotEquals(Color.YELLOW, capture().getPixel(50, top(mapView) + 40));
    }

    @Test
    public void surfacesAreCopiedIntoFrames() {
        // The anonymous surface paints green only when its draw() is called through the pixel
        // copy.
        SurfaceView own = add(new SurfaceView(activity) {
            @Override
            public void draw(Canvas canvas) {
                canvas.drawColor(Color.GREEN);
            }
        }, 100, 80);
        // Before attachSurfaceView the surface's area does not show green.
        assertNotEquals(Color.GREEN, capture().getPixel(50, top(own) + 40));
        api.attachSurfaceView(own);
        assertEquals(Color.GREEN, capture().getPixel(50, top(own) + 40));
        // A hidden surface is dropped: shown again, it must be attached again.
        own.setVisibility(View.INVISIBLE);
        // This capture, taken while the surface is hidden, is the one that drops it.
        capture();
        own.setVisibility(View.VISIBLE);
        assertNotEquals(Color.GREEN, capture().getPixel(50, top(own) + 40));

        // The map view wraps a GL surface whose draw() paints cyan.
        View yandex = add(new com.yandex.mapkit.mapview.MapView(activity, new PlatformGLSurfaceView(activity) {
            @Override
            public void draw(Canvas canvas) {
                canvas.drawColor(Color.CYAN);
            }
        }), 100, 80);
        MapsService.setYandexMapView(yandex, 0, false);
        // A camera not seen before may be moving: the last copy, none yet, is drawn.
        assertNotEquals(Color.CYAN, capture().getPixel(50, top(yandex) + 40));
        // The second capture draws the copy that the first one took.
        assertEquals(Color.CYAN, capture().getPixel(50, top(yandex) + 40));

        // This surface is never attached, yet it is copied.
        add(new FlutterSurfaceView(activity) {
            @Override
            public void draw(Canvas canvas) {
                canvas.drawColor(Color.MAGENTA);
            }
        }, 100, 80);
        Bitmap frame = capture();
        // Though the view is 100x80, both opposite corners of the frame are magenta.
        assertEquals(Color.MAGENTA, frame.getPixel(0, 0));
        assertEquals(Color.MAGENTA, frame.getPixel(frame.getWidth() - 1, frame.getHeight() - 1));
    }

    @Test
    public void aSurfaceAwayFromTheCornerShowsTheViewsAboveIt() {
        SurfaceView surface = new SurfaceView(activity) {
            @Override
            public void draw(Canvas canvas) {
                canvas.drawColor(Color.GREEN);
            }
        };
        // The surface lies under the 50x50 blue view, away from the holder's top-left corner only
        // in its visible part.
        int y = underABlueSquare(surface);
        api.attachSurfaceView(surface);
        Bitmap frame = capture();
        // The view above the surface stays on top of the copy, while the uncovered part at (150,
        // y+80) shows green.
        assertEquals(Color.BLUE, frame.getPixel(10, y + 10));
        assertEquals(Color.GREEN, frame.getPixel(150, y + 80));
    }

    /** The content, 200x100, with a blue 50x50 view over its top left corner; returns its top. */
    private int underABlueSquare(View content) {
        // The holder is 200x100; content is added first and so is drawn under the blue view added
        // next.
        FrameLayout holder = add(new FrameLayout(activity), 200, 100);
        View above = new View(activity);
        above.setBackgroundColor(Color.BLUE);
        holder.addView(content);
        holder.addView(above, 50, 50);
        idle();
        // Returns the holder's top in the window, where the content's top also lies.
        return top(holder);
    }

    /**
     * Adds the view to the button's parent at a fixed size and idles the looper, so it is laid out
     * and top() gives its place before pixels are read.
     */
    private <T extends View> T add(T view, int width, int height) {
        ((ViewGroup) activity.button.getParent()).addView(view, width, height);
        idle();
        return view;
    }

    private Bitmap capture() {
        return api.captureScreenshot();
    }

    private static void idle() {
        // Runs every task waiting on the main looper, including layout passes and work the SDK
        // posts there.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int top(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return at[1];
    }

    private static long pending() {
        // Reads the inner recorder's pendingTimestamp by field names, as in the frame mask tests.
        Object recorder = ReflectionHelpers.getField(SessionManager.getInstance().getRecorder(), "recorder");
        return ReflectionHelpers.<AtomicLong>getField(recorder, "pendingTimestamp").get();
    }
}
