import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.PlayerListener;

/**
 * Game screen whose world state is held in static fields, so every helper below reads and writes
 * the current level without an instance.
 */
public final class GameCanvas
        extends Canvas
        implements Runnable, PlayerListener {

    public static Sprite[] objects;
    public static Sprite cursorEntity;
    public static Sprite bannerSprite;

    public static int counter = 0;
    public static byte mode;
    private static boolean paused3 = false;

    public static Sprite[] actors;
    public static Sprite activeScreen = null;
    public static byte currentLayer = -1;
    private static int clipLeft2;
    private static int lives2;
    private static int clipMinY;
    private static int clipMaxY;
    private static int[] layerWidths;
    private static int[] layerOffsetX;
    private static int[] layerOffsetY;
    public static byte[][] tileData;
    public static int tileShift;
    private static short[] tileAttrs;
    private static byte[] enemyTypes;
    public static byte[] bytes;
    public static short cameraY2;
    public static short[] bounds = new short[4];
    public static Vector pendingEvents = new Vector(24);
    public static short[] colStarts;
    public static short[] animIndices;
    public static Sprite[][] spriteGrid;
    private static Sprite[] aimState;
    public static boolean paused;
    public static boolean paused2;
    public static byte gameState = -4;
    private static boolean hasFocus = false;
    private static int bonus;
    private static short[] boundsBox;
    private static int lastMenuChoice;
    private static int hideCounter;
    private static byte[] levelData;
    private static int[] obstacleMap;
    private static int currentTrack;
    public static int idleTicks;
    private static int lastState;
    private static int lastHitTime;

    /**
     * Returns the first live sprite with flag 0x8 among types 57, 72, 80, 81 and 75 that lies
     * closer than 60 to the enemy. When none qualifies it returns the enemy itself, never null.
     */
    public static final Sprite findNearbyAlly(Sprite enemy) {
        for (var i = 0; i < pendingEvents.size(); ++i) {
            var source = (Sprite) pendingEvents.elementAt(i);

            if (source != null) {
                if (source.type == 57 ||
                        source.type == 72 ||
                        source.type == 80 ||
                        source.type == 81 ||
                        source.type == 75)
                    if (source.hp > 0 && (source.flags & 0x8) != 0)
                        if (approxDistance(enemy.x - source.x, enemy.y - source.y) < 60)
                            return source;
            }
        }
        return enemy;
    }

    /**
     * Arguments are in pixels and are turned into tile units by tileShift. With tileShift 4, x 35
     * becomes tile 2. Both end tiles are included, and only tiles equal to fromTile change.
     */
    public static final void replaceTiles(int mapXStart, int mapYStart, int mapXEnd, int mapYEnd, int fromTile, int toTile) {
        mapXStart = mapXStart >> tileShift;
        mapYStart = mapYStart >> tileShift;
        mapXEnd = mapXEnd >> tileShift;
        mapYEnd = mapYEnd >> tileShift;
        // Row-major index into the current layer with the layer's origin removed. A layer at
        // offset (2, 1) that is 10 wide maps tile (5, 3) to (3-1)*10 + 5-2 = 23.
        var index = (mapYStart - layerOffsetY[currentLayer]) * layerWidths[currentLayer] + mapXStart - layerOffsetX[currentLayer];
        var x0 = mapXStart;

        for (; mapYStart <= mapYEnd; ++mapYStart) {
            int x = index;

            for (int counter = x0; counter <= mapXEnd; ++counter) {
                // Tiles outside the clip window are left untouched.
                if (counter >= clipLeft2 && counter < lives2 &&
                        mapYStart >= clipMinY && mapYStart < clipMaxY) {
                    if (tileData[currentLayer][x] == fromTile)
                        tileData[currentLayer][x++] = (byte) toTile;
                    else
                        ++x;
                }
            }
            // Each map row moves the start index down one full layer row.
            index += layerWidths[currentLayer];
        }
    }

    public static final Sprite[] findAttackTargets() {
        var targets = new Sprite[4];
        var count = 0;
        int x;
        int y;

        // Sight lines start from the second squad member when there is one, otherwise from the
        // head.
        if (Squad.head.nextInChain != null) {
            x = Squad.head.nextInChain.x;
            y = Squad.head.nextInChain.y;
        }
        else {
            x = Squad.head.x;
            y = Squad.head.y;
        }

        for (var index = 0; index < pendingEvents.size(); ++index) {
            var src = (Sprite) pendingEvents.elementAt(index);
            if (src != null &&
                    src.type == 0 &&
                    src.hp > 0 &&
                    (src.flags & 8) != 0 &&
                    isWithinRange(src) && src.isVisibleTo(Squad.head)) {
                // A false result from traceLine is what admits the target.
                if (!traceLine(x, y, src.x, src.y, 6, 55, obstacleMap)) {
                    // At most four targets are kept. Unused slots stay null.
                    if (count < 4)
                        targets[count++] = src;
                }
            }
        }
        return targets;
    }

    public static final boolean isWithinRange(Sprite sprite1) {
        return overlaps(bounds, sprite1.getBounds());
    }

    public static final Sprite[] findSpecialObjects() {
        var index=0;
        var index2 = 0;
        var specialObjects = new Sprite[4];
        for (index = 0; index < pendingEvents.size(); ++index) {
            var src = (Sprite) pendingEvents.elementAt(index);
            if (src != null) {
                // Matches are packed from slot 0 and the remaining slots stay null.
                if (src.type == 40)
                    specialObjects[index2++] = src;
            }
        }
        return specialObjects;
    }

    public static  final void resetSpecialObjects() {
        for (var k = 0; k < pendingEvents.size(); ++k) {
            var source = (Sprite) pendingEvents.elementAt(k);
            if (source != null) {
                if (source.type == 40) {

                    // Matching objects lose flags 0x8 and 0x200 and gain 0x8000.
                    source.flags &= ~0x8;
                    source.flags &= ~0x200;
                    source.flags |= 0x8000;
                }
            }
        }
    }

    public static final void applyAreaEffect(Sprite source) {
        source.flags |= 0x80;
        int damage;
        int radius;

        // stats[1] of 1 gives damage 1024 within 200, and any other value gives 2303 within 50.
        // The push below always uses 150.
        if (source.stats[1] == 1) {
            damage = 1024;
            radius = 200;
        }
        else {
            damage = 2303;
            radius = 50;
        }

        boundsBox[0] = (short) (source.x - 150);
        boundsBox[2] = (short) (source.x + 150);
        boundsBox[1] = (short) (source.y - 150);
        boundsBox[3] = (short) (source.y + 150);

        // Negative start cells are clamped to 0. The loops stop at the first row or column that
        // starts past the box.
        int rowStart;
        if ((rowStart = boundsBox[1] / Camera.cellHeight) < 0)
            rowStart = 0;
        int colStart;
        if ((colStart = boundsBox[0] / Camera.cellWidth) < 0)
            colStart = 0;


        for (var row = rowStart; row < animIndices.length; ++row) {
            if (animIndices[row] > boundsBox[3])
                break;
            for (var col = colStart; col < colStarts.length; ++col) {
                if (colStarts[col] > boundsBox[2])
                    break;
                var node = spriteGrid[row][col];
                while (node != null) {
                    var enemy = node;
                    // The next link is read before the sprite is hit, so the walk does not rely on
                    // links read after onHit or advance run.
                    node = node.nextInCell;

                    if ((enemy.flags & 0x8) != 0 && enemy.hp > 0) {
                        var diffX = enemy.x - source.x;
                        var diffY = enemy.y - source.y;
                        // For types 2 and 0 the distance is measured to a point 8 above the
                        // sprite's y.
                        if (enemy.type == 2 ||
                                enemy.type == 0)
                            diffY -= 8;

                        int distance;
                        if ((distance = approxDistance(diffX, diffY)) < radius) {
                            if (!traceLine(source.x, source.y, enemy.x, enemy.y, 6, 55, obstacleMap)) {
                                // Type 14 is damaged only by the 1024 variant. Otherwise its
                                // stats[5] is set to -1.
                                if (enemy.type != 14 || damage == 1024) {
                                    // Only the stats[1] == 0 variant turns the victim toward the
                                    // blast direction. It skips resting squad members, and skips
                                    // type 2 while action 0 is set.
                                    if (source.stats[1] == 0) {
                                        var state = true;
                                        if (enemy.type == 2 &&
                                                ((Squad) enemy).atRest)
                                            state = false;
                                        if (state) {
                                            if (!isActionSet(0) || enemy.type != 2)
                                                enemy.setAction(getDirection(8, diffX, diffY), 32);
                                        }
                                    }
                                    enemy.onHit(source, damage);
                                }
                                else
                                    enemy.stats[5] = -1;
                            }
                        }
                        // Reuses the distance computed above, so the push happens even outside the
                        // damage radius.
                        if (distance < 150 && enemy.hp > 0 &&
                                (enemy.type == 0 || enemy.type == 1) && (enemy.flags & 8) == 8)
                            if (!traceLine(source.x, source.y, enemy.x, enemy.y, 6, 55, obstacleMap))
                                enemy.advance(9, enemy.scale, enemy.scale);
                    }
                }
            }
        }
    }

    public static final void applyEffectToNeighbors(Sprite source, int damage) {
        // Type 61 is not given flag 0x80.
        if (source.type != 61) {
            source.flags |= 0x80;
        }

        boundsBox[0] = (short) (source.x - 150);
        boundsBox[2] = (short) (source.x + 150);
        boundsBox[1] = (short) (source.y - 150);
        boundsBox[3] = (short) (source.y + 150);

        int rowStart;
        if ((rowStart = boundsBox[1] / Camera.cellHeight) < 0)
            rowStart = 0;
        int colStart;
        if ((colStart = boundsBox[0] / Camera.cellWidth) < 0)
            colStart = 0;

        for (var row = rowStart; row < animIndices.length; ++row) {
            if (animIndices[row] > boundsBox[3])
                break;
            for (var col = colStart; col < colStarts.length; ++col) {
                if (colStarts[col] > boundsBox[2])
                    break;
                var node = spriteGrid[row][col];
                while (node != null) {
                    var target = node;
                    node = node.nextInCell;

                    if ((target.type == 2 ||
                            target.type == 0 ||
                            target.type == 1) &&
                            (target.flags & 8) != 0) {
                        // fills Sprite.hitBox with the source's bounds
                        source.getBounds();
                        // Flag 1 picks the side: the box grows 100 to the left when set and to the
                        // right when clear. It also grows 10 downward.
                        if ((source.flags & 1) == 0)
                            Sprite.hitBox[2] += 100;
                        else
                            Sprite.hitBox[0] -= 100;
                        Sprite.hitBox[3] += 10;
                        // The hit is a fixed 200 regardless of the damage argument.
                        if (containsPoint(Sprite.hitBox, target.x, target.y))
                            target.onHit(source, 200);
                    }
                }
            }
        }
    }

    public final void hideNotify() {
        Thread.yield();
        hasFocus = true;
        hideCounter = 3;
        idleTicks = 0;
        if (gameState == 0) {
            lastMenuChoice = -1;
            restartLevel();
        }
        else if (gameState == 30)
            lastHitTime = 0;
        else if (currentTrack >= 0) {
            // The playing track is saved before the music is stopped.
            lastMenuChoice = currentTrack;
            // In states 17 and 2 the track and bonus are cleared as well.
            if (gameState == 17 ||
                    gameState == 2) {
                currentTrack = -1;
                bonus = 0;
            }
            stopMusic(0);
        }
    }

    public final void showNotify() {
        Thread.yield();
        paused3 = true;
        if (gameState != 26)
            lastState = -1;
        else if (gameState == 30)
            lastHitTime = 0;
        hasFocus = false;
        blinking = false;
        idleTicks = 0;
    }

    public final void startGame() {
        System.gc();
        // The canvas is made current before its thread starts running.
        Display.getDisplay(GloftRSVE.midlet).setCurrent(this);
        new Thread(this).start();
    }
    
    public static boolean blinking;
}
