import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all state is static, so every instance shares it. Each construction replaces
 * searchTree.
 * <p>
 * Canvas that also runs the game loop and listens to the music player. All state is static, so
 * there is only ever one game in play. Loading code fills these fields in a fixed order that later
 * stages rely on.
 * <p>
 * Game screen whose state is all held in static fields shared across the game. updateGame advances
 * one frame of play.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static Sprite[] blastObjects;
    public static Sprite effectSprite;
    public static Sprite cursorEntity;
    public static Sprite doorSprite;
    public static Sprite statusIconSprite;
    public static Sprite iconSprite;
    public static Sprite aimArea;
    public static Sprite secondAimArea;
    public static Sprite aimObject;
    public static Sprite unitAuraSprite;
    public static Sprite followedSprite;
    public static Sprite bombSprite;
    public static int frameCounter = 0;
    public static byte mode;
    private static int stateTimer;
    private static boolean musicStartDue = false;
    public static Sprite[] actors;
    public static Squad activeSquad = null;
    public static Sprite activeScreen = null;
    public static byte currentLayer = -1;
    private static int minCol;
    private static int maxCol;
    private static int minRow;
    private static int maxRow;
    private static int mapColumns;
    private static int mapRows;
    private static int[] layerWidths;
    private static int[] layerHeights;
    private static int[] layerOffsetX;
    private static int[] layerOffsetY;
    public static byte[][] tileData;//data per layer per tile
    public static int tileSize;
    public static int tileShift;
    public static short[][] regionBounds;
    public static byte[] linkCounts;
    private static byte[][] regionLinks;
    private static short[] linkX;
    private static short[] linkY;
    private static byte[] linkFrom;
    public static byte[] linkTo;
    public static byte[][] unitScripts;
    public static byte[] postRecords;
    public static short cameraX;
    public static short cameraY;
    public static short maxScrollX;
    public static short maxScrollY;
    /**
     * left, top, right, bottom, in the layout overlaps uses.
     */
    public static short[] viewBounds = new short[4];
    /**
     * 24, 20 and 8 are initial capacities only. A Vector grows past them.
     */
    public static Vector updateList = new Vector(24);
    public static Vector aimAreas = new Vector(20);
    public static Vector objectiveQueue = new Vector(8);
    private static Sprite currentObjective;
    private static Sprite firstObjective;
    public static short[] colStarts;
    public static short[] rowStarts;
    public static Sprite[][] spriteGrid;
    private static Sprite[] drawSlots;
    private static short[] nextDrawSlot;
    /**
     * -1 means no sprites in the draw list.
     */
    private static short listHead = -1;
    public static boolean objectiveCheckDue;
    private static int phase;
    public static boolean aimMode;
    public static Random random = new Random();
    /**
     * -4 has no case in paint, so nothing is drawn until screenState changes.
     */
    public static byte screenState = -4;
    private static byte helpPage = 0;
    private static byte previousScreen = 0;
    private static GlyphSet[] fonts;
    private static GlyphSet loadingGlyphs = null;
    private static int[] highScores;
    private static byte stageIndex;
    public static int loopFrames = 0;
    private static Image hudImage;
    private static Graphics hudGraphics;
    private static boolean canvasHidden = false;
    private static boolean running = true;
    private static byte lastUnlockedStage = 0;
    private static byte continueStage = 0;
    private static boolean fading = false;
    private static byte dialogState = 2;
    public static boolean clipDirty;
    private static Image tileBuffer;
    public static Graphics tileBufferGraphics;
    private static int stageCount;
    private static short[] levelIds;
    public static Image[] images;
    public static GlyphSet[] animBanks;
    private static GlyphSet[] backgroundLayers = new GlyphSet[2];
    private static String[] labels;
    private static String[] altLabels;
    private static short[] itemCounts;
    private static short[][] templates;
    private static int[] counters2;
    private static byte[][][] tileLayers;
    private static int bufferWidth;
    private static int bufferHeight;
    private static byte[][] tileFlips;
    private static int progressPercent;
    private static Font labelFont;
    private static InputStream resourceStream;
    private static DataInputStream dataStream;
    private static long imageMask;
    private static long spriteBankMask;
    private static int loadProgress;
    private static int framesThisSecond;
    private static long secondStart;
    private static byte blinkPhase;
    private static boolean hudRedrawDue;
    private static String textBuffer;
    private static byte[] alertTimers;
    private static short[] alertIds;
    private static boolean eventPending;
    private static int menuMusicRetries;
    private static long splashDeadline;
    private static Image mobileLogo;
    private static Image sinaLogo;
    public static byte difficulty;
    public static boolean inDialog;
    private static int rangeTick;
    private static int rangeTimer;
    private static int rangeTextId;
    private static int rangeEnd;
    private static int clockHours;
    private static int clockMinutes;
    private static int clockSeconds;
    private static int clockTenths;
    private static byte[][] clockStartTimes;
    private static int elapsedSeconds;
    private static Image clockImage;
    private static Graphics clockGraphics;
    private static Sprite indicatorSprite;
    public static boolean exitOpen;
    public static boolean countdownShown;
    public static boolean levelEnded;
    private static boolean victoryShown;
    private static short[] boundsBox;
    private static int trackToResume;
    private static int keyMuteFrames;
    private static long lastFrameTime;
    private static byte[][] routeLinks;
    private static byte[][] routeDistances;
    private static int nodeCount;
    private static int nodeCursor;
    private static byte[] searchStarts;
    private static boolean[] startQueued;
    private static boolean[] visited;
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
    private static int absDx;
    private static int absDy;
    private static int barValue;
    private static int barStep;
    private static byte[][] searchTree;
    private static byte[] regionPair;
    private static int objectiveDelay;
    private static int timeLimit;
    public static int tooltipTextId;
    public static int tooltipIconKind;
    private static boolean finished;
    private static int glideMoveX;
    private static int glideMoveY;
    private static int glideRemainX;
    private static int glideRemainY;
    private static int glideStepX;
    private static int glideStepY;
    private static int glideFrames;
    public static int selectedX;
    public static int selectedY;
    private static boolean tooltipsAllowed;
    public static int[] counters;
    public static boolean keyboardEnabled;
    private static int waypointCount;
    private static int waypointIndex;
    private static short[] waypointX;
    private static short[] waypointY;
    private static byte[] waypointDir;
    private static int waypointDwell;
    /**
     * Element 0 is the active count; each of the ten slots that follow holds x, y and a packed
     * frame, with -1 marking a free slot.
     */
    private static int[] effectSlots;
    /**
     * Same layout as effectSlots, but entry 3 packs the start x and y into its two 16-bit halves.
     */
    private static int[] tracerSlots;
    public static int[] hudPathBuffer;
    private static int drawOffsetX;
    private static int drawOffsetY;
    private static int scanLineY;
    private static short[] flashTriangles;
    /**
     * revealEnd, revealCursor and revealLineStart hold the typing progress of the text box on
     * screens 25, 28 and 29 across paints.
     */
    private static int revealEnd;
    private static int revealCursor;
    private static int revealLineStart;
    private static Font systemFont;
    private static int introPhase;
    private static int[] stripeColors;
    private static int[] stripeOffsets;
    private static int[] traceHitPoint;
    public static byte nextScene;
    public static short nextSceneX;
    public static short nextSceneY;
    public static boolean suspended;
    public static int nextSceneActor;
    private static int[][][] levelLayerPalettes;
    private static String[][][] levelLayerImages;
    private static short[][][] levelObjects;
    private static int lastHudValue;
    private static boolean soundEnabled;
    private static int currentTrack;
    private static byte[][] soundData;
    private static Player musicPlayer;
    private static int bufferedMinCol;
    private static int bufferedMaxCol;
    private static int bufferedMinRow;
    private static int bufferedMaxRow;
    public static Sprite[] deferredEntities;
    public static int deferredCount;
    public static int lives;
    public static int heldKeys;
    public static int keyDownBits;
    private static int keyUpBits;
    public static int killCount;
    private static int[][] keySequences;
    private static int actionFlags;
    public static int restoreCount;
    private static short[] savedState;
    private static int[] savedScores;
    private static short[] savedRosterIds;
    private static boolean hasSavedState;
    public static short[][][] keyframeSets;
    public static short[][] activeKeyframes;
    public static int keyframeTime;
    public static boolean keyframesDone;
    private static Sprite[] panelSprites;
    public static int[] levelScores;
    /**
     * A negative value makes several screens clear the whole screen before drawing.
     */
    private static int screenFrames;
    private static int selectedIndex;
    /**
     * 999 marks a scroll that has not started. Screen 21 turns it into 226 and screens 25, 28 and
     * 29 turn it into 0.
     */
    private static int scrollOffset;
    private static Image previewImage;
    private static Graphics previewGraphics;
    public static boolean drawingPreview;
    private static int lastSavedSelection;
    private static int lastSelection;
    private static int shakeTimer;
    private static boolean canContinue;
    private static boolean canLoad;
    public static boolean showHiddenTiles;
    private static byte difficultyOptions;


    static {
        new StringBuffer(64);
        counters2 = new int[2];
        progressPercent = 0;
        labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        loadProgress = 0;
        framesThisSecond = 0;
        // Taken when the class is initialised, not when the first frame runs.
        secondStart = System.currentTimeMillis();
        textBuffer = "";
        alertTimers = new byte[2];
        alertIds = new short[2];
        int[] highlightColors = {16711680, 16777215, 65280, 16776960};
        eventPending = false;
        menuMusicRetries = 10;
        splashDeadline = 0L;
        mobileLogo = null;
        sinaLogo = null;
        difficulty = 4;
        inDialog = false;
        // Eleven rows of three bytes. The last four rows are identical.
        clockStartTimes = new byte[][]{{22, 30, 0}, {22, 40, 30}, {22, 50, 30}, {23, 10, 30}, {23, 20, 30}, {23, 30, 30},
                {23, 40, 30}, {23, 50, 30}, {23, 50, 30}, {23, 50, 30}, {23, 50, 30}};
        elapsedSeconds = 0;
        indicatorSprite = null;
        exitOpen = false;
        countdownShown = false;
        levelEnded = false;
        victoryShown = false;
        boundsBox = new short[4];
        trackToResume = -1;
        keyMuteFrames = -1;
        // Each order lists seven of the eight values 0 to 7 and always starts with 0. The value 4
        // never appears, so no order ever tries it.
        turnOrderRight = new byte[]{0, 1, 7, 2, 6, 3, 5};
        // Same values as turnOrderRight, but 7 comes before 1, 6 before 2 and 5 before 3.
        turnOrderLeft = new byte[]{0, 7, 1, 6, 2, 5, 3};
        // Unlike the two alternating orders, this one takes 1 and 2 before either of 7 and 6.
        // diagonalTurnOrderLeft mirrors it with 7 and 6 first.
        diagonalTurnOrderRight = new byte[]{0, 1, 2, 7, 6, 3, 5};
        diagonalTurnOrderLeft = new byte[]{0, 7, 6, 1, 2, 5, 3};
        regionPair = new byte[2];
        objectiveDelay = 0;
        timeLimit = 1;
        tooltipTextId = -1;
        tooltipIconKind = -1;
        finished = false;
        selectedX = -1;
        selectedY = -1;
        tooltipsAllowed = false;
        counters = new int[26];
        keyboardEnabled = true;
        waypointCount = 0;
        waypointIndex = 0;
        // waypointX, waypointY and waypointDir are parallel arrays of 8 and must keep the same
        // length.
        waypointX = new short[8];
        waypointY = new short[8];
        waypointDir = new byte[8];
        waypointDwell = -1;
        // effectSlots, tracerSlots and hudPathBuffer are parallel arrays of 31. A length change
        // must be made to all three.
        effectSlots = new int[31];
        tracerSlots = new int[31];
        hudPathBuffer = new int[31];
        scanLineY = 0;
        // Read as x,y pairs, this is 25 points within 0..175 by 0..174. The pair 37,67 opens the
        // list, returns as the 22nd point and closes it, so the path ends where it began.
        flashTriangles = new short[]{37, 67, 2, 30, 54, 39, 50, 1, 86, 26, 118, 34, 100, 0, 118, 0, 118, 34, 175, 8, 133,
                60, 175, 81, 143, 94, 172, 126, 124, 122, 124, 174, 93, 135, 71, 173, 61, 127, 4, 153, 40, 100, 37, 67,
                0, 93, 0, 81, 37, 67};
        revealEnd = 0;
        revealCursor = 0;
        revealLineStart = 0;
        (systemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)).getHeight();
        introPhase = -1;
        // Read as 0xRRGGBB, the values are 0x333300, 0x663300, 0xCC6600 and 0xFF6633, then four
        // entries of 0xFFFFFF. The ramp ends on white.
        stripeColors = new int[]{3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
        traceHitPoint = new int[2];
        nextScene = -1;
        suspended = false;
        nextSceneActor = -1;
        lastHudValue = -2;
        soundEnabled = false;
        currentTrack = -1;
        deferredEntities = new Sprite[10];
        lives = 0;
        heldKeys = 0;
        keyDownBits = 0;
        keyUpBits = 0;
        killCount = 0;
        // Rows differ in length (7, 7, 7, 6, 8 and 8 entries) and each starts with 1, so readers
        // must go by each row's own length. Most values are single powers of two. 65 is 64+1, 4098
        // is 4096+2 and 260 is 256+4.
        keySequences = new int[][]{{1, 256, 1024, 128, 1024, 1024, 128}, {1, 2048, 2048, 1024, 4096, 128, 64},
                {1, 64, 64, 256, 2048, 2048, 1024}, {1, 65, 65, 4098, 4098, 260},
                {1, 1024, 256, 64, 4096, 4096, 256, 1024}, {1, 64, 64, 64, 16, 16, 1024, 256}};
        restoreCount = 0;
        savedState = new short[17];
        savedScores = new int[9];
        savedRosterIds = new short[4];
        hasSavedState = false;
        keyframeTime = -1;
        keyframesDone = true;
        int[] frameCounts = {0, 4, 4, 4, 6, 6, 6, 6, 4, 4, 4, 4, 4, 4, 5, 1, 6, 2, 5, 1, 1, 1, 1, 9, 4, 8, 6, 4, 4, 9, 6,
                11, 4, 5, 4, 9};
        levelScores = new int[11];
        selectedIndex = -1;
        lastSavedSelection = 0;
        lastSelection = 0;
        shakeTimer = -1;
        canContinue = false;
        canLoad = false;
        showHiddenTiles = false;
        difficultyOptions = 0;
    }

    /**
     * The first call reads both glyph sets. A later call, with fonts already set, releases
     * instead of reloading. Any exception ends the call without a report.
     */
    private static void loadOrFlushFonts() {
        try {
            if (fonts != null) {
                GlyphSet.flushPool(2);
                System.gc();
                return;
            }
            (fonts = new GlyphSet[2])[0] = new GlyphSet();
            fonts[1] = new GlyphSet();
            // "/f".getClass() is String.class. The leading slash makes the path absolute from the
            // root of the application's resources.
            DataInputStream stream = new DataInputStream("/f".getClass().getResourceAsStream("/f"));
            // Both sets come from one stream, so set 0 must be read in full before set 1. Swapping
            // these steps would misread both.
            fonts[0].read(stream);
            fonts[0].joinPool(2);
            fonts[1].read(stream);
            fonts[1].joinPool(2);
            stream.close();
            // Runs only after both sets have been read and prepared.
            GlyphSet.setPoolCapacity(2, 60);
            return;
        } catch (Exception e) {
            return;
        }
    }

    public GameCanvas() {
        // Full-screen mode hides the soft-key area, so the canvas gets the whole display.
        setFullScreenMode(true);
        // The sizes come out as 4, 16, 64, 256 and 1024 bytes, 1364 in all.
        searchTree = new byte[5][];
        // each level holds four times as many entries as the one before
        for (int treeDepth = 0, size = 4; treeDepth < 5; treeDepth++, size <<= 2)
            searchTree[treeDepth] = new byte[size];
    }


    /**
     * Draws the screen selected by screenState on a fixed 240 x 320 layout; a state without a case
     * draws nothing. Screens 25, 28 and 29 also advance the game.
     */
    public final void paint(final Graphics canvasGraphics) {
        switch (GameCanvas.screenState) {
            case -3:
                canvasGraphics.setClip(0, 0, 240, 320);
                canvasGraphics.setColor(16777215);
                canvasGraphics.fillRect(0, 0, 240, 320);
                // The logo loads on first paint and is kept. A failed load leaves the field null,
                // so the next paint tries again.
                if (GameCanvas.mobileLogo == null) {
                	try {
                		GameCanvas.mobileLogo = Image.createImage("/mobile.png");
        			} catch (final IOException e) {
        				e.printStackTrace();
        			}
				}
                // Anchor 3 is HCENTER | VCENTER, which centres the logo on the 240 x 320 screen.
                canvasGraphics.drawImage(GameCanvas.mobileLogo, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case -1:{
                canvasGraphics.setClip(0, 0, 240, 320);
                canvasGraphics.setColor(16777215);
                canvasGraphics.fillRect(0, 0, 240, 320);
                if (GameCanvas.sinaLogo == null) {
                	try {
                		GameCanvas.sinaLogo = Image.createImage("/sina.png");
        			} catch (final IOException e) {
        				e.printStackTrace();
        			}
				}
                canvasGraphics.drawImage(GameCanvas.sinaLogo, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                break;
            }
            case 0:{
            	GameCanvas.drawWorld(canvasGraphics);
                break;
            }
            case 2:{
                // A negative screenFrames forces one full-screen clear per paint until it reaches
                // 0. After that only the area right of the divider is cleared.
                if (GameCanvas.screenFrames < 0) {
                	GameCanvas.screenFrames++;
                    GameCanvas.clearRect(canvasGraphics, 0, 0, 240, 320);
                }
                Sprite panel = GameCanvas.panelSprites[1];
                panel.side = 1;
                panel.showFrameAt(0, 0, 52, 80);
                panel.drawSprite(canvasGraphics, true);
                panel.showFrameAt(0, 1, 52, 240);
                panel.drawSprite(canvasGraphics, true);
                // 83 + 157 = 240, so this clears everything right of the divider.
                GameCanvas.clearRect(canvasGraphics, 83, 0, 157, 320);
                canvasGraphics.setClip(0, 0, 240, 320);
                canvasGraphics.setColor(1927317);
                canvasGraphics.drawLine(83, 0, 83, 320);
                GameCanvas.drawSoftKeys(canvasGraphics, 15, -1);
                GameCanvas.drawPanel(canvasGraphics, 120, 316, 4, 0, 0);
                // The extended menu has one more row.
                final int rowCount = GameCanvas.canContinue ? 7 : 6;
				int layerTop;
                // Rows are 24 px tall and centred vertically, so 6 rows start at y 88 and 7 rows
                // at y 76.
                int rowTop = (320 - rowCount * 24) / 2;
                layerTop = rowTop + 10;
                int i = 0;
                while (i < rowCount) {
                	int textId;
                    // The normal list gives ids 1025, 1029, 1031, 1032, 1033, 1034. The extended
                    // list gives 1026, 1027, 1029, 1031, 1032, 1033, 1034. From row 3 on the id is
                    // baseId + i - 2.
                    if (i == 0) {
                        textId = (GameCanvas.canContinue ? 1026 : 1025);
                    }
                    else if (i == 1) {
                        textId = (GameCanvas.canContinue ? 1027 : 1029);
                    }
                    else if (i == 2) {
                        textId = ((!GameCanvas.canContinue) ? 1031 : 1029);
                    }
                    else {
                        final int baseId = GameCanvas.canContinue ? 1030 : 1031;
                        textId = (baseId + 1 + i) + -3;
                    }
                    int highlight;
                    int style;
                    if (GameCanvas.selectedIndex != i) {
                        style = 16;
                        highlight = 0;
                        GameCanvas.drawPanel(canvasGraphics, 83, i * 24 + layerTop, 3, 1, 0);
                    }
                    else {
                        style = 17;
                        highlight = 1;
                        canvasGraphics.setColor(2171169);
                        canvasGraphics.setClip(0, 0, 240, 320);
                        // The selected row gets a 157 px bar from x 84, right of the divider at
                        // 83, starting 2 px above the text. It is drawn before the text so the
                        // text stays on top.
                        canvasGraphics.fillRect(84, i * 24 + rowTop + -2, 157, 23);
                        GameCanvas.drawPanel(canvasGraphics, 83, i * 24 + layerTop, 3, 0, 0);
                    }
                    canvasGraphics.setClip(0, 0, 240, 320);
                    GameCanvas.drawText(canvasGraphics, textId, 97, i * 24 + rowTop + -2 + -1, Graphics.TOP | Graphics.LEFT, style, highlight);
                    ++i;
                }
                break;
            }
            case 6: {
            	GameCanvas.clearRect(canvasGraphics, 0, 0, 240, 320);
                break;
            }
            case 8: {
                if (GameCanvas.introPhase == 2) {
                    GameCanvas.clearScreen(canvasGraphics, 0, false);
                    // The table exists only from phase 2 until phases pass 11. It has 8 groups of
                    // 20 pairs, which is 320 entries. Each entry is a random 0..49, plus 20 per
                    // group, plus (k - 10)^2. For group 3 and k 4 that gives 60 + 36 + 0..49,
                    // which is 96..145.
                    GameCanvas.stripeOffsets = new int[320];
                    int offsetIndex = 0;
                    for (int j = 0; j < 8; ++j) {
                        for (int k = 0; k < 20; ++k) {
                            final int delta = k - 10;
                            final int absDelta = (delta >= 0) ? delta : (-delta);
                            final int deltaSquared = absDelta * absDelta;
                            // nextInt() % 50 lies in -49..49, so Math.abs keeps the value in
                            // 0..49.
                            GameCanvas.stripeOffsets[offsetIndex++] = Math.abs(GameCanvas.random.nextInt() % 50) + j * 20 + deltaSquared;
                            GameCanvas.stripeOffsets[offsetIndex++] = Math.abs(GameCanvas.random.nextInt() % 50) + j * 20 + deltaSquared;
                        }
                    }
                }
                if (GameCanvas.introPhase >= 3 && GameCanvas.introPhase <= 11) {
                    GameCanvas.clearScreen(canvasGraphics, 0, false);
                }
                if (GameCanvas.introPhase >= 3 && GameCanvas.introPhase <= 6) {
                    // Shift binds looser than subtraction, so this is (introPhase - 2) * 2. Phases
                    // 3 to 6 give 2, 4, 6, 8, with second arguments 14, 10, 6, 2.
                    final int stripeCount = GameCanvas.introPhase - 2 << 1;
                    final int stripeShift = 2 * (9 - stripeCount);
                    GameCanvas.drawStripes(canvasGraphics, stripeCount, stripeShift);
                }
                if (GameCanvas.introPhase >= 7 && GameCanvas.introPhase <= 10) {
                    // Phases 7 to 10 pass the same value, 2, 4, 6 or 8, as both arguments.
                    final int countAndShift = GameCanvas.introPhase - 6 << 1;
                    GameCanvas.drawStripes(canvasGraphics, countAndShift, countAndShift);
                }
                int active;
                // Phases 0 and 1 draw nothing, and phase 11 only clears.
                if (GameCanvas.introPhase <= 11) {
                    active = 1;
                }
                else {
                    GameCanvas.stripeOffsets = null;
                    GameCanvas.clearScreen(canvasGraphics, 0, false);
                    active = 0;
                }
                if (active == 0) {
                    GameCanvas.clearScreen(canvasGraphics, 0, false);
                    // loadingGlyphs may still be null, in which case the screen stays blank.
                    if (GameCanvas.loadingGlyphs != null) {
                        GameCanvas.loadingGlyphs.drawFrame(canvasGraphics, 0, 15, 133, 0);
                    	break;
                    }
                }
                break;
            }
            case 9: {
                // suspended is forced false only for the drawWorld call and restored afterwards, so
                // drawing this screen leaves the stored pause state unchanged.
                final boolean wasSuspended = GameCanvas.suspended;
                GameCanvas.suspended = false;
                GameCanvas.drawWorld(canvasGraphics);
                canvasGraphics.setClip(0, 0, Viewport.viewWidth, 320);
                canvasGraphics.setColor(0);
                canvasGraphics.fillRect(0, 0, Viewport.viewWidth, Viewport.viewTop);
                // bandStep is one twentieth of Viewport.viewHeight. The top band grows by bandStep + 1 per step of
                // progressPercent, and the bottom band starts bandStep * (21 - progressPercent) below
                // Viewport.viewTop. With a height of 200 and progressPercent 10, the top band covers 110
                // px and the bottom band starts at 110, so the view is closed.
                final int bandStep = Viewport.viewHeight / 20;
                canvasGraphics.fillRect(0, Viewport.viewTop, Viewport.viewWidth, (bandStep + 1) * GameCanvas.progressPercent);
                canvasGraphics.fillRect(0, Viewport.viewTop + bandStep * (20 - GameCanvas.progressPercent + 1), Viewport.viewWidth, 160);
                GameCanvas.suspended = wasSuspended;
                break;
            }
            case 15: {
            	GameCanvas.clearRect(canvasGraphics, 0, 0, 240, 320);
                if (GameCanvas.helpPage == 0) {
                    GameCanvas.drawPanel(canvasGraphics, 120, 125, 0, 0, 0);
                    GameCanvas.drawWrappedText(canvasGraphics, 1051, 0, 25, 163, 191, 157, 16, Graphics.TOP | Graphics.HCENTER, 32, 0, -1);
                    break;
                }
                // From page 1 on, the text id is 1047 + helpPage, so page 1 uses 1048 and page 2
                // uses 1049. Page 0 has its own layer and text 1051.
                GameCanvas.drawWrappedText(canvasGraphics, 1048 + GameCanvas.helpPage - 1, 0, 35, 80, 180, 300, 16, Graphics.TOP | Graphics.HCENTER, 32, 0, -1);
                break;
            }
            case 16: {
            	GameCanvas.clearRect(canvasGraphics, 0, 0, 240, 320);
            	GameCanvas.drawText(canvasGraphics, 1043, 120, 148, Graphics.TOP | Graphics.HCENTER, 16, 0);
                GameCanvas.drawSoftKeys(canvasGraphics, 24, 25);
                break;
            }
            case 17: {
                Sprite panel = GameCanvas.panelSprites[1];
                panel.side = 0;
                panel.showFrameAt(0, 0, 120, 80);
                panel.drawSprite(canvasGraphics, true);
                panel.showFrameAt(0, 1, 120, 240);
                panel.drawSprite(canvasGraphics, true);
                // The text shows on 6 of every 10 frames, which makes it blink.
                if (GameCanvas.screenFrames % 10 >= 6) {
                    break;
                }
                GameCanvas.drawText(canvasGraphics, 1024, 120, 282, Graphics.TOP | Graphics.HCENTER, 16, 0);
                break;
            }
            case 18: {
                if (GameCanvas.screenFrames < 0) {
                	GameCanvas.screenFrames++;
                    GameCanvas.clearRect(canvasGraphics, 0, 0, 240, 320);
                }
                Sprite panel = GameCanvas.panelSprites[1];
                panel.side = 1;
                panel.showFrameAt(0, 0, 52, 80);
                panel.drawSprite(canvasGraphics, true);
                panel.showFrameAt(0, 1, 52, 240);
                panel.drawSprite(canvasGraphics, true);
                GameCanvas.clearRect(canvasGraphics, 83, 0, 157, 320);
                canvasGraphics.setClip(0, 0, 240, 320);
                canvasGraphics.setColor(1927317);
                canvasGraphics.drawLine(83, 0, 83, 320);
                GameCanvas.drawPanel(canvasGraphics, 120, 316, 4, 0, 0);
                // Rows run from 0 through lastUnlockedStage inclusive, with text ids from 104, at a
                // fixed top of y 39 rather than centred.
                for (int i = 0; i <= GameCanvas.lastUnlockedStage; ++i) {
                    final int textId = i + 104;
                    int highlight;
                    int style;
                    if (GameCanvas.selectedIndex != i) {
                        style = 16;
                        highlight = 0;
                        GameCanvas.drawPanel(canvasGraphics, 83, i * 24 + 46, 3, 1, 0);
                    }
                    else {
                        style = 17;
                        highlight = 1;
                        canvasGraphics.setColor(2171169);
                        canvasGraphics.setClip(0, 0, 240, 320);
                        canvasGraphics.fillRect(84, i * 24 + 39 + -2, 157, 23);
                        GameCanvas.drawPanel(canvasGraphics, 83, i * 24 + 46, 3, 0, 0);
                    }
                    canvasGraphics.setClip(0, 0, 240, 320);
                    GameCanvas.drawText(canvasGraphics, textId, 97, i * 24 + 39 + -2 + -1, Graphics.TOP | Graphics.LEFT, style, highlight);
                }
                GameCanvas.drawSoftKeys(canvasGraphics, 15, 16);
                break;
            }
            case 19: {
            	GameCanvas.clearRect(canvasGraphics, 0, 0, 240, 320);
                GameCanvas.drawText(canvasGraphics, 1031, 120, 11, Graphics.TOP | Graphics.HCENTER, 16, 0);
                int rowY = 45;
                // One row per high score, 22 px apart from y 45. Label ids start at 104, the same
                // ids as screen 18's rows and screen 24's stage names. The score is built in textBuffer
                // with appendInt and then drawn with id -2.
                for (int i = 0; i < GameCanvas.highScores.length; ++i) {
                    GameCanvas.drawText(canvasGraphics, i + 104, 24, rowY, Graphics.TOP | Graphics.LEFT, 16, 0);
                    GameCanvas.textBuffer = "";
                    GameCanvas.appendInt(GameCanvas.highScores[i]);
                    GameCanvas.drawText(canvasGraphics, -2, 212, rowY, Graphics.TOP | Graphics.RIGHT, 16, 0);
                    rowY += 22;
                }
                GameCanvas.drawSoftKeys(canvasGraphics, -1, 16);
                break;
            }
            case 20: {
            	GameCanvas.clearRect(canvasGraphics, 0, 0, 240, 320);
            	GameCanvas.drawText(canvasGraphics, 11, 120, 11, Graphics.TOP | Graphics.HCENTER, 16, 0);
                // The text id follows selectedIndex from 98. The two triangles at x 9 and x 229
                // point outward at mid-height.
                GameCanvas.drawWrappedText(canvasGraphics, 98 + GameCanvas.selectedIndex, 0, 18, 50, 204, 240, 26, Graphics.TOP | Graphics.HCENTER, 16, 0, -1);
                canvasGraphics.setClip(0, 0, 240, 320);
                canvasGraphics.setColor(9290478);
                canvasGraphics.fillTriangle(9, 160, 12, 157, 12, 163);
                canvasGraphics.fillTriangle(229, 160, 226, 157, 226, 163);
                GameCanvas.drawSoftKeys(canvasGraphics, -1, 16);
                break;
            }
            case 21: {
            	GameCanvas.clearRect(canvasGraphics, 0, 0, 240, 320);
            	GameCanvas.drawText(canvasGraphics, 1033, 120, 11, Graphics.TOP | Graphics.HCENTER, 16, 0);
                final int boxLeft = 15;
                final int textId = 1047;
                final int boxTop = 50;
                final int boxWidth = 50 + 160;
                // 999 means the scroll has not started. The offset starts at 226 and drops by 6
                // per paint, so the first frame draws at 220.
                if (GameCanvas.scrollOffset == 999) {
                    GameCanvas.scrollOffset = 226;
                }
                GameCanvas.scrollOffset -= 6;
                // restart the scroll once the text has run through
                if (GameCanvas.drawWrappedText(canvasGraphics, textId, GameCanvas.scrollOffset, boxLeft, boxTop, boxWidth, 226, 26, Graphics.TOP | Graphics.HCENTER, 16, 0, -1)) {
                    GameCanvas.scrollOffset = 226;
                }
                canvasGraphics.setClip(0, 0, 240, 320);
                GameCanvas.drawSoftKeys(canvasGraphics, -1, 16);
                break;
            }
            case 22: {
            	GameCanvas.clearRect(canvasGraphics, 0, 0, 240, 320);
            	GameCanvas.drawText(canvasGraphics, 19, 120, 150, Graphics.TOP | Graphics.HCENTER, 16, 0);
                GameCanvas.drawSoftKeys(canvasGraphics, 24, 25);
                break;
            }
            case 23: {
            	GameCanvas.clearRect(canvasGraphics, 0, 0, 240, 320);
                GameCanvas.drawText(canvasGraphics, 20, 120, 150, Graphics.TOP | Graphics.HCENTER, 16, 0);
                GameCanvas.drawSoftKeys(canvasGraphics, 24, 25);
                break;
            }
            case 24: {
            	GameCanvas.clearRect(canvasGraphics, 0, 0, 240, 320);
                GameCanvas.drawWrappedText(canvasGraphics, 115 + GameCanvas.stageIndex, 0, 0, 106, 236, 60, 26, Graphics.TOP | Graphics.HCENTER, 16, 0, -1);
                canvasGraphics.setClip(0, 0, 240, 320);
                GameCanvas.drawText(canvasGraphics, 104 + GameCanvas.stageIndex, 120, 81, Graphics.TOP | Graphics.HCENTER, 16, 0);
                GameCanvas.drawText(canvasGraphics, 17, 120, 240, Graphics.TOP | Graphics.HCENTER, 16, 0);
                // progress bar, progressPercent is a percentage
                final int barWidth = GameCanvas.progressPercent * 160 / 100;
                canvasGraphics.setColor(9290478);
                canvasGraphics.drawRect(36, 278, 163, 13);
                canvasGraphics.setColor(3431020);
                canvasGraphics.fillRect(38, 280, barWidth, 10);
                break;
            }
            case 25: case 28: case 29: {
                if (GameCanvas.screenFrames < 0) {
                	// Unlike the menu screens, this screen does not advance screenFrames, so the
                	// full clear repeats for as long as it stays negative.
                	GameCanvas.clearRect(canvasGraphics, 0, 0, 240, 320);
                }
                GameCanvas.drawPanel(canvasGraphics, 120, 150, -1, 0, 0);
                GameCanvas.drawPanel(canvasGraphics, 120, 150, -1, 1, 0);
                GameCanvas.fillGradientRect(canvasGraphics, 0, 25, 125, 18, 6292822, 12846083, 1, 0);
                GameCanvas.fillGradientRect(canvasGraphics, -3, 187, 243, 24, 12846083, 1639573, 1, 0);
                GameCanvas.fillGradientRect(canvasGraphics, 0, 211, 240, 90, 1511244, 1639573, 1, 1);
                canvasGraphics.setColor(16724736);
                canvasGraphics.fillTriangle(172, 204, 164, 194, 180, 194);
                canvasGraphics.setColor(16777215);
                canvasGraphics.drawLine(0, 25, 125, 25);
                canvasGraphics.drawLine(0, 43, 125, 43);
                canvasGraphics.drawLine(-3, 187, 243, 187);
                canvasGraphics.drawLine(-3, 211, 243, 211);
                canvasGraphics.drawLine(127, 187, 127, 211);

                // off-screen view of the world, centred on the camera
                if (GameCanvas.previewImage == null) {
                	// The translation is set once, when the buffer is made, from the camera size
                	// at that moment. With Viewport.viewWidth 240, Viewport.viewTop 44 and Viewport.viewHeight 232
                	// the origin moves by (-66, -105), so world point (120, 160) lands at (54,
                	// 55), near the buffer centre.
                	GameCanvas.previewImage = Image.createImage(107, 110);
                	GameCanvas.previewGraphics = GameCanvas.previewImage.getGraphics();
                	GameCanvas.previewGraphics.translate(-(0 + (Viewport.viewWidth - 107) / 2), -(Viewport.viewTop + (Viewport.viewHeight - 110) / 2));
                }
                if (GameCanvas.phase == 1 || GameCanvas.phase == -1) {
                	GameCanvas.mode = 4;
                }
                GameCanvas.drawingPreview = true;
                // updateGame runs from paint here, once per repaint, before the world is drawn
                // into the buffer. The flag set just before it is the one that screen 30 reads for
                // its scan lines.
                GameCanvas.updateGame();
                GameCanvas.drawWorld(GameCanvas.previewGraphics);
                canvasGraphics.drawImage(GameCanvas.previewImage, 125, 25, Graphics.TOP | Graphics.LEFT);
                // The outline is white because that colour is still current: drawWorld draws
                // through previewGraphics, not through this Graphics.
                canvasGraphics.drawRect(125, 25, 107, 110);
                canvasGraphics.setColor(0);
                // These black bands are drawn after the world view and before the labels, so the
                // text at y 299 sits on black.
                canvasGraphics.fillRect(0, 297, 240, 23);
                canvasGraphics.fillRect(0, 0, 240, 10);

                GameCanvas.drawText(canvasGraphics, GameCanvas.levelScores[9], 21, 190, Graphics.TOP | Graphics.LEFT, 32, 0);
                GameCanvas.drawText(canvasGraphics, GameCanvas.levelScores[8], 21, 29, Graphics.TOP | Graphics.LEFT, 32, 0);
                GameCanvas.drawText(canvasGraphics, 89, 151, 192, Graphics.TOP | Graphics.HCENTER, 32, 0);
                GameCanvas.drawText(canvasGraphics, 90, 197, 192, Graphics.TOP | Graphics.HCENTER, 32, 0);
                GameCanvas.drawText(canvasGraphics, 87, 120, 299, Graphics.TOP | Graphics.HCENTER, 32, 0);

                int textId;
                // levelScores[7] holds the id of the text to type. 0 means there is no text and
                // is turned into -1.
                if ((textId = GameCanvas.levelScores[7]) == 0) {
                    textId = -1;
                }
                if (textId != -1) {
                    // 999 marks a text that has not started, so the box begins unscrolled at 0.
                    if (GameCanvas.scrollOffset == 999) {
                        GameCanvas.scrollOffset = 0;
                    }
                    // text box revealed a few characters per frame, typewriter style
                    final int color = 0;
                    final int font = 32;
                    final int anchor = Graphics.TOP | Graphics.LEFT;
                    final int lineHeight = 25;
                    final int boxHeight = 85;
                    final int boxWidth = 192;
                    final int boxTop = 214;
                    final int boxLeft = 4;
                    final int scroll = GameCanvas.scrollOffset;
                    int status;
                    if (textId != -1) {
                        int cursorX = 0;
                        String line;
                        // An id with bit 0x8000 or 0x0400 set reads altLabels at its low ten bits;
                        // any other id indexes labels directly. For example 1030 is 0x406 and
                        // selects altLabels[6], and 1024 selects altLabels[0].
                        if ((textId & 0x8400) != 0) {
                            line = GameCanvas.altLabels[textId & 0x3ff];
                        } else {
                            line = GameCanvas.labels[textId];
                        }
                        int length = line.length();
                        // The clip covers rows 211 to 295, so lines scrolled outside the box are
                        // cut off; the black band drawn from y 297 sits just below it.
                        canvasGraphics.setClip(boxLeft, boxTop - 3, 240, boxHeight);
                        int lineStart = 0;
                        int lineWidth = 0;
                        int breakPos = 0;
                        int lineNo = 0;
                        int offsetX = 0;
                        int offsetY = 0;
                        int prevStart = -1;
                        int prevEnd = -1;
                        // anchor is fixed at TOP | LEFT, which has none of HCENTER, RIGHT, VCENTER or
                        // BASELINE, so offsetX and offsetY stay 0 and the centring branches below never
                        // run for this box.
                        if ((anchor & Graphics.HCENTER) != 0) {
                            offsetX = boxWidth >> 1;
                        } else if ((anchor & Graphics.RIGHT) != 0) {
                            offsetX = boxWidth;
                        }
                        if ((anchor & (Graphics.VCENTER | Graphics.BASELINE)) != 0) {
                            offsetY = boxHeight >> 1;
                        }
                        int lineY = 0;
                        int revealing = 0;
                        int wrapCount = 0;
                        int pos = 0;
                        // Each paint walks the string again from position 0 through length
                        // inclusive, measuring words and wrapping lines. revealEnd, revealCursor
                        // and revealLineStart are static, so typing progress carries over between
                        // paints and the reveal resumes where the last frame left it.
                        while (true) {
                            scan: {
                                if (pos <= length) {
                                    // At pos == length the loop runs once more with c set to '.',
                                    // so the last word is measured and closed like any other.
                                    char c = '.';
                                    if (pos < length) {
                                        c = line.charAt(pos);
                                    }
                                    int lineDone = 0;
                                    // '#' forces a line break
                                    if (c == '#') {
                                        lineDone = 1;
                                        breakPos = pos;
                                    } else {
                                        lineWidth += GameCanvas.charAdvance(c, font, -1);
                                    }
                                    // A word ends at a space, at the end of the string, or once
                                    // the line is wider than boxWidth + 1, which is 193 px.
                                    if (c == ' ' || pos == length || lineWidth > boxWidth + 1) {
                                        if (wrapCount == 0) {
                                            breakPos = pos + 1;
                                        } else {
                                            breakPos = pos;
                                        }
                                        // pos past revealEnd means a new word starts typing. Its
                                        // line must fit in the box, otherwise the loop stops with
                                        // status 1 and the box scrolls.
                                        if (pos > GameCanvas.revealEnd) {
                                            // With scroll 0 the test is 214 + lineNo * 25 + 25 >
                                            // 299. Lines 0 to 2 fit, and line 3 reaches 314 and
                                            // returns status 1.
                                            if ((lineY = boxTop + offsetY + lineNo * lineHeight - scroll) + lineHeight > boxTop + boxHeight) {
                                                status = 1;
                                                break;
                                            }
                                            if (GameCanvas.revealCursor < GameCanvas.revealLineStart) {
                                                GameCanvas.revealCursor = GameCanvas.revealLineStart;
                                            } else {
                                                GameCanvas.revealCursor = GameCanvas.revealEnd;
                                            }
                                            GameCanvas.revealEnd = pos;
                                            revealing = 1;
                                        } else if (pos > GameCanvas.revealCursor && GameCanvas.revealCursor < GameCanvas.revealEnd) {
                                            revealing = 1;
                                        }
                                    }
                                    if (revealing == 0 && (lineWidth >= boxWidth + 1 || pos == length)) {
                                        lineDone = 1;
                                        wrapCount++;
                                    }
                                    if (lineDone != 0) {
                                        revealing = 0;
                                        // breakPos is not allowed to fall behind lineStart; it
                                        // falls back to pos.
                                        if (breakPos < lineStart) {
                                            breakPos = pos;
                                        }
                                        lineY = boxTop + offsetY + lineNo * lineHeight - scroll;
                                        if (offsetY != 0) {
                                            lineY -= lineHeight >> 1;
                                            offsetY -= lineHeight >> 1;
                                        }
                                        if (offsetY != 0 && prevStart != -1) {
                                            int prevY = lineY - lineHeight;
                                            if (breakPos < length) {
                                                prevY -= lineHeight >> 1;
                                            }
                                            if (prevY >= boxTop) {
                                                cursorX = GameCanvas.drawString(canvasGraphics, textId, prevStart, prevEnd, boxLeft + offsetX, prevY, anchor, font, color, -1);
                                            }
                                        }
                                        if (lineY > boxTop + boxHeight) {
                                            break scan;
                                        }
                                        prevStart = lineStart;
                                        prevEnd = breakPos;
                                        if (lineY + lineHeight >= boxTop && (breakPos >= length || offsetY == 0)) {
                                            cursorX = GameCanvas.drawString(canvasGraphics, textId, lineStart, breakPos, boxLeft + offsetX, lineY, anchor, font, color, -1);
                                        }
                                        lineStart = breakPos;
                                        GameCanvas.revealLineStart = breakPos;
                                        pos = breakPos;
                                        lineWidth = 0;
                                        lineNo++;
                                    }
                                    if (revealing != 1 || lineDone != 0) {
                                        pos++;
                                        continue;
                                    }
                                    if (GameCanvas.revealEnd < lineStart) {
                                        GameCanvas.revealEnd = pos;
                                    }
                                    lineY = boxTop + offsetY + lineNo * lineHeight - scroll;
                                    if (offsetY != 0) {
                                        lineY -= lineHeight >> 1;
                                    }
                                    // Two more characters show on each paint. The span redrawn
                                    // always starts at revealLineStart, the start of the current
                                    // line.
                                    GameCanvas.revealCursor += 2;
                                    cursorX = GameCanvas.drawString(canvasGraphics, textId, GameCanvas.revealLineStart, GameCanvas.revealCursor, boxLeft + offsetX, lineY, anchor, font, color, -1);
                                }
                                if (GameCanvas.revealLineStart >= length) {
                                    // blinking cursor after the last character
                                    if (GameCanvas.screenFrames % 10 < 6) {
                                        canvasGraphics.setColor(16777215);
                                        // The cursor is 6 px wide, so past x 234 it would cross
                                        // the 240 px screen edge; it moves to the start of the
                                        // next line instead.
                                        if (cursorX > 234) {
                                            canvasGraphics.fillRect(boxLeft, lineY + lineHeight, 6, 11);
                                        } else {
                                            canvasGraphics.fillRect(cursorX, lineY, 6, 11);
                                        }
                                    }
                                    status = 0;
                                    break;
                                }
                                canvasGraphics.setColor(16777215);
                                canvasGraphics.fillRect(cursorX, lineY, 6, 11);
                                // A line that has scrolled above the top of the box also returns
                                // status 1.
                                if (lineY + lineHeight < boxTop) {
                                    status = 1;
                                    break;
                                }
                            }
                            status = -1;
                            break;
                        }
                    } else {
                        status = 1;
                    }
                    // Status 1 means a line left the box at one edge, so the whole text moves 24
                    // px for the next paint. Status 0 means the full string is shown.
                    if (status >= 1) {
                        GameCanvas.scrollOffset += 24;
                    }
                }
                break;
            }

            case 26:{
                // previousScreen 31 jumps screenFrames to 100. Then 100 / 5 + 1 = 21 is capped at 6,
                // so every row shows at once.
                if (GameCanvas.previousScreen == 31) {
                    GameCanvas.screenFrames = 100;
                }
                GameCanvas.clearRect(canvasGraphics, 0, 0, 240, 320);
                GameCanvas.drawText(canvasGraphics, 62, 120, 11, Graphics.TOP | Graphics.HCENTER, 16, 0);
                canvasGraphics.setColor(16777215);
                canvasGraphics.drawLine(10, 190, 230, 190);
                GameCanvas.drawSoftKeys(canvasGraphics, (GameCanvas.stageIndex == 11) ? 77 : 76, 16);
                for (int row = 0; row < 6; ++row) {
                    // Rows are 25 px apart from y 66. Row 6 sits at y 198, below the line at y
                    // 190.
                    GameCanvas.drawText(canvasGraphics, row + 63, 6, (row == 5) ? 198 : (66 + row * 25), Graphics.TOP | Graphics.LEFT, 16, 0);
                }
                // rows appear one by one as the frames go by
                int shownRows;
                // One more row appears every 5 frames: frame 0 shows 1 row and frame 25 shows all
                // 6. A screenFrames of -5 or lower gives no rows.
                if ((shownRows = GameCanvas.screenFrames / 5 + 1) > 6) {
                    shownRows = 6;
                }
                int lowPoints = 50;
                int midPoints = 100;
                int highPoints = 1000;
                // Points per unit are 50, 100 and 1000 by default. Difficulty 8 halves them and
                // difficulty 2 doubles them.
                if (GameCanvas.difficulty == 8) {
                    lowPoints = 25;
                    midPoints = 50;
                    highPoints = 500;
                }
                else if (GameCanvas.difficulty == 2) {
                    lowPoints = 100;
                    midPoints = 200;
                    highPoints = 2000;
                }
                for (int row = 0; row < shownRows; ++row) {
                    GameCanvas.textBuffer = "";
                    GameCanvas.appendInt(GameCanvas.levelScores[row + 1]);
                    GameCanvas.drawText(canvasGraphics, -2, (row == 5) ? 234 : 174, (row == 5) ? 198 : (66 + row * 25), Graphics.TOP | Graphics.RIGHT, 16, 1);
                    int rowPoints = 0;
                    switch (row + 1) {
                        case 1: {
                            // Row 1 has no multiplier; its count is shown negated, so 3 becomes
                            // -3.
                            rowPoints = 0 - GameCanvas.levelScores[1];
                            break;
                        }
                        case 2: {
                            // For example, 7 units at the default rate give 350.
                            rowPoints = GameCanvas.levelScores[2] * lowPoints;
                            break;
                        }
                        case 3: {
                            rowPoints = GameCanvas.levelScores[3] * midPoints;
                            break;
                        }
                        case 4: {
                            rowPoints = GameCanvas.levelScores[row + 1] * highPoints;
                            break;
                        }
                        case 5: {
                            rowPoints = GameCanvas.levelScores[row + 1] * highPoints;
                            break;
                        }
                    }
                    // Row 6 shows only its count, in the points column at x 234.
                    if (row + 1 != 6) {
                        GameCanvas.textBuffer = "";
                        GameCanvas.appendInt(rowPoints);
                        GameCanvas.drawText(canvasGraphics, -2, 234, 66 + row * 25, Graphics.TOP | Graphics.RIGHT, 16, 1);
                    }
                }
                break;
            }
            case 27: {
            	GameCanvas.clearRect(canvasGraphics, 0, 0, 240, 320);
                GameCanvas.drawText(canvasGraphics, 1046, 120, 31, Graphics.TOP | Graphics.HCENTER, 16, 0);
                GameCanvas.drawWrappedText(canvasGraphics, 1065, 0, 38, 134, 160, 100, 20, Graphics.TOP | Graphics.HCENTER, 16, 0, -1);
                canvasGraphics.setClip(0, 0, 240, 320);
                GameCanvas.drawSoftKeys(canvasGraphics, 76, -1);
                break;
            }
            case 30: {
            	GameCanvas.drawWorld(canvasGraphics);
            	// The top 44 px and everything from y 276 down are cleared over the world. Lines
            	// at y 42 and y 278 mark these bands.
            	GameCanvas.clearRect(canvasGraphics, 0, 0, 240, 44);
            	GameCanvas.clearRect(canvasGraphics, 0, 278 + -2, 240, 46);
                canvasGraphics.setClip(0, 0, 240, 320);
                canvasGraphics.setColor(103, 129, 154);
                canvasGraphics.drawLine(0, 278, 240, 278);
                canvasGraphics.setColor(103, 129, 154);
                canvasGraphics.drawLine(0, 44 + -2, 240, 44 + -2);
                final int scanColor = 10066329;
                final int scanRight = 240;
                final int scanTop = 44;
                final int scanLeft = 0;
                // While drawingPreview is set, the grey lines from y 44 to 276 are
                // drawn only on even frames; otherwise they are drawn on every frame.
                if (!GameCanvas.drawingPreview || GameCanvas.screenFrames % 2 == 0) {
                    for (int scanY = scanTop; scanY < 278; scanY += 2) {
                        canvasGraphics.setColor(scanColor);
                        canvasGraphics.drawLine(scanLeft, scanY, scanRight, scanY);
                    }
                }
                canvasGraphics.setClip(0, 0, 240, 320);
                for (int i = 0; i < 6; ++i) {
                    int textId = i + 8;
                    // Items use text ids 8 to 13, but without soundEnabled item 4 shows 14
                    // instead of 12.
                    if (!GameCanvas.soundEnabled && i == 4) {
                        textId += 2;
                    }
					int highlight;
                    if (GameCanvas.selectedIndex != i) {
                        highlight = 0;
                    }
                    else {
                        highlight = 1;
                    }
                    GameCanvas.drawText(canvasGraphics, textId, 120, i * 24 + 80, Graphics.TOP | Graphics.HCENTER, 16, highlight);
                }
                GameCanvas.drawSoftKeys(canvasGraphics, 15, -1);
                break;
            }
            case 31: {
            	GameCanvas.clearRect(canvasGraphics, 0, 0, 240, 320);
                GameCanvas.drawText(canvasGraphics, 21, 120, 150, Graphics.TOP | Graphics.HCENTER, 16, 0);
                GameCanvas.drawSoftKeys(canvasGraphics, 24, 25);
                break;
            }
            case 32: {
            	GameCanvas.clearRect(canvasGraphics, 0, 0, 240, 320);
                GameCanvas.drawText(canvasGraphics, 22, 120, 150, Graphics.TOP | Graphics.HCENTER, 16, 0);
                GameCanvas.drawSoftKeys(canvasGraphics, 24, 25);
                break;
            }
            case 34: {
                if (GameCanvas.screenFrames < 0) {
                	GameCanvas.screenFrames++;
                    GameCanvas.clearRect(canvasGraphics, 0, 0, 240, 320);
                }
                Sprite panel = GameCanvas.panelSprites[1];
                panel.side = 1;
                panel.showFrameAt(0, 0, 52, 80);
                panel.drawSprite(canvasGraphics, true);
                panel.showFrameAt(0, 1, 52, 240);
                panel.drawSprite(canvasGraphics, true);
                GameCanvas.clearRect(canvasGraphics, 83, 0, 157, 320);
                canvasGraphics.setClip(0, 0, 240, 320);
                canvasGraphics.setColor(1927317);
                canvasGraphics.drawLine(83, 0, 83, 320);
                GameCanvas.drawSoftKeys(canvasGraphics, 15, 16);
                GameCanvas.drawPanel(canvasGraphics, 120, 316, 4, 0, 0);
                int textId = 0;
                for (int i = 0; i < 3; ++i) {
                    if (i == 0) {
						// Row 0 shows 1035 while soundEnabled is set, and 1037 otherwise.
						textId = 1035 + ((!GameCanvas.soundEnabled) ? 2 : 0);
                    }
                    else if (i == 1) {
                        // Only difficulty 2, 4 and 8 pick a text here. For any other value textId
                        // keeps the id chosen for row 0.
                        if (GameCanvas.difficulty == 2) {
                            textId = 1042;
                        }
                        else if (GameCanvas.difficulty == 4) {
                            textId = 1041;
                        }
                        else if (GameCanvas.difficulty == 8) {
                            textId = 1040;
                        }
                    }
                    else {
                        textId = 1036;
                    }
                    int highlight;
                    int style;
                    if (GameCanvas.selectedIndex != i) {
                        style = 16;
                        highlight = 0;
                        GameCanvas.drawPanel(canvasGraphics, 83, i * 24 + 134, 3, 1, 0);
                    }
                    else {
                        style = 17;
                        highlight = 1;
                        canvasGraphics.setColor(2171169);
                        canvasGraphics.setClip(0, 0, 240, 320);
                        canvasGraphics.fillRect(84, i * 24 + 124 + -2, 157, 23);
                        GameCanvas.drawPanel(canvasGraphics, 83, i * 24 + 134, 3, 0, 0);
                    }
                    canvasGraphics.setClip(0, 0, 240, 320);
                    GameCanvas.drawText(canvasGraphics, textId, 97, i * 24 + 124 + -2 + -1, Graphics.TOP | Graphics.LEFT, style, highlight);
                }
                break;
            }
            case 33: {
            	GameCanvas.clearRect(canvasGraphics, 0, 0, 240, 320);
                GameCanvas.drawText(canvasGraphics, 26, 120, 11, Graphics.TOP | Graphics.HCENTER, 16, 0);
                GameCanvas.drawText(canvasGraphics, 40, 120, 160, Graphics.HCENTER | Graphics.VCENTER, 16, 0);
                GameCanvas.drawSoftKeys(canvasGraphics, 24, 25);
                break;
            }
            default:
                break;
        }
    }


	private static void drawSoftKeys( Graphics g, int leftTextId, int rightTextId )
	{
		drawText( g, leftTextId, 0, 298, Graphics.TOP | Graphics.LEFT, 16, 0 );

		drawText( g, rightTextId, 238, 298, Graphics.TOP | Graphics.RIGHT, 16, 0 );
	}
	
	public static final void setMode( byte newMode, int timer )
	{
		// Only a mode at or above the current one is accepted; 0 is always accepted as a reset,
		// and lower nonzero modes are ignored.
		if ( newMode >= mode || newMode == 0 )
		{
			if ( newMode == 0 )
			{
				// Mode 0 resets the counters.
				
				counters[ 4 ] = 0;
				counters[ 16 ] = -1;
				
				counters[ 5 ] = -1;
				counters[ 21 ] = -1;
				
				counters[ 21 ] = -1;
				
				counters[ 3 ] = 0;
				
				drawHud( 7, 0, 0 );
			}

			// Mode 1 keeps couters[12]; every other accepted mode clears it.
			if ( newMode != 1 )
				counters[ 12 ] = 0;

			mode = newMode;
			stateTimer = timer;
			
			counters[ 7 ] = 1;
			counters[ 8 ] = 1;
		}
	}
	
	// Enters or leaves aim mode; on the way the aim areas are updated once or released.
	
	private static void setAimMode( boolean enter )
	{
		if ( !enter )
		{
			counters[ 19 ] = 0;
			aimMode = enter;
			
			Squad.useTarget = null;
					
			// Setting 0x2000 here makes the aim-area pass below update these sprites once.
			if ( aimArea != null )
				aimArea.flags |= 0x2000;
			
			if ( secondAimArea != null )
				secondAimArea.flags |= 0x2000;

			if ( aimObject != null )
			{
				short[] fp = aimObject.getBounds();

				// Center the cursor on the entity's bounds.
				Squad.cursor.posX = (short)( fp[ 0 ] + ( ( fp[ 2 ] - fp[ 0 ] ) >> 1 ) );
				Squad.cursor.posY = (short)( fp[ 1 ] + ( ( fp[ 3 ] - fp[ 1 ] ) >> 1 ) );
				
				updateCamera();
			
				aimObject = null;
			}

			followedSprite = null;
			
			if ( Squad.head != null )
				Squad.mode = (byte) ( Squad.head.stats[ 8 ] );
		}
		else
		{
			if ( aimArea != null )
			{
				playMusic( 4 );
				
				aimMode = enter;
				
				Squad.useTarget = null;
				
				followedSprite = Squad.cursor;
				Squad.mode = 0;
				
				if ( aimObject != null )
				{
					final short dir = aimObject.stats[ 7 ];
							
					// Steps the cursor back 40 units against the entity's facing. For example, if
					// Sprite.dirDx[dir] is 1, x drops by 40.
					Squad.cursor.posX = (short)( Squad.cursor.posX - Sprite.dirDx[ dir ] * 40 );
					Squad.cursor.posY = (short)( Squad.cursor.posY - Sprite.dirDy[ dir ] * 40 );
				}
			}
		}

		counters[ 12 ] = 0;
		clipDirty = true;
		hudRedrawDue = true;
		
		for ( int i = 0; i < aimAreas.size() ; ++i )
		{
			Sprite areaSprite;
			
			// Aim areas flagged 0x8000, or lacking flag 8, are released; the rest get one update if
			// flagged 0x2000, and that flag is then cleared.
			if ( ( ( areaSprite = (Sprite) aimAreas.elementAt( i ) ).flags & 0x8000 ) != 0 || ( areaSprite.flags & 8 ) == 0 )
				areaSprite.release();
			else if ( ( areaSprite.flags & 0x2000 ) != 0 )
			{
				areaSprite.update();
				areaSprite.flags &= ~0x2000;
			}
		}

		// These references are dropped only after the aim-area pass.
		if ( !enter )
		{
			aimArea = null;
			secondAimArea = null;
		}
	}
	
	private static void clearRect( Graphics g, int x, int y, int width, int height )
	{
		// The clip stays at this rectangle after the call.
		g.setClip( x, y, width, height );
		
		g.setColor( 0 );
		g.fillRect( x, y, width, height );
	}

	/**
	 * Corner values outside 0..3 draw nothing.
	 */
	private static void drawCorner( Graphics g, int x, int y, int w, int corner )
	{
		switch ( corner )
		{
		case 0:
			g.fillRect( x, y, 20, 2 );
			g.fillRect( x, y, 2, 20 );
			break;

		case 1:
			g.fillRect( x, y, 20, 2 );
			g.fillRect( x, y - 20, 2, 22 );
			break;

		case 2:
			g.fillRect( x - 20, y, 20, 2 );
			g.fillRect( x, y, 2, 22 );
			break;

		case 3:
			g.fillRect( x - 20, y, 20, 2 );
			g.fillRect( x, y - 20, 2, 22 );
			break;
		}
	}


    /**
     * One frame. It handles the input of the current modal mode (1 to 6). Unless that mode holds
     * the world, it updates queued sprites, the squad, the menu and one route search. It then
     * clamps the cursor while aimMode is set, rebuilds the draw list from the visible grid cells
     * and advances the frame counters.
     */
    private static void updateGame() {
        boolean skipWorldUpdate = false;
        // Any non-zero mode holds the world update and Squad updates unless its case clears
        // skipWorldUpdate.
        if (mode != 0) {
            skipWorldUpdate = true;
            Squad.updateEnabled = false;
            switch (mode) {
            case 1:
                Sprite door = doorSprite;
                short sourceType = -1;
                short targetType = 1;
                // sourceType -1 allows every branch. Any other value lets only the branch for that
                // source type fire. The fourth branch also needs targetType above 0.
                if (aimMode && aimObject != null) {
                    sourceType = aimObject.stats[14];
                    targetType = aimObject.stats[15];
                } else if (Squad.useTarget != null && Squad.useTarget.type == 7) {
                    sourceType = Squad.useTarget.stats[14];
                    targetType = Squad.useTarget.stats[15];
                }
                // stateTimer -1 means the mode is waiting for a choice. Otherwise it is a countdown
                // started when the door's anim changes, leaving the mode 5 frames later.
                if (stateTimer == -1) {
                    int animOffset = 0;
                    // Branches are tried in order and the first qualifying one wins. Once a branch
                    // is entered, later keys are not checked this frame.
                    if (takeKeyFlag(65, true) && (sourceType == -1 || sourceType == 0)) {
                        Squad.stateFlags = 0x2042;
                        animOffset = 1;
                    } else if (takeKeyFlag(260, true) && (sourceType == -1 || sourceType == 6) && door.anim != 18 && door.anim != 24 && door.anim != 45 && door.anim != 36) {
                        Squad.stateFlags = 0x204E;
                        if (door.anim == 1) {
                            animOffset = 5;
                        } else if (door.anim == 9 || door.anim == 28) {
                            animOffset = 4;
                        } else if (door.anim == 40) {
                            animOffset = 3;
                        } else {
                            animOffset = 2;
                        }
                    } else if (takeKeyFlag(1032, true) && (sourceType == -1 || sourceType == 2) && door.anim != 11 && door.anim != 24 && door.anim != 45) {
                        Squad.stateFlags = 0x2046;
                        if (door.anim == 1) {
                            animOffset = 7;
                        } else if (door.anim == 2) {
                            animOffset = 5;
                        } else if (door.anim == 16 || door.anim == 3 || door.anim == 29) {
                            animOffset = 4;
                        } else if (door.anim == 35) {
                            animOffset = 3;
                        } else {
                            animOffset = 2;
                        }
                    } else if (takeKeyFlag(4098, true) && targetType > 0 && (sourceType == -1 || sourceType == 4)) {
                        if (door.anim == 1) {
                            animOffset = 6;
                        } else if (door.anim == 16) {
                            animOffset = 5;
                        } else if (door.anim == 9) {
                            animOffset = 5;
                        } else if (door.anim == 23) {
                            animOffset = 3;
                        } else if (door.anim == 3) {
                            animOffset = 4;
                        } else if (door.anim == 24) {
                            animOffset = 2;
                        } else {
                            animOffset = 3;
                        }
                        if (Squad.useTarget != null) {
                            Squad.useTarget.triggerAction(1, Squad.useTarget.unitId, false);
                        }
                        setAimMode(!aimMode);
                    } else if (takeKeyFlag(262656, true)) {
                        Squad.useTarget = null;
                        Squad.stateFlags = 0;
                        Squad.setPostures((byte) 1);
                        if (door.anim == 1) {
                            animOffset = 8;
                        } else if (door.anim == 0) {
                            animOffset = 7;
                        } else if (door.anim == 2) {
                            animOffset = 6;
                        } else if (door.anim == 16) {
                            animOffset = 6;
                        } else if (door.anim == 17) {
                            animOffset = 5;
                        } else if (door.anim == 9) {
                            animOffset = 6;
                        } else if (door.anim == 10) {
                            animOffset = 5;
                        } else if (door.anim == 23) {
                            animOffset = 4;
                        } else if (door.anim == 3) {
                            animOffset = 5;
                        } else if (door.anim == 24) {
                            animOffset = 3;
                        } else if (door.anim == 28) {
                            animOffset = 6;
                        } else if (door.anim == 29) {
                            animOffset = 5;
                        } else if (door.anim == 30 || door.anim == 35) {
                            animOffset = 4;
                        } else if (door.anim == 36) {
                            animOffset = 3;
                        } else if (door.anim == 40) {
                            animOffset = 4;
                        } else if (door.anim == 41) {
                            animOffset = 3;
                        } else if (door.anim == 45) {
                            animOffset = 2;
                        } else {
                            animOffset = 4;
                        }
                    }
                    // animOffset is an offset added to the current anim. For example, anim 9
                    // with the second key becomes 13.
                    if (animOffset != 0) {
                        door.queueAnim((byte) (door.anim + animOffset));
                    }
                    if (door.anim != door.currentAnim) {
                        stateTimer = 5;
                    }
                } else if (--stateTimer == 0) {
                    setMode((byte) 0, 0);
                }
                break;
            case 2:
                // The mode ends on the key or after stateTimer + 1 frames. A stateTimer of 0 ends it on
                // the first frame.
                if (takeKeyFlag(262656, true) || --stateTimer < 0) {
                    setMode((byte) 0, 0);
                    if (alertIds[1] == 48 && !Sprite.paused) {
                        showAlert(57, (byte) 1, 0);
                    }
                }
                break;
            case 3:
                if (takeKeyFlag(131072, true)) {
                    setMode((byte) 0, 0);
                } else if (takeKeyFlag(262656, true)) {
                    if (barValue >= 7 && counters[5] > 0) {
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
                if (activeKeyframes != null) {
                    // Normally one keyframe is applied per frame. The skip key has no effect while
                    // screenState is 0 and keyframeTime is 12 or less.
                    if (!takeKeyFlag(262656, true) || screenState == 0 && keyframeTime <= 12) {
                        applyKeyframes(activeKeyframes, keyframeTime++);
                    } else {
                        // Skipping applies keyframes within this one frame until keyframesDone is
                        // set. The loop ends only when applyKeyframes sets it.
                        while (!keyframesDone) {
                            applyKeyframes(activeKeyframes, keyframeTime++);
                        }
                    }
                    if (keyframesDone) {
                        // With drawingPreview set, playback restarts from keyframe 0 instead of
                        // ending.
                        if (drawingPreview) {
                            keyframeTime = 0;
                            keyframesDone = false;
                        } else {
                            // followedSprite is captured before being cleared, so it can be reactivated
                            // and sent action 3 after the mode ends. It must be non-null when
                            // playback ends this way.
                            Sprite oldCamera = followedSprite;
                            keyframeTime = -1;
                            setMode((byte) 0, -1);
                            followedSprite = null;
                            activeKeyframes = null;
                            if (screenState == 0) {
                                Squad.stateFlags = 0;
                                Squad.useTarget = null;
                                if (Squad.head.posture != 9) {
                                    Squad.regroup();
                                }
                                if (!suspended) {
                                    placeHead(Squad.head.posX, Squad.head.posY);
                                }
                                Squad.marker.flags &= ~0x200;
                                for (Squad member = Squad.head; member != null; member = member.nextInChain) {
                                    member.setPosition(member.posX, member.posY);
                                }
                                updateCamera();
                                clipDirty = true;
                            } else {
                                // Outside screenState 0, the world update still runs on the frame
                                // playback ends.
                                skipWorldUpdate = false;
                            }
                            oldCamera.activate(true);
                            oldCamera.sendMessage(3, oldCamera.unitId);
                            if (oldCamera.stats[8] > 0) {
                                saveGameState(-1);
                            }
                        }
                    }
                }
                break;
            case 5:
                if (stateTimer <= 0) {
                    if (phase == 1) {
                        if (takeKeyFlag(393728, true)) {
                            if (stageIndex == 0 && dialogState == 0 && counters[15] == 1) {
                                stateTimer = 0;
                                counters[15] = 11;
                                dialogState = 1;
                            } else if (stageIndex == 5 && dialogState < 2 && counters[15] == 1) {
                                stateTimer = 0;
                                counters[15] = 12;
                                dialogState = 2;
                            } else {
                                levelScores[7] = firstObjective.stats[10];
                                levelScores[9] = 27;
                                // finished is set once the incremented stageIndex equals stageCount.
                                if (++stageIndex == stageCount) {
                                    finished = true;
                                }
                                hudImage = null;
                                hudGraphics = null;
                                GlyphSet.flushPool(0);
                                GlyphSet.flushPool(1);
                                // Returning here skips the world update, the draw-list build and
                                // the frame counters for this frame.
                                changeState((byte) 28);
                                return;
                            }
                        }
                    } else if (2 != screenState) {
                        if (Squad.survivorCount == 0) {
                            levelScores[7] = 85;
                        } else {
                            levelScores[7] = currentObjective.stats[11];
                        }
                        levelScores[9] = 26;
                        hudImage = null;
                        hudGraphics = null;
                        GlyphSet.flushPool(0);
                        GlyphSet.flushPool(1);
                        changeState((byte) 29);
                        return;
                    }
                    counters[2] = 0;
                } else if (takeKeyFlag(393728, true) && stateTimer < 20 && stateTimer > 0) {
                    // Setting 2 makes the decrement below reach 0, so the end of the mode is
                    // handled on the next frame.
                    stateTimer = 2;
                }
                // stateTimer falls by 2 each frame in this mode. While it is still above 20,
                // every fifth frame (stateTimer % 5 == 1) lets the world update: starting from 35,
                // that happens at 31 and 21.
                if ((stateTimer -= 2) > 20 && stateTimer % 5 == 1) {
                    skipWorldUpdate = false;
                }
                break;
            case 6:
                // In this mode stateTimer holds the key mask being waited for, not a frame count.
                if (takeKeyFlag(stateTimer, false)) {
                    setMode((byte) 0, 0);
                    skipWorldUpdate = false;
                }
                break;
            default:
                break;
            }
        } else {
            Squad.updateEnabled = true;
        }
        if (!skipWorldUpdate) {
            Minion.alertedInView = 0;
            for (int i = 0; i < updateList.size(); i++) {
                Sprite liveSprite;
                if (0 == ((liveSprite = (Sprite) updateList.elementAt(i)).flags & 0x8000) && 0 != (liveSprite.flags & 8)) {
                    // An exception from one sprite's update is printed and dropped, so the
                    // remaining queued sprites still update this frame.
                    try {
                        liveSprite.update();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    liveSprite.think();
                    if (liveSprite.type != 6 && liveSprite.type != 10) {
                        // The index is stepped back so index i is read again. This relies on liveSprite
                        // having left updateList during this step for every class except 6 and
                        // 10.
                        i--;
                    }
                    if (0 != (liveSprite.flags & 0x8000)) {
                        liveSprite.release();
                    }
                }
            }
            // The walk stops at the first member with hp <= 0, so members after it in the chain
            // are not updated this frame.
            for (Squad member = Squad.head; member != null && ((Sprite) member).hp > 0; member = member.nextInChain) {
                member.update();
            }
            if (activeSquad != null) {
                activeSquad.update();
            }

            // At most one start node is searched per frame, spreading the cost over frames.
            // searchStarts is the queue of start nodes, with nodeCursor as its read position and
            // nodeCount as its write position.
            if (nodeCursor < nodeCount) {
                // breadth-first search from the next queued node: hop counts and the first link to take
                byte start = searchStarts[nodeCursor];
                // Byte.MAX_VALUE marks a node not reached from start. Distances are bytes, so real
                // hop counts must stay below 127.
                for (byte node = 0; node < regionBounds.length; node++) {
                    visited[node] = false;
                    routeLinks[start][node] = -1;
                    if (start == node) {
                        routeDistances[start][node] = 0;
                    } else {
                        routeDistances[start][node] = Byte.MAX_VALUE;
                    }
                }
                deltaX = 0;
                deltaY = 0;
                visited[start] = true;
                // startQueued marks nodes already placed in searchStarts, so each node becomes a start
                // node at most once. Unseen neighbours of a start are appended, extending the work
                // for later frames.
                startQueued[start] = true;
                for (byte linkIndex = 0; linkIndex < linkCounts[start]; linkIndex++) {
                    byte linkId = regionLinks[start][linkIndex];
                    byte neighbor;
                    // Link linkId joins nodes linkFrom[linkId] and linkTo[linkId]. The end that is not the
                    // current node is the neighbour.
                    if (linkFrom[linkId] != start) {
                        neighbor = linkFrom[linkId];
                    } else {
                        neighbor = linkTo[linkId];
                    }
                    bfsQueue[deltaY++] = neighbor;
                    visited[neighbor] = true;
                    routeDistances[start][neighbor] = 1;
                    routeLinks[start][neighbor] = linkId;
                    if (!startQueued[neighbor]) {
                        searchStarts[nodeCount++] = neighbor;
                        startQueued[neighbor] = true;
                    }
                }
                while (deltaX < deltaY) {
                    byte node = bfsQueue[deltaX++];
                    for (byte linkIndex = 0; linkIndex < linkCounts[node]; linkIndex++) {
                        byte linkId = regionLinks[node][linkIndex];
                        byte neighbor;
                        if (linkFrom[linkId] != node) {
                            neighbor = linkFrom[linkId];
                        } else {
                            neighbor = linkTo[linkId];
                        }
                        if (!visited[neighbor]) {
                            bfsQueue[deltaY++] = neighbor;
                            visited[neighbor] = true;
                            // Deeper nodes inherit the first link from their parent. If link 3
                            // joins 0 and 2 and link 5 joins 2 and 4, a search from 0 gives node 4
                            // distance 2 with first link 3.
                            routeDistances[start][neighbor] = (byte) (routeDistances[start][node] + 1);
                            routeLinks[start][neighbor] = routeLinks[start][node];
                        }
                    }
                }
                nodeCursor++;
            }
        }
        if (aimMode) {
            if (takeKeyFlag(16, true)) {
                Squad.setPostures((byte) 3);
                setAimMode(false);
                for (int slot = 0; slot < 3; slot++) {
                    Squad.markedTargets[slot] = null;
                }
                Squad.markedCount = 0;
            }
            if (takeKeyFlag(128, true)) {
                // inDialog is true only for the two calls below.
                inDialog = true;
                aimObject.activate(true);
                Squad.stateFlags |= 0x2000;
                setAimMode(false);
                inDialog = false;
            }
            if (aimArea != null) {
                // The cursor box is the target's bounds shrunk by 10 on each side, then grown to
                // enclose secondAimArea. Bounds arrays are [left, top, right, bottom]. For example,
                // target bounds (100,50,200,150) give (110,60,190,140), and a cursor at (80,200)
                // is clamped to (110,140).
                short[] cursorBox = new short[4];
                short[] targetBounds = aimArea.getBounds();
                cursorBox[0] = (short) (targetBounds[0] + 10);
                cursorBox[1] = (short) (targetBounds[1] + 10);
                cursorBox[2] = (short) (targetBounds[2] - 10);
                cursorBox[3] = (short) (targetBounds[3] - 10);
                if (secondAimArea != null) {
                    short[] enemyBounds = secondAimArea.getBounds();
                    if (cursorBox[0] > enemyBounds[0]) {
                        cursorBox[0] = enemyBounds[0];
                    }
                    if (cursorBox[1] > enemyBounds[1]) {
                        cursorBox[1] = enemyBounds[1];
                    }
                    if (cursorBox[2] < enemyBounds[2]) {
                        cursorBox[2] = enemyBounds[2];
                    }
                    if (cursorBox[3] < enemyBounds[3]) {
                        cursorBox[3] = enemyBounds[3];
                    }
                }
                if (!containsPoint(cursorBox, Squad.cursor.posX, Squad.cursor.posY)) {
                    Squad.cursor.posX = (short) Math.max(Squad.cursor.posX, cursorBox[0]);
                    Squad.cursor.posX = (short) Math.min(Squad.cursor.posX, cursorBox[2]);
                    Squad.cursor.posY = (short) Math.max(Squad.cursor.posY, cursorBox[1]);
                    Squad.cursor.posY = (short) Math.min(Squad.cursor.posY, cursorBox[3]);
                }
            }
            Squad.updateHud();
        }
        updateCamera();
        int row;
        // Integer division truncates toward zero, so the clamp is needed only when the difference
        // is more than one cell below zero.
        if ((row = (viewBounds[1] - Viewport.centerY) / Viewport.cellHeight) < 0) {
            row = 0;
        }
        int firstCol;
        if ((firstCol = (viewBounds[0] - Viewport.centerX) / Viewport.cellWidth) < 0) {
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
        if (Squad.hoverTarget != null && Squad.hoverTarget.type == 0) {
            if (!containsPoint(Squad.hoverTarget.getBounds(), Squad.cursor.posX, Squad.cursor.posY) || Squad.hoverTarget.hp <= 0 || (0 == (Squad.hoverTarget.flags & 8))) {
                Squad.hoverTarget = null;
            }
        } else {
            Squad.hoverTarget = null;
        }
        Squad.cursorAction = 27;
        Squad.actionType = 1;
        // rowStarts and colStarts hold the starting y and x of each grid row and column. The
        // walk stops at the first row or column that starts past the far camera edge.
        for (; row < rowStarts.length && rowStarts[row] <= viewBounds[3] + Viewport.centerY; row++) {
            for (int col = firstCol; col < colStarts.length && colStarts[col] <= viewBounds[2] + Viewport.centerX; col++) {
                Sprite nextSprite = spriteGrid[row][col];
                while (nextSprite != null) {
                    Sprite cellSprite = nextSprite;
                    // The next link is read before cellSprite is handled, so the walk continues even when cellSprite
                    // is destroyed below.
                    nextSprite = nextSprite.nextInCell;
                    if (cellSprite.type == 22) {
                        continue;
                    }
                    // Class 21 fires when flag 0x10 is set and the squad head stands inside it. It
                    // is never drawn.
                    if (cellSprite.type == 21) {
                        if ((cellSprite.flags & 0x10) == 16 && Squad.head != null && containsPoint(cellSprite.getBounds(), Squad.head.posX, Squad.head.posY)) {
                            cellSprite.activate(true);
                        }
                        continue;
                    }
                    if (cellSprite.type == 74 || cellSprite.type == 73) {
                        continue;
                    }
                    // For class 11, any squad member inside fires these actions in this order,
                    // activates cellSprite, then destroys it. An exception is dropped so the cell walk
                    // continues.
                    if (cellSprite.type == 11) {
                        try {
                            if (0 == mode && Squad.head != null && (cellSprite.flags & 0x10) == 16) {
                                boolean found = false;
                                for (Squad member = Squad.head; member != null; member = member.nextInChain) {
                                    if (containsPoint(cellSprite.getBounds(), member.posX, member.posY)) {
                                        found = true;
                                        break;
                                    }
                                }
                                if (found) {
                                    if (cellSprite.stats[1] > -1 && actors[cellSprite.stats[1]].type == 40) {
                                        Squad.stateFlags |= 0x2000;
                                    }
                                    cellSprite.sendMessage(5, cellSprite.unitId);
                                    cellSprite.sendMessage(1, cellSprite.unitId);
                                    cellSprite.sendMessage(3, cellSprite.unitId);
                                    cellSprite.sendMessage(2, cellSprite.unitId);
                                    cellSprite.sendMessage(9, cellSprite.unitId);
                                    cellSprite.sendMessage(4, cellSprite.unitId);
                                    cellSprite.activate(true);
                                    cellSprite.release();
                                }
                            }
                        } catch (Exception e) {
                        }
                        continue;
                    }
                    if (cellSprite.type == 69) {
                        if (0 == mode && Squad.head != null && (cellSprite.flags & 0x10) == 16 && containsPoint(cellSprite.getBounds(), Squad.head.posX, Squad.head.posY)) {
                            // stats slots hold actor indices, with a negative value meaning an
                            // empty slot.
                            for (int slot = 3; slot < 7; slot++) {
                                if (cellSprite.stats[slot] >= 0) {
                                    actors[cellSprite.stats[slot]].handleMessage(3, cellSprite.unitId, cellSprite.unitId);
                                }
                            }
                            if (cellSprite.stats[1] > -1) {
                                actors[cellSprite.stats[1]].handleMessage(1, cellSprite.unitId, cellSprite.unitId);
                            }
                        }
                        continue;
                    }
                    if (cellSprite.type == 70) {
                        if (0 == mode && Squad.head != null && (cellSprite.flags & 0x10) == 16 && containsPoint(cellSprite.getBounds(), Squad.head.posX, Squad.head.posY)) {
                            // stats[3] is fired only when every class 5 actor has status 1 and
                            // every other non-58 actor is a Minion at state 18. The
                            // class 58 actors must also all have status 1, unless one of them is
                            // dead. Actors in these slots that are neither class 5 nor 58 must be
                            // Minion instances.
                            boolean allReady = true, all58Ready = true, anyDead = false;
                            for (int slot = 4; slot < 12; slot++) {
                                if (cellSprite.stats[slot] >= 0) {
                                    if (actors[cellSprite.stats[slot]].type == 5) {
                                        if (actors[cellSprite.stats[slot]].status != 1) {
                                            allReady = false;
                                        }
                                    } else if (actors[cellSprite.stats[slot]].type == 58) {
                                        if (actors[cellSprite.stats[slot]].status != 1) {
                                            all58Ready = false;
                                        }
                                        if (actors[cellSprite.stats[slot]].hp <= 0) {
                                            anyDead = true;
                                        }
                                    } else if (((Minion) actors[cellSprite.stats[slot]]).state != 18) {
                                        allReady = false;
                                    }
                                }
                            }
                            if (allReady && (all58Ready || anyDead)) {
                                actors[cellSprite.stats[3]].handleMessage(3, cellSprite.unitId, cellSprite.unitId);
                            }
                        }
                        continue;
                    }
                    if (cellSprite.type == 75 || cellSprite.type == 40) {
                        continue;
                    }
                    if (cellSprite.type == 65) {
                        Squad checkMember = Squad.head;
                        while (checkMember != null) {
                            // The member's bounds are narrowed (left +10, right -25, top +16)
                            // before the overlap test.
                            short[] memberBounds = checkMember.getBounds();
                            memberBounds[0] += 10;
                            memberBounds[2] -= 25;
                            memberBounds[1] += 16;
                            if (overlaps(cellSprite.getBounds(), memberBounds)) {
                                // On overlap every member from the head is handled. The inner loop
                                // leaves checkMember null, so the outer scan ends after the first
                                // overlap. Class 65 is still added to the draw list.
                                if (checkMember != Squad.head) {
                                    checkMember = Squad.head;
                                }
                                for (; checkMember != null; checkMember = checkMember.nextInChain) {
                                    checkMember.setStance(2);
                                    if (phase != -1) {
                                        endLevel(checkMember, -1);
                                        setMode((byte) 5, 35);
                                    }
                                    if (((Sprite) checkMember).anim == 25 && checkMember.currentAnim != 3) {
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
                        if (cellSprite.type == 86 || cellSprite.type == 87) {
                            continue;
                        }
                        if (cellSprite.type == 66) {
                            if (cellSprite.currentAnim != 2 && cellSprite.currentAnim != 3 && Squad.head != null && containsPoint(cellSprite.getBounds(), Squad.head.posX, Squad.head.posY)) {
                                cellSprite.currentAnim = 2;
                            }
                        } else if (cellSprite.type == 68) {
                            if ((cellSprite.flags & 0x10) == 16 && cellSprite.currentAnim != 2 && cellSprite.currentAnim != 3 && Squad.head != null && containsPoint(cellSprite.getBounds(), Squad.head.posX, Squad.head.posY)) {
                                cellSprite.currentAnim = 2;
                            }
                        } else if (cellSprite.type == 42) {
                            continue;
                        }
                    }
                    // Only sprites with flag 0x200 are hovered or drawn.
                    if ((cellSprite.flags & 0x200) == 0) {
                        continue;
                    }
                    // selectable needs status 0 and flag 0x400. Hovering also requires the
                    // cursor not to be over a cell with flag 32.
                    boolean selectable = cellSprite.status == 0 && (cellSprite.flags & 0x400) == 1024;
                    if (Squad.head != null && selectable && cellSprite.type != 2 && cellFlags(Squad.cursor.posX, Squad.cursor.posY, true, 32) == 0) {
                        // Alive class 0 and 1 sprites with flag 8 take the else branch and are
                        // treated as Minion. All others take this branch.
                        if (cellSprite.type != 0 && cellSprite.type != 1 || (cellSprite.flags & 8) == 0 || cellSprite.hp <= 0) {
                            if (!aimMode && Squad.hoverTarget == null && cellSprite.type != 0 && cellSprite.type != 1) {
                                short[] spriteBounds = cellSprite.getBounds();
                                // These classes pull the cursor toward a point 5 px below the
                                // centre of their bounds. Class 7 uses bounds widened according to
                                // currentAnim.
                                if (cellSprite.type == 17 || cellSprite.type == 7 || (cellSprite.type == 58 && (cellSprite.currentAnim == 10 || cellSprite.currentAnim == 11)) || cellSprite.type == 20 || cellSprite.type == 19 || cellSprite.type == 61 || cellSprite.type == 5) {
                                    if (cellSprite.type == 7) {
                                        if (cellSprite.currentAnim == 2 || cellSprite.currentAnim == 3 || cellSprite.currentAnim == 7 || cellSprite.currentAnim == 8 || cellSprite.currentAnim == 9) {
                                            spriteBounds[0] -= 7;
                                            spriteBounds[1] -= 25;
                                            spriteBounds[2] += 13;
                                            spriteBounds[3] = spriteBounds[3];
                                        } else {
                                            spriteBounds[0] -= 10;
                                            spriteBounds[1] -= 5;
                                            spriteBounds[2] += 10;
                                            spriteBounds[3] += 5;
                                        }
                                    }
                                    int midX = spriteBounds[0] + (spriteBounds[2] - spriteBounds[0]) / 2;
                                    int midY = spriteBounds[1] + (spriteBounds[3] - spriteBounds[1]) / 2 + 5;

                                    // The cursor is nudged by 3 times the direction step on each
                                    // axis: every third frame while scrolling, every frame
                                    // otherwise. There is a dead zone of ±2 px in x and ±3 px in y
                                    // around the point.
                                    if (!aimMode && containsPoint(spriteBounds, Squad.cursor.posX, Squad.cursor.posY) && (loopFrames % 3 == 0 || Squad.scrollX == 0 && Squad.scrollY == 0)) {
                                        byte dir = getDirection(8, midX - Squad.cursor.posX, midY - Squad.cursor.posY);
                                        if (Squad.cursor.posX < midX - 2 || Squad.cursor.posX > midX + 2) {
                                            Squad.cursor.posX += 3 * Sprite.dirDx[dir];
                                        }
                                        if (Squad.cursor.posY < midY - 3 || Squad.cursor.posY > midY + 3) {
                                            Squad.cursor.posY += 3 * Sprite.dirDy[dir];
                                        }
                                    }
                                }
                                if (containsPoint(cellSprite.getBounds(), Squad.cursor.posX, Squad.cursor.posY)) {
                                    Squad.hoverTarget = cellSprite;
                                }
                            }
                        } else {
                            Minion enemy = (Minion) cellSprite;
                            short[] spriteBounds;
                            if (containsPoint(spriteBounds = cellSprite.getBounds(), Squad.cursor.posX, Squad.cursor.posY) && Squad.hoverTarget == null) {
                                Squad.hoverTarget = cellSprite;
                            }
                            // The pull uses bounds widened by 5 px on each side. Outside them, or
                            // when another sprite is hovered or aimMode is set, stepCounter resets
                            // to 0.
                            spriteBounds[0] -= 5;
                            spriteBounds[2] += 5;
                            if (Squad.hoverTarget != null && Squad.hoverTarget != cellSprite || aimMode || !containsPoint(spriteBounds, Squad.cursor.posX, Squad.cursor.posY)) {
                                cellSprite.stepCounter = 0;
                            } else {
                                int midX = spriteBounds[0] + (spriteBounds[2] - spriteBounds[0]) / 2 + 5;
                                int midY = spriteBounds[1] + 2;
                                int vx = 0;
                                int vy = 0;
                                // A cursor with anim 1 gets no pull. The aim point is 29 px
                                // above the minion when the cursor is more than 26 px above it,
                                // otherwise 8 px above.
                                if (Squad.cursor.anim != 1) {
                                    byte dir;
                                    if (Squad.cursor.posY < enemy.posY - 26) {
                                        dir = getDirection(8, enemy.posX - Squad.cursor.posX, enemy.posY - 29 - Squad.cursor.posY);
                                    } else {
                                        dir = getDirection(8, enemy.posX - Squad.cursor.posX, enemy.posY - 8 - Squad.cursor.posY);
                                    }
                                    vx = Sprite.dirDx[dir];
                                    vy = Sprite.dirDy[dir];
                                }
                                // Pull speed ramps down with stepCounter. Below 4, a doubled step
                                // every frame; from 4 to 7, a single step every frame; from 8, a
                                // single step on even frames. stepCounter stops at 12 unless the
                                // key raises it to 13 or more.
                                int stepPeriod = 2;
                                if (cellSprite.stepCounter < 4) {
                                    stepPeriod = 1;
                                    vx <<= 1;
                                    vy <<= 1;
                                } else if (cellSprite.stepCounter < 8) {
                                    stepPeriod = 1;
                                }
                                if (cellSprite.stepCounter < 12) {
                                    cellSprite.stepCounter++;
                                }
                                if (Squad.mode != 1 && takeKeyFlag(65, false)) {
                                    if (Squad.hoverTarget == cellSprite) {
                                        if (cellSprite.stepCounter < 13) {
                                            cellSprite.stepCounter = 13;
                                        } else {
                                            cellSprite.stepCounter++;
                                        }
                                        Squad.cursor.posX = (short) midX;
                                        Squad.cursor.posY = (short) midY;
                                    }
                                } else if (loopFrames % stepPeriod == 0) {
                                    Squad.cursor.posX += vx;
                                    Squad.cursor.posY += vy;
                                }
                                Squad.fastForward = true;
                            }
                            enemy.tryAttack();
                        }
                    } else if (cellSprite.type == 58 && cellSprite.status == 1 && (cellSprite.flags & 0x400) == 1024) {
                        if (containsPoint(cellSprite.getBounds(), Squad.cursor.posX, Squad.cursor.posY)) {
                            Squad.hoverTarget = cellSprite;
                        }
                    } else if (cellSprite.type == 2 && cellSprite.hp > 0 && (cellSprite.flags & 0x400) != 0 && (cellSprite.flags & 8) == 0 && cellFlags(Squad.cursor.posX, Squad.cursor.posY, true, 32) == 0 && containsPoint(cellSprite.getBounds(), Squad.cursor.posX, Squad.cursor.posY)) {
                        Squad.hoverTarget = cellSprite;
                    }
                    // Sprites without flag 4 are not linked into the draw list but collected in
                    // deferredEntities, which must hold every such sprite in the visible cells.
                    if ((cellSprite.flags & 4) == 0) {
                        deferredEntities[deferredCount] = cellSprite;
                        deferredCount++;
                        continue;
                    }
                    // drawSlots[i] is the sprite in draw slot i and nextDrawSlot[i] is the next slot in
                    // its chain, with -1 ending it. Both arrays need room for every drawable
                    // sprite in the visible cells.
                    drawSlots[drawCount] = cellSprite;
                    if ((cellSprite.flags & 0x40) != 0) {
                        // The back chain is built by prepending, so it ends up in reverse
                        // discovery order. The front and overlay chains append and keep discovery
                        // order.
                        if (backHead < 0) {
                            nextDrawSlot[drawCount] = -1;
                            backHead = drawCount;
                            backTail = drawCount;
                        } else {
                            nextDrawSlot[drawCount] = backHead;
                            backHead = drawCount;
                        }
                    } else if ((cellSprite.flags & 0x80) != 0) {
                        if (frontTail < 0) {
                            nextDrawSlot[drawCount] = -1;
                            frontHead = drawCount;
                            frontTail = drawCount;
                        } else {
                            nextDrawSlot[drawCount] = -1;
                            nextDrawSlot[frontTail] = drawCount;
                            frontTail = drawCount;
                        }
                    } else if ((cellSprite.flags & 0x1000000) != 0) {
                        if (overlayTail < 0) {
                            nextDrawSlot[drawCount] = -1;
                            overlayHead = drawCount;
                            overlayTail = drawCount;
                        } else {
                            nextDrawSlot[drawCount] = -1;
                            nextDrawSlot[overlayTail] = drawCount;
                            overlayTail = drawCount;
                        }
                    } else if (sortedHead < 0) {
                        nextDrawSlot[drawCount] = -1;
                        sortedHead = drawCount;
                        sortedTail = drawCount;
                    } else {
                        short prev = -1;
                        int sortY = cellSprite.posY;
                        if (cellSprite.type == 2 || cellSprite.type == 7) {
                            sortY -= 2;
                        }
                        short curr;
                        // The insertion is stable: the new sprite goes after every entry with posY
                        // <= sortY, so equal y keeps discovery order. Classes 2 and 7 sort 2 px
                        // higher, e.g. a class 7 sprite at y 61 lands before one at y 60.
                        for (curr = sortedHead; curr >= 0 && sortY >= drawSlots[curr].posY; curr = nextDrawSlot[curr]) {
                            prev = curr;
                        }
                        nextDrawSlot[drawCount] = curr;
                        if (prev < 0) {
                            sortedHead = drawCount;
                        } else {
                            nextDrawSlot[prev] = drawCount;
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
            nextDrawSlot[tail] = overlayHead;
        }
        if (overlayHead != -1) {
            if (listHead == -1) {
                listHead = overlayHead;
            }
            tail = overlayTail;
            nextDrawSlot[tail] = sortedHead;
        } else if (listHead != -1) {
            nextDrawSlot[tail] = sortedHead;
        }
        if (sortedHead != -1) {
            if (listHead == -1) {
                listHead = sortedHead;
            }
            nextDrawSlot[sortedTail] = frontHead;
        } else if (listHead != -1) {
            nextDrawSlot[tail] = frontHead;
        }
        if (frontHead != -1 && listHead == -1) {
            listHead = frontHead;
        }
        // The cursor flag is cleared each frame and set again only while the cursor is over a cell
        // with flag 32, which also drops hoverTarget.
        Squad.cursor.flags &= ~0x400000;
        if (cellFlags(Squad.cursor.posX, Squad.cursor.posY, true, 32) != 0) {
            Squad.cursor.anim = 1;
            Squad.cursor.flags |= 0x400000;
            Squad.cursor.setFacingAnim(1, 0);
            Squad.hoverTarget = null;
        }

        // Only frames where the world updated advance frameCounter.
        if (!skipWorldUpdate) {
            updateObjectives();
            // Both vectors are trimmed every 512 frames, e.g. at 512 and 1024. Even frames reset
            // recentCountA and odd frames reset recentCountB, so each is reset every other frame.
            if ((++frameCounter & 0x1ff) == 0) {
                updateList.trimToSize();
                Sprite.liveAllies.trimToSize();
            }
            if ((frameCounter & 1) == 0) {
                Minion.recentCountA = 0;
                return;
            }
            Minion.recentCountB = 0;
        }
    }


    /**
     * Returns the first live sprite with flag 0x8 among types 57, 72, 80, 81 and 75 that lies
     * closer than 60 to the enemy. When none qualifies it returns the enemy itself, never null.
     */
    public static final Sprite findNearbyAlly(Sprite enemy) {
        for (int i = 0; i < updateList.size(); ++i) {
            Sprite ally = (Sprite) updateList.elementAt(i);

            if (ally != null) {
                if (ally.type == 57 ||
                        ally.type == 72 ||
                        ally.type == 80 ||
                        ally.type == 81 ||
                        ally.type == 75)
                    if (ally.hp > 0 && (ally.flags & 0x8) != 0)
                        if (approxDistance(enemy.posX - ally.posX, enemy.posY - ally.posY) < 60)
                            return ally;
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
        int rowStart = (mapYStart - layerOffsetY[currentLayer]) * layerWidths[currentLayer] + mapXStart - layerOffsetX[currentLayer];

        for (; mapYStart <= mapYEnd; ++mapYStart) {
            int tileIndex = rowStart;

            for (int col = mapXStart; col <= mapXEnd; ++col) {
                // Tiles outside the clip window are left untouched.
                if (col >= minCol && col < maxCol &&
                        mapYStart >= minRow && mapYStart < maxRow) {
                    if (tileData[currentLayer][tileIndex] == fromTile)
                        tileData[currentLayer][tileIndex] = (byte) toTile;
                }
                ++tileIndex;
            }
            // Each map row moves the start index down one full layer row.
            rowStart += layerWidths[currentLayer];
        }
    }

    public static final Sprite[] findAttackTargets() {
        Sprite[] targets = new Sprite[4];
        int count = 0;
        int x;
        int y;

        // Sight lines start from the second squad member when there is one, otherwise from the
        // head.
        if (Squad.head.nextInChain != null) {
            x = Squad.head.nextInChain.posX;
            y = Squad.head.nextInChain.posY;
        }
        else {
            x = Squad.head.posX;
            y = Squad.head.posY;
        }

        for (int index = 0; index < updateList.size(); ++index) {
            Sprite candidate = (Sprite) updateList.elementAt(index);
            if (candidate != null &&
                    candidate.type == 0 &&
                    candidate.hp > 0 &&
                    (candidate.flags & 8) != 0 &&
                    isOnScreen(candidate) && candidate.inLineOfFire(Squad.head)) {
                // A false result from traceLine is what admits the target.
                if (!traceLine(x, y, candidate.posX, candidate.posY, 6, 55, traceHitPoint)) {
                    // At most four targets are kept. Unused slots stay null.
                    if (count < 4)
                        targets[count++] = candidate;
                }
            }
        }
        return targets;
    }

    public static final boolean isOnScreen(Sprite sprite) {
        return overlaps(viewBounds, sprite.getBounds());
    }

    public static final Sprite[] findSpecialObjects() {
        int index=0;
        int count = 0;
        Sprite[] specialObjects = new Sprite[4];
        for (index = 0; index < updateList.size(); ++index) {
            Sprite candidate = (Sprite) updateList.elementAt(index);
            if (candidate != null) {
                // At most four matches are kept, packed from slot 0. The remaining slots stay null.
                if (candidate.type == 40 && count < 4)
                    specialObjects[count++] = candidate;
            }
        }
        return specialObjects;
    }

    public static  final void resetSpecialObjects() {
        for (int k = 0; k < updateList.size(); ++k) {
            Sprite candidate = (Sprite) updateList.elementAt(k);
            if (candidate != null) {
                if (candidate.type == 40) {

                    // Matching objects lose flags 0x8 and 0x200 and gain 0x8000.
                    candidate.flags &= ~0x8;
                    candidate.flags &= ~0x200;
                    candidate.flags |= 0x8000;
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

        boundsBox[0] = (short) (source.posX - 150);
        boundsBox[2] = (short) (source.posX + 150);
        boundsBox[1] = (short) (source.posY - 150);
        boundsBox[3] = (short) (source.posY + 150);

        // Negative start cells are clamped to 0. The loops stop at the first row or column that
        // starts past the box.
        int rowStart;
        if ((rowStart = boundsBox[1] / Viewport.cellHeight) < 0)
            rowStart = 0;
        int colStart;
        if ((colStart = boundsBox[0] / Viewport.cellWidth) < 0)
            colStart = 0;


        for (int row = rowStart; row < rowStarts.length; ++row) {
            if (rowStarts[row] > boundsBox[3])
                break;
            for (int col = colStart; col < colStarts.length; ++col) {
                if (colStarts[col] > boundsBox[2])
                    break;
                Sprite node = spriteGrid[row][col];
                while (node != null) {
                    Sprite unit = node;
                    // The next link is read before the sprite is hit, so the walk does not rely on
                    // links read after takeDamage or handleMessage run.
                    node = node.nextInCell;

                    if ((unit.flags & 0x8) != 0 && unit.hp > 0) {
                        int diffX = unit.posX - source.posX;
                        int diffY = unit.posY - source.posY;
                        // For types 2 and 0 the distance is measured to a point 8 above the
                        // sprite's y.
                        if (unit.type == 2 ||
                                unit.type == 0)
                            diffY -= 8;

                        int distance;
                        if ((distance = approxDistance(diffX, diffY)) < radius) {
                            if (!traceLine(source.posX, source.posY, unit.posX, unit.posY, 6, 55, traceHitPoint)) {
                                // Type 14 is damaged only by the 1024 variant. Otherwise its
                                // stats[5] is set to -1.
                                if (unit.type != 14 || damage == 1024) {
                                    // Only the stats[1] == 0 variant turns the victim toward the
                                    // blast direction. It skips resting squad members, and skips
                                    // type 2 while action 0 is set.
                                    if (source.stats[1] == 0) {
                                        boolean mayTurn = true;
                                        if (unit.type == 2 &&
                                                ((Squad) unit).atRest)
                                            mayTurn = false;
                                        if (mayTurn) {
                                            if (!isActionSet(0) || unit.type != 2)
                                                unit.startPush(getDirection(8, diffX, diffY), 32);
                                        }
                                    }
                                    unit.takeDamage(source, damage);
                                }
                                else
                                    unit.stats[5] = -1;
                            }
                        }
                        // Reuses the distance computed above, so the push happens even outside the
                        // damage radius.
                        if (distance < 150 && unit.hp > 0 &&
                                (unit.type == 0 || unit.type == 1) && (unit.flags & 8) == 8)
                            if (!traceLine(source.posX, source.posY, unit.posX, unit.posY, 6, 55, traceHitPoint))
                                unit.handleMessage(9, unit.unitId, unit.unitId);
                    }
                }
            }
        }
    }

    public static final void hitUnitsInFront(Sprite source, int damage) {
        // Type 61 is not given flag 0x80.
        if (source.type != 61) {
            source.flags |= 0x80;
        }

        boundsBox[0] = (short) (source.posX - 150);
        boundsBox[2] = (short) (source.posX + 150);
        boundsBox[1] = (short) (source.posY - 150);
        boundsBox[3] = (short) (source.posY + 150);

        int rowStart;
        if ((rowStart = boundsBox[1] / Viewport.cellHeight) < 0)
            rowStart = 0;
        int colStart;
        if ((colStart = boundsBox[0] / Viewport.cellWidth) < 0)
            colStart = 0;

        for (int row = rowStart; row < rowStarts.length; ++row) {
            if (rowStarts[row] > boundsBox[3])
                break;
            for (int col = colStart; col < colStarts.length; ++col) {
                if (colStarts[col] > boundsBox[2])
                    break;
                Sprite node = spriteGrid[row][col];
                while (node != null) {
                    Sprite unit = node;
                    node = node.nextInCell;

                    if ((unit.type == 2 ||
                            unit.type == 0 ||
                            unit.type == 1) &&
                            (unit.flags & 8) != 0) {
                        // fills Sprite.boundsBuf with the source's bounds
                        source.getBounds();
                        // Flag 1 picks the side: the box grows 100 to the left when set and to the
                        // right when clear. It also grows 10 downward.
                        if ((source.flags & 1) == 0)
                            Sprite.boundsBuf[2] += 100;
                        else
                            Sprite.boundsBuf[0] -= 100;
                        Sprite.boundsBuf[3] += 10;
                        // The hit is a fixed 200 regardless of the damage argument.
                        if (containsPoint(Sprite.boundsBuf, unit.posX, unit.posY))
                            unit.takeDamage(source, 200);
                    }
                }
            }
        }
    }

    public final void hideNotify() {
        Thread.yield();
        canvasHidden = true;
        keyMuteFrames = 3;
        heldKeys = 0;
        if (screenState == 0) {
            trackToResume = -1;
            openPauseMenu();
        }
        else if (screenState == 30)
            selectedIndex = 0;
        else if (currentTrack >= 0) {
            // The playing track is saved before the music is stopped.
            trackToResume = currentTrack;
            // In states 17 and 2 the track and menuMusicRetries are cleared as well.
            if (screenState == 17 ||
                    screenState == 2) {
                currentTrack = -1;
                menuMusicRetries = 0;
            }
            stopMusic(0);
        }
    }

    public final void showNotify() {
        Thread.yield();
        musicStartDue = true;
        if (screenState != 26)
            screenFrames = -1;
        if (screenState == 30)
            selectedIndex = 0;
        canvasHidden = false;
        drawingPreview = false;
        heldKeys = 0;
    }

    public final void startGame() {
        System.gc();
        // The canvas is made current before its thread starts running.
        Display.getDisplay(GloftRSVE.midlet).setCurrent(this);
        new Thread(this).start();
    }


    public final void run() {
        try {
            while (running) {
                // While canvasHidden is set, the loop only yields. No input is read, no state advances
                // and nothing is repainted.
                if (canvasHidden) {
                    Thread.yield();
                    continue;
                }
                boolean handled = false;
                // loopFrames stays within 0..10000 and wraps back to 0 after 10000.
                if (++loopFrames > 10000) {
                    loopFrames = 0;
                }
                // While keyMuteFrames is positive, all key state is discarded for that many frames.
                if (keyMuteFrames > 0) {
                    heldKeys = 0;
                    keyDownBits = 0;
                    keyUpBits = 0;
                    --keyMuteFrames;
                }

                // Any exception in a frame's update is swallowed. The frame still repaints and
                // keeps its pacing.
                try {
                    // keys pressed and released within the same frame stay held for one more frame
                    int pressedAndReleased = keyDownBits & keyUpBits;
                    // A new press of any key in the 0x6174f mask first drops the held 0x154f bits.
                    // Keys in that group held earlier do not stay set alongside the new press.
                    if ((keyDownBits & 0x6174f) != 0) {
                        heldKeys &= ~0x154f;
                    }

                    // Order matters: presses are added, then releases removed, then taps added
                    // back. For a key pressed and released in one frame, it reads as held this
                    // frame. Its bit stays in keyUpBits, so it is cleared next frame.
                    heldKeys |= keyDownBits;
                    heldKeys &= ~keyUpBits;
                    heldKeys |= pressedAndReleased;
                    keyDownBits = 0;
                    keyUpBits = pressedAndReleased;
                    // The 0x4f mask test is true exactly when bit 0x40 is set, because the other
                    // masked bits add at most 15.
                    if (counters[19] != -1 && aimMode && screenState == 0 && (counters[19] & 0x4f) >= 64) {
                        if (counters[19] >= 66) {
                            if (!aimMode) {
                                heldKeys &= ~0x200;
                            }
                        } else {
                            heldKeys &= ~0x80;
                        }
                        heldKeys &= ~0x10;
                    }

                    switch (screenState) {
                        case -4:
                            changeState((byte) -3);
                            // Case -4 falls through into -3, so the deadline is checked in the
                            // same frame it is set.
                            splashDeadline = System.currentTimeMillis() + 1500L;
                        case -3:
                            try {
                                if (splashDeadline < System.currentTimeMillis()) {
                                    changeState((byte) -2);
                                    mobileLogo = null;
                                }
                            } catch (Exception e) {
                            }

                            // The deadline moves 1 ms later every frame. At about 58 ms per frame,
                            // the 1500 ms splash lasts roughly 26 ms longer.
                            ++splashDeadline;
                            break;
                        case -2:
                            changeState((byte) -1);
                            // Case -2 falls through into -1 in the same way as -4 into -3.
                            splashDeadline = System.currentTimeMillis() + 1500L;
                        case -1:
                            try {
                                if (splashDeadline < System.currentTimeMillis()) {
                                    changeState((byte) 8);
                                    sinaLogo = null;
                                }
                            } catch (Exception e) {
                            }

                            ++splashDeadline;
                            break;
                        case 0:
                            // The 131072 key restarts the level in every mode except 3.
                            if (mode != 3 && takeKeyFlag(131072, true)) {
                                openPauseMenu();
                                break;
                            }
                            // musicStartDue acts as a one-shot request. Level music starts once and the
                            // flag is cleared. Stages 0, 3 and 4 use track 17, 1 and 2 use
                            // track 19, and others start nothing.
                            if (musicStartDue && mode == 4 && activeKeyframes != null) {
                                musicStartDue = false;
                                switch (stageIndex) {
                                    case 0:
                                        playMusic(17);
                                        break;
                                    case 1:
                                    case 2:
                                        playMusic(19);
                                        break;
                                    case 3:
                                    case 4:
                                        playMusic(17);
                                        break;
                                    default:
                                        break;
                                }
                            }

                            updateGame();
                            ++framesThisSecond;
                            // About once per second framesThisSecond resets. While mode is 0 or below,
                            // levelScores[1] grows by one, capped at 999.
                            if (System.currentTimeMillis() - secondStart > 1000L) {
                                framesThisSecond = 0;
                                secondStart = System.currentTimeMillis();
                                if (mode <= 0 && levelScores[1] < 999) {
                                    ++levelScores[1];
                                }
                            }
                            break;
                        case 1:
                            if (finished) {
                                changeState((byte) 27);
                                break;
                            }
                            progressPercent = 0;
                            changeState((byte) 24);
                            break;
                        case 2: {
                            // For the first 10 frames playMusic(15) is called each frame, and any
                            // queued menu sound is cancelled.
                            if (menuMusicRetries < 10) {
                                ++menuMusicRetries;
                                playMusic(15);
                                trackToResume = -1;
                            } else if (musicStartDue) {
                                musicStartDue = false;
                                playMusic(15);
                            }

                            ++screenFrames;
                            if (framesThisSecond % 30 == 0) {
                                System.gc();
                            }

                            trackKeySequences(heldKeys);
                            if (takeKeyFlag(5130, true)) {
                                ++selectedIndex;
                            } else if (takeKeyFlag(325, true)) {
                                --selectedIndex;
                            }

                            // The menu has 7 rows when saving is possible and 6 when it is not.
                            // lastIndex is 6 or 5, and the cursor wraps at both ends.
                            int itemCount = 8;
                            if (!canContinue) {
                                --itemCount;
                            }
                            --itemCount;

                            int lastIndex = itemCount - 1;
                            if (selectedIndex < 0) {
                                selectedIndex = lastIndex;
                            } else if (selectedIndex > lastIndex) {
                                selectedIndex = 0;
                            }

                            if (takeKeyFlag(393728, true)) {
                                // menu commands are numbered from 1025 upwards
                                int command;
                                // Menu rows map to commands depending on canContinue. With canContinue,
                                // rows 0..6 give actions 1,2,4,6,7,8,9. Without it, rows 0..5 give
                                // actions 0,4,6,7,8,9. For example, with canContinue row 3 is
                                // 1030+1+3-3 = 1031, which is action 6. Actions 3 and 5 are never
                                // produced here.
                                if (selectedIndex == 0) {
                                    command = canContinue ? 1026 : 1025;
                                } else if (selectedIndex == 1) {
                                    command = canContinue ? 1027 : 1029;
                                } else if (selectedIndex == 2) {
                                    if (!canContinue) {
                                        command = 1031;
                                    } else {
                                        command = 1029;
                                    }
                                } else {
                                    int base;
                                    if (canContinue) {
                                        base = 1030;
                                    } else {
                                        base = 1031;
                                    }
                                    command = base + 1 + selectedIndex - 3;
                                }

                                int action;
                                switch (action = command - 1025) {
                                    case 0:
                                        stageIndex = 0;
                                        progressPercent = 0;
                                        changeState((byte) 24);
                                        break;
                                    case 1:
                                        stageIndex = continueStage;
                                        progressPercent = 0;
                                        changeState((byte) 24);
                                        break;
                                    case 2:
                                        changeState((byte) 18);
                                        selectedIndex = 0;
                                        break;
                                    case 3:
                                        stageIndex = 10;
                                        progressPercent = 0;
                                        changeState((byte) 24);
                                        break;
                                    case 4:
                                        changeState((byte) 34);
                                        selectedIndex = 0;
                                        break;
                                    case 5:
                                        changeState((byte) 10);
                                        break;
                                    case 6:
                                        changeState((byte) 19);
                                        break;
                                    case 7:
                                        changeState((byte) 20);
                                        selectedIndex = 0;
                                        break;
                                    case 8:
                                        changeState((byte) 21);
                                        break;
                                    case 9:
                                        changeState((byte) 23);
                                        break;
                                    default:
                                        break;
                                }

                                // Actions 0, 1, 3 and 5 stop the current music before the
                                // selection sound plays.
                                if (action < 2 || action == 5 || action == 3) {
                                    stopMusic(0);
                                }

                                playMusic(0);
                            }

                            // Held keys are cleared every frame, so a held key does not repeat in
                            // the menu.
                            heldKeys = 0;
                            break;
                        }
                        case 3:
                            screenState = 1;
                            break;
                        case 5:
                            unloadLevel();
                            loadSharedResources();
                            if (phase == 1) {
                                changeState((byte) 26);
                                break;
                            }
                            changeState((byte) 2);
                            playMusic(15);
                            selectedIndex = 0;
                            break;
                        case 6:
                            musicStartDue = false;
                            if (activeKeyframes != null) {
                                // Keyframes are replayed one index per call until applyKeyframes
                                // sets keyframesDone. This loop ends only through that flag.
                                while (!keyframesDone) {
                                    applyKeyframes(activeKeyframes, keyframeTime++);
                                }

                                if (keyframesDone) {
                                    updateGame();
                                    updateObjectives();
                                }
                            }

                            restoreGameState();
                            updateGame();
                            break;
                        case 7:
                            unloadLevel();
                            running = false;
                            break;
                        case 8:
                            // Loading runs one step per frame. Step -1 starts the glyph animation,
                            // step 43 releases it and loads resources, and step 44 moves to state
                            // 15. Steps 0..42 give 43 frames, about 2.5 s.
                            if (introPhase == -1) {
                                // The absolute path "/g" is looked up from the root of the
                                // application's resources.
                                DataInputStream stream = new DataInputStream("/g".getClass().getResourceAsStream("/g"));
                                loadingGlyphs = new GlyphSet();
                                loadingGlyphs.read(stream);
                                loadingGlyphs.joinPool(0);
                                GlyphSet.setPoolCapacity(0, 90);
                                stream.close();
                            } else if (introPhase == 43) {
                                loadingGlyphs = null;
                                GlyphSet.flushPool(0);
                                loadTemplates();
                                loadSharedResources();
                            } else if (introPhase > 43) {
                                changeState((byte) 15);
                            }

                            ++introPhase;
                            break;
                        case 9:
                            advanceScene(nextScene, nextSceneX, nextSceneY);
                            break;
                        case 15:
                            // helpPage is bumped once screenFrames exceeds 60, and the state then
                            // leaves for 16 while helpPage is positive.
                            if (screenFrames > 60) {
                                ++helpPage;
                                screenFrames = 0;
                                if (helpPage > 0) {
                                    changeState((byte) 16);
                                }
                            }

                            ++screenFrames;
                            break;
                        case 16:
                            // Accepting with 393728 sets soundEnabled and plays a sound. Backing
                            // out with 65536 clears it. Either way the next state is 17.
                            if (takeKeyFlag(393728, true)) {
                                soundEnabled = true;
                                playMusic(0);
                                handled = true;
                            } else if (takeKeyFlag(65536, true)) {
                                soundEnabled = false;
                                handled = true;
                            }

                            if (handled) {
                                changeState((byte) 17);
                            }
                            break;
                        case 17: {
                            if (menuMusicRetries < 10) {
                                ++menuMusicRetries;
                                playMusic(15);
                                trackToResume = -1;
                            } else if (musicStartDue) {
                                musicStartDue = false;
                                playMusic(15);
                            }

                            boolean anyKey;
                            if (heldKeys != 0) {
                                heldKeys = 0;
                                anyKey = true;
                            } else {
                                anyKey = false;
                            }

                            // Any held key leaves this screen for the main menu.
                            if (anyKey) {
                                changeState((byte) 2);
                                selectedIndex = 0;
                                break;
                            }
                            ++screenFrames;
                            break;
                        }
                        case 18:
                            if (takeKeyFlag(5130, true)) {
                                // Level choice wraps within 0..lastUnlockedStage, and the chosen index
                                // becomes stageIndex.
                                if (++selectedIndex > lastUnlockedStage) {
                                    selectedIndex = 0;
                                }
                                break;
                            }
                            if (takeKeyFlag(325, true)) {
                                if (--selectedIndex < 0) {
                                    selectedIndex = lastUnlockedStage;
                                }
                                break;
                            }
                            if (takeKeyFlag(393728, true)) {
                                stageIndex = (byte) selectedIndex;
                                progressPercent = 0;
                                changeState((byte) 24);
                                stopMusic(0);
                                playMusic(0);
                                break;
                            }
                            if (takeKeyFlag(65536, true)) {
                                selectedIndex = lastSelection;
                                changeState((byte) 2);
                            }
                            break;
                        case 19:
                        case 21:
                            if (takeKeyFlag(65536, true)) {
                                // previousScreen holds the state to return to. When it is 27, the
                                // menu music is restarted on the way back.
                                if (previousScreen == 27) {
                                    playMusic(15);
                                }
                                changeState((byte) 2);
                            }
                            break;
                        case 20:
                            // There is no break after backing out. A 1032 or 260 key in the same
                            // frame still moves selectedIndex from the restored selection.
                            if (takeKeyFlag(65536, true)) {
                                selectedIndex = lastSelection;
                                changeState(previousScreen);
                            }
                            if (takeKeyFlag(1032, true)) {
                                if (++selectedIndex > 4) {
                                    selectedIndex = 0;
                                }
                                break;
                            }
                            if (takeKeyFlag(260, true) && --selectedIndex < 0) {
                                selectedIndex = 4;
                            }
                            break;
                        case 22:
                            if (takeKeyFlag(393728, true)) {
                                // Accepting wipes every record, resets lastUnlockedStage and difficulty,
                                // and saves. The cursor then returns to row 1 of state 34.
                                lastUnlockedStage = 0;

                                for (int i = 0; i < highScores.length; ++i) {
                                    highScores[i] = 0;
                                }

                                difficulty = 4;
                                saveRecords();
                                updateUnlocks();
                                changeState((byte) 34);
                                lastSelection = 1;
                                playMusic(0);
                                break;
                            }
                            if (takeKeyFlag(65536, true)) {
                                changeState((byte) 34);
                                lastSelection = lastSavedSelection;
                            }
                            break;
                        case 23:
                            if (takeKeyFlag(393728, true)) {
                                changeState((byte) 7);
                                playMusic(0);
                                break;
                            }
                            if (takeKeyFlag(65536, true)) {
                                changeState(previousScreen);
                                screenFrames = 0;
                            }
                            break;
                        case 24:
                            // unloadLevel runs only on the first frame of loading. advanceLoadStage
                            // runs every frame, and the state moves on only when progressPercent equals
                            // exactly 100. A value that steps past 100 never finishes loading.
                            if (progressPercent == 0) {
                                unloadLevel();
                            }

                            advanceLoadStage(stageIndex);
                            if (progressPercent == 100) {
                                progressPercent = 0;
                                updateGame();
                                clipDirty = true;
                                eventPending = false;

                                // Only the first two alert timers are cleared, so alertTimers must
                                // have at least two entries.
                                for (int i = 0; i < 2; ++i) {
                                    alertTimers[i] = 0;
                                }

                                changeState((byte) 25);
                            }
                            break;
                        case 25:
                            if (musicStartDue) {
                                musicStartDue = false;
                                playMusic(16);
                            }

                            if (takeKeyFlag(393728, true)) {
                                drawingPreview = false;
                                previewImage = null;
                                previewGraphics = null;
                                // In phase 3, key bits 0x40200 are injected and the game steps
                                // three frames before play begins.
                                if (phase == 3) {
                                    heldKeys |= 0x40200;
                                    updateGame();
                                    updateGame();
                                    updateGame();
                                    stopMusic(0);
                                }

                                clipDirty = true;
                                counters[7] = 1;
                                counters[8] = 1;
                                // tooltipsAllowed is false only for stageIndex 0.
                                if (stageIndex == 0) {
                                    tooltipsAllowed = false;
                                } else {
                                    tooltipsAllowed = true;
                                }

                                changeState((byte) 0);
                            }

                            ++screenFrames;
                            break;
                        case 26:
                            if (takeKeyFlag(393728, true)) {
                                // screenFrames/5 + 1 < 6 holds while screenFrames is below 25. A press
                                // in the first 25 frames jumps screenFrames to 100, and a later press
                                // moves on to state 3.
                                if (screenFrames / 5 + 1 < 6) {
                                    screenFrames = 100;
                                } else {
                                    changeState((byte) 3);
                                    playMusic(0);
                                }
                            } else if (takeKeyFlag(65536, true)) {
                                changeState((byte) 31);
                            }

                            ++screenFrames;
                            break;
                        case 27:
                            if (takeKeyFlag(393728, true)) {
                                changeState((byte) 21);
                                playMusic(0);
                            }
                            break;
                        case 28:
                            if (takeKeyFlag(393728, true)) {
                                drawingPreview = false;
                                previewImage = null;
                                previewGraphics = null;
                                changeState((byte) 5);
                            }

                            ++screenFrames;
                            break;
                        case 29:
                            if (takeKeyFlag(393728, true)) {
                                drawingPreview = false;
                                previewImage = null;
                                previewGraphics = null;
                                changeState((byte) 33);
                            }

                            ++screenFrames;
                            break;
                        case 30:
                            if (takeKeyFlag(5130, true)) {
                                // The pause menu has six rows, 0..5, wrapping at both ends.
                                if (++selectedIndex >= 6) {
                                    selectedIndex = 0;
                                }
                                break;
                            }
                            if (takeKeyFlag(325, true)) {
                                if (--selectedIndex < 0) {
                                    selectedIndex = 5;
                                }
                                break;
                            }
                            if (takeKeyFlag(393728, true)) {
                                switch (selectedIndex) {
                                    case 0:
                                        hudRedrawDue = true;
                                        changeState((byte) 0);
                                        break;
                                    case 1:
                                        changeState((byte) 32);
                                        break;
                                    case 2:
                                        changeState((byte) 31);
                                        break;
                                    case 3:
                                        changeState((byte) 20);
                                        selectedIndex = 0;
                                        break;
                                    case 4:
                                        soundEnabled = !soundEnabled;
                                        break;
                                    case 5:
                                        changeState((byte) 23);
                                        break;
                                    default:
                                        break;
                                }

                                playMusic(0);
                            }
                            break;
                        case 31:
                        case 32:
                            if (takeKeyFlag(393728, true)) {
                                // State 31 reloads from phase 0 through state 5, and state 32 goes
                                // to state 6.
                                if (31 == screenState) {
                                    phase = 0;
                                    changeState((byte) 5);
                                    break;
                                }
                                if (screenState == 32) {
                                    changeState((byte) 6);
                                    playMusic(0);
                                }
                                break;
                            }
                            if (takeKeyFlag(65536, true)) {
                                changeState(previousScreen);
                            }
                            break;
                        case 33:
                            if (takeKeyFlag(393728, true)) {
                                changeState((byte) 6);
                                stopMusic(0);
                                playMusic(0);
                                break;
                            }
                            if (takeKeyFlag(65536, true)) {
                                changeState((byte) 5);
                            }
                            break;
                        case 34:
                            if (takeKeyFlag(325, true)) {
                                if (--selectedIndex < 0) {
                                    selectedIndex = 2;
                                }
                                break;
                            }
                            if (takeKeyFlag(5130, true)) {
                                if (++selectedIndex > 2) {
                                    selectedIndex = 0;
                                }
                                break;
                            }
                            if (takeKeyFlag(393728, true)) {
                                if (selectedIndex == 0) {
                                    soundEnabled = !soundEnabled;
                                    stopMusic(0);
                                    playMusic(0);
                                    break;
                                }
                                if (selectedIndex == 1) {
                                    if (difficultyOptions == 0) {
                                        difficulty = 4;
                                        break;
                                    }
                                    if (difficultyOptions == 1) {
                                        // XOR with 0xc swaps 4 and 8, since 4^12 = 8 and 8^12 = 4.
                                        difficulty ^= 0xc;
                                        break;
                                    }
                                    // For other difficultyOptions values, difficulty cycles 4 -> 2 -> 8 ->
                                    // 4. Any other value is left unchanged.
                                    switch (difficulty) {
                                        case 2:
                                            difficulty = 8;
                                            break;
                                        case 4:
                                            difficulty = 2;
                                            break;
                                        case 8:
                                            difficulty = 4;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                // lastSelection is kept so backing out of state 22 restores the
                                // cursor.
                                lastSavedSelection = lastSelection;
                                changeState((byte) 22);
                                playMusic(0);
                                break;
                            }
                            if (takeKeyFlag(65536, true)) {
                                selectedIndex = lastSelection;
                                changeState((byte) 2);
                            }
                            break;
                        default:
                            break;
                    }

                    // A pending sound is played once after the state update, and -1 means none is
                    // pending.
                    if (trackToResume >= 0) {
                        playMusic(trackToResume);
                        trackToResume = -1;
                    }
                } catch (Exception e) {
                }

                // serviceRepaints blocks until the paint finishes, so pacing measures a completed
                // frame.
                repaint();
                serviceRepaints();
                // frame pacing: about 58 ms per frame
                long elapsed;
                // The sleep is skipped when elapsed is negative, so a clock that moves backwards
                // never makes the loop sleep longer than 58 ms. For example, 20 ms of update and
                // paint gives a 38 ms sleep.
                if ((elapsed = System.currentTimeMillis() - lastFrameTime) < 58L && elapsed >= 0L) {
                    Thread.sleep(58L - elapsed);
                }

                // The timestamp is taken after the sleep. The next frame's budget therefore covers
                // both its update and its paint.
                lastFrameTime = System.currentTimeMillis();
            }

            // Records are saved only when the loop ends normally, which happens after state 7
            // clears running.
            saveRecords();
            GloftRSVE.instance.destroyApp(true);
            return;
        } catch (Exception e) {
            return;
        }
    }


    // Picks the direction a sprite should step in to reach the given point; -1 if it cannot move.
    public static final int chooseDirection(Sprite sprite, int targetX, int targetY, byte[] regions) {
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
        if (cellFlags(targetX, targetY, true, 23) > 4) {
            return -1;
        }
        // 127 is the "no route" value of the routeDistances table; if it is still 127
        // after both region pairs are checked, no region of the sprite leads to either target
        // region.
        short bestDistance = 127;
        short bestLink = -1;
        byte startRegion = -1;
        byte goalRegion = -1;
        byte[] spriteRegions = new byte[2];
        spriteRegions[0] = sprite.mainRegion;
        spriteRegions[1] = sprite.overlapRegion;
        for (int k = 0; k < spriteRegions.length; k++) {
            if (spriteRegions[k] >= 0) {
                short distance;
                // routeDistances holds the distance between two regions and routeLinks the
                // first link to take; the nearer of the two goal regions wins.
                if (firstRegion >= 0 && (distance = routeDistances[spriteRegions[k]][firstRegion]) < bestDistance) {
                    bestDistance = distance;
                    bestLink = routeLinks[spriteRegions[k]][firstRegion];
                    startRegion = spriteRegions[k];
                    goalRegion = firstRegion;
                }
                short otherDistance;
                if (secondRegion >= 0 && (otherDistance = routeDistances[spriteRegions[k]][secondRegion]) < bestDistance) {
                    bestDistance = otherDistance;
                    bestLink = routeLinks[spriteRegions[k]][secondRegion];
                    startRegion = spriteRegions[k];
                    goalRegion = secondRegion;
                }
            }
        }
        if (bestDistance == 127) {
            return -1;
        }
        short startX = sprite.posX;
        short startY = sprite.posY;
        // A distance of 0 means the sprite already shares a region with the target, so it heads
        // for the point itself; otherwise it heads for the first link on the route.
        if (bestDistance > 0) {
            targetX = linkX[bestLink];
            targetY = linkY[bestLink];
        }
        deltaX = targetX - startX;
        deltaY = targetY - startY;
        moveDirection = getDirection(8, deltaX, deltaY);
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
            if (cellFlags(col, row, false, 23) > 4) {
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
            link = routeLinks[region][goalRegion];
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
                    targetCol = (short) (linkX[linkIndex] >> tileShift);
                    targetRow = (short) (linkY[linkIndex] >> tileShift);
                    if (cellFlags(targetCol, targetRow, false, 23) <= 4) {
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
                    byte firstLink = routeLinks[startRegion][searchTree[depth][slot]];
                    deltaX = linkX[firstLink] - startX;
                    deltaY = linkY[firstLink] - startY;
                    moveDirection = getDirection(8, deltaX, deltaY);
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
        // A moving sprite keeps its current heading until headingTicks reaches 5; for kind 2 the
        // memberAhead's heading and ticks are used. Flag 0x2000000 skips this hold once and is then
        // cleared.
        if (sprite.type == 2 ? !((Squad) sprite).memberAhead.halted : !sprite.halted) {
            if ((sprite.flags & 0x2000000) == 0) {
                if (sprite.type == 2) {
                    if (((Sprite) ((Squad) sprite).memberAhead).headingTicks < 5) {
                        return ((Sprite) ((Squad) sprite).memberAhead).facing;
                    }
                } else if ((sprite.type == 0 || sprite.type == 1) && sprite.headingTicks < 5) {
                    return sprite.facing;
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
        if (sprite.type == 2) {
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
                int cell = (markRow - layerOffsetY[currentLayer]) * layerWidths[currentLayer] + markCol - layerOffsetX[currentLayer];
                tileData[currentLayer][cell] |= 0xffffff80;
                return -1;
            }
            int dir = moveDirection + turnOrder[step] & 7;
            targetCol = (short) (startCol + Sprite.dirDx[dir]);
            targetRow = (short) (startRow + Sprite.dirDy[dir]);
            if (step == 0) {
                byte collision;
                firstBlocked = (collision = cellFlags(targetCol, targetRow, false, collisionMask)) > 4 ? 1 : 0;
                if ((sprite.type == 0 || sprite.type == 1) && 0 != (collision & 8)) {
                    hitMarker = 1;
                    markCol = targetCol;
                    markRow = targetRow;
                }
            }
            // The direction the sprite recorded as blocked is never chosen.
            if (sprite.reverseDir == -1 || sprite.reverseDir != dir) {
                if (step == 0) {
                    if ((moveDirection & 1) == 0 && firstBlocked == 0) {
                        return moveDirection;
                    }
                } else {
                    byte collision;
                    if ((collision = cellFlags(targetCol, targetRow, false, collisionMask)) <= 4) {
                        // From the fourth candidate on, any free cell is taken at once.
                        if (step >= 3) {
                            return (byte) dir;
                        }
                        if (firstBlocked == 0) {
                            if (moveDirection == sprite.reverseDir) {
                                return dir;
                            }
                            return moveDirection;
                        }
                        // For an odd direction the neighbouring cell of a later turn must also be
                        // free before it is accepted.
                        short nextCol = (short) (startCol + Sprite.dirDx[moveDirection + turnOrder[step + (diagonal != 0 ? 1 : 2)] & 7]);
                        short nextRow = (short) (startRow + Sprite.dirDy[moveDirection + turnOrder[step + (diagonal != 0 ? 1 : 2)] & 7]);
                        if ((dir & 1) == 0 || cellFlags(nextCol, nextRow, false, collisionMask) <= 4) {
                            return (byte) dir;
                        }
                    } else if ((sprite.type == 0 || sprite.type == 1) && 0 != (collision & 8)) {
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
        int rowStart = (row - layerOffsetY[currentLayer]) * layerWidths[currentLayer] + firstColumn - layerOffsetX[currentLayer];
        if (clear) {
            // Inverting the mask lets the AND below remove exactly the mask bits.
            mask ^= 0xffffffff;
        }
        for (; row <= lastRow; row++) {
            int cell = rowStart;
            for (int column = firstColumn; column <= lastColumn; column++) {
                if (column >= minCol && column < maxCol && row >= minRow && row < maxRow) {
                    if (clear) {
                        tileData[currentLayer][cell] &= mask;
                    } else {
                        tileData[currentLayer][cell] |= mask;
                    }
                }
                cell++;
            }
            // rowStart advances by one full layer row; off-map cells are left alone.
            rowStart += layerWidths[currentLayer];
        }
    }

    // Collision bits of a cell under the mask; cells outside the map count as solid (7).
    public static final byte cellFlags(int column, int row, boolean inPixels, int mask) {
        if (inPixels) {
            column >>= tileShift;
            row >>= tileShift;
        }
        if (column >= minCol && column < maxCol && row >= minRow && row < maxRow) {
            int cell = (row - layerOffsetY[currentLayer]) * layerWidths[currentLayer] + column - layerOffsetX[currentLayer];
            return (byte) (tileData[currentLayer][cell] & mask);
        }
        return 7;
    }

    // Finds up to two regions that contain the point, starting from the previously known ones.
    public static final byte[] findRegionsAt(int x, int y, byte[] regions) {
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
            if (!containsPoint(regionBounds[secondRegion], x, y)) {
                regionPair[1] = -1;
            } else if (!containsPoint(regionBounds[firstRegion], x, y)) {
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
                    if (containsPoint(regionBounds[neighbor], x, y)) {
                        if (containsPoint(regionBounds[firstRegion], x, y)) {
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
            for (byte region = 0; region < regionBounds.length; region++) {
                if (containsPoint(regionBounds[region], x, y)) {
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
        bufferWidth = Viewport.viewWidth + tileSize & -tileSize;
        bufferHeight = Viewport.viewHeight + 2 * tileSize & -tileSize;
        System.gc();
        // Sprite.checkpointData holds 18 keys per actor.
        Sprite.checkpointData = new short[18 * actors.length];
        tileBufferGraphics = (tileBuffer = Image.createImage(bufferWidth, bufferHeight)).getGraphics();
        counters2[0] = counters2[1] = 8;
        cameraX = cameraY = 0;
        setMode((byte) 0, 0);
        objectiveDelay = -1;
        for (int scoreIndex = 1; scoreIndex <= 6; scoreIndex++)
            levelScores[scoreIndex] = 0;
        // This is a ceiling division. With mapColumns 40, tileSize 16 and cellWidth 64, it gives
        // (640 - 1) / 64 + 1 = 10 columns.
        short gridColumns = (short) ((mapColumns * tileSize - 1) / Viewport.cellWidth + 1);
        short gridRows = (short) ((mapRows * tileSize - 1) / Viewport.cellHeight + 1);
        colStarts = new short[gridColumns];
        rowStarts = new short[gridRows];
        spriteGrid = new Sprite[gridRows][gridColumns];
        for (int column = 0; column < colStarts.length; column++)
            colStarts[column] = (short) (column * Viewport.cellWidth);
        for (int row = 0; row < rowStarts.length; row++)
            rowStarts[row] = (short) (row * Viewport.cellHeight);
        drawSlots = new Sprite[150];
        nextDrawSlot = new short[150];
        for (int index = 0; index < actors.length; index++) {
            if (actors[index] != null) {
                try {
                    actors[index].activate(false);
                } catch (Exception exception) {
                }
                if (actors[index].type == 20 && Squad.flagTemplate == null) Squad.flagTemplate = actors[index];
            }
        }
        for (int index = 0; index < objectiveQueue.size(); index++) {
            Sprite entity;
            short precedingIndex;
            // stats[8] is the index of the preceding actor in the chain; a negative index marks
            // the chain's first entity. The queue must contain one, because firstObjective is
            // dereferenced right after.
            if ((precedingIndex = (entity = (Sprite) objectiveQueue.elementAt(index)).stats[8]) >= 0) {
                actors[precedingIndex].prevObjective = entity;
                entity.nextObjective = actors[precedingIndex];
            } else firstObjective = entity;
        }
        objectiveQueue.removeAllElements();
        objectiveQueue.trimToSize();
        // Both firstObjective and currentObjective end up as the last entity of the chain.
        while (firstObjective.prevObjective != null)
            firstObjective = firstObjective.prevObjective;
        currentObjective = firstObjective;
        phase = 3;
        if (firstObjective != null) resetRange(firstObjective.stats[11], 3);
        // deltaX serves as a scratch value here; counters[13] gets stats[14] clamped at 0.
        if ((deltaX = firstObjective.stats[14]) > 0) counters[13] = deltaX;
        else counters[13] = 0;
        counters[18] = 0;
        int regionCount = regionBounds.length;
        routeLinks = new byte[regionCount][regionCount];
        routeDistances = new byte[regionCount][regionCount];
        bfsQueue = new byte[regionCount];
        visited = new boolean[regionCount];
        searchStarts = new byte[regionCount];
        startQueued = new boolean[regionCount];
        nodeCount = regionCount;
        nodeCursor = 0;
        // Every region starts as its own searchStarts entry and marked in startQueued.
        for (byte region = 0; region < regionCount; region++) {
            searchStarts[region] = region;
            startQueued[region] = true;
        }
        waypointCount = 0;
        hasSavedState = false;
        placeHead(Squad.head.posX, Squad.head.posY);
        Squad.ammoCounts[0] = firstObjective.stats[2];
        Squad.ammoCounts[1] = firstObjective.stats[4];
        drawHud(2, 0, Squad.ammoCounts[0]);
        drawHud(2, 1, Squad.ammoCounts[1]);
        if (firstObjective.stats[6] >= 0) actors[firstObjective.stats[6]].handleMessage(1, 0, 0);
        if (firstObjective.stats[9] > 0) timeLimit = firstObjective.stats[9];
        levelScores[7] = currentObjective.stats[7];
        levelScores[8] = currentObjective.stats[11];
        levelScores[9] = currentObjective.stats[12];
        // Mode 6 is kept across levels; any other mode comes from the hero's stats.
        if (Squad.mode != 6) Squad.mode = (byte) Squad.head.stats[8];
        indicatorSprite = Squad.cursor.spawn(Squad.head.posX, Squad.head.posY, 0, 18);
    }

    public static final void placeHead(short x, short y) {
        Squad.head.posX = x;
        Squad.head.posY = y;
        // The cursor sits ahead of the hero in its facing direction, 16 pixels per dirDx step and
        // 48 per dirDy step. With the hero at (100, 200), dirDx 1 and dirDy 0, the cursor is at
        // (116, 200).
        Squad.cursor.posX = (short) (Squad.head.posX + 16 * Sprite.dirDx[((Sprite) Squad.head).facing]);
        Squad.cursor.posY = (short) (Squad.head.posY + 48 * Sprite.dirDy[((Sprite) Squad.head).facing]);
        cameraX = (short) (Squad.cursor.posX - Viewport.centerX);
        // The camera follows the cursor and its vertical position is capped at maxScrollY; no lower
        // bound is applied.
        if ((cameraY = (short) (Squad.cursor.posY - Viewport.centerY)) > maxScrollY) cameraY = maxScrollY;
        Squad.head.update();
    }


   /**
    * Drops every reference a level holds. The collector runs only after all of them are cleared,
    * so the images can be reclaimed.
    */
   private static void unloadLevel() {
      resetLevelState();
      Squad.retreating = false;
      aimMode = false;
      counters[15] = 0;
      counters[22] = -1;
      counters[11] = 0;
      counters[9] = 0;
      currentLayer = -1;
      Squad.selectedGroup = null;
      Squad.groupActive = false;
      Squad.selectedSlot = -1;
      Squad.selectedIndex = -1;
      suspended = false;
      Viewport.viewTop = 14;
      Viewport.originX = 0;
      Viewport.viewWidth = 240;
      // The view is the screen minus the header and bottom rows: 320 - 14 - 21 - 1 = 284 high,
      // centred at 120, 142.
      Viewport.viewHeight = 320 - Viewport.viewTop - 21 - 1;
      Viewport.centerX = Viewport.viewWidth >> 1;
      Viewport.centerY = Viewport.viewHeight >> 1;
      actors = null;
      unitScripts = null;
      tileData = null;
      regionBounds = null;
      linkCounts = null;
      regionLinks = null;
      linkX = null;
      linkY = null;
      linkFrom = null;
      linkTo = null;
      objectiveQueue.removeAllElements();
      objectiveQueue.trimToSize();
      currentObjective = null;
      firstObjective = null;
      colStarts = null;
      rowStarts = null;
      spriteGrid = null;
      drawSlots = null;
      nextDrawSlot = null;
      routeLinks = null;
      routeDistances = null;
      searchStarts = null;
      startQueued = null;
      visited = null;
      bfsQueue = null;
      frameCounter = 0;
      Sprite.spriteCount = 0;
      Sprite.freeListHead = 0;
      Sprite.freeCount = 0;
      Squad.hoverTarget = null;
      Squad.useTarget = null;
      Squad.cursor = null;
      Minion.postSlot[2] = -1;
      Minion.leaderSlot[2] = -1;
      Minion.recentCountA = 0;
      Minion.recentCountB = 0;

      // Both history lists hold ten entries.
      for(int slot = 0; slot < 10; ++slot) {
         Minion.recentUnitsA[slot] = null;
         Minion.recentUnitsB[slot] = null;
      }

      Squad.cursor = null;
      Squad.marker = null;
      effectSprite = null;
      cursorEntity = null;
      doorSprite = null;
      statusIconSprite = null;
      aimArea = null;
      secondAimArea = null;
      iconSprite = null;
      blastObjects = null;
      Sprite.poolImage = null;
      Sprite.poolData = null;
      Sprite.poolLayer = null;
      Sprite.poolFrames = null;
      tileBuffer = null;
      tileBufferGraphics = null;
      tileLayers = null;
      tileFlips = null;
      backgroundLayers[0] = null;
      backgroundLayers[1] = null;
      GlyphSet.flushPool(1);
      if(images != null) {
         for(int index = 0; index < images.length; ++index) {
            images[index] = null;
         }

         images = null;
      }

      previewImage = null;
      previewGraphics = null;
      if(animBanks != null) {
         for(int index = 0; index < animBanks.length; ++index) {
            if(animBanks[index] != null) {
               animBanks[index] = null;
            }
         }

         animBanks = null;
         // The four flushPool(0) calls run only when animBanks was loaded.
         GlyphSet.flushPool(0);
         GlyphSet.flushPool(0);
         GlyphSet.flushPool(0);
         GlyphSet.flushPool(0);
      }

      hudImage = null;
      hudGraphics = null;
      clockImage = null;
      clockGraphics = null;
      System.gc();
   }

   private static void updateObjectives() {
      if(mode != 5) {
         // An empty chain ends the level as lost. Nothing here runs in mode 5.
         if(Squad.chainLength <= 0) {
            endLevel(Squad.head, -1);
         } else if(phase == 3) {
            phase = 0;
            objectiveCheckDue = true;
         } else {
            if(phase == 2) {
               // Entities with a negative stats[6] are skipped. A later entity must have a
               // non-negative one, since the skip loop stops only there.
               if((currentObjective = currentObjective.nextObjective) != null) {
                  while(currentObjective.stats[6] < 0) {
                     currentObjective = currentObjective.nextObjective;
                  }

                  if(currentObjective != firstObjective) {
                     counters[18] = firstObjective.stats[3];
                  }

                  // The new objective is walked on the next frame: that counts it for the HUD
                  // counter, and one already met moves on at once.
                  objectiveCheckDue = true;

                  counters[4] = 0;
                  currentObjective.sendMessage(4, currentObjective.unitId);
                  // objectiveDelay still holds the previous objective's stats[10] here and is replaced
                  // below.
                  if(objectiveDelay != 0) {
                     Sprite unit;
                     // find the next entity in the chain that carries a delay
                     for(unit = currentObjective; unit != null && unit.stats[10] == 0; unit = unit.nextObjective) {
                     }

                     if(unit != null) {
                        tooltipsAllowed = true;
                        counters[5] = unit.stats[7];
                        short delay = unit.stats[10];
                        if(currentObjective != firstObjective && counters[5] != -1) {
                           // A negative delay means 20 frames.
                           setMode((byte)3, delay < 0?20:delay);
                        }

                        barValue = 0;
                     }
                  }

                  objectiveDelay = currentObjective.stats[10];
                  phase = 0;
                  if(firstObjective.stats[9] < 0) {
                     timeLimit = currentObjective.stats[9];
                  } else if(currentObjective.prevObjective != firstObjective) {
                     timeLimit += currentObjective.prevObjective.stats[9];
                     counters[24] = 40;
                  }

                  countdownShown = timeLimit >= 0;
                  showAlert(92, (byte)0, 0);
                  saveGameState(currentObjective.prevObjective.stats[6]);
               }
            } else if(objectiveCheckDue) {
               // phase is set to 2 first and dropped back to 0 by any linked actor whose kind is
               // not 1, so the objective moves on only when all of them are done. The HUD counter
               // shows how many of them are done and how many are left.
               objectiveCheckDue = false;
               phase = 2;
               Sprite.doneCount = Sprite.totalCount = 0;

               // walk the linked actors; any actor that is not done keeps the phase from advancing
               for(int slot = currentObjective.stats[6]; slot >= 0 && actors[slot] != null; slot = actors[slot].stats[6]) {
                  int kind;
                  // A kind of -1 ends the level as lost.
                  if((kind = actors[slot].status) == -1) {
                     endLevel(actors[slot], -1);
                     break;
                  }

                  if(kind != 1) {
                     phase = 0;
                  } else {
                     ++Sprite.doneCount;
                  }

                  ++Sprite.totalCount;

                  if(actors[slot].stats.length < 6 || actors[slot].stats[6] >= actors.length) {
                     break;
                  }
               }

               if(phase == 2) {
                  if(currentObjective != firstObjective) {
                     currentObjective.sendMessage(1, currentObjective.unitId);
                     currentObjective.sendMessage(2, currentObjective.unitId);
                     currentObjective.sendMessage(3, currentObjective.unitId);
                     currentObjective.sendMessage(5, currentObjective.unitId);
                  }

                  // After the last objective the level is won. endLevel sets phase to 1, so the
                  // phase-2 branch never steps past it.
                  if(currentObjective.nextObjective == null) {
                     if(suspended) {
                        endLevel((Sprite)null, 1);
                     } else {
                        endLevel(Squad.head, 1);
                     }
                  }
               }
            }
         }
      }

   }

   /**
    * A result of 1 ends the level as won and -1 as lost. Any other value only resets the shared
    * state. counters[15] becomes 1 on a win and 2 otherwise.
    */
   public static final void endLevel(Sprite entity, int result) {
      if(entity != null) {
         waypointCount = 0;
         waypointIndex = 0;
         // glideTo reads phase before it is overwritten below, and acts only when no entity is
         // followed.
         glideTo(entity.posX, entity.posY, 4);
      }

      Squad.useTarget = null;
      Squad.updateEnabled = false;
      counters[15] = result == 1?1:2;
      phase = result;
      finished = false;
      stopMusic(0);
      if(result == 1) {
         updateRating();
         // The best levelScores[6] is kept per stageIndex.
         if(highScores[stageIndex] < levelScores[6]) {
            highScores[stageIndex] = levelScores[6];
         }

         // dialogState is chosen from lastUnlockedStage before it is raised: 0 gives 0, 1 to 3 give 1,
         // and higher values leave it unchanged.
         if(lastUnlockedStage < 1) {
            dialogState = 0;
         } else if(lastUnlockedStage < 4) {
            dialogState = 1;
         }

         // Unlocks the next level, capped at the last level index. With stageIndex 2 and 5
         // levels, both values become 3.
         lastUnlockedStage = (byte)Math.max(lastUnlockedStage, Math.min(stageIndex + 1, stageCount - 1));
         continueStage = (byte)Math.min(stageIndex + 1, stageCount - 1);
         saveRecords();
         updateUnlocks();
         playMusic(14);
         setMode((byte)5, 20);
      } else if(result == -1) {
         playMusic(13);
         setMode((byte)5, 50);
      }

      counters[6] = 0;
      counters[10] = 0;
      counters[2] = 0;
   }

   /**
    * Reads resource /c: a count and that many level ids, then a count of items, each prefixed by
    * its length. Any failure is swallowed, leaving whatever was read so far.
    */
   private static void loadTemplates() {
      try {
         DataInputStream stream;
         // level id table, then a list of short arrays
         levelIds = new short[stageCount = readValue(stream = new DataInputStream("/c".getClass().getResourceAsStream("/c")), 1)];

         for(int index = 0; index < stageCount; ++index) {
            levelIds[index] = (short)readValue(stream, 1);
         }

         int itemCount;
         templates = new short[itemCount = readValue(stream, 3)][];

         for(int item = 0; item < itemCount; ++item) {
            // Garbage is collected before each item array is allocated.
            System.gc();
            int length = readValue(stream, 3);
            templates[item] = new short[length];

            for(int index = 0; index < length; ++index) {
               templates[item][index] = (short)readValue(stream, 1);
            }
         }

         stream.close();
      } catch (Exception e) {
         ;
      }
   }

   private static void openPauseMenu() {
      if(currentObjective != null && currentObjective != firstObjective) {
         counters[7] = currentObjective.stats[7];
      } else {
         counters[7] = 77;
      }

      counters[6] = 0;
      selectedIndex = 0;
      stopMusic(0);
      changeState((byte)30);
   }

   public static final void updateCamera() {
      if(followedSprite != null) {
         // Following an entity keeps it centred. Clamping to the map is skipped while drawingPreview is set.
         cameraX = (short)(followedSprite.posX - Viewport.centerX);
         cameraY = (short)(followedSprite.posY - Viewport.centerY);
         if(!drawingPreview) {
            if(cameraX < 0) {
               cameraX = 0;
            } else if(cameraX > maxScrollX) {
               cameraX = maxScrollX;
            }

            if(cameraY < 0) {
               cameraY = 0;
            } else if(cameraY > maxScrollY) {
               cameraY = maxScrollY;
            }
         }

         // Squad.cursor must be set whenever followedSprite is. It is kept inside the visible area.
         Squad.cursor.posX = (short)Math.max(cameraX, Squad.cursor.posX);
         Squad.cursor.posX = (short)Math.min(Squad.cursor.posX, cameraX + Viewport.viewWidth);
         Squad.cursor.posY = (short)Math.max(cameraY, Squad.cursor.posY);
         Squad.cursor.posY = (short)Math.min(Squad.cursor.posY, cameraY + Viewport.viewHeight);
      } else if(waypointIndex < waypointCount) {
         // Either key skips to the last entry, the starting centre. The delta is then zero, so the
         // path ends in this same call.
         if(takeKeyFlag(131072, true) || takeKeyFlag(262656, true)) {
            waypointIndex = waypointCount - 1;
            cameraX = (short)(waypointX[waypointIndex] - Viewport.centerX);
            cameraY = (short)(waypointY[waypointIndex] - Viewport.centerY);
            waypointDwell = -1;
            clipDirty = true;
         }

         if(counters[5] == 0) {
            counters[16] = waypointDir[waypointIndex];
         }

         deltaX = waypointX[waypointIndex] - Viewport.centerX - cameraX;
         deltaY = waypointY[waypointIndex] - Viewport.centerY - cameraY;
         absDx = Math.abs(deltaX);
         absDy = Math.abs(deltaY);

         // Each frame covers half the remaining distance. A distance of 1 is kept whole so the
         // view still arrives.
         if(absDx > 1) {
            absDx >>= 1;
         }

         if(absDy > 1) {
            absDy >>= 1;
         }

         // limit the step to 20 pixels, keeping the direction
         if(absDx >= absDy) {
            if(absDx > 20) {
               // For example, 100 right and 30 down halve to 50 and 15, then scale to a step of 20
               // and 6.
               absDy = 20 * absDy / absDx;
               absDx = 20;
            }
         } else if(absDy > 20) {
            absDx = 20 * absDx / absDy;
            absDy = 20;
         }

         if(deltaX < 0) {
            deltaX = -absDx;
         } else {
            deltaX = absDx;
         }

         if(deltaY < 0) {
            deltaY = -absDy;
         } else {
            deltaY = absDy;
         }

         setMode((byte)4, 0);
         cameraX += deltaX;
         cameraY += deltaY;
         // Clamping at the map edge zeroes the delta, so a point beyond the edge counts as
         // reached.
         if(cameraX < 0) {
            cameraX = 0;
            deltaX = 0;
         } else if(cameraX > maxScrollX) {
            cameraX = maxScrollX;
            deltaX = 0;
         }

         if(cameraY < 0) {
            cameraY = 0;
            deltaY = 0;
         } else if(cameraY > maxScrollY) {
            cameraY = maxScrollY;
            deltaY = 0;
         }

         // On arrival waypointDwell starts a dwell of about 15 frames, or none for the last point.
         // The path advances when it reaches 0, and a negative value means the point has not been
         // reached yet.
         if(deltaX == 0 && deltaY == 0) {
            if(waypointDwell < 0) {
               if(waypointIndex == waypointCount - 1) {
                  waypointDwell = 0;
               } else {
                  waypointDwell = 15;
               }
            }

            if(waypointDwell >= 0) {
               if(waypointDwell == 0) {
                  // Leaving the second-to-last point jumps straight back to the starting centre,
                  // and advancePath then ends the path in the same frame.
                  if(waypointIndex == waypointCount - 2) {
                     waypointIndex = waypointCount - 1;
                     cameraX = (short)(waypointX[waypointIndex] - Viewport.centerX);
                     cameraY = (short)(waypointY[waypointIndex] - Viewport.centerY);
                     waypointDwell = -1;
                     clipDirty = true;
                  }

                  advancePath();
               }

               --waypointDwell;
            }
         }
      } else {
         waypointIndex = 0;
         waypointCount = 0;
         if(glideFrames >= 0) {
            glideMoveX += glideStepX;
            glideMoveY += glideStepY;
            glideRemainX -= glideStepX;
            glideRemainY -= glideStepY;
            // After the planned steps, the remainder, again rounded to even, is applied one frame
            // later. 101 over 4 frames moves 96 + 4 = 100 pixels in all.
            if(--glideFrames == 0) {
               glideStepX = glideRemainX / 2 << 1;
               glideStepY = glideRemainY / 2 << 1;
            }
         }

         // The offset is applied only when it is nonzero. Clamping is skipped while Squad.mode is
         // 2.
         if(glideMoveX != 0) {
            glideMoveX += cameraX;
            if(Squad.mode != 2) {
               glideMoveX = Math.min(maxScrollX, glideMoveX);
               glideMoveX = Math.max(glideMoveX, 0);
            }

            cameraX = (short)glideMoveX;
            glideMoveX = 0;
         }

         if(glideMoveY != 0) {
            glideMoveY += cameraY;
            if(Squad.mode != 2) {
               glideMoveY = Math.min(maxScrollY, glideMoveY);
               glideMoveY = Math.max(glideMoveY, 0);
            }

            cameraY = (short)glideMoveY;
            glideMoveY = 0;
         }
      }

      // viewBounds is the visible rectangle as left, top, right, bottom, refreshed on every call.
      viewBounds[0] = cameraX;
      viewBounds[1] = cameraY;
      viewBounds[2] = (short)(cameraX + Viewport.viewWidth);
      viewBounds[3] = (short)(cameraY + Viewport.viewHeight);
   }

   private static void advancePath() {
      // Moving past the last entry ends the path and empties it.
      if(++waypointIndex >= waypointCount) {
         setMode((byte)0, 0);
         waypointIndex = 0;
         waypointCount = 0;
      }

   }

   public static final void glideTo(int x, int y, int frames) {
      // This only acts while no entity is followed and phase is not -1.
      if(phase != -1 && followedSprite == null && frames > 0) {
         glideRemainX = x - cameraX - Viewport.centerX;
         glideRemainY = y - cameraY - Viewport.centerY;
         glideFrames = frames;
         // Per-frame steps are rounded toward zero to an even number, while glideRemainX and glideRemainY
         // keep the distance still to go. For example, 101 pixels over 4 frames gives steps of 24.
         glideStepX = glideRemainX / glideFrames / 2 << 1;
         glideStepY = glideRemainY / glideFrames / 2 << 1;
      }

   }

   public static final void addWaypoint(int x, int y, int direction) {
      // At most seven entries fit, and further calls are dropped. deltaX and deltaY only carry the
      // requested point into the recursive call here.
      if(mode != 5 && waypointCount < 7) {
         int slot;
         if(waypointCount == 0) {
            // the first waypoint is the current view centre; the requested point follows it
            deltaX = x;
            deltaY = y;
            x = cameraX + Viewport.centerX;
            y = cameraY + Viewport.centerY;
            slot = 0;
         } else {
            // New points go in just before the last entry, which moves up one slot, so the view
            // centre stored by the first call always stays last with direction -1. Adding A and
            // then B gives A, B, centre.
            waypointX[waypointCount] = waypointX[waypointCount - 1];
            waypointY[waypointCount] = waypointY[waypointCount - 1];
            waypointDir[waypointCount] = waypointDir[waypointCount - 1];
            slot = waypointCount - 1;
         }

         waypointX[slot] = (short)x;
         waypointY[slot] = (short)y;
         if(++waypointCount == 1) {
            waypointDir[slot] = -1;
            addWaypoint(deltaX, deltaY, direction);
         } else {
            waypointDir[slot] = (byte)direction;
         }
      }

   }

   public static final void addEffectSlot(int type, short x, short y, int value) {
      int[] entries;
      if(type == 0) {
         entries = effectSlots;
      } else if(type == 3) {
         // Type 3 entries are ignored while a screen is active.
         if(activeScreen != null) {
            return;
         }

         entries = hudPathBuffer;
      } else {
         entries = tracerSlots;
      }

      // index 0 holds the count, followed by ten slots of three values each
      for(int slot = 0; slot < 10; ++slot) {
         int base = slot * 3;
         // A slot is free when its third value is -1, so each array needs 31 ints. When all ten
         // slots are taken, the entry is dropped and the count is unchanged.
         if(entries[base + 3] == -1) {
            entries[base + 1] = x;
            entries[base + 2] = y;
            entries[base + 3] = value;
            ++entries[0];
            return;
         }
      }

   }


    /**
     * Draws one frame. Scrolled tiles go into tileBufferGraphics, then the wrapped backdrop, sprites,
     * overlays and HUD go onto g. Later blocks draw over earlier ones, and most reset the clip
     * because earlier ones change it.
     */
    private static void drawWorld(Graphics g) {
        // Cached world-to-screen offsets: screen x = world x - drawOffsetX, and screen y = world y -
        // drawOffsetY, since the view starts viewTop pixels down.
        drawOffsetX = cameraX;
        drawOffsetY = cameraY - Viewport.viewTop;

        // visible tile range, rounding down for negative coordinates
        int x0 = cameraX / tileSize;
        if (cameraX < 0 && cameraX % tileSize != 0) {
            x0--;
        }
        // Ranges are inclusive at both ends, so x0..x1 covers viewWidth / tileSize + 1 columns. y1
        // adds one more row for a partly shown bottom tile.
        int x1 = x0 + Viewport.viewWidth / tileSize;
        int y0 = cameraY / tileSize;
        if (cameraY < 0 && cameraY % tileSize != 0) {
            y0--;
        }
        int y1 = y0 + (Viewport.viewHeight / tileSize + 1);

        // A dirty flag forces a full redraw of the visible tile range. The stored range lets later
        // frames draw only what scrolling exposed.
        if (clipDirty) {
            clipDirty = false;
            drawTiles(tileBufferGraphics, x0, y0, x1, y1);
            bufferedMinCol = x0;
            bufferedMinRow = y0;
            bufferedMaxCol = x1;
            bufferedMaxRow = y1;
        }
        // only the newly exposed columns and rows are redrawn
        if (bufferedMinCol != x0) {
            int from;
            int to;
            // Moving right exposes the columns past the old right edge; moving left exposes those
            // before the old left edge. Rows are then handled over the updated column range.
            if (bufferedMinCol < x0) {
                from = bufferedMaxCol + 1;
                to = x1;
            } else {
                from = x0;
                to = bufferedMinCol - 1;
            }
            drawTiles(tileBufferGraphics, from, y0, to, y1);
            bufferedMinCol = x0;
            bufferedMaxCol = x1;
        }
        if (bufferedMinRow != y0) {
            int from;
            int to;
            if (bufferedMinRow < y0) {
                from = bufferedMaxRow + 1;
                to = y1;
            } else {
                from = y0;
                to = bufferedMinRow - 1;
            }
            drawTiles(tileBufferGraphics, x0, from, x1, to);
            bufferedMinRow = y0;
            bufferedMaxRow = y1;
        }

        // Backdrop offsets wrap modulo the buffer size. Adding the size first keeps the result
        // non-negative when the camera is less than one buffer width left of zero.
        final int wrapLeft = (cameraX + bufferWidth) % bufferWidth;
        final int wrapTop = (cameraY + bufferHeight) % bufferHeight;
        final int wrapRight = (cameraX + Viewport.viewWidth) % bufferWidth;
        final int wrapBottom = (cameraY + Viewport.viewHeight) % bufferHeight;
        // When the far edge wraps to a smaller offset than the near edge, the view straddles the
        // seam and is drawn in two or four pieces. With bufferWidth 256, cameraX 200 and viewWidth
        // 240: wrapLeft is 200 and wrapRight is 184, so a piece 56 wide is drawn from 200 and a piece 184
        // wide from 0 at screen x 56.
        if (wrapRight > wrapLeft) {
            if (wrapBottom > wrapTop) {
                drawBackdrop(g, wrapLeft, wrapTop, Viewport.viewWidth, Viewport.viewHeight, 0, Viewport.viewTop);
            } else {
                drawBackdrop(g, wrapLeft, wrapTop, Viewport.viewWidth, Viewport.viewHeight - wrapBottom, 0, Viewport.viewTop);
                drawBackdrop(g, wrapLeft, 0, Viewport.viewWidth, wrapBottom, 0, Viewport.viewTop + Viewport.viewHeight - wrapBottom);
            }
        } else if (wrapBottom > wrapTop) {
            drawBackdrop(g, wrapLeft, wrapTop, Viewport.viewWidth - wrapRight, Viewport.viewHeight, 0, Viewport.viewTop);
            drawBackdrop(g, 0, wrapTop, wrapRight, Viewport.viewHeight, 0 + Viewport.viewWidth - wrapRight, Viewport.viewTop);
        } else {
            drawBackdrop(g, wrapLeft, wrapTop, Viewport.viewWidth - wrapRight, Viewport.viewHeight - wrapBottom, 0, Viewport.viewTop);
            drawBackdrop(g, wrapLeft, 0, Viewport.viewWidth - wrapRight, wrapBottom, 0, Viewport.viewTop + Viewport.viewHeight - wrapBottom);
            drawBackdrop(g, 0, wrapTop, wrapRight, Viewport.viewHeight - wrapBottom, 0 + Viewport.viewWidth - wrapRight, Viewport.viewTop);
            drawBackdrop(g, 0, 0, wrapRight, wrapBottom, 0 + Viewport.viewWidth - wrapRight, Viewport.viewTop + Viewport.viewHeight - wrapBottom);
        }

        // When screenState is 30, only the tiles and the backdrop are drawn.
        if (screenState != 30) {
            if (!drawingPreview) {
                // While drawingPreview is set, sprites are drawn with whatever clip g already holds.
                g.setClip(0, Viewport.viewTop, Viewport.viewWidth, Viewport.viewHeight);
            }
            Squad.showBar = true;

            // Sprites form a linked list through nextDrawSlot, starting at listHead; a negative index
            // ends it.
            for (short index = listHead; index >= 0; index = nextDrawSlot[index]) {
                Sprite s = drawSlots[index];
                boolean render;
                visibility: {
                    // Kind 50 and state 2 are always drawn. Other kinds are culled against the
                    // camera with a per-kind margin, or against their bounds box.
                    if (s.type != 50 && s.state != 2) {
                        int margin = 16;
                        if (s.type == 7) {
                            margin = 120;
                        } else if (s.type == 39) {
                            margin = 32;
                        } else {
                            if (s.type == 57 || s.type == 60 || s.type == 59 || s.type == 83 || s.type == 55
                                    || s.type == 64) {
                                render = overlaps(viewBounds, s.getBounds());
                                break visibility;
                            }
                            if (s.type == 68) {
                                // Kind 68 is tested with a fixed 80 by 40 box centred on its
                                // position, in the same left, top, right, bottom order as viewBounds.
                                short[] area = new short[4];
                                area[0] = (short) (s.posX - 40);
                                area[1] = (short) (s.posY - 20);
                                area[2] = (short) (s.posX + 40);
                                area[3] = (short) (s.posY + 20);
                                render = overlaps(viewBounds, area);
                                break visibility;
                            }
                        }
                        // The test allows 16 extra pixels on the left and at the bottom. With
                        // cameraX 100, margin 16 and viewWidth 240, posX must lie strictly between
                        // 68 and 356.
                        render = s.posX > cameraX - margin - 16
                                && s.posX < cameraX + Viewport.viewWidth + margin
                                && s.posY > cameraY - margin
                                && s.posY < cameraY + Viewport.viewHeight + margin + 16;
                    } else {
                        render = true;
                    }
                }
                if (render) {
                    s.draw(g);
                }
            }

            if (aimMode && aimArea != null) {
                g.setClip(0, Viewport.viewTop, Viewport.viewWidth, Viewport.viewHeight);
                int sweepTop = 0;
                int sweepHeight = 0;
                g.setStrokeStyle(Graphics.DOTTED);
                short[] area;
                if (aimArea != null && (area = aimArea.getBounds()) != null) {
                    // The left and top edges are clamped to the screen edge, while the width is
                    // measured from the clamped edge, so the right edge stays where it was.
                    int left = area[0] - cameraX > 0 ? area[0] - cameraX : 0;
                    int top = area[1] - cameraY + Viewport.viewTop > 0 ? area[1] - cameraY + Viewport.viewTop : 0;
                    int width = area[2] - cameraX - left;
                    int height = area[3] - cameraY + Viewport.viewTop - top;
                    // Scan lines start on an even row and are drawn on every second row.
                    int startY = top % 2 != 0 ? top - 1 : top;
                    g.setColor(136);
                    for (int j = startY; j < height + startY; j += 2) {
                        g.drawLine(left, j, width + left, j);
                    }
                    if (scanLineY > startY && scanLineY < height + startY) {
                        g.setColor(255);
                        g.drawLine(left, scanLineY, left + width, scanLineY);
                        g.drawLine(left, scanLineY + 1, left + width, scanLineY + 1);
                    }
                    sweepTop = startY;
                    sweepHeight = height;
                }
                short[] secondArea;
                if (secondAimArea != null && (secondArea = secondAimArea.getBounds()) != null) {
                    int left = secondArea[0] - cameraX > 0 ? secondArea[0] - cameraX : 0;
                    int top = secondArea[1] - cameraY + Viewport.viewTop > 0
                            ? secondArea[1] - cameraY + Viewport.viewTop : 0;
                    int width = secondArea[2] - cameraX - left;
                    int height = secondArea[3] - cameraY + Viewport.viewTop - top;
                    int startY = top % 2 != 0 ? top - 1 : top;
                    // keep the scan lines of both areas in phase
                    if ((startY - sweepTop) % 2 != 0) {
                        startY++;
                    }
                    g.setColor(136);
                    for (int k = startY; k < height + startY; k += 2) {
                        g.drawLine(left + 1, k, width + left, k);
                    }
                    if (scanLineY > startY && scanLineY < height + startY) {
                        g.setColor(255);
                        g.drawLine(left + 1, scanLineY, left + width, scanLineY);
                        g.drawLine(left, scanLineY + 1, left + width, scanLineY + 1);
                    }
                    // sweepTop and sweepHeight keep the smallest start and the largest height of the two areas;
                    // the sweep line wraps within that span.
                    sweepTop = sweepTop > startY ? startY : sweepTop;
                    sweepHeight = sweepHeight < height ? height : sweepHeight;
                }
                // The highlight moves down four pixels per frame and drops back to the top of the
                // span once it passes sweepTop + sweepHeight.
                scanLineY += 4;
                if (scanLineY > sweepTop + sweepHeight) {
                    scanLineY = sweepTop;
                }
                g.setStrokeStyle(Graphics.SOLID);
            }

            if (Minion.targetMarker != null) {
                // The same sprite object is moved above each occupied carry slot, 40 pixels up,
                // and is advanced and drawn once per slot. Its animation therefore steps once for
                // every slot drawn.
                for (int i = 0; i < 3; i++) {
                    if (Squad.markedTargets[i] != null) {
                        Minion.targetMarker.posX = Squad.markedTargets[i].posX;
                        Minion.targetMarker.posY = (short) (Squad.markedTargets[i].posY - 40);
                        if (cellFlags(Minion.targetMarker.posX, Minion.targetMarker.posY, true, 32) == 0) {
                            Minion.targetMarker.nextFrame();
                            Minion.targetMarker.draw(g);
                        }
                    } else {
                        Minion.targetMarker.posX = 0;
                        Minion.targetMarker.posY = 0;
                    }
                }
            }
            if (Squad.updateEnabled && Squad.head != null && Squad.head.posture != 8 && Squad.head.posture != 9) {
                if ((Squad.marker.flags & 0x200) != 0) {
                    Squad.marker.drawSprite(g, false);
                }
                Squad.cursor.drawSprite(g, false);
            }

            System.currentTimeMillis();
            // arrows pointing at off-screen events
            if (Squad.head != null && loopFrames % 2 != 0) {
                final short headX = Squad.head.posX;
                final short headY = Squad.head.posY;
                for (int i = 0; i < updateList.size(); i++) {
                    Sprite event;
                    // Kind is tested first, so only kind 0 events reach the Minion casts; kind 0
                    // entries in updateList must be Minion.
                    if ((event = (Sprite) updateList.elementAt(i)).type == 0 && (event.flags & 8) != 0
                            && cellFlags(event.posX, event.posY, true, 96) == 0
                            && (((Minion) event).state == 1 || ((Minion) event).state == 2)
                            && !isOnScreen(event)) {
                        // One of eight directions from the squad head to the event selects
                        // animation 18 + direction. The arrow is placed 75 times that direction's
                        // table entry from the view offset point.
                        byte direction = getDirection(8, event.posX - headX, event.posY - headY);
                        indicatorSprite.setAnimation(direction + 18);
                        indicatorSprite.posX = (short) (cameraX + Viewport.centerX + Sprite.dirDx[direction] * 75);
                        indicatorSprite.posY = (short) (cameraY + Viewport.centerY + Sprite.dirDy[direction] * 75);
                        indicatorSprite.drawSprite(g, false);
                    }
                }
            }

            // slot 0 holds the active count, then x, y and frame per slot
            int[] slots = effectSlots;
            if (slots[0] > 0) {
                for (int i = 0; i < 10; i++) {
                    int base = i * 3;
                    int effectX = slots[base + 1];
                    int effectY = slots[base + 2];
                    int frame;
                    // A frame of -1 marks a free slot. Otherwise the high byte and the low byte of
                    // the packed value go to showFrameAt, and incrementing the value steps the low
                    // byte.
                    if ((frame = slots[base + 3]) != -1) {
                        effectSprite.showFrameAt(frame >> 8 & 0xff, frame & 0xff, effectX, effectY);
                        effectSprite.drawSprite(g, false);
                        // effectSprite is shared by all slots, so its finished flag is cleared
                        // before the next slot uses it.
                        effectSprite.nextFrame();
                        slots[base + 3]++;
                        if (effectSprite.finished) {
                            slots[base + 3] = -1;
                            effectSprite.finished = false;
                            slots[0]--;
                            // This holds only when effectSlots and hudPathBuffer are the same
                            // array. The flag later sets counters[7] so the HUD strip repaints.
                            if (slots == hudPathBuffer) {
                                hudRedrawDue = true;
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

                if (mode == 0 && stageIndex == 0) {
                    final int lineY = Viewport.viewTop + Viewport.viewHeight - 12 - 10;
                    // rangeTick rises by two on each pass here, so the step below fires on every
                    // third pass.
                    rangeTick++;
                    if (rangeTextId >= 0) {
                        if ((rangeTextId & 0x8400) != 0) {
                            rangeTextId &= 0x3ff;
                        }
                        if (++rangeTick % 6 == 0) {
                            // rangeTimer counts up from -10. At zero the next id is shown, or
                            // resetRange ends the sequence once rangeTextId reaches rangeEnd. The
                            // step after that resets it to -10.
                            if (++rangeTimer > 0) {
                                rangeTimer = -10;
                            } else if (0 == rangeTimer && ++rangeTextId >= rangeEnd) {
                                resetRange(-1, 0);
                            }
                        }
                        if (rangeTextId >= 0) {
                            int visibleChars = rangeTimer;
                            // A negative timer shows the whole line, with 400 as an upper bound on
                            // characters. Otherwise the timer's value caps the characters shown.
                            if (rangeTimer < 0) {
                                visibleChars = 400;
                            }
                            // A shadow is drawn one pixel right and down first. The x returned by
                            // the second call places the blinking cursor block.
                            drawString(g, rangeTextId, 0, visibleChars, 6, lineY + 1, Graphics.TOP | Graphics.LEFT, 0, 3, -1);
                            final int textEndX = drawString(g, rangeTextId, 0, visibleChars, 5, lineY, Graphics.TOP | Graphics.LEFT, 0, 0, -1);
                            if (rangeTick % 6 < 3) {
                                g.setColor(16777215);
                                g.fillRect(textEndX, lineY, 10, 12);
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
                if (tracerSlots[0] > 0) {
                    for (int i = 0; i < 10; i++) {
                        int base = i * 3;
                        if (tracerSlots[base + 3] != -1) {
                            final int dx = tracerSlots[base + 1];
                            final int dy = tracerSlots[base + 2];
                            final int absX = Math.abs(dx);
                            final int absY = Math.abs(dy);
                            final int min = Math.min(absX, absY);
                            // approximate length of (dx, dy)
                            int approxLength;
                            // Cheap length estimate of (dx, dy) with shifts, about max + 3/8 of
                            // min. For (30, 40): min is 30, so 70 - 15 - 7 + 3 = 51 against a true
                            // length of 50. It is zero only when both parts are zero, which keeps
                            // the divisions below from dividing by zero.
                            if ((approxLength = absX + absY - (min >> 1) - (min >> 2) + (min >> 3)) != 0) {
                                int startX;
                                int startY;
                                int endX;
                                int endY;
                                // Entry 3 packs the start point, with x in the high half and y in
                                // the low 16 bits; the top bit picks the plain segment on frames
                                // where blinkPhase is 2.
                                if ((tracerSlots[base + 3] & 0x80000000) != 0 && 2 == blinkPhase) {
                                    startX = ((tracerSlots[base + 3] & 0x7fff0000) >> 16) - drawOffsetX + dx;
                                    startY = (tracerSlots[base + 3] & 0xffff) - drawOffsetY + dy;
                                    endX = startX + dx;
                                    endY = startY + dy;
                                } else {
                                    // Otherwise a dash about 20 pixels long is drawn along the
                                    // direction, shifted by blinkPhase steps so it appears to
                                    // crawl. For (30, 40) with length 51: startX is x + 1200/51 =
                                    // x + 23, and endX is startX + 11.
                                    int dashX = dx * 20;
                                    int dashY = dy * 20;
                                    startX = ((tracerSlots[base + 3] & 0x7fff0000) >> 16) + dashX * blinkPhase / approxLength - drawOffsetX;
                                    endX = startX + dashX / approxLength;
                                    startY = (tracerSlots[base + 3] & 0xffff) + dashY * blinkPhase / approxLength - drawOffsetY;
                                    endY = startY + dashY / approxLength;
                                }
                                g.drawLine(startX, startY, endX, endY);
                            }
                            // Each entry is drawn for one frame only and then freed, so producers
                            // must add it again every frame it should stay visible.
                            tracerSlots[0]--;
                            tracerSlots[base + 3] = -1;
                        }
                    }
                }

                int iconX = Viewport.viewWidth - 25;
                int textX = Viewport.viewWidth - 18;
                if (counters[18] > 0) {
                    textBuffer = "";
                    appendText(88);
                    textBuffer = textBuffer + " ";
                    appendInt(Sprite.doneCount);
                    drawText(g, -2, Viewport.centerX, Viewport.viewTop + 4, Graphics.TOP | Graphics.HCENTER, 0, 2);
                    iconSprite.showFrameAt(15, 0, iconX, Viewport.viewTop + 2 + 16 + 10);
                    iconSprite.drawSprite(g, true);
                    textBuffer = "";
                    appendText(23);
                    textBuffer = textBuffer + " ";
                    appendInt(Sprite.totalCount - Sprite.doneCount);
                    drawText(g, -2, textX, 24, Graphics.TOP | Graphics.HCENTER, 0, 0);
                } else {
                    int pendingCount;
                    if ((pendingCount = Sprite.liveAllies.size()) > 0 && mode != 4 && mode != 3 && mode != 5) {
                        // More than three pending sprites are shown as a count. Up to three get a
                        // health bar each, spaced 28 pixels leftwards.
                        if (pendingCount > 3) {
                            textBuffer = "";
                            appendText(53);
                            textBuffer = textBuffer + " ";
                            appendInt(pendingCount);
                            drawText(g, -2, Viewport.centerX, Viewport.viewTop + 4, Graphics.TOP | Graphics.HCENTER, 0, 0);
                        } else {
                            int slotX = Viewport.viewWidth - 20;
                            for (int i = 0; i < pendingCount; i++) {
                                iconSprite.showFrameAt(15, 0, slotX, Viewport.viewTop + 32);
                                iconSprite.drawSprite(g, true);
                                Sprite sprite = (Sprite) Sprite.liveAllies.elementAt(i);
                                g.setClip(0, Viewport.viewTop, Viewport.viewWidth, Viewport.viewHeight);
                                g.setColor(-67426304);
                                // Bar height is scaled to 24 pixels and filled from the bottom: a
                                // health of 30 out of 60 gives 12. stats[8] must be non-zero.
                                final int barHeight = 24 * sprite.hp / sprite.stats[8];
                                g.fillRect(slotX + 16 - 7 + 2, Viewport.viewTop + 2 + 24 - barHeight + 6 + 10, 4, barHeight);
                                g.setColor(-7829368);
                                g.drawRect(slotX + 16 - 7 + 2, Viewport.viewTop + 2 + 6 + 10, 4, 24);
                                slotX -= 28;
                            }
                        }
                    }
                }

                if (counters[10] > 0) {
                    if (Squad.useTarget == null) {
                        counters[10] = 0;
                    } else {
                        if (Squad.useTarget.type == 58) {
                            keyboardEnabled = false;
                        } else {
                            keyboardEnabled = true;
                        }
                        // Bar width is 30 scaled by actionTimer / actionDelay: 5 of 20 gives 7
                        // pixels. actionDelay must be non-zero.
                        drawFrameBar(g, Squad.useTarget.posX - drawOffsetX - 20, Squad.useTarget.posY - drawOffsetY - 35,
                                30, 30 * Squad.actionTimer / Squad.actionDelay, -67426304);
                    }
                }

                if (counters[20] > 0) {
                    textBuffer = "";
                    appendInt(counters[20]);
                    drawText(g, -2, 110, Viewport.viewTop + 10, Graphics.TOP | Graphics.LEFT, 1, 0);
                }

                if (counters[12] > 0) {
                    doorSprite.posX = (short) Viewport.centerX;
                    doorSprite.posY = (short) (Viewport.centerY + Viewport.viewTop);
                    doorSprite.nextFrame();
                    doorSprite.drawSprite(g, true);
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
                    textBuffer = "";
                    if (alertIds[1] == 58) {
                        appendText(58);
                        textBuffer = textBuffer + " ";
                        appendInt(Sprite.rewardValue);
                    } else if (alertIds[1] == 57) {
                        appendInt(Sprite.itemCount);
                        textBuffer = textBuffer + " ";
                        if (Sprite.itemCount > 1) {
                            appendText(52);
                        } else {
                            appendText(57);
                        }
                    } else {
                        appendText(alertIds[1]);
                    }
                    if (alertIds[1] != 58 && alertIds[1] != 57) {
                        drawWrappedText(g, alertIds[1], 0, 0, 120, 240, 40, 23, Graphics.HCENTER | Graphics.VCENTER, 32, 0, -1);
                    } else {
                        drawText(g, -2, 120, 94, Graphics.TOP | Graphics.HCENTER, 32, 1);
                        drawText(g, -2, 120, 134, Graphics.TOP | Graphics.HCENTER, 32, 1);
                    }
                }

                // The timer counts down only while it is positive and mode is not 1. Text appears
                // once it drops below 20, so any value above 20 is a delay first.
                if (alertTimers[0] > 0 && mode != 1 && (--alertTimers[0] < 20 && Squad.head != null)) {
                    short textId;
                    // Ids with any of the 0x8400 bits set index altLabels by their low ten bits;
                    // all other ids index labels.
                    final String alertText = ((textId = alertIds[0]) & 0x8400) != 0 ? altLabels[textId & 0x3ff] : labels[textId];
                    labelFont.stringWidth(alertText);
                    labelFont.getHeight();
                    g.setColor(16777215);
                    g.setColor(0);
                    g.fillRect(0, 273, 240, 26);
                    drawText(g, alertIds[0], 2, 275, Graphics.TOP | Graphics.LEFT, 0, 1);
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
                        int pathIndex = 2;
                        // flashTriangles is read as triangles of six shorts, and each triangle reuses
                        // the last vertex of the one before it. Ten values give the triangles 0..5
                        // and 4..9, so the length must be 4k + 2 or the last read runs past the
                        // end.
                        while (pathIndex < flashTriangles.length) {
                            pathIndex -= 2;
                            g.fillTriangle(flashTriangles[pathIndex++], flashTriangles[pathIndex++], flashTriangles[pathIndex++], flashTriangles[pathIndex++],
                                    flashTriangles[pathIndex++], flashTriangles[pathIndex++]);
                        }
                    }
                    // The counter keeps rising, so the circle is drawn on the first frame only;
                    // every later frame takes the clearScreen branch.
                    counters[2]++;
                }

                if (counters[15] == 1) {
                    final int stageTextId = 27 + stageIndex + 1;
                    // At zero or below the banner holds still. Above it, the texts slide in from y
                    // 7 at a counter of 19 to y 128 at a counter of 1.
                    if (stateTimer <= 0) {
                        g.setClip(0, 0, 240, 320);
                        g.setColor(2039606);
                        g.fillRect(0, 134, 240, 75);
                        drawText(g, 27, 120, 140, Graphics.TOP | Graphics.HCENTER, 0, 0);
                        drawText(g, stageTextId, 120, 164, Graphics.TOP | Graphics.HCENTER, 0, 0);
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 56);
                        g.setColor(-9993830);
                        g.drawLine(0, 54, 240, 54);
                        drawText(g, 60, 120, 15, Graphics.TOP | Graphics.HCENTER, 0, 1);
                        if (stageIndex != 10) {
                            if (stateTimer == 0) {
                                // The rating is updated only on the frame the counter equals zero.
                                updateRating();
                            }
                            // One icon is added per frame as the counter goes negative, up to
                            // barValue. Three icons start at (240 - 45) / 2 = 97 and sit 16 pixels
                            // apart.
                            int iconCount = barValue;
                            if (barValue > Math.abs(stateTimer)) {
                                iconCount = Math.abs(stateTimer);
                            }
                            final int iconsX = 240 - iconCount * 15 >> 1;
                            for (int i = 0; i < iconCount; i++) {
                                iconSprite.showFrameAt(43, 0, iconsX + (i << 4), 186);
                                iconSprite.drawSprite(g, true);
                            }
                        }
                    } else if (stateTimer < 20) {
                        g.setClip(0, 0, 240, 320);
                        final int stripeLength = (20 - stateTimer) * 15;
                        for (int row = 0; row < 75; row += 2) {
                            g.setColor(55, 52, 73);
                            g.drawLine(0, row + 134, stripeLength + row, row + 134);
                            g.setColor(31, 31, 54);
                            g.drawLine(240 - stripeLength - 18 + row, row + 134 + 1, 240, row + 134 + 1);
                        }
                        drawText(g, 27, 120, 134 - stateTimer * 134 / 20, Graphics.TOP | Graphics.HCENTER, 0, 0);
                        drawText(g, stageTextId, 120, 152 + stateTimer * 134 / 20, Graphics.TOP | Graphics.HCENTER, 0, 0);
                    }
                } else if (counters[15] >= 10 && counters[15] <= 12) {
                    g.setClip(0, 0, 240, 320);
                    g.setColor(2039606);
                    g.fillRect(0, 134, 240, 50);
                    g.fillRect(0, 0, 240, 56);
                    g.setColor(-9993830);
                    g.drawLine(0, 54, 240, 54);
                    drawText(g, 60, 120, 15, Graphics.TOP | Graphics.HCENTER, 0, 1);
                    int messageId = 0;
                    if (counters[15] == 11) {
                        messageId = 1033;
                    } else if (counters[15] == 12) {
                        messageId = 1037;
                    }
                    // A negative counter gives a negative remainder, so the text blinks five
                    // frames on and five off between -40 and 0, then stays on.
                    if (stateTimer % 10 < -4 || stateTimer < -40) {
                        drawWrappedText(g, messageId, 0, 1, 134, 238, 49, 16, Graphics.HCENTER | Graphics.VCENTER, 1, 2, -1);
                    }
                }

                if (mode != 4 && mode != 3) {
                    if (counters[7] > 0) {
                        g.setClip(0, Viewport.viewTop + Viewport.viewHeight, 240, 22);
                        g.drawImage(hudImage, 0, Viewport.viewTop + Viewport.viewHeight, Graphics.TOP | Graphics.LEFT);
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
                        drawText(g, 38, 120, 109, Graphics.TOP | Graphics.HCENTER, 0, 1);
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
                        drawText(g, 60, 120, 15, Graphics.TOP | Graphics.HCENTER, 0, 1);
                    } else if (counters[5] > 0) {
                        drawText(g, 60, 120, 5, Graphics.TOP | Graphics.HCENTER, 0, 1);
                        // The box grows by 2 * barStep per frame. At 7 or more it is reset to 6
                        // before the step, so the height settles and the text is drawn every
                        // frame. A negative value stops growth by zeroing barStep.
                        if (barValue >= 7) {
                            barValue = 6;
                            int lines = countLines(counters[5], 0, 194, 4);
                            drawWrappedText(g, counters[5], 0, 19, 132, 210, 54, 24, Graphics.HCENTER | (lines > 3 ? Graphics.TOP : Graphics.VCENTER), 0, 0, -1);
                        } else if (barValue < 0) {
                            barStep = 0;
                        }
                        barValue += barStep << 1;
                    } else if (counters[21] > 0) {
                        hintId = counters[21];
                        drawText(g, 60, 120, 15, Graphics.TOP | Graphics.HCENTER, 0, 1);
                    } else if (activeKeyframes == null || keyframeTime > 12) {
                        drawText(g, 60, 120, 5, Graphics.TOP | Graphics.HCENTER, 0, 1);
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
                            g.drawImage(hudImage, 0, Viewport.viewHeight + Viewport.viewTop, Graphics.TOP | Graphics.LEFT);
                            g.setColor(0);
                            g.drawLine(0, 319, 240, 319);
                        }
                    } else {
                        int panelTop = Viewport.viewTop + Viewport.viewHeight - 21;
                        g.setColor(0);
                        g.fillRect(0, panelTop, 240, 42);
                        g.setColor(-9993830);
                        g.drawLine(0, panelTop, 240, panelTop);
                        drawWrappedText(g, hintId, 0, 4, panelTop, Viewport.viewWidth - 8, 42, 10, Graphics.HCENTER | Graphics.VCENTER, 0, 1, -1);
                    }
                    iconSprite.showFrameAt(7, 0, 14, 318);
                    iconSprite.drawSprite(g, true);
                }

                if (mode != 4 && mode != 3 && counters[8] > 0 && (mode != 5 || stateTimer >= 0)
                        && (counters[19] <= 0 || !aimMode)) {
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
                            clockTenths--;
                        }
                        // the clock image is redrawn once every ten frames
                        if (clockTenths < 0) {
                            clockTenths = 9;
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
                            textBuffer = "";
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
                            drawText(clockGraphics, -2, 19, 3, Graphics.TOP | Graphics.LEFT, 33, 0);
                        }
                        g.drawImage(clockImage, 120, 0, Graphics.TOP | Graphics.LEFT);
                        if (countdownShown && mode == 0) {
                            final short actorIndex = currentObjective.stats[6];
                            // secondsLeft is read before elapsedSeconds moves, and elapsedSeconds rises once
                            // per ten frames when clockTenths is zero. The shown value is secondsLeft
                            // followed by clockTenths as tenths.
                            final int secondsLeft = timeLimit - (elapsedSeconds - 1);
                            if (mode == 0 && clockTenths == 0) {
                                elapsedSeconds++;
                            }
                            // Below 30 the count uses palette 2 on every fourth frame, which makes
                            // it flash.
                            boolean urgent = secondsLeft < 30;
                            int countPalette = urgent ? 2 : 1;
                            if (mode == 0) {
                                textBuffer = "";
                                appendInt(secondsLeft);
                                textBuffer = textBuffer + " ";
                                textBuffer = textBuffer + ".";
                                if (!urgent || loopFrames % 4 != 0) {
                                    countPalette = 1;
                                }
                                final int nextX = drawText(g, -2, 120, 23, Graphics.TOP | Graphics.HCENTER, 35, countPalette);
                                textBuffer = "";
                                appendInt(clockTenths);
                                drawText(g, -2, nextX, 28, Graphics.TOP | Graphics.LEFT, 33, countPalette);
                                if (counters[24] > 0) {
                                    counters[24]--;
                                    textBuffer = "";
                                    appendText(23);
                                    textBuffer = textBuffer + " ";
                                    appendInt(currentObjective.prevObjective.stats[9]);
                                    // The line is drawn on 6 of every 10 frames.
                                    if (counters[24] % 10 < 6) {
                                        drawText(g, -2, 120, 40, Graphics.TOP | Graphics.HCENTER, 33, 0);
                                    }
                                }
                                // Nine shots are fired: one at the point 120, 160 from the camera,
                                // four at diagonal offsets of 70 and four at offsets of 30. The
                                // level then restarts.
                                if (mode == 0 && secondsLeft == 0 && clockTenths == 0) {
                                    actors[actorIndex].fire(0, (short) (cameraX + 120), (short) (cameraY + 160), (short) 5, (byte) 0, true);
                                    actors[actorIndex].fire(0, (short) (cameraX + 120 + 70), (short) (cameraY + 160 + 70), (short) 5,
                                            (byte) 0, true);
                                    actors[actorIndex].fire(0, (short) (cameraX + 120 - 70), (short) (cameraY + 160 - 70), (short) 5,
                                            (byte) 0, true);
                                    actors[actorIndex].fire(0, (short) (cameraX + 120 + 70), (short) (cameraY + 160 - 70), (short) 5,
                                            (byte) 0, true);
                                    actors[actorIndex].fire(0, (short) (cameraX + 120 - 70), (short) (cameraY + 160 + 70), (short) 5,
                                            (byte) 0, true);
                                    actors[actorIndex].fire(0, (short) (cameraX + 120 + 30), (short) (cameraY + 160 + 30), (short) 5,
                                            (byte) 0, true);
                                    actors[actorIndex].fire(0, (short) (cameraX + 120 - 30), (short) (cameraY + 160 - 30), (short) 5,
                                            (byte) 0, true);
                                    actors[actorIndex].fire(0, (short) (cameraX + 120 + 30), (short) (cameraY + 160 - 30), (short) 5,
                                            (byte) 0, true);
                                    actors[actorIndex].fire(0, (short) (cameraX + 120 - 30), (short) (cameraY + 160 + 30), (short) 5,
                                            (byte) 0, true);
                                    endLevel(Squad.head, -1);
                                }
                            }
                        }
                    }
                }

                if (mode != 4 && mode != 3 && !aimMode && counters[23] > 0 && tooltipsAllowed) {
                    int iconAnimation = 0;
                    int iconWidth = 0;
                    int iconOffsetX = 0;
                    int iconOffsetY = 0;
                    switch (tooltipIconKind) {
                        case 0:
                            iconAnimation = 5;
                            iconWidth = 25;
                            iconOffsetX = 12;
                            iconOffsetY = 15;
                            break;
                        case 7:
                            iconAnimation = 11;
                            iconWidth = 18;
                            iconOffsetX = 6;
                            iconOffsetY = 13;
                            break;
                        case 9:
                            iconAnimation = 10;
                            iconWidth = 18;
                            iconOffsetX = 6;
                            iconOffsetY = 13;
                            break;
                        default:
                            break;
                    }
                    int tipLines;
                    // The tooltip uses at most four lines. It is hidden while the cursor is inside
                    // it: with two lines, the cursor must be more than 36 pixels below viewBounds[1].
                    if ((tipLines = countLines(tooltipTextId, 0, Viewport.viewWidth - iconWidth - 2, 4)) > 4) {
                        tipLines = 4;
                    }
                    if (Squad.cursor.posY > viewBounds[1] + tipLines * 13 + 10) {
                        g.setClip(0, 0, 240, 320);
                        g.setColor(3364198);
                        if (tipLines <= 1) {
                            g.fillRect(0, 0, Viewport.viewWidth, 25);
                            g.setColor(13496568);
                            g.drawRect(0, 0, Viewport.viewWidth - 1, 25);
                            drawWrappedText(g, tooltipTextId, 0, iconWidth + 2 + 10, tipLines == 4 ? 5 : 3, Viewport.viewWidth - 2 - iconWidth - 20,
                                    25, 24, (tipLines == 4 ? Graphics.TOP : Graphics.VCENTER) | Graphics.HCENTER, 0, 0, 4);
                        } else {
                            g.fillRect(0, 0, Viewport.viewWidth, tipLines * 25 + 3);
                            g.setColor(13496568);
                            g.drawRect(0, 0, Viewport.viewWidth - 1, tipLines * 25 + 3);
                            drawWrappedText(g, tooltipTextId, 0, iconWidth + 2 + 10, tipLines == 4 ? 5 : 1, Viewport.viewWidth - 2 - iconWidth - 20,
                                    tipLines * 25 + 3, 24, (tipLines == 4 ? Graphics.TOP : Graphics.VCENTER) | Graphics.HCENTER, 0, 0, 4);
                        }
                        // A tooltipIconKind of -1 skips the icon. Kinds other than 0, 7 and 9 leave
                        // every icon offset at zero.
                        if (tooltipIconKind != -1) {
                            indicatorSprite.setAnimation(iconAnimation);
                            if (tipLines == 1 && iconAnimation == 5) {
                                indicatorSprite.posX = (short) ((iconWidth + iconOffsetX >> 1) - 2 + 5);
                                indicatorSprite.posY = 22;
                            } else {
                                indicatorSprite.posX = (short) ((iconWidth + iconOffsetX >> 1) + 5);
                                indicatorSprite.posY = (short) (tooltipIconKind != 0 ? (tipLines * 16 + 3 + iconOffsetY >> 1) - 3
                                        : (tipLines * 16 + 3 >> 1) + 8);
                            }
                            indicatorSprite.drawSprite(g, true);
                        }
                    }
                }
            }

            // These are one-frame requests, cleared after each draw, so they must be set again
            // every frame.
            counters[3] = 0;
            counters[20] = 0;
            if (hudRedrawDue) {
                counters[7] = 1;
                hudRedrawDue = false;
            }
            if (aimMode || counters[19] == 3) {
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
                if (counters[19] == 3 && !aimMode) {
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
                    drawWrappedText(g, messageId, 0, 0, 1, Viewport.viewWidth, bannerHeight - 3, 24, Graphics.HCENTER | Graphics.VCENTER, 0, 0, 4);
                }
                if (aimMode) {
                    // inset moves the top corners and the top arrow below the banner.
                    int inset = bannerHeight - (Viewport.viewTop + 3);
                    g.setClip(0, Viewport.viewTop, Viewport.viewWidth, Viewport.viewHeight);
                    g.setColor(2351661);
                    drawCorner(g, 1, Viewport.viewTop + 3 + inset, 20, 0);
                    drawCorner(g, 1, Viewport.viewTop + Viewport.viewHeight - 3, 20, 1);
                    drawCorner(g, 0 + Viewport.viewWidth - 3, Viewport.viewTop + 3 + inset, 20, 2);
                    drawCorner(g, 0 + Viewport.viewWidth - 3, Viewport.viewTop + Viewport.viewHeight - 3, 20, 3);
                    final int midX = 0 + Viewport.centerX;
                    final int rightX = 0 + Viewport.viewWidth - 1;
                    final int top = Viewport.viewTop + 1;
                    final int midY = Viewport.viewTop + Viewport.centerY;
                    final int bottom = Viewport.viewTop + Viewport.viewHeight - 1;
                    g.fillTriangle(1, midY, 6, midY + 6, 6, midY - 6);
                    g.fillTriangle(rightX, midY, rightX - 5, midY + 6, rightX - 5, midY - 6);
                    g.fillTriangle(midX, top + inset, midX - 6, top + 5 + inset, midX + 6, top + 5 + inset);
                    g.fillTriangle(midX, bottom, midX - 6, bottom - 5, midX + 6, bottom - 5);
                }
            }
        }
    }


    private static void resetRange(int start, int length) {
        rangeTextId = start;
        // rangeEnd is start + length.
        rangeEnd = length + rangeTextId;
        rangeTick = 0;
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
        String text;
        // Ids with either bit 0x8000 or 0x0400 set select the dynamic texts by their low 10 bits.
        // For example, 0x8405 reads altLabels[5].
        if ((textId & 0x8400) != 0) {
            text = altLabels[textId & 0x3ff];
        } else {
            text = labels[textId];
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
        if ((align & Graphics.HCENTER) != 0) {
            offsetX = width >> 1;
        } else if ((align & Graphics.RIGHT) != 0) {
            offsetX = width;
        }
        if ((align & (Graphics.VCENTER | Graphics.BASELINE)) != 0) {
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
        String text;
        if ((textId & 0x8400) != 0) {
            text = altLabels[textId & 0x3ff];
        } else {
            text = labels[textId];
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
        GlyphSet font;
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

    private static void appendInt(int value) {
        textBuffer = new StringBuffer().append(textBuffer).append(value).toString();
    }

    private static void appendText(int textId) {
        if ((textId & 0x8400) != 0) {
            textBuffer = new StringBuffer().append(textBuffer).append(altLabels[textId & 0x3ff]).toString();
            return;
        }
        textBuffer = new StringBuffer().append(textBuffer).append(labels[textId]).toString();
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
            text = altLabels[textId & 0x3ff];
        } else {
            text = labels[textId];
        }
        if (text == null) {
            return x;
        }
        int spacing = 1;
        GlyphSet font;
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
        if ((align & (Graphics.HCENTER | Graphics.RIGHT)) != 0) {
            int textWidth = 0;
            for (int pos = start; pos < Math.min(end, text.length()); pos++) {
                textWidth += charAdvance(text.charAt(pos), style, highlight);
            }
            if ((align & Graphics.HCENTER) != 0) {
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

    private static void clearScreen(Graphics graphics, int color, boolean viewOnly) {
        graphics.setColor(color);
        // viewOnly limits the fill to the Viewport area. Otherwise a fixed 240 x 320 area is
        // cleared.
        if (viewOnly) {
            graphics.setClip(0, Viewport.viewTop, Viewport.viewWidth, Viewport.viewHeight);
            graphics.fillRect(0, Viewport.viewTop, Viewport.viewWidth, Viewport.viewHeight);
            return;
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect(0, 0, 240, 320);
    }

    public static final void drawMeter(Graphics graphics, int x, int y, int maxWidth, int value, int color,
            int backColor) {
        graphics.setClip(0, Viewport.viewTop, Viewport.viewWidth, Viewport.viewHeight);
        graphics.setColor(backColor);
        // The background is always 20 pixels wide. The filled part is value pixels wide and is not
        // clamped.
        graphics.fillRect(x, y, 20, 2);
        graphics.setColor(color);
        graphics.fillRect(x, y, value, 2);
    }

    public static final void drawFrameBar(Graphics graphics, int x, int y, int maxWidth, int value, int color) {
        graphics.setClip(0, Viewport.viewTop, Viewport.viewWidth, Viewport.viewHeight);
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
                int left = stripeOffsets[index++] - shift * 10;
                int right;
                // Each stripe uses 20 inset pairs (40 entries) and draws rows 150..169. Each unit
                // of shift widens both sides by 10 pixels. Rows whose right end falls left of the
                // left end are skipped.
                if ((right = 240 - stripeOffsets[index++] + shift * 10) >= left) {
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
            if (cellFlags(probeX >> 12, probeY >> 12, true, layer) > limit) {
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

    public static final boolean containsPoint(short[] rect, int x, int y) {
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

    public static final boolean overlaps(short[] rect, short[] other) {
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
    public static final byte getDirection(int unused, int dx, int dy) {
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

    public static final boolean isDirectionSide(int direction, int dx, int dy) {
        // Each component is flipped to match the direction's sign, or dropped when the direction
        // has no movement on that axis. The result is true only when the remaining sum is
        // positive.
        if (Sprite.dirDx[direction] < 0) {
            dx = -dx;
        } else if (Sprite.dirDx[direction] == 0) {
            dx = 0;
        }
        if (Sprite.dirDy[direction] < 0) {
            dy = -dy;
        } else if (Sprite.dirDy[direction] == 0) {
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

    private static byte[] readSizedBytes(DataInputStream stream, int unused) throws IOException {
        // The block length is a signed short prefix. A negative length makes the array allocation
        // throw.
        return readBytes(stream, readValue(stream, 1));
    }

    private static byte[] readBytes(DataInputStream stream, int length) throws IOException {
        byte[] bytes = new byte[length];
        stream.readFully(bytes);
        return bytes;
    }

    // Frees the previous level's data and sets the map bounds of the new one.
    private static void switchLayer(int level) {
        // The previous level's data is dropped before the switch, so only one level's data stays
        // referenced. loadTileBank reads currentLayer, so it must run after this method.
        if (currentLayer >= 0) {
            levelLayerPalettes[currentLayer] = null;
            levelLayerImages[currentLayer] = null;
            levelObjects[currentLayer] = null;
            tileLayers[currentLayer] = null;
            tileFlips[currentLayer] = null;
            tileData[currentLayer] = null;
        }
        currentLayer = (byte) level;
        Sprite.currentStage = stageIndex;
        Sprite.currentScene = level;
        maxCol = (minCol = layerOffsetX[currentLayer]) + layerWidths[currentLayer];
        maxRow = (minRow = layerOffsetY[currentLayer]) + layerHeights[currentLayer];
        // Bounds are in tiles and scroll limits are in pixels. With tileShift 4 and maxCol 30,
        // the limit is 480 minus Viewport.viewWidth. Values above 32767 wrap when cast to short.
        maxScrollX = (short) ((maxCol << tileShift) - Viewport.viewWidth);
        maxScrollY = (short) ((maxRow << tileShift) - Viewport.viewHeight);
    }

    private static void loadTileBank(int layer) {
        backgroundLayers[layer] = new GlyphSet();
        backgroundLayers[layer].load(levelLayerImages[currentLayer][layer][0]);
        backgroundLayers[layer].setPalette(levelLayerPalettes[currentLayer][layer][0]);
        backgroundLayers[layer].joinPool(1);
    }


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
                backgroundLayers[0] = null;
                backgroundLayers[1] = null;
                loadOrFlushFonts();
                GlyphSet.flushPool(1);
                GlyphSet.flushPool(0);
                GlyphSet.flushPool(0);
                GlyphSet.flushPool(0);
                GlyphSet.flushPool(0);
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
                switchLayer(sceneId);
                GameCanvas.loadTileBank(1);
            } else if (progressPercent == 5) {
                GameCanvas.loadTileBank(0);
                GlyphSet.setPoolCapacity(1, stageIndex == 5 ? 50 : 100);
            } else if (progressPercent == 6 || progressPercent == 7) {
                // nothing to load at these stages
            } else if (progressPercent == 8) {
                GameCanvas.placeHead(posX, posY);
                int index = 0;
                Squad actor = Squad.head;
                // The walk stops at the end of the chain or at the first member whose health is
                // not above 0. Members after that one are not placed.
                while (actor != null && ((Sprite)actor).hp > 0) {
                    if (suspended) {
                        ((Sprite)actor).anim = 25;
                        actor.setOffset(0, 0);
                        actor.posture = 9;
                        Squad.cursor.posY = (short)(Squad.head.posY + 48);
                        Squad.updateEnabled = false;
                    } else {
                        ((Sprite)actor).anim = 2;
                        Squad.setPostures((byte)3);
                        actor.setOffset(0, 0);
                        actor.flags = 0;
                        Squad.updateEnabled = true;
                        // The cursor sits 30 pixels from the head, pushed 16 pixels across and 48
                        // down per unit of the head's slot direction. For example, with dirDx
                        // of 1 it lands at posX + 46.
                        Squad.cursor.posX = (short)(Squad.head.posX + 30 + 16 * Sprite.dirDx[((Sprite)Squad.head).facing]);
                        Squad.cursor.posY = (short)(Squad.head.posY + 30 + 48 * Sprite.dirDy[((Sprite)Squad.head).facing]);
                        GameCanvas.cameraX = (short)(Squad.cursor.posX - Viewport.centerX);
                        GameCanvas.cameraY = (short)(Squad.cursor.posY - Viewport.centerY);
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
                    GameCanvas.cameraX = (short)(Squad.cursor.posX - Viewport.centerX);
                    GameCanvas.cameraY = (short)(Squad.cursor.posY - Viewport.centerY);
                    Squad.head.update();
                } else {
                    GameCanvas.glideTo(posX, posY, 1);
                }
                GameCanvas.updateCamera();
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
                    actors[index].enterWorld(true);
                }
            } else if (progressPercent == 11) {
                // Loading is complete. Resetting the counter here lets a later scene change start
                // again at stage 1. The early return skips the collection below.
                progressPercent = 0;
                screenState = 0;
                clipDirty = true;
                eventPending = false;
                nextScene = -1;
                // A value above -1 is an index into actors. That actor is triggered once the scene
                // has finished loading.
                if (nextSceneActor > -1) {
                    actors[nextSceneActor].handleMessage(1, 0, 0);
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
            // Stage 0 clears per-level state and takes the clock start time from clockStartTimes for this
            // level. Both must be done before resources are reloaded.
            if (progressPercent < 1) {
                lives = 0;
                restoreCount = 0;
                loadingGlyphs = null;
                GlyphSet.flushPool(0);
                GlyphSet.flushPool(0);
                GlyphSet.flushPool(1);
                GlyphSet.flushPool(0);
                GlyphSet.flushPool(0);
                clockHours = clockStartTimes[level][0];
                clockMinutes = clockStartTimes[level][1];
                clockSeconds = clockStartTimes[level][2];
                clockTenths = 0;
                elapsedSeconds = 0;
                hudImage = null;
                hudGraphics = null;
                clockImage = null;
                clockGraphics = null;
                System.gc();
                loadOrFlushFonts();
                continueStage = (byte)level;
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
                soundData = null;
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
                spriteBankMask = dataStream.readLong();
                int layerCount = readValue(dataStream, 2);
                tileLayers = new byte[layerCount][][];
                tileFlips = new byte[layerCount][];
                GameCanvas.tileData = new byte[layerCount][];
                layerWidths = new int[layerCount];
                layerHeights = new int[layerCount];
                layerOffsetX = new int[layerCount];
                layerOffsetY = new int[layerCount];
                levelLayerPalettes = new int[layerCount][2][];
                levelLayerImages = new String[layerCount][2][];
                levelObjects = new short[layerCount][2][];
                int layerIndex = 0;
                while (layerIndex < layerCount) {
                    layerOffsetX[layerIndex] = readValue(dataStream, 1);
                    layerOffsetY[layerIndex] = readValue(dataStream, 1);
                    layerWidths[layerIndex] = readValue(dataStream, 1);
                    layerHeights[layerIndex] = readValue(dataStream, 1);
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
                    tileLayers[layerIndex] = new byte[2][];
                    int tileCount = layerWidths[layerIndex] * layerHeights[layerIndex];
                    // Index 1 is read before index 0 because that is the order in the file.
                    tileLayers[layerIndex][1] = GameCanvas.readBytes(dataStream, tileCount);
                    tileLayers[layerIndex][0] = GameCanvas.readBytes(dataStream, tileCount);
                    // tileFlips holds half a byte per tile, rounded up. A 5 by 3 layer has 15
                    // tiles and needs 8 bytes.
                    tileFlips[layerIndex] = GameCanvas.readBytes(dataStream, (tileCount >> 1) + tileCount % 2);
                    readValue(dataStream, 0);
                    GameCanvas.tileData[layerIndex] = GameCanvas.readBytes(dataStream, tileCount);
                    // These keep the largest right and bottom edge seen over all layers. They are
                    // only ever raised here.
                    if (mapColumns < layerOffsetX[layerIndex] + layerWidths[layerIndex]) {
                        mapColumns = layerOffsetX[layerIndex] + layerWidths[layerIndex];
                    }
                    if (mapRows < layerOffsetY[layerIndex] + layerHeights[layerIndex]) {
                        mapRows = layerOffsetY[layerIndex] + layerHeights[layerIndex];
                    }
                    readValue(dataStream, 0);
                    boolean hasDefs = readValue(dataStream, 0) == 1;
                    if (hasDefs) {
                        // Both definition sets are read from slot 1 down to slot 0, matching the
                        // file order.
                        int slot = 1;
                        while (slot >= 0) {
                            int defCount = readValue(dataStream, 0);
                            levelLayerPalettes[layerIndex][slot] = new int[defCount];
                            levelLayerImages[layerIndex][slot] = new String[defCount];
                            int defIndex = 0;
                            while (defIndex < defCount) {
                                levelLayerPalettes[layerIndex][slot][defIndex] = readValue(dataStream, 0);
                                // Each stored name becomes a resource path, for example "x"
                                // becomes "/x.gli".
                                levelLayerImages[layerIndex][slot][defIndex] = new StringBuffer().append("/").append(dataStream.readUTF()).append(".gli").toString();
                                ++defIndex;
                            }
                            // The attribute size is given in bytes and stored as shorts. 10 bytes
                            // gives 5 entries.
                            int attrCount = readValue(dataStream, 1) >> 1;
                            levelObjects[layerIndex][slot] = new short[attrCount];
                            int j = 0;
                            while (j < attrCount) {
                                levelObjects[layerIndex][slot][j] = dataStream.readShort();
                                ++j;
                            }
                            --slot;
                        }
                    } else {
                        // Without definitions, each slot gets one name with palette 0, and
                        // levelObjects for the slot stays null.
                        int slot = 1;
                        while (slot >= 0) {
                            levelLayerPalettes[layerIndex][slot] = new int[1];
                            levelLayerPalettes[layerIndex][slot][0] = 0;
                            levelLayerImages[layerIndex][slot] = new String[1];
                            levelLayerImages[layerIndex][slot][0] = new StringBuffer().append("/").append(dataStream.readUTF()).append(".gli").toString();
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
                    int spriteSize = readValue(dataStream, 3);
                    actors[i] = GameCanvas.readSprite(i, dataStream, spriteSize);
                    ++i;
                }
                System.gc();
                // Each link group keeps four values. Its byte list is created empty at the stored
                // size and filled by the loop below.
                int regionCount = readValue(dataStream, 1);
                regionBounds = new short[regionCount][4];
                linkCounts = new byte[regionCount];
                regionLinks = new byte[regionCount][];
                int k = 0;
                while (k < regionCount) {
                    int byteCount = readValue(dataStream, 3);
                    regionLinks[k] = new byte[byteCount];
                    regionBounds[k][0] = (short)readValue(dataStream, 1);
                    regionBounds[k][1] = (short)readValue(dataStream, 1);
                    regionBounds[k][2] = (short)readValue(dataStream, 1);
                    regionBounds[k][3] = (short)readValue(dataStream, 1);
                    ++k;
                }
                int linkCount = readValue(dataStream, 1);
                linkX = new short[linkCount];
                linkY = new short[linkCount];
                linkFrom = new byte[linkCount];
                linkTo = new byte[linkCount];
                int m = 0;
                while (m < linkCount) {
                    readValue(dataStream, 3);
                    linkX[m] = (short)readValue(dataStream, 1);
                    linkY[m] = (short)readValue(dataStream, 1);
                    linkFrom[m] = (byte)readValue(dataStream, 3);
                    linkTo[m] = (byte)readValue(dataStream, 3);
                    ++m;
                }
                // Each link is listed under two groups, the one named by linkFrom[link] and the
                // one named by linkTo[link]. linkCounts is the fill position for each group.
                byte link = 0;
                while (link < linkCount) {
                    // An index out of range drops only what is left of that record. If the first
                    // store worked, that group's count has already gone up.
                    try {
                        byte fromRegion = linkFrom[link];
                        regionLinks[fromRegion][linkCounts[fromRegion]] = link;
                        ++linkCounts[fromRegion];
                        byte toRegion = linkTo[link];
                        regionLinks[toRegion][linkCounts[toRegion]] = link;
                        ++linkCounts[toRegion];
                    }
                    catch (Exception exception) {
                    }
                    ++link;
                }
                progressPercent = 15;
            } else if (progressPercent < 20) {
                readValue(dataStream, 1);
                int dialogCount = readValue(dataStream, 1);
                unitScripts = new byte[dialogCount][];
                int line = 0;
                while (line < dialogCount) {
                    unitScripts[line] = GameCanvas.readSizedBytes(dataStream, 1);
                    ++line;
                }
                postRecords = GameCanvas.readSizedBytes(dataStream, 1);
                int animCount = readValue(dataStream, 3);
                keyframeSets = new short[animCount][][];
                int sequence = 0;
                while (sequence < animCount) {
                    int keyframeCount = readValue(dataStream, 3);
                    keyframeSets[sequence] = new short[keyframeCount][];
                    int keyframe = 0;
                    while (keyframe < keyframeCount) {
                        int byteSize = readValue(dataStream, 3);
                        // Sizes are in bytes and the frames are shorts, so 12 bytes hold 6 values.
                        int valueCount = byteSize >> 1;
                        keyframeSets[sequence][keyframe] = new short[valueCount];
                        int valueIndex = 0;
                        while (valueIndex < valueCount) {
                            keyframeSets[sequence][keyframe][valueIndex] = dataStream.readShort();
                            ++valueIndex;
                        }
                        ++keyframe;
                    }
                    ++sequence;
                }
                GameCanvas.readStrings(dataStream, false);
                progressPercent = 25;
            } else if (progressPercent < 30) {
                // Level 0 is loaded first, then layers 0 and 1 are set up in that order.
                GameCanvas.switchLayer(0);
                GameCanvas.loadTileBank(0);
                progressPercent = 30;
            } else if (progressPercent < 35) {
                GameCanvas.loadTileBank(1);
                GlyphSet.setPoolCapacity(1, stageIndex == 5 ? 50 : 100);
                progressPercent = 35;
            } else if (progressPercent < 36) {
                progressPercent = 36;
            } else if (progressPercent < 41) {
                resourceStream.close();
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
                // Maps the image count onto 46 to 69, so only the end marker's call reaches 70. With
                // 12 images, the sixth call gives 46 + 23 * 6 / 12 = 57. loadProgress counts calls,
                // one image entry per call.
                progressPercent = 46 + 23 * ++loadProgress / images.length;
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
                    GlyphSet.setPoolCapacity(0, stageIndex == 5 ? 45 : 90);
                    GlyphSet.setPoolCapacity(0, stageIndex == 5 ? 45 : 90);
                    GlyphSet.setPoolCapacity(0, stageIndex == 5 ? 45 : 90);
                    GlyphSet.setPoolCapacity(0, 90);
                }
            } else if (progressPercent < 71) {
                resourceStream = "/b".getClass().getResourceAsStream("/b");
                dataStream = new DataInputStream(resourceStream);
                // The bank count sizes every sprite table, and loadSprites writes into these
                // tables by bank index.
                int bankCount = readValue(dataStream, 1);
                Sprite.bankSources = new int[bankCount];
                Sprite.moduleRects = new byte[bankCount][];
                Sprite.frameParts = new byte[bankCount][];
                Sprite.animFrames = new byte[bankCount][];
                Sprite.frameStarts = new short[bankCount][];
                Sprite.animStarts = new short[bankCount][];
                loadProgress = 0;
                progressPercent = 71;
            } else if (progressPercent < 95) {
                ++loadProgress;
                progressPercent = 71 + 23 * loadProgress / Sprite.bankSources.length;
                // stopPastMask is false here, so loading continues to the end marker or a read
                // error.
                if (!GameCanvas.loadSprites(spriteBankMask, dataStream, false)) {
                    loadProgress = 0;
                    progressPercent = 95;
                }
            } else if (progressPercent < 96) {
                // Kind 14 objects go into this array at stats[1]. Only 0 to 2 fit, and others are
                // dropped.
                GameCanvas.blastObjects = new Sprite[3];
                int objectCount = readValue(dataStream, 1);
                int index = 0;
                while (index < objectCount) {
                    System.gc();
                    int spriteSize = readValue(dataStream, 3);
                    Sprite object = GameCanvas.readSprite(-1, dataStream, spriteSize);
                    // Each kind fills a single field, so a later object of the same kind replaces
                    // an earlier one. Kinds not listed are read and discarded.
                    int kind = object.type;
                    if (kind == 13) {
                        effectSprite = object;
                    } else if (kind == 15) {
                        Squad.cursor = object;
                    } else if (kind == 8) {
                        GameCanvas.cursorEntity = object;
                    } else if (kind == 23) {
                        GameCanvas.doorSprite = object;
                    } else if (kind == 18) {
                        GameCanvas.statusIconSprite = object;
                    } else if (kind == 14) {
                        short objectIndex = object.stats[1];
                        if (objectIndex < 3) {
                            blastObjects[objectIndex] = object;
                        }
                    } else if (kind == 24) {
                        GameCanvas.iconSprite = object;
                    } else if (kind == 4) {
                        GameCanvas.unitAuraSprite = object;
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
                    GameCanvas.animBanks[index].read(stream);
                    if (index <= 3) {
                        if (index == 1 || index == 3) {
                            GameCanvas.animBanks[index].joinPool(0);
                        } else {
                            GameCanvas.animBanks[index].joinPool(0);
                        }
                    } else if (index == 8 || index == 6) {
                        GameCanvas.animBanks[index].joinPool(0);
                    } else if (index == 10 || index == 4) {
                        GameCanvas.animBanks[index].joinPool(0);
                    } else if (index == 22 || index == 16 || index == 20 || index == 24 || index == 9 || index == 15 || index == 5 || index == 7 || index == 19) {
                        GameCanvas.animBanks[index].joinPool(0);
                    } else {
                        GameCanvas.animBanks[index].joinPool(0);
                    }
                } else if (type == 5) {
                    // Type 5 is a palette image. Each byte indexes the palette, and the result is
                    // an ARGB image with alpha kept.
                    int width = readValue(stream, 4);
                    int height = readValue(stream, 4);
                    int paletteSize = readValue(stream, 3);
                    int[] palette = new int[paletteSize];
                    int entry = 0;
                    while (entry < paletteSize) {
                        palette[entry] = readValue(stream, 2);
                        ++entry;
                    }
                    int length = width * height;
                    byte[] indices = GameCanvas.readBytes(stream, length);
                    int[] pixels = new int[length];
                    int pixel = 0;
                    while (pixel < length) {
                        pixels[pixel] = palette[indices[pixel] & 0xff];
                        ++pixel;
                    }
                    GameCanvas.images[index] = Image.createRGBImage(pixels, width, height, true);
                } else {
                    // Other types hold encoded image bytes that the platform decodes.
                    byte[] data = new byte[dataSize];
                    stream.readFully(data);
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
                Sprite.bankSources[index] = GameCanvas.readValue(stream, 1);
                int paletteEntries = GameCanvas.readValue(stream, 4);
                // The palette is kept only when the linked glyph bank is not loaded. Either way it
                // is 4 bytes per entry, so 16 entries take 64 bytes.
                if (GameCanvas.animBanks[Sprite.bankSources[index]] == null) {
                    Sprite.moduleRects[index] = GameCanvas.readBytes(stream, paletteEntries << 2);
                } else {
                    Sprite.moduleRects[index] = null;
                    stream.skipBytes(paletteEntries << 2);
                }
                int rowCount = GameCanvas.readValue(stream, 4);
                // Entry 0 stays 0, and entry i is the running byte total of the first i rows at 4
                // bytes each. Row lengths 3 and 5 give 0, 12, 32. The total must fit in a short.
                Sprite.frameStarts[index] = new short[rowCount + 1];
                int offset = 0;
                int rowIndex = 1;
                while (rowIndex <= rowCount) {
                    int rowLen = GameCanvas.readValue(stream, 3);
                    offset += rowLen << 2;
                    Sprite.frameStarts[index][rowIndex] = (short)offset;
                    ++rowIndex;
                }
                Sprite.frameParts[index] = GameCanvas.readBytes(stream, offset);
                System.gc();
                int colCount = GameCanvas.readValue(stream, 4);
                // Same layout as the row offsets, but the lengths are plain bytes. Lengths 3 and 5
                // give 0, 3, 8.
                Sprite.animStarts[index] = new short[colCount + 1];
                int length = 0;
                int colIndex = 1;
                while (colIndex <= colCount) {
                    int colLen = GameCanvas.readValue(stream, 3);
                    length += colLen;
                    Sprite.animStarts[index][colIndex] = (short)length;
                    ++colIndex;
                }
                Sprite.animFrames[index] = GameCanvas.readBytes(stream, length);
            } else {
                stream.skipBytes(size);
                Sprite.moduleRects[index] = null;
                Sprite.frameStarts[index] = null;
                Sprite.frameParts[index] = null;
                Sprite.animStarts[index] = null;
                Sprite.animFrames[index] = null;
            }
            return true;
        }
        catch (Exception exception) {
            return false;
        }
    }

    private static Sprite readSprite(int id, DataInputStream stream, int size) throws IOException {
        int templateIndex = readValue(stream, 3);
        int overrides = readValue(stream, 3);
        // The size bookkeeping treats a kind-3 read as one byte and a kind-1 read as two. The four
        // bounds cost 8 and x/y cost 4.
        size -= 2;
        short flags;
        // the override bits select which template values are read from the stream
        if ((overrides & ~0x7f) != 0) {
            flags = (short) readValue(stream, 1);
            size -= 2;
        } else {
            // Template rows are laid out as flags, kind, startAnim, four bounds, then default params
            // from index 7 on.
            flags = templates[templateIndex][0];
        }
        Sprite sprite;
        // Bit 0x1000 is tested before 0x100, so flags with both bits set build a Squad.
        if ((flags & 0x1000) != 0) {
            sprite = new Squad();
        } else if ((flags & 0x100) != 0) {
            sprite = new Minion();
        } else {
            sprite = new Sprite();
        }
        sprite.unitId = (short) id;
        sprite.flags = flags & 0xffff;
        sprite.type = (byte) templates[templateIndex][1];
        if ((overrides & 0x40) != 0) {
            sprite.startAnim = (byte) readValue(stream, 3);
            size--;
        } else {
            sprite.startAnim = (byte) templates[templateIndex][2];
        }
        sprite.bounds = new short[4];
        if ((overrides & 0x20) != 0) {
            sprite.bounds[0] = (short) readValue(stream, 1);
            sprite.bounds[1] = (short) readValue(stream, 1);
            sprite.bounds[2] = (short) readValue(stream, 1);
            sprite.bounds[3] = (short) readValue(stream, 1);
            size -= 8;
        } else {
            sprite.bounds[0] = templates[templateIndex][3];
            sprite.bounds[1] = templates[templateIndex][4];
            sprite.bounds[2] = templates[templateIndex][5];
            sprite.bounds[3] = templates[templateIndex][6];
        }
        sprite.posX = (short) readValue(stream, 1);
        sprite.posY = (short) readValue(stream, 1);
        size -= 4;
        int paramCount = templates[templateIndex].length - 7;
        sprite.stats = new short[paramCount];
        System.arraycopy(templates[templateIndex], 7, sprite.stats, 0, paramCount);
        // each remaining entry holds a parameter slot in bits 11-14, an 11-bit value and a sign bit
        int entryCount = size >> 1;
        for (int k = 0; k < entryCount; k++) {
            short entry;
            // Worked example: entry 0x8805 gives slot (0x0800 >> 11) = 1 and value 5, and because
            // the short is negative the sign bit makes stats[1] = -5. This is sign and magnitude,
            // not two's complement. The slot must be below paramCount.
            int slot = ((entry = (short) readValue(stream, 1)) & 0x7800) >> 11;
            sprite.stats[slot] = (short) (entry & 0x7ff);
            if ((entry & ~0x7fff) != 0) {
                sprite.stats[slot] = (short) -sprite.stats[slot];
            }
        }
        // The template must supply at least one param (row length 8 or more), or this index fails.
        sprite.state = sprite.stats[0];
        return sprite;
    }


    public static final void drawHud(int type, int index, int hudValue) {
        if (hudImage == null) {
            hudImage = Image.createImage(240, 21);
            hudGraphics = hudImage.getGraphics();
        }
        switch (type) {
            case 0:
                hudGraphics.setColor(9290478);
                hudGraphics.drawLine(0, 0, 240, 0);
                hudGraphics.setColor(3431020);
                hudGraphics.fillRect(0, 1, 240, 20);
                iconSprite.showFrameAt(5, 0, 113, 22);
                iconSprite.drawSprite(hudGraphics, true);
                iconSprite.showFrameAt(4, 0, 135, 22);
                iconSprite.drawSprite(hudGraphics, true);
                iconSprite.showFrameAt(6, 0, 76, 22);
                iconSprite.drawSprite(hudGraphics, true);
                iconSprite.showFrameAt(4, 0, 98, 22);
                iconSprite.drawSprite(hudGraphics, true);
                break;
            case 2:
                if (activeScreen == null) {
                    // The ammo frame is capped at 8 in mode 8 and at 2 in mode 2.
                    if (difficulty == 8 && hudValue > 8) {
                        hudValue = 8;
                    } else if (difficulty == 2 && hudValue > 2) {
                        hudValue = 2;
                    }
                    if (index == 0) {
                        iconSprite.showFrameAt(4, hudValue, 135, 22);
                        iconSprite.drawSprite(hudGraphics, true);
                        break;
                    }
                    iconSprite.showFrameAt(4, hudValue, 98, 22);
                    iconSprite.drawSprite(hudGraphics, true);
                }
                break;
            case 3:
                if (activeScreen == null) {
                    if (hudValue > 0) {
                        // Health above 180, 132 and 66 picks anims 1, 40 and 41, and anything
                        // lower picks 42. Index 2 draws at x = 150 + 44 = 194.
                        if (hudValue > 180) {
                            iconSprite.showFrameAt(1, 0, 150 + (index * 22), 22);
                        } else if (hudValue > 132) {
                            iconSprite.showFrameAt(40, 0, 150 + (index * 22), 22);
                        } else if (hudValue > 66) {
                            iconSprite.showFrameAt(41, 0, 150 + (index * 22), 22);
                        } else {
                            iconSprite.showFrameAt(42, 0, 150 + (index * 22), 22);
                        }
                        iconSprite.drawSprite(hudGraphics, true);
                    } else if (index > -1) {
                        iconSprite.showFrameAt(3, 0, 150 + (index * 22), 22);
                        iconSprite.drawSprite(hudGraphics, true);
                    }
                }
                break;
            case 5:
                // Cases 5 and 8 redraw only on a changed value. Returning early skips the trailing
                // bar draw and leaves counters[7] untouched, as case 6 does.
                if (hudValue != lastHudValue) {
                    lastHudValue = hudValue;//write the new value over the old
                    drawHud(6, 0, 0);//clear the bar with black
                    hudGraphics.setColor(-9993830);
                    hudGraphics.drawLine(0, 1, 240, 1);
                    drawText(hudGraphics, hudValue, Viewport.centerX, 2, Graphics.TOP | Graphics.HCENTER, 0, 1);
                    break;
                }
                return;
            case 6:
                hudGraphics.setClip(0, 0, 240, 21);
                hudGraphics.setColor(hudValue);
                hudGraphics.fillRect(0, 0, 240, 21);
                return;
            case 7: {
                // -2 forces the next case 5 or 8 call to redraw whatever value it gets.
                lastHudValue = -2;
                drawHud(0, 0, 0);
                drawHud(9, 0, 0);
                drawHud(2, 0, Squad.ammoCounts[0]);
                drawHud(2, 1, Squad.ammoCounts[1]);

                int slot = Squad.rosterCount;
                while (--slot >= 0) {
                    // Bit 0x800 is masked off the slot timer to get the actor index.
                    Squad member = (Squad) actors[Squad.rosterIds[slot] & ~0x800];
                    drawHud(3, member.rosterSlot, ((Sprite) member).hp);
                }
                break;
            }
            case 8:
                if (hudValue != lastHudValue) {
                    drawHud(6, 0, 0);
                    hudGraphics.setColor(-9993830);
                    hudGraphics.drawLine(0, 1, 240, 1);
                    lastHudValue = hudValue;
                    drawText(hudGraphics, hudValue, Viewport.centerX, 2, Graphics.TOP | Graphics.HCENTER, 0, 1);
                    break;
                }
                return;
            case 9:
                if (Squad.mode == 0) {
                    iconSprite.showFrameAt(37, 0, 21, 22);
                } else if (Squad.mode == 8) {
                    iconSprite.showFrameAt(38, 0, 21, 22);
                } else if (Squad.mode == 1) {
                    iconSprite.showFrameAt(39, 0, 21, 22);
                }
                iconSprite.drawSprite(hudGraphics, true);
                break;
            default:
                break;
        }
        // Every case that reaches here redraws anim 7 and sets counters[7].
        iconSprite.showFrameAt(7, 0, 14, 21);
        iconSprite.drawSprite(hudGraphics, true);
        counters[7] = 1;
    }


    public static final void showAlert(int id, byte layer, int val) {
        if (!aimMode) {
            if (layer == 1) {
                // An alert on layer 1 is dropped while counters[4] is set and its timer still
                // runs. The other layers use eventPending the same way.
                if (counters[4] > 0 && alertTimers[layer] > 0) {
                    return;
                }
                counters[4] = 1;
                GameCanvas.setMode((byte) 0x02, 0x14);
                switch (id) {
                    case 49:
                    case 50:
                        if (Squad.hoverTarget != null && Squad.hoverTarget.state == 7 && Squad.actionTimer < 0) {
                            Squad.interactPending = true;
                        }
                        break;
                    default:
                        break;
                }
                playMusic(-1);
            } else {
                if (id == 46) {
                    playMusic(1);
                }
                if (eventPending && alertTimers[layer] > 0) {
                    return;
                }
                eventPending = true;
            }
            // layer indexes alertTimers and alertIds directly, so it must be within both arrays.
            alertTimers[layer] = 20;
            alertIds[layer] = (short) id;
        }
    }


    private static void loadMusic(int id) {
        try {
            if (id > -1) {
                ByteArrayInputStream is = new ByteArrayInputStream(soundData[id]);
                if (id < 0) {
                    musicPlayer = Manager.createPlayer(is, "audio/x-wav");
                } else {
                    musicPlayer = Manager.createPlayer(is, "audio/midi");
                }

                musicPlayer.realize();
                musicPlayer.addPlayerListener(GloftRSVE.canvas);
                return;
            }
            DataInputStream dis = new DataInputStream("/s".getClass().getResourceAsStream("/s"));
            soundData = new byte[dis.readUnsignedByte()][];

            for (int track = 0; track < soundData.length; track++) {

                int size = dis.readUnsignedShort();

                // only the tracks needed for the current screen state and stageIndex are kept
                int mask = (1 << track) & (screenState != 0x18 ? 98305 : stageIndex > 5 ? 221651 : stageIndex == 0 ? 221659 : 614867);
                if ((mask) != 0) {
                    soundData[track] = new byte[size];
                    dis.readFully(soundData[track], 0, size);
                    continue;
                }
                dis.skipBytes(size);
            }
            dis.close();
            currentTrack = -1;
            return;
        } catch (Exception e) {
            return;
        }
    }


    public static final void playMusic(int id) {
        try {

            if (!soundEnabled || id < 0) {
                return;
            }
            // A lower-numbered track never interrupts one that is still playing, and asking for
            // the current id again does nothing.
            if (id >= 0 && (musicPlayer == null || (id > currentTrack || (id < currentTrack
                    && musicPlayer.getState() != Player.STARTED)))) {
                stopMusic(0);
                if (musicPlayer != null) {
                    musicPlayer.close();
                    musicPlayer = null;
                }
                // This is reset before loading, so a failed load leaves no track recorded and the
                // next request retries.
                currentTrack = -1;
                loadMusic(id);
                musicPlayer.start();
                currentTrack = id;
            }
        } catch (Exception e) {
        }
    }


    public final void playerUpdate(Player player, String event, Object eventData) {
        try {
            // Clearing the track here lets playMusic start any track once the current one has
            // ended or stopped.
            if (event == PlayerListener.END_OF_MEDIA || event == PlayerListener.STOPPED) {
                currentTrack = -1;
            }
        } catch (Exception e) {
        }
    }


    public static final void stopMusic(int id) {
        try {
            if (musicPlayer != null) {
                try {
                    // Only a started player is stopped, and the player is
                    // kept so playMusic can close or reuse it. The id is not used.
                    if (musicPlayer.getState() == Player.STARTED) {
                        musicPlayer.stop();
                    }
                } catch (MediaException e) {
                }
                return;
            }
        } catch (Exception e) {
        }
    }


    private static void drawTiles(Graphics graphics, int left, int top, int right, int bottom) {
        // the back buffer wraps around in both directions
        int startX = (left * tileSize + bufferWidth) % bufferWidth;
        int drawY = (top * tileSize + bufferHeight) % bufferHeight;
        for (int row = top; row <= bottom; row++) {
            int drawX = startX;
            for (int col = left; col <= right; col++) {
                int tile;
                if (col >= minCol && col < maxCol && row >= minRow && row < maxRow) {
                    tile = (row - layerOffsetY[currentLayer]) * layerWidths[currentLayer] + col - layerOffsetX[currentLayer];
                } else {
                    tile = -1;
                }
                // While aimMode is set, only tiles with bit 0x40 are drawn and every other cell
                // goes black.
                if (aimMode && tile != -1 && (tileData[currentLayer][tile] & 0x40) == 0) {
                    tile = -1;
                }
                graphics.setClip(drawX, drawY, tileSize, tileSize);
                if (tile >= 0 && (showHiddenTiles || (tileData[currentLayer][tile] & 0x20) == 0)) {
                    byte flipBits = tileFlips[currentLayer][tile >> 1];
                    // Bank 1 is drawn before bank 0, so bank 0 lands on top. An empty bank 1
                    // clears the cell to black first. An empty bank 0 leaves bank 1 as drawn.
                    for (int bank = 1; bank >= 0; bank--) {
                        byte glyph;
                        if ((glyph = tileLayers[currentLayer][bank][tile]) != -1) {
                            int glyphIndex = glyph & 0xff;
                            graphics.setClip(drawX, drawY, tileSize, tileSize);
                            int transform = 0;
                            // two flip bits per bank, two tiles per byte
                            int bit = 1 << 5 - ((tile & 1) << 2) + (bank << 1);
                            if ((flipBits & bit) != 0) {
                                transform = 1;
                            }
                            if ((flipBits & bit >> 1) != 0) {
                                transform |= 2;
                            }
                            backgroundLayers[bank].drawFrame(graphics, glyphIndex, drawX, drawY, transform);
                        } else if (bank > 0) {
                            graphics.setColor(0);
                            graphics.fillRect(drawX, drawY, tileSize, tileSize);
                        }
                    }
                } else {
                    graphics.setColor(0);
                    graphics.fillRect(drawX, drawY, tileSize, tileSize);
                }
                if ((drawX += tileSize) >= bufferWidth) {
                    drawX -= bufferWidth;
                }
            }
            if ((drawY += tileSize) >= bufferHeight) {
                drawY -= bufferHeight;
            }
        }
        drawDeferredSprites(graphics, left, top, right, bottom);
    }


    private static void drawBackdrop(Graphics g, int srcX, int srcY, int width, int height, int destX, int destY) {
        g.setClip(destX, destY, width, height);
        // With the TOP | LEFT anchor, the image pixel at (srcX, srcY) lands on (destX, destY).
        g.drawImage(tileBuffer, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
    }


    public static final void drawDeferredSprites(Graphics graphics, int left, int top, int right, int bottom) {
        int worldX = left * tileSize;
        int worldY = top * tileSize;
        int bufX = (left * tileSize + bufferWidth) % bufferWidth;
        int bufY = (top * tileSize + bufferHeight) % bufferHeight;
        int width = (right - left + 1) * tileSize;
        int height = (bottom - top + 1) * tileSize;
        // areas crossing the buffer edge are drawn in parts
        if (bufX + width > bufferWidth) {
            if (bufY + height > bufferHeight) {
                graphics.setClip(bufX, bufY, bufferWidth - bufX, bufferHeight - bufY);
                for (int k = 0; k < deferredCount; k++) {
                    deferredEntities[k].drawPart(graphics, worldX, worldY, bufX, bufY, bufferWidth - bufX, bufferHeight - bufY);
                }
                graphics.setClip(0, bufY, bufX + width - bufferWidth, bufferHeight - bufY);
                for (int k = 0; k < deferredCount; k++) {
                    deferredEntities[k].drawPart(graphics, worldX + bufferWidth - bufX, worldY, 0, bufY, bufX + width - bufferWidth, bufferHeight - bufY);
                }
                graphics.setClip(bufX, 0, bufferWidth - bufX, bufY + height - bufferHeight);
                for (int k = 0; k < deferredCount; k++) {
                    deferredEntities[k].drawPart(graphics, worldX, worldY + bufferHeight - bufY, bufX, 0, bufferWidth - bufX, bufY + height - bufferHeight);
                }
                graphics.setClip(0, 0, bufX + width - bufferWidth, bufY + height - bufferHeight);
                for (int k = 0; k < deferredCount; k++) {
                    deferredEntities[k].drawPart(graphics, worldX + bufferWidth - bufX, worldY + bufferHeight - bufY, 0, 0, bufX + width - bufferWidth, bufY + height - bufferHeight);
                }
            } else {
                graphics.setClip(bufX, bufY, bufferWidth - bufX, height);
                for (int k = 0; k < deferredCount; k++) {
                    deferredEntities[k].drawPart(graphics, worldX, worldY, bufX, bufY, bufferWidth - bufX, height);
                }
                int wrapWidth = bufX + width - bufferWidth;
                int wrapX = worldX + (bufferWidth - bufX);
                graphics.setClip(0, bufY, wrapWidth, height);
                for (int k = 0; k < deferredCount; k++) {
                    deferredEntities[k].drawPart(graphics, wrapX, worldY, 0, bufY, wrapWidth, height);
                }
            }
        } else if (bufY + height > bufferHeight) {
            graphics.setClip(bufX, bufY, width, bufferHeight - bufY);
            for (int k = 0; k < deferredCount; k++) {
                deferredEntities[k].drawPart(graphics, worldX, worldY, bufX, bufY, width, bufferHeight - bufY);
            }
            int wrapHeight = bufY + height - bufferHeight;
            int wrapY = worldY + (bufferHeight - bufY);
            graphics.setClip(bufX, 0, width, wrapHeight);
            for (int k = 0; k < deferredCount; k++) {
                deferredEntities[k].drawPart(graphics, worldX, wrapY, bufX, 0, width, wrapHeight);
            }
        } else {
            graphics.setClip(bufX, bufY, width, height);
            for (int k = 0; k < deferredCount; k++) {
                deferredEntities[k].drawPart(graphics, worldX, worldY, bufX, bufY, width, height);
            }
        }
    }


    private static void loadRecords() {
        // The array is sized before the store is checked, so a missing or unreadable save leaves
        // every record at zero.
        highScores = new int[stageCount];

        String names[] = RecordStore.listRecordStores();

        if (names == null) {
            return;
        }
        boolean exists = false;
        for (int i = 0; i < names.length; i++) {
            if (names[i].compareTo("RECORD") == 0) {
                exists = true;
                break;//found file
            }
        }
        if (!exists) {
            return;
        }

        try {
            RecordStore recordStore;
            byte[] buf;
            DataInputStream dis;
            recordStore = RecordStore.openRecordStore("RECORD", false);//open existing record without creating a new one

            buf = recordStore.getRecord(1);//grab save data
            recordStore.closeRecordStore();
            dis = new DataInputStream(new ByteArrayInputStream(buf));
            // The read order must match saveRecords: three bytes, then one int per record. A
            // failure partway leaves the fields read so far changed.
            lastUnlockedStage = dis.readByte();
            continueStage = dis.readByte();
            difficulty = dis.readByte();
            // lastUnlockedStage has to be read before the difficulty is updated.
            updateUnlocks();
            for (int c = 0; c < highScores.length; c++) {
                highScores[c] = dis.readInt();
            }
            dis.close();
        } catch (Exception e) {
            return;
        }
    }


    private static void saveRecords() {
        // Nothing is saved unless loadRecords has sized the array.
        if (highScores == null) {
            return;
        }
        try {
            RecordStore recordStore;
            byte[] buf;
            ByteArrayOutputStream bos;
            DataOutputStream dos;
            bos = new ByteArrayOutputStream();
            dos = new DataOutputStream(bos);
            dos.writeByte(lastUnlockedStage);
            dos.writeByte(continueStage);
            dos.writeByte(difficulty);

            for (int c = 0; c < highScores.length; c++) {
                dos.writeInt(highScores[c]);
            }

            buf = bos.toByteArray();

            recordStore = RecordStore.openRecordStore("RECORD", true);
            if (recordStore.getNumRecords() < 1) {
                // The first record added to a store gets id 1, which is the id loadRecords reads.
                recordStore.addRecord(buf, 0, buf.length);
            } else {
                recordStore.setRecord(1, buf, 0, buf.length);//overwrite old save data with new data
            }
            bos.close();
            dos.close();

            recordStore.closeRecordStore();
        } catch (Exception e) {
            return;
        }
    }

    private static void updateRating() {
        levelScores[5] = Squad.chainLength;

        int smallBonus = 50;
        int mediumBonus = 100;
        int largeBonus = 1000;
        if (difficulty == 8) {
            smallBonus = 25;
            mediumBonus = 50;
            largeBonus = 500;
        } else if (difficulty == 2) {
            smallBonus = 100;
            mediumBonus = 200;
            largeBonus = 2000;
        }
        // Worked example in the default mode: scores 1 to 5 of 300, 4, 2, 1 and 0 give -300 + 200
        // + 200 + 1000 + 0 = 1100. Mode 8 halves the bonuses and mode 2 doubles them. The total is
        // floored at 0.
        levelScores[4] = Sprite.initialCount - Sprite.remainingCount;
        levelScores[6] = 0;
        levelScores[6] += 0 - levelScores[1];
        levelScores[6] += levelScores[2] * smallBonus;
        levelScores[6] += levelScores[3] * mediumBonus;
        levelScores[6] += levelScores[4] * largeBonus;
        levelScores[6] += levelScores[5] * largeBonus;
        levelScores[6] = Math.max(levelScores[6], 0);
        barValue = 1;
        // Rating starts at 1. It is 4 when no lives and no ticks remain, and drops to 3 above 200
        // in levelScores[1]. It rises to 5 when the chain covers every slot and levelScores[2] is at least
        // 6. Otherwise restoreCount of 3 or less gives 2.
        if (lives == 0 && restoreCount == 0) {
            barValue = 4;
            if (levelScores[1] > 200) {
                barValue--;
                return;
            }
            if (levelScores[5] >= Squad.rosterCount && levelScores[2] >= 6) {
                barValue++;
                return;
            }
        } else if (restoreCount <= 3) {
            barValue = 2;
        }
    }

    public final void keyPressed(int keyCode) {
        int mask = keyCodeToMask(keyCode);
        // Bits only accumulate here, so a key pressed and released between reads shows in both
        // masks.
        keyDownBits |= mask;
    }

    public final void keyRepeated(int keyCode) {
        keyDownBits |= keyCodeToMask(keyCode);
    }

    public final void keyReleased(int keyCode) {
        int mask = keyCodeToMask(keyCode);
        keyUpBits |= mask;
    }


    static {
        frameCounter = 0;
        musicStartDue = false;
        activeSquad = null;
        activeScreen = null;
        currentLayer = -1;
        screenState = -4;
        previousScreen = 0;
        lastUnlockedStage = 0;
        random = new Random();
    }

    /**
     * Each action bit accepts two key codes. Unknown codes give 0, which trackKeySequences ignores.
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
     * Reads one bit of heldKeys. It is cleared only when it was set and clear is true.
     */
    public static final boolean takeKeyFlag(int flag, boolean clear) {
        boolean set;
        if ((heldKeys & flag) != 0) {
            set = true;
        } else {
            set = false;
        }
        if (set && clear) {
            heldKeys &= ~flag;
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
     * keySequences[group][0] is the position reached in that group's key sequence, starting at 1.
     * Entries 1.. are the key masks expected in order. A matching press advances the group. Any
     * other press resets it to 1 without counting as the first key of a new attempt. A zero press
     * leaves all progress untouched.
     */
    private static void trackKeySequences(int pressed) {
        if (pressed != 0) {
            int group = 0;
            while (group < keySequences.length) {
                int step = keySequences[group][0];
                if ((keySequences[group][step] & pressed) != 0) {
                    step++;
                    if (step == keySequences[group].length) {
                        if (group == 3) {
                            lastUnlockedStage = (byte) (stageCount - 1);
                            canContinue = true;
                        } else if (group == 2) {
                            Squad.ammoCounts[0] = 4;
                            Squad.ammoCounts[1] = 4;
                            drawHud(2, 0, Squad.ammoCounts[0]);
                            drawHud(2, 1, Squad.ammoCounts[1]);
                        } else if (group == 4) {
                            endLevel(Squad.head, 1);
                        } else if (group == 5) {
                            endLevel(Squad.head, -1);
                        }
                        // Completing sequence 0, 1 or 2 toggles the action bit with the same
                        // number.
                        if (group < 3) {
                            if (isActionSet(group)) {
                                actionFlags &= ~(1 << group);
                            } else if (group == 7) {
                                actionFlags = group;
                            } else {
                                actionFlags |= 1 << group;
                            }
                        }
                        step = 1;
                    }
                } else {
                    step = 1;
                }
                keySequences[group][0] = step;
                group++;
            }
        }
    }

    public static final void saveGameState(int index) {
        if (index >= 0) {
            deltaX = actors[index].stats[3];
            if (deltaX >= 0) {
                actors[deltaX].flags |= 16;
                actors[deltaX].flags |= 512;
                actors[deltaX].refresh();
            }
        }
        // savedState slot layout, read back by restoreGameState: 0 index, 1 chain length, 2 objective id,
        // 6 level, 7 and 8 ammo, 9 world, 10 camera id or -1, 11 lives, 15 elapsedSeconds, 16 timeLimit.
        savedState[11] = (short) lives;
        savedState[0] = (short) index;
        savedState[1] = (short) Squad.chainLength;
        savedState[2] = currentObjective.unitId;
        savedState[6] = (short) Sprite.currentStage;
        savedState[7] = (short) Squad.ammoCounts[0];
        savedState[8] = (short) Squad.ammoCounts[1];
        savedState[9] = (short) Sprite.currentScene;
        if (followedSprite != null) {
            savedState[10] = followedSprite.unitId;
        } else {
            savedState[10] = -1;
        }
        savedState[15] = (short) elapsedSeconds;
        savedState[16] = (short) timeLimit;
        // savedScores[k] holds levelScores[k + 1] for k 0..8. Restore copies back only savedScores[1..8]
        // into levelScores[2..9], so levelScores[1] is not restored.
        System.arraycopy(levelScores, 1, savedScores, 0, 9);
        System.arraycopy(Squad.rosterIds, 0, savedRosterIds, 0, 4);
        hasSavedState = true;
        Sprite.checkpointPos = 0;
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null) {
                actors[i].saveState();
            }
        }
    }

    private static void restoreGameState() {
        if (hasSavedState) {
            resetLevelState();
            clockTenths = 0;
            Squad.regrouping = false;
            Squad.attackSlot = -1;
            Squad.cancelTimer = -1;
            for (int row = 0; row < spriteGrid.length; row++) {
                for (int col = 0; col < spriteGrid[row].length; col++) {
                    spriteGrid[row][col] = null;
                }
            }
            Sprite.checkpointPos = 0;
            for (int i = 0; i < actors.length; i++) {
                if (actors[i] != null) {
                    actors[i].loadState();
                }
            }
            // Action flags are held at zero while squads are rebuilt, then put back from savedActions.
            int savedActions = actionFlags;
            actionFlags = 0;
            Squad squad = Squad.head;
            while (squad != null) {
                squad.release();
                squad = squad.nextInChain;
            }
            Squad.head = null;
            for (int i = 0; i < savedRosterIds.length; i++) {
                short entry = savedRosterIds[i];
                if (entry >= 0) {
                    // Clearing bit 2048 (mask -2049) recovers the actor index. A negative entry
                    // marks an empty slot.
                    squad = (Squad) actors[entry & -2049];
                    squad.release();
                    // Sets flags 8 and 512 and clears 1024 and 32768 (mask -33793) before
                    // reinitialising.
                    squad.flags |= 520;
                    squad.flags &= -33793;
                    squad.enterWorld(true);
                    ((Sprite) squad).facing = 0;
                }
            }
            for (int i = 0; i < savedRosterIds.length; i++) {
                short entry = savedRosterIds[i];
                // Only slots tagged with bit 2048 get the 200-point hit and leave updateList.
                // Slot value 0 is excluded here.
                if (entry > 0 && (entry & 2048) == 2048) {
                    squad = (Squad) actors[entry & -2049];
                    squad.takeDamage(null, 200);
                    squad.flags |= 16777216;
                    updateList.removeElement(squad);
                }
            }
            if (Squad.head.posture != 9) {
                Squad.regroup();
            }
            Squad.mode = (byte) Squad.head.stats[8];
            actionFlags = savedActions;
            restoreCount++;
            currentObjective = actors[savedState[2]];
            phase = 0;
            Sprite.currentScene = savedState[9];
            lives = savedState[11];
            elapsedSeconds = savedState[15];
            timeLimit = savedState[16];
            Sprite.currentStage = savedState[6];
            Squad.ammoCounts[0] = savedState[7];
            Squad.ammoCounts[1] = savedState[8];
            drawHud(2, 0, Squad.ammoCounts[0]);
            drawHud(2, 1, Squad.ammoCounts[1]);
            System.arraycopy(savedRosterIds, 0, Squad.rosterIds, 0, 4);
            // Only the first restore lowers savedScores[5], which feeds levelScores[6], by 2000.
            if (restoreCount == 1) {
                savedScores[5] -= 2000;
            }
            System.arraycopy(savedScores, 1, levelScores, 2, 8);
            if (Squad.head == null || Squad.head.posture != 9) {
                // Cursor sits 48 units ahead of the head in its facing direction. The camera
                // starts on the head, offset by the view position.
                Squad.cursor.posX = (short) (Squad.head.posX + (Sprite.dirDx[((Sprite) Squad.head).facing] * 48));
                Squad.cursor.posY = (short) (Squad.head.posY + (Sprite.dirDy[((Sprite) Squad.head).facing] * 48));
                cameraX = (short) (Squad.head.posX - Viewport.centerX);
                cameraY = (short) (Squad.head.posY - Viewport.centerY);
            } else {
                Squad.cursor.posX = Squad.head.posX;
                Squad.cursor.posY = (short) (Squad.head.posY + 48);
                if (suspended) {
                    Squad.cursor.posX = (short) (Squad.cursor.posX + 30);
                }
                cameraX = (short) (Squad.cursor.posX - Viewport.centerX);
                cameraY = (short) (Squad.cursor.posY - Viewport.centerY);
                Squad.head.update();
            }
            // Camera is clamped to 0..maxScrollX horizontally and 0..maxScrollY vertically.
            if (cameraX < 0) {
                cameraX = 0;
            } else if (cameraX > maxScrollX) {
                cameraX = maxScrollX;
            }
            if (cameraY < 0) {
                cameraY = 0;
            } else if (cameraY > maxScrollY) {
                cameraY = maxScrollY;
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
            screenState = 0;
            setMode((byte) 0, 0);
            eventPending = false;
            for (int i = 0; i < 2; i++) {
                alertTimers[i] = 0;
            }
            // If the saved objective is the first one, currentObjective moves on to its next link and the
            // saved camera is not restored.
            if (currentObjective == firstObjective) {
                currentObjective = firstObjective.nextObjective;
            } else if (savedState[10] >= 0) {
                followedSprite = actors[savedState[10]];
            }
            barValue = 0;
            barStep = 1;
            counters[5] = currentObjective.stats[7];
            objectiveDelay = currentObjective.stats[10];
            setMode((byte) 3, -30);
            Minion.recentCountA = 0;
            Minion.recentCountB = 0;
        }
    }

    private static void resetLevelState() {
        Sprite.spawnCount = 0;
        Sprite.nextId = 0;
        counters[2] = 0;
        effectSlots[0] = 0;
        tracerSlots[0] = 0;
        hudPathBuffer[0] = 0;
        // Ten slots at stride 3 starting at index 3 (3, 6, ... 30) are marked -1, so these arrays
        // need at least 31 entries.
        for (int slot = 0; slot < 10; slot++) {
            effectSlots[(slot * 3) + 3] = -1;
            tracerSlots[(slot * 3) + 3] = -1;
            hudPathBuffer[(slot * 3) + 3] = -1;
        }
        followedSprite = null;
        keyframeTime = -1;
        activeKeyframes = null;
        activeScreen = null;
        activeSquad = null;
        Squad.rosterCount = 0;
        Squad.head = null;
        Squad.lastTarget = null;
        Squad.retreating = false;
        if (aimMode) {
            setAimMode(false);
        }
        Squad.dwellTimer = -1;
        updateList.removeAllElements();
        aimAreas.removeAllElements();
        Sprite.alarmList.removeAllElements();
        Sprite.liveAllies.removeAllElements();
        // Collect after emptying the vectors, then trimToSize shrinks their backing arrays so
        // cleared capacity is not kept.
        System.gc();
        updateList.trimToSize();
        aimAreas.trimToSize();
        Sprite.alarmList.trimToSize();
        Sprite.liveAllies.trimToSize();
        waypointCount = 0;
        waypointIndex = 0;
        Squad.deferredTarget = null;
        for (int i = 0; i < 3; i++) {
            Squad.markedTargets[i] = null;
        }
        Squad.markedCount = 0;
        counters[23] = -1;
    }

    public static final void applyKeyframes(short[][] frames, int time) {
        for (int f = 0; f < frames.length; f++) {
            short[] track = frames[f];
            int prevIndex = -1;
            int nextIndex = -1;
            // A track whose first entry has bit 15 set is skipped. Otherwise that entry is the
            // index into actors.
            if ((track[0] & 32768) == 0) {
                Sprite sprite = actors[track[0]];
                // Keys come in groups of four after the actor index: time, x, y, attribute bits.
                // After the scan, prevIndex is the last key at or before time and nextIndex the
                // first key after it. nextIndex stays -1 once the final key has passed. The time
                // must not be earlier than the first key.
                for (int k = 1; k < track.length; k += 4) {
                    if (time < track[k]) {
                        nextIndex = k;
                        break;
                    }
                    prevIndex = k;
                }
                // Attribute bits: 16384 releases the sprite and skips the rest. 32768 clears flag
                // 512, otherwise flag 512 is set. 8192 mirrors into flag bit 1. The low 8 bits go
                // to showFrameAt as the event code.
                short attrs = track[prevIndex + 3];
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
                        x += (track[nextIndex + 1] - x) / (track[nextIndex] - time);
                        y += (track[nextIndex + 2] - y) / (track[nextIndex] - time);
                    }
                    sprite.showFrameAt(track[prevIndex + 3] & 255, time - track[prevIndex], x, y);
                    sprite.enterWorld(true);
                    // Kind 22 raises keyframesDone once its last key has passed. It sets clipDirty
                    // when the next key is at most one tick away.
                    if (sprite.type == 22) {
                        if (nextIndex < 0) {
                            keyframesDone = true;
                        } else if (track[nextIndex] - track[prevIndex] <= 1) {
                            clipDirty = true;
                        }
                    }
                }
            }
        }
    }

    private static void changeState(byte state) {
        System.gc();
        lastSelection = selectedIndex;
        lastSavedSelection = 0;
        heldKeys = 0;
        // The previous state is kept in previousScreen. musicStartDue ends up false only when leaving
        // states 18-23, 30 or 34.
        previousScreen = screenState;
        screenState = state;
        Squad.updateEnabled = false;
        switch (previousScreen) {
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 30:
            case 34:
                musicStartDue = false;
                break;
            default:
                musicStartDue = true;
                break;
        }
        scrollOffset = 999;
        revealEnd = 0;
        screenFrames = -1;
        drawingPreview = false;
        revealCursor = 0;
        revealLineStart = 0;
    }

    private static void fillGradientRect(Graphics graphics, int x, int y, int width, int height, int startColor, int endColor, int extra, int vertical) {
        if (drawingPreview) {
            boolean skip = false;
            if (skip) {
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

    private static void drawPanel(Graphics graphics, int x, int y, int index, int mode, int extra) {
        // With drawingPreview on, mode 1 is drawn only on even screenFrames values.
        if (!drawingPreview || screenFrames % 2 == 0 || mode != 1) {
            Sprite panel;
            if (index == -1) {
                panel = bombSprite;
            } else {
                panel = panelSprites[index];
            }
            panel.flags = 0;
            // A type 16 panel in mode 0 first blacks out the whole 240x320 screen.
            if (panel.type == 16 && mode == 0) {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(-16777216);
                graphics.fillRect(0, 0, 240, 320);
            }
            // The frame index advances on every draw before the frame event runs.
            int nextFrame = panel.frameIndex + 1;
            panel.frameIndex = nextFrame;
            panel.showFrameAt(mode, nextFrame, x, y);
            panel.drawSprite(graphics, true);
        }
    }

    private static String[] splitFields(String text, int delimiter) {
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
            altLabels = null;
            itemCounts = null;
        }
        try {
            String text = stream.readUTF();
            if (primary) {
                labels = splitFields(text, 126);
            } else {
                altLabels = splitFields(text, 126);
            }
        } catch (Exception e) {
        }
    }

    private static void loadSharedResources() {
        try {
            DataInputStream graphicsStream;
            int i;
            loadOrFlushFonts();
            DataInputStream stream = new DataInputStream("/t".getClass().getResourceAsStream("/t"));
            readStrings(stream, true);
            readStrings(stream, false);
            stream.close();
            String version = ((MIDlet) GloftRSVE.midlet).getAppProperty("MIDlet-Version");
            if (version != null) {
                String text = altLabels[23];
                if (version != null) {
                    // The 5-character placeholder "X.X.X" in entry 23 is replaced by the
                    // MIDlet-Version property.
                    i = text.indexOf("X.X.X");
                    altLabels[23] = new StringBuffer().append(text.substring(0, i)).append(version).append(text.substring(i + 5)).toString();
                }
            }
            Minion.recentUnitsA = new Sprite[10];
            Minion.recentUnitsB = new Sprite[10];
            loadMusic(-1);
            loadRecords();
            stream = new DataInputStream("/m".getClass().getResourceAsStream("/m"));
            // Both tags must be read before the counts, and they are passed later to the image and
            // sprite loaders.
            long imageTag = stream.readLong();
            long spriteTag = stream.readLong();
            int resourceCount = readValue(stream, 1);
            panelSprites = new Sprite[resourceCount];
            for (i = 0; i < resourceCount; i++) {
                panelSprites[i] = readSprite(i, stream, readValue(stream, 3));
            }
            stream.close();
            graphicsStream = new DataInputStream("/o".getClass().getResourceAsStream("/o"));
            resourceCount = readValue(graphicsStream, 1);
            images = new Image[resourceCount];
            animBanks = new GlyphSet[resourceCount];
            // Loaders are called until they return false. The image arrays and the six per-level
            // sprite arrays must be sized beforehand.
            while (loadImages(imageTag, graphicsStream, false)) {
            }
            resourceCount = readValue(graphicsStream, 1);
            Sprite.bankSources = new int[resourceCount];
            Sprite.moduleRects = new byte[resourceCount][];
            Sprite.frameParts = new byte[resourceCount][];
            Sprite.animFrames = new byte[resourceCount][];
            Sprite.frameStarts = new short[resourceCount][];
            Sprite.animStarts = new short[resourceCount][];
            while (loadSprites(spriteTag, graphicsStream, true)) {
            }
            graphicsStream.close();
            GlyphSet.setPoolCapacity(0, 90);
            GlyphSet.setPoolCapacity(0, 90);
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void updateUnlocks() {
        canContinue = false;
        canLoad = false;
        difficultyOptions = 0;
        // lastUnlockedStage above 0 allows saving at difficulty 1, and above 3 selects difficulty 2.
        // canLoad is always cleared here.
        if (lastUnlockedStage > 0) {
            difficultyOptions = 1;
            canContinue = true;
        }
        if (lastUnlockedStage > 3) {
            difficultyOptions = 2;
        }
    }
}
