/*
 * Turns SVG-style path strings into android.graphics.Path objects and builds fixed icon-mask
 * shapes. parseSegments splits the string into one segment per command letter and uses parseFloats
 * to read each segment's numbers. drawSegments then replays the segments in order through
 * applyCommand, which passes the current point and the last control point from one segment to the
 * next. Elliptical arcs are converted into cubic Bézier pieces by arcToPath and arcToCubics.
 * createShapePath either draws a shape directly or parses a 100x100 outline and resizes it with
 * scalePath.
 */
package com.veltazo.wheellauncher.helpers;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Arrays;

public class PathParser {

    /**
     * One command letter with its already-parsed numeric arguments, possibly holding several
     * repeats of that command back to back.
     */
    static class PathSegment {
        private char type;
        private float[] params;

        private PathSegment(char type, float[] params) {
            this.type = type;
            this.params = params;
        }

        /**
         * The four-element array holds the current x, current y, last control x and last control
         * y, and carries them across segments. Seeding the previous command with 'm' means the
         * first S, s, T or t never reflects a control point.
         */
        public static void drawSegments(PathSegment[] pathData, Path p) {
            float[] current = new float[4];
            char start = 'm';
            for (PathSegment seg : pathData) {
                applyCommand(p, current, start, seg.type, seg.params);
                start = seg.type;
            }
        }

