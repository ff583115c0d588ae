/*
 * Point with x, y and a tick time, written by toJson as an object with those three keys.
 */
package app.capture;

import org.json.JSONException;
import org.json.JSONObject;

public class TimedPoint {
    private int x;
    private int y;
    private long tick;


    public TimedPoint(int x, int y, long tick) {
        this.x = x;
        this.y = y;
        this.tick = tick;
    }

    /**
     * tick stays 0 until setTick is called, and toJson then writes 0.
     */
    public TimedPoint( int x, int y ) {
        this.x = x;
        this.y = y;
    }

    public long getTick() {
        return tick;
    }

    public void setTick(long tick) {
        this.tick = tick;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put( "x", x );
        json.put( "y", y );
        json.put( "tick", tick );

        return json;
    }
}
