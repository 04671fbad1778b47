/*
 * Drives the main menu from the list that toMainMenu sets, where each 8 moves the cursor one entry
 * and 5 opens it: no presses for new game, one for load, two for help, three for settings, four
 * for about. menuState names the open screen, and menuItems takes the matching row of menuTexts.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;

/** The main menu's jobs: new game, load, help, settings, about, and the music that plays behind them. */
public class MenuTest extends MidletHarness {

    @Test
    public void newGameAsksToConfirmThenStartsLevelOneInTown() {
        toMainMenu();
        set("level", 7, "zeny", 3, "storyIndex", 2);
        key('5');
        assertEquals(1, i("menuState"));
        // 2 declines the new-game question and keeps the old level; 5 then 1 confirms, resetting
        // level, zeny, items and story.
        key('2');
        assertEquals(0, i("menuState"));
        assertEquals(1, i("gameState"));
        assertEquals(7, i("level"));

        key('5', '1');
        assertEquals(2, i("gameState"));
        assertEquals(1, i("level"));
        assertEquals(500, i("zeny"));
        assertEquals(3, at("itemCounts", 0));
        assertEquals(1, at("itemCounts", 1));
        assertEquals(0, i("storyIndex"));
        assertEquals(0, i("storyStep"));
        assertEquals(0, i("subState"));
        assertArrayEquals(row("storyTexts", 0), (String[]) get("currentLines"));
        assertEquals(0, i("lineIndex"));
    }

    @Test
    public void loadGameRestoresTheSaveAndStartsANewGameWithoutOne() throws Exception {
        // With no RagMerchant record store, load falls back to a new game.
        try {
            RecordStore.deleteRecordStore("RagMerchant");
        } catch (RecordStoreNotFoundException none) {
        }
        toMainMenu();
        set("level", 0, "zeny", 0);
        key('8', '5');
        assertEquals(2, i("gameState"));
        assertEquals(1, i("level"));
        assertEquals(500, i("zeny"));

        set("zeny", 4321, "level", 12, "storyIndex", 2, "storyStep", 1, "itemCounts[5]", 9);
        // Loading the save brings back the values overwritten since, and storyIndex 2 picks
        // dialogTexts[2] for the popup.
        call("saveGame");
        toMainMenu();
        set("zeny", 0, "level", 3, "storyIndex", 0, "itemCounts[5]", 0);
        key('8', '5');
        assertEquals(2, i("gameState"));
        assertEquals(4321, i("zeny"));
        assertEquals(12, i("level"));
        assertEquals(2, i("storyIndex"));
        assertEquals(9, at("itemCounts", 5));
        assertEquals(((String[]) get("dialogTexts"))[2], ((String[]) get("wrapLines"))[0]);
    }

    @Test
    public void helpShowsItsLinesUntilZero() {
        toMainMenu();
        key('8', '8', '5');
        assertEquals(3, i("menuState"));
        assertArrayEquals(row("menuTexts", 4), (String[]) get("menuItems"));
        // 5 keeps help open; 0 leaves it.
        key('5');
        assertEquals(3, i("menuState"));
        key('0');
        assertEquals(0, i("menuState"));
        assertArrayEquals(row("menuTexts", 0), (String[]) get("menuItems"));
    }

    @Test
    public void settingsToggleSoundAndSpeedWithTheirLabelsAndCancelReturns() {
        toMainMenu();
        set("soundOn", false, "fastMode", true);
        key('8', '8', '8', '5');
        assertEquals(4, i("menuState"));
        // The labels in row 1 follow soundOn false and fastMode true before any toggle, and each
        // one changes with its toggle below.
        assertArrayEquals(new String[] {"\u58f0\u97f3-\u5173", "\u901f\u5ea6-\u5feb", "\u53d6\u6d88"}, row("menuTexts", 1));

        key('5');
        assertEquals(1, i("soundOn"));
        assertEquals("\u58f0\u97f3-\u5f00", row("menuTexts", 1)[0]);
        key('8', '5');
        assertEquals(0, i("fastMode"));
        assertEquals("\u901f\u5ea6-\u6162", row("menuTexts", 1)[1]);
        // The next 8 then 5 flips fastMode back to 1.
        key('8', '5');
        assertEquals(1, i("fastMode"));

        // The cancel entry returns to the main list.
        key('8', '8', '8', '5');
        assertEquals(0, i("menuState"));
        assertArrayEquals(row("menuTexts", 0), (String[]) get("menuItems"));
    }

    @Test
    public void aboutShowsItsLinesUntilAnyKey() {
        toMainMenu();
        key('8', '8', '8', '8', '5');
        assertEquals(5, i("menuState"));
        assertArrayEquals(row("menuTexts", 2), (String[]) get("menuItems"));
        // About closes on a key other than 5, here 3.
        key('3');
        assertEquals(0, i("menuState"));
        assertArrayEquals(row("menuTexts", 0), (String[]) get("menuItems"));
    }

    @Test
    public void musicPlaysWithSoundOnAndStopsWhenItIsTurnedOff() {
        toMainMenu();
        set("soundOn", true);
        // The same Player object is polled throughout, so the test expects the sound toggle to
        // stop and restart it rather than replace it.
        Player music = (Player) get("musicPlayer");
        waitFor("the music to start", () -> music.getState() == Player.STARTED);
        // On the settings screen the first 5 turns sound off; the last 5 turns it back on.
        key('8', '8', '8', '5', '5');
        assertEquals(0, i("soundOn"));
        waitFor("the music to stop", () -> music.getState() != Player.STARTED);
        key('5');
        waitFor("the music to start again", () -> music.getState() == Player.STARTED);
    }
}
