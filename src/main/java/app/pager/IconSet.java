package app.pager;

/**
 * The sprite sheets that stay loaded once a screen has needed them.
 */
public final class IconSet {

    public static ItemFont iconSheet;
    public static ItemFont heroSheet;
    public static ItemFont tileSheet;
    public static ItemFont maskSheet;
}
