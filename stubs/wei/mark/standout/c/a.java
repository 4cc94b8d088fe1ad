/*
 * Stand-in for the window flags of the StandOut floating-window library (package wei.mark.standout).
 * It is not that library: a small rewrite holding only the flags this project uses, under the
 * member letters its code calls.
 */
package wei.mark.standout.c;

/**
 * Bit flags a window returns from StandOutWindow.q(id).
 */
public class a {

    /** The window follows the finger when its body is dragged past the touch slop. */
    public static final int g = 1;

    /** hide keeps the window cached (visibility 0) instead of closing it. */
    public static final int h = 1 << 1;

    /** Moves and position edits keep the window inside the screen. */
    public static final int k = 1 << 2;

    /** The window never takes key focus (touches only). */
    public static final int n = 1 << 3;

    /** The window takes key focus as soon as it is shown, so BACK reaches it at once. */
    public static final int o = 1 << 4;
}
