import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * All game state is kept in static fields shared by every method of the canvas.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    public static Sprite[] objects;
    public static Sprite focusObject;
    public static Sprite auxSprite;
    public static Sprite activeEntity;
    public static Sprite bannerSprite;
    private static Sprite camera;
    private static Sprite bombSprite;
    public static int frameCounter;
    public static byte mode;
    private static int counter;
    private static boolean paused3;
    public static Sprite[] actors;
    public static Squad currentMenu;
    public static Sprite activeScreen;
    public static byte currentLayer;
    private static int lives2;
    private static int clipMinY;
    private static int bonusTimer;
    private static int camOffsetY;
    private static int[] layerWidths;
    private static int[] levelHeights;
    public static byte[][] tileData;
    public static int tileSize;
    public static int tileShift;
    private static short[][] layerTiles;
    private static byte[][] levelBytes;
    private static short[] tileAttrs;
    private static byte[] enemyTypes;
    public static short cameraX;
    public static short cameraY2;
    private static short mapMaxX;
    private static short mapHeight;
    public static short[] bounds = new short[4];
    public static Vector pendingEvents = new Vector(24);
    public static Vector activeEffects = new Vector(20);
    private static Sprite anchorEntity;
    private static Sprite companionEntity;
    public static short[] colStarts;
    public static Sprite[][] spriteGrid;
    public static boolean paused;
    private static int phase;
    public static boolean paused2;
    public static Random random;
    public static byte gameState;
    private static byte fadeDirection;
    private static GlyphSet[] fonts;
    private static byte maxMenuIndex;
    public static boolean clipDirty;
    private static int elapsedFrames;
    public static Image[] images;
    public static GlyphSet[] animBanks;
    private static String[] labels;
    private static String[] extraStringTable;
    private static short[] itemCounts;
    private static int entityCount;
    private static int animFrame;
    private static byte[] alertTimers;
    private static short[] alertIds;
    private static boolean eventPending;
    private static int bonus;
    private static int bonusPoints;
    private static byte[][] controlState;
    private static int bonusCounter;
    public static boolean exitOpen;
    private static short[] boundsBox;
    private static byte[] hitFlags;
    private static int deltaX;
    private static int barValue;
    private static int barStep;
    private static int hitCount;
    private static int bonus2;
    public static int[] counters;
    private static int loadedCount;
    private static int pointIndex;
    private static int[] enemyHP;
    private static int[] enemyMaxHP;
    public static int[] pathBuffer;
    private static int accum;
    private static int accumX;
    private static int accumY;
    public static boolean suspended;
    public static int lives;
    public static int idleTicks;
    private static int[][] keyRepeat;
    private static int actionFlags;
    private static int lastTick;
    private static short[] itemX;
    private static int[] itemY;
    private static short[] itemTypes;
    private static boolean hasSavedState;
    public static short[][] levelData;
    public static int levelDataIndex;
    public static boolean hasNextLevel;
    private static Sprite[] bulletPool;
    public static int[] bulletCountByType;
    private static int lastState;
    private static int lastHitIndex;
    private static int nextSpawnIndex;
    public static boolean blinking;
    private static int scrollOffsetX;
    private static int lastSelection;
    private static boolean canSave;
    private static boolean canLoad;
    private static byte difficulty2;

    static {
        frameCounter = 0;
        paused3 = false;
        currentMenu = null;
        activeScreen = null;
        currentLayer = -1;
        gameState = -4;
        fadeDirection = (byte) 0;
        maxMenuIndex = (byte) 0;
        random = new Random();
    }

    /**
     * Each action bit accepts two key codes. Unknown codes give 0, which updateActions ignores.
     */
    private static int keyCodeToMask(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_NUM0 /*48*/:
                return 16;
            case Canvas.KEY_NUM1 /*49*/:
                return 32;
            case Canvas.KEY_NUM2 /*50*/:
                return 64;
            case Canvas.KEY_NUM3 /*51*/:
                return 128;
            case Canvas.KEY_NUM4 /*52*/:
                return 256;
            case Canvas.KEY_NUM5 /*53*/:
                return 512;
            case Canvas.KEY_NUM6 /*54*/:
                return 1024;
            case Canvas.KEY_NUM7 /*55*/:
                return 2048;
            case Canvas.KEY_NUM8 /*56*/:
                return 4096;
            case Canvas.KEY_NUM9 /*57*/:
                return 8192;
            case Canvas.KEY_POUND /*35*/:
                return 32768;
            case Canvas.KEY_STAR /*42*/:
                return 16384;
            case -6:
            case -2100:
                return 131072;
            case -1:
            case -100:
                return 1;
            case -2:
            case -600:
                return 2;
            case -3:
            case -200:
                return 4;
            case -4:
            case -500:
                return 8;
            case -7:
            case -2200:
                return 65536;
            case -5:
            case -2000:
                return 262144;
            default:
                return 0;
        }
    }

    /**
     * Reads one bit of idleTicks. It is cleared only when it was set and clear is true.
     */
    public static final boolean takeKeyFlag(int flag, boolean clear) {
        boolean set;
        if ((idleTicks & flag) != 0) {
            set = true;
        } else {
            set = false;
        }
        if (set && clear) {
            idleTicks &= ~flag;
        }
        return set;
    }

    public static final boolean isActionSet(int index) {
        // Java masks shift counts to 5 bits, so index 32 tests the same bit as index 0.
        if ((actionFlags & (1 << index)) != 0) {
            return true;
        }
        return false;
    }

    /**
     * keyRepeat[group][0] is the position reached in that group's key sequence, starting at 1.
     * Entries 1.. are the key masks expected in order. A matching press advances the group. Any
     * other press resets it to 1 without counting as the first key of a new attempt. A zero press
     * leaves all progress untouched.
     */
    private static void updateActions(int pressed) {
        if (pressed != 0) {
            int group = 0;
            while (group < keyRepeat.length) {
                int step = keyRepeat[group][0];
                if ((keyRepeat[group][step] & pressed) != 0) {
                    step++;
                    if (step == keyRepeat[group].length) {
                        if (group == 3) {
                            maxMenuIndex = (byte) (elapsedFrames - 1);
                            canSave = true;
                        } else if (group == 2) {
                            Squad.ammoCounts[0] = 4;
                            Squad.ammoCounts[1] = 4;
                            drawHud(2, 0, Squad.ammoCounts[0]);
                            drawHud(2, 1, Squad.ammoCounts[1]);
                        } else if (group == 4) {
                            startLevel(Squad.head, 1);
                        } else if (group == 5) {
                            startLevel(Squad.head, -1);
                        }
                        // Completing sequence 0, 1 or 2 toggles the action bit with the same
                        // number.
                        if (group < 3) {
                            int bit = group;
                            if (isActionSet(bit)) {
                                actionFlags &= ~(1 << bit);
                            } else if (bit == 7) {
                                actionFlags = bit;
                            } else {
                                actionFlags |= 1 << bit;
                            }
                        }
                        step = 1;
                    }
                } else {
                    step = 1;
                }
                keyRepeat[group][0] = step;
                group++;
            }
        }
    }

    public static final void saveGameState(int index) {
        if (index >= 0) {
            deltaX = actors[index].bounds[3];
            if (deltaX >= 0) {
                actors[deltaX].flags |= 16;
                actors[deltaX].flags |= 512;
                actors[deltaX].refresh();
            }
        }
        // itemX slot layout, read back by restoreGameState: 0 index, 1 chain length, 2 anchor id,
        // 6 level, 7 and 8 ammo, 9 world, 10 camera id or -1, 11 lives, 15 and 16 bonus counters.
        itemX[11] = (short) lives;
        itemX[0] = (short) index;
        itemX[1] = (short) Squad.chainLength;
        itemX[2] = anchorEntity.id;
        itemX[6] = (short) Sprite.currentLevel;
        itemX[7] = (short) Squad.ammoCounts[0];
        itemX[8] = (short) Squad.ammoCounts[1];
        itemX[9] = (short) Sprite.currentWorld;
        if (camera != null) {
            itemX[10] = camera.id;
        } else {
            itemX[10] = (short) -1;
        }
        itemX[15] = (short) bonusCounter;
        itemX[16] = (short) bonus2;
        // itemY[k] holds bulletCountByType[k + 1] for k 0..8. Restore copies back only itemY[1..8]
        // into bulletCountByType[2..9], so bulletCountByType[1] is not restored.
        System.arraycopy(bulletCountByType, 1, itemY, 0, 9);
        System.arraycopy(Squad.slotTimers, 0, itemTypes, 0, 4);
        hasSavedState = true;
        Sprite.tickCount = 0;
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null) {
                actors[i].reset();
            }
        }
    }

    private static void restoreGameState() {
        if (hasSavedState) {
            resetLevelState();
            bonusPoints = 0;
            Squad.regrouping = false;
            Squad.attackSlot = -1;
            Squad.cancelTimer = -1;
            for (int row = 0; row < spriteGrid.length; row++) {
                for (int col = 0; col < spriteGrid[row].length; col++) {
                    spriteGrid[row][col] = null;
                }
            }
            Sprite.tickCount = 0;
            for (int i = 0; i < actors.length; i++) {
                if (actors[i] != null) {
                    actors[i].restore();
                }
            }
            // Action flags are held at zero while squads are rebuilt, then put back at line 330.
            int savedActions = actionFlags;
            actionFlags = 0;
            Squad squad = Squad.head;
            while (squad != null) {
                squad.release();
                squad = squad.nextInChain;
            }
            Squad.head = null;
            for (int i = 0; i < itemTypes.length; i++) {
                short entry = itemTypes[i];
                if (entry >= 0) {
                    // Clearing bit 2048 (mask -2049) recovers the actor index. A negative entry
                    // marks an empty slot.
                    squad = (Squad) actors[entry & -2049];
                    squad.release();
                    // Sets flags 8 and 512 and clears 1024 and 32768 (mask -33793) before
                    // reinitialising.
                    squad.flags |= 520;
                    squad.flags &= -33793;
                    squad.initialize(true);
                    ((Sprite) squad).dir = 0;
                }
            }
            for (int i = 0; i < itemTypes.length; i++) {
                short entry = itemTypes[i];
                // Only slots tagged with bit 2048 get the 200-point hit and leave pendingEvents.
                // Slot value 0 is excluded here.
                if (entry > 0 && (entry & 2048) == 2048) {
                    squad = (Squad) actors[entry & -2049];
                    squad.onHit(null, 200);
                    squad.flags |= 16777216;
                    pendingEvents.removeElement(squad);
                }
            }
            if (Squad.head.stage != 9) {
                Squad.regroup();
            }
            Squad.mode = (byte) Squad.head.bounds[8];
            actionFlags = savedActions;
            lastTick++;
            anchorEntity = actors[itemX[2]];
            phase = 0;
            Sprite.currentWorld = itemX[9];
            lives = itemX[11];
            bonusCounter = itemX[15];
            bonus2 = itemX[16];
            Sprite.currentLevel = itemX[6];
            Squad.ammoCounts[0] = itemX[7];
            Squad.ammoCounts[1] = itemX[8];
            drawHud(2, 0, Squad.ammoCounts[0]);
            drawHud(2, 1, Squad.ammoCounts[1]);
            System.arraycopy(itemTypes, 0, Squad.slotTimers, 0, 4);
            // Only the first restore lowers itemY[5], which feeds bulletCountByType[6], by 2000.
            if (lastTick == 1) {
                itemY[5] -= 2000;
            }
            System.arraycopy(itemY, 1, bulletCountByType, 2, 8);
            if (Squad.head == null || Squad.head.stage != 9) {
                // Cursor sits 48 units ahead of the head in its facing direction. The camera
                // starts on the head, offset by the view position.
                Squad.cursor.posX = (short) (Squad.head.posX + (Sprite.offsetX[((Sprite) Squad.head).dir] * 48));
                Squad.cursor.posY = (short) (Squad.head.posY + (Sprite.offsetY[((Sprite) Squad.head).dir] * 48));
                cameraX = (short) (Squad.head.posX - Camera.viewX);
                cameraY2 = (short) (Squad.head.posY - Camera.viewY);
            } else {
                Squad.cursor.posX = Squad.head.posX;
                Squad.cursor.posY = (short) (Squad.head.posY + 48);
                if (suspended) {
                    Squad.cursor.posX = (short) (Squad.cursor.posX + 30);
                }
                cameraX = (short) (Squad.cursor.posX - Camera.viewX);
                cameraY2 = (short) (Squad.cursor.posY - Camera.viewY);
                Squad.head.update();
            }
            // Camera is clamped to 0..mapMaxX horizontally and 0..mapHeight vertically.
            if (cameraX < 0) {
                cameraX = (short) 0;
            } else if (cameraX > mapMaxX) {
                cameraX = mapMaxX;
            }
            if (cameraY2 < 0) {
                cameraY2 = (short) 0;
            } else if (cameraY2 > mapHeight) {
                cameraY2 = mapHeight;
            }
            counters[3] = 0;
            counters[15] = 0;
            counters[4] = 0;
            counters[16] = -1;
            counters[5] = -1;
            counters[21] = -1;
            counters[11] = 0;
            counters[9] = 0;
            clipDirty = true;
            gameState = (byte) 0;
            setState((byte) 0, 0);
            eventPending = false;
            for (int i = 0; i < 2; i++) {
                alertTimers[i] = (byte) 0;
            }
            // If the saved anchor is the companion, the anchor moves on to its next link and the
            // saved camera is not restored.
            if (anchorEntity == companionEntity) {
                anchorEntity = companionEntity.nextLink;
            } else if (itemX[10] >= 0) {
                camera = actors[itemX[10]];
            }
            barValue = 0;
            barStep = 1;
            counters[5] = anchorEntity.bounds[7];
            hitCount = anchorEntity.bounds[10];
            setState((byte) 3, -30);
            Minion.recentCountA = 0;
            Minion.recentCountB = 0;
        }
    }

    private static void resetLevelState() {
        Sprite.spawnCount = 0;
        Sprite.nextId = 0;
        counters[2] = 0;
        enemyHP[0] = 0;
        enemyMaxHP[0] = 0;
        pathBuffer[0] = 0;
        // Ten slots at stride 3 starting at index 3 (3, 6, ... 30) are marked -1, so these arrays
        // need at least 31 entries.
        for (int slot = 0; slot < 10; slot++) {
            enemyHP[(slot * 3) + 3] = -1;
            enemyMaxHP[(slot * 3) + 3] = -1;
            pathBuffer[(slot * 3) + 3] = -1;
        }
        camera = null;
        levelDataIndex = -1;
        levelData = null;
        activeScreen = null;
        currentMenu = null;
        Squad.nextSlot = 0;
        Squad.head = null;
        Squad.lastTarget = null;
        Squad.retreating = false;
        if (paused2) {
            setInGame(false);
        }
        Squad.dwellTimer = -1;
        pendingEvents.removeAllElements();
        activeEffects.removeAllElements();
        Sprite.deadList.removeAllElements();
        Sprite.freeList.removeAllElements();
        // Collect after emptying the vectors, then trimToSize shrinks their backing arrays so
        // cleared capacity is not kept.
        System.gc();
        pendingEvents.trimToSize();
        activeEffects.trimToSize();
        Sprite.deadList.trimToSize();
        Sprite.freeList.trimToSize();
        loadedCount = 0;
        pointIndex = 0;
        Squad.deferredTarget = null;
        for (int i = 0; i < 3; i++) {
            Squad.carrySlots[i] = null;
        }
        Squad.carryCount = 0;
        counters[23] = -1;
    }

    public static final void applyKeyframes(short[][] frames, int time) {
        for (int f = 0; f < frames.length; f++) {
            short[] track = frames[f];
            int now = time;
            int prevIndex = -1;
            int nextIndex = -1;
            short[] keys = track;
            // A track whose first entry has bit 15 set is skipped. Otherwise that entry is the
            // index into actors.
            if ((track[0] & 32768) == 0) {
                Sprite sprite = actors[keys[0]];
                // Keys come in groups of four after the actor index: time, x, y, attribute bits.
                // After the scan, prevIndex is the last key at or before now and nextIndex the
                // first key after it. nextIndex stays -1 once the final key has passed. The time
                // must not be earlier than the first key.
                for (int k = 1; k < keys.length; k += 4) {
                    if (now < keys[k]) {
                        nextIndex = k;
                        break;
                    }
                    prevIndex = k;
                }
                // Attribute bits: 16384 releases the sprite and skips the rest. 32768 clears flag
                // 512, otherwise flag 512 is set. 8192 mirrors into flag bit 1. The low 8 bits go
                // to onFrameEvent as the event code.
                short attrs = keys[prevIndex + 3];
                if ((attrs & 16384) != 0) {
                    sprite.release();
                } else {
                    if ((attrs & 32768) != 0) {
                        sprite.flags &= -513;
                    } else {
                        sprite.flags |= 512;
                        if ((sprite.flags & 32768) != 0) {
                            sprite.refresh();
                        }
                    }
                    if ((attrs & 8192) != 0) {
                        sprite.flags |= 1;
                    } else {
                        sprite.flags &= -2;
                    }
                    int x = sprite.posX;
                    int y = sprite.posY;
                    if ((sprite.flags & 32) != 0 && nextIndex > 0) {
                        // When flag 32 is set and a later key exists, the sprite moves 1/(ticks
                        // left) of the remaining distance each call, so it lands on the key
                        // exactly at its time. Example: x 10, key x 40, 3 ticks left gives 10 +
                        // 30/3 = 20. Integer division truncates, so short distances may not move
                        // until the last tick.
                        x += (keys[nextIndex + 1] - x) / (keys[nextIndex] - now);
                        y += (keys[nextIndex + 2] - y) / (keys[nextIndex] - now);
                    }
                    sprite.onFrameEvent(keys[prevIndex + 3] & 255, now - keys[prevIndex], x, y);
                    sprite.commit();
                    // Kind 22 raises hasNextLevel once its last key has passed. It sets clipDirty
                    // when the next key is at most one tick away.
                    if (sprite.kind == 22) {
                        if (nextIndex < 0) {
                            hasNextLevel = true;
                        } else if (keys[nextIndex] - keys[prevIndex] <= 1) {
                            clipDirty = true;
                        }
                    }
                }
            }
        }
    }

    private static void changeState(byte state) {
        System.gc();
        lastSelection = lastHitIndex;
        scrollOffsetX = 0;
        idleTicks = 0;
        // The previous state is kept in fadeDirection. paused3 ends up false only when leaving
        // states 18-23, 30 or 34.
        fadeDirection = gameState;
        gameState = state;
        Squad.updateEnabled = false;
        switch (fadeDirection) {
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 30:
            case 34:
                paused3 = false;
                break;
            default:
                paused3 = true;
                break;
        }
        nextSpawnIndex = 999;
        accum = 0;
        lastState = -1;
        blinking = false;
        accumX = 0;
        accumY = 0;
    }

    private static void fillGradientRect(Graphics graphics, int x, int y, int width, int height, int startColor, int endColor, int extra, int vertical) {
        if (blinking) {
            int az1 = lastState;
            boolean z = false;
            if (z) {
                return;
            }
        }
        // Each channel is moved to bits 16-23 so the per-line step keeps 16 fractional bits.
        // Example: red 0 to 255 over height 255 gives step (255 << 16) / 255 = 65536, one level
        // per line. A zero height or width divides by zero.
        int startRed = startColor & 16711680;
        int startGreen = (startColor & 0xff00) << 8;
        int startBlue = (startColor & 0xff) << 16;
        int endRed = endColor & 16711680;
        int endGreen = (endColor & 0xff00) << 8;
        int endBlue = (endColor & 0xff) << 16;
        int redStep = endRed - startRed;
        int greenStep = endGreen - startGreen;
        int blueStep = endBlue - startBlue;
        int right = x + width;
        int bottom = y + height;
        int pos;
        // Mode 1 draws horizontal lines top to bottom. Any other value draws vertical lines left
        // to right.
        if (vertical == 1) {
            graphics.setColor(startColor);
            graphics.fillRect(x, y, width, height);
            redStep /= height;
            greenStep /= height;
            blueStep /= height;
            pos = y;
            while (pos < bottom) {
                graphics.setColor(startRed >> 16, startGreen >> 16, startBlue >> 16);
                graphics.drawLine(x, pos, right, pos);
                startRed += redStep * 1;
                startGreen += greenStep * 1;
                startBlue += blueStep * 1;
                pos++;
            }
            return;
        }
        redStep /= width;
        greenStep /= width;
        blueStep /= width;
        pos = x;
        while (pos < right) {
            graphics.setColor(startRed >> 16, startGreen >> 16, startBlue >> 16);
            graphics.drawLine(pos, y, pos, bottom);
            startRed += redStep * 1;
            startGreen += greenStep * 1;
            startBlue += blueStep * 1;
            pos++;
        }
    }

    private static void drawLayer(Graphics graphics, int x, int y, int index, int mode, int extra) {
        // With blinking on, mode 1 is drawn only on even lastState values.
        if (!blinking || lastState % 2 == 0 || mode != 1) {
            Sprite panel;
            if (index == -1) {
                panel = bombSprite;
            } else {
                panel = bulletPool[index];
            }
            panel.flags = 0;
            // A type 16 panel in mode 0 first blacks out the whole 240x320 screen.
            if (panel.type == 16 && mode == 0) {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(-16777216);
                graphics.fillRect(0, 0, 240, 320);
            }
            Sprite sprite = panel;
            // The frame index advances on every draw before the frame event runs.
            int i = panel.frameIndex + 1;
            sprite.frameIndex = i;
            sprite.onFrameEvent(mode, i, x, y);
            panel.render(graphics, true);
        }
    }

    private static String[] splitFields(String text, int extra) {
        int count = 0;
        int length = text.length();
        int pos = 0;
        // First pass counts separators plus one. "a~b~c" gives 3 fields. Empty text still yields
        // one entry, and a trailing separator leaves the last entry null.
        while (length >= pos) {
            pos = text.indexOf(126, pos);
            count++;
            if (pos == -1) {
                break;
            }
            pos++;
        }
        String[] fields = new String[count];
        count = 0;
        int start = 0;
        int cursor = 0;
        while (cursor < length) {
            pos = text.indexOf(126, cursor);
            // indexOf returns -1 after the last separator, so the field runs to the end of the
            // text.
            if (pos < start) {
                pos = length;
            }
            fields[count] = text.substring(start, pos);
            start = pos + 1;
            cursor = start;
            count++;
        }
        return fields;
    }

    /**
     * Each call consumes one UTF string, so the primary table must be read before the secondary
     * one. On a read error the secondary table stays null and the labels keep their old value.
     */
    private static void readStrings(DataInputStream stream, boolean primary) {
        if (!primary) {
            extraStringTable = null;
            itemCounts = null;
        }
        try {
            String text = stream.readUTF();
            if (primary) {
                labels = splitFields(text, 126);
            } else {
                extraStringTable = splitFields(text, 126);
            }
        } catch (Exception e2) {
        }
    }

    private static void loadResources2() {
        try {
            DataInputStream stream2;
            int i;
            loadResourceBanks();
            DataInputStream readStream2 = new DataInputStream("/t".getClass().getResourceAsStream("/t"));
            readStrings(readStream2, true);
            readStrings(readStream2, false);
            readStream2.close();
            String version = ((MIDlet) GloftRSVE.midlet).getAppProperty("MIDlet-Version");
            if (version != null) {
                String text = extraStringTable[23];
                if (version != null) {
                    // The 5-character placeholder "X.X.X" in entry 23 is replaced by the
                    // MIDlet-Version property.
                    i = text.indexOf("X.X.X");
                    extraStringTable[23] = new StringBuffer().append(text.substring(0, i)).append(version).append(text.substring(i + 5)).toString();
                }
            }
            Minion.recentUnitsA = new Sprite[10];
            Minion.recentUnitsB = new Sprite[10];
            loadMusic(-1);
            loadRecords();
            readStream2 = new DataInputStream("/m".getClass().getResourceAsStream("/m"));
            // Both tags must be read before the counts, and they are passed later to the image and
            // sprite loaders.
            long imageTag = readStream2.readLong();
            long spriteTag = readStream2.readLong();
            int resourceCount = readValue(readStream2, 1);
            bulletPool = new Sprite[resourceCount];
            for (i = 0; i < resourceCount; i++) {
                bulletPool[i] = loadSprite(i, readStream2, readValue(readStream2, 3));
            }
            readStream2.close();
            stream2 = new DataInputStream("/o".getClass().getResourceAsStream("/o"));
            resourceCount = readValue(stream2, 1);
            images = new Image[resourceCount];
            animBanks = new GlyphSet[resourceCount];
            // Loaders are called until they return false. The image arrays and the six per-level
            // sprite arrays must be sized beforehand.
            while (loadImages(imageTag, stream2, false)) {
            }
            resourceCount = readValue(stream2, 1);
            Sprite.levelFlags = new int[resourceCount];
            Sprite.tileBytes = new byte[resourceCount][];
            Sprite.layerBytes = new byte[resourceCount][];
            Sprite.cellBytes = new byte[resourceCount][];
            Sprite.tileShorts = new short[resourceCount][];
            Sprite.attrShorts = new short[resourceCount][];
            while (loadSprites(spriteTag, stream2, true)) {
            }
            stream2.close();
            GlyphSet.configure(0, 90);
            GlyphSet.configure(0, 90);
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void updateDifficulty() {
        canSave = false;
        canLoad = false;
        difficulty2 = (byte) 0;
        // maxMenuIndex above 0 allows saving at difficulty 1, and above 3 selects difficulty 2.
        // canLoad is always cleared here.
        if (maxMenuIndex > 0) {
            difficulty2 = (byte) 1;
            canSave = true;
        }
        if (maxMenuIndex > 3) {
            difficulty2 = (byte) 2;
        }
    }
}
