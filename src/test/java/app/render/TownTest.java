package app.render;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The town menu's equipment screen: the weapon taken off and put on again changes attack. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TownTest extends Driver {
    @Test
    public void unequippingAndEquippingTheWeaponChangesAttack() {
        newGame();
        GameStateData state = AppContext.gameState;
        assertEquals(100, AppContext.nextState);
        int attack = state.player.attack;
        tap(416, 48);
        tap(35, 83);
        tap(271, 91);
        assertEquals(attack - 5, state.player.attack);
        tap(271, 91);
        assertEquals(attack, state.player.attack);
        tap(35, 287);
        assertEquals(10, game.hitCount);
    }
}
