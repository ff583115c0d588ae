/*
 * A mask rectangle's position, kind and size; both hashing and equality reduce to one hash over
 * all four.
 */
package app.capture;

import java.util.Arrays;

/**
 * A rectangle to hide, in device pixels; equal rectangles have equal hash codes.
 */
public class MaskRect {

    public final int[] position;
    public final int width;
    public final int height;
    private final int type;

    public MaskRect(int[] position, int type, int width, int height) {
        this.position = position;
        this.type = type;
        this.width = width;
        this.height = height;
    }

    @Override
    public int hashCode() {
        // For example, position {0, 0}, type 1, width 10 and height 20 give 28630442.
        return 31 * (31 * (31 * Arrays.hashCode(position) + type) + width) + height;
    }

    @Override
    public boolean equals(Object obj) {
        // Two rectangles are equal when their hash codes match.
        return obj instanceof MaskRect && obj.hashCode() == hashCode();
    }
}
