/*
 * Renders the current activity's windows into one shared, downscaled bitmap for session capture.
 * takeScreenshot resolves the activity and, on the caller's or the main thread, runs
 * drawToMainBitmap, which sizes and reuses the cached bitmap, then either copies a Flutter surface
 * straight into it or draws the windows through drawRootsToBitmap. Each window is filled by
 * PixelCopy or View.draw, blacked out when secure, and overlaid with masks for registered views,
 * web views, maps and user surface views; the keyboard placeholder and time bar go on top last.
 * Static caches and flags carry state from frame to frame, and reset clears the bitmaps and the
 * surface list.
 */
package app.capture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import pro.userx.server.model.response.VideoQuality;

public abstract class ScreenshotUtils {
    /**
     * Keyboard height threshold in pixels; 0 means not yet computed, and computeKeyboardInfo sets
     * it once from the first activity it sees.
     */
    private static final AtomicInteger keyboardThreshold = new AtomicInteger(0);
    /**
     * Output bitmap shared by every capture; takeScreenshot returns this same instance, so the
     * next frame overwrites what a caller still holds.
     */
    private static Bitmap cachedMainBitmap = null;
    /**
     * Scratch target for the whole-window PixelCopy, sized to the root view's measured size and
     * erased after each use.
     */
    private static Bitmap cachedPixelCopyBitmap = null;
    private static final KeyboardTextWatcher textWatcher = new KeyboardTextWatcher();
    /**
     * True from the frame the keyboard is first seen until a frame sees it hidden, so EditText
     * listeners are attached once per keyboard appearance.
     */
    private static final AtomicBoolean textWatcherInjected = new AtomicBoolean(false);
    /**
     * Keyboard state of the most recent capture, read by isKeyboardShown.
     */
    private static final AtomicBoolean keyboardShown = new AtomicBoolean(false);

    /**
     * Surface views registered by the app; drawUserSurfaceViews copies the visible ones each frame
     * and drops the rest from this list.
     */
    private static List userSurfaceViews = Collections.synchronizedList(new ArrayList());
    // Masked rects of the previous frame, drawn once more on the next frame
    private static final List pendingRects = Collections.synchronizedList(new ArrayList());

