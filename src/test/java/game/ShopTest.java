package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.engine.GameData;
import app.engine.GameState;
import org.junit.BeforeClass;
import org.junit.Test;

/** The town's shops on base stage 60: restaurant, weapon shop, club and upgrade. */
public class ShopTest {

    private static GameHarness game;
    private static GameState s;

    /** New game, then walk left out of the first stage onto base stage 60. */
    @BeforeClass
    public static void walkToBase() throws Exception {
        game = GameHarness.newGameInPlay().walkToBase();
        s = game.state;
    }

    /** Stands below a shop's action row and walks up into it; the shop opens on its welcome page. */
    private static void walkInto(int x, int scene) throws Exception {
        s.player.x = x;
        s.player.y = 130;
        Thread.sleep(100);
        game.canvas.keyPressed(-1);
        boolean in = game.waitForScene(scene, 3000);
        game.canvas.keyReleased(-1);
        Thread.sleep(100);
        assertTrue("shop " + scene + " opens", in);
        assertEquals("welcome page", 0, s.shopPage);
    }

    /** Confirms "buy" on the welcome page, then moves down to the row. */
    private static void toRow(int row) throws Exception {
        game.press(53);
        assertEquals("priced list", 1, s.shopPage);
        for (int i = 0; i < row; i++) {
            game.press(-2);
            Thread.sleep(300);
        }
        assertEquals(row, s.shopCursor);
    }

    private static void leave() throws Exception {
        game.press(-7);
        assertTrue(game.waitForScene(5, 3000));
    }

    @Test
    public void aPurchaseInEachShopTakesThePriceAndGivesWhatItSays() throws Exception {
        // Restaurant: the tip choice first, then the wine row restores HP up to the maximum.
        walkInto(80, 21);
        game.press(-2);
        game.press(53);
        assertTrue("tip shown", s.tipShown && s.choiceIndex == 1);
        game.press(-7);
        assertEquals(0, s.choiceIndex);
        s.gold = 5000;
        s.player.hitPoints = s.player.maxHitPoints - 100;
        toRow(1);
        game.press(53);
        assertEquals(5000 - GameData.prices[0][1], s.gold);
        assertEquals(s.player.maxHitPoints, s.player.hitPoints);
        leave();
        walkInto(80, 21);
        leave();

        // Weapon shop: the knife changes the player's form, bullets fill the clip.
        walkInto(160, 25);
        s.gold = 5000;
        toRow(0);
        game.press(53);
        assertEquals(5000 - GameData.prices[1][1], s.gold);
        assertEquals(3, s.player.unitType);
        s.ammoForm1 = 0;
        for (int i = 0; i < 4; i++) {
            game.press(-2);
            Thread.sleep(300);
        }
        int before = s.gold;
        game.press(53);
        assertEquals(before - GameData.prices[1][6], s.gold);
        assertEquals(s.ammoMaxForm1, s.ammoForm1);
        leave();

        // Club: the first hostess raises maximum HP for the stage and shows in the HUD.
        walkInto(240, 26);
        s.gold = 5000;
        int max = s.player.maxHitPoints;
        toRow(0);
        game.press(53);
        assertEquals(5000 - GameData.prices[2][0], s.gold);
        assertTrue(s.boostSlots[0] >= 0);
        assertEquals(max + max / 5, s.player.maxHitPoints);
        game.press(53);
        assertTrue("a second confirm leaves", game.waitForScene(5, 3000));

        // Upgrade from keypad 1 (its paid unlocks given): one HP level at once.
        game.buy(6);
        game.buy(2);
        s.gold = 5000;
        max = s.player.maxHitPoints;
        game.press(49);
        assertTrue(game.waitForScene(27, 3000));
        game.press(53);
        assertEquals(1, s.skillLevels[0]);
        assertEquals(5000 - GameData.upgradeCosts[1], s.gold);
        assertTrue(s.player.maxHitPoints > max);
        leave();
    }

    @Test
    public void shortGoldWarningsAndLimitsTakeNothing() throws Exception {
        // Each shop: too little gold opens the gold offer, whose back returns to the shop.
        int[][] shops = {{80, 21, 4}, {160, 25, 5}, {240, 26, 2}};
        for (int[] shop : shops) {
            walkInto(shop[0], shop[1]);
            toRow(shop[2]);
            s.gold = 10;
            game.press(53);
            assertEquals(37, s.nextScreen);
            assertEquals(10, s.gold);
            game.press(-7);
            assertEquals(shop[1], s.nextScreen);
            if (shop[1] == 25) {
                // The katana row is a paid unlock: it opens the SMS page and charges nothing.
                s.gold = 50000;
                for (int i = 0; i < 3; i++) {
                    game.press(-1);
                }
                assertEquals(2, s.shopCursor);
                game.press(53);
                assertEquals(35, s.nextScreen);
                assertEquals(50000, s.gold);
                game.press(-7);
            }
            leave();
        }

        // Upgrade through its door: short gold, too little proficiency, maxed skill, then a
        // pistol level that raises the clip size at once.
        game.buy(6);
        game.buy(2);
        s.player.x = 180;
        s.player.y = 140;
        Thread.sleep(200);
        game.press(53);
        assertTrue(game.waitForScene(27, 3000));
        assertEquals("list window starts at the top", 0, s.cursorOffset);
        s.gold = 10;
        game.press(53);
        assertEquals(37, s.nextScreen);
        game.press(-7);
        assertEquals(27, s.nextScreen);
        s.gold = 50000;
        game.press(-2);
        s.skillLevels[3] = 0;
        game.press(53);
        assertEquals("too little proficiency", 2, s.noticeCode);
        game.press(-7);
        s.skillLevels[2] = 19;
        game.press(53);
        assertEquals("maxed", 3, s.noticeCode);
        assertEquals(50000, s.gold);
        game.press(-7);
        game.press(-2);
        s.skillLevels[5] = GameData.skillExp[2 * 20 + 1];
        int clip = s.ammoMaxForm1;
        game.press(53);
        assertEquals(1, s.skillLevels[4]);
        assertEquals(50000 - GameData.upgradeCosts[2 * 20 + 1], s.gold);
        assertEquals(clip + 2, s.ammoMaxForm1);
        leave();
    }
}
