package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Stage 2's boss (the arm's body) comes on screen; its arm catches the player (state 40), four
 * ACT taps free them; it falls to ACT, and its talk starts the ending.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BossTest extends EventSteps {
    @Test
    public void theBossOfStage2IsReachedAndBeaten() {
        toStage1();
        walkUntil(118, 303, 60);
        readUntil(20);
        clearStage1();
        ObjectData boss = game.avatar;
        assertTrue(game.animating);
        ObjectData p = AppContext.gameState.player;
        for (int i = 0; i < 10; i++) tap(438, 220, 6);   // the soldier that follows, first
        walkTo(p, 540);
        for (int f = 0; f < 300 && game.trailState != 40; f++) run(1);
        assertEquals(40, game.trailState);
        assertTrue((p.statusFlags & 0x40000) != 0);
        for (int i = 0; i < 4; i++) tap(438, 220, 4);
        run(10);
        assertEquals(0, p.statusFlags & 0x40000);
        assertTrue(game.trailState != 40);
        int hp = boss.hp;
        GameStateData g = AppContext.gameState;
        int experience = g.experience + g.pendingExperience;
        for (int i = 0; i < 120 && boss.hp > 0; i++) tap(438, 220, 6);
        assertTrue(boss.hp < hp && boss.hp <= 0);
        runUntil(60, 300);
        // a kill worth 1000 or more points is experience, fed into the total during play
        assertEquals(experience + 1000, g.experience + g.pendingExperience);
        assertTrue(readUntil(9999).contains("We won."));
    }
}
