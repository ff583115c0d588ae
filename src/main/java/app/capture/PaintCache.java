/*
 * Creates four static Paint objects on the first call to each getter and then keeps returning the
 * same instance. All callers share these objects, so a change one caller makes to a Paint is seen
 * by the others.
 */
package app.capture;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

public abstract class PaintCache {

    private static Paint blackPaint;
    private static Paint blackFillPaint;
    private static Paint textPaint;
    private static Paint clearPaint;

    public static Paint getBlackPaint() {
        if (blackPaint == null) {
            blackPaint = new Paint();
            blackPaint.setStyle(Paint.Style.FILL);
            blackPaint.setColor(Color.BLACK);
        }
        return blackPaint;
    }

    public static Paint getBlackFillPaint() {
        if (blackFillPaint == null) {
            blackFillPaint = new Paint();
            blackFillPaint.setStyle(Paint.Style.FILL);
            blackFillPaint.setColor(Color.BLACK);
        }
        return blackFillPaint;
    }

    public static Paint getTextPaint() {
        if (textPaint == null) {
            textPaint = new Paint();
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(Color.WHITE);
            // Text size is in pixels, so it stays 50 px whatever the screen density.
            textPaint.setTextSize(50);
        }
        return textPaint;
    }

    public static Paint getClearPaint() {
        if (clearPaint == null) {
            clearPaint = new Paint();
            clearPaint.setStyle(Paint.Style.FILL);
            // CLEAR mode makes anything drawn with this paint erase the covered pixels to
            // transparent.
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }
        return clearPaint;
    }

}
