/*
 * Drives the field through the shared harness: each test reaches town or the field, presses keys
 * as a player would, sets canvas fields by reflection where reaching them by play would be slow,
 * and checks the resulting state. swingUntilHit supplies the landed blow that the combat and
 * ending tests need, since a swing can miss.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The field's jobs: walking its blocks, combat, skills, the status menu, and the ending. */
public class FieldTest extends MidletHarness {

    /** Swings at a monster put in reach in slot 0 before each swing, until a swing lands. */
    static void swingUntilHit(int type, int hp) {
        // Forty swings bound the retries, so a run of misses fails the test rather than hangs it.
        for (int swing = 0; swing < 40; swing++) {
            placeMonster(0, type, 0, hp);
            key('5');
            // Reading hp while moveState is still 4 could see the monster untouched even on a hit.
            waitFor("the swing", () -> i("moveState") != 4);
            if (at("monsterHp", 0) != hp) {
                return;
            }
        }
        throw new AssertionError("forty misses in a row");
    }

    @Test
    public void gateOpensTheQuestThenWalkingCrossesBlocksStopsAtWallsAndTheLeftEdgeLeadsToTown() {
        toTown();
        set("level", 50, "hp", 30000, "mp", 30000);
        // With the location cursor at 0 after toTown, 5 goes through the gate and opens the first
        // mission text in a popup.
        key('5');
        assertEquals(3, i("gameState"));
        assertEquals(2, i("subState"));
        assertEquals(1, i("pendingMessage"));
        assertEquals(((String[]) get("missionTexts"))[0], ((String[]) get("wrapLines"))[0]);
        closePopup();
        assertEquals(0, i("subState"));

        key('6');
        waitFor("a walk right", () -> i("playerX") > 20);
        // A second press of 6 stops the walk, which the three frames of unchanged playerX confirm.
        key('6');
        int x = i("playerX");
        frames(3);
        assertEquals(x, i("playerX"));

        set("mapX", 1, "playerX", 120, "playerY", 72, "monsterState[0]", -1, "monsterState[1]", -1,
                "monsterState[2]", -1);
        // All three slots are emptied first, so finding them filled after the crossing shows the
        // new block spawned them.
        key('6');
        waitFor("the next block", () -> i("mapX") == 2);
        key('6');
        assertTrue("on the new block's left side", i("playerX") < 64);
        for (int slot = 0; slot < 3; slot++) {
            assertTrue("monster " + slot + " respawned", at("monsterState", slot) != -1);
        }

        set("mapX", 5, "playerX", 90);
        // On block 5 a walk right from x 90 halts at 110 without changing mapX.
        key('6');
        frames(10);
        assertEquals(5, i("mapX"));
        assertEquals(110, i("playerX"));
        key('6');
        set("mapY", 0, "playerX", 60, "playerY", 40);
        // On block row 0 a walk up halts at y 16 instead of crossing to another block.
        key('2');
        frames(10);
        assertEquals(0, i("mapY"));
        assertEquals(16, i("playerY"));
        key('2');

        set("mapX", 0, "mapY", 1, "playerX", 12, "playerY", 72);
        key('4');
        waitFor("the way back to town", () -> i("gameState") == 2);
    }

    @Test
    public void swingsLandInReachKillsPayAndLevelMonstersStrikeBackAndDeathSendsTheHeroHome() {
        toField();
        set("attrStrength", 20, "attrLuck", -22, "zeny", 0, "exp", 0, "level", 1, "attributePoints", 0);
        placeMonster(1, 4, 30, 500);
        swingUntilHit(4, 500);
        // With attrStrength 20 and attrLuck -22 the blow takes 36 + 4 - 5 = 35 hp; setting
        // attrLuck to 127 below makes the same swing take 44.
        assertEquals(500 - (36 + 4 - 5), at("monsterHp", 0));
        set("attrLuck", 127);
        swingUntilHit(4, 500);
        assertEquals(500 - 44, at("monsterHp", 0));
        assertEquals(500, at("monsterHp", 1));

        set("attrLuck", -22, "monsterState[1]", -1);
        // A type 2 monster at hp 0 dies on the landed swing, paying 4 * 3 = 12 zeny, raising level
        // 1 to 2 with one attribute point, giving one of item 2, and opening a popup.
        swingUntilHit(2, 0);
        assertEquals(-1, at("monsterState", 0));
        assertEquals(4 * 3, i("zeny"));
        assertEquals(2, i("level"));
        assertEquals(1, i("attributePoints"));
        assertEquals(1, at("itemCounts", 2));
        assertEquals(2, i("subState"));
        closePopup();

        set("attrEvasion", -20, "hp", 100);
        placeMonster(0, 2, 0, 50);
        set("monsterState[0]", 2);
        waitFor("the monster's blow", () -> i("hp") < 100);
        int taken = 100 - i("hp");
        // The blow varies: with attrEvasion -20 it takes either 5 or 8 hp.
        assertTrue("took " + taken, taken == 6 - 1 || taken == 9 - 1);

        set("hp", 1, "exp", 95);
        // At hp 1 the blow is fatal: the hero returns to town at half of maxHp and maxMp, and exp
        // falls from 95 to 86.
        placeMonster(0, 2, 0, 50);
        set("monsterState[0]", 2);
        waitFor("the way back to town", () -> i("gameState") == 2);
        assertEquals(callInt("maxHp") / 2, i("hp"));
        assertEquals(callInt("maxMp") / 2, i("mp"));
        assertEquals(86, i("exp"));
    }

