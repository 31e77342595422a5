import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * A single canvas draws every screen from static state, so all screens share one set of fields.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static Sprite[] sprites;
    public static Sprite obstacleSprite;
    public static Sprite secondarySprite;
    public static byte musicState;
    public static GameData gameData = null;
    public static byte[] dataBuffer;
    private static int phase;
    public static Random random = new Random();
    /**
     * -4 has no case in paint, so nothing is drawn until screenState changes.
     */
    public static byte screenState = -4;
    private static byte helpPage = 0;
    private static byte menuCursor = 0;
    private static GlyphSet glyphSet = null;
    private static int[] highScores;
    private static byte stageIndex;
    private static byte maxMenuIndex = 0;
    private static String[] labels;
    private static String[] altLabels;
    private static int soundProgress;
    private static String text;
    private static Image mobileLogo;
    private static Image sinaLogo;
    public static byte difficulty;
    /**
     * revealEnd, revealCursor and revealLineStart hold the typing progress of the text box on
     * screens 25, 28 and 29 across paints.
     */
    private static int revealEnd;
    private static int revealCursor;
    private static int revealLineStart;
    private static int introPhase;
    private static int[] stripeOffsets;
    public static boolean paused;
    private static boolean unlockedSpecial;
    private static Sprite[] panelSprites;
    public static int[] selectedStats;
    /**
     * A negative value makes several screens clear the whole screen before drawing.
     */
    private static int frameCounter;
    private static int selectedIndex;
    /**
     * 999 marks a scroll that has not started. Screen 21 turns it into 226 and screens 25, 28 and
     * 29 turn it into 0.
     */
    private static int scrollOffset;
    private static Image buffer;
    private static Graphics bufferGraphics;
    public static boolean isDrawingCrosshairScanLines;
    private static boolean extendedMenu;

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
                canvasGraphics.drawImage(GameCanvas.mobileLogo, 120, 160, 3);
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
                canvasGraphics.drawImage(GameCanvas.sinaLogo, 120, 160, 3);
                break;
            }
            case 0:{
            	GameCanvas.drawWorld(canvasGraphics);
                break;
            }
            case 2:{
                Graphics canvasGraphics2 = canvasGraphics;
                // A negative frameCounter forces one full-screen clear per paint until it reaches
                // 0. After that only the area right of the divider is cleared.
                if (GameCanvas.frameCounter < 0) {
                	GameCanvas.frameCounter++;
                    GameCanvas.clearRect(canvasGraphics2, 0, 0, 240, 320);
                }
                Sprite sprite = GameCanvas.panelSprites[1];
                sprite.side = 1;
                sprite.setBounds(0, 0, 52, 80);
                sprite.draw(canvasGraphics2, true);
                sprite.setBounds(0, 1, 52, 240);
                sprite.draw(canvasGraphics2, true);
                // 83 + 157 = 240, so this clears everything right of the divider.
                GameCanvas.clearRect(canvasGraphics2, 83, 0, 157, 320);
                canvasGraphics2.setClip(0, 0, 240, 320);
                canvasGraphics2.setColor(1927317);
                canvasGraphics2.drawLine(83, 0, 83, 320);
                GameCanvas.drawHud(canvasGraphics2, 15, -1);
                GameCanvas.drawLayer(canvasGraphics2, 120, 316, 4, 0, 0);
                // The extended menu has one more row.
                final int n7 = GameCanvas.extendedMenu ? 7 : 6;
				int n9;
                // Rows are 24 px tall and centred vertically, so 6 rows start at y 88 and 7 rows
                // at y 76.
                int n8 = (320 - n7 * 24) / 2;
                n9 = n8 + 10;
                int i = 0;
                while (i < n7) {
                	int n10;
                    // The normal list gives ids 1025, 1029, 1031, 1032, 1033, 1034. The extended
                    // list gives 1026, 1027, 1029, 1031, 1032, 1033, 1034. From row 3 on the id is
                    // n11 + i - 2.
                    if (i == 0) {
                        n10 = (GameCanvas.extendedMenu ? 1026 : 1025);
                    }
                    else if (i == 1) {
                        n10 = (GameCanvas.extendedMenu ? 1027 : 1029);
                    }
                    else if (i == 2) {
                        n10 = ((!GameCanvas.extendedMenu) ? 1031 : 1029);
                    }
                    else {
                        final int n11 = GameCanvas.extendedMenu ? 1030 : 1031;
                        n10 = (n11 + 1 + i) + -3;
                    }
                    int highlight;
                    int frame;
                    if (GameCanvas.selectedIndex != i) {
                        frame = 16;
                        highlight = 0;
                        GameCanvas.drawLayer(canvasGraphics2, 83, i * 24 + n9, 3, 1, 0);
                    }
                    else {
                        frame = 17;
                        highlight = 1;
                        canvasGraphics2.setColor(2171169);
                        canvasGraphics2.setClip(0, 0, 240, 320);
                        // The selected row gets a 157 px bar from x 84, right of the divider at
                        // 83, starting 2 px above the text. It is drawn before the text so the
                        // text stays on top.
                        canvasGraphics2.fillRect(84, i * 24 + n8 + -2, 157, 23);
                        GameCanvas.drawLayer(canvasGraphics2, 83, i * 24 + n9, 3, 0, 0);
                    }
                    canvasGraphics2.setClip(0, 0, 240, 320);
                    GameCanvas.drawText(canvasGraphics2, n10, 97, i * 24 + n8 + -2 + -1, 20, frame, highlight);
                    ++i;
                }
                break;
            }
            case 6: {
            	GameCanvas.clearRect(canvasGraphics, 0, 0, 240, 320);
                break;
            }
            case 8: {
                final Graphics canvasGraphics3 = canvasGraphics;
                if (GameCanvas.introPhase == 2) {
                    GameCanvas.clearScreen(canvasGraphics3, 0, false);
                    // The table exists only from phase 2 until phases pass 11. It has 8 groups of
                    // 20 pairs, which is 320 entries. Each entry is a random 0..49, plus 20 per
                    // group, plus (k - 10)^2. For group 3 and k 4 that gives 60 + 36 + 0..49,
                    // which is 96..145.
                    GameCanvas.stripeOffsets = new int[320];
                    int n12 = 0;
                    for (int j = 0; j < 8; ++j) {
                        for (int k = 0; k < 20; ++k) {
                            final int n13 = k - 10;
                            final int n14 = (n13 >= 0) ? n13 : (-n13);
                            final int n15 = n14 * n14;
                            // nextInt() % 50 lies in -49..49, so Math.abs keeps the value in
                            // 0..49.
                            GameCanvas.stripeOffsets[n12++] = Math.abs(GameCanvas.random.nextInt() % 50) + j * 20 + n15;
                            GameCanvas.stripeOffsets[n12++] = Math.abs(GameCanvas.random.nextInt() % 50) + j * 20 + n15;
                        }
                    }
                }
                if (GameCanvas.introPhase >= 3 && GameCanvas.introPhase <= 11) {
                    GameCanvas.clearScreen(canvasGraphics3, 0, false);
                }
                if (GameCanvas.introPhase >= 3 && GameCanvas.introPhase <= 6) {
                    // Shift binds looser than subtraction, so this is (introPhase - 2) * 2. Phases
                    // 3 to 6 give 2, 4, 6, 8, with second arguments 14, 10, 6, 2.
                    final int n16 = GameCanvas.introPhase - 2 << 1;
                    final int n17 = 2 * (9 - n16);
                    GameCanvas.drawStripes(canvasGraphics3, n16, n17);
                }
                if (GameCanvas.introPhase >= 7 && GameCanvas.introPhase <= 10) {
                    // Phases 7 to 10 pass the same value, 2, 4, 6 or 8, as both arguments.
                    final int n18 = GameCanvas.introPhase - 6 << 1;
                    final int n19 = n18;
                    GameCanvas.drawStripes(canvasGraphics3, n18, n19);
                }
                int active;
                // Phases 0 and 1 draw nothing, and phase 11 only clears.
                if (GameCanvas.introPhase <= 11) {
                    active = 1;
                }
                else {
                    GameCanvas.stripeOffsets = null;
                    GameCanvas.clearScreen(canvasGraphics3, 0, false);
                    active = 0;
                }
                if (active == 0) {
                    GameCanvas.clearScreen(canvasGraphics, 0, false);
                    // glyphSet may still be null, in which case the screen stays blank.
                    if (GameCanvas.glyphSet != null) {
                        GameCanvas.glyphSet.draw(canvasGraphics, 0, 15, 133, 0);
                    	break;
                    }
                }
                break;
            }
            case 9: {
                // paused is forced false only for the drawWorld call and restored afterwards, so
                // drawing this screen leaves the stored pause state unchanged.
                final boolean suspended = GameCanvas.paused;
                GameCanvas.paused = false;
                GameCanvas.drawWorld(canvasGraphics);
                final Graphics canvasGraphics4 = canvasGraphics;
                canvasGraphics.setClip(0, 0, Camera.width, 320);
                canvasGraphics4.setColor(0);
                canvasGraphics4.fillRect(0, 0, Camera.width, Camera.top);
                // n20 is one twentieth of Camera.height. The top band grows by n20 + 1 per step of
                // soundProgress, and the bottom band starts n20 * (21 - soundProgress) below
                // Camera.top. With a height of 200 and soundProgress 10, the top band covers 110
                // px and the bottom band starts at 110, so the view is closed.
                final int n20 = Camera.height / 20;
                canvasGraphics4.fillRect(0, Camera.top, Camera.width, (n20 + 1) * GameCanvas.soundProgress);
                canvasGraphics4.fillRect(0, Camera.top + n20 * (20 - GameCanvas.soundProgress + 1), Camera.width, 160);
                GameCanvas.paused = suspended;
                break;
            }
            case 15: {
            	GameCanvas.clearRect(canvasGraphics, 0, 0, 240, 320);
                if (GameCanvas.helpPage == 0) {
                    GameCanvas.drawLayer(canvasGraphics, 120, 125, 0, 0, 0);
                    GameCanvas.drawWrappedText(canvasGraphics, 1051, 0, 25, 163, 191, 157, 16, 17, 32, 0, -1);
                    break;
                }
                // From page 1 on, the text id is 1047 + helpPage, so page 1 uses 1048 and page 2
                // uses 1049. Page 0 has its own layer and text 1051.
                GameCanvas.drawWrappedText(canvasGraphics, 1048 + GameCanvas.helpPage - 1, 0, 35, 80, 180, 300, 16, 17, 32, 0, -1);
                break;
            }
            case 16: {
            	GameCanvas.clearRect(canvasGraphics, 0, 0, 240, 320);
            	GameCanvas.drawText(canvasGraphics, 1043, 120, 148, 17, 16, 0);
                GameCanvas.drawHud(canvasGraphics, 24, 25);
                break;
            }
            case 17: {
                Sprite sprite2 = GameCanvas.panelSprites[1];
                sprite2.side = 0;
                sprite2.setBounds(0, 0, 120, 80);
                sprite2.draw(canvasGraphics, true);
                sprite2.setBounds(0, 1, 120, 240);
                sprite2.draw(canvasGraphics, true);
                // The text shows on 6 of every 10 frames, which makes it blink.
                if (GameCanvas.frameCounter % 10 >= 6) {
                    break;
                }
                GameCanvas.drawText(canvasGraphics, 1024, 120, 282, 17, 16, 0);
                break;
            }
            case 18: {
                final Graphics canvasGraphics5 = canvasGraphics;
                if (GameCanvas.frameCounter < 0) {
                	GameCanvas.frameCounter++;
                    GameCanvas.clearRect(canvasGraphics5, 0, 0, 240, 320);
                }
                Sprite sprite3 = GameCanvas.panelSprites[1];
                sprite3.side = 1;
                sprite3.setBounds(0, 0, 52, 80);
                sprite3.draw(canvasGraphics5, true);
                sprite3.setBounds(0, 1, 52, 240);
                sprite3.draw(canvasGraphics5, true);
                GameCanvas.clearRect(canvasGraphics5, 83, 0, 157, 320);
                canvasGraphics5.setClip(0, 0, 240, 320);
                canvasGraphics5.setColor(1927317);
                canvasGraphics5.drawLine(83, 0, 83, 320);
                GameCanvas.drawLayer(canvasGraphics5, 120, 316, 4, 0, 0);
                // Rows run from 0 through maxMenuIndex inclusive, with text ids from 104, at a
                // fixed top of y 39 rather than centred.
                for (int i = 0; i <= GameCanvas.maxMenuIndex; ++i) {
                    final int n21 = i + 104;
                    int highlight;
                    int frame;
                    if (GameCanvas.selectedIndex != i) {
                        frame = 16;
                        highlight = 0;
                        GameCanvas.drawLayer(canvasGraphics5, 83, i * 24 + 46, 3, 1, 0);
                    }
                    else {
                        frame = 17;
                        highlight = 1;
                        canvasGraphics5.setColor(2171169);
                        canvasGraphics5.setClip(0, 0, 240, 320);
                        canvasGraphics5.fillRect(84, i * 24 + 39 + -2, 157, 23);
                        GameCanvas.drawLayer(canvasGraphics5, 83, i * 24 + 46, 3, 0, 0);
                    }
                    canvasGraphics5.setClip(0, 0, 240, 320);
                    GameCanvas.drawText(canvasGraphics5, n21, 97, i * 24 + 39 + -2 + -1, 20, frame, highlight);
                }
                GameCanvas.drawHud(canvasGraphics5, 15, 16);
                break;
            }
            case 19: {
            	GameCanvas.clearRect(canvasGraphics, 0, 0, 240, 320);
                GameCanvas.drawText(canvasGraphics, 1031, 120, 11, 17, 16, 0);
                int i = 45;
                // One row per high score, 22 px apart from y 45. Label ids start at 104, the same
                // ids as screen 18's rows and screen 24's stage names. The score is built in text
                // with appendInt and then drawn with id -2.
                for (int n22 = 0; n22 < GameCanvas.highScores.length; ++n22) {
                    GameCanvas.drawText(canvasGraphics, n22 + 104, 24, i, 20, 16, 0);
                    GameCanvas.text = "";
                    GameCanvas.appendInt(GameCanvas.highScores[n22]);
                    GameCanvas.drawText(canvasGraphics, -2, 212, i, 24, 16, 0);
                    i += 22;
                }
                GameCanvas.drawHud(canvasGraphics, -1, 16);
                break;
            }
            case 20: {
            	GameCanvas.clearRect(canvasGraphics, 0, 0, 240, 320);
            	GameCanvas.drawText(canvasGraphics, 11, 120, 11, 17, 16, 0);
                // The text id follows selectedIndex from 98. The two triangles at x 9 and x 229
                // point outward at mid-height.
                GameCanvas.drawWrappedText(canvasGraphics, 98 + GameCanvas.selectedIndex, 0, 18, 50, 204, 240, 26, 17, 16, 0, -1);
                canvasGraphics.setClip(0, 0, 240, 320);
                canvasGraphics.setColor(9290478);
                canvasGraphics.fillTriangle(9, 160, 12, 157, 12, 163);
                canvasGraphics.fillTriangle(229, 160, 226, 157, 226, 163);
                GameCanvas.drawHud(canvasGraphics, -1, 16);
                break;
            }
            case 21: {
            	GameCanvas.clearRect(canvasGraphics, 0, 0, 240, 320);
            	GameCanvas.drawText(canvasGraphics, 1033, 120, 11, 17, 16, 0);
                final int n24 = 15;
                final int n26 = 1047;
                final int n27 = 50;
                final int n28 = 50 + 160;
                final Graphics canvasGraphics6 = canvasGraphics;
                // 999 means the scroll has not started. The offset starts at 226 and drops by 6
                // per paint, so the first frame draws at 220.
                if (GameCanvas.scrollOffset == 999) {
                    GameCanvas.scrollOffset = 226;
                }
                GameCanvas.scrollOffset -= 6;
                // restart the scroll once the text has run through
                if (GameCanvas.drawWrappedText(canvasGraphics6, n26, GameCanvas.scrollOffset, n24, n27, n28, 226, 26, 17, 16, 0, -1)) {
                    GameCanvas.scrollOffset = 226;
                }
                canvasGraphics.setClip(0, 0, 240, 320);
                GameCanvas.drawHud(canvasGraphics, -1, 16);
                break;
            }
            case 22: {
            	GameCanvas.clearRect(canvasGraphics, 0, 0, 240, 320);
            	GameCanvas.drawText(canvasGraphics, 19, 120, 150, 17, 16, 0);
                GameCanvas.drawHud(canvasGraphics, 24, 25);
                break;
            }
            case 23: {
            	GameCanvas.clearRect(canvasGraphics, 0, 0, 240, 320);
                GameCanvas.drawText(canvasGraphics, 20, 120, 150, 17, 16, 0);
                GameCanvas.drawHud(canvasGraphics, 24, 25);
                break;
            }
            case 24: {
            	GameCanvas.clearRect(canvasGraphics, 0, 0, 240, 320);
                GameCanvas.drawWrappedText(canvasGraphics, 115 + GameCanvas.stageIndex, 0, 0, 106, 236, 60, 26, 17, 16, 0, -1);
                canvasGraphics.setClip(0, 0, 240, 320);
                GameCanvas.drawText(canvasGraphics, 104 + GameCanvas.stageIndex, 120, 81, 17, 16, 0);
                GameCanvas.drawText(canvasGraphics, 17, 120, 240, 17, 16, 0);
                // progress bar, soundProgress is a percentage
                final int barWidth = GameCanvas.soundProgress * 160 / 100;
                canvasGraphics.setColor(9290478);
                canvasGraphics.drawRect(36, 278, 163, 13);
                canvasGraphics.setColor(3431020);
                canvasGraphics.fillRect(38, 280, barWidth, 10);
                break;
            }
            case 25: case 28: case 29: {
                if (GameCanvas.frameCounter < 0) {
                	// Unlike the menu screens, this screen does not advance frameCounter, so the
                	// full clear repeats for as long as it stays negative.
                	GameCanvas.clearRect(canvasGraphics, 0, 0, 240, 320);
                }
                final Graphics canvasGraphics7 = canvasGraphics;
                GameCanvas.drawLayer(canvasGraphics, 120, 150, -1, 0, 0);
                GameCanvas.drawLayer(canvasGraphics7, 120, 150, -1, 1, 0);
                GameCanvas.fillGradientRect(canvasGraphics7, 0, 25, 125, 18, 6292822, 12846083, 1, 0);
                GameCanvas.fillGradientRect(canvasGraphics7, -3, 187, 243, 24, 12846083, 1639573, 1, 0);
                GameCanvas.fillGradientRect(canvasGraphics7, 0, 211, 240, 90, 1511244, 1639573, 1, 1);
                canvasGraphics7.setColor(16724736);
                canvasGraphics7.fillTriangle(172, 204, 164, 194, 180, 194);
                canvasGraphics7.setColor(16777215);
                canvasGraphics7.drawLine(0, 25, 125, 25);
                canvasGraphics7.drawLine(0, 43, 125, 43);
                canvasGraphics7.drawLine(-3, 187, 243, 187);
                canvasGraphics7.drawLine(-3, 211, 243, 211);
                canvasGraphics7.drawLine(127, 187, 127, 211);

                final Graphics canvasGraphics8 = canvasGraphics7;
                // off-screen view of the world, centred on the camera
                if (GameCanvas.buffer == null) {
                	// The translation is set once, when the buffer is made, from the camera size
                	// at that moment. With Camera.width 240, Camera.top 44 and Camera.height 232
                	// the origin moves by (-66, -105), so world point (120, 160) lands at (54,
                	// 55), near the buffer centre.
                	GameCanvas.buffer = Image.createImage(107, 110);
                	GameCanvas.bufferGraphics = GameCanvas.buffer.getGraphics();
                	GameCanvas.bufferGraphics.translate(-(0 + (Camera.width - 107) / 2), -(Camera.top + (Camera.height - 110) / 2));
                }
                if (GameCanvas.phase == 1 || GameCanvas.phase == -1) {
                	GameCanvas.musicState = 4;
                }
                GameCanvas.isDrawingCrosshairScanLines = true;
                // updateGame runs from paint here, once per repaint, before the world is drawn
                // into the buffer. The flag set just before it is the one that screen 30 reads for
                // its scan lines.
                GameCanvas.updateGame();
                GameCanvas.drawWorld(GameCanvas.bufferGraphics);
                canvasGraphics8.drawImage(GameCanvas.buffer, 125, 25, 20);
                // The outline is white because that colour is still current: drawWorld draws
                // through bufferGraphics, not through this Graphics.
                canvasGraphics7.drawRect(125, 25, 107, 110);
                canvasGraphics7.setColor(0);
                // These black bands are drawn after the world view and before the labels, so the
                // text at y 299 sits on black.
                canvasGraphics7.fillRect(0, 297, 240, 23);
                canvasGraphics7.fillRect(0, 0, 240, 10);

                GameCanvas.drawText(canvasGraphics7, GameCanvas.selectedStats[9], 21, 190, 20, 32, 0);
                GameCanvas.drawText(canvasGraphics7, GameCanvas.selectedStats[8], 21, 29, 20, 32, 0);
                GameCanvas.drawText(canvasGraphics7, 89, 151, 192, 17, 32, 0);
                GameCanvas.drawText(canvasGraphics7, 90, 197, 192, 17, 32, 0);
                GameCanvas.drawText(canvasGraphics7, 87, 120, 299, 17, 32, 0);

                int tmp;
                // selectedStats[7] holds the id of the text to type. 0 means there is no text and
                // is turned into -1.
                if ((tmp = GameCanvas.selectedStats[7]) == 0) {
                    tmp = -1;
                }
                if (tmp != -1) {
                    // 999 marks a text that has not started, so the box begins unscrolled at 0.
                    if (GameCanvas.scrollOffset == 999) {
                        GameCanvas.scrollOffset = 0;
                    }
                    // text box revealed a few characters per frame, typewriter style
                    final int color = 0;
                    final int font = 32;
                    final int anchor = 20;
                    final int lineHeight = 25;
                    final int boxHeight = 85;
                    final int boxWidth = 192;
                    final int boxTop = 214;
                    final int boxLeft = 4;
                    final int scroll = GameCanvas.scrollOffset;
                    int status;
                    if (tmp != -1) {
                        int cursorX = 0;
                        String line;
                        // An id with bit 0x8000 or 0x0400 set reads altLabels at its low ten bits;
                        // any other id indexes labels directly. For example 1030 is 0x406 and
                        // selects altLabels[6], and 1024 selects altLabels[0].
                        if ((tmp & 0x8400) != 0) {
                            line = GameCanvas.altLabels[tmp & 0x3ff];
                        } else {
                            line = GameCanvas.labels[tmp];
                        }
                        int length = line.length();
                        // The clip covers rows 211 to 295, so lines scrolled outside the box are
                        // cut off; the black band drawn from y 297 sits just below it.
                        canvasGraphics7.setClip(boxLeft, boxTop - 3, 240, boxHeight);
                        int lineStart = 0;
                        int lineWidth = 0;
                        int breakPos = 0;
                        int lineNo = 0;
                        int offsetX = 0;
                        int offsetY = 0;
                        int prevStart = -1;
                        int prevEnd = -1;
                        // anchor is fixed at 20, which has none of bits 1, 8 or 0x42, so offsetX
                        // and offsetY stay 0 and the centring branches below never run for this
                        // box.
                        if ((anchor & 1) != 0) {
                            offsetX = boxWidth >> 1;
                        } else if ((anchor & 8) != 0) {
                            offsetX = boxWidth;
                        }
                        if ((anchor & 0x42) != 0) {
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
                                        lineWidth += GameCanvas.charWidth(c, font, -1);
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
                                                cursorX = GameCanvas.drawTextSpan(canvasGraphics7, tmp, prevStart, prevEnd, boxLeft + offsetX, prevY, anchor, font, color, -1);
                                            }
                                        }
                                        if (lineY > boxTop + boxHeight) {
                                            break scan;
                                        }
                                        prevStart = lineStart;
                                        prevEnd = breakPos;
                                        if (lineY + lineHeight >= boxTop && (breakPos >= length || offsetY == 0)) {
                                            cursorX = GameCanvas.drawTextSpan(canvasGraphics7, tmp, lineStart, breakPos, boxLeft + offsetX, lineY, anchor, font, color, -1);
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
                                    cursorX = GameCanvas.drawTextSpan(canvasGraphics7, tmp, GameCanvas.revealLineStart, GameCanvas.revealCursor, boxLeft + offsetX, lineY, anchor, font, color, -1);
                                }
                                if (GameCanvas.revealLineStart >= length) {
                                    // blinking cursor after the last character
                                    if (GameCanvas.frameCounter % 10 < 6) {
                                        canvasGraphics7.setColor(16777215);
                                        // The cursor is 6 px wide, so past x 234 it would cross
                                        // the 240 px screen edge; it moves to the start of the
                                        // next line instead.
                                        if (cursorX > 234) {
                                            canvasGraphics7.fillRect(boxLeft, lineY + lineHeight, 6, 11);
                                        } else {
                                            canvasGraphics7.fillRect(cursorX, lineY, 6, 11);
                                        }
                                    }
                                    status = 0;
                                    break;
                                }
                                canvasGraphics7.setColor(16777215);
                                canvasGraphics7.fillRect(cursorX, lineY, 6, 11);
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
                // menuCursor 31 jumps frameCounter to 100. Then 100 / 5 + 1 = 21 is capped at 6,
                // so every row shows at once.
                if (GameCanvas.menuCursor == 31) {
                    GameCanvas.frameCounter = 100;
                }
                GameCanvas.clearRect(canvasGraphics, 0, 0, 240, 320);
                GameCanvas.drawText(canvasGraphics, 62, 120, 11, 17, 16, 0);
                canvasGraphics.setColor(16777215);
                canvasGraphics.drawLine(10, 190, 230, 190);
                GameCanvas.drawHud(canvasGraphics, (GameCanvas.stageIndex == 11) ? 77 : 76, 16);
                int n33 = 0;
                for (int n34 = 0; n34 < 6; ++n34) {
                    // Rows are 25 px apart from y 66. Row 6 sits at y 198, below the line at y
                    // 190.
                    GameCanvas.drawText(canvasGraphics, n34 + 63, 6, (n34 == 5) ? 198 : (66 + n34 * 25), 20, 16, 0);
                }
                // rows appear one by one as the frames go by
                int n35;
                // One more row appears every 5 frames: frame 0 shows 1 row and frame 25 shows all
                // 6. A frameCounter of -5 or lower gives no rows.
                if ((n35 = GameCanvas.frameCounter / 5 + 1) > 6) {
                    n35 = 6;
                }
                int n36 = 50;
                int n37 = 100;
                int n38 = 1000;
                // Points per unit are 50, 100 and 1000 by default. Difficulty 8 halves them and
                // difficulty 2 doubles them.
                if (GameCanvas.difficulty == 8) {
                    n36 = 25;
                    n37 = 50;
                    n38 = 500;
                }
                else if (GameCanvas.difficulty == 2) {
                    n36 = 100;
                    n37 = 200;
                    n38 = 2000;
                }
                for (int n39 = 0; n39 < n35; ++n39) {
                    GameCanvas.text = "";
                    GameCanvas.appendInt(GameCanvas.selectedStats[n39 + 1]);
                    GameCanvas.drawText(canvasGraphics, -2, (n39 == 5) ? 234 : 174, (n39 == 5) ? 198 : (66 + n39 * 25), 24, 16, 1);
                    int n40 = 0;
                    switch (n39 + 1) {
                        case 1: {
                            // Row 1 has no multiplier; its count is shown negated, so 3 becomes
                            // -3.
                            n40 = 0 - GameCanvas.selectedStats[1];
                            break;
                        }
                        case 2: {
                            // For example, 7 units at the default rate give 350.
                            n40 = GameCanvas.selectedStats[2] * n36;
                            break;
                        }
                        case 3: {
                            n40 = GameCanvas.selectedStats[3] * n37;
                            break;
                        }
                        case 4: {
                            n40 = GameCanvas.selectedStats[n39 + 1] * n38;
                            break;
                        }
                        case 5: {
                            n40 = GameCanvas.selectedStats[n39 + 1] * n38;
                            break;
                        }
                    }
                    // Row 6 shows only its count, in the points column at x 234.
                    if (n39 + 1 != 6) {
                        GameCanvas.text = "";
                        GameCanvas.appendInt(n40);
                        GameCanvas.drawText(canvasGraphics, -2, 234, 66 + n39 * 25, 24, 16, 1);
                    }
                }
                break;
            }
            case 27: {
            	GameCanvas.clearRect(canvasGraphics, 0, 0, 240, 320);
                GameCanvas.drawText(canvasGraphics, 1046, 120, 31, 17, 16, 0);
                GameCanvas.drawWrappedText(canvasGraphics, 1065, 0, 38, 134, 160, 100, 20, 17, 16, 0, -1);
                canvasGraphics.setClip(0, 0, 240, 320);
                GameCanvas.drawHud(canvasGraphics, 76, -1);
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
                final int n41 = 10066329;
                final int n42 = 234;
                final int n43 = 240;
                final int n44 = 44;
                final int n45 = 0;
                final Graphics canvasGraphics9 = canvasGraphics;
                // While isDrawingCrosshairScanLines is set, the grey lines from y 44 to 276 are
                // drawn only on even frames; otherwise they are drawn on every frame.
                if (!GameCanvas.isDrawingCrosshairScanLines || GameCanvas.frameCounter % 2 == 0) {
                    for (int n46 = n44; n46 < 278; n46 += 2) {
                        canvasGraphics9.setColor(n41);
                        canvasGraphics9.drawLine(n45, n46, n43, n46);
                    }
                }
                final Graphics canvasGraphics10 = canvasGraphics;
                canvasGraphics.setClip(0, 0, 240, 320);
                for (int n47 = 0; n47 < 6; ++n47) {
                    int n48 = n47 + 8;
                    // Items use text ids 8 to 13, but without unlockedSpecial item 4 shows 14
                    // instead of 12.
                    if (!GameCanvas.unlockedSpecial && n47 == 4) {
                        n48 += 2;
                    }
					int highlight;
                    if (GameCanvas.selectedIndex != n47) {
                        highlight = 0;
                    }
                    else {
                        highlight = 1;
                    }
                    GameCanvas.drawText(canvasGraphics10, n48, 120, n47 * 24 + 80, 17, 16, highlight);
                }
                GameCanvas.drawHud(canvasGraphics, 15, -1);
                break;
            }
            case 31: {
            	GameCanvas.clearRect(canvasGraphics, 0, 0, 240, 320);
                GameCanvas.drawText(canvasGraphics, 21, 120, 150, 17, 16, 0);
                GameCanvas.drawHud(canvasGraphics, 24, 25);
                break;
            }
            case 32: {
            	GameCanvas.clearRect(canvasGraphics, 0, 0, 240, 320);
                GameCanvas.drawText(canvasGraphics, 22, 120, 150, 17, 16, 0);
                GameCanvas.drawHud(canvasGraphics, 24, 25);
                break;
            }
            case 34: {
                Graphics canvasGraphics11 = canvasGraphics;
                if (GameCanvas.frameCounter < 0) {
                	GameCanvas.frameCounter++;
                    GameCanvas.clearRect(canvasGraphics11, 0, 0, 240, 320);
                }
                Sprite sprite4 = GameCanvas.panelSprites[1];
                sprite4.side = 1;
                sprite4.setBounds(0, 0, 52, 80);
                sprite4.draw(canvasGraphics11, true);
                sprite4.setBounds(0, 1, 52, 240);
                sprite4.draw(canvasGraphics11, true);
                GameCanvas.clearRect(canvasGraphics11, 83, 0, 157, 320);
                canvasGraphics11.setClip(0, 0, 240, 320);
                canvasGraphics11.setColor(1927317);
                canvasGraphics11.drawLine(83, 0, 83, 320);
                GameCanvas.drawHud(canvasGraphics11, 15, 16);
                GameCanvas.drawLayer(canvasGraphics11, 120, 316, 4, 0, 0);
                int n49 = 0;
                for (int i = 0; i < 3; ++i) {
                    final int n50 = i;
                    if (n50 == 0) {
						// Row 0 shows 1035 once unlockedSpecial is set, and 1037 before that.
						n49 = 1035 + ((!GameCanvas.unlockedSpecial) ? 2 : 0);
                    }
                    else if (n50 == 1) {
                        // Only difficulty 2, 4 and 8 pick a text here. For any other value n49
                        // keeps the id chosen for row 0.
                        if (GameCanvas.difficulty == 2) {
                            n49 = 1042;
                        }
                        else if (GameCanvas.difficulty == 4) {
                            n49 = 1041;
                        }
                        else if (GameCanvas.difficulty == 8) {
                            n49 = 1040;
                        }
                    }
                    else {
                        n49 = 1036;
                    }
                    int highlight;
                    int frame;
                    if (GameCanvas.selectedIndex != n50) {
                        frame = 16;
                        highlight = 0;
                        GameCanvas.drawLayer(canvasGraphics11, 83, n50 * 24 + 134, 3, 1, 0);
                    }
                    else {
                        frame = 17;
                        highlight = 1;
                        canvasGraphics11.setColor(2171169);
                        canvasGraphics11.setClip(0, 0, 240, 320);
                        canvasGraphics11.fillRect(84, n50 * 24 + 124 + -2, 157, 23);
                        GameCanvas.drawLayer(canvasGraphics11, 83, n50 * 24 + 134, 3, 0, 0);
                    }
                    canvasGraphics11.setClip(0, 0, 240, 320);
                    GameCanvas.drawText(canvasGraphics11, n49, 97, n50 * 24 + 124 + -2 + -1, 20, frame, highlight);
                }
                break;
            }
            case 33: {
            	GameCanvas.clearRect(canvasGraphics, 0, 0, 240, 320);
                GameCanvas.drawText(canvasGraphics, 26, 120, 11, 17, 16, 0);
                GameCanvas.drawText(canvasGraphics, 40, 120, 160, 3, 16, 0);
                GameCanvas.drawHud(canvasGraphics, 24, 25);
                break;
            }
            default:
                break;
        }
    }
}