        private static void applyCommand(Path p, float[] current, char previousCommand, char command, float[] params) {
            float x1;
            float y1;
            float cx1;
            float cy1;
            // The first switch only picks the stride, meaning how many numbers one repeat of the
            // command uses. A letter not listed keeps the default stride of 2 and draws nothing.
            int end=2, skipVal=2;
            switch (command) {
                case 'M':
                case 'm':
                case 'L':
                case 'l':
                    end = 2;
                    skipVal = 2;
                    break;
                case 'S':
                case 's':
                case 'Q':
                case 'q':
                    skipVal = 4;
                    break;
                case 'T':
                case 't':
                    skipVal = 2;
                    break;
                case 'H':
                case 'h':
                case 'V':
                case 'v':
                    skipVal = 1;
                    break;
                case 'C':
                case 'c':
                    skipVal = 6;
                    break;
                case 'A':
                case 'a':
                    skipVal = 7;
                    break;
                case 'z':
                case 'Z':
                    // Closing returns before the current point is written back, so the values from
                    // the last drawing command stay in place.
                    p.close();
                    return;
            }
            x1 = current[0];
            y1 = current[1];
            cx1 = current[2];
            cy1 = current[3];
            // Each pass uses one stride of arguments. For example, L with {1,2,3,4} draws
            // lineTo(1,2) and then lineTo(3,4).
            for (int i = 0; i < params.length; i += skipVal) {
                switch (command) {
                    case 'M':
                        x1 = params[i + 0];
                        y1 = params[i + 1];
                        p.moveTo(x1, y1);
                        break;
                    case 'm':
                        // Relative commands add to the tracked point as well as calling the
                        // relative Path method, so that later absolute reflections still see
                        // absolute coordinates.
                        x1 += params[i + 0];
                        y1 += params[i + 1];
                        p.rMoveTo(params[i + 0], params[i + 1]);
                        break;
                    case 'L':
                        x1 = params[i + 0];
                        y1 = params[i + 1];
                        p.lineTo(x1, y1);
                        break;
                    case 'l':
                        x1 += params[i + 0];
                        y1 += params[i + 1];
                        p.rLineTo(params[i + 0], params[i + 1]);
                        break;
                    case 'H':
                        x1 = params[i + 0];
                        p.lineTo(x1, y1);
                        break;
                    case 'h':
                        x1 += params[i + 0];
                        p.rLineTo(params[i + 0], 0);
                        break;
                    case 'V':
                        y1 = params[i + 0];
                        p.lineTo(x1, y1);
                        break;
                    case 'v':
                        y1 += params[i + 0];
                        p.rLineTo(0, params[i + 0]);
                        break;
                    case 'z':
                    case 'Z':
                        p.close();
                        break;
                    case 'Q':
                        cx1 = params[i + 0];
                        cy1 = params[i + 1];
                        x1 = params[i + 2];
                        y1 = params[i + 3];
                        p.quadTo(params[i + 0], params[i + 1], params[i + 2], params[i + 3]);
                        break;
                    case 'q':
                        cx1 = x1 + params[i + 0];
                        cy1 = y1 + params[i + 1];
                        x1 += params[i + 2];
                        y1 += params[i + 3];
                        p.rQuadTo(params[i + 0], params[i + 1], params[i + 2], params[i + 3]);
                        break;
                    case 'T':
                        if (previousCommand == 'q' || previousCommand == 't' ||
                                previousCommand == 'Q' || previousCommand == 'T') {
                            // After a quadratic, the new control point is the old control point
                            // mirrored through the current point; this result is also kept as the
                            // control point for the next command.
                            x1 = 2 * x1 - cx1;
                            y1 = 2 * y1 - cy1;
                        }
                        cx1 = x1;
                        cy1 = y1;
                        p.quadTo(x1, y1, params[i + 0], params[i + 1]);
                        x1 = params[i + 0];
                        y1 = params[i + 1];
                        break;
                    case 't':
                        if (previousCommand == 'q' || previousCommand == 't' ||
                                previousCommand == 'Q' || previousCommand == 'T') {
                            // The mirrored control point is expressed relative to the current
                            // point. With the current point at (10,10) and the last control point
                            // at (8,6), the offset is (2,4). Without a preceding quadratic the
                            // offset is zero, so the control point is the current point.
                            cx1 = x1 - cx1;
                            cy1 = y1 - cy1;
                        } else {
                            cx1 = 0;
                            cy1 = 0;
                        }
                        p.rQuadTo(cx1, cy1, params[i + 0], params[i + 1]);
                        cx1 += x1;
                        cy1 += y1;
                        x1 += params[i + 0];
                        y1 += params[i + 1];
                        break;
                    case 'S':
                        if (previousCommand == 'c' || previousCommand == 's' ||
                                previousCommand == 'C' || previousCommand == 'S') {
                            // Only a preceding cubic allows reflection. Otherwise the first
                            // control point is the current point, which x1 and y1 still hold.
                            x1 = 2 * x1 - cx1;
                            y1 = 2 * y1 - cy1;
                        }
                        p.cubicTo(x1, y1,
                                params[i + 0], params[i + 1],
                                params[i + 2], params[i + 3]);
                        cx1 = params[i + 0];
                        cy1 = params[i + 1];
                        x1 = params[i + 2];
                        y1 = params[i + 3];
                        break;
                    case 's':
                        if (previousCommand == 'c' || previousCommand == 's' ||
                                previousCommand == 'C' || previousCommand == 'S') {
                            // The offset is calculated as in t. After the curve, the stored
                            // control point is the absolute second control point, which the next s
                            // or S needs.
                            cx1 = x1 - cx1;
                            cy1 = y1 - cy1;
                        } else {
                            cx1 = 0;
                            cy1 = 0;
                        }
                        p.rCubicTo(cx1, cy1,
                                params[i + 0], params[i + 1],
                                params[i + 2], params[i + 3]);
                        cx1 = x1 + params[i + 0];
                        cy1 = y1 + params[i + 1];
                        x1 += params[i + 2];
                        y1 += params[i + 3];
                        break;
                    case 'C':
                        p.cubicTo(params[i + 0], params[i + 1],
                                params[i + 2], params[i + 3],
                                params[i + 4], params[i + 5]);
                        cx1 = params[i + 2];
                        cy1 = params[i + 3];
                        x1 = params[i + 4];
                        y1 = params[i + 5];
                        break;
                    case 'c':
                        p.rCubicTo(params[i + 0], params[i + 1],
                                params[i + 2], params[i + 3],
                                params[i + 4], params[i + 5]);
                        cx1 = x1 + params[i + 2];
                        cy1 = y1 + params[i + 3];
                        x1 += params[i + 4];
                        y1 += params[i + 5];

                        break;
                    case 'A':
                        // Arc arguments are rx, ry, x-axis rotation in degrees, large-arc flag,
                        // sweep flag, end x and end y; any nonzero flag value counts as true.
                        // Setting the control point to the end point keeps a later smooth curve
                        // from reflecting through the arc.
                        end = 5;
                        arcToPath(p, x1, y1, params[i + end + 0], params[i + end + 1],
                                params[i + 0], params[i + 1], params[i + 2],
                                params[i + 3] != 0, params[i + 4] != 0);
                        x1 = params[i + 5];
                        y1 = params[i + 6];
                        cx1 = x1;
                        cy1 = y1;
                        break;
                    case 'a':
                        end = 5;
                        arcToPath(p, x1, y1, params[i + end + 0] + x1, params[i + end + 1] + y1,
                                params[i + 0], params[i + 1], params[i + 2],
                                params[i + 3] != 0, params[i + 4] != 0);
                        x1 += params[i + end];
                        y1 += params[i + end + 1];
                        cx1 = x1;
                        cy1 = y1;
                        break;
                }
                // This is updated after each repeat, so the second repeat in one segment reflects
                // against the first.
                previousCommand = command;
            }
            // The final point and control point are written back into the shared array for the
            // next segment to use.
            current[0] = x1;
            current[1] = y1;
            current[2] = cx1;
            current[3] = cy1;
        }


