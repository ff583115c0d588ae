/*
 * A numbered stroke holding an ordered list of timed points and a selection flag; equals and
 * hashCode use strokeId alone, so two strokes with the same id but different points are equal.
 */
package app.capture;

import java.util.ArrayList;
import java.util.List;

public class Stroke {

    private int strokeId;
    private List<TimedPoint> points;

    private boolean selected = false;

    public Stroke(int strokeId) {
        this.strokeId = strokeId;
        points = new ArrayList<TimedPoint>();
    }

    public Stroke(int strokeId, TimedPoint point) {
        this.strokeId = strokeId;
        points = new ArrayList<>();
        points.add(point);
    }

    public void addPoint(int x, int y, long time) {
        points.add(new TimedPoint(x, y, time));
    }

    /**
     * Stores the given list itself, so later changes made to it through the caller's reference
     * show in this stroke.
     */
    public void setPoints(List<TimedPoint> points) {
        this.points = points;
    }

    public List<TimedPoint> getPoints() {
        return points;
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        Stroke stroke = (Stroke) obj;

        if (strokeId != stroke.strokeId) return false;
        return true;
    }

    @Override
    public int hashCode() {
        return strokeId;
    }

    /**
     * Also true when points is null; an empty list gives false.
     */
    public boolean isSinglePoint() {
        return points == null || points.size() == 1;
    }

    /**
     * Needs at least one point; hasPoints tells whether this call can succeed.
     */
    public TimedPoint getFirstPoint() {
        return points.get(0);
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean hasPoints() {
        return points != null && !points.isEmpty();
    }

    public void setVisible(boolean value) {

    }


}
