import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * All state is held in static fields, so every instance shares it.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static Sprite[] entities;
    private static Sprite lineSprite;
    public static Sprite playerSprite;
    public static Sprite doorSprite;
    public static Sprite pointerSprite;
    public static Sprite barSprite;
    public static Sprite target;
    public static Sprite secondTarget;
    public static Sprite panelSprite;
    public static Sprite effectSprite;
    public static int score = 0;
    public static byte mode;
    private static int counter;
    public static Sprite[] actors;
    public static byte selectedSlot = -1;
    private static int menuIndex;
    private static int menuOffset;
    private static int menuCount;
    private static int[] levelInfo;
    public static int tileSize;
    private static byte[] mapBytes;
    private static short[] tileTable;
    private static byte[] tileAttributes;
    public static byte[] levelBytes;
    public static short cameraX;
    public static short cameraY2;
    /**
     * left, top, right, bottom, in the layout overlaps uses.
     */
    public static short[] bounds = new short[4];
    public static Vector pendingEvents = new Vector<>(24);
    private static Sprite anchorEntity;
    public static Sprite[][] spriteGroups;
    private static Sprite[] sprites;
    private static short[] nextIndex;
    /**
     * -1 means no sprites in the draw list.
     */
    private static short listHead = -1;
    public static boolean paused2;
    public static Random random = new Random();
    public static byte screenState = -4;
    private static byte difficulty;
    public static int frameCounter2 = 0;
    private static Image hudImage;
    private static boolean firstRun = true;
    public static boolean clipDirty;
    public static Graphics screenGraphics;
    private static Panel[] panels = new Panel[2];
    private static String[] labels;
    private static String[] altLabels;
    private static int mapWidth;
    private static int mapHeight3;
    private static int mapLayers;
    private static Font labelFont;
    private static byte blinkPhase;
    private static boolean gameStarted;
    private static String text;
    private static byte[] alertTimers;
    private static short[] alertIds;
    private static int blinkTick;
    private static int comboTimer;
    private static int burstCount;
    private static int progressMax;
    private static int clockHours;
    private static int clockMinutes;
    private static int clockSeconds;
    private static int bonusPoints;
    private static int bonusCounter;
    private static Image clockImage;
    private static Graphics clockGraphics;
    private static Sprite bossEntity;
    private static boolean bgmPaused;
    private static short selectedItem;
    private static byte menuState;
    private static int barValue;
    private static int barStep;
    private static int bonus2;
    public static int musicTrack;
    public static int selectedKind;
    private static boolean easyMode;
    public static int[] counters;
    public static boolean keyboardEnabled;
    /**
     * Element 0 is the active count; each of the ten slots that follow holds x, y and a packed
     * frame, with -1 marking a free slot.
     */
    private static int[] pathBuffer;
    /**
     * Same layout as pathBuffer, but entry 3 packs the start x and y into its two 16-bit halves.
     */
    private static int[] enemyMaxHP;
    public static int[] hudPathBuffer;
    private static int cameraX2;
    private static int cameraY;
    private static int cursorPulse;
    private static short[] pathData;
    private static int clipLeft;
    private static int clipRight;
    private static int clipTop;
    private static int clipBottom;
    public static short[][] levelData;
    public static int levelDataIndex;
    public static boolean blinking;

    /**
     * Draws one frame. Scrolled tiles go into screenGraphics, then the wrapped backdrop, sprites,
     * overlays and HUD go onto g. Later blocks draw over earlier ones, and most reset the clip
     * because earlier ones change it.
     */
    private static void drawWorld(Graphics g) {
        // Cached world-to-screen offsets: screen x = world x - cameraX2, and screen y = world y -
        // cameraY, since the view starts viewTop pixels down.
        cameraX2 = cameraX;
        cameraY = cameraY2 - Viewport.viewTop;

        // visible tile range, rounding down for negative coordinates
        int x0 = cameraX / tileSize;
        if (cameraX < 0 && cameraX % tileSize != 0) {
            x0--;
        }
        // Ranges are inclusive at both ends, so x0..x1 covers viewWidth / tileSize + 1 columns. y1
        // adds one more row for a partly shown bottom tile.
        int x1 = x0 + Viewport.viewWidth / tileSize;
        int y0 = cameraY2 / tileSize;
        if (cameraY2 < 0 && cameraY2 % tileSize != 0) {
            y0--;
        }
        int y1 = y0 + (Viewport.viewHeight / tileSize + 1);

        // A dirty flag forces a full redraw of the visible tile range. The stored range lets later
        // frames draw only what scrolling exposed.
        if (clipDirty) {
            clipDirty = false;
            drawTiles(screenGraphics, x0, y0, x1, y1);
            clipLeft = x0;
            clipTop = y0;
            clipRight = x1;
            clipBottom = y1;
        }
        // only the newly exposed columns and rows are redrawn
        if (clipLeft != x0) {
            int from;
            int to;
            // Moving right exposes the columns past the old right edge; moving left exposes those
            // before the old left edge. Rows are then handled over the updated column range.
            if (clipLeft < x0) {
                from = clipRight + 1;
                to = x1;
            } else {
                from = x0;
                to = clipLeft - 1;
            }
            drawTiles(screenGraphics, from, y0, to, y1);
            clipLeft = x0;
            clipRight = x1;
        }
        if (clipTop != y0) {
            int from;
            int to;
            if (clipTop < y0) {
                from = clipBottom + 1;
                to = y1;
            } else {
                from = y0;
                to = clipTop - 1;
            }
            drawTiles(screenGraphics, x0, from, x1, to);
            clipTop = y0;
            clipBottom = y1;
        }

        // Backdrop offsets wrap modulo the map size. Adding the size first keeps the result
        // non-negative when the camera is less than one map width left of zero.
        final int mod1 = (cameraX + mapWidth) % mapWidth;
        final int mod2 = (cameraY2 + mapHeight3) % mapHeight3;
        final int mod3 = (cameraX + Viewport.viewWidth) % mapWidth;
        final int mod4 = (cameraY2 + Viewport.viewHeight) % mapHeight3;
        // When the far edge wraps to a smaller offset than the near edge, the view straddles the
        // seam and is drawn in two or four pieces. With mapWidth 256, cameraX 200 and viewWidth
        // 240: mod1 is 200 and mod3 is 184, so a piece 56 wide is drawn from 200 and a piece 184
        // wide from 0 at screen x 56.
        if (mod3 > mod1) {
            if (mod4 > mod2) {
                drawBackdrop(g, mod1, mod2, Viewport.viewWidth, Viewport.viewHeight, 0, Viewport.viewTop);
            } else {
                drawBackdrop(g, mod1, mod2, Viewport.viewWidth, Viewport.viewHeight - mod4, 0, Viewport.viewTop);
                drawBackdrop(g, mod1, 0, Viewport.viewWidth, mod4, 0, Viewport.viewTop + Viewport.viewHeight - mod4);
            }
        } else if (mod4 > mod2) {
            drawBackdrop(g, mod1, mod2, Viewport.viewWidth - mod3, Viewport.viewHeight, 0, Viewport.viewTop);
            drawBackdrop(g, 0, mod2, mod3, Viewport.viewHeight, 0 + Viewport.viewWidth - mod3, Viewport.viewTop);
        } else {
            drawBackdrop(g, mod1, mod2, Viewport.viewWidth - mod3, Viewport.viewHeight - mod4, 0, Viewport.viewTop);
            drawBackdrop(g, mod1, 0, Viewport.viewWidth - mod3, mod4, 0, Viewport.viewTop + Viewport.viewHeight - mod4);
            drawBackdrop(g, 0, mod2, mod3, Viewport.viewHeight - mod4, 0 + Viewport.viewWidth - mod3, Viewport.viewTop);
            drawBackdrop(g, 0, 0, mod3, mod4, 0 + Viewport.viewWidth - mod3, Viewport.viewTop + Viewport.viewHeight - mod4);
        }

        // When screenState is 30, only the tiles and the backdrop are drawn.
        if (screenState != 30) {
            if (!blinking) {
                // While blinking, sprites are drawn with whatever clip g already holds.
                g.setClip(0, Viewport.viewTop, Viewport.viewWidth, Viewport.viewHeight);
            }
            Squad.showBar = true;

            // Sprites form a linked list through nextIndex, starting at listHead; a negative index
            // ends it.
            for (short index = listHead; index >= 0; index = nextIndex[index]) {
                Sprite s = sprites[index];
                boolean render;
                visibility: {
                    // Kind 50 and state 2 are always drawn. Other kinds are culled against the
                    // camera with a per-kind margin, or against their bounds box.
                    if (s.kind != 50 && s.state != 2) {
                        int margin = 16;
                        if (s.kind == 7) {
                            margin = 120;
                        } else if (s.kind == 39) {
                            margin = 32;
                        } else {
                            if (s.kind == 57 || s.kind == 60 || s.kind == 59 || s.kind == 83 || s.kind == 55
                                    || s.kind == 64) {
                                render = overlaps(bounds, s.getBounds());
                                break visibility;
                            }
                            if (s.kind == 68) {
                                // Kind 68 is tested with a fixed 80 by 40 box centred on its
                                // position, in the same left, top, right, bottom order as bounds.
                                short[] area = new short[4];
                                area[0] = (short) (s.posX - 40);
                                area[1] = (short) (s.posY - 20);
                                area[2] = (short) (s.posX + 40);
                                area[3] = (short) (s.posY + 20);
                                render = overlaps(bounds, area);
                                break visibility;
                            }
                        }
                        // The test allows 16 extra pixels on the left and at the bottom. With
                        // cameraX 100, margin 16 and viewWidth 240, posX must lie strictly between
                        // 68 and 356.
                        render = s.posX > cameraX - margin - 16
                                && s.posX < cameraX + Viewport.viewWidth + margin
                                && s.posY > cameraY2 - margin
                                && s.posY < cameraY2 + Viewport.viewHeight + margin + 16;
                    } else {
                        render = true;
                    }
                }
                if (render) {
                    s.render(g);
                }
            }

            if (paused2 && target != null) {
                g.setClip(0, Viewport.viewTop, Viewport.viewWidth, Viewport.viewHeight);
                int n5 = 0;
                int n6 = 0;
                g.setStrokeStyle(1);
                short[] area;
                if (target != null && (area = target.getBounds()) != null) {
                    // The left and top edges are clamped to the screen edge, while the width is
                    // measured from the clamped edge, so the right edge stays where it was.
                    int left = area[0] - cameraX > 0 ? area[0] - cameraX : 0;
                    int top = area[1] - cameraY2 + Viewport.viewTop > 0 ? area[1] - cameraY2 + Viewport.viewTop : 0;
                    int width = area[2] - cameraX - left;
                    int height = area[3] - cameraY2 + Viewport.viewTop - top;
                    // Scan lines start on an even row and are drawn on every second row.
                    int startY = top % 2 != 0 ? top - 1 : top;
                    g.setColor(136);
                    for (int j = startY; j < height + startY; j += 2) {
                        g.drawLine(left, j, width + left, j);
                    }
                    if (cursorPulse > startY && cursorPulse < height + startY) {
                        g.setColor(255);
                        g.drawLine(left, cursorPulse, left + width, cursorPulse);
                        g.drawLine(left, cursorPulse + 1, left + width, cursorPulse + 1);
                    }
                    n5 = startY;
                    n6 = height;
                }
                short[] secondArea;
                if (secondTarget != null && (secondArea = secondTarget.getBounds()) != null) {
                    int left = secondArea[0] - cameraX > 0 ? secondArea[0] - cameraX : 0;
                    int top = secondArea[1] - cameraY2 + Viewport.viewTop > 0
                            ? secondArea[1] - cameraY2 + Viewport.viewTop : 0;
                    int width = secondArea[2] - cameraX - left;
                    int height = secondArea[3] - cameraY2 + Viewport.viewTop - top;
                    int startY = top % 2 != 0 ? top - 1 : top;
                    // keep the scan lines of both areas in phase
                    if ((startY - n5) % 2 != 0) {
                        startY++;
                    }
                    g.setColor(136);
                    for (int k = startY; k < height + startY; k += 2) {
                        g.drawLine(left + 1, k, width + left, k);
                    }
                    if (cursorPulse > startY && cursorPulse < height + startY) {
                        g.setColor(255);
                        g.drawLine(left + 1, cursorPulse, left + width, cursorPulse);
                        g.drawLine(left, cursorPulse + 1, left + width, cursorPulse + 1);
                    }
                    // n5 and n6 keep the smallest start and the largest height of the two areas;
                    // the sweep line wraps within that span.
                    n5 = n5 > startY ? startY : n5;
                    n6 = n6 < height ? height : n6;
                }
                // The highlight moves down four pixels per frame and drops back to the top of the
                // span once it passes n5 + n6.
                cursorPulse += 4;
                if (cursorPulse > n5 + n6) {
                    cursorPulse = n5;
                }
                g.setStrokeStyle(0);
            }

            if (Minion.selectedUnit != null) {
                // The same sprite object is moved above each occupied carry slot, 40 pixels up,
                // and is advanced and drawn once per slot. Its animation therefore steps once for
                // every slot drawn.
                for (int l = 0; l < 3; l++) {
                    if (Squad.carrySlots[l] != null) {
                        Minion.selectedUnit.posX = Squad.carrySlots[l].posX;
                        Minion.selectedUnit.posY = (short) (Squad.carrySlots[l].posY - 40);
                        if (cellFlags(Minion.selectedUnit.posX, Minion.selectedUnit.posY, true, 32) == 0) {
                            Minion.selectedUnit.advance();
                            Minion.selectedUnit.render(g);
                        }
                    } else {
                        Minion.selectedUnit.posX = 0;
                        Minion.selectedUnit.posY = 0;
                    }
                }
            }
            if (Squad.updateEnabled && Squad.head != null && Squad.head.stage != 8 && Squad.head.stage != 9) {
                if ((Squad.marker.flags & 0x200) != 0) {
                    Squad.marker.render(g, false);
                }
                Squad.cursor.render(g, false);
            }

            System.currentTimeMillis();
            // arrows pointing at off-screen events
            if (Squad.head != null && frameCounter2 % 2 != 0) {
                final short posX2 = Squad.head.posX;
                final short posY2 = Squad.head.posY;
                for (int n17 = 0; n17 < pendingEvents.size(); n17++) {
                    Sprite event;
                    // Kind is tested first, so only kind 0 events reach the Minion casts; kind 0
                    // entries in pendingEvents must be Minion.
                    if ((event = (Sprite) pendingEvents.elementAt(n17)).kind == 0 && (event.flags & 8) != 0
                            && cellFlags(event.posX, event.posY, true, 96) == 0
                            && (((Minion) event).variant == 1 || ((Minion) event).variant == 2)
                            && !isWithinRange(event)) {
                        // One of eight directions from the squad head to the event selects
                        // animation 18 + direction. The arrow is placed 75 times that direction's
                        // table entry from the view offset point.
                        byte direction = getDirection(8, event.posX - posX2, event.posY - posY2);
                        bossEntity.setAnimation(direction + 18);
                        bossEntity.posX = (short) (cameraX + Viewport.offsetX + Sprite.dirX[direction] * 75);
                        bossEntity.posY = (short) (cameraY2 + Viewport.offsetY + Sprite.dirY[direction] * 75);
                        bossEntity.render(g, false);
                    }
                }
            }

            // slot 0 holds the active count, then x, y and frame per slot
            int[] slots = pathBuffer;
            Sprite spriteEventP = lineSprite;
            if (slots[0] > 0) {
                for (int n25 = 0; n25 < 10; n25++) {
                    int base = n25 * 3;
                    int effectX = slots[base + 1];
                    int effectY = slots[base + 2];
                    int frame;
                    // A frame of -1 marks a free slot. Otherwise the high byte and the low byte of
                    // the packed value go to setFrame, and incrementing the value steps the low
                    // byte.
                    if ((frame = slots[base + 3]) != -1) {
                        spriteEventP.setFrame(frame >> 8 & 0xff, frame & 0xff, effectX, effectY);
                        spriteEventP.render(g, false);
                        // lineSprite is shared by all slots, so its finished flag is cleared
                        // before the next slot uses it.
                        spriteEventP.advance();
                        slots[base + 3]++;
                        if (spriteEventP.finished) {
                            slots[base + 3] = -1;
                            spriteEventP.finished = false;
                            slots[0]--;
                            // This holds only when pathBuffer and hudPathBuffer are the same
                            // array. The flag later sets counters[7] so the HUD strip repaints.
                            if (slots == hudPathBuffer) {
                                gameStarted = true;
                            }
                        }
                    }
                }
            }

            if (counters[13] > 0) {
                g.setClip(0, Viewport.viewTop, Viewport.viewWidth, Viewport.viewHeight);
            }

            if (screenState != 28 && screenState != 29) {
                g.setClip(0, Viewport.viewTop, Viewport.viewWidth, Viewport.viewHeight);

                if (mode == 0 && difficulty == 0) {
                    final int n32 = Viewport.viewTop + Viewport.viewHeight - 12 - 10;
                    // blinkTick rises by two on each pass here, so the step below fires on every
                    // third pass.
                    blinkTick++;
                    if (burstCount >= 0) {
                        if ((burstCount & 0x8400) != 0) {
                            burstCount &= 0x3ff;
                        }
                        if (++blinkTick % 6 == 0) {
                            // comboTimer counts up from -10. At zero the next id is shown, or
                            // setRegion ends the sequence once burstCount reaches progressMax. The
                            // step after that resets it to -10.
                            if (++comboTimer > 0) {
                                comboTimer = -10;
                            } else if (0 == comboTimer && ++burstCount >= progressMax) {
                                setRegion(-1, 0);
                            }
                        }
                        if (burstCount >= 0) {
                            int visibleChars = comboTimer;
                            // A negative timer shows the whole line, with 400 as an upper bound on
                            // characters. Otherwise the timer's value caps the characters shown.
                            if (comboTimer < 0) {
                                visibleChars = 400;
                            }
                            // A shadow is drawn one pixel right and down first. The x returned by
                            // the second call places the blinking cursor block.
                            drawTextLine(g, burstCount, 0, visibleChars, 6, n32 + 1, 20, 0, 3, -1);
                            final int drawTextLine = drawTextLine(g, burstCount, 0, visibleChars, 5, n32, 20, 0, 0, -1);
                            if (blinkTick % 6 < 3) {
                                g.setColor(16777215);
                                g.fillRect(drawTextLine, n32, 10, 12);
                            }
                        }
                    }
                }

                g.setClip(0, Viewport.viewTop, Viewport.viewWidth, Viewport.viewHeight);
                g.setColor(-5583668);
                // blinkPhase alternates between 2 and 5 each frame and sets the dash offsets
                // below.
                if (blinkPhase == 2) {
                    blinkPhase = 5;
                } else {
                    blinkPhase = 2;
                }
                if (enemyMaxHP[0] > 0) {
                    for (int n6 = 0; n6 < 10; n6++) {
                        int base = n6 * 3;
                        if (enemyMaxHP[base + 3] != -1) {
                            final int n38 = enemyMaxHP[base + 1];
                            final int n39 = enemyMaxHP[base + 2];
                            final int abs = Math.abs(n38);
                            final int abs2 = Math.abs(n39);
                            final int min2 = Math.min(abs, abs2);
                            // approximate length of (n38, n39)
                            int n41;
                            // Cheap length estimate of (n38, n39) with shifts, about max + 3/8 of
                            // min. For (30, 40): min is 30, so 70 - 15 - 7 + 3 = 51 against a true
                            // length of 50. It is zero only when both parts are zero, which keeps
                            // the divisions below from dividing by zero.
                            if ((n41 = abs + abs2 - (min2 >> 1) - (min2 >> 2) + (min2 >> 3)) != 0) {
                                int startX;
                                int startY;
                                int endX;
                                int endY;
                                // Entry 3 packs the start point, with x in the high half and y in
                                // the low 16 bits; the top bit picks the plain segment on frames
                                // where blinkPhase is 2.
                                if ((enemyMaxHP[base + 3] & 0x80000000) != 0 && 2 == blinkPhase) {
                                    startX = ((enemyMaxHP[base + 3] & 0x7fff0000) >> 16) - cameraX2 + n38;
                                    startY = (enemyMaxHP[base + 3] & 0xffff) - cameraY + n39;
                                    endX = startX + n38;
                                    endY = startY + n39;
                                } else {
                                    // Otherwise a dash about 20 pixels long is drawn along the
                                    // direction, shifted by blinkPhase steps so it appears to
                                    // crawl. For (30, 40) with length 51: startX is x + 1200/51 =
                                    // x + 23, and endX is startX + 11.
                                    int n45 = n38 * 20;
                                    int n46 = n39 * 20;
                                    startX = (enemyMaxHP[base + 3] >> 16) + n45 * blinkPhase / n41 - cameraX2;
                                    endX = startX + n45 / n41;
                                    startY = (enemyMaxHP[base + 3] & 0xffff) + n46 * blinkPhase / n41 - cameraY;
                                    endY = startY + n46 / n41;
                                }
                                g.drawLine(startX, startY, endX, endY);
                            }
                            // Each entry is drawn for one frame only and then freed, so producers
                            // must add it again every frame it should stay visible.
                            enemyMaxHP[0]--;
                            enemyMaxHP[base + 3] = -1;
                        }
                    }
                }

                int iconX = Viewport.viewWidth - 25;
                int textX = Viewport.viewWidth - 18;
                if (counters[18] > 0) {
                    text = "";
                    appendText(88);
                    text = text + " ";
                    appendInt(Sprite.collectedCount);
                    drawText(g, -2, Viewport.offsetX, Viewport.viewTop + 4, 17, 0, 2);
                    barSprite.setFrame(15, 0, iconX, Viewport.viewTop + 2 + 16 + 10);
                    barSprite.render(g, true);
                    text = text + 23;
                    appendInt(Sprite.totalCount - Sprite.collectedCount);
                    drawText(g, -2, textX, 24, 17, 0, 0);
                } else {
                    int pendingCount;
                    if ((pendingCount = Sprite.pendingList.size()) > 0 && mode != 4 && mode != 3 && mode != 5) {
                        // More than three pending sprites are shown as a count. Up to three get a
                        // health bar each, spaced 28 pixels leftwards.
                        if (pendingCount > 3) {
                            text = "";
                            appendText(53);
                            text = text + " ";
                            appendInt(pendingCount);
                            drawText(g, -2, Viewport.offsetX, Viewport.viewTop + 4, 17, 0, 0);
                        } else {
                            int slotX = Viewport.viewWidth - 20;
                            for (int n50 = 0; n50 < pendingCount; n50++) {
                                barSprite.setFrame(15, 0, slotX, Viewport.viewTop + 32);
                                barSprite.render(g, true);
                                Sprite sprite = (Sprite) Sprite.pendingList.elementAt(n50);
                                g.setClip(0, Viewport.viewTop, Viewport.viewWidth, Viewport.viewHeight);
                                g.setColor(-67426304);
                                // Bar height is scaled to 24 pixels and filled from the bottom: a
                                // health of 30 out of 60 gives 12. stats[8] must be non-zero.
                                final int n51 = 24 * sprite.health / sprite.stats[8];
                                g.fillRect(slotX + 16 - 7 + 2, Viewport.viewTop + 2 + 24 - n51 + 6 + 10, 4, n51);
                                g.setColor(-7829368);
                                g.drawRect(slotX + 16 - 7 + 2, Viewport.viewTop + 2 + 6 + 10, 4, 24);
                                slotX -= 28;
                            }
                        }
                    }
                }

                if (counters[10] > 0) {
                    if (Squad.pursuitTarget == null) {
                        counters[10] = 0;
                    } else {
                        if (Squad.pursuitTarget.kind == 58) {
                            keyboardEnabled = false;
                        } else {
                            keyboardEnabled = true;
                        }
                        // Bar width is 30 scaled by actionTimer / actionDelay: 5 of 20 gives 7
                        // pixels. actionDelay must be non-zero.
                        drawFrameBar(g, Squad.pursuitTarget.posX - cameraX2 - 20, Squad.pursuitTarget.posY - cameraY - 35,
                                30, 30 * Squad.actionTimer / Squad.actionDelay, -67426304);
                    }
                }

                if (counters[20] > 0) {
                    text = "";
                    appendInt(counters[20]);
                    drawText(g, -2, 110, Viewport.viewTop + 10, 20, 1, 0);
                }

                if (counters[12] > 0) {
                    doorSprite.posX = (short) Viewport.offsetX;
                    doorSprite.posY = (short) (Viewport.offsetY + Viewport.viewTop);
                    doorSprite.advance();
                    doorSprite.render(g, true);
                }

                if (counters[3] > 0) {
                    clearScreen(g, 16711680, true);
                }

                if (counters[4] > 0 && mode != 4 && mode != 3 && mode != 5) {
                    g.setClip(0, 120, 240, 40);
                    g.setColor(17, 51, 51);
                    g.fillRect(0, 121, 240, 39);
                    g.setColor(9290478);
                    g.drawLine(0, 120, 240, 120);
                    g.drawLine(0, 159, 320, 159);
                    text = "";
                    if (alertIds[1] == 58) {
                        appendText(58);
                        text = text + " ";
                        appendInt(Sprite.rewardValue);
                    } else if (alertIds[1] == 57) {
                        appendInt(Sprite.itemCount);
                        text = text + " ";
                        if (Sprite.itemCount > 1) {
                            appendText(52);
                        } else {
                            appendText(57);
                        }
                    } else {
                        appendText(alertIds[1]);
                    }
                    if (alertIds[1] != 58 && alertIds[1] != 57) {
                        drawWrappedText(g, alertIds[1], 0, 0, 120, 240, 40, 23, 3, 32, 0, -1);
                    } else {
                        drawText(g, -2, 120, 94, 17, 32, 1);
                        drawText(g, -2, 120, 134, 17, 32, 1);
                    }
                }

                // The timer counts down only while it is positive and mode is not 1. Text appears
                // once it drops below 20, so any value above 20 is a delay first.
                if (alertTimers[0] > 0 && mode != 1 && (--alertTimers[0] < 20 && Squad.head != null)) {
                    short n56;
                    // Ids with any of the 0x8400 bits set index altLabels by their low ten bits;
                    // all other ids index labels.
                    final String s = ((n56 = alertIds[0]) & 0x8400) != 0 ? altLabels[n56 & 0x3ff] : labels[n56];
                    labelFont.stringWidth(s);
                    labelFont.getHeight();
                    g.setColor(16777215);
                    g.setColor(0);
                    g.fillRect(0, 273, 240, 26);
                    drawText(g, alertIds[0], 2, 275, 20, 0, 1);
                    // Requests a repaint of the HUD strip from hudImage in the mode check further
                    // down, which then clears the request.
                    counters[7] = 1;
                }

                if (counters[2] > 0) {
                    g.setClip(0, 0, Viewport.viewWidth, Viewport.viewHeight);
                    if (counters[2] > 1) {
                        clearScreen(g, 16777215, false);
                    } else {
                        g.setColor(16777215);
                        g.fillArc(34, 27, 110, 110, 0, 360);
                        int n57 = 2;
                        // pathData is read as triangles of six shorts, and each triangle reuses
                        // the last vertex of the one before it. Ten values give the triangles 0..5
                        // and 4..9, so the length must be 4k + 2 or the last read runs past the
                        // end.
                        while (n57 < pathData.length) {
                            n57 -= 2;
                            g.fillTriangle(pathData[n57++], pathData[n57++], pathData[n57++], pathData[n57++],
                                    pathData[n57++], pathData[n57++]);
                        }
                    }
                    // The counter keeps rising, so the circle is drawn on the first frame only;
                    // every later frame takes the clearScreen branch.
                    counters[2]++;
                }

                if (counters[15] == 1) {
                    final int n59 = 27 + difficulty + 1;
                    // At zero or below the banner holds still. Above it, the texts slide in from y
                    // 7 at a counter of 19 to y 128 at a counter of 1.
                    if (counter <= 0) {
                        g.setClip(0, 0, 240, 320);
                        g.setColor(2039606);
                        g.fillRect(0, 134, 240, 75);
                        drawText(g, 27, 120, 140, 17, 0, 0);
                        drawText(g, n59, 120, 164, 17, 0, 0);
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 56);
                        g.setColor(-9993830);
                        g.drawLine(0, 54, 240, 54);
                        drawText(g, 60, 120, 15, 17, 0, 1);
                        if (difficulty != 10) {
                            if (counter == 0) {
                                // The rating is updated only on the frame the counter equals zero.
                                updateRating();
                            }
                            // One icon is added per frame as the counter goes negative, up to
                            // barValue. Three icons start at (240 - 45) / 2 = 97 and sit 16 pixels
                            // apart.
                            int n64 = barValue;
                            if (barValue > Math.abs(counter)) {
                                n64 = Math.abs(counter);
                            }
                            final int n65 = 240 - n64 * 15 >> 1;
                            for (int n66 = 0; n66 < n64; n66++) {
                                barSprite.setFrame(43, 0, n65 + (n66 << 4), 186);
                                barSprite.render(g, true);
                            }
                        }
                    } else if (counter < 20) {
                        g.setClip(0, 0, 240, 320);
                        final int n67 = (20 - counter) * 15;
                        for (int n68 = 0; n68 < 75; n68 += 2) {
                            g.setColor(55, 52, 73);
                            g.drawLine(0, n68 + 134, n67 + n68, n68 + 134);
                            g.setColor(31, 31, 54);
                            g.drawLine(240 - n67 - 18 + n68, n68 + 134 + 1, 240, n68 + 134 + 1);
                        }
                        drawText(g, 27, 120, 134 - counter * 134 / 20, 17, 0, 0);
                        drawText(g, n59, 120, 152 + counter * 134 / 20, 17, 0, 0);
                    }
                } else if (counters[15] >= 10 && counters[15] <= 12) {
                    g.setClip(0, 0, 240, 320);
                    g.setColor(2039606);
                    g.fillRect(0, 134, 240, 50);
                    g.fillRect(0, 0, 240, 56);
                    g.setColor(-9993830);
                    g.drawLine(0, 54, 240, 54);
                    drawText(g, 60, 120, 15, 17, 0, 1);
                    int messageId = 0;
                    if (counters[15] == 11) {
                        messageId = 1033;
                    } else if (counters[15] == 12) {
                        messageId = 1037;
                    }
                    // A negative counter gives a negative remainder, so the text blinks five
                    // frames on and five off between -40 and 0, then stays on.
                    if (counter % 10 < -4 || counter < -40) {
                        drawWrappedText(g, messageId, 0, 1, 134, 238, 49, 16, 3, 1, 2, -1);
                    }
                }

                if (mode != 4 && mode != 3) {
                    if (counters[7] > 0) {
                        g.setClip(0, Viewport.viewTop + Viewport.viewHeight, 240, 22);
                        g.drawImage(hudImage, 0, Viewport.viewTop + Viewport.viewHeight, 20);
                        g.setColor(0);
                        g.drawLine(0, 319, 240, 319);
                        counters[7] = 0;
                    }
                } else {
                    if (counters[5] > 0) {
                        g.setClip(0, 0, 240, 320);
                        g.setColor(0);
                        if (barValue > 1) {
                            g.fillRect(17, 130, 206, 8 * (barValue - 1));
                            g.setColor(-9993830);
                            int bottom = 130 + 8 * (barValue - 1);
                            g.drawLine(17, 130, 17, bottom);
                            g.drawLine(222, 130, 222, bottom);
                            g.drawLine(17, bottom, 222, bottom);
                        }
                        g.setColor(17, 51, 51);
                        g.fillRect(17, 105, 206, 26);
                        g.setColor(132, 206, 238);
                        g.drawRect(17, 105, 205, 26);
                        drawText(g, 38, 120, 109, 17, 0, 1);
                    }
                    g.setClip(0, 0, 240, 320);
                    g.setColor(0);
                    if (counters[21] <= 0 && counters[16] <= 0) {
                        g.fillRect(0, 0, 240, 28);
                        g.setColor(-9993830);
                        g.drawLine(0, 28, 240, 28);
                    } else {
                        g.fillRect(0, 0, 240, 56);
                        g.setColor(-9993830);
                        g.drawLine(0, 54, 240, 54);
                    }
                    int hintId = -1;
                    if (counters[16] > 0) {
                        hintId = counters[16];
                        drawText(g, 60, 120, 15, 17, 0, 1);
                    } else if (counters[5] > 0) {
                        drawText(g, 60, 120, 5, 17, 0, 1);
                        // The box grows by 2 * barStep per frame. At 7 or more it is reset to 6
                        // before the step, so the height settles and the text is drawn every
                        // frame. A negative value stops growth by zeroing barStep.
                        if (barValue >= 7) {
                            barValue = 6;
                            int lines = countLines(counters[5], 0, 194, 4);
                            drawWrappedText(g, counters[5], 0, 19, 132, 210, 54, 24, 1 | (lines > 3 ? 16 : 2), 0, 0, -1);
                        } else if (barValue < 0) {
                            barStep = 0;
                        }
                        barValue += barStep << 1;
                    } else if (counters[21] > 0) {
                        hintId = counters[21];
                        drawText(g, 60, 120, 15, 17, 0, 1);
                    } else if (levelData == null || levelDataIndex > 12) {
                        drawText(g, 60, 120, 5, 17, 0, 1);
                    }
                    drawHud(8, 0, hintId);
                    g.setClip(0, 0, 240, 320);
                    if (counters[21] <= 0 && counters[16] <= 0) {
                        if (counters[5] > 0) {
                            g.setColor(0);
                            g.fillRect(0, 299, 240, 21);
                            g.setColor(-9993830);
                            g.drawLine(0, 299, 240, 299);
                        } else {
                            g.drawImage(hudImage, 0, Viewport.viewHeight + Viewport.viewTop, 20);
                            g.setColor(0);
                            g.drawLine(0, 319, 240, 319);
                        }
                    } else {
                        int panelTop = Viewport.viewTop + Viewport.viewHeight - 21;
                        g.setColor(0);
                        g.fillRect(0, panelTop, 240, 42);
                        g.setColor(-9993830);
                        g.drawLine(0, panelTop, 240, panelTop);
                        drawWrappedText(g, hintId, 0, 4, panelTop, Viewport.viewWidth - 8, 42, 10, 3, 0, 1, -1);
                    }
                    barSprite.setFrame(7, 0, 14, 318);
                    barSprite.render(g, true);
                }

                if (mode != 4 && mode != 3 && counters[8] > 0 && (mode != 5 || counter >= 0)
                        && (counters[19] <= 0 || !paused2)) {
                    if (clockImage == null) {
                        clockImage = Image.createImage(120, 19);
                        clockGraphics = clockImage.getGraphics();
                    }
                    if (screenState == 0) {
                        g.setClip(0, 0, 240, 320);
                        g.setColor(3431020);
                        g.fillRect(0, 0, 120, 19);
                        g.setColor(9290478);
                        g.drawLine(0, 19, 240, 19);
                        if (mode == 0) {
                            bonusPoints--;
                        }
                        // the clock image is redrawn once every ten frames
                        if (bonusPoints < 0) {
                            bonusPoints = 9;
                            clockGraphics.setColor(3431020);
                            clockGraphics.fillRect(0, 0, 12, 19);
                            clockGraphics.setColor(1781817);
                            clockGraphics.fillTriangle(0, 0, 11, 0, 11, 11);
                            clockGraphics.fillRect(11, 0, 109, 19);
                            clockGraphics.setColor(3431020);
                            clockGraphics.fillTriangle(109, 0, 120, 0, 120, 11);
                            if (++clockSeconds > 59) {
                                clockSeconds = 0;
                                clockMinutes++;
                            }
                            if (clockMinutes > 59) {
                                clockMinutes = 0;
                                clockHours++;
                            }
                            if (clockHours > 23) {
                                clockHours = 0;
                            }
                            text = "";
                            // Values below 10 get a leading zero, so 7 shows as 07.
                            if (clockHours < 10) {
                                appendInt(0);
                            }
                            appendInt(clockHours);
                            appendText(93);
                            if (clockMinutes < 10) {
                                appendInt(0);
                            }
                            appendInt(clockMinutes);
                            appendText(93);
                            if (clockSeconds < 10) {
                                appendInt(0);
                            }
                            appendInt(clockSeconds);
                            drawText(clockGraphics, -2, 19, 3, 20, 33, 0);
                        }
                        g.drawImage(clockImage, 120, 0, 20);
                        if (bgmPaused && mode == 0) {
                            final short n69 = anchorEntity.stats[6];
                            // n70 is read before bonusCounter moves, and bonusCounter rises once
                            // per ten frames when bonusPoints is zero. The shown value is n70
                            // followed by bonusPoints as tenths.
                            final int n70 = bonus2 - (bonusCounter - 1);
                            if (mode == 0 && bonusPoints == 0) {
                                bonusCounter++;
                            }
                            // Below 30 the count uses style 2 on every fourth frame, which makes
                            // it flash.
                            boolean urgent = n70 < 30;
                            int n73 = urgent ? 2 : 1;
                            if (mode == 0) {
                                text = "";
                                appendInt(n70);
                                text = text + " ";
                                text = text + ".";
                                if (!urgent || frameCounter2 % 4 != 0) {
                                    n73 = 1;
                                }
                                final int nextX = drawText(g, -2, 120, 23, 17, 35, n73);
                                text = "";
                                appendInt(bonusPoints);
                                drawText(g, -2, nextX, 28, 20, 33, n73);
                                if (counters[24] > 0) {
                                    counters[24]--;
                                    text = "";
                                    appendText(23);
                                    text = text + " ";
                                    appendInt(anchorEntity.extra.stats[9]);
                                    // The line is drawn on 6 of every 10 frames.
                                    if (counters[24] % 10 < 6) {
                                        drawText(g, -2, 120, 40, 17, 33, 0);
                                    }
                                }
                                // Nine shots are fired: one at the point 120, 160 from the camera,
                                // four at diagonal offsets of 70 and four at offsets of 30. The
                                // level then restarts.
                                if (mode == 0 && n70 == 0 && bonusPoints == 0) {
                                    actors[n69].fire(0, (short) (cameraX + 120), (short) (cameraY2 + 160), (short) 5, (byte) 0, true);
                                    actors[n69].fire(0, (short) (cameraX + 120 + 70), (short) (cameraY2 + 160 + 70), (short) 5,
                                            (byte) 0, true);
                                    actors[n69].fire(0, (short) (cameraX + 120 - 70), (short) (cameraY2 + 160 - 70), (short) 5,
                                            (byte) 0, true);
                                    actors[n69].fire(0, (short) (cameraX + 120 + 70), (short) (cameraY2 + 160 - 70), (short) 5,
                                            (byte) 0, true);
                                    actors[n69].fire(0, (short) (cameraX + 120 - 70), (short) (cameraY2 + 160 + 70), (short) 5,
                                            (byte) 0, true);
                                    actors[n69].fire(0, (short) (cameraX + 120 + 30), (short) (cameraY2 + 160 + 30), (short) 5,
                                            (byte) 0, true);
                                    actors[n69].fire(0, (short) (cameraX + 120 - 30), (short) (cameraY2 + 160 - 30), (short) 5,
                                            (byte) 0, true);
                                    actors[n69].fire(0, (short) (cameraX + 120 + 30), (short) (cameraY2 + 160 - 30), (short) 5,
                                            (byte) 0, true);
                                    actors[n69].fire(0, (short) (cameraX + 120 - 30), (short) (cameraY2 + 160 + 30), (short) 5,
                                            (byte) 0, true);
                                    startLevel(Squad.head, -1);
                                }
                            }
                        }
                    }
                }

                if (mode != 4 && mode != 3 && !paused2 && counters[23] > 0 && easyMode) {
                    int n77 = 0;
                    int n2 = 0;
                    int n = 0;
                    int n78 = 0;
                    switch (selectedKind) {
                        case 0:
                            n77 = 5;
                            n2 = 25;
                            n = 12;
                            n78 = 15;
                            break;
                        case 7:
                            n77 = 11;
                            n2 = 18;
                            n = 6;
                            n78 = 13;
                            break;
                        case 9:
                            n77 = 10;
                            n2 = 18;
                            n = 6;
                            n78 = 13;
                            break;
                        default:
                            break;
                    }
                    int n6;
                    // The tooltip uses at most four lines. It is hidden while the cursor is inside
                    // it: with two lines, the cursor must be more than 36 pixels below bounds[1].
                    if ((n6 = countLines(musicTrack, 0, Viewport.viewWidth - n2 - 2, 4)) > 4) {
                        n6 = 4;
                    }
                    if (Squad.cursor.posY > bounds[1] + n6 * 13 + 10) {
                        g.setClip(0, 0, 240, 320);
                        g.setColor(3364198);
                        if (n6 <= 1) {
                            g.fillRect(0, 0, Viewport.viewWidth, 25);
                            g.setColor(13496568);
                            g.drawRect(0, 0, Viewport.viewWidth - 1, 25);
                            drawWrappedText(g, musicTrack, 0, n2 + 2 + 10, n6 == 4 ? 5 : 3, Viewport.viewWidth - 2 - n2 - 20,
                                    25, 24, (n6 == 4 ? 16 : 2) | 1, 0, 0, 4);
                        } else {
                            g.fillRect(0, 0, Viewport.viewWidth, n6 * 25 + 3);
                            g.setColor(13496568);
                            g.drawRect(0, 0, Viewport.viewWidth - 1, n6 * 25 + 3);
                            drawWrappedText(g, musicTrack, 0, n2 + 2 + 10, n6 == 4 ? 5 : 1, Viewport.viewWidth - 2 - n2 - 20,
                                    n6 * 25 + 3, 24, (n6 == 4 ? 16 : 2) | 1, 0, 0, 4);
                        }
                        // A selectedKind of -1 skips the icon. Kinds other than 0, 7 and 9 leave
                        // every icon offset at zero.
                        if (selectedKind != -1) {
                            bossEntity.setAnimation(n77);
                            if (n6 == 1 && n77 == 5) {
                                bossEntity.posX = (short) ((n2 + n >> 1) - 2 + 5);
                                bossEntity.posY = 22;
                            } else {
                                bossEntity.posX = (short) ((n2 + n >> 1) + 5);
                                bossEntity.posY = (short) (selectedKind != 0 ? (n6 * 16 + 3 + n78 >> 1) - 3
                                        : (n6 * 16 + 3 >> 1) + 8);
                            }
                            bossEntity.render(g, true);
                        }
                    }
                }
            }

            // These are one-frame requests, cleared after each draw, so they must be set again
            // every frame.
            counters[3] = 0;
            counters[20] = 0;
            if (gameStarted) {
                counters[7] = 1;
                gameStarted = false;
            }
            if (paused2 || counters[19] == 3) {
                int messageId = -1;
                // -1 is excluded because all its bits are set and it would match the flag tests.
                if (counters[19] != -1) {
                    if ((counters[19] & 0x40) > 0) {
                        switch (counters[19] & 0xf) {
                            case 0:
                                if (Squad.chainLength == 1) {
                                    // Setting bit 2 makes later frames take case 2, which shows
                                    // the same message 130.
                                    counters[19] |= 2;
                                    messageId = 130;
                                    break;
                                }
                                messageId = 126;
                                break;
                            case 1:
                                messageId = 127;
                                break;
                            case 2:
                                if (Squad.chainLength == 1) {
                                    messageId = 130;
                                    break;
                                }
                                messageId = 128;
                                break;
                            default:
                                break;
                        }
                    } else if ((counters[19] & 0x80) > 0) {
                        messageId = 129;
                    }
                }
                if (counters[19] == 3 && !paused2) {
                    messageId = 39;
                    counters[19] = 0;
                }
                int bannerHeight = 21;
                if (messageId != -1) {
                    int lineWidth = Viewport.viewWidth - 2;
                    int lineCount;
                    if (messageId == -1) {
                        lineCount = 0;
                    } else {
                        String message;
                        if ((messageId & 0x8400) != 0) {
                            message = altLabels[messageId & 0x3ff];
                        } else {
                            message = labels[messageId];
                        }
                        // rough line count, assuming 18 pixels per character
                        int length;
                        // The line count is the length times 18, divided by the width and rounded
                        // up. For 30 characters and a width of 238: 540 / 238 gives 2 with a
                        // remainder, so 3 rows and a banner 81 pixels high.
                        int rows = (length = message.length()) * 18 / lineWidth;
                        if (length * 18 % lineWidth > 0) {
                            rows++;
                        }
                        lineCount = rows;
                    }
                    bannerHeight = lineCount * 24 + 5 + 4;
                    g.setClip(0, 0, 240, bannerHeight);
                    g.setColor(3364198);
                    g.fillRect(0, 0, 240, bannerHeight);
                    g.setColor(13496568);
                    g.drawLine(0, bannerHeight - 2, 240, bannerHeight - 2);
                    drawWrappedText(g, messageId, 0, 0, 1, Viewport.viewWidth, bannerHeight - 3, 24, 3, 0, 0, 4);
                }
                if (paused2) {
                    // inset moves the top corners and the top arrow below the banner.
                    int inset = bannerHeight - (Viewport.viewTop + 3);
                    g.setClip(0, Viewport.viewTop, Viewport.viewWidth, Viewport.viewHeight);
                    g.setColor(2351661);
                    drawCorner(g, 1, Viewport.viewTop + 3 + inset, 20, 0);
                    drawCorner(g, 1, Viewport.viewTop + Viewport.viewHeight - 3, 20, 1);
                    drawCorner(g, 0 + Viewport.viewWidth - 3, Viewport.viewTop + 3 + inset, 20, 2);
                    drawCorner(g, 0 + Viewport.viewWidth - 3, Viewport.viewTop + Viewport.viewHeight - 3, 20, 3);
                    final int n102 = 0 + Viewport.offsetX;
                    final int n103 = 0 + Viewport.viewWidth - 1;
                    final int top = Viewport.viewTop + 1;
                    final int offsetY = Viewport.viewTop + Viewport.offsetY;
                    final int bottom = Viewport.viewTop + Viewport.viewHeight - 1;
                    g.fillTriangle(1, offsetY, 6, offsetY + 6, 6, offsetY - 6);
                    g.fillTriangle(n103, offsetY, n103 - 5, offsetY + 6, n103 - 5, offsetY - 6);
                    g.fillTriangle(n102, top + inset, n102 - 6, top + 5 + inset, n102 + 6, top + 5 + inset);
                    g.fillTriangle(n102, bottom, n102 - 6, bottom - 5, n102 + 6, bottom - 5);
                }
            }
        }
    }
}