        // Converts an elliptical arc from (x0, y0) to (x1, y1) into cubic curves.
        private static void arcToPath(Path p,
                                      float x0, float y0, float x1, float y1,
                                      float a, float b, float theta,
                                      boolean isMoreThanHalf, boolean isPositiveArc) {
            // Rotates both endpoints by minus theta and divides by the radii, so the ellipse
            // becomes a unit circle. dx and dy form the chord, and xm and ym are its midpoint.
            double thetaD = Math.toRadians(theta),
                    cosTheta = Math.cos(thetaD), sinTheta = Math.sin(thetaD),
                    x0p = (x0 * cosTheta + y0 * sinTheta) / a, y0p = (-x0 * sinTheta + y0 * cosTheta) / b,
                    x1p = (x1 * cosTheta + y1 * sinTheta) / a, y1p = (-x1 * sinTheta + y1 * cosTheta) / b,
                    dx = x0p - x1p, dy = y0p - y1p, xm = (x0p + x1p) / 2, ym = (y0p + y1p) / 2;
            double dsq = dx * dx + dy * dy;
            // Identical endpoints define no arc, so nothing is drawn.
            if (dsq == 0.0) {
                return;
            }
            // On a unit circle, the center lies sqrt(1 - dsq/4) from the chord's midpoint, which
            // equals s times the chord length. A negative value means the chord is longer than the
            // diameter of 2.
            double disc = 1.0 / dsq - 0.25;
            if (disc < 0.0) {
                // Radii too small for the endpoints: scale them up and retry
                float adjust = (float) (Math.sqrt(dsq) / 1.99999);
                // With dsq = 9, so a chord of 3, adjust is about 1.500008. The radii grow by that
                // factor, and the rescaled chord is just under 2.
                arcToPath(p, x0, y0, x1, y1, a * adjust,
                        b * adjust, theta, isMoreThanHalf, isPositiveArc);
                return;
            }
            double s = Math.sqrt(disc);
            double sdx = s * dx;
            double sdy = s * dy;
            double cx, cy;
            // Stepping from the midpoint perpendicular to the chord gives one of two candidate
            // centers. The pair of flags decides the side: equal flags use one side, unequal flags
            // the other.
            if (isMoreThanHalf == isPositiveArc) {
                cx = xm - sdy;
                cy = ym + sdx;
            } else {
                cx = xm + sdy;
                cy = ym - sdx;
            }

            double eta0 = Math.atan2((y0p - cy), (x0p - cx));

            double eta1 = Math.atan2((y1p - cy), (x1p - cx));

            double sweep = (eta1 - eta0);
            // The sweep's sign must match the arc direction. For example, with eta0 = 0, eta1 =
            // π/2 and a negative arc, the sweep of π/2 becomes π/2 − 2π = −3π/2.
            if (isPositiveArc != (sweep >= 0)) {
                if (sweep > 0) {
                    sweep -= 2 * Math.PI;
                } else {
                    sweep += 2 * Math.PI;
                }
            }

            // The center is scaled back by the radii and rotated by theta into path coordinates.
            // The start point passed on is the original untransformed (x0, y0).
            cx *= a;
            cy *= b;
            double tcx = cx;
            cx = cx * cosTheta - cy * sinTheta;
            cy = tcx * sinTheta + cy * cosTheta;

            arcToCubics(p, cx, cy, a, b, x0, y0, thetaD, eta0, sweep);
        }

