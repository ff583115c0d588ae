/*
 * Draws map content into a capture canvas for Google and Yandex map views, reached by reflection
 * and held through WeakReferences in static state shared by all callers. A Google map must first
 * be registered by setGoogleMap, setGoogleMapView or setGoogleMapFragment. drawOverlay then
 * requests GoogleMap.snapshot at most once per snapshotIntervalMs, the proxy callback stores the
 * result in snapshotBitmap, and drawViewTree paints that bitmap at the map's position and redraws
 * the views that follow it. A Yandex view registered by setYandexMapView is copied from its GL
 * surface with PixelCopy into a reused bitmap by captureYandexMap. reset drops both bitmaps but
 * keeps the registrations.
 */
package app.capture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public abstract class MapsService {

    public static boolean enabled = true;
    /**
     * -1 means no container; views are matched by this id only when it differs from -1.
     */
    private static int containerId = -1;
    private static WeakReference googleMapFragmentRef;
    private static WeakReference googleMapViewRef;
    private static WeakReference googleMapRef;
    private static WeakReference yandexMapViewRef;
    private static long snapshotIntervalMs = 1000;
    private static boolean googleMapReady;
    /**
     * Set asynchronously by the snapshot callback and passed back to GoogleMap.snapshot as the
     * bitmap to draw into; null before the first snapshot and after reset.
     */
    private static Bitmap snapshotBitmap;
    private static long lastSnapshotTimeMs = 0;
    /**
     * Created once at class load; it stays null if the callback interface cannot be loaded.
     */
    private static final Object snapshotCallback = createSnapshotCallback();
    private static final AtomicInteger lastCameraStateHash = new AtomicInteger(0);
    private static Bitmap yandexCachedBitmap = null;
    /**
     * Starts at 0, so the first Yandex capture is not throttled.
     */
    private static final AtomicLong yandexLastCopyTimeMs = new AtomicLong(0);
    private static final AtomicLong yandexIntervalMs = new AtomicLong(1000);
    private static final AtomicBoolean yandexCaptureEnabled = new AtomicBoolean(enabled);

    /**
     * Any exception from captureYandexMap, such as createBitmap rejecting a zero-size surface
     * before layout, is logged here instead of reaching the drawing caller.
     */
    public static void drawYandexMap(Activity activity, Canvas canvas)
    {
        try
        {
            captureYandexMap( activity, canvas );
        } catch (Exception e)
        {
            UserXLog.logErrorDetailed("MapsService", "drawYandexMap error!", e);
        }
    }

    /**
     * Keeps the registered Yandex view only while it is attached, belongs to this activity and is
     * VISIBLE. After any failed check the registration and cached bitmap are dropped, so
     * setYandexMapView must be called again before capture resumes.
     */
    public static View findYandexMapView(Activity activity) {
        if ((yandexMapViewRef != null) && (yandexMapViewRef.get() != null)) {
            View yandexMapView = ( View ) yandexMapViewRef.get();
            if ( yandexMapView.isAttachedToWindow() && ( yandexMapView.getContext() == activity ) && ( yandexMapView.getVisibility() == View.VISIBLE ) ) {
                return yandexMapView;
            } else {
                yandexMapViewRef = null;
                yandexCachedBitmap = null;
            }
        }
        return null;
    }

    public static void drawOverlay(View rootView, Canvas canvas) {
        View mapView = getMapView();
        if (googleMapReady && (containerId != -1 || mapView != null)) {
            // A new snapshot is requested only after more than snapshotIntervalMs and only when
            // the map is visibly on screen. With 1000 ms and a last request at 5000, a call at
            // 5800 reuses the old bitmap and one at 6100 requests again. The result arrives later,
            // so this frame draws the previous bitmap.
            if (System.currentTimeMillis() - lastSnapshotTimeMs > snapshotIntervalMs && containsMapView(rootView,mapView)) {
                requestSnapshot();
                lastSnapshotTimeMs = System.currentTimeMillis();
            }
            drawViewTree(rootView, mapView,new AtomicBoolean( false ),canvas);
        }
    }

    /**
     * Walks depth-first in child order. At the map node it paints the snapshot at that node's
     * window coordinates and sets drawMap. Each shown view reached afterwards is drawn whole at
     * its own window position without descending into it, so views after the map in tree order end
     * up above the snapshot. With no snapshot the map node is not matched and nothing is drawn.
     */
    private static void drawViewTree(View view, View mapView,AtomicBoolean drawMap, Canvas canvas) {
        if (((view.getId() == containerId && view.getId() != -1) || view == mapView) && snapshotBitmap != null) {
            int[] vCoord = new int[2];
            view.getLocationInWindow(vCoord);
            canvas.drawBitmap(snapshotBitmap, vCoord[0], vCoord[1], null);
            drawMap.set(true);
            return;
        }

        if (view.isShown()) {

            if (drawMap.get()) {
                int[] vCoord = new int[2];
                view.getLocationInWindow(vCoord);
                canvas.save();
                canvas.translate(vCoord[0], vCoord[1]);
                view.draw(canvas);
                canvas.restore();
            }

            if (view instanceof ViewGroup && !drawMap.get()) {
                ViewGroup viewGroup = (ViewGroup) view;
                for (int i = 0; i < viewGroup.getChildCount(); ++i) {
                    View v = viewGroup.getChildAt(i);
                    drawViewTree(v, mapView,drawMap, canvas);
                }
            }
        }
    }


    /**
     * Container id, map and interval are stored before validation and googleMapReady is cleared,
     * so a rejected call leaves drawing off. The map's class name must equal
     * com.google.android.gms.maps.GoogleMap exactly; view and fragment references from earlier
     * calls remain.
     */
    public static void setGoogleMap(int containerId, Object googleMap, long snapshotIntervalMs) {
        MapsService.containerId = containerId;
        MapsService.googleMapRef = googleMap == null ? null : new WeakReference(googleMap);
        MapsService.snapshotIntervalMs = snapshotIntervalMs;
        MapsService.googleMapReady = false;

        if (containerId <= -1 || MapsService.googleMapRef == null || MapsService.googleMapRef.get() == null) {
            UserXLog.logError("containerId is not valid or googleMap is null");
            return;
        }

        Class googleMapClass = MapsService.googleMapRef.get().getClass();
        if (!googleMapClass.getName().equals("com.google.android.gms.maps.GoogleMap")) {
            UserXLog.logError("googleMap must be of type GoogleMap");
            return;
        }

        MapsService.googleMapReady = true;
    }

    /**
     * Gets the GoogleMap from the MapView's private field map. googleMapRef is replaced even when
     * that field is null, but readiness and the view reference are set only for a non-null map,
     * and containerId is left unchanged.
     */
    public static void setGoogleMapView(Object googleMapView, long snapshotIntervalMs) {
        MapsService.snapshotIntervalMs = snapshotIntervalMs;
        MapsService.googleMapReady = false;

        Class googleMapViewClass = ReflectUtil.findClass("com.google.android.gms.maps.MapView");
        if (googleMapViewClass == null || !googleMapViewClass.isInstance(googleMapView)) {
            UserXLog.logError("googleMapView must be of type MapView");
            return;
        }
        Object googleMap = ReflectUtil.getFieldValue("map", googleMapView); // com.google.android.gms.maps.MapView.map
        MapsService.googleMapRef = new WeakReference(googleMap);
        if (MapsService.googleMapRef.get() == null) {
            return;
        }

        MapsService.googleMapReady = true;
        MapsService.googleMapViewRef = new WeakReference(googleMapView);
    }

    /**
     * Interval, capture flag and view are updated only when the object is a Yandex MapView;
     * otherwise the earlier registration stays.
     */
    public static void setYandexMapView( Object yandexMapView,long yandexSnapshotTimeMs,boolean captureEnabled )
    {
        Class yandexMapViewClass = ReflectUtil.findClass("com.yandex.mapkit.mapview.MapView"); // проверяем, что он виден
        if (  yandexMapViewClass != null && yandexMapViewClass.isInstance(yandexMapView))
        {
            yandexIntervalMs.set(yandexSnapshotTimeMs);
            yandexCaptureEnabled.set(captureEnabled);
            yandexMapViewRef = new WeakReference( yandexMapView );
        } else {
            UserXLog.logError("yandexMapView must be of type MapView");
        }
    }

    /**
     * Needs a non-null SupportMapFragment and a map whose class name is exactly GoogleMap;
     * containerId is not changed.
     */
    public static void setGoogleMapFragment(Object supportMapFragment, Object googleMap, long snapshotIntervalMs) {
        MapsService.snapshotIntervalMs = snapshotIntervalMs;
        MapsService.googleMapRef = googleMap == null ? null : new WeakReference(googleMap);
        MapsService.googleMapReady = false;

        if (supportMapFragment == null || MapsService.googleMapRef == null || MapsService.googleMapRef.get() == null) {
            UserXLog.logError("supportMapFragment is null or googleMap is null");
            return;
        }

        Class googleMapClass = MapsService.googleMapRef.get().getClass();
        Class supportMapFragmentClass = ReflectUtil.findClass("com.google.android.gms.maps.SupportMapFragment");
        if (!googleMapClass.getName().equals("com.google.android.gms.maps.GoogleMap") || supportMapFragmentClass == null || !supportMapFragmentClass.isInstance(supportMapFragment)) {
            UserXLog.logError("googleMap must be of type GoogleMap or supportMapFragment must be of type SupportMapFragment");
            return;
        }

        MapsService.googleMapReady = true;
        MapsService.googleMapFragmentRef = new WeakReference(supportMapFragment);
        // A map view registered earlier would be found first.
        MapsService.googleMapViewRef = null;
    }

    /**
     * Returns the fragment's root view, via reflective isResumed and getView, only while the
     * fragment is resumed. A paused fragment or a reflection failure gives null, so no map is
     * drawn that frame.
     */
    private static View findSupportMapView(Object supportMapFragment) {
        if (supportMapFragment == null) {
            return null;
        }

        View mapView = null;
        try {
            Class supportMapFragmentClass = Class.forName("com.google.android.gms.maps.SupportMapFragment");
            Method isResumedMethod = supportMapFragmentClass.getMethod("isResumed");
            boolean isResumed = (boolean)isResumedMethod.invoke(supportMapFragment);
            if (isResumed) {
                Method getViewMethod = supportMapFragmentClass.getMethod("getView");
                mapView = (View)getViewMethod.invoke(supportMapFragment);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mapView;
    }

    /**
     * True when the map node, matched by container id or identity, is shown and
     * getGlobalVisibleRect reports a visible area; the loop stops at the first subtree that
     * contains it.
     */
    private static boolean containsMapView(View view, View mapView) {
        if ((view.getId() == containerId && view.getId() != -1) || view == mapView) {
            Rect globalVisibleRect = new Rect();
            return view.isShown() && view.getGlobalVisibleRect(globalVisibleRect);
        }

        boolean containsMapView = false;
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; !containsMapView && i < viewGroup.getChildCount(); ++i) {
                View v = viewGroup.getChildAt(i);
                containsMapView = containsMapView(v,mapView);
            }
        }
        return containsMapView;
    }

    /**
     * A registered MapView wins over a fragment, and the fragment's view is looked up again on
     * every call.
     */
    private static View getMapView() {
        if (googleMapViewRef != null) {
            return (View)googleMapViewRef.get();
        } else if (googleMapFragmentRef != null) {
            return findSupportMapView(googleMapFragmentRef.get());
        }

        return null;
    }

     
    /**
     * Refreshes a cached ARGB_8888 bitmap, sized to the GL surface, with PixelCopy at most once
     * per yandexIntervalMs, and draws the cached copy between refreshes.
     */
    public static void captureYandexMap(Activity activity, Canvas canvas) throws InterruptedException {
        // Некоторые API недоступны ниже 24
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.N ) {
            return;
        }

        View yandexMapView = findYandexMapView( activity );
        if ( yandexMapView == null ) {
            return;
        }

        // Read from a private field; PixelCopy below casts it to SurfaceView.
        View platformGLView = ( View ) ReflectUtil.getFieldValue("platformGLView",yandexMapView ); // com.yandex.mapkit.mapview.MapView.platformGLView

        if (platformGLView == null) {
            return;    
        }

        Class platformGLViewClass = ReflectUtil.findClass("com.yandex.runtime.view.PlatformGLSurfaceView"); // проверяем, что он виден
        if ( platformGLViewClass == null || !platformGLViewClass.isInstance(platformGLView))
        {
            return;
        }

        int width = platformGLView.getWidth();
        int height = platformGLView.getHeight();

        // Reuses the cache across frames. A size change first tries reconfigure, which throws when
        // the new size needs more memory than the bitmap holds, and then a new bitmap is made; a
        // 1080x800 cache, for example, cannot be reconfigured to 1080x1920.
        if ( yandexCachedBitmap == null ) {
            yandexCachedBitmap = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
        } else {
            if ( ( yandexCachedBitmap.getWidth() != width ) || ( yandexCachedBitmap.getHeight() != height ) ) {
                try {
                    yandexCachedBitmap.reconfigure( width, height, yandexCachedBitmap.getConfig() );
                } catch ( Exception e ) {
                    yandexCachedBitmap = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
                    UserXLog.logErrorDetailed("MapsService", "yandexMapCahcedBitmap.reconfigure error! Create new bitmap.", e);
                }
            }
        }

        // Inside the interval the cached copy is drawn at the visible rect's top-left without
        // overlapping views. With 1000 ms and a last copy at 5000, a frame at 5400 stops here and
        // one at 6100 goes on.
        if (System.currentTimeMillis() - yandexLastCopyTimeMs.get() < yandexIntervalMs.get() ) {
            Rect globalVisibleRect = new Rect();
            yandexMapView.getGlobalVisibleRect( globalVisibleRect );
            canvas.drawBitmap( yandexCachedBitmap, globalVisibleRect.left, globalVisibleRect.top, null );
            return;
        }

        boolean checkCamera = true;

        // Без принудительного захвата, пока камера движется, рисуем кэшированный снимок
        if ( yandexCaptureEnabled.get() ) {
            checkCamera = false;
        }

        // The copy time is not updated on the changed-camera path, so each following frame checks
        // again, and a copy is made only when the hash matches the previous check. Moving, moving,
        // still, still gives the copy on the fourth frame.
        if ( checkCamera )
        {
            Object map = ReflectUtil.invokeMethod( yandexMapView, "getMap" ); // com.yandex.mapkit.mapview.MapView.getMap()
            if ( map != null ) {
                Object cameraPosition = ReflectUtil.invokeMethod( map, "getCameraPosition" ); // com.yandex.mapkit.map.Map.getCameraPosition()
                if ( cameraPosition != null ) {
                    int currCameraHash = ApiJsonMapper.cameraToJson( cameraPosition ).hashCode();
                    if ( currCameraHash != lastCameraStateHash.get() ) {
                        lastCameraStateHash.set( currCameraHash );
                        Rect globalVisibleRect = new Rect();
                        yandexMapView.getGlobalVisibleRect( globalVisibleRect );
                        canvas.drawBitmap( yandexCachedBitmap, globalVisibleRect.left, globalVisibleRect.top, null );
                        return;
                    }
                }
            }
        }

        AtomicBoolean canDraw = new AtomicBoolean( false );
        // getGenerationId changes when the bitmap's pixels are modified, so comparing it with
        // prevGenId shows whether PixelCopy wrote into the cache; the listener's copyResult is not
        // examined.
        int prevGenId = yandexCachedBitmap.getGenerationId();

        final CountDownLatch doneSignal = new CountDownLatch( 1 );
        PixelCopy.request( ( SurfaceView ) platformGLView, yandexCachedBitmap, new PixelCopy.OnPixelCopyFinishedListener() {
            @Override
            public void onPixelCopyFinished( int copyResult ) {
                canDraw.set( true );
                doneSignal.countDown();
            }
        }, new Handler( Looper.getMainLooper() ) );

        // If the pixels already changed, the copy time is recorded. Otherwise the code waits up to
        // 50 ms for the listener, records the copy time if the pixels changed meanwhile, and skips
        // drawing if they are still unchanged.
        if ( yandexCachedBitmap.getGenerationId() > prevGenId ) {
            yandexLastCopyTimeMs.set( System.currentTimeMillis() );
            canDraw.set( true );
        } else {
            doneSignal.await( 50, TimeUnit.MILLISECONDS ); // ждем асинха
            if ( yandexCachedBitmap.getGenerationId() == prevGenId ) {
                canDraw.set( false );
            } else {
                yandexLastCopyTimeMs.set( System.currentTimeMillis() );
            }
        }

        // Only a fresh copy goes through ScreenshotUtils.drawOverlappingViews with the map view;
        // the earlier cached paths call drawBitmap directly.
        if ( canDraw.get() ) {
            ScreenshotUtils.drawOverlappingViews( yandexMapView, yandexCachedBitmap, canvas );
        }

    }

    /**
     * Builds a dynamic proxy for the reflectively loaded SnapshotReadyCallback interface;
     * onSnapshotReady stores its Bitmap argument in snapshotBitmap, and every invocation is
     * logged.
     */
    private static Object createSnapshotCallback() {
        Object snapshotCallback = null;
        try {
            Class cbClass = ReflectUtil.findClass("com.google.android.gms.maps.GoogleMap$SnapshotReadyCallback");

            snapshotCallback = Proxy.newProxyInstance(cbClass.getClassLoader(), new Class[]{cbClass}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) {
                    Object snapshot = null;
                    try {
                        if (method.getName().equals("onSnapshotReady")) {
                            snapshot = args[0];
                            snapshotBitmap = (Bitmap)snapshot;
                        }
                    } catch (Exception e) {
                        UserXLog.logErrorTagged("MapsService", e.toString() + "<");
                    }
                    UserXLog.logErrorTagged("MapsService",  snapshotBitmap+"int");
                    return snapshot;
                }
            });

        } catch (Throwable ignored) {}
        return snapshotCallback;
    }

    /**
     * Calls GoogleMap.snapshot(callback, bitmap) reflectively, with snapshotBitmap as the bitmap
     * to reuse. The result comes back later through snapshotCallback, and any failure, such as a
     * cleared map reference, is printed and ignored.
     */
    public static void requestSnapshot() {
        try {
            Class cbClass = ReflectUtil.findClass("com.google.android.gms.maps.GoogleMap$SnapshotReadyCallback");
            Class googleMapClass = ReflectUtil.findClass("com.google.android.gms.maps.GoogleMap");
            Method snapshotMethod = googleMapClass.getDeclaredMethod("snapshot", cbClass, Bitmap.class);
            Object googleMap = googleMapRef != null ? googleMapRef.get() : null;
            snapshotMethod.invoke(googleMap, snapshotCallback, snapshotBitmap);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Registrations, intervals and timestamps stay, so the Yandex cache is rebuilt on the next
     * capture and nothing is drawn for a Google map until a new snapshot arrives.
     */
    public static void reset() {
        yandexCachedBitmap = null;
        snapshotBitmap = null;
    }
}
