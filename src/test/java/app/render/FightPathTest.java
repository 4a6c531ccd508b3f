package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The pad walks the player and the camera follows; ACT hits a soldier until it dies and pays. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FightPathTest extends EventSteps {
    @Test
    public void padWalksAndActionKillsASoldierForScoreAndGold() {
        ObjectData p = toStage1();
        ObjectData soldier = AppContext.objects[1];
        // Out of reach (its box grown by 16) and with no other attack, its action ends at once.
        game.applyAction(soldier, 0);
        assertEquals(100, soldier.state);
        int x = p.x;
        walkTo(p, 300);
        assertTrue(p.x >= x + 190);
        assertTrue(AppContext.camera.scrollX > 0);
        GameStateData g = AppContext.gameState;
        boolean hurt = false, effect = false;
        for (int i = 0; i < 40 && g.score == 0; i++) {
            int hp = soldier.hp;
            tap(438, 220, 6);
            hurt |= soldier.hp < hp;
            effect |= AppContext.effectCount > 0;
        }
        assertTrue(hurt && effect);
        assertTrue(g.score > 0 && g.gold > 0);
    }
}
