import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.AfterClass;
import org.junit.Test;

public class StartupTest {
    @Test
    public void logosLoadingNoticeSoundPromptAndTitleLeadToTheMenu() {
        Emulator.start();
        List<Integer> states = new ArrayList<>();
        long start = System.currentTimeMillis();
        long firstLogo = 0;
        long secondLogo = 0;
        while (Emulator.screenState() != 16) {
            int state = Emulator.screenState();
            if (states.isEmpty() || states.get(states.size() - 1) != state) {
                // State -2 lasts one frame, so a poll can miss it; the game keeps the state it
                // left in previousScreen.
                int before = ((Number) Emulator.get("previousScreen")).intValue();
                if (!states.isEmpty() && before != state && before != states.get(states.size() - 1)) {
                    states.add(before);
                }
                states.add(state);
                if (state == -3) firstLogo = System.currentTimeMillis();
                if (state == -1) secondLogo = System.currentTimeMillis();
            }
            assertTrue("stuck in " + states, System.currentTimeMillis() - start < 20000);
            Emulator.frames(1);
        }
        assertEquals(Arrays.asList(-3, -2, -1, 8, 15), states.subList(states.indexOf(-3), states.size()));
        assertTrue("each logo shows 1.5 s", secondLogo - firstLogo >= 1400);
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
