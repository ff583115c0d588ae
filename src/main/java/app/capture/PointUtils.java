/*
 * Euclidean distance between two points, truncated to int: (0,0) and (3,4) give 5.
 */
package app.capture;

public abstract class PointUtils {

    public static int distance(TimedPoint point1, TimedPoint point2) {
        int x1 = point1.getX();
        int y1 = point1.getY();
        int x2 = point2.getX();
        int y2 = point2.getY();

        return (int) Math.sqrt((y2 - y1) * (y2 - y1) + (x2 - x1) * (x2 - x1));
    }


}
