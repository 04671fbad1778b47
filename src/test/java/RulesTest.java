/*
 * Calls the canvas's own methods through the harness and checks them against hand-worked numbers:
 * map movement, experience, skill values and carrying weight, the save record's layout, popup line
 * breaks and shop scrolling. The tests share one canvas, so the movement test writes back the map
 * cells it changes in a finally block.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The rules the jobs rest on, where a slip would go unseen in play. */
public class RulesTest extends MidletHarness {

    static boolean canMove(int x, int y, int dx, int dy) {
        return (Boolean) call("canMove", x, y, dx, dy);
    }

    @Test
    public void canMoveFollowsEachSidesFlagsBlockingObjectsAndTheFirstBlocksLeftEdge() {
        byte[] map = (byte[]) get("mapData");
        // 2 * 48 * 8 + 2 * 8 = 784 is the first cell of block (2, 2) on a grid 48 cells wide;
        // adding 2304 = 48 * 48 reaches the same cell past the ground cells.
        int corner = 2 * 48 * 8 + 2 * 8;
        set("mapX", 2, "mapY", 2, "mapData[" + (corner + 1 + 48) + "]", 1,
                "mapData[" + (corner + 3 + 3 * 48 + 2304) + "]", 3);
        try {
            assertEquals(false, canMove(24, 24, -4, 0));
            assertEquals(true, canMove(24, 24, 4, 0));
            assertEquals(false, canMove(24, 24, 0, -4));
            assertEquals(true, canMove(24, 24, 0, 4));
            assertEquals(false, canMove(14, 24, 4, 0));
            assertEquals(true, canMove(34, 24, -4, 0));
            assertEquals(false, canMove(24, 14, 0, 4));
            assertEquals(true, canMove(24, 34, 0, -4));
            assertEquals(true, canMove(24, 24, 0, 0));

            // The value 3 in that second plane blocks the step right from (44, 56); changing it to
            // 1 lets the step through.
            assertEquals(false, canMove(44, 56, 4, 0));
            set("mapData[" + (corner + 3 + 3 * 48 + 2304) + "]", 1);
            assertEquals(true, canMove(44, 56, 4, 0));

            set("mapX", 0);
            // At the left edge of block 0 a step left is refused; on block 1 the same step passes.
            assertEquals(false, canMove(2, 56, -4, 0));
            set("mapX", 1);
            assertEquals(true, canMove(2, 56, -4, 0));
        } finally {
            set("mapData[" + (corner + 1 + 48) + "]", map[corner + 1 + 48],
                    "mapData[" + (corner + 3 + 3 * 48 + 2304) + "]", 0);
        }
    }

    @Test
    public void gainExpLevelsPastItsThresholdOnceAndStopsAtFifty() {
        set("level", 1, "exp", -1, "attributePoints", 0, "skillPoints", 0);
        // From exp -1, one point gives exp 9 and no level; 1000 then raises the level only once,
        // to 2, with exp at 0, one attribute point, one skill point and full hp.
        call("gainExp", 1);
        assertEquals(1, i("level"));
        assertEquals(9, i("exp"));
        call("gainExp", 1000);
        assertEquals(2, i("level"));
        assertEquals(0, i("exp"));
        assertEquals(1, i("attributePoints"));
        assertEquals(1, i("skillPoints"));
        assertEquals(callInt("maxHp"), i("hp"));

        set("level", 10, "exp", 0);
        // At level 10, 32 exp stays below the threshold and one more crosses it.
        call("gainExp", 32);
        assertEquals(10, i("level"));
        call("gainExp", 1);
        assertEquals(11, i("level"));

        set("level", 50, "exp", 0);
        call("gainExp", 1000);
        assertEquals(50, i("level"));
    }

