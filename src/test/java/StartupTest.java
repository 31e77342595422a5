/*
 * Starts the emulator and records each change of screen state as frames are painted, until state
 * 16 appears. It then checks the startup sequence from state -3 onward, the time between the two
 * logo states and the loaded texts and menu sprites. Key presses then move through states 17 and
 * 2, and the test checks the sound flag and the menu selection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.AfterClass;
import org.junit.Test;
import org.microemu.app.ui.DisplayRepaintListener;

public class StartupTest {
    @Test
    public void logosLoadingNoticeSoundPromptAndTitleLeadToTheMenu() {
        Emulator.start();
        // State -2 lasts one frame, so the states are read as each frame is painted.
        List<Integer> states = Collections.synchronizedList(new ArrayList<>());
        // Index 0 keeps the time state -3 was painted and index 1 the time of state -1; an array
        // lets the lambda write them.
        long[] logoShown = new long[2];
        DisplayRepaintListener record = image -> {
            int state = Emulator.screenState();
            // State 16 and repeats of the last state are skipped, so painting the same screen many
            // times adds it once.
            if (state != 16 && (states.isEmpty() || states.get(states.size() - 1) != state)) {
                states.add(state);
                if (state == -3) logoShown[0] = System.currentTimeMillis();
                if (state == -1) logoShown[1] = System.currentTimeMillis();
            }
        };
        Emulator.display().addDisplayRepaintListener(record);
        Emulator.waitFor(16, 20000);
        Emulator.display().removeDisplayRepaintListener(record);
        // Only entries from the first -3 on are compared, so earlier paints don't matter; if -3
        // never showed, indexOf gives -1 and subList throws.
        assertEquals(Arrays.asList(-3, -2, -1, 8, 15), states.subList(states.indexOf(-3), states.size()));
        // 1400 rather than 1500 ms allows for frame timing.
        assertTrue("each logo shows 1.5 s", logoShown[1] - logoShown[0] >= 1400);
        assertNotNull("the texts are loaded", Emulator.get("labels"));
        assertEquals("the menu sprites are loaded", 5, ((Object[]) Emulator.get("panelSprites")).length);
        Emulator.press(-5);
        Emulator.waitFor(17, 2000);
        assertEquals("fire turns the sound on", true, Emulator.get("soundEnabled"));
        Emulator.press(35);
        Emulator.waitFor(2, 2000);
        assertEquals(0, ((Number) Emulator.get("selectedIndex")).intValue());
    }

    @AfterClass
    public static void stop() {
        Emulator.stop();
    }
}
