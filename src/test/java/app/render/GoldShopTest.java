package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The gold shop: a free item pays its gold after the rewarded ad, then cools down; gold buys items and levels. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GoldShopTest extends Driver {
    @Test
    public void theAdPaysTheHighTierThenCoolsDownAndScoreBuysAnItem() throws Exception {
        newGame();
        tap(40, 25);
        assertEquals(10, game.pagedScreenStep);
        tap(80, 180);
        assertTrue(Play.until(() -> game.pagedScreenStep == 41 || game.wallet.goldBalance > 0));
        run(40);
        tap(240, 160);
        run(20);
        assertTrue(game.wallet.goldBalance >= 5000);
        assertEquals(10, game.pagedScreenStep);
        int cooldown = game.adCooldownTimer;
        assertTrue(cooldown > 0);
        tap(80, 180);
        assertEquals(10, game.pagedScreenStep);
        assertTrue(game.adCooldownTimer < cooldown);
        // After the cooldown the next free item pays the rewarded tier again: a next ad was loaded.
        for (int f = 0; f < 500 && game.adCooldownTimer > 0; f++) run(1);
        int first = game.wallet.goldBalance;
        tap(80, 180);
        assertTrue(Play.until(() -> game.pagedScreenStep == 41 || game.wallet.goldBalance > first));
        run(40);
        tap(240, 160);
        run(20);
        assertTrue(game.wallet.goldBalance >= first + 5000);
        int gold = game.wallet.goldBalance;
        AppContext.gameState.score = 60000;
        tap(413, 57);
        tap(80, 180);
        run(20);
        tap(240, 160);
        run(20);
        assertEquals(0, game.wallet.goldBalance);
        assertEquals(10000 + gold, AppContext.gameState.score);
        assertEquals(100, game.wallet.getCount(201));
        // The level item (203): five levels from the level records.
        int level = AppContext.gameState.level;
        AppContext.gameState.score = 600000;
        tap(400, 180);
        for (int i = 0; i < 8 && game.pagedScreenStep != 10; i++) tap(240, 160);
        assertEquals(level + 5, AppContext.gameState.level);
        // From three levels below the cap (60) it stops at the cap and says so.
        AppContext.gameState.level = 57;
        AppContext.gameState.score = 600000;
        tap(400, 180);
        String shown = "";
        for (int i = 0; i < 8 && game.pagedScreenStep != 10; i++) {
            shown += AppContext.dialogBox.boxText;
            tap(240, 160);
        }
        assertEquals(60, AppContext.gameState.level);
        assertTrue(shown.contains(GameConfig.hints[3]));
        AppContext.gameState.level = (byte) (level + 5);   // below the cap again: the cap item greys out at it
        // A left drag turns tab 3 to its second page (204..206): item 206 bought there.
        drag(400, 100, 180);
        assertEquals(1, game.currentPage);
        AppContext.gameState.score = 300000;
        int owned = game.wallet.getCount(206);
        tap(400, 180);
        for (int i = 0; i < 8 && game.pagedScreenStep != 10; i++) tap(240, 160);
        assertEquals(owned + 21, game.wallet.getCount(206));   // the bought one and its 20
        // The cap item (208, the third page) raises the level cap to 100. Back on the first page
        // the level item buys five levels from 58, then experience gains the rest up to the cap,
        // each level to 99 with its record's max hp.
        drag(400, 100, 180);
        AppContext.gameState.score = 800000;
        tap(240, 180);
        for (int i = 0; i < 8 && game.pagedScreenStep != 10; i++) tap(240, 160);
        assertEquals(100, AppContext.levelCap);
        drag(100, 400, 180);
        drag(100, 400, 180);
        GameStateData g = AppContext.gameState;
        g.level = 58;
        g.score = 500000;
        int maxHp = g.player.maxHp;
        tap(400, 180);
        for (int i = 0; i < 8 && game.pagedScreenStep != 10; i++) tap(240, 160);
        assertEquals(63, g.level);
        g.experience = 1000000;
        for (int i = 0; i < 40; i++) AppContext.checkLevelUp(0);
        assertEquals(100, g.level);
        assertEquals(maxHp + 41 * 10, g.player.maxHp);
    }
}
