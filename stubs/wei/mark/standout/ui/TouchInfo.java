/*
 * Stand-in for the touch record of the StandOut floating-window library (package wei.mark.standout).
 * It is not that library: a small rewrite with only the members this project reads.
 */
package wei.mark.standout.ui;

/**
 * Touch state of one window, filled by the window before StandOutWindow.onMove is called.
 * Coordinates are raw screen pixels.
 */
public class TouchInfo {

    /** Raw x and y of the ACTION_DOWN that started the touch. */
    public int firstX, firstY;

    /** Raw x and y of the latest event of the touch. */
    public int lastX, lastY;

    /** True once the touch moved farther than the touch slop from its first point. */
    public boolean moving;
}