    /**
     * Scaling by 1/scale lets the 50 px bar and the text use screen-pixel coordinates.
     */
    private static void drawInfoBar(Bitmap bitmap, float scale) {
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(1.0f / scale, 1.0f / scale);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.GRAY);
        paint.setAlpha(150);
        // The bar spans the full screen width and the top 50 px, in gray at alpha 150 of 255.
        canvas.drawRect(0.0f, 0.0f, (float) DisplayUtils.getScreenWidth(), 50.0f, paint);
        Paint textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(40.0f);
        // Text starts 250 px left of center with its baseline at 40, inside the bar; on a 1080 px
        // wide screen it begins at x = 290.
        canvas.drawText(Clock.getTimeText(), (float) ((DisplayUtils.getScreenWidth() / 2) - 250), 40.0f, textPaint);
    }

    /**
     * A registration stays until a frame finds the surface not visible for the activity being
     * captured.
     */
    public static void addUserSurfaceView(SurfaceView surfaceView) {
        userSurfaceViews.add(surfaceView);
    }

    /**
     * Each ancestor level punches transparent holes in the surface bitmap wherever any shown
     * sibling overlaps it, regardless of drawing order. The surface bitmap is then drawn at its
     * global position.
     */
    public static void drawOverlappingViews(View view, Bitmap bitmap, Canvas canvas) {
        Rect visibleRect = new Rect();
        Point offset = new Point();
        // visibleRect is the surface's clipped on-screen rect and offset its origin in screen
        // coordinates; both stay fixed while the loop climbs.
        view.getGlobalVisibleRect(visibleRect, offset);
        Canvas surfaceCanvas = new Canvas(bitmap);
        // Climbs one parent per pass; the walk ends at the first parent that is not a ViewGroup,
        // where the punched bitmap is finally drawn.
        while (true) {
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) parent;
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    View sibling = viewGroup.getChildAt(i);
                    if (sibling != view && sibling.isShown()) {
                        Rect siblingRect = new Rect();
                        sibling.getGlobalVisibleRect(siblingRect);
                        // Converts the sibling rect, and the surface's own, to surface-local
                        // coordinates.
                        siblingRect.left -= offset.x;
                        siblingRect.right -= offset.x;
                        siblingRect.top -= offset.y;
                        siblingRect.bottom -= offset.y;
                        Rect hole = new Rect(visibleRect);
                        hole.offset(-offset.x, -offset.y);
                        // intersect shrinks hole to the overlap and returns false when there is
                        // none, so siblings that do not overlap leave the bitmap untouched.
                        if (hole.intersect(siblingRect)) {
                            surfaceCanvas.drawRect(hole, PaintCache.getClearPaint());
                        }
                    }
                }
                // The next pass treats this group as the child, so the group's own siblings are
                // tested too.
                view = viewGroup;
            } else {
                // Drawn at the visible rect's screen corner under whatever translation and scaling
                // the caller set on the target canvas.
                canvas.drawBitmap(bitmap, (float) visibleRect.left, (float) visibleRect.top, null);
                return;
            }
        }
    }

    private static void drawKeyboard(KeyboardInfo keyboardInfo, Bitmap bitmap, float scale) {
        if (keyboardInfo.isShown()) {
            Canvas canvas = new Canvas(bitmap);
            canvas.scale(1.0f / scale, 1.0f / scale);
            int width = keyboardInfo.getWidth();
            int screenHeight = keyboardInfo.getScreenHeight();
            // Covers the bottom keyboard-height pixels in black across the keyboard width; with
            // screen height 2400 and keyboard 900 it fills y 1500 to 2400 and puts the label
            // baseline at 2000, 100 px left of center.
            canvas.drawRect(0.0f, (float) (screenHeight - keyboardInfo.getKeyboardHeight()), (float) width, (float) screenHeight, PaintCache.getBlackFillPaint());
            canvas.drawText("Keyboard", (float) ((width / 2) - 100), (float) (screenHeight - (screenHeight / 6)), PaintCache.getTextPaint());
        }
    }

    public static boolean isKeyboardShown() {
        return keyboardShown.get();
    }

    /**
     * Any Throwable from capturing, including an interrupted wait, is logged and turns into a null
     * result.
     */
    public static Bitmap captureScreenshot(List windows, Activity activity, boolean drawKeyboard, boolean drawInfoBar, VideoQuality videoQuality, boolean onMainThread, boolean checkSecure) {
        try {
            return takeScreenshot(windows, activity, drawKeyboard, drawInfoBar, videoQuality, onMainThread, checkSecure);
        } catch (Throwable th) {
            UserXLog.logErrorTagged("ScreenshotUtils", "Unable to take screenshot to bitmap of activity " + th.getMessage());
            return null;
        }
    }

    /**
     * Makes the next capture allocate fresh bitmaps at the current size; pendingRects and the
     * keyboard state are left as they are.
     */
    public static void reset() {
        cachedMainBitmap = null;
        cachedPixelCopyBitmap = null;
        userSurfaceViews.clear();
    }

    /**
     * Writes its output into result[0] so the posted main-thread runnable can hand it back; result
     * stays null with no activity or when a scaled side is zero.
     */
    private static void drawToMainBitmap(List collectedWindows, Activity activity, Bitmap[] result, VideoQuality videoQuality, boolean drawKeyboard, boolean drawInfoBar, boolean checkSecure) {
        if (activity != null) {
            // A null or empty window list from the caller is replaced by the activity's own
            // windows.
            List windows = (collectedWindows == null || collectedWindows.isEmpty()) ? ViewsUtils.getWindows(activity) : collectedWindows;
            // The output extent is the largest right and bottom edge across all window bounds,
            // measured from the screen origin.
            int right = Integer.MIN_VALUE;
            int bottom = Integer.MIN_VALUE;
            for (WindowViewInfo windowViewInfo : (List<WindowViewInfo>) windows) {
                if (windowViewInfo.getBounds().right > right) {
                    right = windowViewInfo.getBounds().right;
                }
                if (windowViewInfo.getBounds().bottom > bottom) {
                    bottom = windowViewInfo.getBounds().bottom;
                }
            }
            float width = (float) right;
            // Scale is the downscale divisor, capped so the bitmap is never much narrower than 250
            // px: a 1080 px screen at quality 2.0 gives min(4.32, 2.0) = 2.0 and a 540 px wide
            // bitmap, while quality 5.0 gives 4.32 and 250 px.
            float scale = Math.min((1.0f * width) / 250.0f, videoQuality.getValue());
            int bitmapWidth = (int) (width / scale);
            int bitmapHeight = (int) (((float) bottom) / scale);
            if (bitmapWidth != 0 && bitmapHeight != 0) {
                // The bitmap is reused across frames; on a size change, reconfigure keeps the
                // existing allocation and throws if the new size needs more memory than it holds,
                // in which case a new bitmap is made.
                if (cachedMainBitmap == null) {
                    cachedMainBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                } else if (cachedMainBitmap.getWidth() != bitmapWidth || cachedMainBitmap.getHeight() != bitmapHeight) {
                    try {
                        cachedMainBitmap.reconfigure(bitmapWidth, bitmapHeight, cachedMainBitmap.getConfig());
                    } catch (Exception e) {
                        cachedMainBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                        UserXLog.logErrorDetailed("ScreenshotUtils", "bitmapCachedMain.reconfigure error! Create new bitmap.", e);
                    }
                }
                result[0] = cachedMainBitmap;
                // A Flutter surface copied straight into the bitmap replaces all window drawing,
                // including masks, keyboard and info bar.
                if (!tryCopyFlutterSurface(activity)) {
                    drawRootsToBitmap(activity, windows, result[0], getKeyboardInfo(activity, drawKeyboard), drawInfoBar, scale, checkSecure, null);
                }
            }
        }
    }

    /**
     * Returns a view's mask rect in the root window's coordinates, or null when the view is
     * hidden, detached or belongs to another window.
     */
    private static Rect computeViewRect(WindowViewInfo windowViewInfo, View view, Canvas canvas, Rect displayFrame, int scrollY) {
        if (!view.isShown() || !view.isAttachedToWindow()) {
            return null;
        }
        View rootView = windowViewInfo.getView();
        if (view.getWindowId() != null && rootView.getWindowId() != null && !view.getWindowId().equals(rootView.getWindowId())) {
            return null;
        }
        int[] location = new int[2];
        view.getLocationInWindow(location);
        Rect viewRect = new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
        Rect bounds = windowViewInfo.getBounds();
        if (Math.max(bounds.top - displayFrame.top, bounds.bottom - displayFrame.bottom) > 100) {
            int height = viewRect.bottom - viewRect.top;
            viewRect.top = location[1];
            viewRect.bottom = viewRect.top + height;
        }
        // The rect is shifted by the scroll value read from the root view.
        viewRect.top += scrollY;
        viewRect.bottom += scrollY;
        // The mask grows by the mask padding, in pixels, on every side. With 8, a 100x40 rect
        // becomes 116x56.
        int maskPadding = SessionManager.getMaskPadding();
        if (maskPadding > 0) {
            viewRect.top -= maskPadding;
            viewRect.bottom += maskPadding;
            viewRect.left -= maskPadding;
            viewRect.right += maskPadding;
        }
        return viewRect;
    }

    /**
     * Called once per capture; besides computing the keyboard state it updates the EditText
     * watchers and the flag read by isKeyboardShown.
     */
    private static KeyboardInfo getKeyboardInfo(Activity activity, boolean drawKeyboard) {
        KeyboardInfo keyboardInfo = computeKeyboardInfo(activity, drawKeyboard);
        injectTextWatcher(activity, keyboardInfo);
        keyboardShown.set(keyboardInfo.isShown());
        return keyboardInfo;
    }

    /**
     * Views are held through weak references; cleared ones and views that computeViewRect rejects
     * produce no rect.
     */
    private static List collectViewRects(List views, WindowViewInfo windowViewInfo, Canvas canvas) {
        ArrayList rects = new ArrayList();
        Rect displayFrame = new Rect();
        // The display frame and the root scroll are read once per window and shared by every
        // view's rect.
        windowViewInfo.getView().getWindowVisibleDisplayFrame(displayFrame);
        int scrollY = ReflectUtil.getIntField("mRootScrollY", windowViewInfo.getView());
        for (WeakReference weakReference : (List<WeakReference>) views) {
            View view = (View) weakReference.get();
            if (view != null) {
                Rect viewRect = computeViewRect(windowViewInfo, view, canvas, displayFrame, scrollY);
                if (viewRect != null) {
                    rects.add(viewRect);
                }
            }
        }
        return rects;
    }

    /**
     * Each visible registered surface is copied with PixelCopy into a new bitmap of its size, then
     * drawn with its overlapping siblings cut out.
     */
    private static void drawUserSurfaceViews(Activity activity, Canvas canvas){
        ArrayList hiddenSurfaces = new ArrayList();
        for (SurfaceView surfaceView : (List<SurfaceView>) userSurfaceViews) {
            if (isSurfaceViewVisible(activity, surfaceView)) {
                try {
                    Bitmap surfaceBitmap = Bitmap.createBitmap(surfaceView.getWidth(), surfaceView.getHeight(), Bitmap.Config.ARGB_8888);
                    AtomicBoolean copied = new AtomicBoolean(false);
                    int generationId = surfaceBitmap.getGenerationId();
                    CountDownLatch countDownLatch = new CountDownLatch(1);
                    // The callback is posted to the main looper; the wait below lasts at most 50
                    // ms, after which a missing copy only skips this surface.
                    PixelCopy.request(surfaceView, surfaceBitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                        @Override
                        public void onPixelCopyFinished(int copyResult) {
                            copied.set(true);
                            countDownLatch.countDown();
                        }
                    }, new Handler(Looper.getMainLooper()));
                    // A changed generation id means the copy already wrote into the bitmap
                    if (surfaceBitmap.getGenerationId() <= generationId) {
                        countDownLatch.await(50 , TimeUnit.MILLISECONDS);
                        // An unchanged generation id after the wait means nothing reached the
                        // bitmap, whether or not the callback fired, so the surface is skipped.
                        if (surfaceBitmap.getGenerationId() == generationId) {
                            copied.set(false);
                        }
                    } else {
                        copied.set(true);
                    }
                    if (copied.get()) {
                        drawOverlappingViews(surfaceView, surfaceBitmap, canvas);
                    } else {
                        UserXLog.logDebugTagged("ScreenshotUtils", "drawUserDefinedSurfaceViews, bitmapTaked is false");
                    }
                } catch (Exception unused) {
                    UserXLog.logWarningTagged("ScreenshotUtils", "Unable to draw user defined surface view!");
                }
            } else {
                // Surfaces that are detached, invisible or from another context are collected and
                // removed after the loop, since removing them inside the for-each would break the
                // iteration.
                hiddenSurfaces.add(surfaceView);
            }
        }
        if(userSurfaceViews.removeAll(hiddenSurfaces)){
            UserXLog.logDebugTagged("ScreenshotUtils", "released " + hiddenSurfaces.size() + " user defined surface views");
        }
    }

    /**
     * Runs only while log tracking is on, and acts only on changes of the keyboard state, not on
     * every frame.
     */
    private static void injectTextWatcher(Activity activity, KeyboardInfo keyboardInfo) {
        if (!SessionManager.isLogTracking()) {
            return;
        }
        try {
            if (keyboardInfo.isShown() && !textWatcherInjected.get()) {
                // The flag is set before the traversal, so an exception inside it still blocks
                // another attempt until the keyboard hides.
                textWatcherInjected.set(true);
                View contentView = ActivityService.getContentView(activity);
                if (contentView != null) {
                    List editTexts = new ArrayList();
                    ViewsUtils.collectViewsByType(contentView, EditText.class, editTexts);
                    Iterator it = editTexts.iterator();
                    while (it.hasNext()) {
                        EditText editText = (EditText) it.next();
                        // Removing first keeps a field from getting the shared watcher twice when
                        // it survives from an earlier keyboard appearance.
                        editText.removeTextChangedListener(textWatcher);
                        editText.addTextChangedListener(textWatcher);
                    }
                }
                UserXLog.logDebugTagged("ScreenshotUtils", "Text watcher injected");
            } else if (!keyboardInfo.isShown() && textWatcherInjected.get()) {
                // Only the flag is cleared; attached watchers stay on their fields, and the next
                // appearance re-scans for new ones.
                textWatcherInjected.set(false);
                UserXLog.logDebugTagged("ScreenshotUtils", "Release text watcher");
            }
        } catch (Exception ex) {
            UserXLog.logErrorDetailed("ScreenshotUtils", "error in getKeyboardInfo!", ex);
        }
    }

    /**
     * On API 26+, looks up the Flutter surface class and a view of that type in the content view,
     * and copies it into the cached main bitmap; true means the bitmap changed within about 50 ms.
     */
    private static boolean tryCopyFlutterSurface(Activity activity) {
        Class flutterSurfaceClass;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                if ((flutterSurfaceClass = ReflectUtil.findClass("io.flutter.embedding.android.FlutterSurfaceView")) != null) {
                    View flutterSurface = ViewsUtils.findViewByType(ActivityService.getContentView(activity), flutterSurfaceClass);
                    if (flutterSurface != null) {
                        int generationId = cachedMainBitmap.getGenerationId();
                        CountDownLatch countDownLatch = new CountDownLatch(1);
                        PixelCopy.request((SurfaceView) flutterSurface, cachedMainBitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                            @Override
                            public void onPixelCopyFinished(int copyResult) {
                                countDownLatch.countDown();
                            }
                        }, new Handler(Looper.getMainLooper()));
                        // A generation id already bumped means the copy finished before any wait
                        // was needed.
                        if (cachedMainBitmap.getGenerationId() > generationId) {
                            return true;
                        }
                        countDownLatch.await(50, TimeUnit.MILLISECONDS);
                        if (cachedMainBitmap.getGenerationId() != generationId) {
                            return true;
                        }
                    }
                }
            } catch (Exception unused) {
            }
        }
        // Reached on older APIs, with no Flutter surface, when the copy did not land in time, or
        // after any exception, so normal window drawing follows.
        return false;
    }

    private static boolean isSurfaceViewVisible(Activity activity, SurfaceView surfaceView) {
        // Only surfaces created with this exact activity as context are drawn.
        return surfaceView.isAttachedToWindow() && surfaceView.getContext() == activity && surfaceView.getVisibility() == View.VISIBLE;
    }

    /**
     * Draws one window into the shared bitmap and returns false only when a Throwable escapes;
     * forceWebViewMask is true for the first window in the list.
     */
    private static boolean drawRootToBitmap(Activity activity, WindowViewInfo windowViewInfo, Bitmap bitmap, float scale, boolean secure, Bitmap contentBitmap, boolean forceWebViewMask) {
        int generationId;
        try {
            // FLAG_DIM_BEHIND: reproduce the system dim layer. A dimAmount of 0.6 gives alpha 153
            // of black over what is already drawn.
            if ((windowViewInfo.getLayoutParams().flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) == WindowManager.LayoutParams.FLAG_DIM_BEHIND) {
                new Canvas(bitmap).drawARGB((int) (255.0f * windowViewInfo.getLayoutParams().dimAmount), 0, 0, 0);
            }
            int[] location = new int[2];
            windowViewInfo.getView().getLocationInWindow(location);
            Canvas canvas = new Canvas(bitmap);
            // The canvas is moved to the window's top-left plus the root view's vertical offset,
            // in bitmap pixels, then scaled so later drawing uses screen pixels.
            canvas.translate(((float) windowViewInfo.getBounds().left) / scale, ((float) (windowViewInfo.getBounds().top + location[1])) / scale);
            canvas.scale(1.0f / scale, 1.0f / scale);
            // A secure window gets only a black rectangle over the root view's area; no content,
            // masks or surfaces are drawn for it.
            if (secure) {
                canvas.drawRect(((float) location[0]) + ((float) windowViewInfo.getView().getWidth()), ((float) windowViewInfo.getView().getHeight()) + ((float) location[1]), (float) location[0], (float) location[1], PaintCache.getBlackPaint());
            } else {
                // Mask rects are collected before drawing, from a snapshot of the registered
                // views.
                List collectViewRects = collectViewRects(new ArrayList(SessionManager.getViews()), windowViewInfo, canvas);
                boolean drawViews = true;
                // On API 26+ with capture disabled, a PixelCopy of the whole window is tried first
                // and View.draw is only the fallback.
                if (!SessionManager.isCaptureEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    drawViews = false;
                }
                // A supplied content bitmap is drawn at the window origin in place of both
                // PixelCopy and View.draw.
                if (contentBitmap != null) {
                    canvas.drawBitmap(contentBitmap, 0.0f, 0.0f, null);
                } else {
                    Drawable background = windowViewInfo.getView().getBackground();
                    if (background != null) {
                        background.draw(canvas);
                    }
                    if (!drawViews && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Window window = (Window) ReflectUtil.getFieldValue("mWindow", windowViewInfo.getView());
                        if (window != null) {
                            try {
                                // A root not yet measured falls back to the right and bottom edges
                                // of the window bounds.
                                int measuredWidth = windowViewInfo.getView().getMeasuredWidth();
                                int measuredHeight = windowViewInfo.getView().getMeasuredHeight();
                                if (measuredWidth == 0 || measuredHeight == 0) {
                                    measuredWidth = windowViewInfo.getBounds().right;
                                    measuredHeight = windowViewInfo.getBounds().bottom;
                                }
                                if (cachedPixelCopyBitmap == null) {
                                    cachedPixelCopyBitmap = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888, true);
                                } else if (cachedPixelCopyBitmap.getWidth() != measuredWidth || cachedPixelCopyBitmap.getHeight() != measuredHeight) {
                                    try {
                                        cachedPixelCopyBitmap.reconfigure(measuredWidth, measuredHeight, cachedMainBitmap.getConfig());
                                    } catch (Exception e) {
                                        cachedPixelCopyBitmap = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888);
                                        UserXLog.logErrorDetailed("ScreenshotUtils", "bitmapCachedPixelCopy.reconfigure error! Create new bitmap.", e);
                                    }
                                }
                                // The generation id before the request is the baseline; a later id
                                // means PixelCopy wrote the frame.
                                generationId = cachedPixelCopyBitmap.getGenerationId();
                                CountDownLatch countDownLatch = new CountDownLatch(1);
                                PixelCopy.request(window, cachedPixelCopyBitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                                    @Override
                                    public void onPixelCopyFinished(int copyResult) {
                                        countDownLatch.countDown();
                                    }
                                }, new Handler(Looper.getMainLooper()));
                                // Fall back to View.draw when the copy did not arrive in time
                                if (cachedPixelCopyBitmap.getGenerationId() <= generationId) {
                                    countDownLatch.await(50, TimeUnit.MILLISECONDS);
                                    if (cachedPixelCopyBitmap.getGenerationId() == generationId) {
                                        drawViews = true;
                                    }
                                }
                                if (!drawViews) {
                                    canvas.drawBitmap(cachedPixelCopyBitmap, 0.0f, 0.0f, null);
                                }
                                // The scratch bitmap is cleared to transparent after each use,
                                // whether or not the copy was drawn.
                                cachedPixelCopyBitmap.eraseColor(0);
                            } catch (Exception unused) {
                                drawViews = true;
                            }
                        } else {
                            drawViews = true;
                        }
                    }
                    // Even when View.draw is chosen, on API 26+ it runs only if screen capture is
                    // allowed; otherwise the window shows just its background.
                    if (drawViews && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        drawViews = SessionManager.isScreenCaptureAllowed();
                    }
                    if (drawViews) {
                        try {
                            windowViewInfo.getView().draw(canvas);
                        } catch (Exception e) {
                            UserXLog.logErrorTagged("ScreenshotUtils", "View.draw in compat logic error! Msg: " + e.getMessage());
                        }
                    }
                }
                // Masks are painted after the content in this order: web views, this frame's view
                // rects, then last frame's rects, so they cover whatever the content drew.
                WebViewMasker.drawMasks(activity, forceWebViewMask, location, canvas);
                Iterator it = collectViewRects.iterator();
                while (it.hasNext()) {
                    canvas.drawRect((Rect) it.next(), PaintCache.getBlackPaint());
                }
                Iterator it2 = pendingRects.iterator();
                while (it2.hasNext()) {
                    canvas.drawRect((Rect) it2.next(), PaintCache.getBlackPaint());
                }
                // pendingRects is emptied every frame and refilled with this frame's rects only
                // while battery tracking is on, so with it off no rect carries over.
                pendingRects.clear();
                if (SessionManager.isBatteryTracking()) {
                    pendingRects.addAll(collectViewRects);
                }
                if (drawViews) {
                    MapsService.drawOverlay(windowViewInfo.getView(), canvas);
                }
                MapsService.drawYandexMap(activity, canvas);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // User surfaces are drawn last, above all masks, and only on API 26+ where
                    // PixelCopy exists.
                    drawUserSurfaceViews(activity, canvas);
                }
            }
            return true;
        } catch (Throwable th) {
            UserXLog.logErrorDetailed("ScreenshotUtils", "DrawRootsToBitmapError!", th);
            return false;
        }
    }

    /**
     * Windows are drawn in list order into the same bitmap, so later windows cover earlier ones;
     * the result is true if any window drew, and false for an empty list.
     */
    private static boolean drawRootsToBitmap(Activity activity, List windows, Bitmap bitmap, KeyboardInfo keyboardInfo, boolean drawInfoBar, float scale, boolean checkSecure, Bitmap contentBitmap) {
        int index = 0;
        boolean drawn = false;
        for (WindowViewInfo windowViewInfo : (List<WindowViewInfo>) windows) {
            boolean secure = false;
            if (checkSecure) {
                // Secure detection runs only when checkSecure is set; otherwise each window's
                // content is drawn.
                Object window = ReflectUtil.getFieldValue("mWindow", windowViewInfo.getView());
                if (window == null) {
                    window = ReflectUtil.getFieldValue("this$0", windowViewInfo.getView());
                }
                // The Window is read from mWindow, or from this$0 when that field is absent.
                if ((window instanceof Window) && (((Window) window).getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) == WindowManager.LayoutParams.FLAG_SECURE) {
                    secure = true;
                }
            }
            drawn |= drawRootToBitmap(activity, windowViewInfo, bitmap, scale, secure, contentBitmap, index == 0);
            index++;
        }
        // The keyboard placeholder and info bar are drawn after all windows so they stay on top.
        drawKeyboard(keyboardInfo, bitmap, scale);
        if (drawInfoBar) {
            drawInfoBar(bitmap, scale);
        }
        return drawn;
    }

    private static KeyboardInfo computeKeyboardInfo(Activity activity, boolean drawKeyboard) {
        // Drawing disabled or no activity yields the empty, not-shown info, which also clears the
        // keyboard flags downstream.
        if (!drawKeyboard || activity == null) {
            return KeyboardInfo.empty();
        }
        if (keyboardThreshold.get() == 0) {
            // The threshold is 100 dp converted with the first activity, and stays fixed for later
            // calls because it is computed only while it is 0.
            keyboardThreshold.set(Math.round(DisplayUtils.dpToPx(activity, 100.0f)));
        }
        View contentView = ActivityService.getContentView(activity);
        if (contentView == null) {
            return KeyboardInfo.empty();
        }
        Rect rect = new Rect();
        contentView.getWindowVisibleDisplayFrame(rect);
        View rootView = contentView.getRootView();
        // With root height 2400, a visible frame of 1500 and a threshold of 275 px at density
        // 2.75, the gap 900 passes and becomes the keyboard height.
        int height = rootView.getHeight() - rect.height();
        return height > keyboardThreshold.get() ? KeyboardInfo.of(height, rootView.getHeight(), rootView.getWidth()) : KeyboardInfo.empty();
    }

    /**
     * With onMainThread the drawing is posted to the main looper and this thread waits without a
     * timeout, so such a call made from the main thread never returns.
     */
    private static Bitmap takeScreenshot(List windows, Activity activity, boolean drawKeyboard, boolean drawInfoBar, VideoQuality videoQuality, boolean onMainThread, boolean checkSecure) throws InterruptedException {
        // A null activity is replaced by the current one; with none available there is nothing to
        // capture.
        if (activity == null && (activity = ActivityService.getCurrentActivity()) == null) {
            return null;
        }
        Bitmap[] result = {null};
        // Web view elements are hidden before drawing, on the calling thread.
        WebView webView = WebViewMasker.getWebView(activity);
        if (webView != null) {
            WebViewMasker.hideElements(webView);
        }
        if (onMainThread) {
            CountDownLatch countDownLatch = new CountDownLatch(1);
            final Activity shownActivity = activity;

            new Handler(SessionManager.getApplication().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        drawToMainBitmap(windows, shownActivity, result, videoQuality, drawKeyboard, drawInfoBar, checkSecure);
                    } catch (Throwable e) {
                        UserXLog.logException("ScreenshotUtils", e);
                    }
                    // The latch is released after the catch, so a failure in drawing still wakes
                    // the waiting thread, which then returns null or the partly drawn bitmap.
                    countDownLatch.countDown();
                }
            });
            countDownLatch.await();
        } else {
            try {
                drawToMainBitmap(windows, activity, result, videoQuality, drawKeyboard, drawInfoBar, checkSecure);
            } catch (Throwable e) {
                UserXLog.logException("ScreenshotUtils", e);
            }
        }
        return result[0];
    }
}
