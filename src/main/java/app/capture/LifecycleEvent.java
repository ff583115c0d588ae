/*
 * Two lifecycle events, resume and pause, as enum constants.
 */
package app.capture;

public enum LifecycleEvent {
    RESUME,
    PAUSE
}
