import static org.junit.Assert.assertEquals;

import java.io.File;
import org.junit.AfterClass;
import org.junit.Test;

public class ContinueTest {
    @Test
    public void continueStartsAtTheStageSavedBeforeTheProgramRestarted() throws Exception {
        File suite = new File(System.getProperty("user.home"), ".microemulator/suite-Squad");
        for (File file : suite.exists() ? suite.listFiles() : new File[0]) {
            file.delete();
        }
        Emulator.start("file");
        Emulator.toMenu(false);
        MenuTest.type(-1, -1, -2, -2, -3);
        MenuTest.open(1, 18);
        Emulator.press(-2);
        Emulator.press(-5);
        Emulator.waitFor(25, 15000);
        Emulator.stop();
        Emulator.start("file");
        Emulator.toMenu(false);
        assertEquals("progress unlocked the longer menu", true, Emulator.get("canSave"));
        assertEquals(1, MenuTest.num("currentLevel"));
        Emulator.press(-5);
        Emulator.waitFor(24, 2000);
        assertEquals(1, MenuTest.num("stageIndex"));
    }

    @AfterClass
    public static void stop() {
        Emulator.stop();
    }
}
