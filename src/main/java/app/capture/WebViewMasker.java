/*
 * Masks sensitive parts of one attached WebView in captured frames. All state is static and
 * shared: attach stores a weak reference and CSS selectors, and hideElements has the main thread
 * inject a script that finds matching elements and reports their bounding boxes through JsBridge,
 * which scales them by screen density into rectsById. drawMasks paints black rectangles over those
 * boxes on the capture canvas and records each drawn box in hiddenRects, so it stays masked for
 * viewTimeoutMs, or while the page is loading, after the script stops reporting it. The bridge
 * also forwards scrolls and key presses.
 */
package app.capture;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

import pro.userx.SdkInitializer;

public abstract class WebViewMasker {

    private static final String logTag = "WebViewMasker";

    /**
     * Set by attach and setExtraSelectors; buildSelector joins both, falling back to a default
     * list.
     */
    private static String[] selectors;
    private static String[] extraSelectors;

    /**
     * Weak, so this class does not keep the WebView alive; getWebView drops it once it has been
     * out of view too long.
     */
    private static WeakReference webViewRef;

    /**
     * Grace period in ms, shared by getWebView's out-of-view timeout and getActiveRects' expiry of
     * drawn masks.
     */
    public static long viewTimeoutMs = 110L;

    /**
     * Replaced on each hideElements call and counted down either by the main-thread runnable or by
     * JsBridge.hideViews once the script answers.
     */
    private static CountDownLatch hideLatch;

    public static final AtomicBoolean maskEnabled = new AtomicBoolean(true);

    /**
     * Zero means the WebView was last seen visible in its own activity; otherwise it holds the
     * time of the first miss in a row.
     */
    private static AtomicLong lastRefreshMs = new AtomicLong(0);

    private static float scaleRatio = 1f;
    private static float currentScale = 0;
    private static int contentHeight = 0;
    private static float initialScale = 0;

    /**
     * Latest boxes from the script, keyed by each box's hashCode, so boxes with equal hashes
     * replace one another; cleared before each injection.
     */
    private static Map rectsById = new ConcurrentHashMap();
    /**
     * Masks already drawn, with their time and the WebView's window position, so a box keeps being
     * masked after the script stops reporting it.
     */
    private static Map hiddenRects = new ConcurrentHashMap();

    /**
     * A URL change clears hiddenRects, so masks from the previous page are not carried over.
     */
    private static String lastUrl = null;

    public static final AtomicBoolean pageLoaded = new AtomicBoolean(false);
    /**
     * Starts true; while true, scroll events are ignored and a touch does not make the recorder
     * skip capture on account of the WebView.
     */
    public static final AtomicBoolean paused = new AtomicBoolean(true);

    public static void reset() {
        webViewRef = null;
        clearRects();
        clearHiddenRects();
    }

    public static WebView getWebView(Activity activity) {
        // A null activity clears the reference at once.
        if (webViewRef != null && webViewRef.get() != null) {
            WebView webView = (WebView) webViewRef.get();

            if (activity == null) {
                webViewRef = null;
                return null;
            }

            // Shown again, the WebView starts a new timeout on its next miss.
            if (webView.getContext() == activity && webView.getVisibility() == View.VISIBLE) {
                lastRefreshMs.set(0);
                return webView;
            }

            // A WebView from another activity, or one not visible, is still returned for
            // viewTimeoutMs from the first such call in a row, then dropped. First miss at
            // 1000 ms: returned up to 1109, cleared at 1110.
            if (lastRefreshMs.get() == 0) {
                lastRefreshMs.set(System.currentTimeMillis());
                return webView;
            }

            long nowMillis = System.currentTimeMillis();

            if (nowMillis - lastRefreshMs.get() < viewTimeoutMs) {
                return webView;
            } else {
                lastRefreshMs.set(0);
                webViewRef = null;
            }
        }
        return null;
    }

