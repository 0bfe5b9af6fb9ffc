package app.pager;

/**
 * The game clock, stepped 50 ms at a time by the game and panel loops.
 */
public final class Ticker {

    public static long time = 0L;

    public static void tick() {
        time += 50;
    }

    // Asks the canvas to draw the current frame
    public static void flush() {
        Display.canvas.repaint();
    }
}
