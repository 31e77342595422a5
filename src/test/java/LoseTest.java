/*
 * Drives one file-backed run of the game through level select, two losses and a restart. The tests
 * share that run and, under NAME_ASCENDING, execute in letter order, each starting from the screen
 * the previous one left. die walks the squad toward the gunner and waits through the loss screens,
 * so b and c differ only in the key pressed afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level select after the unlock sequence, then losing level 2 to its machine gunner: retry from
 * the checkpoint, and quit to the menu; then Continue after the program restarts. Records are
 * kept in files, which the test clears first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoseTest {
    @BeforeClass
    public static void start() {
        // Deletes records from any earlier run, so the saved stage checked in d comes from this
        // run alone.
        File suite = new File(System.getProperty("user.home"), ".microemulator/suite-Squad");
        for (File file : suite.exists() ? suite.listFiles() : new File[0]) {
            file.delete();
        }
        Emulator.start("file");
        Emulator.toMenu(false);
        MenuTest.type(-1, -1, -2, -2, -3);
    }

    @AfterClass
    public static void stop() {
        Emulator.stop();
    }

    /** Walks the squad into the gunner's sight and waits for the level to be lost. */
    static void die(Object gunner) {
        PlayTest.closeOrders();
        // Fire with the cursor 50 px right of and 10 px above the gunner orders the squad there,
        // into its sight.
        Emulator.moveCursor(PlayTest.at(gunner, "posX") + 50, PlayTest.at(gunner, "posY") - 10);
        Emulator.press(-5);
        Emulator.waitFor(29, 60000);
        // A phase of -1 once screen 29 shows means the level was lost.
        assertEquals(-1, PlayTest.num(Emulator.get("phase")));
        Emulator.press(-5);
        Emulator.waitFor(33, 2000);
    }

    @Test
    public void a_levelSelectOffersTheUnlockedStages() {
        MenuTest.open(1, 18);
        Emulator.press(-7);
        Emulator.waitFor(2, 2000);
        assertEquals("back restores the menu row", 1, MenuTest.num("selectedIndex"));
        MenuTest.open(1, 18);
        Emulator.press(-1);
        assertEquals("the list wraps", 1, MenuTest.num("selectedIndex"));
        Emulator.press(-5);
        Emulator.waitFor(24, 2000);
        assertEquals(1, MenuTest.num("stageIndex"));
        Emulator.waitFor(25, 15000);
        Emulator.press(-5);
        Emulator.waitFor(0, 2000);
    }

    @Test
    public void b_losingRetriesFromTheCheckpoint() {
        die(PlayTest.actor(6));
        Emulator.press(-5);
        Emulator.waitFor(0, 5000);
        // The checkpoint restores both members to the chain, with a living head.
        assertEquals(2, PlayTest.num(Emulator.get("Squad", "chainLength")));
        assertEquals(0, PlayTest.num(Emulator.get("phase")));
        assertTrue(PlayTest.hp(Emulator.get("Squad", "head")) > 0);
    }

    @Test
    public void c_losingAgainQuitsToTheMenu() {
        die(PlayTest.actor(6));
        // The right soft key on screen 33 quits to the menu instead of retrying.
        Emulator.press(-7);
        Emulator.waitFor(2, 5000);
    }

    @Test
    public void d_continueStartsAtTheStageSavedBeforeTheProgramRestarted() {
        // Stopping lets the game save its records; the new start reads them back from file.
        Emulator.stop();
        Emulator.start("file");
        Emulator.toMenu(false);
        assertEquals("progress unlocked the longer menu", true, Emulator.get("canContinue"));
        assertEquals(1, MenuTest.num("continueStage"));
        Emulator.press(-5);
        Emulator.waitFor(24, 2000);
        assertEquals(1, MenuTest.num("stageIndex"));
    }
}
