package app.render;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The town's item shop: a buy pays from the wallet, then the score; a sell pays a tenth back. */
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
        assertEquals(0, game.wallet.bonus);
        assertEquals(980, state.score);
        assertEquals(items + 1, state.itemCount);
        tap(35, 163);
        tap(201, 87);
        tap(174, 203);
        assertEquals(985, state.score);
        assertEquals(items, state.itemCount);
    }
}
