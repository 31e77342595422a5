/*
 * Checks single game rules in level 1 by calling the game's own methods and reading its fields.
 * The level is loaded once in start, and the pause menu is left open so the world holds still
 * between calls. A repaint listener records the loader's progress values during that load, and the
 * tests borrow PlayTest's and MenuTest's helpers for actors, kills and the pause menu. Order
 * matters: d moves the head and damages a guard, and e depends on what d left.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import javax.microedition.lcdui.Image;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.DisplayRepaintListener;

/**
 * The rules the play rests on, checked in level 1 as the game loaded it: the loader's stages,
 * line of sight and routes, the enemies' sight and damage, and the objective chain with its
 * checkpoint. Checks that call into the game run while the pause menu holds the world still.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {
    /**
     * Filled by the repaint listener and read afterwards by the tests, so it is a synchronized
     * list; it holds each progressPercent value seen during loading, never the same value twice in
     * a row.
     */
    static final List<Integer> stages = Collections.synchronizedList(new ArrayList<>());

    @BeforeClass
    public static void start() {
        Emulator.start();
        Emulator.toMenu(false);
        // Some stages last one frame, so they are read as each frame is painted.
        DisplayRepaintListener record = image -> {
            int stage = PlayTest.num(Emulator.get("progressPercent"));
            // Only the loading screen (state 24) counts, and a value is added only if it differs
            // from the last one added, so several frames at one stage give a single entry.
            if (Emulator.screenState() == 24 && (stages.isEmpty() || stages.get(stages.size() - 1) != stage)) {
                stages.add(stage);
            }
        };
        // The listener is attached before fire starts the new game and removed once the briefing
        // (state 25) is up, so only this load is recorded.
        Emulator.display().addDisplayRepaintListener(record);
        Emulator.press(-5);
        Emulator.waitFor(25, 15000);
        Emulator.display().removeDisplayRepaintListener(record);
        Emulator.press(-5);
        Emulator.waitFor(0, 2000);
        // The checks below start here, with the pause menu (state 30) open.
        Emulator.press(-6);
        Emulator.waitFor(30, 2000);
    }

    @AfterClass
    public static void stop() {
        Emulator.stop();
    }

    static Object actor(int index) {
        return PlayTest.actor(index);
    }

    @Test
    public void a_levelLoaderRunsItsStagesInOrder() {
        int at = 0;
        // Each listed progress value must have been painted at least once.
        for (int stage : new int[] {9, 10, 12, 15, 25, 30, 35, 41, 46, 70, 71, 95, 96}) {
            at = stages.indexOf(stage);
            assertTrue("stage " + stage + " in " + stages, at >= 0);
        }
        // The values must also rise strictly, so no stage ran twice or out of order.
        for (int i = 1; i < stages.size(); i++) {
            assertTrue(stages.toString(), stages.get(i) > stages.get(i - 1));
        }
        // Tiles are 16 pixels, 1 << 4, so a pixel coordinate maps to a cell by >> 4; 48 columns
        // make 768 pixels across both scenes.
        assertEquals(16, PlayTest.num(Emulator.get("tileSize")));
        assertEquals(4, PlayTest.num(Emulator.get("tileShift")));
        assertEquals("the two scenes side by side", 48, PlayTest.num(Emulator.get("mapColumns")));
        assertEquals(2, ((short[][]) Emulator.get("regionBounds")).length);
        assertEquals(0, PlayTest.num(Emulator.get("currentLayer")));
    }

    @Test
    public void b_lineOfSightStopsAtWalls() {
        int[] out = new int[2];
        // true means the line from 100, 220 down to 100, 280 is blocked, and out receives the
        // point where it stopped, which must have y 220 to 239, before row 15 (240 >> 4).
        assertEquals(true, Emulator.call("GameCanvas", "traceLine", 100, 220, 100, 280, 6, 55, out));
        assertTrue("the hit point lies before the wall row at y 240", out[1] < 240 && out[1] >= 220);
        // A clear line returns false and leaves out at its end point, x 200.
        assertEquals(false, Emulator.call("GameCanvas", "traceLine", 40, 300, 200, 300, 6, 55, out));
        assertEquals(200, out[0]);
    }

    /** The direction findDirection picks for the sprite toward x, y, through the regions of x, y. */
    static Object route(Object sprite, int x, int y) {
        // chooseDirection receives the test's own copy of the regions found at x, y.
        byte[] regions = ((byte[]) Emulator.call("GameCanvas", "findRegionsAt", x, y, null)).clone();
        return Emulator.call("GameCanvas", "chooseDirection", sprite, x, y, regions);
    }

    @Test
    public void c_routesHeadForFreeCellsAndRefuseWalls() {
        Object head = Emulator.get("Squad", "head");
        int x = PlayTest.at(head, "posX");
        int y = PlayTest.at(head, "posY");
        assertEquals(2, route(head, x + 100, y));
        assertEquals(0, route(head, x, y - 64));
        // -1 refuses x 8, which is column 0 (8 >> 4), and x 500, which is in the other scene.
        assertEquals("a wall cell is no destination", -1, route(head, 8, y));
        assertEquals("nor a place in the other scene", -1, route(head, 500, y));
        // An area that starts two columns left of the map marks columns 0 to 2 of its own row.
        byte[] cells = ((byte[][]) Emulator.get("tileData"))[0];
        // cells is the game's layer 0 map, so it is copied before markArea and restored after it,
        // keeping later tests on the unmarked map.
        byte[] saved = cells.clone();
        byte[] expected = cells.clone();
        int width = ((int[]) Emulator.get("layerWidths"))[0];
        for (int column = 0; column <= 2; column++) {
            // Row 5 is 88 >> 4, and the columns run from -32 >> 4 = -2 to 40 >> 4 = 2, of which 0
            // to 2 lie on the map; each of those gets bit 16.
            expected[5 * width + column] |= 16;
        }
        Emulator.call("GameCanvas", "markArea", -32, 88, 40, 88, 16, false);
        byte[] marked = cells.clone();
        System.arraycopy(saved, 0, cells, 0, cells.length);
        assertArrayEquals(expected, marked);
    }

    @Test
    public void d_enemiesSeeInFrontAndTakeDoubleWhenUnaware() {
        Object guard = actor(6);
        int x = PlayTest.at(guard, "posX");
        int y = PlayTest.at(guard, "posY");
        Object head = Emulator.get("Squad", "head");
        Emulator.setField(head, "posX", (short) x);
        Emulator.setField(head, "posY", (short) (y + 60));
        assertEquals("the guard faces down", 4, PlayTest.num(Emulator.field(guard, "facing")));
        // The third argument is 0 for the idle case and 1 for the alerted one; a positive result
        // means the guard can engage, and -1 that it cannot.
        assertTrue((Integer) Emulator.call(guard, "canEngage", head, 160, 0, 160) > 0);
        Emulator.setField(head, "posY", (short) (y - 60));
        assertEquals("not behind it while idle", -1, Emulator.call(guard, "canEngage", head, 160, 0, 160));
        assertTrue("but once alerted", (Integer) Emulator.call(guard, "canEngage", head, 160, 1, 160) > 0);
        // From 200 hp, an unaware guard takes 30 doubled, 200 - 60 = 140, and is alerted by it, so
        // the next 30 counts once: 140 - 30 = 110.
        Emulator.call(guard, "takeDamage", head, 30);
        assertEquals("unaware: double", 140, PlayTest.hp(guard));
        assertEquals("and alerted", 1, PlayTest.num(Emulator.field(guard, "state")));
        Emulator.call(guard, "takeDamage", head, 30);
        assertEquals(110, PlayTest.hp(guard));
        // 2048 is far more than the 110 left, so the guard goes down (status 1) and joins the
        // alarm list.
        Emulator.call(guard, "takeDamage", head, 2048);
        assertEquals("down", 1, PlayTest.num(Emulator.field(guard, "status")));
        assertTrue(((java.util.Vector<?>) Emulator.get("Sprite", "alarmList")).contains(guard));
    }

    /** Restarts the level from its checkpoint through the pause menu and closes the orders. */
    static void restart() {
        Emulator.press(-6);
        Emulator.waitFor(30, 2000);
        // The restart asks first in state 32, which fire accepts.
        MenuTest.open(1, 32);
        Emulator.press(-5);
        Emulator.waitFor(0, 5000);
        PlayTest.closeOrders();
    }

    @Test
    public void e_objectiveChainMovesOnWhenItsEnemiesAreDown() {
        // The level as it began, before the calls above: the guard alive and the squad in place.
        Emulator.press(-5);
        Emulator.waitFor(0, 2000);
        restart();
        // Right after the restart the chain is at its first objective, actor 1, whose enemies are
        // actors 5 and 6.
        assertSame(actor(1), Emulator.get("currentObjective"));
        PlayTest.kill(actor(5));
        // The wait for status 1 and ten more frames give the chain time to react to the first kill
        // before it is read.
        Emulator.waitFor(() -> PlayTest.num(Emulator.field(actor(5), "status")) == 1, 5000);
        Emulator.frames(10);
        assertSame("one enemy of two down", actor(1), Emulator.get("currentObjective"));
        PlayTest.kill(actor(6));
        // The second kill moves the chain to actor 2. The restart after it must keep that
        // objective and both enemies down, since the checkpoint moved with the chain.
        Emulator.waitFor(() -> Emulator.get("currentObjective") == actor(2), 5000);
        restart();
        assertSame("the checkpoint moved on with the chain", actor(2), Emulator.get("currentObjective"));
        assertTrue(PlayTest.hp(actor(5)) <= 0 && PlayTest.hp(actor(6)) <= 0);
    }

    @Test
    public void f_imageEntriesAreReadWholeFromAStreamThatGivesAByteAtATime() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Entry 1: a 2 by 1 palette image whose second pixel takes palette entry 200.
        out.write(new byte[] {1, 5, 0, 0, 0, 2, 0, 1, (byte) 201});
        for (int i = 0; i < 201; i++) {
            out.writeInt(0xff000000 | i);
        }
        out.write(new byte[] {0, (byte) 200});
        // Entry 2: a PNG.
        byte[] png = Files.readAllBytes(Paths.get("src/main/resources/mobile.png"));
        out.write(new byte[] {2, 0});
        // The PNG entry carries its length as a two-byte short before the file's bytes.
        out.writeShort(png.length);
        out.write(png);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                // Every read of a byte range returns at most one byte, so the loader gets whole
                // entries only if it keeps reading until each one is complete.
                return super.read(b, off, Math.min(len, 1));
            }
        });
        Image[] images = (Image[]) Emulator.get("images");
        // The game's images array is swapped for a copy of length 3, so the two entries land in
        // slots 1 and 2; finally puts the game's own array back.
        Image[] loaded = Arrays.copyOf(images, 3);
        Emulator.set("images", loaded);
        try {
            // One call per entry, each of which must return true.
            assertEquals(true, Emulator.call("GameCanvas", "loadImages", -1L, in, false));
            assertEquals(true, Emulator.call("GameCanvas", "loadImages", -1L, in, false));
            int[] pixels = new int[2];
            loaded[1].getRGB(pixels, 0, 2, 0, 0, 2, 1);
            assertArrayEquals(new int[] {0xff000000, 0xff0000c8}, pixels);
            assertEquals(120, loaded[2].getWidth());
        } finally {
            Emulator.set("images", images);
        }
    }
}