    @Test
    public void skillValueReadsEachLevelsCostAndEffectAndNothingBeforeItIsRaised() {
        set("skillLevels[0]", 10, "skillLevels[1]", -1, "skillLevels[2]", 3, "skillLevels[3]", 0, "attrStrength", 1,
                "level", 1);
        // A true flag reads a skill's cost, false its effect: level 10 of skill 0 gives 21 and 50,
        // level 3 of skill 2 gives 10 and 130.
        assertEquals(21, callInt("skillValue", 0, true));
        assertEquals(50, callInt("skillValue", 0, false));
        assertEquals(10, callInt("skillValue", 2, true));
        assertEquals(130, callInt("skillValue", 2, false));
        assertEquals(0, callInt("skillValue", 3, false));

        // Skill 1 at -1 or 0 leaves maxWeight at 435; at level 2 it adds 100.
        assertEquals(400 + 30 + 5, callInt("maxWeight"));
        set("skillLevels[1]", 0);
        assertEquals(400 + 30 + 5, callInt("maxWeight"));
        set("skillLevels[1]", 2);
        assertEquals(400 + 30 + 5 + 100, callInt("maxWeight"));
    }

    @Test
    public void saveRecordHoldsThirtySevenIntsInOrderAndLoadsBack() throws Exception {
        call("newGame");
        set("zeny", 123456, "level", 33, "skillLevels[2]", 4, "itemCounts[12]", 7, "skillSlots[0]", 3,
                "equipped[1]", 12, "storyIndex", 3, "storyStep", 2, "killCount", 17, "attrDefense", 6);
        call("saveGame");
        RecordStore store = RecordStore.openRecordStore("RagMerchant", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        // 37 ints of 4 bytes make 148.
        assertEquals(148, record.length);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        int[] ints = new int[37];
        for (int n = 0; n < ints.length; n++) {
            ints[n] = in.readInt();
        }
        // Offsets: 1 zeny, 2 level, 9 attrDefense, 14 plus index for skill levels, 18 plus index
        // for item counts, and 31 to 36 the six values checked below.
        assertEquals(123456, ints[1]);
        assertEquals(33, ints[2]);
        assertEquals(6, ints[9]);
        assertEquals(4, ints[14 + 2]);
        assertEquals(7, ints[18 + 12]);
        assertArrayEquals(new int[] {3, 0, 12, 3, 2, 17}, Arrays.copyOfRange(ints, 31, 37));

        call("newGame");
        call("loadGame");
        assertEquals(123456, i("zeny"));
        assertEquals(33, i("level"));
        assertEquals(6, i("attrDefense"));
        assertEquals(4, at("skillLevels", 2));
        assertEquals(7, at("itemCounts", 12));
        assertEquals(12, at("equipped", 1));
        assertEquals(17, i("killCount"));
        // After the load, weight is 3 * 20 + 30 + 7 * 80 = 650.
        assertEquals(3 * 20 + 30 + 7 * 80, i("weight"));
    }

    @Test
    public void popupTextBreaksLinesAtFourteenCharacters() {
        String thirty = "abcdefghijklmnopqrstuvwxyz0123";
        // Lines hold 14 characters, length / 14 + 1 of them: 30 gives 3 lines ending in 2
        // characters, 28 gives an empty third line, and an empty text gives one empty line.
        call("showPopupText", thirty, -1, 5, 0, 0, 100, 40);
        assertArrayEquals(new String[] {"abcdefghijklmn", "opqrstuvwxyz01", "23"}, (String[]) get("wrapLines"));
        call("showPopupText", thirty.substring(0, 28), -1, 5, 0, 0, 100, 40);
        assertArrayEquals(new String[] {"abcdefghijklmn", "opqrstuvwxyz01", ""}, (String[]) get("wrapLines"));
        call("showPopupText", "", -1, 5, 0, 0, 100, 40);
        assertArrayEquals(new String[] {""}, (String[]) get("wrapLines"));
    }

    @Test
    public void shopListsScrollToTheirLastEntryAndBackToTheFirst() {
        toTown();
        // Ten downs on this shop list end at scrollTop 3 and cursorRow 4, entry 3 + 4 = 7; ten ups
        // return to the top.
        key('6', '6', '5');
        for (int down = 0; down < 10; down++) {
            key('8');
        }
        assertEquals(3, i("scrollTop"));
        assertEquals(4, i("cursorRow"));
        for (int up = 0; up < 10; up++) {
            key('2');
        }
        assertEquals(0, i("scrollTop"));
        assertEquals(0, i("cursorRow"));

        // The pawnshop list ends at 8 + 4 = 12 after fifteen downs.
        key('0', '6', '5');
        assertEquals(1, i("shopState"));
        for (int down = 0; down < 15; down++) {
            key('8');
        }
        assertEquals(8, i("scrollTop"));
        assertEquals(4, i("cursorRow"));
    }
}
