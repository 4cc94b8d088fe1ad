/*
 * Stand-in for the window flags of the StandOut floating-window library (package wei.mark.standout).
 * It is not that library: a small rewrite holding only the flags this project uses.
 */
package wei.mark.standout.constants;

/**
 * Bit flags a window returns from StandOutWindow.getFlags(id).
 */
public class StandOutFlags {

    /** The window follows the finger when its body is dragged past the touch slop. */
    public static final int FLAG_BODY_MOVE_ENABLE = 1;

    /** hide keeps the window cached (visibility gone) instead of closing it. */
    public static final int FLAG_WINDOW_HIDE_ENABLE = 1 << 1;

    /** Moves and position edits keep the window inside the screen. */
    public static final int FLAG_WINDOW_EDGE_LIMITS_ENABLE = 1 << 2;

    /** The window never takes key focus (touches only). */
    public static final int FLAG_WINDOW_FOCUSABLE_DISABLE = 1 << 3;

    /** The window takes key focus as soon as it is shown, so BACK reaches it at once. */
    public static final int FLAG_WINDOW_FOCUS_ON_SHOW = 1 << 4;
}
