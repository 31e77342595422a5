import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static Sprite[] sprites;
    public static Sprite player;
    public static Sprite camera;
    public static Sprite focusedSprite;
    public static int gameTime = 0;
    public static Game game = null;
    public static byte currentLevel = -1;
    private static int mapLeft;
    private static int mapRight;
    private static int mapTop;
    private static int mapBottom;
    private static int[] levelWidths;
    private static int[] levelHeights;
    private static int[] levelOriginX;
    private static int[] levelOriginY;
    public static byte[][] levelData;
    public static int tileShift;
    public static byte[] scratchBytes;
    public static short scratchShort;
    private static short maxScrollX;
    private static short maxScrollY;
    public static short[] rectBuffer = new short[4];
    public static Vector objectQueue = new Vector<>(24);
    private static FrameSheet[] fonts;
    private static FrameSheet[] backgroundLayers = new FrameSheet[2];
    private static String[] texts;
    private static String[] dynamicTexts;
    private static byte[][][] levelMaps;
    private static byte[][] levelAttributes;
    private static String textBuffer;
    private static int rangeOffset;
    private static int rangeTimer;
    private static int rangeStart;
    private static int rangeEnd;
    private static int deltaX;
    private static int deltaY;
    private static Font systemFont;
    private static int[] stripeColors;
    private static int[] stripeInsets;
    private static int[][][] levelLayerPalettes;
    private static String[][][] levelLayerImages;
    private static short[][][] levelObjects;

    private static void resetRange(int start, int length) {
        rangeStart = start;
        // rangeEnd is start + length.
        rangeEnd = length + rangeStart;
        rangeOffset = 0;
        rangeTimer = 0;
    }

    // Draws a text word-wrapped into the given box; '#' forces a line break.
    // Returns true once the whole text has scrolled above the box.
    private static boolean drawWrappedText(Graphics graphics, int textId, int scrollY, int x, int y, int width,
            int height, int lineHeight, int align, int style, int palette, int highlight) {
        width -= 16;
        if (textId == -1) {
            return true;
        }
        int textIndex = textId;
        String text;
        // Ids with either bit 0x8000 or 0x0400 set select the dynamic texts by their low 10 bits.
        // For example, 0x8405 reads dynamicTexts[5].
        if ((textId & 0x8400) != 0) {
            text = dynamicTexts[textId & 0x3ff];
        } else {
            text = texts[textIndex];
        }
        graphics.setClip(x, y - 2, 240, height);
        int lineStart = 0;
        int lineWidth = 0;
        int breakPos = 0;
        int lineCount = 0;
        int offsetX = 0;
        int offsetY = 0;
        int prevStart = -1;
        int prevEnd = -1;
        if ((align & 1) != 0) {
            offsetX = width >> 1;
        } else if ((align & 8) != 0) {
            offsetX = width;
        }
        if ((align & 0x42) != 0) {
            offsetY = height >> 1;
        }
        int lineY = 0;
        int length = text.length();
        for (int pos = 0; pos < length; pos++) {
            char ch = text.charAt(pos);
            int endLine = 0;
            int overflow = 0;
            if (ch == ' ') {
                breakPos = pos;
            }
            if (ch == '#') {
                endLine = 1;
                breakPos = pos;
            } else {
                lineWidth += charAdvance(ch, style, highlight);
            }
            if (lineWidth >= width + 1) {
                endLine = 1;
                overflow = 1;
                breakPos = pos;
            }
            if (endLine != 1 && pos == length - 1) {
                endLine = 1;
                breakPos = pos + 1;
            }
            if (endLine != 0) {
                // When the line has no space after lineStart, it is cut at the current character.
                if (breakPos < lineStart) {
                    breakPos = pos;
                }
                lineY = scrollY + y + offsetY + lineCount * lineHeight;
                // Vertical centring starts half the box height down and moves up half a line for
                // each line. While it is active, a line is drawn one pass later as the previous
                // line, so it can take the extra half-line shift.
                if (offsetY != 0) {
                    lineY -= lineHeight >> 1;
                    offsetY -= lineHeight >> 1;
                }
                if (offsetY != 0 && prevStart != -1) {
                    int prevY = lineY - lineHeight;
                    if (breakPos < length) {
                        prevY -= lineHeight >> 1;
                    }
                    if (prevY >= y) {
                        drawString(graphics, textId, prevStart, prevEnd, x + offsetX, prevY, align, style, palette,
                                highlight);
                    }
                }
                // Lines below the box stop the pass early, and the text counts as still visible.
                if (lineY > y + height) {
                    return false;
                }
                prevStart = lineStart;
                prevEnd = breakPos;
                if (lineY + lineHeight >= y && (breakPos >= length || offsetY == 0)) {
                    drawString(graphics, textId, lineStart, breakPos, x + offsetX, lineY, align, style, palette,
                            highlight);
                }
                // On overflow, the character that did not fit starts the next line. Otherwise the
                // space or '#' at the break is skipped. The loop's increment then moves past pos.
                if (overflow != 0) {
                    lineStart = breakPos;
                    pos = breakPos;
                } else {
                    lineStart = breakPos + 1;
                    pos = breakPos;
                }
                lineWidth = 0;
                lineCount++;
            }
        }
        if (lineY + lineHeight < y) {
            return true;
        }
        return false;
    }

    private static int countLines(int textId, int unused, int maxWidth, int unused2) {
        if (textId == -1) {
            return 0;
        }
        int textIndex = textId;
        String text;
        if ((textId & 0x8400) != 0) {
            text = dynamicTexts[textId & 0x3ff];
        } else {
            text = texts[textIndex];
        }
        int lineWidth = 0;
        int breakPos = 0;
        // lines starts at 1. Reaching the last character undoes that extra 1 before the normal
        // end-of-line increment.
        int lines = 1;
        int length = text.length();
        for (int pos = 0; pos < length; pos++) {
            char ch = text.charAt(pos);
            int endLine = 0;
            if (ch == ' ') {
                breakPos = pos;
            }
            if (ch == '#') {
                endLine = 1;
                breakPos = pos;
            } else {
                // Widths are always measured with style 0 and highlight 4, whatever style is later
                // used to draw.
                lineWidth += charAdvance(ch, 0, 4);
            }
            if (lineWidth >= maxWidth) {
                endLine = 1;
                if (ch != '#') {
                    breakPos = pos + 1;
                }
            }
            if (endLine != 1 && pos == length - 1) {
                endLine = 1;
                breakPos = pos + 1;
                lines--;
            }
            if (endLine != 0) {
                lineWidth = 0;
                lines++;
                pos = breakPos;
            }
        }
        return lines;
    }

    private static int charAdvance(int code, int style, int highlight) {
        char ch = (char) code;
        int spacing = 1;
        FrameSheet font;
        // Style bit 0x10 selects the second font. With style bit 1 as well, glyphs are spaced 2
        // pixels apart instead of 1.
        if ((style & 0x10) != 0) {
            font = fonts[1];
            if ((style & 1) != 0) {
                spacing = 2;
            }
        } else {
            font = fonts[0];
        }
        // Space has a fixed 5-pixel advance in every style.
        if (code == 32) {
            return 5;
        }
        // Characters beyond ASCII are drawn with the system font
        if (ch > '\u007f') {
            return systemFont.charWidth(ch) + 1;
        }
        return font.frameWidth(glyphIndex(code, style), highlight) + spacing;
    }

    // Maps a character to its frame in the bitmap font, or -1 if it has none.
    private static int glyphIndex(int ch, int style) {
        if (ch == 94) {
            return 141;
        }
        if (ch == 96) {
            return 139;
        }
        if (ch == 36) {
            return 140;
        }
        if (ch == 43 && (style & 1) != 0) {
            return 163;
        }
        if (ch < 127 && ch >= 33) {
            // With style bits 1 and 0x20, digits use frames 142..151, or 152..161 when bit 2 is
            // also set.
            if (ch <= 57 && ch >= 48 && (style & 1) != 0 && (style & 0x20) != 0) {
                if ((style & 3) == 3) {
                    return ch + 152 - 48;
                }
                return ch + 142 - 48;
            }
            if (ch == 46 && (style & 3) == 3) {
                return 162;
            }
            if ((style & 1) != 0) {
                if (ch <= 57 && ch >= 48 && (style & 0x10) != 0) {
                    return ch - 33 + 127;
                }
                return ch - 33;
            }
            // Without style bit 1, 'A'..'Z' use the same frames as 'a'..'z': 65 - 33 + 32 = 64 =
            // 97 - 33.
            if (ch <= 90 && ch >= 65) {
                return ch - 33 + 32;
            }
            return ch - 33;
        }
        int accentIndex;
        if ((accentIndex = "\u00a1\u00bf\u00df\u00c0\u00c1\u00c2\u00c3\u00c4\u00c7\u00c8\u00c9\u00ca\u00cd\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc"
                .indexOf(ch)) >= 0) {
            int glyph = accentIndex + 126 - 33 + 1;
            if ((style & 1) != 0 && accentIndex > 2) {
                glyph += 21;
            }
            return glyph;
        }
        return -1;
    }

    private static void appendNumber(int value) {
        textBuffer = new StringBuffer().append(textBuffer).append(value).toString();
    }

    private static void appendText(int textId) {
        if ((textId & 0x8400) != 0) {
            textBuffer = new StringBuffer().append(textBuffer).append(dynamicTexts[textId & 0x3ff]).toString();
            return;
        }
        textBuffer = new StringBuffer().append(textBuffer).append(texts[textId]).toString();
    }

    private static int drawText(Graphics graphics, int textId, int x, int y, int align, int style, int palette) {
        // 400 caps the drawn range, and Math.min limits it to the text length. Text past character
        // 400 is not drawn.
        return drawString(graphics, textId, 0, 400, x, y, align, style, palette, -1);
    }

    // Draws characters start..end of a text; textId -2 draws the text buffer.
    // Returns the x position after the last character.
    private static int drawString(Graphics graphics, int textId, int start, int end, int x, int y, int align,
            int style, int palette, int highlight) {
        if (textId == -1) {
            return x;
        }
        String text;
        if (textId == -2) {
            text = textBuffer;
        } else if ((textId & 0x8400) != 0) {
            text = dynamicTexts[textId & 0x3ff];
        } else {
            text = texts[textId];
        }
        if (text == null) {
            return x;
        }
        int spacing = 1;
        FrameSheet font;
        if ((style & 0x10) != 0) {
            font = fonts[1];
            if ((style & 1) != 0) {
                spacing = 2;
            }
        } else {
            font = fonts[0];
        }
        int cursorX = x;
        // The plain first font is drawn 2 pixels higher than the other styles.
        if ((style & 0x10) == 0 && (style & 1) == 0) {
            y -= 2;
        }
        if ((align & 9) != 0) {
            int textWidth = 0;
            for (int pos = start; pos < Math.min(end, text.length()); pos++) {
                textWidth += charAdvance(text.charAt(pos), style, highlight);
            }
            if ((align & 1) != 0) {
                // Adding 1 before halving rounds the centring shift up for odd widths.
                cursorX -= textWidth + 1 >> 1;
            } else {
                cursorX -= textWidth;
            }
        }
        font.setPalette(palette);
        for (int pos = start; pos < Math.min(end, text.length()); pos++) {
            int glyph;
            int baseGlyph = glyph = glyphIndex(text.charAt(pos), style);
            char ch = text.charAt(pos);
            if (highlight > -1) {
                // Digits use the highlight palette and their highlighted frames
                if (glyph <= 24 && glyph >= 15) {
                    font.setPalette(highlight);
                    glyph += 137;
                } else {
                    font.setPalette(palette);
                }
            }
            if (ch > '\u007f') {
                if (palette == 0) {
                    graphics.setColor(16777215);
                } else if (palette == 3) {
                    graphics.setColor(16711680);
                } else {
                    graphics.setColor(16776960);
                }
                graphics.drawChar(ch, cursorX, y, 0);
                cursorX += systemFont.charWidth(ch) + 3;
            } else if (glyph >= 0 && glyph < font.frameCount) {
                font.drawFrame(graphics, glyph, cursorX, y, 0);
                cursorX += font.frameWidth(baseGlyph, highlight) + spacing;
            } else {
                cursorX += 4;
            }
        }
        return cursorX + spacing;
    }

    private static void fillScreen(Graphics graphics, int color, boolean viewOnly) {
        graphics.setColor(color);
        // viewOnly limits the fill to the Screen area. Otherwise a fixed 240 x 320 area is
        // cleared.
        if (viewOnly) {
            graphics.setClip(0, Screen.top, Screen.width, Screen.height);
            graphics.fillRect(0, Screen.top, Screen.width, Screen.height);
            return;
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect(0, 0, 240, 320);
    }

    public static final void drawThinBar(Graphics graphics, int x, int y, int maxWidth, int value, int color,
            int backColor) {
        graphics.setClip(0, Screen.top, Screen.width, Screen.height);
        graphics.setColor(backColor);
        // The background is always 20 pixels wide. The filled part is value pixels wide and is not
        // clamped.
        graphics.fillRect(x, y, 20, 2);
        graphics.setColor(color);
        graphics.fillRect(x, y, value, 2);
    }

    public static final void drawBar(Graphics graphics, int x, int y, int maxWidth, int value, int color) {
        graphics.setClip(0, Screen.top, Screen.width, Screen.height);
        graphics.setColor(color);
        graphics.fillRect(x, y, value, 4);
        graphics.setColor(-7829368);
        graphics.drawRect(x, y, maxWidth, 4);
    }

    private static void drawStripes(Graphics graphics, int count, int shift) {
        int index = 0;
        for (int stripe = 0; stripe < count; stripe++) {
            graphics.setColor(stripeColors[stripe]);
            for (int row = 0; row < 20; row++) {
                int left = stripeInsets[index++] - shift * 10;
                int right;
                // Each stripe uses 20 inset pairs (40 entries) and draws rows 150..169. Each unit
                // of shift widens both sides by 10 pixels. Rows whose right end falls left of the
                // left end are skipped.
                if ((right = 240 - stripeInsets[index++] + shift * 10) >= left) {
                    graphics.drawLine(left, row + 150, right, row + 150);
                }
            }
        }
    }

    // Walks from (x1, y1) to (x2, y2) in 12-bit fixed point; stops where the
    // map value exceeds the limit and stores that point in out.
    public static final boolean traceLine(int x1, int y1, int x2, int y2, int limit, int layer, int[] out) {
        // Samples run at about two per tile plus one, so steps is never zero. With tileShift 4, dx
        // 40 and dy -10: max(40>>4, 10>>4) = 2, doubled to 4, plus 1 gives 5 steps.
        deltaX = x2 - x1;
        deltaY = y2 - y1;
        int steps = Math.max(Math.abs(deltaX) >> tileShift, Math.abs(deltaY) >> tileShift) << 1;
        steps++;
        int startX;
        out[0] = startX = x1 << 12;
        int startY;
        out[1] = startY = y1 << 12;
        int stepX = (deltaX << 12) / steps;
        int stepY = (deltaY << 12) / steps;
        // The probe runs one step ahead of out, so on a hit out holds the last sample before the
        // one that exceeded the limit.
        int probeX = startX + stepX;
        int probeY = startY + stepY;
        for (int step = 0; step < steps - 1; step++) {
            probeX += stepX;
            probeY += stepY;
            out[0] += stepX;
            out[1] += stepY;
            if (tileHeightAt(probeX >> 12, probeY >> 12, true, layer) > limit) {
                // A hit returns that point in map units; a clear path returns the exact end point
                // instead.
                out[0] >>= 12;
                out[1] >>= 12;
                return true;
            }
        }
        out[0] = x2;
        out[1] = y2;
        return false;
    }

    public static final boolean rectContains(short[] rect, int x, int y) {
        // rect is {left, top, right, bottom}, and points on the edges count as inside.
        if (x < rect[0]) {
            return false;
        }
        if (x > rect[2]) {
            return false;
        }
        if (y < rect[1]) {
            return false;
        }
        if (y > rect[3]) {
            return false;
        }
        return true;
    }

    public static final boolean rectsOverlap(short[] rect, short[] other) {
        // Edges are inclusive, so rectangles that only touch still overlap.
        if (rect[2] < other[0]) {
            return false;
        }
        if (rect[0] > other[2]) {
            return false;
        }
        if (rect[3] < other[1]) {
            return false;
        }
        if (rect[1] > other[3]) {
            return false;
        }
        return true;
    }

    // Returns one of eight directions for the vector (dx, dy), or 8 for none.
    public static final byte directionFor(int unused, int dx, int dy) {
        int direction;
        if (dx == 0) {
            if (dy == 0) {
                direction = 8;
            } else if (dy > 0) {
                direction = 4;
            } else {
                direction = 0;
            }
        } else if (dy == 0) {
            if (dx > 0) {
                direction = 2;
            } else {
                direction = 6;
            }
        } else {
            int ratio;
            // ratio is |dy|/|dx| scaled by 256. The limits 106 and 618 are about tan 22.5° and tan
            // 67.5°, splitting the circle into eight sectors: 0 for dy < 0, 2 right, 4 down, 6
            // left, with the odd values between them. For example, dx 10 and dy 5 give ratio 128,
            // which is direction 3.
            if ((ratio = (Math.abs(dy) << 8) / Math.abs(dx)) < 106) {
                if (dx > 0) {
                    direction = 2;
                } else {
                    direction = 6;
                }
            } else if (ratio < 618) {
                if (dx > 0) {
                    if (dy > 0) {
                        direction = 3;
                    } else {
                        direction = 1;
                    }
                } else if (dy < 0) {
                    direction = 7;
                } else {
                    direction = 5;
                }
            } else if (dy > 0) {
                direction = 4;
            } else {
                direction = 0;
            }
        }
        return (byte) direction;
    }

    public static final boolean isMovingToward(int direction, int dx, int dy) {
        // Each component is flipped to match the direction's sign, or dropped when the direction
        // has no movement on that axis. The result is true only when the remaining sum is
        // positive.
        if (Sprite.dirX[direction] < 0) {
            dx = -dx;
        } else if (Sprite.dirX[direction] == 0) {
            dx = 0;
        }
        if (Sprite.dirY[direction] < 0) {
            dy = -dy;
        } else if (Sprite.dirY[direction] == 0) {
            dy = 0;
        }
        if (dx + dy > 0) {
            return true;
        }
        return false;
    }

    // Approximate length of the vector (dx, dy) without a square root.
    public static final int approxDistance(int dx, int dy) {
        int absX = Math.abs(dx);
        int absY = Math.abs(dy);
        int min = Math.min(absX, absY);
        // This works out to the larger side plus about 3/8 of the smaller. For example, (30, 40)
        // gives 70 - 15 - 7 + 3 = 51 against a true length of 50.
        return absX + absY - (min >> 1) - (min >> 2) + (min >> 3);
    }

    private static int readValue(DataInputStream stream, int type) throws IOException {
        // Type codes: 0 signed byte, 1 signed short, 2 int, 3 unsigned byte. Any other value reads
        // an unsigned short.
        if (type == 0) {
            return stream.readByte();
        }
        if (type == 1) {
            return stream.readShort();
        }
        if (type == 2) {
            return stream.readInt();
        }
        if (type == 3) {
            return stream.readUnsignedByte();
        }
        return stream.readUnsignedShort();
    }

    private static byte[] readByteBlock(DataInputStream stream, int unused) throws IOException {
        // The block length is a signed short prefix. A negative length makes the array allocation
        // throw.
        return readBytes(stream, readValue(stream, 1));
    }

    private static byte[] readBytes(DataInputStream stream, int length) throws IOException {
        byte[] bytes = new byte[length];
        stream.read(bytes);
        return bytes;
    }

    // Frees the previous level's data and sets the map bounds of the new one.
    private static void switchLevel(int level) {
        // The previous level's data is dropped before the switch, so only one level's data stays
        // referenced. initLayer reads currentLevel, so it must run after this method.
        if (currentLevel >= 0) {
            levelLayerPalettes[currentLevel] = null;
            levelLayerImages[currentLevel] = null;
            levelObjects[currentLevel] = null;
            levelMaps[currentLevel] = null;
            levelAttributes[currentLevel] = null;
            levelData[currentLevel] = null;
        }
        currentLevel = (byte) level;
        mapRight = (mapLeft = levelOriginX[currentLevel]) + levelWidths[currentLevel];
        mapBottom = (mapTop = levelOriginY[currentLevel]) + levelHeights[currentLevel];
        // Bounds are in tiles and scroll limits are in pixels. With tileShift 4 and mapRight 30,
        // the limit is 480 minus Screen.width. Values above 32767 wrap when cast to short.
        maxScrollX = (short) ((mapRight << tileShift) - Screen.width);
        maxScrollY = (short) ((mapBottom << tileShift) - Screen.height);
    }

    private static void initLayer(int layer) {
        backgroundLayers[layer] = new FrameSheet();
        backgroundLayers[layer].load(levelLayerImages[currentLevel][layer][0]);
        backgroundLayers[layer].setPalette(levelLayerPalettes[currentLevel][layer][0]);
        backgroundLayers[layer].setMode(1);
    }
}
