package app.render;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The town's item shop: a buy pays from the wallet, then the score; a sell pays a tenth back and keeps what is worn. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShopTest extends Driver {
    @Test
    public void buyingPaysFromWalletThenScoreAndSellingPaysBack() {
        newGame();
        GameStateData state = AppContext.gameState;
        state.score = 1000;
        game.wallet.addGold(30);
        int items = state.itemCount;
        tap(416, 102);
        assertEquals("Herb", game.labelText);   // the first item's own label
        tap(201, 87);
        tap(174, 203);
        assertEquals(0, game.wallet.goldBalance);
        assertEquals(980, state.score);
        assertEquals(items + 1, state.itemCount);
        // Set through the game's fields: an accessory (item 8) after the herb, worn in slot 1.
        AppContext.addToInventory(8);
        state.inventory[items + 1][1] |= 0x1000000;
        state.accessorySlots[1] = items + 1;
        state.accessoryItems[1] = 8;
        tap(35, 163);
        tap(201, 87);
        tap(174, 203);
        assertEquals(985, state.score);
        assertEquals(items + 1, state.itemCount);
        // The last row took the sold herb's place, and the worn slot follows it there.
        assertEquals(8, state.inventory[items][0]);
        assertEquals(items, state.accessorySlots[1]);
    }
}
