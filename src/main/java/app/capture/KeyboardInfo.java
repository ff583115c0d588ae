/*
 * An immutable keyboard snapshot built only through empty() or of(); of() always sets shown, so
 * shown alone tells the two apart.
 */
package app.capture;

/**
 * The soft keyboard's height and the root's size, in pixels; empty() means no keyboard is up.
 */
public class KeyboardInfo {

    private final boolean shown;
    private final int keyboardHeight;
    private final int screenHeight;
    private final int width;

    private KeyboardInfo(boolean shown, int keyboardHeight, int screenHeight, int width) {
        this.shown = shown;
        this.keyboardHeight = keyboardHeight;
        this.screenHeight = screenHeight;
        this.width = width;
    }

    public static KeyboardInfo empty() {
        // All sizes are zero, so a caller must check isShown before using them.
        return new KeyboardInfo(false, 0, 0, 0);
    }

    public static KeyboardInfo of(int keyboardHeight, int screenHeight, int width) {
        // The sizes are stored unchecked.
        return new KeyboardInfo(true, keyboardHeight, screenHeight, width);
    }

    public boolean isShown() {
        return shown;
    }

    public int getKeyboardHeight() {
        return keyboardHeight;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public int getWidth() {
        return width;
    }
}
