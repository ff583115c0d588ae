/*
 * Kinds of touch gesture: tap, long tap and swipe.
 */
package app.capture;

public enum GestureType {
    TAP, LONG_TAP, SWIPE
}
