/*
 * Watches MediaStore changes and reports an image whose name or path contains "screenshot".
 * lastReported holds the last URI reported, so repeated notifications for that image are dropped.
 */
package app.capture;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

import java.util.Locale;

/**
 * Looks at each new MediaStore image: one whose name or path says "screenshot" is reported once
 * to the listener.
 */
public class ScreenshotObserver extends ContentObserver {

    private final ContentResolver resolver;
    private final ScreenshotWatcher.ScreenshotListener listener;
    private Uri lastReported;

    public ScreenshotObserver(Handler handler, ContentResolver resolver, ScreenshotWatcher.ScreenshotListener listener) {
        super(handler);
        this.resolver = resolver;
        this.listener = listener;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        // Only the most recent report is remembered, so an older image that changes again is
        // checked anew.
        if (uri == null || uri.equals(lastReported)) {
            return;
        }
        String[] columns = {MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA};
        // The cursor is closed by the try-with-resources.
        try (Cursor cursor = resolver.query(uri, columns, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            // Lowercased so "Screenshot_01.png" matches; a null column is joined in as the text
            // "null".
            String text = (cursor.getString(0) + " " + cursor.getString(1)).toLowerCase(Locale.US);
            if (text.contains("screenshot")) {
                lastReported = uri;
                listener.onScreenshotTaken(new TrackingParams(Clock.now(), "SCREENSHOT_TAKEN", null));
            }
        } catch (Exception e) {
            // A failed query is logged and nothing is reported.
            UserXLog.logException("ScreenshotObserver", e);
        }
    }
}
