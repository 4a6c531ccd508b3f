package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Death: respawn while lives remain, game over without, then the continue menu's entries. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeathPathTest extends EventSteps {
    void dieAt(int state) {
        // Set through the game's field: one soldier hit kills.
        AppContext.gameState.player.hp = 1;
        for (int f = 0; f < 400 && AppContext.sceneState != state; f++) run(1);
        assertEquals(state, AppContext.sceneState);
    }

    @Test
    public void respawnThenGameOverAndTheContinueMenu() {
        ObjectData p = toStage1();
        GameStateData g = AppContext.gameState;
        walkTo(p, 300);
        dieAt(70);
        assertEquals(1, g.lives);
        for (int f = 0; f < 60 && AppContext.sceneState != 20; f++) run(1);
        assertEquals(20, AppContext.sceneState);
        assertEquals(p.maxHp, p.hp);
        int x = p.x;
        walkTo(p, x + 30);
        assertTrue(p.x >= x + 30);
        // Set through the game's field: no lives left.
        g.lives = 0;
        dieAt(1000);
        for (int f = 0; f < 400 && AppContext.sceneState != 2000; f++) run(1);
        assertEquals(2000, AppContext.sceneState);
        AppContext app = game;
        tap(240, 114, 4);
        assertEquals(30, app.ballLevel);
        tap(310, 203, 4);
        assertEquals(0, app.ballLevel);
        tap(240, 181, 4);
        assertEquals(40, app.ballLevel);
        tap(430, 288, 30);
        assertEquals(0, app.ballLevel);
        // Set through the wallet: one continue item (202, sold in the gold shop).
        app.wallet.addItem(202, 1);
        tap(240, 114, 0);
        for (int f = 0; f < 60 && AppContext.sceneState != 20; f++) run(1);
        assertEquals(20, AppContext.sceneState);
        assertEquals(0, app.wallet.getCount(202));
        assertEquals(p.maxHp, p.hp);
        dieAt(1000);
        for (int f = 0; f < 400 && AppContext.sceneState != 2000; f++) run(1);
        tap(240, 248, 4);
        assertEquals(10, AppContext.sceneState);
        assertTrue(app.menuActive);
    }
}