    /**
     * Returns entries younger than viewTimeoutMs, or every entry while the page is loading with
     * masking enabled, and deletes the rest. With the default 110 ms and loading finished, a mask
     * drawn at 1000 is kept at 1109 and removed at 1110.
     */
    private static List getActiveRects(WebView webView, long now) {
        ArrayList hiddenRectsToCleanIds = new ArrayList();
        ArrayList result = new ArrayList();

        boolean pageLoading = isPageLoading(webView);
        for (Object key : hiddenRects.keySet()) {
            HiddenRect hiddenRect = (HiddenRect) hiddenRects.get(key);
            if (hiddenRect != null) {
                if (now - hiddenRect.getTimestamp() < viewTimeoutMs
                        || (pageLoading && maskEnabled.get())) {
                    result.add(hiddenRect);
                } else {
                    hiddenRectsToCleanIds.add(key);
                }
            }
        }

        for (Object rect : hiddenRectsToCleanIds) {
            hiddenRects.remove(rect);
        }
        return result;
    }

    public static void drawMasks(Activity activity, boolean forceMask, int[] location, Canvas canvas) {
        WebView webView = getWebView(activity);

        if (webView == null) {
            return;
        }

        Rect visibleRect = new Rect();
        webView.getGlobalVisibleRect(visibleRect);
        long now = System.currentTimeMillis();
        // With forceMask and fresh boxes, every box is drawn at the WebView's current window
        // position and recorded in hiddenRects, and surviving older masks not among them are drawn
        // too. Otherwise only surviving recorded masks are drawn, each at the position stored when
        // it was last recorded.
        if (forceMask && !rectsById.isEmpty()) {
            // Pruned before this call's boxes are added, so fresh entries cannot expire in the
            // same pass.
            List activeRects = getActiveRects(webView, now);
            int[] windowGlobalPos = new int[2];
            webView.getLocationInWindow(windowGlobalPos);

            for (Object rectId : rectsById.keySet()) {
                MaskRect currentRect = (MaskRect) rectsById.get(rectId);
                if (currentRect != null) {
                    hiddenRects.put(currentRect.hashCode(), new HiddenRect(windowGlobalPos, now, currentRect));
                    drawMask(visibleRect, currentRect, location, windowGlobalPos, canvas);
                }
            }
            for (Object activeRect : activeRects) {
                HiddenRect activeHidden = (HiddenRect) activeRect;
                if (!rectsById.containsKey(activeHidden.hashCode())) {
                    drawMask(visibleRect, activeHidden.getRect(), location, windowGlobalPos, canvas);
                }
            }
        } else {
            List activeRects = getActiveRects(webView, now);

            for (Object activeRect : activeRects) {
                HiddenRect hiddenRect = (HiddenRect) activeRect;
                drawMask(visibleRect, hiddenRect.getRect(), location, hiddenRect.getLocation(), canvas);
            }
        }
    }

    private static void drawMask(Rect visibleRect, MaskRect rect, int[] location, int[] windowGlobalPos, Canvas canvas) {
        int[] position = rect.position;
        int width = rect.width;
        int height = rect.height;

        // Rectangles get 15 px padding on each side. X is shifted by the WebView's window x, Y by
        // its window y minus location[1]. Position (100,200), size 50x20, location y 0, window
        // (10, 80) gives (95, 265, 175, 315).
        float offsetTop = -location[1];

        int offsetRectL = position[0] + windowGlobalPos[0] - 15;
        int offsetRectT = (int) (position[1] + offsetTop + windowGlobalPos[1] - 15);
        int offsetRectR = position[0] + width + windowGlobalPos[0] + 15;
        int offsetRectB = (int) (position[1] + height + offsetTop + windowGlobalPos[1] + 15);

        Rect finalMask = new Rect(offsetRectL, offsetRectT, offsetRectR, offsetRectB);

        // Clips the mask to the WebView's visible area on screen; a box wholly outside it draws
        // nothing.
        if (finalMask.setIntersect(visibleRect, finalMask)) {
            canvas.drawRect(finalMask, PaintCache.getBlackPaint());
        }
    }

    /**
     * With JavaScript disabled it logs and returns without storing the WebView or selectors. A
     * null WebView still replaces the reference, so getWebView then returns null.
     */
    public static void attach(WebView webView, String... selectors) {
        if (webView != null) {
            if (webView.getSettings().getJavaScriptEnabled()) {
                webView.addJavascriptInterface(new JsBridge(), "UserX");
            } else {
                UserXLog.logError("USERX:WEBVIEW: Unable to set UserX JavaScript interface. JavaScript should be enabled for this WebView.");
                return;
            }
        }
        webViewRef = new WeakReference(webView);
        WebViewMasker.selectors = selectors;
    }

