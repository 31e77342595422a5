import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.Test;

public class StartupTest {
    @Test
    public void reachesTheFirstLogo() {
        Emulator.start();
        Emulator.waitFor(-3, 10000);
        assertEquals(-3, Emulator.screenState());
    }

    @AfterClass
    public static void stop() {
        Emulator.stop();
    }
}
