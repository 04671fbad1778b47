/*
 * Checks the town from toTown's location choice, where each 6 moves one place and 5 enters it: one
 * for the pawnshop (shopState 1), two for the merchant, three for the manager. Story scenes are
 * started by calling startStoryScene directly, and the pause test drives the MIDlet's lifecycle
 * through MicroEmulator.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The town's jobs: the story and its quests, the pawnshop, the merchant and the manager; a pause in town. */
public class TownTest extends MidletHarness {

    @Test
    public void aPauseAndResumeKeepsTheGameInProgressOnScreen() throws Exception {
        toTown();
        set("zeny", 1234, "shopState", 2);
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        // After pausing and starting again, the same canvas must be both the MIDlet's game field
        // and the display's current screen.
        access.pauseApp();
        access.startApp();
        assertSame(game, runningGame());
        assertSame(game, display().getDisplay().getCurrent());
        // Two frames show the loop running again, with the values set before intact.
        frames(2);
        assertEquals(1234, i("zeny"));
        assertEquals(2, i("shopState"));
    }

    @Test
    public void storyAlternatesSpeakersAndQuestsTradeMaterialsForTheChaptersSkill() {
        toTown();
        call("newGame");
        call("startStoryScene");
        assertArrayEquals(row("storyTexts", 0), (String[]) get("currentLines"));
        // The four opening lines alternate faceIndex 4 and 0.
        int[] faces = {4, 0, 4, 0};
        for (int line = 0; line < faces.length; line++) {
            assertEquals(0, i("subState"));
            assertEquals(faces[line], i("faceIndex"));
            key('5');
        }
        assertEquals(1, i("storyStep"));
        assertEquals(1, i("subState"));

        set("itemCounts[2]", 29);
        call("startStoryScene");
        assertEquals(((String[]) get("dialogTexts"))[0], ((String[]) get("wrapLines"))[0]);
        assertEquals(29, at("itemCounts", 2));
        key('5');
        assertEquals(1, i("storyStep"));
        assertEquals(1, i("subState"));

        set("itemCounts[2]", 31);
        call("startStoryScene");
        assertEquals(1, at("itemCounts", 2));
        assertEquals(0, at("skillLevels", 0));
        assertEquals(2, i("storyStep"));
        assertArrayEquals(row("storyRepliesTexts", 0), (String[]) get("currentLines"));
        key('5');
        assertEquals(-1, i("faceIndex"));
        key('5');
        assertEquals(3, i("storyStep"));
        assertEquals(1, i("subState"));

        set("level", 7);
        call("startStoryScene");
        assertNull(get("currentLines"));
        assertEquals(0, i("storyIndex"));
        key('5');
        assertEquals(1, i("subState"));
        set("level", 8);
        call("startStoryScene");
        assertEquals(1, i("storyIndex"));
        assertEquals(0, i("storyStep"));
        assertArrayEquals(row("storyTexts", 1), (String[]) get("currentLines"));
    }

    @Test
    public void pawnshopPaysHalfThePricePlusTheSkillBonusAndUnwearsSoldGear() {
        toTown();
        set("zeny", 0, "itemCounts[7]", 2, "equipped[0]", 8);
        key('6', '5');
        assertEquals(1, i("shopState"));
        // Seven downs reach item 7's row. Each sale pays 500; the worn item stays worn while one
        // is held and is unworn with the last, and a sale with none left pays nothing.
        key('8', '8', '8', '8', '8', '8', '8');
        key('5');
        assertEquals(500, i("zeny"));
        assertEquals(8, at("equipped", 0));
        key('5');
        assertEquals(1000, i("zeny"));
        assertEquals(0, at("itemCounts", 7));
        assertEquals(0, at("equipped", 0));
        key('5');
        assertEquals(1000, i("zeny"));

        set("skillLevels[3]", 1, "itemCounts[7]", 1);
        // skillLevels[3] at 1 adds 35 to the 500.
        key('5');
        assertEquals(1000 + 500 + 35, i("zeny"));
        key('0');
        assertEquals(0, i("shopState"));
    }

    @Test
    public void merchantSellsOnlyWhenZenyAndCarryingWeightAllow() {
        toTown();
        set("zeny", 999);
        // This row costs 1000 and weighs 30: 999 zeny is refused, and so is 29 weight to spare,
        // while 30 is accepted.
        key('6', '6', '5', '8', '8');
        assertEquals(2, i("shopState"));
        key('5');
        assertEquals(999, i("zeny"));
        assertEquals(0, at("itemCounts", 7));

        set("zeny", 2000, "weight", callInt("maxWeight") - 29);
        key('5');
        assertEquals(2000, i("zeny"));
        set("weight", callInt("maxWeight") - 30);
        key('5');
        assertEquals(1000, i("zeny"));
        assertEquals(1, at("itemCounts", 7));
        // Weight ends at 3 * 20 + 30 + 30 = 120, not the set value plus 30, so buying recomputes
        // it rather than adding to it.
        assertEquals(3 * 20 + 30 + 30, i("weight"));
    }

    @Test
    public void managerSavesLoadsBehindItsConfirmationTogglesOptionsAndExits() {
        toTown();
        set("zeny", 777);
        key('6', '6', '6', '5');
        assertEquals(3, i("shopState"));
        // The first manager row saves and shows a popup; 5 closes it.
        key('5');
        assertEquals(0, i("subState"));
        assertEquals("\u6e38\u620f\u4fdd\u5b58", ((String[]) get("wrapLines"))[0]);
        key('5');
        assertEquals(1, i("subState"));

        set("zeny", 1);
        // The second row asks before loading (optionCursor 5); 2 declines and leaves the shop,
        // while 1 on a later try restores the saved 777 zeny.
        key('8', '5');
        assertEquals(5, i("optionCursor"));
        key('2');
        assertEquals(0, i("shopState"));
        assertEquals(1, i("zeny"));
        key('6', '6', '6', '5', '8', '5', '1');
        assertEquals(777, i("zeny"));
        key('5');
        key('6', '6', '6', '5');
        assertEquals(3, i("shopState"));
        assertEquals(0, i("optionCursor"));

        // The third row turns sound off and stores it: loadOptions reads 0 back over the true set
        // just before.
        key('8', '8', '5');
        assertEquals(0, i("soundOn"));
        set("soundOn", true);
        call("loadOptions");
        assertEquals(0, i("soundOn"));
        key('5');
        key('8', '5');
        assertEquals(0, i("fastMode"));
        key('5');
        assertEquals(1, i("fastMode"));
        key('0');
        assertEquals(0, i("shopState"));
        // The fifth row leaves for the main menu.
        key('6', '6', '6', '5', '8', '8', '8', '8', '5');
        assertEquals(1, i("gameState"));
        assertEquals(0, i("subState"));
        assertEquals(0, i("menuState"));
    }
}
