package app.capture;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Watches the text fields while the keyboard is up; each typed key, here or in a WebView, skips
 * the next frame, as the keyboard's own drawing is not captured.
 */
public class KeyboardTextWatcher implements TextWatcher {

    public static void onKeyDown() {
        SessionManager.getInstance().getRecorder().setPendingTimestamp(Clock.now());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        onKeyDown();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
