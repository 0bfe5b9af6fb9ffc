package app.pager;

/**
 * Holds the one game canvas, which the game and panel loops repaint.
 */
public final class Display {

    public static Object canvas;
}
