package pro.userx;

/**
 * REDRAW asks the recorder for a frame; TOUCH carries a finished stroke for SaveTouchesTask.
 */
public enum RedrawType {
    REDRAW,
    TOUCH
}