    public static void setExtraSelectors(String[] inputSelectors) {
        WebViewMasker.extraSelectors = inputSelectors;
    }

    private static void addRect(int left, int top, int width, int height) {
        MaskRect rect = new MaskRect(new int[]{left, top}, 0, width, height);
        rectsById.put(rect.hashCode(), rect);
    }

    /**
     * Must run on the main thread, as WebView calls require; hideElements makes sure of this. A
     * change in content height resets the scale state before scaleRatio is recomputed as the
     * WebView's scale divided by its view-to-content height ratio.
     */
    private static void injectHideScript(final WebView webView) {

        int nowContentHeight = webView.getContentHeight();
        if (contentHeight != nowContentHeight) {
            contentHeight = nowContentHeight;
            scaleRatio = 1;
            currentScale = 0;
        }
        float measuredRatio = 1f * webView.getHeight() / contentHeight;

        float nowScale = webView.getScale();

        scaleRatio = nowScale / measuredRatio;
        currentScale = nowScale;

        // The script hooks the focused element's key presses and the window's scroll once per
        // page, guarded by window flags, and still calls any earlier key handler. It reports each
        // matched element's bounding box as a JSON string; on a script error it reports an empty
        // list so the waiting latch is still released.
        webView.evaluateJavascript("(function() { " +
                "try {" +
                "   if (!window.userxKeyDownListenerInstalled) {" +
                "      var originalCallback = document.activeElement.onkeydown;" +
                "      document.activeElement.onkeydown = function () {" +
                "UserX.onKeyDown(); " +
                "if (originalCallback) {originalCallback();} };" +
                "      window.userxKeyDownListenerInstalled = true;" +
                "   }" +
                "   if (!window.userxScrollCallbackInstalled) {" +
                "      window.onscroll = function(){" +
                "UserX.onDocumentScroll(window.scrollX, window.scrollY)};" +
                "      window.userxScrollCallbackInstalled = true;" +
                "   }" +
                "   var elements = document.querySelectorAll('" + buildSelector() + "');" +
                "   var result = [];" +
                "   for (i = 0; i < elements.length; i++) {" +
                "      var element = elements[i];" +
                "      if (element) {" +
                "         var rect = element.getBoundingClientRect();" +
                "         result.push(\"{'rectLeft':\" + rect.left + \",'rectTop':\" + rect.top + \",'rectWidth':\" + rect.width + \",'rectHeight':\" + rect.height + \"}\");" +
                "      }" +
                "   }" +
                "   UserX.hideViews(result);" +
                "} catch(err){" +
                "   UserX.hideViews([]);" +
                "}" +
                "})()", null);
    }