        private static void arcToCubics(Path p,
                                        double cx, double cy, double a, double b, double e1x, double e1y,
                                        double theta, double start, double sweep) {
            // Each cubic covers at most π/4. A sweep of −3π/2 gives 6 segments of −π/4 each, and a
            // zero sweep gives no segments and draws nothing.
            int numSegments = (int) Math.ceil(Math.abs(sweep * 4 / Math.PI));

            double eta0 = start;
            double cosTheta = Math.cos(theta);
            double sinTheta = Math.sin(theta);
            double coseta0 = Math.cos(eta0);
            double sineta0 = Math.sin(eta0);

            // Derivative of the ellipse at the start point of the current segment
            double ep1x = -a * cosTheta * sineta0 - b * sinTheta * coseta0;
            double ep1y = -a * sinTheta * sineta0 + b * cosTheta * coseta0;

            double anglePerSegment = sweep / numSegments;
            for (int i = 0; i < numSegments; i++) {
                double eta1 = eta0 + anglePerSegment;

                double sineta1 = Math.sin(eta1);
                double coseta1 = Math.cos(eta1);

                double e2x = cx + a * cosTheta * coseta1 - b * sinTheta * sineta1;
                double e2y = cy + a * sinTheta * coseta1 + b * cosTheta * sineta1;
                double ep2x = -a * cosTheta * sineta1 - b * sinTheta * coseta1;
                double ep2y = -a * sinTheta * sineta1 + b * cosTheta * coseta1;

                double tanTmp = Math.tan((eta1 - eta0) / 2.0);
                // alpha scales the tangent derivatives at both ends of the segment to place the
                // two inner control points, which keeps the cubic close to the elliptical arc.
                double alpha = Math.sin(eta1-eta0) * (Math.sqrt(4.0 + 3.0 * tanTmp * tanTmp) - 1) / 3.0;
                double q1x = e1x + alpha * ep1x;
                double q1y = e1y + alpha * ep1y;
                double q2x = e2x - alpha * ep2x;
                double q2y = e2y - alpha * ep2y;

                p.cubicTo((float)q1x, (float)q1y,
                        (float)q2x, (float)q2y,
                        (float)e2x, (float)e2y);
                // The end point and its derivative become the start of the next segment, so
                // consecutive cubics join smoothly.
                eta0 = eta1;
                e1x = e2x;
                e1y = e2y;
                ep1x = ep2x;
                ep1y = ep2y;
            }
        }

    }

    private static void addSegment(ArrayList<PathSegment> list, char type, float[] params) {
        PathSegment seg = new PathSegment(type, params);
        list.add(seg);
    }

    /**
     * Splits the string at each letter. The search starts at index 1 so that the first command
     * letter begins the first segment. For "M 50,0 C 10,0 ..." the first slice is "M 50,0 ", which
     * parses to [50, 0], and the next search starts just after the C.
     */
    public static PathSegment[] parseSegments(String pathData) {

        ArrayList<PathSegment> list = new ArrayList<PathSegment>();
        int start = 1;
        int tmpEndPosLocal = 0;
        int n = pathData.length(), i = start;
        for (i = start; i < n; ) {
            i = findCommandEnd(pathData, i);
            String str = pathData.substring(tmpEndPosLocal, i);
            float[] params = parseFloats(str);
            char c = str.charAt(0);
            addSegment(list, c, params);
            tmpEndPosLocal = i;
            i = i + 1;
        }
        // A final letter with nothing after it, such as a closing Z, ends the loop without being
        // sliced, so it is added here with no arguments. If numbers follow the last letter, the
        // loop ends with tmpEndPosLocal equal to n, and nothing more is added.
        if ((i - tmpEndPosLocal) == 1 && tmpEndPosLocal < n) {
            addSegment(list, pathData.charAt(tmpEndPosLocal), new float[0]);
        }
        return list.toArray(new PathSegment[list.size()]);
    }


    /**
     * parseSegments returns an array, possibly empty, so an empty string produces an empty Path.
     */
    public static Path createPath(String pathData) {
        Path p = new Path();
        PathSegment[] segments = parseSegments(pathData);
        if (segments != null) {
            PathSegment.drawSegments(segments, p);
            return p;
        } else {
            return null;
        }
    }

