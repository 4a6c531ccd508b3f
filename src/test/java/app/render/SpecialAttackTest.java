package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The feast (item 15) fills the meter; USE with the meter full runs the special (applyAction 80)
 * to its end, which strikes the soldier in reach and spends the meter. ITEM opens the skill
 * overlay; the start skill, used, hits the next soldier and play answers again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpecialAttackTest extends EventSteps {
    @Test
    public void theSkillFromTheOverlayHitsTheSoldierAndPlayGoesOn() {
        ObjectData p = toStage1();
        ObjectData soldier = AppContext.objects[1];
        walkTo(p, 300);
        tap(438, 220, 10);
        assertEquals(p.meterMax, p.meter);
        int before = soldier.hp;
        tap(285, 288, 0);
        for (int f = 0; f < 200 && p.state != 90; f++) run(1);
        assertEquals(90, p.state);
        assertEquals(0, p.meter);
        // its poses strike the soldier in reach: the opening hit and the finish
        assertTrue(soldier.hp < before);
        run(20);
        soldier = AppContext.objects[2];
        walkTo(p, 490);
        // Set through the wallet: skill points (201, sold in the gold shop).
        game.wallet.addItem(201, 99);
        int hp = soldier.hp;
        tap(364, 288);
        assertEquals(50, AppContext.sceneState);
        tap(140, 102);
        tap(140, 102);
        for (int f = 0; f < 400 && AppContext.sceneState != 20; f++) run(1);
        assertEquals(20, AppContext.sceneState);
        assertTrue(soldier.hp < hp);
        assertTrue(game.wallet.getCount(201) < 99);
        assertFalse(AppContext.gameState.menuOpen);
        tap(364, 288);
        assertEquals(50, AppContext.sceneState);
    }
}
