/*
 * Drives the game's main menu in a running emulator, one JUnit test per screen or rule, run in
 * name order because each test starts where the one before left the game: on the main menu (state
 * 2), with the records and flags it changed. The helpers open a row by pressing down until
 * selectedIndex matches and then pressing fire. They type key sequences after a resetting 9, and
 * they read record 1 of the RECORD store to see what the game saved. Stage wins come from the
 * menu's win sequence after a short real play, so the scores compared in e depend on the seconds
 * played.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main menu and the screens it opens, the key sequences it reads and the rules behind them
 * (stage 1 is played briefly for the best score), with the sound prompt answered by the right
 * soft key; the last test leaves through Exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void start() {
        Emulator.start();
        // The false answer is the one the first test checks as soundEnabled still false.
        Emulator.toMenu(false);
    }

    /**
     * Reads a game field as an int through Number, so byte, short and int fields all compare
     * against plain int literals.
     */
    static int num(String field) {
        return ((Number) Emulator.get(field)).intValue();
    }

    /** Moves the cursor of the menu shown (main or pause menu) to row and opens it. */
    static void open(int row, int state) {
        // Each down press moves one row with wrap-around, as the first test shows, so the loop
        // never has to choose a direction. The cap of eight presses keeps a row that never comes
        // up from looping forever.
        for (int i = 0; i < 8 && num("selectedIndex") != row; i++) {
            Emulator.press(-2);
        }
        // Fire opens the selected row, and waitFor then allows up to two seconds for the screen
        // given as state.
        Emulator.press(-5);
        Emulator.waitFor(state, 2000);
    }

    static byte[] record() throws Exception {
        // With false the store is not created, so openRecordStore throws
        // RecordStoreNotFoundException if the game has never saved. Record 1 is the first record
        // added to a store, the one whose layout h_recordLayoutWrittenAndReadBack checks.
        RecordStore store = RecordStore.openRecordStore("RECORD", false);
        byte[] data = store.getRecord(1);
        // Each openRecordStore is matched by a close, so the store's open count goes back to what
        // the game left.
        store.closeRecordStore();
        return data;
    }

    /** Types a key sequence after a 9, which is in no sequence and so starts them all afresh. */
    static void type(int... keys) {
        Emulator.press(57);
        for (int key : keys) {
            Emulator.press(key);
        }
    }

    @Test
    public void a_mainMenuMovesAndWrapsAtBothEnds() {
        assertEquals("the right soft key left the sound off", false, Emulator.get("soundEnabled"));
        assertEquals(0, num("selectedIndex"));
        // Up from row 0 wraps to row 5, the last of this six-row menu, and down from there wraps
        // back to 0.
        Emulator.press(-1);
        assertEquals(5, num("selectedIndex"));
        Emulator.press(-2);
        assertEquals(0, num("selectedIndex"));
        // The number keys 8 and 2 (codes 56 and 50) move down and up like the arrow keys.
        Emulator.press(56);
        assertEquals(1, num("selectedIndex"));
        Emulator.press(50);
        assertEquals(0, num("selectedIndex"));
    }

    @Test
    public void b_helpTurnsPagesBothWaysAndGoesBack() {
        // Row 3 opens help (state 20), which uses selectedIndex as its page number; -4 turns
        // forward and -3 turns back.
        open(3, 20);
        assertEquals(0, num("selectedIndex"));
        Emulator.press(-4);
        assertEquals(1, num("selectedIndex"));
        // From page 1, two presses of -3 go to page 0 and then wrap to page 4, the last of five
        // pages.
        Emulator.press(-3);
        Emulator.press(-3);
        assertEquals("the pages wrap", 4, num("selectedIndex"));
        // -7 leaves help for the main menu, and the cursor comes back to the help row rather than
        // to row 0.
        Emulator.press(-7);
        Emulator.waitFor(2, 2000);
        assertEquals("back where it came from", 3, num("selectedIndex"));
    }

    @Test
    public void c_aboutShowsTheMidletVersion() {
        open(4, 21);
        // Label 23 of altLabels holds the About text; it must show 1.0.0 and have no X.X.X left in
        // it.
        String text = ((String[]) Emulator.get("altLabels"))[23];
        assertTrue(text, text.contains("1.0.0") && !text.contains("X.X.X"));
        Emulator.press(-7);
        Emulator.waitFor(2, 2000);
    }

    @Test
    public void d_keySequencesOfTheMainMenu() {
        // Before any sequence is typed, nothing is unlocked and the menu offers no continue.
        assertEquals(0, num("lastUnlockedStage"));
        assertEquals(false, Emulator.get("canContinue"));
        type(-1, -1, -2, -2, -3);
        assertEquals("up-up-down-down-left unlocks every stage", 1, num("lastUnlockedStage"));
        assertEquals(true, Emulator.get("canContinue"));
        int flags = num("actionFlags");
        // flags is read once, so the second check compares against the value before both toggles:
        // after bit 0 and then bit 1 flip, the flags differ from it by 1 ^ 2 = 3.
        type(52, 54, 51, 54, 54, 51);
        assertEquals("4-6-3-6-6-3 toggles action bit 0", flags ^ 1, num("actionFlags"));
        type(55, 55, 54, 56, 51, 50);
        assertEquals("7-7-6-8-3-2 toggles action bit 1", flags ^ 3, num("actionFlags"));
        type(50, 50, 52, 55, 55, 54);
        // Both entries of the squad's ammoCounts are set to 4.
        assertArrayEquals("2-2-4-7-7-6 refills the ammunition", new int[] {4, 4}, (int[]) Emulator.get("Squad", "ammoCounts"));
        type(50, 50, 50, 48, 48, 54, 52);
        assertEquals("2-2-2-0-0-6-4 loses", -1, num("phase"));
        type(54, 52, 50, 56, 56, 52, 54);
        assertEquals("6-4-2-8-8-4-6 wins", 1, num("phase"));
    }

    /**
     * Plays stage 1 from the level select for at least the given seconds, leaves it through the
     * pause menu and wins it with the main menu's sequence; returns the score of that win.
     */
    static int winStageOneAfter(int seconds) {
        // Row 1 opens the level select (state 18). Fire there starts loading, which gets up to 15
        // seconds to reach the briefing (state 25), and the next fire leaves the briefing for play
        // (state 0).
        open(1, 18);
        Emulator.press(-5);
        Emulator.waitFor(25, 15000);
        Emulator.press(-5);
        Emulator.waitFor(0, 2000);
        PlayTest.closeOrders();
        // levelScores[1] grows with the seconds played, which is why the later win after 3 seconds
        // must score below the one after 1.
        Emulator.waitFor(() -> ((int[]) Emulator.get("levelScores"))[1] >= seconds, 10000);
        // -6 opens the pause menu (state 30). Its row 2 asks first in state 31, and fire there
        // returns to the main menu, where the win sequence is typed.
        Emulator.press(-6);
        Emulator.waitFor(30, 2000);
        open(2, 31);
        Emulator.press(-5);
        Emulator.waitFor(2, 5000);
        type(54, 52, 50, 56, 56, 52, 54);
        assertEquals(1, num("phase"));
        // levelScores[6] holds the score the win just computed.
        return ((int[]) Emulator.get("levelScores"))[6];
    }

    @Test
    public void e_aWonStageKeepsItsBestScore() {
        int first = winStageOneAfter(1);
        assertTrue("the squad scores", first > 0);
        // highScores[0] is stage 1's entry; the first win sets it, and the slower second win must
        // leave it alone.
        assertEquals("a higher score replaces the record", first, ((int[]) Emulator.get("highScores"))[0]);
        assertTrue("more time played scores less", winStageOneAfter(3) < first);
        assertEquals("a lower score leaves it", first, ((int[]) Emulator.get("highScores"))[0]);
        // Row 3 now opens state 19, not the 20 it opened in b; -7 returns from it to the main
        // menu.
        open(3, 19);
        Emulator.press(-7);
        Emulator.waitFor(2, 2000);
    }

    @Test
    public void f_optionsSoundDifficultyAndResetRecords() throws Exception {
        // Row 2 opens options (state 34) with the cursor on row 0, the sound switch, which fire
        // turns on because the prompt left it off.
        open(2, 34);
        assertEquals(0, num("selectedIndex"));
        Emulator.press(-5);
        assertEquals(true, Emulator.get("soundEnabled"));
        Emulator.press(-2);
        Emulator.press(-5);
        // Difficulty goes from 4 to 8 here; by the message, the two alternate only once a stage
        // has been won, which e did.
        assertEquals("after a won stage 4 and 8 alternate", 8, num("difficulty"));
        Emulator.press(-2);
        Emulator.press(-5);
        Emulator.waitFor(22, 2000);
        // Row 2 of options asks before resetting (state 22). -7 declines, and back in options,
        // byte 0 of the record (lastUnlockedStage) is still 1.
        Emulator.press(-7);
        Emulator.waitFor(34, 2000);
        assertEquals("back keeps the records", 1, record()[0]);
        Emulator.press(-5);
        Emulator.waitFor(22, 2000);
        // Fire accepts the reset, which is written at once: byte 0 goes back to 0, byte 2
        // (difficulty) to 4, and continue is no longer offered.
        Emulator.press(-5);
        Emulator.waitFor(34, 2000);
        assertEquals(0, record()[0]);
        assertEquals(4, record()[2]);
        assertEquals(false, Emulator.get("canContinue"));
        Emulator.press(-7);
        Emulator.waitFor(2, 2000);
    }

    @Test
    public void g_aKeyTappedBetweenTwoFramesCountsOnEitherOfItsCodes() {
        int row = num("selectedIndex");
        // Press and release are both sent before any frame runs, so at frame time no key is held
        // and the game must still count the tap.
        Emulator.key("keyPressed", -600);
        Emulator.key("keyReleased", -600);
        Emulator.frames(2);
        assertEquals("down, on its other code -600, tapped between two frames", (row + 1) % 7, num("selectedIndex"));
    }

    @Test
    public void h_recordLayoutWrittenAndReadBack() throws Exception {
        int[] scores = (int[]) Emulator.get("highScores");
        Emulator.set("lastUnlockedStage", (byte) 1);
        Emulator.set("continueStage", (byte) 1);
        Emulator.set("difficulty", (byte) 8);
        // These writes into scores are expected to reach saveRecords, as the bytes checked below
        // show.
        scores[0] = 1234;
        scores[1] = 56;
        Emulator.call("GameCanvas", "saveRecords");
        // The record holds byte 0 lastUnlockedStage, byte 1 continueStage and byte 2 difficulty,
        // then highScores[0] and highScores[1] as four bytes each, high byte first. For example,
        // 1234 = 4 * 256 + 210 gives 0, 0, 4, 210, and 56 gives 0, 0, 0, 56.
        assertArrayEquals(new byte[] {1, 1, 8, 0, 0, 4, (byte) 210, 0, 0, 0, 56}, record());
        // The fields are changed before loading, so the checks below prove that the values came
        // back from the record.
        Emulator.set("lastUnlockedStage", (byte) 0);
        Emulator.set("difficulty", (byte) 4);
        Emulator.call("GameCanvas", "loadRecords");
        assertEquals(1, num("lastUnlockedStage"));
        assertEquals(8, num("difficulty"));
        assertArrayEquals(new int[] {1234, 56}, (int[]) Emulator.get("highScores"));
    }

    @Test
    public void i_difficultyOptionsFollowTheUnlockedStages() {
        // Each pair is a lastUnlockedStage and the difficultyOptions that updateUnlocks derives
        // from it: 0 gives 0, 1 and 3 give 1, and 4 gives 2. canContinue is set for any stage
        // above 0.
        int[][] cases = {{0, 0}, {1, 1}, {3, 1}, {4, 2}};
        for (int[] c : cases) {
            Emulator.set("lastUnlockedStage", (byte) c[0]);
            Emulator.call("GameCanvas", "updateUnlocks");
            assertEquals("stage " + c[0], c[1], num("difficultyOptions"));
            assertEquals(c[0] > 0, Emulator.get("canContinue"));
        }
        // Leaves stage 1 unlocked with its derived fields recomputed, as h left them, for the exit
        // test.
        Emulator.set("lastUnlockedStage", (byte) 1);
        Emulator.call("GameCanvas", "updateUnlocks");
    }

    @Test
    public void z_exitEndsTheProgramAfterSavingTheRecords() throws Exception {
        // 2 is neither value the options row sets (4 or 8), so finding it in byte 2 of the record
        // later shows that the exit saved this state.
        Emulator.set("difficulty", (byte) 2);
        open(6, 23);
        // Row 6 asks first (state 23). -7 declines and returns to the main menu, and only the
        // second answer, fire, ends the program.
        Emulator.press(-7);
        Emulator.waitFor(2, 2000);
        open(6, 23);
        Emulator.press(-5);
        // The program has ended once microemu has no current MIDlet, or another class is current
        // in its place.
        Emulator.waitFor(() -> org.microemu.MIDletBridge.getCurrentMIDlet() == null
                || !org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GloftRSVE"), 5000);
        assertFalse((Boolean) Emulator.get("running"));
        assertEquals("the records were saved on the way out", 2, record()[2]);
    }
}