    /**
     * Blocks the caller for up to 300 ms, so it must not run on the main thread, where the posted
     * runnable could not start until the wait had ended. A timeout is only logged and the call
     * returns.
     */
    public static void hideElements(final WebView webView) {
        try {
            hideLatch = new CountDownLatch(1);

            new Handler(SessionManager.getApplication().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (webView != null) {
                            if (!DisplayUtils.isEqual(webView.getUrl(), lastUrl)) {
                                clearHiddenRects();
                            }
                            lastUrl = webView.getUrl();

                            // Before the page is marked loaded, and again once progress reaches
                            // 100, stored boxes are cleared and the script injected; the runnable
                            // then returns without counting down, leaving the latch to hideViews.
                            // While still loading, old boxes are kept and the latch is released at
                            // once.
                            if (!pageLoaded.get()) {
                                clearRects();
                                injectHideScript(webView);
                                return;
                            } else {
                                int progress = webView.getProgress();
                                if (progress >= 100) {
                                    SessionManager.getInstance().onWebViewLoaded(webView);
                                    clearRects();
                                    injectHideScript(webView);
                                    return;
                                } else {
                                    SessionManager.getInstance().onWebViewLoading(webView);
                                }
                            }
                        }
                        hideLatch.countDown();

                    } catch (Throwable ignored) {
                        hideLatch.countDown();
                    }

                }
            });

            boolean gotHiddenElementsInTime = hideLatch.await(300L, TimeUnit.MILLISECONDS);

            if (!gotHiddenElementsInTime) {
                UserXLog.logError("USERX:WEBVIEW: Unable to get WebView hidden elements. Possible leak of personal data.");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads progress on the WebView's thread and waits at most 50 ms; if that wait runs out,
     * progress is still 0 and the page counts as loading. Any exception yields false.
     */
    public static boolean isPageLoading(final WebView webView) {
        boolean result = false;
        try {
            AtomicInteger webViewProgress = new AtomicInteger(0);

            CountDownLatch countDownLatch = new CountDownLatch(1);

            webView.post(new Runnable() {
                @Override
                public void run() {
                    webViewProgress.set(webView.getProgress());
                    countDownLatch.countDown();
                }
            });

            countDownLatch.await(50, TimeUnit.MILLISECONDS);

            result = webViewProgress.get() != 100;
        } catch (Exception e) {
            UserXLog.logException(logTag, e);
        }

        return result;
    }

    private static void clearHiddenRects() {
        hiddenRects.clear();
    }

    public static void clearRects() {
        rectsById.clear();
    }

    /**
     * Selectors {"#a"} with extraSelectors {".b"} give "#a,.b"; with neither set, the default list
     * is used.
     */
    private static String buildSelector() {
        String result = null;

        if (selectors != null && selectors.length != 0) {
            result = TextUtils.join(",", selectors);
        }

        if (extraSelectors != null && extraSelectors.length != 0) {
            if (result == null) {
                result = TextUtils.join(",", extraSelectors);
            } else {
                result += "," + TextUtils.join(",", extraSelectors);
            }
        }

        if (result == null) {
            result = "input,textarea,button,.userx-mask";
        }

        return result;
    }

    static public boolean isPaused() {
        return paused.get();
    }

    /**
     * Methods marked with JavascriptInterface are called from the page's script on a thread other
     * than the main one.
     */
    public static class JsBridge {
        /**
         * Each entry is parsed as a JSON object and boxes without positive width and height are
         * skipped. The latch is released whether parsing succeeds or fails.
         */
        @JavascriptInterface
        public void hideViews(final String[] rects) {
            try {

                if (rects != null && rects.length != 0) {
                    for (String rect : rects) {
                        JSONObject rectObject = new JSONObject(rect);

                        int width = (int) rectObject.optDouble("rectWidth", 0);
                        int height = (int) rectObject.optDouble("rectHeight", 0);

                        if (width > 0 && height > 0) {
                            addScaledRect(
                                    (int) rectObject.optDouble("rectLeft", 0),
                                    (int) rectObject.optDouble("rectTop", 0), width, height);
                        }
                    }
                }

                hideLatch.countDown();
            } catch (Throwable e) {
                hideLatch.countDown();
                e.printStackTrace();
            }
        }

        /**
         * Converts CSS pixels to device pixels by screen density; currentScale is set to 1, so the
         * stored box is just the density-scaled one: at density 2.5, left 10 becomes 25.
         * initialScale keeps the scaleRatio seen at the first box.
         */
        public void addScaledRect(int left, int top, int width, int height) {
            float density = SdkInitializer.getScreenDensity();

            int scaledLeft = (int) (density * left);
            int scaledTop = (int) (density * top);
            int scaledWidth = (int) (density * width);
            int scaledHeight = (int) (density * height);

            if (initialScale == 0) {
                initialScale = scaleRatio;
            }

            currentScale = 1;

            int finalLeft = (int) (scaledLeft * currentScale);
            int finalTop = (int) (scaledTop * currentScale);
            int finalWidth = (int) (scaledWidth * currentScale);
            int finalHeight = (int) (scaledHeight * currentScale);

            addRect(finalLeft, finalTop, finalWidth, finalHeight);
        }

        @JavascriptInterface
        public void onDocumentScroll(float x, float y) {
            if (paused.get()) {
                return;
            }
            // Each scroll event has the recorder skip its next frame. Events are ignored while
            // paused.
            SessionManager.getInstance().getRecorder().setPendingTimestamp(Clock.now() + 350);
        }

        /**
         * Forwards key presses from the hooked page element to the keyboard text watcher; unlike
         * scrolls, this is not gated by paused.
         */
        @JavascriptInterface
        public void onKeyDown() {
            UserXLog.logDebugTagged(logTag, "onKeyDown in WebView detected!");
            KeyboardTextWatcher.onKeyDown();
        }
    }

}
