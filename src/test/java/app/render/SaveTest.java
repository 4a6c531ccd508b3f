/*
 * Sets distinct values in the game state and the AppContext statics, saves in the town, and then
 * zeroes them. It plays into stage 1, quits to the title and Continues, checking that each value
 * returns. The zeroing means a passing check can only come from the save, not from values left in
 * memory.
 */
package app.render;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The town's save writes slot 0; after play and quit, Continue on the title restores it in the town. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveTest extends Driver {
    @Test
    public void continueFromTheTitleRestoresTheTownSaveInTheTown() {
        newGame();
        GameStateData state = AppContext.gameState;
        state.gold = 1234;
        state.partyLeader = 3;
        state.lives = 5;
        state.level = 3;
        state.experience = 150;
        state.eventFlags = 0x55;
        AppContext.currentLevelRow = 2;
        AppContext.bitFlags[5] = 9;
        // The compound assignment yields the new attack, which is kept for the check after
        // loading.
        int attack = state.player.attack += 7;
        int items = state.itemCount;
        // The town's save key, then its confirm, writes slot 0.
        tap(416, 210);
        tap(174, 203);
        state.gold = state.eventFlags = AppContext.currentLevelRow = 0;
        state.partyLeader = state.itemCount = AppContext.bitFlags[5] = 0;
        state.player.attack = state.lives = state.level = 0;
        state.experience = 0;
        // Into stage 1 from the town's map, then the pause menu's quit to the title.
        tap(416, 264);
        tap(416, 64);
        tap(174, 203);
        // Waits up to 300 frames for play, which is scene 20.
        for (int f = 0; f < 300 && AppContext.sceneState != 20; f++) run(1);
        tap(440, 25);
        tap(80, 241);
        tap(174, 203);
        run(100);
        // Continue on the title; the loop below confirms while the scene stays at 300, at most ten
        // times.
        tap(371, 102);
        for (int i = 0; i < 10 && AppContext.sceneState == 300; i++) tap(174, 203);
        for (int f = 0; f < 200 && AppContext.sceneState != 100; f++) run(1);
        assertEquals(100, AppContext.sceneState);
        // gameState is read again because loading may put a new object in its place.
        state = AppContext.gameState;
        assertEquals(1234, state.gold);
        assertEquals(3, state.partyLeader);
        assertEquals(5, state.lives);
        assertEquals(0x55, state.eventFlags);
        assertEquals(2, AppContext.currentLevelRow);
        assertEquals(9, AppContext.bitFlags[5]);
        assertEquals(attack, state.player.attack);
        assertEquals(items, state.itemCount);
        // the level is kept, and play after Continue adds none for the 150 experience
        assertEquals(3, state.level);
        assertEquals(150, state.experience);
        tap(416, 264);
        tap(416, 64);
        tap(174, 203);
        // A second entry into play must leave level 3 as it is, since the saved 150 experience
        // adds no level.
        for (int f = 0; f < 300 && AppContext.sceneState != 20; f++) run(1);
        run(5);
        assertEquals(3, state.level);
    }
}
