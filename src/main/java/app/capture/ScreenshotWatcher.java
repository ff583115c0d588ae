package app.capture;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;

/**
 * Observes MediaStore external images, including descendant URIs, and receives changes on its own
 * handler thread. That thread is started in the constructor and quit by unregister.
 */
public class ScreenshotWatcher {

    private final ContentObserver observer;
    private final ContentResolver resolver;
    private final HandlerThread thread;

    public ScreenshotWatcher(ContentResolver resolver, ScreenshotListener listener) {
        thread = new HandlerThread("ScreenshotWatch");
        thread.start();
        this.resolver = resolver;
        this.observer = new ScreenshotObserver(new Handler(thread.getLooper()), this.resolver, listener);
    }

    public void register() {
        resolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
    }

    public void unregister() {
        resolver.unregisterContentObserver(observer);
        thread.quit();
    }

    public interface ScreenshotListener {
        void onScreenshotTaken(TrackingParams params);
    }

}
