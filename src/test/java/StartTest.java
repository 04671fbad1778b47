/*
 * Checks on a fresh MIDlet that the first 48 * 48 cells of mapData, the ground, are all nonzero,
 * then walks the start: with splashTimer zeroed a key advances one splash stage, the timer carries
 * on to stage 2, a key leaves the title, and another opens the six-entry main list.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** The start job, on a MIDlet of its own: splash stages, title, main menu, and the loaded field map. */
public class StartTest extends MidletHarness {

    @Test
    public void splashAdvancesByKeyAndTimerThenTheTitleKeyOpensTheMainMenu() {
        byte[] map = (byte[]) get("mapData");
        for (int cell = 0; cell < 48 * 48; cell++) {
            assertNotEquals("ground cell " + cell, 0, map[cell]);
        }

        set("splashTimer", 0);
        int stage = i("subState");
        key('5');
        assertEquals(0, i("gameState"));
        assertEquals(stage + 1, i("subState"));
        waitFor("the splash timer to reach the title", () -> i("subState") == 2);

        key('7');
        assertEquals(1, i("gameState"));
        assertEquals(0, i("subState"));
        key('3');
        assertEquals(1, i("subState"));
        assertEquals(0, i("menuState"));
        assertArrayEquals(row("menuTexts", 0), (String[]) get("menuItems"));
        assertEquals(6, ((String[]) get("menuItems")).length);
    }
}
