/**
 * Geometry of the world view on the 240 x 320 screen, set by GameCanvas.unloadLevel: the view sits
 * below a top bar of viewTop pixels and above the HUD strip. centerX and centerY are the view's
 * centre relative to its own corner. cellWidth and cellHeight size the cells of the sprite grid.
 */
public final class Viewport {
    public static int viewTop = 14;
    public static int originX;
    public static int viewWidth = 240;
    public static int viewHeight = 284;
    public static int centerX = 120;
    public static int centerY = 142;
    public static final int cellWidth = 64;
    public static final int cellHeight = 64;
}
