package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The town menu's equipment screen: the weapon and an accessory taken off and put on again. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TownTest extends Driver {
    @Test
    public void unequippingAndEquippingTheWeaponAndAnAccessoryChangesStats() {
        newGame();
        GameStateData state = AppContext.gameState;
        assertEquals(100, AppContext.sceneState);
        assertTrue(AppContext.canvas.banner > 0);   // the rows are drawn below the banner
        int attack = state.player.attack;
        tap(416, 48);
        tap(35, 83);
        assertEquals("Bronze Sword", game.labelText);   // each item's own label
        tap(271, 91);
        assertEquals(attack - 5, state.player.attack);
        tap(271, 91);
        assertEquals(attack, state.player.attack);
        // The accessory tab: the start accessory put on, taken off and put on again.
        tap(35, 134);
        assertEquals("Life Ring", game.labelText);
        tap(271, 91);
        int maxHp = state.player.maxHp;
        tap(271, 91);
        int worn = state.player.maxHp;
        assertNotEquals(maxHp, worn);
        tap(271, 91);
        assertEquals(maxHp, state.player.maxHp);
        tap(271, 91);
        assertEquals(worn, state.player.maxHp);
        tap(35, 287);
        assertEquals(10, game.townMenuState);
    }
}
