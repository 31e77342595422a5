import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Canvas that also runs the game loop and listens to the music player. All state is static, so
 * there is only ever one game in play. Loading code fills these fields in a fixed order that later
 * stages rely on.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    
    public static Sprite[] objects;
    private static Sprite rootSprite;
    public static Sprite cursorEntity;
    public static Sprite doorSprite;
    public static Sprite focusObject;
    public static Sprite barSprite;
    public static Sprite activeEntity;
    public static Sprite bannerSprite;
    private static Sprite bombSprite;
    public static int frameCounter = 0;
    private static int counter;
    public static Sprite actors[];
    public static Squad currentMenu = null;
    public static Sprite activeScreen = null;
    public static byte currentLayer = -1;
    private static int lives2;
    private static int clipMinY;
    private static int camOffsetY;
    private static int mapHeight2;
    private static int[] layerWidths;
    private static int[] levelHeights;
    private static int[] layerOffsetX;
    private static int[] layerOffsetY;
    public static byte[][] tileData;
    public static int tileSize;
    public static int tileShift;
    private static short[][] layerTiles;
    private static byte[] linkCounts;
    private static byte[][] levelBytes;
    private static short[] linkSources;
    private static short[] tileAttrs;
    private static byte[] enemyTypes;
    private static byte[] enemyStates;
    public static byte[][] dialogLines;
    public static byte[] bytes;
    public static short cameraX;
    public static short cameraY2;
    public static short[] bounds = new short[4];
    public static Vector pendingEvents = new Vector(24);
    public static Sprite spriteGrid[][];
    public static boolean paused2;
    public static byte screenState = -4;
    private static GlyphSet popup = null;
    private static byte difficulty;
    private static Image hudImage;
    private static Graphics hudGraphics;
    private static byte currentLevel = 0;
    public static boolean clipDirty;
    public static Image[] images;
    public static GlyphSet[] animBanks;
    private static GlyphSet[] activeBanks = new GlyphSet[2];
    private static byte[][][] layerData;
    private static byte[][] collisionMap;
    private static int progressPercent;
    private static InputStream resourceStream;
    private static DataInputStream dataStream;
    private static long imageMask;
    private static long lastTime;
    private static int loadProgress;
    private static byte[] alertTimers;
    private static boolean eventPending;
    private static int clockHours;
    private static int clockMinutes;
    private static int clockSeconds;
    private static int bonusPoints;
    private static int bonusCounter;
    private static byte[][] controlState;
    private static Image clockImage;
    private static Graphics clockGraphics;
    public static int[] counters;
    public static byte mapId;
    public static boolean suspended;
    public static int lastTouchIndex;
    private static int[][][] clipIndexes;
    private static String[][][] dialogTables;
    private static short[][][] frameTable;
    private static byte[][] animData;
    private static Player musicPlayer;
    public static int lives;
    public static int menuSubIndex;
    public static short[][][] animationFrames;

    /**
     * Moves to a new scene one stage per call. The stage is counted in progressPercent from 1 to
     * 11, and stage 11 sets it back to 0 so the next scene starts from the beginning.
     */
    private static void advanceScene(int sceneId, short posX, short posY) {
        try {
            // The counter is incremented before the test, so every call moves on one stage even if
            // the work throws. Stages 2, 3, 6, 7 and 10 do no loading; they only reach the
            // System.gc() call below.
            if (++progressPercent == 1) {
                activeBanks[0] = null;
                activeBanks[1] = null;
                loadResourceBanks();
                GlyphSet.resetSlot(1);
                GlyphSet.clearSlot(0);
                GlyphSet.clearSlot(0);
                GlyphSet.clearSlot(0);
                GlyphSet.clearSlot(0);
                int index = 0;
                while (index < animBanks.length) {
                    if (animBanks[index] != null) {
                        if (currentLayer == 0) {
                            // Banks 15 and 5 are dropped only when switching to layer 0. Other
                            // loaded banks stay.
                            if (index == 15 || index == 5) {
                                animBanks[index] = null;
                            }
                        }
                    }
                    ++index;
                }
            } else if (progressPercent == 4) {
                loadLevel(sceneId);
                GameCanvas.initLayer(1);
            } else if (progressPercent == 5) {
                GameCanvas.initLayer(0);
                GlyphSet.setProgress(1, difficulty == 5 ? 50 : 100);
            } else if (progressPercent == 6 || progressPercent == 7) {
                // nothing to load at these stages
            } else if (progressPercent == 8) {
                GameCanvas.setHeroPosition(posX, posY);
                int index = 0;
                Squad actor = Squad.head;
                // The walk stops at the end of the chain or at the first member whose health is
                // not above 0. Members after that one are not placed.
                while (actor != null && ((Sprite)actor).health > 0) {
                    if (suspended) {
                        ((Sprite)actor).frame = 25;
                        actor.setOffset(0, 0);
                        actor.stage = 9;
                        Squad.cursor.posY = (short)(Squad.head.posY + 48);
                        Squad.updateEnabled = false;
                    } else {
                        ((Sprite)actor).frame = 2;
                        Squad.setAllStates((byte)3);
                        actor.setOffset(0, 0);
                        actor.flags = 0;
                        Squad.updateEnabled = true;
                        // The cursor sits 30 pixels from the head, pushed 16 pixels across and 48
                        // down per unit of the head's slot direction. For example, with xOffsets
                        // of 1 it lands at posX + 46.
                        Squad.cursor.posX = (short)(Squad.head.posX + 30 + 16 * Sprite.xOffsets[((Sprite)Squad.head).slotIndex]);
                        Squad.cursor.posY = (short)(Squad.head.posY + 30 + 48 * Sprite.yOffsets[((Sprite)Squad.head).slotIndex]);
                        GameCanvas.cameraX = (short)(Squad.cursor.posX - Camera.viewX);
                        GameCanvas.cameraY2 = (short)(Squad.cursor.posY - Camera.viewY);
                        GameCanvas.glideTo(Squad.head.posX, Squad.head.posY, 1);
                    }
                    if (suspended) {
                        // Suspended members are spread 40 pixels apart and the others 20. For
                        // example, the third member (index 2) goes to posX + 80 or posX + 40.
                        actor.setPosition((short)(posX + index * 40), posY);
                        actor.nextFrame();
                    } else {
                        actor.setPosition((short)(posX + index * 20), posY);
                        int frame = 0;
                        // Advances the animation 15 frames, so each member starts partway into its
                        // animation rather than on its first frame.
                        while (frame < 15) {
                            actor.nextFrame();
                            ++frame;
                        }
                    }
                    actor = actor.nextInChain;
                    ++index;
                }
                if (suspended) {
                    Squad.cursor.posX = (short)(Squad.cursor.posX + 30);
                    GameCanvas.cameraX = (short)(Squad.cursor.posX - Camera.viewX);
                    GameCanvas.cameraY2 = (short)(Squad.cursor.posY - Camera.viewY);
                    Squad.head.update();
                } else {
                    GameCanvas.glideTo(posX, posY, 1);
                }
                GameCanvas.refreshView();
                counters[3] = 0;
                counters[15] = 0;
                int slot = 0;
                while (slot < 2) {
                    alertTimers[slot] = 0;
                    ++slot;
                }
            } else if (progressPercent == 9) {
                for (int index = 0; index < actors.length; ++index) {
                    if (actors[index] == null) continue;
                    actors[index].tick();
                }
            } else if (progressPercent == 11) {
                // Loading is complete. Resetting the counter here lets a later scene change start
                // again at stage 1. The early return skips the collection below.
                progressPercent = 0;
                screenState = 0;
                clipDirty = true;
                eventPending = false;
                mapId = -1;
                // A value above -1 is an index into actors. That actor is triggered once the scene
                // has finished loading.
                if (lastTouchIndex > -1) {
                    actors[lastTouchIndex].trigger(1, 0, 0);
                }
                GameCanvas.saveGameState(-1);
                return;
            }
            System.gc();
        }
        catch (Exception ex) {
        }
    }

    // Loads a level one stage per call; progressPercent records the stage reached.
    private static void advanceLoadStage(int level) {
        // A stage that throws is caught here with progressPercent unchanged, because each branch
        // sets the next stage only as its last step. That stage runs again on the next call, with
        // the stream wherever the failure left it.
        try {
            // Stage 0 clears per-level state and takes the clock start time from controlState for
            // this level. Both must be done before resources are reloaded.
            if (progressPercent < 1) {
                lives = 0;
                menuSubIndex = 0;
                popup = null;
                GlyphSet.resetSlot(0);
                GlyphSet.resetSlot(0);
                GlyphSet.resetSlot(1);
                GlyphSet.resetSlot(0);
                GlyphSet.resetSlot(0);
                clockHours = controlState[level][0];
                clockMinutes = controlState[level][1];
                clockSeconds = controlState[level][2];
                bonusPoints = 0;
                bonusCounter = 0;
                hudImage = null;
                hudGraphics = null;
                clockImage = null;
                clockGraphics = null;
                System.gc();
                loadResourceBanks();
                currentLevel = (byte)level;
                saveRecords();
                progressPercent = 1;
            } else if (progressPercent < 8) {
                ++progressPercent;
            } else if (progressPercent < 9) {
                if (musicPlayer != null) {
                    // A failing close is ignored so that it cannot stop the level from loading.
                    try {
                        musicPlayer.close();
                    }
                    catch (Exception exception) {
                    }
                }
                animData = null;
                musicPlayer = null;
                GameCanvas.loadMusic(-1);
                progressPercent = 9;
            } else if (progressPercent < 10) {
                // The level file name is "/l" followed by level + 1. Level 0 reads "/l1".
                resourceStream = "/l".getClass().getResourceAsStream(new StringBuffer().append("/l").append(level + 1).toString());
                dataStream = new DataInputStream(resourceStream);
                progressPercent = 10;
            } else if (progressPercent < 12) {
                // Bit i of imageMask selects image i in "/i". The second long is passed as the
                // mask for sprite banks in "/b".
                imageMask = dataStream.readLong();
                lastTime = dataStream.readLong();
                int layerCount = readValue(dataStream, 2);
                layerData = new byte[layerCount][][];
                collisionMap = new byte[layerCount][];
                GameCanvas.tileData = new byte[layerCount][];
                layerWidths = new int[layerCount];
                levelHeights = new int[layerCount];
                layerOffsetX = new int[layerCount];
                layerOffsetY = new int[layerCount];
                clipIndexes = new int[layerCount][2][];
                dialogTables = new String[layerCount][2][];
                frameTable = new short[layerCount][2][];
                int layerIndex = 0;
                while (layerIndex < layerCount) {
                    layerOffsetX[layerIndex] = readValue(dataStream, 1);
                    layerOffsetY[layerIndex] = readValue(dataStream, 1);
                    layerWidths[layerIndex] = readValue(dataStream, 1);
                    levelHeights[layerIndex] = readValue(dataStream, 1);
                    int tileDim = readValue(dataStream, 1);
                    readValue(dataStream, 1);
                    // tileSize is shared by all layers, so the last layer read sets it. tileShift
                    // becomes its base-2 logarithm, for example 16 gives 4. The loop only finds it
                    // when the size is a power of two.
                    GameCanvas.tileSize = tileDim;
                    GameCanvas.tileShift = 0;
                    int divisor = 1;
                    while (divisor != GameCanvas.tileSize) {
                        ++GameCanvas.tileShift;
                        divisor <<= 1;
                    }
                    layerData[layerIndex] = new byte[2][];
                    int tileCount = layerWidths[layerIndex] * levelHeights[layerIndex];
                    // Index 1 is read before index 0 because that is the order in the file.
                    layerData[layerIndex][1] = GameCanvas.readBytes(dataStream, tileCount);
                    layerData[layerIndex][0] = GameCanvas.readBytes(dataStream, tileCount);
                    // Collision data holds half a byte per tile, rounded up. A 5 by 3 layer has 15
                    // tiles and needs 8 bytes.
                    collisionMap[layerIndex] = GameCanvas.readBytes(dataStream, (tileCount >> 1) + tileCount % 2);
                    readValue(dataStream, 0);
                    GameCanvas.tileData[layerIndex] = GameCanvas.readBytes(dataStream, tileCount);
                    // These keep the largest right and bottom edge seen over all layers. They are
                    // only ever raised here.
                    if (camOffsetY < layerOffsetX[layerIndex] + layerWidths[layerIndex]) {
                        camOffsetY = layerOffsetX[layerIndex] + layerWidths[layerIndex];
                    }
                    if (mapHeight2 < layerOffsetY[layerIndex] + levelHeights[layerIndex]) {
                        mapHeight2 = layerOffsetY[layerIndex] + levelHeights[layerIndex];
                    }
                    readValue(dataStream, 0);
                    boolean hasDefs = readValue(dataStream, 0) == 1;
                    if (hasDefs) {
                        // Both definition sets are read from slot 1 down to slot 0, matching the
                        // file order.
                        int slot = 1;
                        while (slot >= 0) {
                            int defCount2 = readValue(dataStream, 0);
                            clipIndexes[layerIndex][slot] = new int[defCount2];
                            dialogTables[layerIndex][slot] = new String[defCount2];
                            int i2 = 0;
                            while (i2 < defCount2) {
                                clipIndexes[layerIndex][slot][i2] = readValue(dataStream, 0);
                                // Each stored name becomes a resource path, for example "x"
                                // becomes "/x.gli".
                                dialogTables[layerIndex][slot][i2] = new StringBuffer().append("/").append(dataStream.readUTF()).append(".gli").toString();
                                ++i2;
                            }
                            // The attribute size is given in bytes and stored as shorts. 10 bytes
                            // gives 5 entries.
                            int attrCount = readValue(dataStream, 1) >> 1;
                            frameTable[layerIndex][slot] = new short[attrCount];
                            int j = 0;
                            while (j < attrCount) {
                                frameTable[layerIndex][slot][j] = dataStream.readShort();
                                ++j;
                            }
                            --slot;
                        }
                    } else {
                        // Without definitions, each slot gets one name with clip index 0, and
                        // frameTable for the slot stays null.
                        int slot = 1;
                        while (slot >= 0) {
                            clipIndexes[layerIndex][slot] = new int[1];
                            clipIndexes[layerIndex][slot][0] = 0;
                            dialogTables[layerIndex][slot] = new String[1];
                            dialogTables[layerIndex][slot][0] = new StringBuffer().append("/").append(dataStream.readUTF()).append(".gli").toString();
                            --slot;
                        }
                    }
                    ++layerIndex;
                }
                System.gc();
                progressPercent = 12;
            } else if (progressPercent < 15) {
                Runtime.getRuntime().freeMemory();
                int spriteCount = readValue(dataStream, 1);
                actors = new Sprite[spriteCount];
                int i = 0;
                while (i < spriteCount) {
                    int bufferSize = readValue(dataStream, 3);
                    actors[i] = GameCanvas.readSprite(i, dataStream, bufferSize);
                    ++i;
                }
                System.gc();
                // Each link group keeps four values. Its byte list is created empty at the stored
                // size and filled by the loop below.
                int linkCount2 = readValue(dataStream, 1);
                layerTiles = new short[linkCount2][4];
                linkCounts = new byte[linkCount2];
                levelBytes = new byte[linkCount2][];
                int k = 0;
                while (k < linkCount2) {
                    int byteCount = readValue(dataStream, 3);
                    levelBytes[k] = new byte[byteCount];
                    layerTiles[k][0] = (short)readValue(dataStream, 1);
                    layerTiles[k][1] = (short)readValue(dataStream, 1);
                    layerTiles[k][2] = (short)readValue(dataStream, 1);
                    layerTiles[k][3] = (short)readValue(dataStream, 1);
                    ++k;
                }
                int linkCount3 = readValue(dataStream, 1);
                linkSources = new short[linkCount3];
                tileAttrs = new short[linkCount3];
                enemyTypes = new byte[linkCount3];
                enemyStates = new byte[linkCount3];
                int m = 0;
                while (m < linkCount3) {
                    readValue(dataStream, 3);
                    linkSources[m] = (short)readValue(dataStream, 1);
                    tileAttrs[m] = (short)readValue(dataStream, 1);
                    enemyTypes[m] = (byte)readValue(dataStream, 3);
                    enemyStates[m] = (byte)readValue(dataStream, 3);
                    ++m;
                }
                // Each record m is listed under two groups, the one named by enemyTypes[m] and the
                // one named by enemyStates[m]. linkCounts is the fill position for each group.
                byte n = 0;
                while (n < linkCount3) {
                    // An index out of range drops only what is left of that record. If the first
                    // store worked, that group's count has already gone up.
                    try {
                        byte src_1 = enemyTypes[n];
                        levelBytes[src_1][linkCounts[src_1]] = n;
                        ++linkCounts[src_1];
                        byte src_2 = enemyStates[n];
                        levelBytes[src_2][linkCounts[src_2]] = n;
                        ++linkCounts[src_2];
                    }
                    catch (Exception exception) {
                    }
                    ++n;
                }
                progressPercent = 15;
            } else if (progressPercent < 20) {
                readValue(dataStream, 1);
                int dialogCount = readValue(dataStream, 1);
                dialogLines = new byte[dialogCount][];
                int bufferSize = 0;
                while (bufferSize < dialogCount) {
                    dialogLines[bufferSize] = GameCanvas.readSizedBytes(dataStream, 1);
                    ++bufferSize;
                }
                bytes = GameCanvas.readSizedBytes(dataStream, 1);
                int animCount = readValue(dataStream, 3);
                animationFrames = new short[animCount][][];
                int fullGroup = 0;
                while (fullGroup < animCount) {
                    int animGroupSize = readValue(dataStream, 3);
                    animationFrames[fullGroup] = new short[animGroupSize][];
                    int groupHeader = 0;
                    while (groupHeader < animGroupSize) {
                        int dataSize2 = readValue(dataStream, 3);
                        // Sizes are in bytes and the frames are shorts, so 12 bytes hold 6 values.
                        int dataLen = dataSize2 >> 1;
                        animationFrames[fullGroup][groupHeader] = new short[dataLen];
                        int dataOffset = 0;
                        while (dataOffset < dataLen) {
                            animationFrames[fullGroup][groupHeader][dataOffset] = dataStream.readShort();
                            ++dataOffset;
                        }
                        ++groupHeader;
                    }
                    ++fullGroup;
                }
                GameCanvas.readStrings(dataStream, false);
                progressPercent = 25;
            } else if (progressPercent < 30) {
                // Level 0 is loaded first, then layers 0 and 1 are set up in that order.
                GameCanvas.loadLevel(0);
                GameCanvas.initLayer(0);
                progressPercent = 30;
            } else if (progressPercent < 35) {
                GameCanvas.initLayer(1);
                GlyphSet.setProgress(1, difficulty == 5 ? 50 : 100);
                progressPercent = 35;
            } else if (progressPercent < 36) {
                progressPercent = 36;
            } else if (progressPercent < 41) {
                resourceStream = "/i".getClass().getResourceAsStream("/i");
                dataStream = new DataInputStream(resourceStream);
                progressPercent = 41;
            } else if (progressPercent < 45) {
                ++progressPercent;
            } else if (progressPercent < 46) {
                int imageCount = readValue(dataStream, 1);
                GameCanvas.images = new Image[imageCount];
                GameCanvas.animBanks = new GlyphSet[imageCount];
                progressPercent = 46;
            } else if (progressPercent < 70) {
                // Maps the image count onto 46 to 70. With 12 images, the sixth call gives 46 + 24
                // * 6 / 12 = 58. loadProgress counts calls, one image entry per call.
                progressPercent = 46 + 24 * ++loadProgress / images.length;
                // false means the end marker, an index past the mask, or a read error. In every
                // case the image stage ends and the stream is closed.
                if (!GameCanvas.loadImages(imageMask, dataStream, true)) {
                    if (resourceStream != null) {
                        resourceStream.close();
                        resourceStream = null;
                    }
                    dataStream = null;
                    System.gc();
                    loadProgress = 0;
                    progressPercent = 70;
                    // The HUD (240 by 21) and clock (120 by 19) buffers are only made after images
                    // load. Stage 0 frees them for the next level.
                    hudGraphics = (hudImage = Image.createImage(240, 21)).getGraphics();
                    clockGraphics = (clockImage = Image.createImage(120, 19)).getGraphics();
                    GlyphSet.setProgress(0, difficulty == 5 ? 45 : 90);
                    GlyphSet.setProgress(0, difficulty == 5 ? 45 : 90);
                    GlyphSet.setProgress(0, difficulty == 5 ? 45 : 90);
                    GlyphSet.setProgress(0, 90);
                }
            } else if (progressPercent < 71) {
                resourceStream = "/b".getClass().getResourceAsStream("/b");
                dataStream = new DataInputStream(resourceStream);
                // The bank count sizes every sprite table, and loadSprites writes into these
                // tables by bank index.
                int index = readValue(dataStream, 1);
                Sprite.bankIndexes = new int[index];
                Sprite.paletteBytes = new byte[index][];
                Sprite.pixelData = new byte[index][];
                Sprite.maskData = new byte[index][];
                Sprite.rowOffsets = new short[index][];
                Sprite.colOffsets = new short[index][];
                loadProgress = 0;
                progressPercent = 71;
            } else if (progressPercent < 95) {
                ++loadProgress;
                progressPercent = 71 + 24 * loadProgress / Sprite.bankIndexes.length;
                // stopPastMask is false here, so loading continues to the end marker or a read
                // error.
                if (!GameCanvas.loadSprites(lastTime, dataStream, false)) {
                    loadProgress = 0;
                    progressPercent = 95;
                }
            } else if (progressPercent < 96) {
                // Kind 14 objects go into this array at params[1]. Only 0 to 2 fit, and others are
                // dropped.
                GameCanvas.objects = new Sprite[3];
                int count = readValue(dataStream, 1);
                int index = 0;
                while (index < count) {
                    System.gc();
                    int bufferSize = readValue(dataStream, 3);
                    Sprite object = GameCanvas.readSprite(-1, dataStream, bufferSize);
                    // Each kind fills a single field, so a later object of the same kind replaces
                    // an earlier one. Kinds not listed are read and discarded.
                    int kind = object.kind;
                    if (kind == 13) {
                        rootSprite = object;
                    } else if (kind == 15) {
                        Squad.cursor = object;
                    } else if (kind == 8) {
                        GameCanvas.cursorEntity = object;
                    } else if (kind == 23) {
                        GameCanvas.doorSprite = object;
                    } else if (kind == 18) {
                        GameCanvas.focusObject = object;
                    } else if (kind == 14) {
                        short frameIndex = object.params[1];
                        if (frameIndex < 3) {
                            objects[frameIndex] = object;
                        }
                    } else if (kind == 24) {
                        GameCanvas.barSprite = object;
                    } else if (kind == 4) {
                        GameCanvas.bannerSprite = object;
                    } else if (kind == 31) {
                        GameCanvas.bombSprite = object;
                    }
                    ++index;
                }
                if (resourceStream != null) {
                    resourceStream.close();
                    resourceStream = null;
                }
                progressPercent = 96;
            } else {
                // Runs last, after every stream has been read and closed.
                GameCanvas.initLevel();
                GameCanvas.saveGameState(-1);
                progressPercent = 100;
            }
        }
        catch (Exception exception) {
        }
        // Runs after every call, including one that threw.
        System.gc();
    }

    /**
     * Reads one entry from the image stream. It returns true while more entries may follow, and
     * false at the end marker 255, at an index past the mask when stopPastMask is set, or on any
     * exception.
     */
    private static boolean loadImages(long mask, DataInputStream stream, boolean stopPastMask) {
        try {
            System.gc();
            int index = readValue(stream, 3);
            if (index == 255) {
                return false;
            }
            int type = readValue(stream, 3);
            int dataSize = readValue(stream, 4);
            // Java uses only the low 6 bits of the shift count, so an index of 64 selects the same
            // bit as 0.
            long bit = 1L << index;
            if (stopPastMask && bit > mask) {
                return false;
            }
            if ((bit & mask) != 0) {
                if (type == 1) {
                    GameCanvas.animBanks[index] = new GlyphSet();
                    GameCanvas.animBanks[index].load(stream);
                    if (index <= 3) {
                        if (index == 1 || index == 3) {
                            GameCanvas.animBanks[index].configure(0);
                        } else {
                            GameCanvas.animBanks[index].configure(0);
                        }
                    } else if (index == 8 || index == 6) {
                        GameCanvas.animBanks[index].configure(0);
                    } else if (index == 10 || index == 4) {
                        GameCanvas.animBanks[index].configure(0);
                    } else if (index == 22 || index == 16 || index == 20 || index == 24 || index == 9 || index == 15 || index == 5 || index == 7 || index == 19) {
                        GameCanvas.animBanks[index].configure(0);
                    } else {
                        GameCanvas.animBanks[index].configure(0);
                    }
                } else if (type == 5) {
                    // Type 5 is a palette image. Each byte indexes the palette, and the result is
                    // an ARGB image with alpha kept.
                    int width = readValue(stream, 4);
                    int height = readValue(stream, 4);
                    int paletteSize = readValue(stream, 3);
                    int[] palette = new int[paletteSize];
                    int i2 = 0;
                    while (i2 < paletteSize) {
                        palette[i2] = readValue(stream, 2);
                        ++i2;
                    }
                    int length = width * height;
                    byte[] indices = GameCanvas.readBytes(stream, length);
                    int[] pixels = new int[length];
                    int i3 = 0;
                    while (i3 < length) {
                        pixels[i3] = palette[indices[i3]];
                        ++i3;
                    }
                    GameCanvas.images[index] = Image.createRGBImage(pixels, width, height, true);
                } else {
                    // Other types hold encoded image bytes that the platform decodes.
                    byte[] data = new byte[dataSize];
                    stream.read(data);
                    GameCanvas.images[index] = Image.createImage(data, 0, data.length);
                }
            } else {
                // Unselected entries are skipped by their stored size and their slots cleared, so
                // no image from an earlier level stays.
                stream.skipBytes(dataSize);
                GameCanvas.animBanks[index] = null;
                GameCanvas.images[index] = null;
            }
            return true;
        }
        catch (Exception exception) {
            return false;
        }
    }

    /**
     * Reads one sprite bank. It returns false at the end marker 255, at an index past the mask
     * when stopPastMask is set, or on error, and true otherwise.
     */
    private static boolean loadSprites(long mask, DataInputStream stream, boolean stopPastMask) {
        try {
            int index = GameCanvas.readValue(stream, 3);
            if (index == 255) {
                return false;
            }
            int size = GameCanvas.readValue(stream, 4);
            long bit = 1L << index;
            if (stopPastMask && bit > mask) {
                return false;
            }
            if ((bit & mask) != 0) {
                Sprite.bankIndexes[index] = GameCanvas.readValue(stream, 1);
                int count = GameCanvas.readValue(stream, 4);
                // The palette is kept only when the linked glyph bank is not loaded. Either way it
                // is 4 bytes per entry, so 16 entries take 64 bytes.
                if (GameCanvas.animBanks[Sprite.bankIndexes[index]] == null) {
                    Sprite.paletteBytes[index] = GameCanvas.readBytes(stream, count << 2);
                } else {
                    Sprite.paletteBytes[index] = null;
                    stream.skipBytes(count << 2);
                }
                int count2 = GameCanvas.readValue(stream, 4);
                // Entry 0 stays 0, and entry i is the running byte total of the first i rows at 4
                // bytes each. Row lengths 3 and 5 give 0, 12, 32. The total must fit in a short.
                Sprite.rowOffsets[index] = new short[count2 + 1];
                int offset = 0;
                int i2 = 1;
                while (i2 <= count2) {
                    int rowLen = GameCanvas.readValue(stream, 3);
                    offset += rowLen << 2;
                    Sprite.rowOffsets[index][i2] = (short)offset;
                    ++i2;
                }
                Sprite.pixelData[index] = GameCanvas.readBytes(stream, offset);
                System.gc();
                int count3 = GameCanvas.readValue(stream, 4);
                // Same layout as the row offsets, but the lengths are plain bytes. Lengths 3 and 5
                // give 0, 3, 8.
                Sprite.colOffsets[index] = new short[count3 + 1];
                int length = 0;
                int i3 = 1;
                while (i3 <= count3) {
                    int colLen = GameCanvas.readValue(stream, 3);
                    length += colLen;
                    Sprite.colOffsets[index][i3] = (short)length;
                    ++i3;
                }
                Sprite.maskData[index] = GameCanvas.readBytes(stream, length);
            } else {
                stream.skipBytes(size);
                Sprite.paletteBytes[index] = null;
                Sprite.rowOffsets[index] = null;
                Sprite.pixelData[index] = null;
                Sprite.colOffsets[index] = null;
                Sprite.maskData[index] = null;
            }
            return true;
        }
        catch (Exception exception) {
            return false;
        }
    }
}
