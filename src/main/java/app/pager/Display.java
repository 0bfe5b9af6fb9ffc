package app.pager;

import javax.microedition.lcdui.Canvas;

/**
 * Holds the one game canvas, which the game and panel loops repaint.
 */
public final class Display {

    public static Canvas canvas;
}
