package pro.userx;

/**
 * A view's rectangle on screen, in pixels. The empty form is all zeros.
 */
public class Bounds {

    private final int left;
    private final int top;
    private final int right;
    private final int bottom;

    public Bounds() {
        this(0, 0, 0, 0);
    }

    public Bounds(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public String toString() {
        return "Bounds{" + left + ", " + top + ", " + right + ", " + bottom + '}';
    }
}
