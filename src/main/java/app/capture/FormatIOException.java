/*
 * An IOException whose message may be formatted from a screen name, width and height in the
 * default locale.
 */
package app.capture;

import java.io.IOException;
import java.util.Locale;

public class FormatIOException extends IOException {
    FormatIOException(String detailMessage) {
        super(detailMessage);
    }

    FormatIOException(String baseMessage, String screen, float screenWidth, float screenHeight) {
        super(String.format(Locale.getDefault(), baseMessage, screen, screenWidth, screenHeight));
    }
}
