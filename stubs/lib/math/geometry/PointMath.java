// Stand-in for the small geometry helper library lib.math.geometry (not served by any registry): only the member the wheel calls.
package lib.math.geometry;

/**
 * Plane geometry helpers.
 */
public class PointMath {

    public static double distance(int x1, int y1, int x2, int y2) {
        return Math.hypot(x2 - x1, y2 - y1);
    }
}
