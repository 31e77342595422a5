import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    public static Sprite[] objects;
    public static Sprite focusObject;
    public static Sprite target;
    public static Sprite activeEntity;
    public static int frameCounter = 0;
    public static byte mode;
    private static int storedValue;
    private static boolean paused3 = false;
    public static Sprite activeScreen = null;
    private static int lives2;
    private static int entityCount;
    private static int camOffsetY;
    private static int phase;
    public static boolean paused2;
    public static byte gameState = -4;
    private static byte fadeLevel = 0;
    private static byte fadeDirection = 0;
    private static GlyphSet popup = null;
    private static int[] records;
    private static byte difficulty;
    public static int frameCounter2 = 0;
    private static boolean hasFocus = false;
    private static boolean firstRun = true;
    private static byte maxMenuIndex = 0;
    private static byte currentLevel = 0;
    public static boolean clipDirty;
    private static int bonusTimer;
    private static int animFrame;
    private static long secondStart;
    private static boolean gameStarted;
    private static byte[] alertTimers;
    private static boolean eventPending;
    private static int bonus;
    private static long pauseStart;
    private static Image splashImage;
    private static Image logoImage;
    public static byte gameMode;
    private static int lastMenuChoice;
    private static int hideCounter;
    private static long lastFrameTime;
    private static boolean finished;
    private static boolean easyMode;
    public static int[] counters;
    private static int loadStep;
    public static byte mapId;
    public static short cameraTargetX;
    public static short cameraTargetY;
    private static boolean optionLocked;
    public static int idleTicks;
    private static int keyDownBits;
    private static int keyUpBits;
    public static short[][] levelData;
    public static int levelDataIndex;
    public static boolean hasNextLevel;
    public static int[] bulletCountByType;
    private static int lastState;
    private static int lastHitIndex;
    private static Image backgroundImage;
    private static Graphics bufferGraphics;
    public static boolean blinking;
    private static int lastSavedSelection;
    private static int lastSelection;
    private static boolean canSave;
    private static byte difficulty2;

    public final void run() {
        try {
            while (firstRun) {
                // While hasFocus is set, the loop only yields. No input is read, no state advances
                // and nothing is repainted.
                if (hasFocus) {
                    Thread.yield();
                    continue;
                }
                boolean handled = false;
                // frameCounter2 stays within 0..10000 and wraps back to 0 after 10000.
                if (++frameCounter2 > 10000) {
                    frameCounter2 = 0;
                }
                // While hideCounter is positive, all key state is discarded for that many frames.
                if (hideCounter > 0) {
                    idleTicks = 0;
                    keyDownBits = 0;
                    keyUpBits = 0;
                    --hideCounter;
                }

                // Any exception in a frame's update is swallowed. The frame still repaints and
                // keeps its pacing.
                try {
                    // keys pressed and released within the same frame stay held for one more frame
                    int pressedAndReleased = keyDownBits & keyUpBits;
                    // A new press of any key in the 0x6174f mask first drops the held 0x154f bits.
                    // Keys in that group held earlier do not stay set alongside the new press.
                    if ((keyDownBits & 0x6174f) != 0) {
                        idleTicks &= ~0x154f;
                    }

                    // Order matters: presses are added, then releases removed, then taps added
                    // back. For a key pressed and released in one frame, it reads as held this
                    // frame. Its bit stays in keyUpBits, so it is cleared next frame.
                    idleTicks |= keyDownBits;
                    idleTicks &= ~keyUpBits;
                    idleTicks |= pressedAndReleased;
                    keyDownBits = 0;
                    keyUpBits = pressedAndReleased;
                    // The 0x4f mask test is true exactly when bit 0x40 is set, because the other
                    // masked bits add at most 15.
                    if (counters[19] != -1 && paused2 && gameState == 0 && (counters[19] & 0x4f) >= 64) {
                        if (counters[19] >= 66) {
                            if (!paused2) {
                                idleTicks &= ~0x200;
                            }
                        } else {
                            idleTicks &= ~0x80;
                        }
                        idleTicks &= ~0x10;
                    }

                    switch (gameState) {
                        case -4:
                            changeState((byte) -3);
                            // Case -4 falls through into -3, so the deadline is checked in the
                            // same frame it is set.
                            pauseStart = System.currentTimeMillis() + 1500L;
                        case -3:
                            try {
                                if (pauseStart < System.currentTimeMillis()) {
                                    changeState((byte) -2);
                                    splashImage = null;
                                }
                            } catch (Exception e) {
                            }

                            // The deadline moves 1 ms later every frame. At about 58 ms per frame,
                            // the 1500 ms splash lasts roughly 26 ms longer.
                            ++pauseStart;
                            break;
                        case -2:
                            changeState((byte) -1);
                            // Case -2 falls through into -1 in the same way as -4 into -3.
                            pauseStart = System.currentTimeMillis() + 1500L;
                        case -1:
                            try {
                                if (pauseStart < System.currentTimeMillis()) {
                                    changeState((byte) 8);
                                    logoImage = null;
                                }
                            } catch (Exception e) {
                            }

                            ++pauseStart;
                            break;
                        case 0:
                            // The 131072 key restarts the level in every mode except 3.
                            if (mode != 3 && takeKeyFlag(131072, true)) {
                                restartLevel();
                                break;
                            }
                            // paused3 acts as a one-shot request. Level music starts once and the
                            // flag is cleared. Difficulties 0, 3 and 4 use track 17, 1 and 2 use
                            // track 19, and others start nothing.
                            if (paused3 && mode == 4 && levelData != null) {
                                paused3 = false;
                                switch (difficulty) {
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
                            ++animFrame;
                            // About once per second animFrame resets. While mode is 0 or below,
                            // bulletCountByType[1] grows by one, capped at 999.
                            if (System.currentTimeMillis() - secondStart > 1000L) {
                                animFrame = 0;
                                secondStart = System.currentTimeMillis();
                                if (mode <= 0 && bulletCountByType[1] < 999) {
                                    ++bulletCountByType[1];
                                }
                            }
                            break;
                        case 1:
                            if (finished) {
                                changeState((byte) 27);
                                break;
                            }
                            bonusTimer = 0;
                            changeState((byte) 24);
                            break;
                        case 2: {
                            // For the first 10 frames playMusic(15) is called each frame, and any
                            // queued menu sound is cancelled.
                            if (bonus < 10) {
                                ++bonus;
                                playMusic(15);
                                lastMenuChoice = -1;
                            } else if (paused3) {
                                paused3 = false;
                                playMusic(15);
                            }

                            ++lastState;
                            if (animFrame % 30 == 0) {
                                System.gc();
                            }

                            updateActions(idleTicks);
                            if (takeKeyFlag(5130, true)) {
                                ++lastHitIndex;
                            } else if (takeKeyFlag(325, true)) {
                                --lastHitIndex;
                            }

                            // The menu has 7 rows when saving is possible and 6 when it is not.
                            // lastIndex is 6 or 5, and the cursor wraps at both ends.
                            int itemCount = 8;
                            if (!canSave) {
                                --itemCount;
                            }
                            --itemCount;

                            int lastIndex = itemCount - 1;
                            if (lastHitIndex < 0) {
                                lastHitIndex = lastIndex;
                            } else if (lastHitIndex > lastIndex) {
                                lastHitIndex = 0;
                            }

                            if (takeKeyFlag(393728, true)) {
                                // menu commands are numbered from 1025 upwards
                                int command;
                                // Menu rows map to commands depending on canSave. With canSave,
                                // rows 0..6 give actions 1,2,4,6,7,8,9. Without it, rows 0..5 give
                                // actions 0,4,6,7,8,9. For example, with canSave row 3 is
                                // 1030+1+3-3 = 1031, which is action 6. Actions 3 and 5 are never
                                // produced here.
                                if (lastHitIndex == 0) {
                                    command = canSave ? 1026 : 1025;
                                } else if (lastHitIndex == 1) {
                                    command = canSave ? 1027 : 1029;
                                } else if (lastHitIndex == 2) {
                                    if (!canSave) {
                                        command = 1031;
                                    } else {
                                        command = 1029;
                                    }
                                } else {
                                    int base;
                                    if (canSave) {
                                        base = 1030;
                                    } else {
                                        base = 1031;
                                    }
                                    command = base + 1 + lastHitIndex - 3;
                                }

                                int action;
                                switch (action = command - 1025) {
                                    case 0:
                                        difficulty = 0;
                                        bonusTimer = 0;
                                        changeState((byte) 24);
                                        break;
                                    case 1:
                                        difficulty = currentLevel;
                                        bonusTimer = 0;
                                        changeState((byte) 24);
                                        break;
                                    case 2:
                                        changeState((byte) 18);
                                        lastHitIndex = 0;
                                        break;
                                    case 3:
                                        difficulty = 10;
                                        bonusTimer = 0;
                                        changeState((byte) 24);
                                        break;
                                    case 4:
                                        changeState((byte) 34);
                                        lastHitIndex = 0;
                                        break;
                                    case 5:
                                        changeState((byte) 10);
                                        break;
                                    case 6:
                                        changeState((byte) 19);
                                        break;
                                    case 7:
                                        changeState((byte) 20);
                                        lastHitIndex = 0;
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
                            idleTicks = 0;
                            break;
                        }
                        case 3:
                            gameState = 1;
                            break;
                        case 5:
                            resetGame();
                            loadResources2();
                            if (phase == 1) {
                                changeState((byte) 26);
                                break;
                            }
                            changeState((byte) 2);
                            playMusic(15);
                            lastHitIndex = 0;
                            break;
                        case 6:
                            paused3 = false;
                            if (levelData != null) {
                                // Keyframes are replayed one index per call until applyKeyframes
                                // sets hasNextLevel. This loop ends only through that flag.
                                while (!hasNextLevel) {
                                    applyKeyframes(levelData, levelDataIndex++);
                                }

                                if (hasNextLevel) {
                                    updateGame();
                                    updateState();
                                }
                            }

                            restoreGameState();
                            updateGame();
                            break;
                        case 7:
                            resetGame();
                            firstRun = false;
                            break;
                        case 8:
                            // Loading runs one step per frame. Step -1 starts the glyph animation,
                            // step 43 releases it and loads resources, and step 44 moves to state
                            // 15. Steps 0..42 give 43 frames, about 2.5 s.
                            if (loadStep == -1) {
                                // The absolute path "/g" is looked up from the root of the
                                // application's resources.
                                DataInputStream stream = new DataInputStream("/g".getClass().getResourceAsStream("/g"));
                                popup = new GlyphSet();
                                popup.load(stream);
                                popup.prepare(0);
                                GlyphSet.start(0, 90);
                                stream.close();
                            } else if (loadStep == 43) {
                                popup = null;
                                GlyphSet.stop(0);
                                loadResources();
                                loadResources2();
                            } else if (loadStep > 43) {
                                changeState((byte) 15);
                            }

                            ++loadStep;
                            break;
                        case 9:
                            advanceScene(mapId, cameraTargetX, cameraTargetY);
                            break;
                        case 15:
                            // fadeLevel is bumped once lastState exceeds 60, and the state then
                            // leaves for 16 while fadeLevel is positive.
                            if (lastState > 60) {
                                ++fadeLevel;
                                lastState = 0;
                                if (fadeLevel > 0) {
                                    changeState((byte) 16);
                                }
                            }

                            ++lastState;
                            break;
                        case 16:
                            // Accepting with 393728 sets optionLocked and plays a sound. Backing
                            // out with 65536 clears it. Either way the next state is 17.
                            if (takeKeyFlag(393728, true)) {
                                optionLocked = true;
                                playMusic(0);
                                handled = true;
                            } else if (takeKeyFlag(65536, true)) {
                                optionLocked = false;
                                handled = true;
                            }

                            if (handled) {
                                changeState((byte) 17);
                            }
                            break;
                        case 17: {
                            if (bonus < 10) {
                                ++bonus;
                                playMusic(15);
                                lastMenuChoice = -1;
                            } else if (paused3) {
                                paused3 = false;
                                playMusic(15);
                            }

                            boolean anyKey;
                            if (idleTicks != 0) {
                                idleTicks = 0;
                                anyKey = true;
                            } else {
                                anyKey = false;
                            }

                            // Any held key leaves this screen for the main menu.
                            if (anyKey) {
                                changeState((byte) 2);
                                lastHitIndex = 0;
                                break;
                            }
                            ++lastState;
                            break;
                        }
                        case 18:
                            if (takeKeyFlag(5130, true)) {
                                // Level choice wraps within 0..maxMenuIndex, and the chosen index
                                // becomes the difficulty.
                                if (++lastHitIndex > maxMenuIndex) {
                                    lastHitIndex = 0;
                                }
                                break;
                            }
                            if (takeKeyFlag(325, true)) {
                                if (--lastHitIndex < 0) {
                                    lastHitIndex = maxMenuIndex;
                                }
                                break;
                            }
                            if (takeKeyFlag(393728, true)) {
                                difficulty = (byte) lastHitIndex;
                                bonusTimer = 0;
                                changeState((byte) 24);
                                stopMusic(0);
                                playMusic(0);
                                break;
                            }
                            if (takeKeyFlag(65536, true)) {
                                lastHitIndex = lastSelection;
                                changeState((byte) 2);
                            }
                            break;
                        case 19:
                        case 21:
                            if (takeKeyFlag(65536, true)) {
                                // fadeDirection holds the state to return to. When it is 27, the
                                // menu music is restarted on the way back.
                                if (fadeDirection == 27) {
                                    playMusic(15);
                                }
                                changeState((byte) 2);
                            }
                            break;
                        case 20:
                            // There is no break after backing out. A 1032 or 260 key in the same
                            // frame still moves lastHitIndex from the restored selection.
                            if (takeKeyFlag(65536, true)) {
                                lastHitIndex = lastSelection;
                                changeState(fadeDirection);
                            }
                            if (takeKeyFlag(1032, true)) {
                                if (++lastHitIndex > 4) {
                                    lastHitIndex = 0;
                                }
                                break;
                            }
                            if (takeKeyFlag(260, true) && --lastHitIndex < 0) {
                                lastHitIndex = 4;
                            }
                            break;
                        case 22:
                            if (takeKeyFlag(393728, true)) {
                                // Accepting wipes every record, resets maxMenuIndex and gameMode,
                                // and saves. The cursor then returns to row 1 of state 34.
                                maxMenuIndex = 0;

                                for (int i = 0; i < records.length; ++i) {
                                    records[i] = 0;
                                }

                                gameMode = 4;
                                saveRecords();
                                updateDifficulty();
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
                                changeState(fadeDirection);
                                lastState = 0;
                            }
                            break;
                        case 24:
                            // resetGame runs only on the first frame of loading. advanceLoadStage
                            // runs every frame, and the state moves on only when bonusTimer equals
                            // exactly 100. A value that steps past 100 never finishes loading.
                            if (bonusTimer == 0) {
                                resetGame();
                            }

                            advanceLoadStage(difficulty);
                            if (bonusTimer == 100) {
                                bonusTimer = 0;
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
                            if (paused3) {
                                paused3 = false;
                                playMusic(16);
                            }

                            if (takeKeyFlag(393728, true)) {
                                blinking = false;
                                backgroundImage = null;
                                bufferGraphics = null;
                                // In phase 3, key bits 0x40200 are injected and the game steps
                                // three frames before play begins.
                                if (phase == 3) {
                                    idleTicks |= 0x40200;
                                    updateGame();
                                    updateGame();
                                    updateGame();
                                    stopMusic(0);
                                }

                                clipDirty = true;
                                counters[7] = 1;
                                counters[8] = 1;
                                // easyMode is false only for difficulty 0.
                                if (difficulty == 0) {
                                    easyMode = false;
                                } else {
                                    easyMode = true;
                                }

                                changeState((byte) 0);
                            }

                            ++lastState;
                            break;
                        case 26:
                            if (takeKeyFlag(393728, true)) {
                                // lastState/5 + 1 < 6 holds while lastState is below 25. A press
                                // in the first 25 frames jumps lastState to 100, and a later press
                                // moves on to state 3.
                                if (lastState / 5 + 1 < 6) {
                                    lastState = 100;
                                } else {
                                    changeState((byte) 3);
                                    playMusic(0);
                                }
                            } else if (takeKeyFlag(65536, true)) {
                                changeState((byte) 31);
                            }

                            ++lastState;
                            break;
                        case 27:
                            if (takeKeyFlag(393728, true)) {
                                changeState((byte) 21);
                                playMusic(0);
                            }
                            break;
                        case 28:
                            if (takeKeyFlag(393728, true)) {
                                blinking = false;
                                backgroundImage = null;
                                bufferGraphics = null;
                                changeState((byte) 5);
                            }

                            ++lastState;
                            break;
                        case 29:
                            if (takeKeyFlag(393728, true)) {
                                blinking = false;
                                backgroundImage = null;
                                bufferGraphics = null;
                                changeState((byte) 33);
                            }

                            ++lastState;
                            break;
                        case 30:
                            if (takeKeyFlag(5130, true)) {
                                // The pause menu has six rows, 0..5, wrapping at both ends.
                                if (++lastHitIndex >= 6) {
                                    lastHitIndex = 0;
                                }
                                break;
                            }
                            if (takeKeyFlag(325, true)) {
                                if (--lastHitIndex < 0) {
                                    lastHitIndex = 5;
                                }
                                break;
                            }
                            if (takeKeyFlag(393728, true)) {
                                switch (lastHitIndex) {
                                    case 0:
                                        gameStarted = true;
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
                                        lastHitIndex = 0;
                                        break;
                                    case 4:
                                        optionLocked = !optionLocked;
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
                                if (31 == gameState) {
                                    phase = 0;
                                    changeState((byte) 5);
                                    break;
                                }
                                if (gameState == 32) {
                                    changeState((byte) 6);
                                    playMusic(0);
                                }
                                break;
                            }
                            if (takeKeyFlag(65536, true)) {
                                changeState(fadeDirection);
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
                                if (--lastHitIndex < 0) {
                                    lastHitIndex = 2;
                                }
                                break;
                            }
                            if (takeKeyFlag(5130, true)) {
                                if (++lastHitIndex > 2) {
                                    lastHitIndex = 0;
                                }
                                break;
                            }
                            if (takeKeyFlag(393728, true)) {
                                if (lastHitIndex == 0) {
                                    optionLocked = !optionLocked;
                                    stopMusic(0);
                                    playMusic(0);
                                    break;
                                }
                                if (lastHitIndex == 1) {
                                    if (difficulty2 == 0) {
                                        gameMode = 4;
                                        break;
                                    }
                                    if (difficulty2 == 1) {
                                        // XOR with 0xc swaps 4 and 8, since 4^12 = 8 and 8^12 = 4.
                                        gameMode ^= 0xc;
                                        break;
                                    }
                                    // For other difficulty2 values, gameMode cycles 4 -> 2 -> 8 ->
                                    // 4. Any other value is left unchanged.
                                    switch (gameMode) {
                                        case 2:
                                            gameMode = 8;
                                            break;
                                        case 4:
                                            gameMode = 2;
                                            break;
                                        case 8:
                                            gameMode = 4;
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
                                lastHitIndex = lastSelection;
                                changeState((byte) 2);
                            }
                            break;
                        default:
                            break;
                    }

                    // A pending sound is played once after the state update, and -1 means none is
                    // pending.
                    if (lastMenuChoice >= 0) {
                        playMusic(lastMenuChoice);
                        lastMenuChoice = -1;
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
            // clears firstRun.
            saveRecords();
            GloftRSVE.instance.destroyApp(true);
            return;
        } catch (Exception e) {
            return;
        }
    }
}
