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

/**
 * Static holder for one capture pipeline; the cached bitmaps below are reused from frame to frame,
 * so a returned bitmap is overwritten by the next capture.
 */
public abstract class ScreenshotUtils {
    private static final AtomicInteger keyboardThreshold = new AtomicInteger(0);
    private static Bitmap cachedMainBitmap = null;
    private static Bitmap cachedPixelCopyBitmap = null;
    private static final KeyboardTextWatcher textWatcher = new KeyboardTextWatcher();
    private static final AtomicBoolean textWatcherInjected = new AtomicBoolean(false);
    private static final AtomicBoolean keyboardShown = new AtomicBoolean(false);

    private static List userSurfaceViews = Collections.synchronizedList(new ArrayList());
    // Masked rects of the previous frame, drawn once more on the next frame
    private static final List pendingRects = Collections.synchronizedList(new ArrayList());

    /**
     * Scaling by 1/f lets the 50 px bar and the text use screen-pixel coordinates.
     */
    private static void drawInfoBar(Bitmap bitmap, float f) {
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(1.0f / f, 1.0f / f);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.GRAY);
        paint.setAlpha(150);
        canvas.drawRect(0.0f, 0.0f, (float) DisplayUtils.getScreenWidth(), 50.0f, paint);
        Paint paint2 = new Paint();
        paint2.setColor(Color.WHITE);
        paint2.setTextSize(40.0f);
        canvas.drawText(Clock.getTimeText(), (float) ((DisplayUtils.getScreenWidth() / 2) - 250), 40.0f, paint2);
    }

    public static void addUserSurfaceView(SurfaceView surfaceView) {
        userSurfaceViews.add(surfaceView);
    }

    /**
     * Each ancestor level punches transparent holes in the surface bitmap wherever any shown
     * sibling overlaps it, regardless of drawing order. The surface bitmap is then drawn at its
     * global position.
     */
    public static void drawOverlappingViews(View view, Bitmap bitmap, Canvas canvas) {
        Rect rect = new Rect();
        Point point = new Point();
        view.getGlobalVisibleRect(rect, point);
        Canvas canvas2 = new Canvas(bitmap);
        while (true) {
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) parent;
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    View childAt = viewGroup.getChildAt(i);
                    if (childAt != view && childAt.isShown()) {
                        Rect rect2 = new Rect();
                        childAt.getGlobalVisibleRect(rect2);
                        // Converts the sibling rect, and the surface's own, to surface-local
                        // coordinates.
                        rect2.left -= point.x;
                        rect2.right -= point.x;
                        rect2.top -= point.y;
                        rect2.bottom -= point.y;
                        Rect rect3 = new Rect(rect);
                        rect3.offset(-point.x, -point.y);
                        if (rect3.intersect(rect2)) {
                            canvas2.drawRect(rect3, PaintCache.getClearPaint());
                        }
                    }
                }
                view = viewGroup;
            } else {
                canvas.drawBitmap(bitmap, (float) rect.left, (float) rect.top, null);
                return;
            }
        }
    }

    /**
     * The keyboard is a separate window and is not in the captured tree, so a black "Keyboard"
     * block stands in for it, using screen-pixel coordinates.
     */
    private static void drawKeyboard(KeyboardInfo keyboardInfo, Bitmap bitmap, float f) {
        if (keyboardInfo.isShown()) {
            Canvas canvas = new Canvas(bitmap);
            canvas.scale(1.0f / f, 1.0f / f);
            int width = keyboardInfo.getWidth();
            int screenHeight = keyboardInfo.getScreenHeight();
            canvas.drawRect(0.0f, (float) (screenHeight - keyboardInfo.getKeyboardHeight()), (float) width, (float) screenHeight, PaintCache.getBlackFillPaint());
            canvas.drawText("Keyboard", (float) ((width / 2) - 100), (float) (screenHeight - (screenHeight / 6)), PaintCache.getTextPaint());
        }
    }

    public static boolean isKeyboardShown() {
        return keyboardShown.get();
    }

    /**
     * Any Throwable, including running out of memory, yields null instead of propagating.
     */
    public static Bitmap captureScreenshot(List list, Activity activity, boolean z, boolean z2, VideoQuality videoQuality, boolean z3, boolean z4) {
        try {
            return takeScreenshot(list, activity, z, z2, videoQuality, z3, z4);
        } catch (Throwable th) {
            UserXLog.logErrorTagged("ScreenshotUtils", "Unable to take screenshot to bitmap of activity " + th.getMessage());
            return null;
        }
    }

    /**
     * The next capture allocates fresh bitmaps. Registered surfaces must be added again.
     */
    public static void reset() {
        cachedMainBitmap = null;
        cachedPixelCopyBitmap = null;
        userSurfaceViews.clear();
    }

    private static void drawToMainBitmap(List list, Activity activity, Bitmap[] bitmapArr, VideoQuality videoQuality, boolean z, boolean z2, boolean z3) {
        if (activity != null) {
            List windows = (list == null || list.isEmpty()) ? ViewsUtils.getWindows(activity) : list;
            int i = Integer.MIN_VALUE;
            int i2 = Integer.MIN_VALUE;
            for (WindowViewInfo windowViewInfo : (List<WindowViewInfo>) windows) {
                if (windowViewInfo.getBounds().right > i) {
                    i = windowViewInfo.getBounds().right;
                }
                if (windowViewInfo.getBounds().bottom > i2) {
                    i2 = windowViewInfo.getBounds().bottom;
                }
            }
            float f = (float) i;
            // Downscale divisor, capped so the output is never narrower than 250 px. For example,
            // a right edge of 1080 gives 1080/250 = 4.32; with a quality value of 2.0 the divisor
            // is 2.0 and the bitmap is 540 px wide.
            float min = Math.min((1.0f * f) / 250.0f, videoQuality.getValue());
            int i3 = (int) (f / min);
            int i4 = (int) (((float) i2) / min);
            // Bitmap.createBitmap rejects a zero dimension, so the capture is skipped then.
            if (i3 != 0 && i4 != 0) {
                // Reconfigure resizes in place, avoiding a new allocation each frame. It throws
                // when the new size exceeds the original allocation, hence the fallback.
                if (cachedMainBitmap == null) {
                    cachedMainBitmap = Bitmap.createBitmap(i3, i4, Bitmap.Config.ARGB_8888);
                } else if (cachedMainBitmap.getWidth() != i3 || cachedMainBitmap.getHeight() != i4) {
                    try {
                        cachedMainBitmap.reconfigure(i3, i4, cachedMainBitmap.getConfig());
                    } catch (Exception e) {
                        cachedMainBitmap = Bitmap.createBitmap(i3, i4, Bitmap.Config.ARGB_8888);
                        UserXLog.logErrorDetailed("ScreenshotUtils", "bitmapCachedMain.reconfigure error! Create new bitmap.", e);
                    }
                }
                bitmapArr[0] = cachedMainBitmap;
                // When the Flutter surface copy succeeds, the window tree is not drawn at all, so
                // no masks, keyboard block or info bar go onto that frame.
                if (!tryCopyFlutterSurface(activity)) {
                    drawRootsToBitmap(activity, windows, bitmapArr[0], getKeyboardInfo(activity, z), z2, min, z3, null);
                }
            }
        }
    }

    private static Rect computeViewRect(WindowViewInfo windowViewInfo, View view, Canvas canvas, Rect rect, int i) {
        // Hidden or detached views need no mask. Views from another window are skipped because
        // their location is relative to that window.
        if (!view.isShown() || !view.isAttachedToWindow()) {
            return null;
        }
        View view2 = windowViewInfo.getView();
        if (view.getWindowId() != null && view2.getWindowId() != null && !view.getWindowId().equals(view2.getWindowId())) {
            return null;
        }
        int[] iArr = new int[2];
        view.getLocationInWindow(iArr);
        Rect rect2 = new Rect(iArr[0], iArr[1], iArr[0] + view.getWidth(), iArr[1] + view.getHeight());
        Rect bounds = windowViewInfo.getBounds();
        if (Math.max(bounds.top - rect.top, bounds.bottom - rect.bottom) > 100) {
            int i2 = rect2.bottom - rect2.top;
            rect2.top = iArr[1];
            rect2.bottom = rect2.top + i2;
        }
        // Shifted by the value read from mRootScrollY on the root view.
        rect2.top += i;
        rect2.bottom += i;
        // The mask grows by the mask padding, in pixels, on every side. With 8, a 100x40 rect
        // becomes 116x56.
        int maskPadding = SessionManager.getMaskPadding();
        if (maskPadding > 0) {
            rect2.top -= maskPadding;
            rect2.bottom += maskPadding;
            rect2.left -= maskPadding;
            rect2.right += maskPadding;
        }
        return rect2;
    }

    private static KeyboardInfo getKeyboardInfo(Activity activity, boolean z) {
        KeyboardInfo computeKeyboardInfo = computeKeyboardInfo(activity, z);
        injectTextWatcher(activity, computeKeyboardInfo);
        keyboardShown.set(computeKeyboardInfo.isShown());
        return computeKeyboardInfo;
    }

    private static List collectViewRects(List list, WindowViewInfo windowViewInfo, Canvas canvas) {
        ArrayList arrayList = new ArrayList();
        Rect rect = new Rect();
        windowViewInfo.getView().getWindowVisibleDisplayFrame(rect);
        int intField = ReflectUtil.getIntField("mRootScrollY", windowViewInfo.getView());
        for (WeakReference weakReference : (List<WeakReference>) list) {
            View view = (View) weakReference.get();
            if (view != null) {
                Rect computeViewRect = computeViewRect(windowViewInfo, view, canvas, rect, intField);
                if (computeViewRect != null) {
                    arrayList.add(computeViewRect);
                }
            }
        }
        return arrayList;
    }

    private static void drawUserSurfaceViews(Activity activity, Canvas canvas){
        ArrayList arrayList = new ArrayList();
        for (SurfaceView surfaceView : (List<SurfaceView>) userSurfaceViews) {
            if (isSurfaceViewVisible(activity, surfaceView)) {
                try {
                    Bitmap createBitmap = Bitmap.createBitmap(surfaceView.getWidth(), surfaceView.getHeight(), Bitmap.Config.ARGB_8888);
                    AtomicBoolean atomicBoolean = new AtomicBoolean(false);
                    int generationId = createBitmap.getGenerationId();
                    CountDownLatch countDownLatch = new CountDownLatch(1);
                    PixelCopy.request(surfaceView, createBitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                        @Override
                        public void onPixelCopyFinished(int i) {
                            atomicBoolean.set(true);
                            countDownLatch.countDown();
                        }
                    }, new Handler(Looper.getMainLooper()));
                    // A changed generation id means the copy already wrote into the bitmap
                    if (createBitmap.getGenerationId() <= generationId) {
                        countDownLatch.await(50 , TimeUnit.MILLISECONDS);
                        if (createBitmap.getGenerationId() == generationId) {
                            atomicBoolean.set(false);
                        }
                    } else {
                        atomicBoolean.set(true);
                    }
                    if (atomicBoolean.get()) {
                        drawOverlappingViews(surfaceView, createBitmap, canvas);
                    } else {
                        UserXLog.logDebugTagged("ScreenshotUtils", "drawUserDefinedSurfaceViews, bitmapTaked is false");
                    }
                } catch (Exception unused) {
                    UserXLog.logWarningTagged("ScreenshotUtils", "Unable to draw user defined surface view!");
                }
            } else {
                arrayList.add(surfaceView);
            }
        }
        // Surfaces that are no longer attached, visible, or owned by this activity are dropped for
        // good and must be registered again.
        if(userSurfaceViews.removeAll(arrayList)){
            UserXLog.logDebugTagged("ScreenshotUtils", "released " + arrayList.size() + " user defined surface views");
        }
    }

    private static void injectTextWatcher(Activity activity, KeyboardInfo keyboardInfo) {
        if (!SessionManager.isLogTracking()) {
            return;
        }
        try {
            // The flag is set before attaching, so an exception leaves it set and stops retries
            // until the keyboard hides.
            if (keyboardInfo.isShown() && !textWatcherInjected.get()) {
                textWatcherInjected.set(true);
                View contentView = ActivityService.getContentView(activity);
                if (contentView != null) {
                    List arrayList = new ArrayList();
                    ViewsUtils.collectViewsByType(contentView, EditText.class, arrayList);
                    Iterator it = arrayList.iterator();
                    while (it.hasNext()) {
                        EditText editText = (EditText) ((View) it.next());
                        // Removing first keeps the same watcher from being registered twice on one
                        // field.
                        editText.removeTextChangedListener(textWatcher);
                        editText.addTextChangedListener(textWatcher);
                    }
                }
                UserXLog.logDebugTagged("ScreenshotUtils", "Text watcher injected");
            } else if (!keyboardInfo.isShown() && textWatcherInjected.get()) {
                textWatcherInjected.set(false);
                UserXLog.logDebugTagged("ScreenshotUtils", "Release text watcher");
            }
        } catch (Exception ex) {
            UserXLog.logErrorDetailed("ScreenshotUtils", "error in getKeyboardInfo!", ex);
        }
    }

    private static boolean tryCopyFlutterSurface(Activity activity) {
        Class findClass;
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                if ((findClass = ReflectUtil.findClass("io.flutter.embedding.android.FlutterSurfaceView")) != null) {
                    View findViewByType = ViewsUtils.findViewByType(ActivityService.getContentView(activity), findClass);
                    if (findViewByType != null) {
                        int generationId = cachedMainBitmap.getGenerationId();
                        CountDownLatch countDownLatch = new CountDownLatch(1);
                        PixelCopy.request((SurfaceView) findViewByType, cachedMainBitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                            @Override
                            public void onPixelCopyFinished(int i) {
                                countDownLatch.countDown();
                            }
                        }, new Handler(Looper.getMainLooper()));
                        // A generation id that has already moved means PixelCopy wrote the bitmap
                        // before the wait. When this runs on the main thread, the main-looper
                        // listener cannot fire during the wait, so the id, not the latch, decides
                        // success.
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
        return false;
    }

    private static boolean isSurfaceViewVisible(Activity activity, SurfaceView surfaceView) {
        // 0 is View.VISIBLE. Only surfaces created with this exact activity as context are drawn.
        return surfaceView.isAttachedToWindow() && surfaceView.getContext() == activity && surfaceView.getVisibility() == 0;
    }

    private static boolean drawRootToBitmap(Activity activity, WindowViewInfo windowViewInfo, Bitmap bitmap, float f, boolean z, Bitmap bitmap2, boolean z2) {
        int generationId;
        try {
            // FLAG_DIM_BEHIND (2): reproduce the system dim layer. A dimAmount of 0.6 gives alpha
            // 153 of black over what is already drawn.
            if ((windowViewInfo.getLayoutParams().flags & 2) == 2) {
                new Canvas(bitmap).drawARGB((int) (255.0f * windowViewInfo.getLayoutParams().dimAmount), 0, 0, 0);
            }
            int[] iArr = new int[2];
            windowViewInfo.getView().getLocationInWindow(iArr);
            Canvas canvas = new Canvas(bitmap);
            canvas.translate(((float) windowViewInfo.getBounds().left) / f, ((float) (windowViewInfo.getBounds().top + iArr[1])) / f);
            canvas.scale(1.0f / f, 1.0f / f);
            // A FLAG_SECURE window gets a black block instead of its content.
            if (z) {
                canvas.drawRect(((float) iArr[0]) + ((float) windowViewInfo.getView().getWidth()), ((float) windowViewInfo.getView().getHeight()) + ((float) iArr[1]), (float) iArr[0], (float) iArr[1], PaintCache.getBlackPaint());
            } else {
                // Iterates a copy, so changes to the registered views during drawing do not affect
                // this loop.
                List collectViewRects = collectViewRects(new ArrayList(SessionManager.getViews()), windowViewInfo, canvas);
                boolean z3 = true;
                // z3 means "draw with View.draw". On API 26+ with capture disabled, a PixelCopy of
                // the whole window is tried first and View.draw is only the fallback.
                if (!SessionManager.isCaptureEnabled() && Build.VERSION.SDK_INT >= 26) {
                    z3 = false;
                }
                if (bitmap2 != null) {
                    canvas.drawBitmap(bitmap2, 0.0f, 0.0f, null);
                } else {
                    Drawable background = windowViewInfo.getView().getBackground();
                    if (background != null) {
                        background.draw(canvas);
                    }
                    if (!z3 && Build.VERSION.SDK_INT >= 26) {
                        Window window = (Window) ReflectUtil.getFieldValue("mWindow", windowViewInfo.getView());
                        if (window != null) {
                            try {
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
                                generationId = cachedPixelCopyBitmap.getGenerationId();
                                CountDownLatch countDownLatch = new CountDownLatch(1);
                                PixelCopy.request(window, cachedPixelCopyBitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                                    @Override
                                    public void onPixelCopyFinished(int i) {
                                        countDownLatch.countDown();
                                    }
                                }, new Handler(Looper.getMainLooper()));
                                // Fall back to View.draw when the copy did not arrive in time
                                if (cachedPixelCopyBitmap.getGenerationId() <= generationId) {
                                    countDownLatch.await(50, TimeUnit.MILLISECONDS);
                                    if (cachedPixelCopyBitmap.getGenerationId() == generationId) {
                                        z3 = true;
                                    }
                                }
                                if (!z3) {
                                    canvas.drawBitmap(cachedPixelCopyBitmap, 0.0f, 0.0f, null);
                                }
                                // Cleared after use so the reused bitmap starts transparent for
                                // the next window.
                                cachedPixelCopyBitmap.eraseColor(0);
                            } catch (Exception unused) {
                                z3 = true;
                            }
                        } else {
                            z3 = true;
                        }
                    }
                    // The fallback is still gated: on API 26+ nothing is drawn unless screen
                    // capture is allowed.
                    if (z3 && Build.VERSION.SDK_INT >= 26) {
                        z3 = SessionManager.isScreenCaptureAllowed();
                    }
                    if (z3) {
                        try {
                            windowViewInfo.getView().draw(canvas);
                        } catch (Exception e2) {
                            UserXLog.logErrorTagged("ScreenshotUtils", "View.draw in compat logic error! Msg: " + e2.getMessage());
                        }
                    }
                }
                // Masks are drawn after the content so they cover it.
                WebViewMasker.drawMasks(activity, z2, iArr, canvas);
                Iterator it = collectViewRects.iterator();
                while (it.hasNext()) {
                    canvas.drawRect((Rect) it.next(), PaintCache.getBlackPaint());
                }
                Iterator it2 = pendingRects.iterator();
                while (it2.hasNext()) {
                    canvas.drawRect((Rect) it2.next(), PaintCache.getBlackPaint());
                }
                // Cleared before refilling, so each rect is drawn on at most one extra frame.
                // Rects carry over only while battery tracking is on.
                pendingRects.clear();
                if (SessionManager.isBatteryTracking()) {
                    pendingRects.addAll(collectViewRects);
                }
                if (z3) {
                    MapsService.drawOverlay(windowViewInfo.getView(), canvas);
                }
                MapsService.drawYandexMap(activity, canvas);
                if (Build.VERSION.SDK_INT >= 26) {
                    drawUserSurfaceViews(activity, canvas);
                }
            }
            return true;
        } catch (Throwable th) {
            UserXLog.logErrorDetailed("ScreenshotUtils", "DrawRootsToBitmapError!", th);
            return false;
        }
    }

    private static boolean drawRootsToBitmap(Activity activity, List list, Bitmap bitmap, KeyboardInfo keyboardInfo, boolean z, float f, boolean z2, Bitmap bitmap2) {
        int i = 0;
        boolean z3 = false;
        for (WindowViewInfo windowViewInfo : (List<WindowViewInfo>) list) {
            boolean z4 = false;
            if (z2) {
                Object fieldValue = ReflectUtil.getFieldValue("mWindow", windowViewInfo.getView());
                if (fieldValue == null) {
                    fieldValue = ReflectUtil.getFieldValue("this$0", windowViewInfo.getView());
                }
                // 8192 is FLAG_SECURE. The Window is read from mWindow, or from this$0 when that
                // field is absent.
                if ((fieldValue instanceof Window) && (((Window) fieldValue).getAttributes().flags & 8192) == 8192) {
                    z4 = true;
                }
            }
            // Only the first window gets true for the WebView mask flag.
            z3 |= drawRootToBitmap(activity, windowViewInfo, bitmap, f, z4, bitmap2, i == 0);
            i++;
        }
        drawKeyboard(keyboardInfo, bitmap, f);
        if (z) {
            drawInfoBar(bitmap, f);
        }
        return z3;
    }

    private static KeyboardInfo computeKeyboardInfo(Activity activity, boolean z) {
        if (!z || activity == null) {
            return KeyboardInfo.empty();
        }
        // Computed once as 100 dp using the density of the first activity seen, e.g. 275 px at
        // density 2.75.
        if (keyboardThreshold.get() == 0) {
            keyboardThreshold.set(Math.round(DisplayUtils.dpToPx(activity, 100.0f)));
        }
        View contentView = ActivityService.getContentView(activity);
        if (contentView == null) {
            return KeyboardInfo.empty();
        }
        Rect rect = new Rect();
        contentView.getWindowVisibleDisplayFrame(rect);
        View rootView = contentView.getRootView();
        // Root height minus the visible frame height; above the threshold this is treated as the
        // keyboard. Example: root 2340 and visible 1500 give a keyboard height of 840.
        int height = rootView.getHeight() - rect.height();
        return height > keyboardThreshold.get() ? KeyboardInfo.of(height, rootView.getHeight(), rootView.getWidth()) : KeyboardInfo.empty();
    }

    /**
     * With z3 the drawing is posted to the main looper and this thread waits without a timeout, so
     * a z3 call made from the main thread never returns.
     */
    private static Bitmap takeScreenshot(List list, Activity activity, boolean z, boolean z2, VideoQuality videoQuality, boolean z3, boolean z4) throws InterruptedException {
        if (activity == null && (activity = ActivityService.getCurrentActivity()) == null) {
            return null;
        }
        Bitmap[] bitmapArr = {null};
        WebView webView = WebViewMasker.getWebView(activity);
        if (webView != null) {
            WebViewMasker.hideElements(webView);
        }
        if (z3) {
            CountDownLatch countDownLatch = new CountDownLatch(1);
            final List list2 = list;
            final Activity activity2 = activity;
            final Bitmap[] bitmapArr2 = bitmapArr;
            final VideoQuality videoQuality2 = videoQuality;
            final boolean z5 = z;
            final boolean z6 = z2;
            final boolean z7 = z4;
            final CountDownLatch countDownLatch2 = countDownLatch;

            new Handler(SessionManager.getApplication().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        drawToMainBitmap(list2, activity2, bitmapArr2, videoQuality2, z5, z6, z7);
                    } catch (Throwable e) {
                        UserXLog.logException("ScreenshotUtils", e);
                    }
                    // Reached even after a failure, so the waiting caller is always released.
                    countDownLatch2.countDown();
                }
            });
            countDownLatch.await();
        } else {
            try {
                drawToMainBitmap(list, activity, bitmapArr, videoQuality, z, z2, z4);
            } catch (Throwable e) {
                UserXLog.logException("ScreenshotUtils", e);
            }
        }
        // Null when there is no activity, the size works out to zero, or drawing never set the
        // slot.
        return bitmapArr[0];
    }
}
