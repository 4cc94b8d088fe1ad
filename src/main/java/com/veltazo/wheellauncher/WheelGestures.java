package com.veltazo.wheellauncher;

import android.content.Context;

import com.veltazo.wheellauncher.data.WheelData;

import java.util.ArrayList;
import java.util.List;

/**
 * Recognises the gesture drawn from the trigger handle. The path is fed as offsets from the
 * touch-down point; it is cut into strokes that go up, down, out (away from the edge the handle
 * sticks to) or in (towards that edge). A stroke counts once it is at least sensitivity pixels
 * long. Codes: 0 none, 1 up, 2 up-down, 3 up-out, 4 down, 5 down-up, 6 down-out, 7 out, 8 out-up,
 * 9 out-down, 10 pushed into the edge by the hold distance.
 */
public class WheelGestures {

    private static final int UP = 1;
    private static final int DOWN = 2;
    private static final int OUT = 3;
    private static final int IN = 4;

    /**
     * Minimum stroke length in pixels (gesture_threshold).
     */
    public static int sensitivity = 40;

    private static final List<int[]> points = new ArrayList<>();

    public static void reset() {
        points.clear();
    }

    public static void addPoint(int dx, int dy) {
        points.add(new int[]{dx, dy});
    }

    /**
     * holdThreshold is how far the finger must push towards the edge, in pixels, for code 10.
     */
    public static int getGestureCode(Context context, int holdThreshold) {
        // On the left edge "out" is to the right; on the right edge it is to the left.
        int outSign = WheelData.getInstance(context).stickSide == WheelData.getInstance(context).STICK_LEFT ? 1 : -1;

        List<Integer> strokes = new ArrayList<>();
        int anchorX = 0;
        int anchorY = 0;
        int maxIn = 0;
        for (int[] point : points) {
            maxIn = Math.max(maxIn, -point[0] * outSign);
            int dx = point[0] - anchorX;
            int dy = point[1] - anchorY;
            if (Math.max(Math.abs(dx), Math.abs(dy)) < sensitivity) {
                continue;
            }
            int direction;
            if (Math.abs(dy) >= Math.abs(dx)) {
                direction = dy < 0 ? UP : DOWN;
            } else {
                direction = dx * outSign > 0 ? OUT : IN;
            }
            if (strokes.isEmpty() || strokes.get(strokes.size() - 1) != direction) {
                strokes.add(direction);
            }
            anchorX = point[0];
            anchorY = point[1];
        }

        if (strokes.isEmpty()) {
            return 0;
        }
        int first = strokes.get(0);
        if (first == IN) {
            return maxIn >= holdThreshold ? 10 : 0;
        }
        int second = strokes.size() > 1 ? strokes.get(1) : 0;
        switch (first) {
            case UP:
                return second == 0 ? 1 : second == DOWN ? 2 : second == OUT ? 3 : 0;
            case DOWN:
                return second == 0 ? 4 : second == UP ? 5 : second == OUT ? 6 : 0;
            case OUT:
                return second == 0 ? 7 : second == UP ? 8 : second == DOWN ? 9 : 0;
            default:
                return 0;
        }
    }
}
