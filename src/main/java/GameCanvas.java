import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Nearly all state is static, so every instance shares it. Each construction replaces
 * levelBuffers.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static Sprite[] sprites;
    private static Sprite selectedSprite;
    public static Sprite playerSprite;
    public static Sprite cursorSprite;
    public static Sprite targetSprite;
    public static Sprite markerSprite;
    public static Sprite effectSprite;
    public static Sprite arrowSprite;
    public static Sprite iconSprite;
    public static Sprite frameSprite;
    public static Sprite panelSprite;
    private static Sprite backgroundSprite;
    public static int gameState = 0;
    public static byte gameMode;
    private static int stateTimer;
    private static boolean paused = false;
    public static Sprite[] unitSprites;
    public static Squad activeSquad = null;
    public static Sprite focusedSprite = null;
    public static byte selectedIndex = -1;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int scrollX;
    private static int scrollY;
    private static int[] rowOffsets;
    private static int[] columnOffsets;
    private static int[] tileColors;
    private static int[] tileFlags;
    public static byte[][] mapTiles;
    public static int mapWidth;
    public static int mapHeight;
    private static short[][] tileAnimations;
    private static byte[] tileTypes;
    private static byte[][] tileLayers;
    private static short[] objectXs;
    private static short[] objectYs;
    private static byte[] objectTypes;
    private static byte[] objectStates;
    public static byte[][] levelData;
    public static byte[] levelFlags;
    public static short cameraX;
    public static short cameraY;
    private static short targetCameraX;
    private static short targetCameraY;
    public static short[] bounds = new short[4];
    /**
     * 24, 20 and 8 are initial capacities only. A Vector grows past them.
     */
    public static Vector activeObjects = new Vector(24);
    public static Vector pendingObjects = new Vector(20);
    public static Vector messages = new Vector(8);
    private static Sprite leftSprite;
    private static Sprite rightSprite;
    public static short[] spawnXs;
    public static short[] spawnYs;
    public static Sprite[][] spriteGroups;
    private static Sprite[] cachedSprites;
    private static short[] pathNodes;
    private static short pathLength = -1;
    public static boolean soundEnabled;
    private static int soundVolume;
    public static boolean vibrationEnabled;
    public static Random random = new Random();
    public static byte nextScreen = -4;
    private static byte screenIndex = 0;
    private static byte previousScreen = 0;
    private static GlyphSet[] glyphSets;
    private static GlyphSet activeGlyphSet = null;
    private static int[] textWidths;
    private static byte textAlign;
    public static int frameCounter = 0;
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static boolean bufferDirty = false;
    private static boolean repaintAll = true;
    private static byte fadeStep = 0;
    private static byte fadeDirection = 0;
    private static boolean fading = false;
    private static byte fadeSpeed = 2;
    public static boolean running;
    private static Image screenImage;
    public static Graphics screenGraphics;
    private static int screenColor;
    private static short[] imageOffsets;
    public static Image[] images;
    public static GlyphSet[] fonts;
    private static GlyphSet[] titleGlyphSets = new GlyphSet[2];
    private static String[] texts;
    private static String[] menuTexts;
    private static short[] textOffsets;
    private static short[][] textLines;
    private static int[] softKeyWidths;
    private static byte[][][] animations;
    private static int animFrame;
    private static int animTimer;
    private static byte[][] animFrames;
    private static int loadProgress;
    private static Font smallFont;
    private static InputStream resourceStream;
    private static DataInputStream dataStream;
    private static long lastFrameTime;
    private static long frameDelta;
    private static int fpsCount;
    private static int fps;
    private static long startTime;
    private static byte lastKey;
    private static boolean keyPressed;
    private static String inputText;
    private static byte[] softKeys;
    private static short[] softKeyLabels;
    private static boolean showPopup;
    private static int popupTimer;
    private static long popupStart;
    private static Image popupImage;
    private static Image popupBackground;
    public static byte difficulty;
    public static boolean tutorialShown;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int dragStartX;
    private static int dragStartY;
    private static int dragX;
    private static int dragY;
    private static byte[][] schedule;
    private static int scheduleIndex;
    private static Image minimapImage;
    private static Graphics minimapGraphics;
    private static Sprite hoverSprite;
    public static boolean levelWon;
    public static boolean levelLost;
    public static boolean levelEnded;
    private static boolean victoryShown;
    private static short[] scores;
    private static int highlightRow;
    private static int highlightColumn;
    private static long timerStart;
    private static byte[][] visibility;
    private static byte[][] explored;
    private static int gridWidth;
    private static int gridHeight;
    private static byte[] unitCounts;
    private static boolean[] unlocked;
    private static boolean[] completed;
    private static byte[] directions;
    private static byte[] clockwiseOrder;
    private static byte[] counterClockwiseOrder;
    private static byte[] rightFirstOrder;
    private static byte[] leftFirstOrder;
    private static short moveFromX;
    private static short moveFromY;
    private static short moveToX;
    private static short moveToY;
    private static byte moveDirection;
    private static int menuIndex;
    private static int menuTop;
    private static int menuCount;
    private static int menuItemHeight;
    private static int menuWidth;
    private static int menuScroll;
    private static byte[][] levelBuffers;
    private static byte[] playerSides;
    private static int currentPlayer;
    private static int playerCount;
    private static int pointerX;
    private static int pointerY;
    private static boolean pointerDown;
    private static int statusX;
    private static int statusY;
    private static int statusWidth;
    private static int statusHeight;
    private static int statusValue;
    private static int statusMax;
    private static int statusTimer;
    public static int selectedX;
    public static int selectedY;
    private static boolean selectionLocked;
    public static int[] counters;
    public static boolean showHints;
    private static int hintIndex;
    private static int hintTimer;
    private static short[] effectXs;
    private static short[] effectYs;
    private static byte[] effectTypes;
    private static int effectIndex;
    private static int[] particleXs;
    private static int[] particleYs;
    public static int[] particleLifetimes;
    private static int particleCount;
    private static int particleColor;
    private static int particleTimer;
    private static short[] outlinePoints;
    private static int outlineX;
    private static int outlineY;
    private static int outlineScale;
    private static Font labelFont;
    private static int labelIndex;
    private static int[] flameColors;
    private static int[] glowColors;
    private static int[] dialogSize;
    public static byte dialogType;
    public static short dialogX;
    public static short dialogY;
    public static boolean dialogOpen;
    public static int dialogResult;
    private static int[][][] layouts;
    private static String[][][] pagedTexts;
    private static short[][][] pageOffsets;
    private static int pageIndex;
    private static boolean pageChanged;
    private static int pageCount;
    private static byte[][] soundData;
    private static Player player;
    private static int currentTrack;
    private static int nextTrack;
    private static int trackLoops;
    private static int trackVolume;
    public static Sprite[] squadSprites;
    public static int turnNumber;
    public static int turnPhase;
    public static int turnTimer;
    public static int turnCount;
    private static int aiStep;
    private static int aiTimer;
    private static int[][] waveTable;
    private static int waveIndex;
    private static int waveTimer;
    private static short[] statistics;
    private static int[] rankings;
    private static short[] rewardIds;
    private static boolean rewardsGiven;
    public static short[][][] missionData;
    public static short[][] missionGoals;
    public static int missionIndex;
    public static boolean missionActive;
    private static Sprite[] reserveSprites;
    public static int[] levelScores;
    private static int mapCursor;
    private static int mapSelection;
    private static int mapScroll;
    private static Image overlayImage;
    private static Graphics overlayGraphics;
    public static boolean overlayVisible;
    private static int shakeX;
    private static int shakeY;
    private static int shakeTimer;
    private static boolean leftHeld;
    private static boolean rightHeld;
    private static boolean fireHeld;
    private static byte holdCounter;

    static {
        new StringBuffer(64);
        softKeyWidths = new int[2];
        loadProgress = 0;
        // Arguments 0, 0, 8 are FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
        smallFont = Font.getFont(0, 0, 8);
        Font.getFont(0, 1, 16);
        Font.getFont(0, 1, 0);
        fpsCount = 0;
        fps = 0;
        // Taken when the class is initialised, not when the first frame runs.
        startTime = System.currentTimeMillis();
        inputText = "";
        softKeys = new byte[2];
        softKeyLabels = new short[2];
        int[] highlightColors = {16711680, 16777215, 65280, 16776960};
        showPopup = false;
        popupTimer = 10;
        popupStart = 0L;
        popupImage = null;
        popupBackground = null;
        difficulty = 4;
        tutorialShown = false;
        // Eleven rows of three bytes. The last four rows are identical.
        schedule = new byte[][]{{22, 30, 0}, {22, 40, 30}, {22, 50, 30}, {23, 10, 30}, {23, 20, 30}, {23, 30, 30},
                {23, 40, 30}, {23, 50, 30}, {23, 50, 30}, {23, 50, 30}, {23, 50, 30}};
        scheduleIndex = 0;
        hoverSprite = null;
        levelWon = false;
        levelLost = false;
        levelEnded = false;
        victoryShown = false;
        scores = new short[4];
        highlightRow = -1;
        highlightColumn = -1;
        // Each order lists seven of the eight values 0 to 7 and always starts with 0. The value 4
        // never appears, so no order ever tries it.
        clockwiseOrder = new byte[]{0, 1, 7, 2, 6, 3, 5};
        // Same values as clockwiseOrder, but 7 comes before 1, 6 before 2 and 5 before 3.
        counterClockwiseOrder = new byte[]{0, 7, 1, 6, 2, 5, 3};
        // Unlike the two alternating orders, this one takes 1 and 2 before either of 7 and 6.
        // leftFirstOrder mirrors it with 7 and 6 first.
        rightFirstOrder = new byte[]{0, 1, 2, 7, 6, 3, 5};
        leftFirstOrder = new byte[]{0, 7, 6, 1, 2, 5, 3};
        playerSides = new byte[2];
        currentPlayer = 0;
        playerCount = 1;
        pointerX = -1;
        pointerY = -1;
        pointerDown = false;
        selectedX = -1;
        selectedY = -1;
        selectionLocked = false;
        counters = new int[26];
        showHints = true;
        hintIndex = 0;
        hintTimer = 0;
        // effectXs, effectYs and effectTypes are parallel arrays of 8 and must keep the same
        // length.
        effectXs = new short[8];
        effectYs = new short[8];
        effectTypes = new byte[8];
        effectIndex = -1;
        // particleXs, particleYs and particleLifetimes are parallel arrays of 31. A length change
        // must be made to all three.
        particleXs = new int[31];
        particleYs = new int[31];
        particleLifetimes = new int[31];
        particleTimer = 0;
        // Read as x,y pairs, this is 25 points within 0..175 by 0..174. The pair 37,67 opens the
        // list, returns as the 22nd point and closes it, so the path ends where it began.
        outlinePoints = new short[]{37, 67, 2, 30, 54, 39, 50, 1, 86, 26, 118, 34, 100, 0, 118, 0, 118, 34, 175, 8, 133,
                60, 175, 81, 143, 94, 172, 126, 124, 122, 124, 174, 93, 135, 71, 173, 61, 127, 4, 153, 40, 100, 37, 67,
                0, 93, 0, 81, 37, 67};
        outlineX = 0;
        outlineY = 0;
        outlineScale = 0;
        (labelFont = Font.getFont(0, 0, 8)).getHeight();
        labelIndex = -1;
        // Read as 0xRRGGBB, the values are 0x333300, 0x663300, 0xCC6600 and 0xFF6633, then four
        // entries of 0xFFFFFF. The ramp ends on white.
        flameColors = new int[]{3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
        dialogSize = new int[2];
        dialogType = -1;
        dialogOpen = false;
        dialogResult = -1;
        pageIndex = -2;
        pageChanged = false;
        pageCount = -1;
        squadSprites = new Sprite[10];
        turnPhase = 0;
        turnTimer = 0;
        turnCount = 0;
        aiStep = 0;
        aiTimer = 0;
        // Rows differ in length (7, 7, 7, 6, 8 and 8 entries) and each starts with 1, so readers
        // must go by each row's own length. Most values are single powers of two. 65 is 64+1, 4098
        // is 4096+2 and 260 is 256+4.
        waveTable = new int[][]{{1, 256, 1024, 128, 1024, 1024, 128}, {1, 2048, 2048, 1024, 4096, 128, 64},
                {1, 64, 64, 256, 2048, 2048, 1024}, {1, 65, 65, 4098, 4098, 260},
                {1, 1024, 256, 64, 4096, 4096, 256, 1024}, {1, 64, 64, 64, 16, 16, 1024, 256}};
        waveTimer = 0;
        statistics = new short[17];
        rankings = new int[9];
        rewardIds = new short[4];
        rewardsGiven = false;
        missionIndex = -1;
        missionActive = true;
        int[] frameCounts = {0, 4, 4, 4, 6, 6, 6, 6, 4, 4, 4, 4, 4, 4, 5, 1, 6, 2, 5, 1, 1, 1, 1, 9, 4, 8, 6, 4, 4, 9, 6,
                11, 4, 5, 4, 9};
        levelScores = new int[11];
        mapSelection = -1;
        shakeX = 0;
        shakeY = 0;
        shakeTimer = -1;
        leftHeld = false;
        rightHeld = false;
        fireHeld = false;
        holdCounter = 0;
    }

    /**
     * The first call reads both glyph sets. A later call, with glyphSets already set, releases
     * instead of reloading. Any exception ends the call without a report.
     */
    private static void loadGlyphSets() {
        try {
            if (glyphSets != null) {
                GlyphSet.release(2);
                System.gc();
                return;
            }
            (glyphSets = new GlyphSet[2])[0] = new GlyphSet();
            glyphSets[1] = new GlyphSet();
            // "/f".getClass() is String.class. The leading slash makes the path absolute from the
            // root of the application's resources.
            DataInputStream stream = new DataInputStream("/f".getClass().getResourceAsStream("/f"));
            // Both sets come from one stream, so set 0 must be read in full before set 1. Swapping
            // these steps would misread both.
            glyphSets[0].read(stream);
            glyphSets[0].prepare(2);
            glyphSets[1].read(stream);
            glyphSets[1].prepare(2);
            stream.close();
            // Runs only after both sets have been read and prepared.
            GlyphSet.allocate(2, 60);
            return;
        } catch (Exception e1) {
            return;
        }
    }

    public GameCanvas() {
        // Full-screen mode hides the soft-key area, so the canvas gets the whole display.
        setFullScreenMode(true);
        // The sizes come out as 4, 16, 64, 256 and 1024 bytes, 1364 in all.
        levelBuffers = new byte[5][];
        // each level holds four times as many entries as the one before
        for (int i2 = 0, size = 4; i2 < 5; i2++, size <<= 2)
            levelBuffers[i2] = new byte[size];
    }
}