    /**
     * Returns whichever of the next space or comma comes first from start, or −1 if neither
     * remains.
     */
    private static int findSeparator(String s, int start) {
        int spaceIndex = s.indexOf(' ', start);
        int commaIndex = s.indexOf(',', start);
        if (spaceIndex == -1) {
            return commaIndex;
        } else if (commaIndex == -1) {
            return spaceIndex;
        } else {
            return (commaIndex <= spaceIndex) ? commaIndex : spaceIndex;
        }
    }

    private static float[] parseFloats(String s) {
        // Close commands carry no numbers, so their text is not parsed.
        if ((s.charAt(0) == 'z') | (s.charAt(0) == 'Z')) {
            return new float[0];
        }
        try {
            // Each number needs at least one character, so the string length is an upper bound on
            // the count. The array is trimmed to p entries on return.
            float[] results = new float[s.length()];
            int start = 1;
            int end = findSeparator(s, start);
            int p = 0;
            while (end >= 0) {
                // Back-to-back separators, as in ", ", produce empty slices, which are skipped.
                if (start < end) {
                    String str = s.substring(start, end);
                    results[p++] = Float.parseFloat(str);
                }
                start = end + 1;
                end = findSeparator(s, start);
            }
            if (start < s.length()) {
                String str = s.substring(start, s.length());
                results[p++] = Float.parseFloat(str);
            }
            return Arrays.copyOf(results, p);
        } catch (NumberFormatException e) {
            // A malformed number propagates to the caller as a NumberFormatException.
            throw e;
        }
    }

    private static int findCommandEnd(String s, int start) {
        int end = start;
        while (end < s.length()) {
            char c = s.charAt(end);
            // The product of (c − 'A') and (c − 'Z') is zero or negative only when c is an
            // uppercase letter. For 'C' it is 2 × (−23) = −46. The same check on 'a' and 'z'
            // catches lowercase letters, and the method returns s.length() when no letter follows.
            if ((c - 'A') * (c - 'Z') <= 0 ||
                    (c - 'a') * (c - 'z') <= 0) {
                break;
            }
            end = end + 1;
        }
        return end;
    }

    /**
     * radius is used as the full side length of a radius by radius box, and the circle has
     * diameter radius. Returns null when context is null, and an empty Path for an unknown shape
     * name.
     */
    public static Path createShapePath(int radius, String shape, Context context) {
        if (context == null) return null;

        Path path = new Path();
        switch (shape) {
            case "circle":
                path.addCircle(radius / 2f, radius / 2f, radius / 2f, Path.Direction.CW);
                break;
            case "rounded":
                RectF rect = new RectF(0, 0, radius, radius);
                path.addRoundRect(rect, radius / 8f, radius / 8f, Path.Direction.CW);
                break;
            case "square":
                path.addRect(new RectF(0, 0, radius, radius), Path.Direction.CW);
                break;
            case "squircle":
                // The squircle outline is drawn in a 100 by 100 box from four cubic curves, then
                // scaled to the requested size.
                path = createPath("M 50,0 C 10,0 0,10 0,50 C 0,90 10,100 50,100 C 90,100 100,90 100,50 C 100,10 90,0 50,0 Z");
                path = scalePath(path, new Rect(0, 0, 100, 100), radius, radius);
                break;
        }
        return path;
    }

    /**
     * The scale factors are the destination size over the source bounds' width and height. The
     * bounds' left and top are not translated away, and a zero width or height gives an infinite
     * scale factor.
     */
    public static Path scalePath(Path src, Rect srcBounds, int dstWidth, int dstHeight) {
        Rect dstBounds = new Rect(0, 0, dstWidth, dstHeight);

        int srcWidth = srcBounds.right - srcBounds.left;
        int srcHeight = srcBounds.bottom - srcBounds.top;

        Matrix m = new Matrix();
        m.postScale((dstBounds.right - dstBounds.left) / (float) srcWidth,
                (dstBounds.bottom - dstBounds.top) / (float) srcHeight);

        Path dstPath = new Path();
        src.transform(m, dstPath);

        return dstPath;
    }
}