    @Test
    public void boundSkillsCostTheirMagicAndHitMonstersWithinFiftyPixels() {
        toField();
        set("skillLevels[0]", 1);
        // Skill slots hold a skill index plus one with 0 empty: * on the second row leaves slot 0
        // empty, while * on the first row binds skill 0 as 1.
        key('0', '6', '8', '*');
        assertEquals(0, at("skillSlots", 0));
        key('2', '*', '0');
        assertEquals(1, at("skillSlots", 0));
        assertEquals(0, i("subState"));

        placeMonster(0, 4, 40, 100);
        placeMonster(1, 4, 60, 100);
        set("mp", 5, "moveState", 0);
        // At mp 5 the skill is refused with noMagicText; at mp 20 it costs 12 and hits only the
        // monster 40 pixels away, not the one at 60.
        key('*');
        assertEquals(2, i("subState"));
        assertEquals(get("noMagicText"), ((String[]) get("wrapLines"))[0]);
        assertEquals(5, i("mp"));
        closePopup();

        set("mp", 20, "moveState", 0);
        key('*');
        assertEquals(5, i("moveState"));
        assertEquals(20 - 12, i("mp"));
        waitFor("the shout", () -> i("moveState") != 5);
        assertEquals(100 - 5, at("monsterHp", 0));
        assertEquals(100, at("monsterHp", 1));

        set("skillLevels[2]", 1, "skillSlots[0]", 3, "mp", 9, "moveState", 0);
        key('*');
        assertEquals(0, i("mp"));
        waitFor("the whirl", () -> i("moveState") != 6);
        assertEquals(-1, at("monsterState", 0));
        assertEquals(100, at("monsterHp", 1));
    }

    @Test
    public void statusMenuSpendsPointsWearsGearUsesPotionsRunsTheSystemTabAndRestRecovers() {
        toField();
        set("level", 20, "hp", 1, "mp", 0, "moveState", 0);
        // With moveState 0, waiting alone refills hp and mp to their maxima.
        waitFor("rest to refill HP and MP", () -> i("hp") == callInt("maxHp") && i("mp") == callInt("maxMp"));

        set("attributePoints", 1, "attrStrength", 1, "attrVitality", 1, "skillPoints", 1, "skillLevels[0]", 0,
                "itemCounts[8]", 1);
        key('0', '5');
        assertEquals(2, i("attrStrength"));
        key('8', '5');
        assertEquals(1, i("attrVitality"));
        key('6', '5');
        assertEquals(1, at("skillLevels", 0));
        assertEquals(0, i("skillPoints"));

        // equipped holds an item index plus one: wearing item 8 stores 9, and 5 again takes it
        // off.
        key('6', '8', '5');
        assertEquals(9, at("equipped", 0));
        key('5');
        assertEquals(0, at("equipped", 0));
        key('2', '5');
        assertEquals(0, at("equipped", 0));

        key('6');
        set("attrVitality", 10, "attrIntelligence", 10, "itemCounts[0]", 3, "mp", 0);
        set("hp", callInt("maxHp") - 50);
        // A potion heals 45, and the second use stops at maxHp.
        key('5');
        assertEquals(callInt("maxHp") - 50 + 45, i("hp"));
        assertEquals(2, at("itemCounts", 0));
        key('5');
        assertEquals(callInt("maxHp"), i("hp"));
        key('8', '5');
        assertEquals(40, i("mp"));

        key('6', '5');
        assertEquals(2, i("subState"));
        closePopup();
        assertEquals(1, i("subState"));
        key('8', '5');
        assertEquals(0, i("soundOn"));
        key('8', '5');
        assertEquals(0, i("fastMode"));
        key('5', '8', '5');
        assertEquals(1, i("gameState"));
        assertEquals(0, i("subState"));
    }

    @Test
    public void finishingChapterFourAfterALoadPlaysTheCreditsBackToTheMainMenuList() {
        toTown();
        set("storyIndex", 4, "killCount", 29, "level", 45);
        // The chapter 4 save with 29 kills is loaded from the main menu, so the ending is reached
        // after a load.
        call("saveGame");
        toMainMenu();
        key('8', '5', '5', '5');
        closePopup();
        set("monsterState[1]", -1, "monsterState[2]", -1, "hp", 30000, "mp", 30000);
        swingUntilHit(10, 0);
        assertEquals(30, i("killCount"));
        // The kill can leave a popup open; it is closed only when present.
        if (i("subState") == 2) {
            closePopup();
        }

        set("mapX", 0, "mapY", 1, "playerX", 8, "moveState", 0);
        // Entering town plays the chapter 4 replies; four presses start the credits (gameState 4),
        // which end on the main menu list.
        key('4');
        waitFor("the town", () -> i("gameState") == 2);
        assertArrayEquals(row("storyRepliesTexts", 4), (String[]) get("currentLines"));
        key('5', '5', '5', '5');
        assertEquals(4, i("gameState"));
        waitFor("the credits to end", () -> i("gameState") == 1);
        assertEquals(1, i("subState"));
        assertEquals(0, i("menuState"));
        assertArrayEquals(row("menuTexts", 0), (String[]) get("menuItems"));
    }
}
