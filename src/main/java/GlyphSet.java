import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A set of frames stored as palette indexes, with several palettes: the fonts, the loading
 * animation, the image-pack entries and the tile banks. Stream layout, big-endian:
 * u16 frame count, u8 palette count, u8 colours per palette, then every palette's colours as
 * s32 ARGB (alpha 0 is transparent), then per frame u8 width, u8 height and width * height
 * colour indexes. The layout marks its own end, so two sets can follow each other in a stream.
 * <p>
 * Each frame is turned into an Image for the current palette when first drawn. The images are
 * cached per set, and the sets are grouped in pools (0 sprites and images, 1 tiles, 2 fonts): a
 * pool holds at most its capacity of images and flushPool drops every image of a pool.
 */
public class GlyphSet {
    private static final Vector[] pools = {new Vector(), new Vector(), new Vector()};
    private static final int[] capacity = {90, 100, 60};
    private static final int[] cachedCount = new int[3];

    public int frameCount;
    private int paletteCount;
    private int colorCount;
    private int[][] palettes;
    private byte[] widths;
    private byte[] heights;
    private byte[][] pixels;
    private Image[] cache;
    private int palette;
    private int pool = -1;

    public final void read(DataInputStream stream) throws IOException {
        frameCount = stream.readUnsignedShort();
        paletteCount = stream.readUnsignedByte();
        colorCount = stream.readUnsignedByte();
        palettes = new int[paletteCount][colorCount];
        for (int p = 0; p < paletteCount; p++) {
            for (int c = 0; c < colorCount; c++) {
                palettes[p][c] = stream.readInt();
            }
        }
        widths = new byte[frameCount];
        heights = new byte[frameCount];
        pixels = new byte[frameCount][];
        for (int f = 0; f < frameCount; f++) {
            widths[f] = stream.readByte();
            heights[f] = stream.readByte();
            pixels[f] = new byte[(widths[f] & 0xff) * (heights[f] & 0xff)];
            stream.readFully(pixels[f]);
        }
        cache = new Image[frameCount * paletteCount];
    }

    public final void load(String name) {
        try {
            DataInputStream stream = new DataInputStream(name.getClass().getResourceAsStream(name));
            read(stream);
            stream.close();
        } catch (Exception e) {
            frameCount = 0;
        }
    }

    /**
     * Puts the set in a pool; its cached images then count against that pool's capacity.
     */
    public final void joinPool(int pool) {
        if (this.pool >= 0) {
            pools[this.pool].removeElement(this);
        }
        this.pool = pool;
        pools[pool].addElement(this);
    }

    public final void setPalette(int palette) {
        this.palette = palette < paletteCount ? palette : paletteCount - 1;
    }

    /**
     * Width of a frame in pixels; a frame outside the set has width 0.
     */
    public final int frameWidth(int frame, int palette) {
        if (frame < 0 || frame >= frameCount) {
            return 0;
        }
        return widths[frame] & 0xff;
    }

    /**
     * Draws a frame with its top-left corner at x, y. Flag 1 mirrors it left to right and flag 2
     * top to bottom.
     */
    public final void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        if (frame < 0 || frame >= frameCount || pixels[frame].length == 0) {
            return;
        }
        int slot = frame * paletteCount + palette;
        if (cache[slot] == null) {
            if (pool >= 0) {
                if (cachedCount[pool] >= capacity[pool]) {
                    flushPool(pool);
                }
                if (!pools[pool].contains(this)) {
                    pools[pool].addElement(this);
                }
            }
            int[] argb = new int[pixels[frame].length];
            int[] colors = palettes[palette];
            for (int i = 0; i < argb.length; i++) {
                argb[i] = colors[pixels[frame][i] & 0xff];
            }
            cache[slot] = Image.createRGBImage(argb, widths[frame] & 0xff, heights[frame] & 0xff, true);
            if (pool >= 0) {
                cachedCount[pool]++;
            }
        }
        g.drawRegion(cache[slot], 0, 0, widths[frame] & 0xff, heights[frame] & 0xff, transform(flags), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The drawRegion transform of the flip flags: 1 mirrors left to right, 2 top to bottom.
     */
    public static final int transform(int flags) {
        switch (flags & 3) {
            case 1:
                return Sprite.TRANS_MIRROR;
            case 2:
                return Sprite.TRANS_MIRROR_ROT180;
            case 3:
                return Sprite.TRANS_ROT180;
            default:
                return Sprite.TRANS_NONE;
        }
    }

    /**
     * Sets how many images a pool keeps before it is flushed; below 1 the pool keeps none.
     */
    public static final void setPoolCapacity(int pool, int images) {
        capacity[pool] = images;
        if (cachedCount[pool] > images) {
            flushPool(pool);
        }
    }

    /**
     * Drops every cached image of a pool. The sets stay usable and rejoin the pool when they
     * next cache an image.
     */
    public static final void flushPool(int pool) {
        for (int i = 0; i < pools[pool].size(); i++) {
            GlyphSet set = (GlyphSet) pools[pool].elementAt(i);
            for (int slot = 0; slot < set.cache.length; slot++) {
                set.cache[slot] = null;
            }
        }
        pools[pool].removeAllElements();
        cachedCount[pool] = 0;
    }
}
