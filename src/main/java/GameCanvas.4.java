import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Game screen whose state is all held in static fields shared across the game. updateGame advances
 * one frame of play.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static Sprite[] objects;
    private static Sprite cursorEntity;
    public static Sprite bannerSprite;
    public static Sprite doorSprite;
    public static Sprite focusObject;
    public static Sprite target;
    public static Sprite enemySprite;
    public static Sprite activeEntity;
    public static Sprite effectSprite;
    public static Sprite camera;
    private static Sprite bombSprite;
    public static int frameCounter = 0;
    public static byte mode;
    private static int counter;
    public static Sprite[] actors;
    public static Squad currentMenu = null;
    public static Sprite activeScreen = null;
    private static int sceneLeft;
    private static int sceneTop;
    private static int sceneRight;
    private static int sceneBottom;
    private static int[] layerWidths;
    private static int[] layerOffsetX;
    private static short[][] layerTiles;
    private static byte[] linkCounts;
    private static byte[][] levelBytes;
    private static short[] tileAttrs;
    private static byte[] enemyTypes;
    private static byte[] enemyStates;
    public static byte[] bytes;
    public static short cameraX;
    public static short cameraY2;
    public static short[] cameraBounds = new short[4];
    public static Vector pendingEvents = new Vector(24);
    private static Sprite companionEntity;
    private static Sprite anchorEntity;
    public static short[] colStarts;
    public static short[] animIndices;
    public static Sprite[][] spriteGrid;
    private static Sprite[] aimState;
    private static short[] hitBoxes;
    private static short listHead = -1;
    private static int phase;
    public static boolean paused2;
    public static Random random = new Random();
    public static byte gameState = -4;
    private static byte difficulty;
    public static int frameCounter2 = 0;
    private static Image hudImage;
    private static Graphics hudGraphics;
    private static boolean hasFocus = false;
    private static byte dialogState = 2;
    public static boolean clipDirty;
    private static int bonus;
    private static int mapHeight3;
    private static int entityCount;
    private static int loadProgress;
    private static int animFrame;
    private static short[] alertIds;
    private static int fps2;
    public static boolean inDialog;
    private static byte[][] routeLinks;
    private static byte[][] routeDistances;
    private static int nodeCount;
    private static int nodeCursor;
    private static byte[] cellTypes;
    private static boolean[] blocked;
    private static boolean[] visited;
    private static byte[] bfsQueue;
    private static byte[] nodeBuffer;
    private static int bfsHead;
    private static int bfsTail;
    private static int elapsedFrames;
    private static int barStep;
    private static boolean finished;
    public static int[] counters;
    public static boolean suspended;
    public static Sprite[] deferredEntities;
    public static int deferredCount;
    public static short[][] levelData;
    public static int levelDataIndex;
    public static boolean hasNextLevel;
    public static int[] bulletCountByType;
    public static boolean scanlineEffect;

    /**
     * One frame. It handles the input of the current modal mode (1 to 6). Unless that mode holds
     * the world, it updates queued sprites, the squad, the menu and one route search. It then
     * clamps the cursor while paused2 is set, rebuilds the draw list from the visible grid cells
     * and advances the frame counters.
     */
    private static void updateGame() {
        boolean skipCollision = false;
        // Any non-zero mode holds the world update and Squad updates unless its case clears
        // skipCollision.
        if (mode != 0) {
            skipCollision = true;
            Squad.updateEnabled = false;
            switch (mode) {
            case 1:
                Sprite door = doorSprite;
                short sourceType = -1;
                short targetType = 1;
                // sourceType -1 allows every branch. Any other value lets only the branch for that
                // source type fire. The fourth branch also needs targetType above 0.
                if (paused2 && activeEntity != null) {
                    sourceType = activeEntity.attrs[14];
                    targetType = activeEntity.attrs[15];
                } else if (Squad.pursuitTarget != null && Squad.pursuitTarget.classId == 7) {
                    sourceType = Squad.pursuitTarget.attrs[14];
                    targetType = Squad.pursuitTarget.attrs[15];
                }
                // counter -1 means the mode is waiting for a choice. Otherwise it is a countdown
                // started when the door's type changes, leaving the mode 5 frames later.
                if (counter == -1) {
                    int convertTo = 0;
                    // Branches are tried in order and the first qualifying one wins. Once a branch
                    // is entered, later keys are not checked this frame.
                    if (takeKeyFlag(65, true) && (sourceType == -1 || sourceType == 0)) {
                        Squad.stateFlags = 0x2042;
                        convertTo = 1;
                    } else if (takeKeyFlag(260, true) && (sourceType == -1 || sourceType == 6) && door.typeId != 18 && door.typeId != 24 && door.typeId != 45 && door.typeId != 36) {
                        Squad.stateFlags = 0x204E;
                        if (door.typeId == 1) {
                            convertTo = 5;
                        } else if (door.typeId == 9 || door.typeId == 28) {
                            convertTo = 4;
                        } else if (door.typeId == 40) {
                            convertTo = 3;
                        } else {
                            convertTo = 2;
                        }
                    } else if (takeKeyFlag(1032, true) && (sourceType == -1 || sourceType == 2) && door.typeId != 11 && door.typeId != 24 && door.typeId != 45) {
                        Squad.stateFlags = 0x2046;
                        if (door.typeId == 1) {
                            convertTo = 7;
                        } else if (door.typeId == 2) {
                            convertTo = 5;
                        } else if (door.typeId == 16 || door.typeId == 3 || door.typeId == 29) {
                            convertTo = 4;
                        } else if (door.typeId == 35) {
                            convertTo = 3;
                        } else {
                            convertTo = 2;
                        }
                    } else if (takeKeyFlag(4098, true) && targetType > 0 && (sourceType == -1 || sourceType == 4)) {
                        if (door.typeId == 1) {
                            convertTo = 6;
                        } else if (door.typeId == 16) {
                            convertTo = 5;
                        } else if (door.typeId == 9) {
                            convertTo = 5;
                        } else if (door.typeId == 23) {
                            convertTo = 3;
                        } else if (door.typeId == 3) {
                            convertTo = 4;
                        } else if (door.typeId == 24) {
                            convertTo = 2;
                        } else {
                            convertTo = 3;
                        }
                        Squad.pursuitTarget.triggerAction(1, Squad.pursuitTarget.speed, false);
                        setInGame(!paused2);
                    } else if (takeKeyFlag(262656, true)) {
                        Squad.pursuitTarget = null;
                        Squad.stateFlags = 0;
                        Squad.setAllStates((byte) 1);
                        if (door.typeId == 1) {
                            convertTo = 8;
                        } else if (door.typeId == 0) {
                            convertTo = 7;
                        } else if (door.typeId == 2) {
                            convertTo = 6;
                        } else if (door.typeId == 16) {
                            convertTo = 6;
                        } else if (door.typeId == 17) {
                            convertTo = 5;
                        } else if (door.typeId == 9) {
                            convertTo = 6;
                        } else if (door.typeId == 10) {
                            convertTo = 5;
                        } else if (door.typeId == 23) {
                            convertTo = 4;
                        } else if (door.typeId == 3) {
                            convertTo = 5;
                        } else if (door.typeId == 24) {
                            convertTo = 3;
                        } else if (door.typeId == 28) {
                            convertTo = 6;
                        } else if (door.typeId == 29) {
                            convertTo = 5;
                        } else if (door.typeId == 30 || door.typeId == 35) {
                            convertTo = 4;
                        } else if (door.typeId == 36) {
                            convertTo = 3;
                        } else if (door.typeId == 40) {
                            convertTo = 4;
                        } else if (door.typeId == 41) {
                            convertTo = 3;
                        } else if (door.typeId == 45) {
                            convertTo = 2;
                        } else {
                            convertTo = 4;
                        }
                    }
                    // convertTo is an offset added to the current typeId. For example, typeId 9
                    // with the second key becomes 13.
                    if (convertTo != 0) {
                        door.setTypeId((byte) (door.typeId + convertTo));
                    }
                    if (door.typeId != door.lastTypeId) {
                        counter = 5;
                    }
                } else if (--counter == 0) {
                    setState((byte) 0, 0);
                }
                break;
            case 2:
                // The mode ends on the key or after counter + 1 frames. A counter of 0 ends it on
                // the first frame.
                if (takeKeyFlag(262656, true) || --counter < 0) {
                    setState((byte) 0, 0);
                    if (alertIds[1] == 48 && !Sprite.paused) {
                        queueEvent(57, (byte) 1, 0);
                    }
                }
                break;
            case 3:
                if (takeKeyFlag(131072, true)) {
                    setState((byte) 0, 0);
                } else if (takeKeyFlag(262656, true)) {
                    if (elapsedFrames >= 7 && counters[5] > 0) {
                        barStep = -1;
                    } else {
                        advancePath();
                    }
                }
                // barStep 0 requests one advancePath call. Setting it to 1 means the request is
                // served only once.
                if (barStep == 0) {
                    advancePath();
                    barStep = 1;
                }
                break;
            case 4:
                if (levelData != null) {
                    // Normally one keyframe is applied per frame. The skip key has no effect while
                    // gameState is 0 and levelDataIndex is 12 or less.
                    if (!takeKeyFlag(262656, true) || gameState == 0 && levelDataIndex <= 12) {
                        applyKeyframes(levelData, levelDataIndex++);
                    } else {
                        // Skipping applies keyframes within this one frame until hasNextLevel is
                        // set. The loop ends only when applyKeyframes sets it.
                        while (!hasNextLevel) {
                            applyKeyframes(levelData, levelDataIndex++);
                        }
                    }
                    if (hasNextLevel) {
                        // With scanlineEffect set, playback restarts from keyframe 0 instead of
                        // ending.
                        if (scanlineEffect) {
                            levelDataIndex = 0;
                            hasNextLevel = false;
                        } else {
                            // camera is captured before being cleared, so it can be reactivated
                            // and sent action 3 after the mode ends. It must be non-null when
                            // playback ends this way.
                            Sprite oldCamera = camera;
                            levelDataIndex = -1;
                            setState((byte) 0, -1);
                            camera = null;
                            levelData = null;
                            if (gameState == 0) {
                                Squad.stateFlags = 0;
                                Squad.pursuitTarget = null;
                                if (Squad.head.stage != 9) {
                                    Squad.regroup();
                                }
                                if (!suspended) {
                                    setRegion(Squad.head.posX, Squad.head.posY);
                                }
                                Squad.marker.flags &= ~0x200;
                                for (Squad slot = Squad.head; slot != null; slot = slot.nextInChain) {
                                    slot.setPosition(slot.posX, slot.posY);
                                }
                                updateCamera();
                                clipDirty = true;
                            } else {
                                // Outside gameState 0, the world update still runs on the frame
                                // playback ends.
                                skipCollision = false;
                            }
                            oldCamera.setActive(true);
                            oldCamera.setAction(3, oldCamera.speed);
                            if (oldCamera.attrs[8] > 0) {
                                saveGameState(-1);
                            }
                        }
                    }
                }
                break;
            case 5:
                if (counter <= 0) {
                    if (phase == 1) {
                        if (takeKeyFlag(393728, true)) {
                            if (difficulty == 0 && dialogState == 0 && counters[15] == 1) {
                                counter = 0;
                                counters[15] = 11;
                                dialogState = 1;
                            } else if (difficulty == 5 && dialogState < 2 && counters[15] == 1) {
                                counter = 0;
                                counters[15] = 12;
                                dialogState = 2;
                            } else {
                                bulletCountByType[7] = anchorEntity.attrs[10];
                                bulletCountByType[9] = 27;
                                // finished is set once the incremented difficulty equals bonus.
                                if (++difficulty == bonus) {
                                    finished = true;
                                }
                                hudImage = null;
                                hudGraphics = null;
                                Glyph.clear(0);
                                Glyph.clear(1);
                                // Returning here skips the world update, the draw-list build and
                                // the frame counters for this frame.
                                changeState((byte) 28);
                                return;
                            }
                        }
                    } else if (2 != gameState) {
                        if (Squad.survivorCount == 0) {
                            bulletCountByType[7] = 85;
                        } else {
                            bulletCountByType[7] = companionEntity.attrs[11];
                        }
                        bulletCountByType[9] = 26;
                        hudImage = null;
                        hudGraphics = null;
                        Glyph.clear(0);
                        Glyph.clear(1);
                        changeState((byte) 29);
                        return;
                    }
                    counters[2] = 0;
                } else if (takeKeyFlag(393728, true) && counter < 20 && counter > 0) {
                    // Setting 2 makes the decrement below reach 0, so the end of the mode is
                    // handled on the next frame.
                    counter = 2;
                }
                // The counter falls by 2 each frame in this mode. While it is still above 20,
                // every fifth frame (counter % 5 == 1) lets the world update: starting from 35,
                // that happens at 31 and 21.
                if ((counter -= 2) > 20 && counter % 5 == 1) {
                    skipCollision = false;
                }
                break;
            case 6:
                // In this mode counter holds the key mask being waited for, not a frame count.
                if (takeKeyFlag(counter, false)) {
                    setState((byte) 0, 0);
                    skipCollision = false;
                }
                break;
            default:
                break;
            }
        } else {
            Squad.updateEnabled = true;
        }
        if (!skipCollision) {
            Minion.attackCount = 0;
            for (int i = 0; i < pendingEvents.size(); i++) {
                Sprite obj;
                if (0 == ((obj = (Sprite) pendingEvents.elementAt(i)).flags & 0x8000) && 0 != (obj.flags & 8)) {
                    // An exception from one sprite's update is printed and dropped, so the
                    // remaining queued sprites still update this frame.
                    try {
                        obj.update();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    obj.think();
                    if (obj.classId != 6 && obj.classId != 10) {
                        // The index is stepped back so index i is read again. This relies on obj
                        // having left pendingEvents during this step for every class except 6 and
                        // 10.
                        i--;
                    }
                    if (0 != (obj.flags & 0x8000)) {
                        obj.destroy();
                    }
                }
            }
            // The walk stops at the first member with hp <= 0, so members after it in the chain
            // are not updated this frame.
            for (Squad member = Squad.head; member != null && ((Sprite) member).hp > 0; member = member.nextInChain) {
                member.update();
            }
            if (currentMenu != null) {
                currentMenu.update();
            }

            // At most one start node is searched per frame, spreading the cost over frames.
            // cellTypes is the queue of start nodes, with nodeCursor as its read position and
            // nodeCount as its write position.
            if (nodeCursor < nodeCount) {
                // breadth-first search from the next queued node: hop counts and the first link to take
                byte start = cellTypes[nodeCursor];
                // Byte.MAX_VALUE marks a node not reached from start. Distances are bytes, so real
                // hop counts must stay below 127.
                for (byte node = 0; node < layerTiles.length; node++) {
                    visited[node] = false;
                    routeLinks[start][node] = -1;
                    if (start == node) {
                        routeDistances[start][node] = 0;
                    } else {
                        routeDistances[start][node] = Byte.MAX_VALUE;
                    }
                }
                bfsHead = 0;
                bfsTail = 0;
                visited[start] = true;
                // blocked marks nodes already placed in cellTypes, so each node becomes a start
                // node at most once. Unseen neighbours of a start are appended, extending the work
                // for later frames.
                blocked[start] = true;
                for (byte ln = 0; ln < linkCounts[start]; ln++) {
                    byte r = levelBytes[start][ln];
                    byte adj;
                    // Link r joins nodes enemyTypes[r] and enemyStates[r]. The end that is not the
                    // current node is the neighbour.
                    if (enemyTypes[r] != start) {
                        adj = enemyTypes[r];
                    } else {
                        adj = enemyStates[r];
                    }
                    bfsQueue[bfsTail++] = adj;
                    visited[adj] = true;
                    routeDistances[start][adj] = 1;
                    routeLinks[start][adj] = r;
                    if (!blocked[adj]) {
                        cellTypes[nodeCount++] = adj;
                        blocked[adj] = true;
                    }
                }
                while (bfsHead < bfsTail) {
                    byte node = bfsQueue[bfsHead++];
                    for (byte ln = 0; ln < linkCounts[node]; ln++) {
                        byte r = levelBytes[node][ln];
                        byte adj;
                        if (enemyTypes[r] != node) {
                            adj = enemyTypes[r];
                        } else {
                            adj = enemyStates[r];
                        }
                        if (!visited[adj]) {
                            bfsQueue[bfsTail++] = adj;
                            visited[adj] = true;
                            // Deeper nodes inherit the first link from their parent. If link 3
                            // joins 0 and 2 and link 5 joins 2 and 4, a search from 0 gives node 4
                            // distance 2 with first link 3.
                            routeDistances[start][adj] = (byte) (routeDistances[start][node] + 1);
                            routeLinks[start][adj] = routeLinks[start][node];
                        }
                    }
                }
                nodeCursor++;
            }
        }
        if (paused2) {
            if (takeKeyFlag(16, true)) {
                Squad.setAllStates((byte) 3);
                setInGame(false);
                for (int q = 0; q < 3; q++) {
                    Squad.carrySlots[q] = null;
                }
                Squad.carryCount = 0;
            }
            if (takeKeyFlag(128, true)) {
                // inDialog is true only for the two calls below.
                inDialog = true;
                activeEntity.setActive(true);
                Squad.stateFlags |= 0x2000;
                setInGame(false);
                inDialog = false;
            }
            if (target != null) {
                // The cursor box is the target's bounds shrunk by 10 on each side, then grown to
                // enclose enemySprite. Bounds arrays are [left, top, right, bottom]. For example,
                // target bounds (100,50,200,150) give (110,60,190,140), and a cursor at (80,200)
                // is clamped to (110,140).
                short[] targetBounds = new short[4];
                short[] targetFrameBounds = target.getBounds();
                targetBounds[0] = (short) (targetFrameBounds[0] + 10);
                targetBounds[1] = (short) (targetFrameBounds[1] + 10);
                targetBounds[2] = (short) (targetFrameBounds[2] - 10);
                targetBounds[3] = (short) (targetFrameBounds[3] - 10);
                if (enemySprite != null) {
                    short[] enemyBounds = enemySprite.getBounds();
                    if (targetBounds[0] > enemyBounds[0]) {
                        targetBounds[0] = enemyBounds[0];
                    }
                    if (targetBounds[1] > enemyBounds[1]) {
                        targetBounds[1] = enemyBounds[1];
                    }
                    if (targetBounds[2] < enemyBounds[2]) {
                        targetBounds[2] = enemyBounds[2];
                    }
                    if (targetBounds[3] < enemyBounds[3]) {
                        targetBounds[3] = enemyBounds[3];
                    }
                }
                if (!containsPoint(targetBounds, Squad.cursor.posX, Squad.cursor.posY)) {
                    Squad.cursor.posX = (short) Math.max(Squad.cursor.posX, targetBounds[0]);
                    Squad.cursor.posX = (short) Math.min(Squad.cursor.posX, targetBounds[2]);
                    Squad.cursor.posY = (short) Math.max(Squad.cursor.posY, targetBounds[1]);
                    Squad.cursor.posY = (short) Math.min(Squad.cursor.posY, targetBounds[3]);
                }
            }
            Squad.updateHud();
        }
        updateCamera();
        int row;
        // Integer division truncates toward zero, so the clamp is needed only when the difference
        // is more than one cell below zero.
        if ((row = (cameraBounds[1] - Camera.viewY) / Camera.cellHeight) < 0) {
            row = 0;
        }
        int firstCol;
        if ((firstCol = (cameraBounds[0] - Camera.viewX) / Camera.cellWidth) < 0) {
            firstCol = 0;
        }
        // draw list: sorted by y, plus back, front and overlay chains joined afterwards
        short drawCount = 0;
        short sortedHead = -1;
        short sortedTail = -1;
        short backHead = -1;
        short backTail = -1;
        short frontHead = -1;
        short frontTail = -1;
        short overlayHead = -1;
        short overlayTail = -1;
        deferredCount = 0;
        // A hover target is kept only if it is class 0, still under the cursor, alive and has flag
        // 8. Otherwise it is cleared and found again below.
        if (Squad.hoverTarget != null && Squad.hoverTarget.classId == 0) {
            if (!containsPoint(Squad.hoverTarget.getBounds(), Squad.cursor.posX, Squad.cursor.posY) || ((Sprite) Squad.hoverTarget).hp <= 0 || (0 == (Squad.hoverTarget.flags & 8))) {
                Squad.hoverTarget = null;
            }
        } else {
            Squad.hoverTarget = null;
        }
        Squad.defaultAction = 27;
        Squad.actionType = 1;
        // animIndices and colStarts hold the starting y and x of each grid row and column. The
        // walk stops at the first row or column that starts past the far camera edge.
        for (; row < animIndices.length && animIndices[row] <= cameraBounds[3] + Camera.viewY; row++) {
            for (int col = firstCol; col < colStarts.length && colStarts[col] <= cameraBounds[2] + Camera.viewX; col++) {
                Sprite obj = spriteGrid[row][col];
                while (obj != null) {
                    Sprite t = obj;
                    // The next link is read before t is handled, so the walk continues even when t
                    // is destroyed below.
                    obj = obj.nextInCell;
                    if (t.classId == 22) {
                        continue;
                    }
                    // Class 21 fires when flag 0x10 is set and the squad head stands inside it. It
                    // is never drawn.
                    if (t.classId == 21) {
                        if ((t.flags & 0x10) == 16 && Squad.head != null && containsPoint(t.getBounds(), Squad.head.posX, Squad.head.posY)) {
                            t.setActive(true);
                        }
                        continue;
                    }
                    if (t.classId == 74 || t.classId == 73) {
                        continue;
                    }
                    // For class 11, any squad member inside fires these actions in this order,
                    // activates t, then destroys it. An exception is dropped so the cell walk
                    // continues.
                    if (t.classId == 11) {
                        try {
                            if (0 == mode && Squad.head != null && (t.flags & 0x10) == 16) {
                                boolean found = false;
                                for (Squad carrier = Squad.head; carrier != null; carrier = carrier.nextInChain) {
                                    if (containsPoint(t.getBounds(), carrier.posX, carrier.posY)) {
                                        found = true;
                                        break;
                                    }
                                }
                                if (found) {
                                    if (t.attrs[1] > -1 && actors[t.attrs[1]].classId == 40) {
                                        Squad.stateFlags |= 0x2000;
                                    }
                                    t.setAction(5, t.speed);
                                    t.setAction(1, t.speed);
                                    t.setAction(3, t.speed);
                                    t.setAction(2, t.speed);
                                    t.setAction(9, t.speed);
                                    t.setAction(4, t.speed);
                                    t.setActive(true);
                                    t.destroy();
                                }
                            }
                        } catch (Exception e) {
                        }
                        continue;
                    }
                    if (t.classId == 69) {
                        if (0 == mode && Squad.head != null && (t.flags & 0x10) == 16 && containsPoint(t.getBounds(), Squad.head.posX, Squad.head.posY)) {
                            // attrs slots hold actor indices, with a negative value meaning an
                            // empty slot.
                            for (int slot = 3; slot < 7; slot++) {
                                if (t.attrs[slot] >= 0) {
                                    actors[t.attrs[slot]].setActionAt(3, t.speed, t.speed);
                                }
                            }
                            if (t.attrs[1] > -1) {
                                actors[t.attrs[1]].setActionAt(1, t.speed, t.speed);
                            }
                        }
                        continue;
                    }
                    if (t.classId == 70) {
                        if (0 == mode && Squad.head != null && (t.flags & 0x10) == 16 && containsPoint(t.getBounds(), Squad.head.posX, Squad.head.posY)) {
                            // attrs[3] is fired only when every class 5 actor has subState 1 and
                            // every other non-58 actor is a Minion at progressPercent 18. The
                            // class 58 actors must also all have subState 1, unless one of them is
                            // dead. Actors in these slots that are neither class 5 nor 58 must be
                            // Minion instances.
                            boolean allHp = true, allMin = true, anyDead = false;
                            for (int slot = 4; slot < 12; slot++) {
                                if (t.attrs[slot] >= 0) {
                                    if (actors[t.attrs[slot]].classId == 5) {
                                        if (((Sprite) actors[t.attrs[slot]]).subState != 1) {
                                            allHp = false;
                                        }
                                    } else if (actors[t.attrs[slot]].classId == 58) {
                                        if (((Sprite) actors[t.attrs[slot]]).subState != 1) {
                                            allMin = false;
                                        }
                                        if (((Sprite) actors[t.attrs[slot]]).hp <= 0) {
                                            anyDead = true;
                                        }
                                    } else if (((Minion) actors[t.attrs[slot]]).progressPercent != 18) {
                                        allHp = false;
                                    }
                                }
                            }
                            if (allHp && (allMin || anyDead)) {
                                actors[t.attrs[3]].setActionAt(3, t.speed, t.speed);
                            }
                        }
                        continue;
                    }
                    if (t.classId == 75 || t.classId == 40) {
                        continue;
                    }
                    if (t.classId == 65) {
                        Squad checkMember = Squad.head;
                        while (checkMember != null) {
                            // The member's bounds are narrowed (left +10, right -25, top +16)
                            // before the overlap test.
                            short[] membBounds = checkMember.getBounds();
                            membBounds[0] += 10;
                            membBounds[2] -= 25;
                            membBounds[1] += 16;
                            if (overlaps(t.getBounds(), membBounds)) {
                                // On overlap every member from the head is handled. The inner loop
                                // leaves checkMember null, so the outer scan ends after the first
                                // overlap. Class 65 is still added to the draw list.
                                if (checkMember != Squad.head) {
                                    checkMember = Squad.head;
                                }
                                for (; checkMember != null; checkMember = checkMember.nextInChain) {
                                    checkMember.setStance(2);
                                    if (phase != -1) {
                                        startLevel(checkMember, -1);
                                        setState((byte) 5, 35);
                                    }
                                    if (((Sprite) checkMember).unitType == 25 && checkMember.lastTypeId != 3) {
                                        checkMember.setAnimState(3);
                                        checkMember.posY += 4;
                                    }
                                }
                            }
                            if (checkMember != null) {
                                checkMember = checkMember.nextInChain;
                            }
                        }
                    } else {
                        if (t.classId == 86 || t.classId == 87) {
                            continue;
                        }
                        if (t.classId == 66) {
                            if (t.lastTypeId != 2 && t.lastTypeId != 3 && Squad.head != null && containsPoint(t.getBounds(), Squad.head.posX, Squad.head.posY)) {
                                t.lastTypeId = 2;
                            }
                        } else if (t.classId == 68) {
                            if ((t.flags & 0x10) == 16 && t.lastTypeId != 2 && t.lastTypeId != 3 && Squad.head != null && containsPoint(t.getBounds(), Squad.head.posX, Squad.head.posY)) {
                                t.lastTypeId = 2;
                            }
                        } else if (t.classId == 42) {
                            continue;
                        }
                    }
                    // Only sprites with flag 0x200 are hovered or drawn.
                    if ((t.flags & 0x200) == 0) {
                        continue;
                    }
                    // selectable needs subState 0 and flag 0x400. Hovering also requires the
                    // cursor not to be over a cell with flag 32.
                    boolean selectable = t.subState == 0 && (t.flags & 0x400) == 1024;
                    if (Squad.head != null && selectable && t.classId != 2 && cellFlags(Squad.cursor.posX, Squad.cursor.posY, true, 32) == 0) {
                        // Alive class 0 and 1 sprites with flag 8 take the else branch and are
                        // treated as Minion. All others take this branch.
                        if (t.classId != 0 && t.classId != 1 || (t.flags & 8) == 0 || t.hp <= 0) {
                            if (!paused2 && Squad.hoverTarget == null && t.classId != 0 && t.classId != 1) {
                                short[] r = t.getBounds();
                                // These classes pull the cursor toward a point 5 px below the
                                // centre of their bounds. Class 7 uses bounds widened according to
                                // lastTypeId.
                                if (t.classId == 17 || t.classId == 7 || (t.classId == 58 && (t.lastTypeId == 10 || t.lastTypeId == 11)) || t.classId == 20 || t.classId == 19 || t.classId == 61 || t.classId == 5) {
                                    if (t.classId == 7) {
                                        if (t.lastTypeId == 2 || t.lastTypeId == 3 || t.lastTypeId == 7 || t.lastTypeId == 8 || t.lastTypeId == 9) {
                                            r[0] -= 7;
                                            r[1] -= 25;
                                            r[2] += 13;
                                            r[3] = r[3];
                                        } else {
                                            r[0] -= 10;
                                            r[1] -= 5;
                                            r[2] += 10;
                                            r[3] += 5;
                                        }
                                    }
                                    int midX = r[0] + (r[2] - r[0]) / 2;
                                    int midY = r[1] + (r[3] - r[1]) / 2 + 5;

                                    // The cursor is nudged by 3 times the direction step on each
                                    // axis: every third frame while scrolling, every frame
                                    // otherwise. There is a dead zone of ±2 px in x and ±3 px in y
                                    // around the point.
                                    if (!paused2 && containsPoint(r, Squad.cursor.posX, Squad.cursor.posY) && (frameCounter2 % 3 == 0 || Squad.scrollX == 0 && Squad.scrollY == 0)) {
                                        byte dir = getDirection(8, midX - Squad.cursor.posX, midY - Squad.cursor.posY);
                                        if (Squad.cursor.posX < midX - 2 || Squad.cursor.posX > midX + 2) {
                                            Squad.cursor.posX += 3 * Sprite.dirX[dir];
                                        }
                                        if (Squad.cursor.posY < midY - 3 || Squad.cursor.posY > midY + 3) {
                                            Squad.cursor.posY += 3 * Sprite.dirY[dir];
                                        }
                                    }
                                }
                                if (containsPoint(t.getBounds(), Squad.cursor.posX, Squad.cursor.posY)) {
                                    Squad.hoverTarget = t;
                                }
                            }
                        } else {
                            Minion m = (Minion) t;
                            short[] r;
                            if (containsPoint(r = t.getBounds(), Squad.cursor.posX, Squad.cursor.posY) && Squad.hoverTarget == null) {
                                Squad.hoverTarget = t;
                            }
                            // The pull uses bounds widened by 5 px on each side. Outside them, or
                            // when another sprite is hovered or paused2 is set, stepCounter resets
                            // to 0.
                            r[0] -= 5;
                            r[2] += 5;
                            if (Squad.hoverTarget != null && Squad.hoverTarget != t || paused2 || !containsPoint(r, Squad.cursor.posX, Squad.cursor.posY)) {
                                t.stepCounter = 0;
                            } else {
                                int midX = r[0] + (r[2] - r[0]) / 2 + 5;
                                int midY = r[1] + 2;
                                int vx = 0;
                                int vy = 0;
                                // A cursor with typeId 1 gets no pull. The aim point is 29 px
                                // above the minion when the cursor is more than 26 px above it,
                                // otherwise 8 px above.
                                if (((Sprite) Squad.cursor).typeId != 1) {
                                    byte dir;
                                    if (Squad.cursor.posY < m.posY - 26) {
                                        dir = getDirection(8, m.posX - Squad.cursor.posX, m.posY - 29 - Squad.cursor.posY);
                                    } else {
                                        dir = getDirection(8, m.posX - Squad.cursor.posX, m.posY - 8 - Squad.cursor.posY);
                                    }
                                    vx = Sprite.dirX[dir];
                                    vy = Sprite.dirY[dir];
                                }
                                // Pull speed ramps down with stepCounter. Below 4, a doubled step
                                // every frame; from 4 to 7, a single step every frame; from 8, a
                                // single step on even frames. stepCounter stops at 12 unless the
                                // key raises it to 13 or more.
                                int moveStep = 2;
                                if (t.stepCounter < 4) {
                                    moveStep = 1;
                                    vx <<= 1;
                                    vy <<= 1;
                                } else if (t.stepCounter < 8) {
                                    moveStep = 1;
                                }
                                if (t.stepCounter < 12) {
                                    t.stepCounter++;
                                }
                                if (Squad.mode != 1 && takeKeyFlag(65, false)) {
                                    if (Squad.hoverTarget == t) {
                                        if (t.stepCounter < 13) {
                                            t.stepCounter = 13;
                                        } else {
                                            t.stepCounter++;
                                        }
                                        Squad.cursor.posX = (short) midX;
                                        Squad.cursor.posY = (short) midY;
                                    }
                                } else if (frameCounter2 % moveStep == 0) {
                                    Squad.cursor.posX += vx;
                                    Squad.cursor.posY += vy;
                                }
                                Squad.fastForward = true;
                            }
                            m.tryAttack();
                        }
                    } else if (t.classId == 58 && t.subState == 1 && (t.flags & 0x400) == 1024) {
                        if (containsPoint(t.getBounds(), Squad.cursor.posX, Squad.cursor.posY)) {
                            Squad.hoverTarget = t;
                        }
                    } else if (t.classId == 2 && t.hp > 0 && (t.flags & 0x400) != 0 && (t.flags & 8) == 0 && cellFlags(Squad.cursor.posX, Squad.cursor.posY, true, 32) == 0 && containsPoint(t.getBounds(), Squad.cursor.posX, Squad.cursor.posY)) {
                        Squad.hoverTarget = t;
                    }
                    // Sprites without flag 4 are not linked into the draw list but collected in
                    // deferredEntities, which must hold every such sprite in the visible cells.
                    if ((t.flags & 4) == 0) {
                        deferredEntities[deferredCount] = t;
                        deferredCount++;
                        continue;
                    }
                    // aimState[i] is the sprite in draw slot i and hitBoxes[i] is the next slot in
                    // its chain, with -1 ending it. Both arrays need room for every drawable
                    // sprite in the visible cells.
                    aimState[drawCount] = t;
                    if ((t.flags & 0x40) != 0) {
                        // The back chain is built by prepending, so it ends up in reverse
                        // discovery order. The front and overlay chains append and keep discovery
                        // order.
                        if (backHead < 0) {
                            hitBoxes[drawCount] = -1;
                            backHead = drawCount;
                            backTail = drawCount;
                        } else {
                            hitBoxes[drawCount] = backHead;
                            backHead = drawCount;
                        }
                    } else if ((t.flags & 0x80) != 0) {
                        if (frontTail < 0) {
                            hitBoxes[drawCount] = -1;
                            frontHead = drawCount;
                            frontTail = drawCount;
                        } else {
                            hitBoxes[drawCount] = -1;
                            hitBoxes[frontTail] = drawCount;
                            frontTail = drawCount;
                        }
                    } else if ((t.flags & 0x1000000) != 0) {
                        if (overlayTail < 0) {
                            hitBoxes[drawCount] = -1;
                            overlayHead = drawCount;
                            overlayTail = drawCount;
                        } else {
                            hitBoxes[drawCount] = -1;
                            hitBoxes[overlayTail] = drawCount;
                            overlayTail = drawCount;
                        }
                    } else if (sortedHead < 0) {
                        hitBoxes[drawCount] = -1;
                        sortedHead = drawCount;
                        sortedTail = drawCount;
                    } else {
                        short bef = -1;
                        int sortY = t.posY;
                        if (t.classId == 2 || t.classId == 7) {
                            sortY -= 2;
                        }
                        short curr;
                        // The insertion is stable: the new sprite goes after every entry with posY
                        // <= sortY, so equal y keeps discovery order. Classes 2 and 7 sort 2 px
                        // higher, e.g. a class 7 sprite at y 61 lands before one at y 60.
                        for (curr = sortedHead; curr >= 0 && sortY >= aimState[curr].posY; curr = hitBoxes[curr]) {
                            bef = curr;
                        }
                        hitBoxes[drawCount] = curr;
                        if (bef < 0) {
                            sortedHead = drawCount;
                        } else {
                            hitBoxes[bef] = drawCount;
                        }
                        if (curr < 0) {
                            sortedTail = drawCount;
                        }
                    }
                    drawCount++;
                }
            }
        }

        // The chains are joined in the order back, overlay, y-sorted, front. An empty chain has
        // head -1, so its predecessor's tail is linked straight to the next non-empty head, and
        // listHead becomes the first non-empty head.
        listHead = -1;
        short tail = -1;
        if (backHead != -1) {
            listHead = backHead;
            tail = backTail;
            hitBoxes[tail] = overlayHead;
        }
        if (overlayHead != -1) {
            if (listHead == -1) {
                listHead = overlayHead;
            }
            tail = overlayTail;
            hitBoxes[tail] = sortedHead;
        } else if (listHead != -1) {
            hitBoxes[tail] = sortedHead;
        }
        if (sortedHead != -1) {
            if (listHead == -1) {
                listHead = sortedHead;
            }
            hitBoxes[sortedTail] = frontHead;
        } else if (listHead != -1) {
            hitBoxes[tail] = frontHead;
        }
        if (frontHead != -1 && listHead == -1) {
            listHead = frontHead;
        }
        // The cursor flag is cleared each frame and set again only while the cursor is over a cell
        // with flag 32, which also drops hoverTarget.
        Squad.cursor.flags &= ~0x400000;
        if (cellFlags(Squad.cursor.posX, Squad.cursor.posY, true, 32) != 0) {
            ((Sprite) Squad.cursor).typeId = 1;
            Squad.cursor.flags |= 0x400000;
            Squad.cursor.setAnimFrames(1, 0);
            Squad.hoverTarget = null;
        }

        // Only frames where the world updated advance frameCounter.
        if (!skipCollision) {
            finishFrame();
            // Both vectors are trimmed every 512 frames, e.g. at 512 and 1024. Even frames reset
            // recentCountA and odd frames reset recentCountB, so each is reset every other frame.
            if ((++frameCounter & 0x1ff) == 0) {
                pendingEvents.trimToSize();
                Sprite.spritePool.trimToSize();
            }
            if ((frameCounter & 1) == 0) {
                Minion.recentCountA = 0;
                return;
            }
            Minion.recentCountB = 0;
        }
    }
}
