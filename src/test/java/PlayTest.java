/*
 * Plays the game end to end in one emulator session, each test going on from the screen and level
 * state the one before left, so the name-ordered tests pass only as a run. Small helpers reach
 * sprites through the actors array and their fields. closeOrders, kill, walkTo and walkIntoZone
 * wrap the input of play: aim the cursor at a point or 8 pixels above a sprite, press fire, then
 * wait a number of frames or on a condition. The asserts read game fields directly, some as
 * captured at paint time, and read the saved record through MenuTest.record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Plays the two levels from the main menu in order, as a player does: level 1 with its second
 * scene and the way back, then level 2 with its peephole and its yard, to the end of the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @BeforeClass
    public static void start() {
        Emulator.start();
        // c reads soundEnabled before it toggles it, so it does not depend on which way true
        // answers the prompt.
        Emulator.toMenu(true);
    }

    @AfterClass
    public static void stop() {
        // Unlike MenuTest, which ends the program through its Exit row, this class stops the
        // emulator itself.
        Emulator.stop();
    }

    static int num(Object value) {
        return ((Number) value).intValue();
    }

    static int mode() {
        return num(Emulator.get("mode"));
    }

    /**
     * Sprites are picked by their index in the actors array, so each index in a test refers to the
     * level loaded at that point.
     */
    static Object actor(int index) {
        return ((Object[]) Emulator.get("actors"))[index];
    }

    static int hp(Object sprite) {
        return num(Emulator.field(sprite, "hp"));
    }

    static int at(Object sprite, String coordinate) {
        return num(Emulator.field(sprite, coordinate));
    }

    static int ammo() {
        // Adds both counts, so a shot from either one shows as a drop.
        int[] ammo = (int[]) Emulator.get("Squad", "ammoCounts");
        return ammo[0] + ammo[1];
    }

    /**
     * Fire closes the orders box (mode 3) that a reached objective opens, and skips a cut-scene
     * (mode 4) once it has run past its first frames.
     */
    static void closeOrders() {
        // The mode is checked again before each press and the loop stops after eight presses, so
        // in plain play it does nothing, and it cannot loop forever if a screen never closes.
        for (int i = 0; i < 8 && (mode() == 3 || mode() == 4); i++) {
            // In mode 3 the condition holds at once; in mode 4 the wait lasts until keyframeTime
            // passes 12, so the press comes late enough to skip the cut-scene.
            Emulator.waitFor(() -> mode() != 4 || num(Emulator.get("keyframeTime")) > 12, 3000);
            Emulator.press(-5);
            // Six frames let the box or cut-scene close before the mode is read again.
            Emulator.frames(6);
        }
    }

    /** Points the cursor at the enemy and fires until it is down. */
    static void kill(Object enemy) {
        // Fires at most 40 times. Orders are closed at the start of each round, because a kill
        // that meets an objective can open them, and fire would then close the box instead of
        // shooting.
        for (int i = 0; i < 40 && hp(enemy) > 0; i++) {
            closeOrders();
            assertNotNull("the squad is gone", Emulator.get("Squad", "head"));
            // Aims 8 pixels above posY, the offset at which b checks that the enemy becomes the
            // hover target.
            Emulator.moveCursor(at(enemy, "posX"), at(enemy, "posY") - 8);
            Emulator.press(-5);
            // Waits 8 frames while the enemy still has its full 200 hp, as b counts it, and 2 once
            // it has been hurt.
            Emulator.frames(hp(enemy) < 200 ? 2 : 8);
        }
        assertTrue(hp(enemy) <= 0);
        closeOrders();
    }

    /** Sends the squad to x, y and waits for the head to get there or the screen to change. */
    static void walkTo(int x, int y) {
        // Orders are closed first so that the fire press becomes a move order.
        closeOrders();
        Emulator.moveCursor(x, y);
        Emulator.press(-5);
        Object head = Emulator.get("Squad", "head");
        // Done when the head is within 12 pixels of x, y on both axes, or when the screen state
        // leaves 0, as during a scene change. head is read once, so it is the sprite that led the
        // squad when the order was given.
        Emulator.waitFor(() -> Emulator.screenState() != 0
                || Math.abs(at(head, "posX") - x) < 12 && Math.abs(at(head, "posY") - y) < 12, 20000);
    }

    /** Presses fire, as often as the screens in between need, until the screen state is reached. */
    static void advanceTo(int state) {
        // Each round lets 25 frames pass before fire and 2 after it; after four rounds, the last
        // wait still allows eight seconds.
        for (int i = 0; i < 4 && Emulator.screenState() != state; i++) {
            Emulator.frames(25);
            Emulator.press(-5);
            Emulator.frames(2);
        }
        Emulator.waitFor(state, 8000);
    }

    static int pixel(Image image, int x, int y) {
        // Reads one pixel and drops the alpha byte, so results compare with 0xRRGGBB constants.
        int[] argb = new int[1];
        image.getRGB(argb, 0, 1, x, y, 1, 1);
        return argb[0] & 0xffffff;
    }

    @Test
    public void a_newGameLoadsTheLevelAndItsBriefingThenPlays() {
        // Fire on the main menu's first row starts a new game: loading (state 24) must show within
        // two seconds and reach the briefing (state 25) within fifteen.
        Emulator.press(-5);
        Emulator.waitFor(24, 2000);
        Emulator.waitFor(25, 15000);
        // Level 1 loads 13 actors, and after the briefing the squad is a chain of two.
        assertEquals(13, ((Object[]) Emulator.get("actors")).length);
        assertEquals(131, ((int[]) Emulator.get("levelScores"))[8]);
        Emulator.press(-5);
        Emulator.waitFor(0, 2000);
        assertEquals(2, num(Emulator.get("Squad", "chainLength")));
        // The level's first orders may open before or after the briefing takes the press.
        Emulator.frames(4);
        closeOrders();
        assertEquals(0, mode());
    }

    @Test
    public void b_cursorCameraHoverFireAndHud() {
        // Waits until the first objective reports its two enemies.
        Emulator.waitFor(() -> num(Emulator.get("Sprite", "totalCount")) == 2, 2000);
        Object cursor = Emulator.get("Squad", "cursor");
        int x = at(cursor, "posX");
        // Holding -4 for 12 frames moves the cursor right, so its posX grows.
        Emulator.hold(-4, 12);
        assertTrue(at(cursor, "posX") > x);
        // From x 230, a further push right must scroll the view, so cameraX leaves 0.
        Emulator.moveCursor(230, at(cursor, "posY"));
        Emulator.hold(-4, 4);
        assertTrue("the view follows the cursor", num(Emulator.get("cameraX")) > 0);
        Object enemy = actor(5);
        int patrolX = at(enemy, "posX");
        // The idle enemy must move along its patrol within sixty frames.
        Emulator.frames(60);
        assertNotEquals("an idle enemy patrols", patrolX, at(enemy, "posX"));
        // hoverTarget is read at paint time, and the enemy keeps moving, so the cursor is set
        // again for up to five frames until the hover lands on it.
        for (int i = 0; i < 5 && Emulator.getAtPaint("Squad", "hoverTarget") != enemy; i++) {
            Emulator.moveCursor(at(enemy, "posX"), at(enemy, "posY") - 8);
            Emulator.frames(1);
        }
        assertSame(enemy, Emulator.getAtPaint("Squad", "hoverTarget"));
        int ammo = ammo();
        // Fires until the first hit, seen as hp leaving its starting 200; the enemy must survive
        // that hit, and kill then finishes it.
        for (int i = 0; i < 40 && hp(enemy) == 200; i++) {
            Emulator.moveCursor(at(enemy, "posX"), at(enemy, "posY") - 8);
            Emulator.press(-5);
            Emulator.frames(8);
        }
        assertTrue("a body volley hurts an unaware enemy but does not kill it", hp(enemy) > 0);
        kill(enemy);
        assertTrue("shots cost ammunition", ammo() < ammo);
        assertEquals("the HUD counts the objective's enemies down", 1, num(Emulator.get("Sprite", "doneCount")));
        assertEquals(2, num(Emulator.get("Sprite", "totalCount")));
        Emulator.set("clockTenths", 1000); // the clock, redrawn every tenth frame after the HUD, would reuse textBuffer
        // The second HUD line is label 23 followed by what is left of the objective, here 2 - 1 =
        // 1.
        assertEquals("the second HUD line counts what is left", ((String[]) Emulator.get("labels"))[23] + " 1",
                Emulator.getAtPaint("GameCanvas", "textBuffer"));
        Image hud = (Image) Emulator.get("hudImage");
        assertNotEquals("the first soldier's health shows", 0x345a6c, pixel(hud, 150, 10));
        // The last ammunition pip of the first count sits at x = 123 + 3 * (count - 1): with 4
        // rounds left, that is x 132 at y 8, drawn in yellow.
        assertEquals("the pips show the ammunition left", 0xffff00, pixel(hud, 123 + 3 * (((int[]) Emulator.get("Squad", "ammoCounts"))[0] - 1), 8));
    }

    @Test
    public void c_pauseMenuRowsAndRestartFromTheCheckpoint() {
        // -6 pauses (state 30), and fire on the pause menu's first row resumes at once. The second
        // pause then walks the rows: 3 opens help, 4 toggles sound in place, 5 and 2 ask first and
        // -7 declines, and 1 restarts.
        Emulator.press(-6);
        Emulator.waitFor(30, 2000);
        Emulator.press(-5);
        Emulator.waitFor(0, 2000);
        Emulator.press(-6);
        Emulator.waitFor(30, 2000);
        MenuTest.open(3, 20);
        Emulator.press(-7);
        Emulator.waitFor(30, 2000);
        // Sound is read before the toggle, so the check holds whichever way it started.
        boolean sound = (Boolean) Emulator.get("soundEnabled");
        MenuTest.open(4, 30);
        assertEquals(!sound, Emulator.get("soundEnabled"));
        MenuTest.open(5, 23);
        Emulator.press(-7);
        Emulator.waitFor(30, 2000);
        MenuTest.open(2, 31);
        Emulator.press(-7);
        Emulator.waitFor(30, 2000);
        // Row 1 asks first (state 32), and fire restarts from the checkpoint, which lies before b
        // shot actor 5.
        MenuTest.open(1, 32);
        Emulator.press(-5);
        Emulator.waitFor(0, 5000);
        assertTrue("the enemy shot before the checkpoint is back", hp(actor(5)) > 0);
        assertEquals(2, num(Emulator.get("Squad", "chainLength")));
    }

    @Test
    public void d_pauseAndResumeOfTheEmulator() throws Exception {
        closeOrders();
        Object midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
        // Calls the MIDlet's pauseApp and startApp through microemu, the way the platform does,
        // rather than through keys.
        org.microemu.MIDletBridge.getMIDletAccess((javax.microedition.midlet.MIDlet) midlet).pauseApp();
        // Pausing opens the pause menu and hides the canvas. Resuming shows the canvas but leaves
        // the pause menu up, so fire is still needed to return to play.
        Emulator.waitFor(30, 2000);
        assertEquals(true, Emulator.get("canvasHidden"));
        org.microemu.MIDletBridge.getMIDletAccess((javax.microedition.midlet.MIDlet) midlet).startApp();
        Emulator.frames(4);
        assertEquals(false, Emulator.get("canvasHidden"));
        Emulator.press(-5);
        Emulator.waitFor(0, 2000);
    }

    /** Waits for the scene change that walking to x, y starts, and returns the scene reached. */
    static int walkIntoZone(int x, int y) {
        // The layer is read before the order, so any change after it counts; the wait also needs
        // play (state 0) back after the change.
        int scene = num(Emulator.get("currentLayer"));
        walkTo(x, y);
        Emulator.waitFor(() -> num(Emulator.get("currentLayer")) != scene && Emulator.screenState() == 0,
                10000);
        return num(Emulator.get("currentLayer"));
    }

    @Test
    public void e_exitZoneTakesTheSquadToTheSecondScene() {
        assertEquals(1, walkIntoZone(350, 185));
        // The zone at 350, 185 takes the squad to layer 1 and places the head at x 430.
        assertEquals(430, at(Emulator.get("Squad", "head"), "posX"));
        assertEquals("a cut-scene shows the hall", 4, mode());
        assertSame(actor(10), Emulator.get("followedSprite"));
        closeOrders();
        assertEquals(0, mode());
    }

    /**
     * A retry from the checkpoint of the second scene, whose arrival plays a cut-scene, lets the
     * view follow the cursor.
     */
    @Test
    public void f_aRetryInTheSecondSceneLetsTheViewFollowTheCursor() {
        // LoseTest.die is given actor 8, the second scene's enemy that g kills, and fire then
        // takes the retry within five seconds.
        LoseTest.die(actor(8));
        Emulator.press(-5);
        Emulator.waitFor(0, 5000);
        closeOrders();
        Emulator.moveCursor(700, 150);
        assertTrue(at(Emulator.get("Squad", "cursor"), "posX") > 690);
    }

    /**
     * Entered before the first objective is met, the second scene has a way back, and the way
     * on again opens once the first objective is met, so the level can still be won.
     */
    @Test
    public void g_theSquadComesBackAndWinsScoresAndLoadsTheNextLevel() throws Exception {
        // The kills go in order: actor 8 in the second scene, then actors 5 and 6 (the first
        // objective's two enemies) back in the first, and actor 7 after going on again.
        walkTo(690, 250);
        kill(actor(8));
        assertEquals("the zone by the west wall leads back to the first scene", 2, walkIntoZone(416, 184));
        assertEquals(300, at(Emulator.get("Squad", "head"), "posX"));
        kill(actor(5));
        kill(actor(6));
        // With both 5 and 6 down, this zone leads on to layer 3, and killing actor 7 there ends
        // the level (mode 5).
        assertEquals("and the zone south of the exit on to the second", 3, walkIntoZone(350, 300));
        kill(actor(7));
        Emulator.waitFor(() -> mode() == 5, 5000);
        // phase 1 marks the win, as after the main menu's win sequence.
        assertEquals(1, num(Emulator.get("phase")));
        // Fire walks through states 28 and 26 to the next level's loading screen (state 24).
        advanceTo(28);
        advanceTo(26);
        advanceTo(24);
        assertEquals(1, num(Emulator.get("stageIndex")));
        assertEquals(1, num(Emulator.get("lastUnlockedStage")));
        // Byte 0 of the record is lastUnlockedStage, and bytes 3 to 6 hold stage 1's best score,
        // as laid out in MenuTest.h_recordLayoutWrittenAndReadBack.
        byte[] record = MenuTest.record();
        assertEquals("the next stage is unlocked", 1, record[0]);
        assertTrue("the best score is kept", (record[3] | record[4] | record[5] | record[6]) != 0);
    }

    /**
     * Uses the peephole: the squad walks to it, and down in its choices looks inside. Returns
     * whether a cut-scene played on the way.
     */
    static boolean lookThroughThePeephole() {
        Object peephole = actor(7);
        boolean cutscene = false;
        // Tries at most twice and stops as soon as the choices (mode 1) are up.
        for (int attempt = 0; attempt < 2 && mode() != 1; attempt++) {
            Emulator.moveCursor(at(peephole, "posX"), at(peephole, "posY") - 8);
            Emulator.frames(2);
            // The peephole must be under the cursor as hover target before fire is pressed.
            assertSame(peephole, Emulator.getAtPaint("Squad", "hoverTarget"));
            Emulator.press(-5);
            Emulator.waitFor(() -> mode() == 1 || mode() == 4, 20000);
            if (mode() == 4) {
                // A cut-scene ends with the squad regrouped, so the order is given again.
                cutscene = true;
                closeOrders();
            }
        }
        assertEquals(1, mode());
        // Down in the choices opens aim mode on actor 8, the area seen through the peephole.
        Emulator.press(-2);
        Emulator.frames(2);
        assertEquals(true, Emulator.get("aimMode"));
        assertSame(actor(8), Emulator.get("aimArea"));
        assertTrue("the viewed area goes through the aim-area pass", ((java.util.Vector<?>) Emulator.get("aimAreas")).contains(actor(8)));
        // Aim mode then goes on with the mode back at 0.
        Emulator.waitFor(() -> mode() == 0, 2000);
        return cutscene;
    }

    @Test
    public void h_aimModeThroughThePeephole() {
        // g left level 2 loading, so its briefing (state 25) is awaited and dismissed before the
        // first orders are closed.
        Emulator.waitFor(25, 15000);
        Emulator.press(-5);
        Emulator.waitFor(0, 2000);
        Emulator.frames(5);
        closeOrders();
        assertTrue("the zone by the peephole shows the room", lookThroughThePeephole());
        Object cursor = Emulator.get("Squad", "cursor");
        // After twenty frames of holding -3, the cursor must still be at x 218 or more.
        Emulator.hold(-3, 20);
        assertTrue("the cursor stays on the viewed area", at(cursor, "posX") >= 208 + 10);
        // 48 is the 0 key. The second look's return value is not checked.
        Emulator.press(48);
        assertEquals("0 leaves", false, Emulator.get("aimMode"));
        lookThroughThePeephole();
        Object guard = actor(4);
        // In aim mode, fire marks the guard under the cursor. 51, the 3 key, then ends aim mode
        // within two frames, and two more frames see the marked guard down.
        Emulator.moveCursor(at(guard, "posX"), at(guard, "posY") - 8);
        Emulator.press(-5);
        assertEquals("fire marks the guard", 1, num(Emulator.get("Squad", "markedCount")));
        Emulator.press(51);
        Emulator.frames(2);
        assertEquals("3 sends the squad in", false, Emulator.get("aimMode"));
        Emulator.frames(2);
        assertTrue("and the marked guard is shot", hp(guard) <= 0);
    }

    @Test
    public void i_theYardHasAWayBack() {
        Emulator.waitFor(() -> mode() == 0, 5000);
        kill(actor(6));
        kill(actor(5));
        // Ten frames after the kills the mode must still be 0, because actor 11, the device, has
        // not been used yet.
        Emulator.frames(10);
        assertEquals("the device is still to be used", 0, mode());
        walkTo(28, 290);
        // The squad walks to 28, 290 first; the zone at 28, 344 then takes it to layer 1, and the
        // zone at 416, 360 brings it back to layer 2 with the head at x 130.
        assertEquals(1, walkIntoZone(28, 344));
        assertEquals("the zone in the yard's south-west corner leads back", 2, walkIntoZone(416, 360));
        assertEquals(130, at(Emulator.get("Squad", "head"), "posX"));
    }

    @Test
    public void j_winningTheLastLevelFinishesTheGame() {
        Object device = actor(11);
        // The squad stops 30 pixels right of the device, then the cursor hovers over it and fire
        // uses it; its status turns to 1 and the level ends (mode 5).
        walkTo(at(device, "posX") + 30, at(device, "posY"));
        Emulator.moveCursor(at(device, "posX"), at(device, "posY") - 8);
        Emulator.press(-5);
        Emulator.waitFor(() -> num(Emulator.field(device, "status")) == 1, 10000);
        Emulator.waitFor(() -> mode() == 5, 5000);
        advanceTo(28);
        advanceTo(26);
        // After the last level the screens run 28, 26 and 27, and then 21, the screen MenuTest
        // reaches through About, instead of loading (24); -7 then returns to the main menu.
        advanceTo(27);
        advanceTo(21);
        Emulator.press(-7);
        Emulator.waitFor(2, 2000);
    }
}
