package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The town's save writes slot 0, and the reload restores what it wrote over later changes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveTest extends Driver {
    @Test
    public void theSaveMadeInTownIsReadBackFieldForField() {
        newGame();
        GameStateData state = AppContext.gameState;
        state.gold = 1234;
        state.partyLeader = 3;
        state.eventFlags = 0x55;
        AppContext.currentAnim = 2;
        AppContext.bitFlags[5] = 9;
        int attack = state.player.attack += 7;
        int items = state.itemCount;
        tap(416, 210);
        tap(174, 203);
        state.gold = state.eventFlags = AppContext.currentAnim = 0;
        state.partyLeader = state.itemCount = AppContext.bitFlags[5] = 0;
        state.player.attack = 0;
        assertTrue(game.loadGame() > 0);
        assertTrue(game.slots[0].hasProgress);
        game.reloadState(false);
        assertEquals(1234, state.gold);
        assertEquals(3, state.partyLeader);
        assertEquals(0x55, state.eventFlags);
        assertEquals(2, AppContext.currentAnim);
        assertEquals(9, AppContext.bitFlags[5]);
        assertEquals(attack, state.player.attack);
        assertEquals(items, state.itemCount);
    }
}
