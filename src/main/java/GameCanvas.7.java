import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static Sprite[] spriteList;
    public static Sprite mainSprite;
    public static Sprite currentSprite;
    public static Sprite selectedSprite;
    public static Sprite targetSprite;
    public static Sprite heldSprite;
    private static Sprite lastSprite;
    public static int frameCounter = 0;
    private static int tickCount;
    public static Sprite[] actors;
    public static Sprite pendingSprite = null;
    public static byte currentLayer = -1;
    private static int minCol;
    private static int maxCol;
    private static int minRow;
    private static int maxRow;
    private static int mapHeight2;
    private static int camOffsetY;
    private static int[] layerStride;
    private static int[] layerColOffset;
    private static int[] layerRowOffset;
    public static byte[][] collisionMaps;
    public static int tileSize;
    public static int tileShift;
    private static short[][] layerTiles;
    private static byte[] linkCounts;
    private static byte[][] regionLinks;
    private static short[] linkX;
    private static short[] linkY;
    private static byte[] linkFrom;
    private static byte[] linkTo;
    public static byte[] levelFlags;
    public static short cameraX;
    public static short cameraY2;
    private static short mapWidthLimit;
    private static short mapHeight;
    public static short[] viewBounds = new short[4];
    public static Vector spawnQueue = new Vector<>(24);
    public static Vector eventQueue = new Vector<>(8);
    private static Sprite anchorEntity;
    private static Sprite companionEntity;
    public static short[] colStarts;
    public static short[] animIndices;
    public static Sprite[][] spriteGrid;
    private static Sprite[] aimState;
    private static short[] hitBoxes;
    private static int phase;
    private static Image hudImage2;
    public static Graphics screenGraphics;
    private static int[] counters2;
    private static int mapWidth;
    private static int mapHeight3;
    private static byte[][] layerData;
    private static Sprite bossEntity;
    private static byte[][] cutsceneFrames;
    private static byte[][] cutsceneScripts;
    private static int nodeCount;
    private static int nodeCursor;
    private static byte[] cellTypes;
    private static boolean[] visited;
    private static boolean[] blocked;
    private static byte[] bfsQueue;
    private static byte[] turnOrderRight;
    private static byte[] turnOrderLeft;
    private static byte[] diagonalTurnOrderRight;
    private static byte[] diagonalTurnOrderLeft;
    private static short startRow;
    private static short startCol;
    private static short targetRow;
    private static short targetCol;
    private static byte moveDirection;
    private static int deltaX;
    private static int deltaY;
    private static byte[][] searchTree;
    private static byte[] regionPair;
    private static int hitCount;
    private static int bonus2;
    public static int[] counters;
    private static int lastSpawnFrame;
    private static boolean hasSavedState;
    public static int[] bulletCountByType;

    // Picks the direction a sprite should step in to reach the given point; -1 if it cannot move.
    public static final int findDirection(Sprite sprite, int targetX, int targetY, byte[] regions) {
        byte firstRegion;
        byte secondRegion;
        if (regions == null) {
            firstRegion = -1;
            secondRegion = -1;
        } else {
            firstRegion = regions[0];
            secondRegion = regions[1];
        }
        // A target cell whose bits under mask 23 exceed 4 counts as unreachable, so no direction
        // is returned for it.
        if (getCollision(targetX, targetY, true, 23) > 4) {
            return -1;
        }
        // 127 is the "no route" value of the cutsceneScripts distance table; if it is still 127
        // after both region pairs are checked, no region of the sprite leads to either target
        // region.
        short bestDistance = 127;
        short bestLink = -1;
        byte startRegion = -1;
        byte goalRegion = -1;
        byte[] spriteRegions = new byte[2];
        spriteRegions[0] = sprite.currentRegion;
        spriteRegions[1] = sprite.previousRegion;
        for (int k = 0; k < spriteRegions.length; k++) {
            if (spriteRegions[k] >= 0) {
                short distance;
                // cutsceneScripts holds the distance between two regions and cutsceneFrames the
                // first link to take; the nearer of the two goal regions wins.
                if (firstRegion >= 0 && (distance = (short) cutsceneScripts[spriteRegions[k]][firstRegion]) < bestDistance) {
                    bestDistance = distance;
                    bestLink = (short) cutsceneFrames[spriteRegions[k]][firstRegion];
                    startRegion = spriteRegions[k];
                    goalRegion = firstRegion;
                }
                short otherDistance;
                if (secondRegion >= 0 && (otherDistance = (short) cutsceneScripts[spriteRegions[k]][secondRegion]) < bestDistance) {
                    bestDistance = otherDistance;
                    bestLink = (short) cutsceneFrames[spriteRegions[k]][secondRegion];
                    startRegion = spriteRegions[k];
                    goalRegion = secondRegion;
                }
            }
        }
        if (bestDistance == 127) {
            return -1;
        }
        short startX = sprite.x;
        short startY = sprite.y;
        // A distance of 0 means the sprite already shares a region with the target, so it heads
        // for the point itself; otherwise it heads for the first link on the route.
        if (bestDistance > 0) {
            targetX = linkX[bestLink];
            targetY = linkY[bestLink];
        }
        deltaX = targetX - startX;
        deltaY = targetY - startY;
        moveDirection = computeDirection(8, deltaX, deltaY);
        targetCol = (short) (targetX >> tileShift);
        targetRow = (short) (targetY >> tileShift);
        if (targetCol < minCol) {
            return -1;
        }
        if (targetCol >= maxCol) {
            return -1;
        }
        if (targetRow < minRow) {
            return -1;
        }
        if (targetRow >= maxRow) {
            return -1;
        }
        startCol = (short) (startX >> tileShift);
        startRow = (short) (startY >> tileShift);
        // Target in the sprite's own cell: the raw heading is returned without any collision
        // checks.
        if (targetCol == startCol && targetRow == startRow) {
            return moveDirection;
        }
        int pathBlocked = 0;
        short col = targetCol;
        short row = targetRow;
        short link = bestLink;
        byte region = startRegion;
        // Follow the links of the planned route and check that none of them is blocked.
        while (bestDistance > 0) {
            if (getCollision(col, row, false, 23) > 4) {
                pathBlocked = 1;
                break;
            }
            if (linkFrom[link] == region) {
                region = linkTo[link];
            } else {
                region = linkFrom[link];
            }
            if (region == goalRegion) {
                break;
            }
            link = cutsceneFrames[region][goalRegion];
            col = (short) (linkX[link] >> tileShift);
            row = (short) (linkY[link] >> tileShift);
        }
        if (pathBlocked != 0) {
            // Breadth-first search over the regions, four slots per parent on each level.
            byte searchRegion = startRegion;
            int parent = 0;
            int depth = 0;
            do {
                int slot = parent << 2;
                int found = 0;
                int linkSlot;
                for (linkSlot = 0; linkSlot < linkCounts[searchRegion]; linkSlot++) {
                    byte linkIndex = regionLinks[searchRegion][linkSlot];
                    short linkPosX = linkX[linkIndex];
                    short linkPosY = linkY[linkIndex];
                    targetCol = (short) (linkPosX >> tileShift);
                    targetRow = (short) (linkPosY >> tileShift);
                    if (getCollision(targetCol, targetRow, false, 23) <= 4) {
                        byte neighbor;
                        if (linkFrom[linkIndex] == searchRegion) {
                            neighbor = linkTo[linkIndex];
                        } else {
                            neighbor = linkFrom[linkIndex];
                        }
                        // slot / 16 is the grandparent's index two levels up; stepping straight
                        // back into the region just left is pruned.
                        if (depth > 1 && searchTree[depth - 2][slot / 16] == neighbor) {
                            neighbor = -1;
                        }
                        searchTree[depth][slot] = neighbor;
                        if (searchTree[depth][slot] == goalRegion) {
                            found = 1;
                            break;
                        }
                        slot++;
                    }
                }
                if (found != 0) {
                    // Dividing the slot by 4 once per level leads back to the level-0 entry, which
                    // is the first region to enter from startRegion.
                    for (; depth > 0; depth--) {
                        slot /= 4;
                    }
                    byte firstLink = cutsceneFrames[startRegion][searchTree[depth][slot]];
                    short linkPosX = linkX[firstLink];
                    short linkPosY = linkY[firstLink];
                    deltaX = linkPosX - startX;
                    deltaY = linkPosY - startY;
                    moveDirection = computeDirection(8, deltaX, deltaY);
                    break;
                }
                for (; linkSlot < 4; linkSlot++) {
                    searchTree[depth][(parent << 2) + linkSlot] = -1;
                }
                while (depth > 0) {
                    parent++;
                    if (parent >= searchTree[depth - 1].length || searchTree[depth - 1][parent] != -1) {
                        break;
                    }
                    for (int k = 0; k < 4; k++) {
                        searchTree[depth][(parent << 2) + k] = -1;
                    }
                }
                // The level is finished, so a -2 terminator is written, the search descends, and
                // parent starts at the first non-empty entry; after 5 levels it gives up.
                if (depth == 0 || parent >= searchTree[depth - 1].length || searchTree[depth - 1][parent] == -2) {
                    if (slot < searchTree[depth].length) {
                        searchTree[depth][slot] = -2;
                    }
                    if (++depth >= 5) {
                        return -1;
                    }
                    parent = 0;
                    while (searchTree[depth - 1][parent] == -1) {
                        parent++;
                        for (int k = 0; k < 4; k++) {
                            searchTree[depth][(parent << 2) + k] = -1;
                        }
                    }
                }
            } while ((searchRegion = searchTree[depth - 1][parent]) >= 0);
        }
        // A moving sprite keeps its current heading until moveTicks reaches 5; for kind 2 the
        // owner's heading and ticks are used. Flag 0x2000000 skips this hold once and is then
        // cleared.
        if (sprite.kind == 2 ? !((Squad) sprite).owner.halted : !sprite.halted) {
            if ((sprite.flags & 0x2000000) == 0) {
                if (sprite.kind == 2) {
                    if (((Sprite) ((Squad) sprite).owner).moveTicks < 5) {
                        return ((Sprite) ((Squad) sprite).owner).direction;
                    }
                } else if ((sprite.kind == 0 || sprite.kind == 1) && sprite.moveTicks < 5) {
                    return sprite.direction;
                }
            } else {
                sprite.flags &= 0xfdffffff;
            }
        }
        // The diagonal case selects turn orders of a different layout and a one-step lookahead
        // instead of two steps.
        int diagonal = startCol != targetCol && startRow != targetRow && (moveDirection & 1) == 0 ? 1 : 0;
        byte[] turnOrder;
        if (isDirectionSide(moveDirection + 2 & 7, deltaX, deltaY)) {
            turnOrder = diagonal != 0 ? diagonalTurnOrderRight : turnOrderRight;
        } else {
            turnOrder = diagonal != 0 ? diagonalTurnOrderLeft : turnOrderLeft;
        }
        int collisionMask;
        // Kind 2 tests the collision bits under mask 55; other kinds use mask 31.
        if (sprite.kind == 2) {
            collisionMask = 55;
        } else {
            collisionMask = 31;
        }
        int firstBlocked = 0;
        int length = turnOrder.length;
        int hitMarker = 0;
        short markCol = -1;
        short markRow = -1;
        for (int step = 0; step < length; step++) {
            // After more than two tried directions, a cell with collision bit 8 that was seen by
            // kind 0 or 1 gets bit 7 set and the sprite stops.
            if (step > 2 && hitMarker != 0) {
                int cell = markRow * layerStride[currentLayer] + markCol - layerColOffset[currentLayer];
                collisionMaps[currentLayer][cell] |= 0xffffff80;
                return -1;
            }
            int dir = moveDirection + turnOrder[step] & 7;
            targetCol = (short) (startCol + Sprite.dirDx[dir]);
            targetRow = (short) (startRow + Sprite.dirDy[dir]);
            if (step == 0) {
                byte collision;
                firstBlocked = (collision = getCollision(targetCol, targetRow, false, collisionMask)) > 4 ? 1 : 0;
                if ((sprite.kind == 0 || sprite.kind == 1) && 0 != (collision & 8)) {
                    hitMarker = 1;
                    markCol = targetCol;
                    markRow = targetRow;
                }
            }
            // The direction the sprite recorded as blocked is never chosen.
            if (sprite.blockedDirection == -1 || sprite.blockedDirection != dir) {
                if (step == 0) {
                    if ((moveDirection & 1) == 0 && firstBlocked == 0) {
                        return moveDirection;
                    }
                } else {
                    byte collision;
                    if ((collision = getCollision(targetCol, targetRow, false, collisionMask)) <= 4) {
                        // From the fourth candidate on, any free cell is taken at once.
                        if (step >= 3) {
                            return (byte) dir;
                        }
                        if (firstBlocked == 0) {
                            if (moveDirection == sprite.blockedDirection) {
                                return dir;
                            }
                            return moveDirection;
                        }
                        // For an odd direction the neighbouring cell of a later turn must also be
                        // free before it is accepted.
                        short nextCol = (short) (startCol + Sprite.dirDx[moveDirection + turnOrder[step + (diagonal != 0 ? 1 : 2)] & 7]);
                        short nextRow = (short) (startRow + Sprite.dirDy[moveDirection + turnOrder[step + (diagonal != 0 ? 1 : 2)] & 7]);
                        if ((dir & 1) == 0 || getCollision(nextCol, nextRow, false, collisionMask) < 4) {
                            return (byte) dir;
                        }
                    } else if ((sprite.kind == 0 || sprite.kind == 1) && 0 != (collision & 8)) {
                        hitMarker = 1;
                        markCol = targetCol;
                        markRow = targetRow;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * rect is {left, top, right, bottom}. It is shrunk by 4 pixels on each side so an edge lying
     * exactly on a tile border does not mark the next tile. With tileShift 4, the range 16..48
     * becomes 20..44, which covers columns 1..2 instead of 1..3.
     */
    public static final void markRect(short[] rect, int mask, boolean clear) {
        markArea(rect[0] + 4, rect[1] + 4, rect[2] - 4, rect[3] - 4, mask, clear);
    }

    // Sets (or, when clear is true, clears) the mask bits in every collision cell inside the pixel area.
    public static final void markArea(int left, int top, int right, int bottom, int mask, boolean clear) {
        int firstColumn = left >> tileShift;
        int row = top >> tileShift;
        int lastColumn = right >> tileShift;
        int lastRow = bottom >> tileShift;
        int rowStart = (row - layerRowOffset[currentLayer]) * layerStride[currentLayer] + firstColumn - layerColOffset[currentLayer];
        if (clear) {
            // Inverting the mask lets the AND below remove exactly the mask bits.
            mask ^= 0xffffffff;
        }
        for (; row <= lastRow; row++) {
            int cell = rowStart;
            for (int column = firstColumn; column <= lastColumn; column++) {
                if (column >= minCol && column < maxCol && row >= minRow && row < maxRow) {
                    if (clear) {
                        collisionMaps[currentLayer][cell++] &= mask;
                    } else {
                        collisionMaps[currentLayer][cell++] |= mask;
                    }
                }
            }
            // rowStart advances by one full layer row, and off-map cells in the current row are
            // skipped.
            rowStart += layerStride[currentLayer];
        }
    }

    // Collision bits of a cell under the mask; cells outside the map count as solid (7).
    public static final byte getCollision(int column, int row, boolean inPixels, int mask) {
        if (inPixels) {
            column >>= tileShift;
            row >>= tileShift;
        }
        if (column >= minCol && column < maxCol && row >= minRow && row < maxRow) {
            int cell = (row - layerRowOffset[currentLayer]) * layerStride[currentLayer] + column - layerColOffset[currentLayer];
            return (byte) (collisionMaps[currentLayer][cell] & mask);
        }
        return 7;
    }

    // Finds up to two regions that contain the point, starting from the previously known ones.
    public static final byte[] findRegions(int x, int y, byte[] regions) {
        byte firstRegion;
        byte secondRegion;
        if (regions == null) {
            firstRegion = -1;
            secondRegion = -1;
        } else {
            firstRegion = regions[0];
            secondRegion = regions[1];
        }
        regionPair[0] = firstRegion;
        regionPair[1] = secondRegion;
        // With two known regions the second is dropped once the point leaves it, and if only the
        // second still holds the point it becomes the first. firstRegion must be valid whenever
        // secondRegion is.
        if (secondRegion >= 0) {
            if (!containsPoint(layerTiles[secondRegion], x, y)) {
                regionPair[1] = -1;
            } else if (!containsPoint(layerTiles[firstRegion], x, y)) {
                regionPair[0] = secondRegion;
                regionPair[1] = -1;
            }
        } else {
            if (firstRegion >= 0) {
                // With one known region only its linked neighbours are tested. If none holds the
                // point, the old region is kept even when the point has left it.
                for (short k = 0; k < linkCounts[firstRegion]; k++) {
                    byte neighbor;
                    if (firstRegion != linkFrom[regionLinks[firstRegion][k]]) {
                        neighbor = linkFrom[regionLinks[firstRegion][k]];
                    } else {
                        neighbor = linkTo[regionLinks[firstRegion][k]];
                    }
                    if (containsPoint(layerTiles[neighbor], x, y)) {
                        if (containsPoint(layerTiles[firstRegion], x, y)) {
                            regionPair[1] = neighbor;
                            return regionPair;
                        }
                        regionPair[0] = neighbor;
                        return regionPair;
                    }
                }
                return regionPair;
            }
            // With no known region every region is scanned, and the first two that hold the point
            // are kept.
            int count = 0;
            for (byte region = 0; region < layerTiles.length; region++) {
                if (containsPoint(layerTiles[region], x, y)) {
                    regionPair[count++] = region;
                    if (count >= 2) {
                        break;
                    }
                }
            }
        }
        return regionPair;
    }

    private static void initLevel() {
        // & -tileSize rounds down to a multiple and needs tileSize to be a power of two. With
        // tileSize 16, viewWidth 170 gives 176 and viewWidth 176 gives 192. The height adds two
        // tiles, so 176 gives 208.
        mapWidth = Camera.viewWidth + tileSize & -tileSize;
        mapHeight3 = Camera.viewHeight + 2 * tileSize & -tileSize;
        System.gc();
        // Sprite.sortKeys holds 18 keys per actor.
        Sprite.sortKeys = new short[18 * actors.length];
        screenGraphics = (hudImage2 = Image.createImage(mapWidth, mapHeight3)).getGraphics();
        counters2[0] = counters2[1] = 8;
        cameraX = cameraY2 = 0;
        setState((byte) 0, 0);
        hitCount = -1;
        for (int bulletType = 1; bulletType <= 6; bulletType++)
            bulletCountByType[bulletType] = 0;
        // This is a ceiling division. With mapHeight2 40, tileSize 16 and cellWidth 64, it gives
        // (640 - 1) / 64 + 1 = 10 columns.
        short gridColumns = (short) ((mapHeight2 * tileSize - 1) / Camera.cellWidth + 1);
        short gridRows = (short) ((camOffsetY * tileSize - 1) / Camera.cellHeight + 1);
        colStarts = new short[gridColumns];
        animIndices = new short[gridRows];
        spriteGrid = new Sprite[gridRows][gridColumns];
        for (int column = 0; column < colStarts.length; column++)
            colStarts[column] = (short) (column * Camera.cellWidth);
        for (int row = 0; row < animIndices.length; row++)
            animIndices[row] = (short) (row * Camera.cellHeight);
        aimState = new Sprite[150];
        hitBoxes = new short[150];
        for (int index = 0; index < actors.length; index++) {
            if (actors[index] != null) {
                try {
                    actors[index].setActive(false);
                } catch (Exception exception) {
                }
                if (actors[index].type == 20 && Squad.flagTemplate == null) Squad.flagTemplate = actors[index];
            }
        }
        for (int index = 0; index < eventQueue.size(); index++) {
            Sprite entity;
            short parentIndex;
            // params[8] is the index of the preceding actor in the chain; a negative index marks
            // the chain's first entity. The queue must contain one, because companionEntity is
            // dereferenced right after.
            if ((parentIndex = (entity = (Sprite) eventQueue.elementAt(index)).params[8]) >= 0) {
                actors[parentIndex].nextSibling = entity;
                entity.prevSibling = actors[parentIndex];
            } else companionEntity = entity;
        }
        eventQueue.removeAllElements();
        eventQueue.trimToSize();
        // Both companionEntity and anchorEntity end up as the last entity of the chain.
        while (companionEntity.nextSibling != null)
            companionEntity = companionEntity.nextSibling;
        anchorEntity = companionEntity;
        phase = 3;
        if (companionEntity != null) setRegion(companionEntity.params[11], 3);
        // deltaX serves as a scratch value here; counters[13] gets params[14] clamped at 0.
        if ((deltaX = companionEntity.params[14]) > 0) counters[13] = deltaX;
        else counters[13] = 0;
        counters[18] = 0;
        int regionCount = layerTiles.length;
        cutsceneFrames = new byte[regionCount][regionCount];
        cutsceneScripts = new byte[regionCount][regionCount];
        bfsQueue = new byte[regionCount];
        blocked = new boolean[regionCount];
        cellTypes = new byte[regionCount];
        visited = new boolean[regionCount];
        nodeCount = regionCount;
        nodeCursor = 0;
        // Every region starts as its own cellTypes entry and marked visited.
        for (byte region = 0; region < regionCount; region++) {
            cellTypes[region] = region;
            visited[region] = true;
        }
        lastSpawnFrame = 0;
        hasSavedState = false;
        setHeroPosition(Squad.head.x, Squad.head.y);
        Squad.ammoCounts[0] = companionEntity.params[2];
        Squad.ammoCounts[1] = companionEntity.params[4];
        drawHud(2, 0, Squad.ammoCounts[0]);
        drawHud(2, 1, Squad.ammoCounts[1]);
        if (companionEntity.params[6] >= 0) actors[companionEntity.params[6]].setStep(1, 0, 0);
        if (companionEntity.params[9] > 0) bonus2 = companionEntity.params[9];
        bulletCountByType[7] = anchorEntity.params[7];
        bulletCountByType[8] = anchorEntity.params[11];
        bulletCountByType[9] = anchorEntity.params[12];
        // Mode 6 is kept across levels; any other mode comes from the hero's params.
        if (Squad.mode != 6) Squad.mode = (byte) Squad.head.params[8];
        bossEntity = Squad.cursor.spawn(Squad.head.x, Squad.head.y, 0, 18);
    }

    public static final void setHeroPosition(short x, short y) {
        Squad.head.x = x;
        Squad.head.y = y;
        // The cursor sits ahead of the hero in its facing direction, 16 pixels per dirDx step and
        // 48 per dirDy step. With the hero at (100, 200), dirDx 1 and dirDy 0, the cursor is at
        // (116, 200).
        Squad.cursor.x = (short) (Squad.head.x + 16 * Sprite.dirDx[((Sprite) Squad.head).direction]);
        Squad.cursor.y = (short) (Squad.head.y + 48 * Sprite.dirDy[((Sprite) Squad.head).direction]);
        cameraX = (short) (Squad.cursor.x - Camera.viewX);
        // The camera follows the cursor and its vertical position is capped at mapHeight; no lower
        // bound is applied.
        if ((cameraY2 = (short) (Squad.cursor.y - Camera.viewY)) > mapHeight) cameraY2 = mapHeight;
        Squad.head.update();
    }

}
