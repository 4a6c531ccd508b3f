package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A new game from the title reaches stage 1 play with the player on the drawn map. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayPathsTest extends EventSteps {
    @Test
    public void newGameReachesPlayWithThePlayerOnTheDrawnMap() {
        ObjectData p = toStage1();
        int maxHp = p.maxHp;
        AppContext.gameState.experience = 100;   // enough for level 2 (level 1's record: 100)
        run(5);
        assertEquals(20, AppContext.sceneState);
        assertEquals(p, AppContext.objects[0]);
        assertEquals(1, p.type);
        assertEquals(120, p.hp);
        // the level-up to level 1 on entering play adds its record's slot gains to the class's;
        // the 100 experience then give level 2 alone, with its record's max hp
        GameStateData g = AppContext.gameState;
        assertEquals(2, g.level);
        assertEquals(maxHp + 10, p.maxHp);
        assertEquals(4, g.accessorySlotCount);
        assertEquals(2, g.skillSlotCount);
        assertTrue(AppContext.camera.loaded);
        // the floor tiles under the HUD: not the cleared black
        assertNotEquals(0xff000000, gl.screen.getPixel(240, 150));
        // a zone scroll that ends points the side hint its way, shown for 20 frames
        g.scrollSpeed = 1;
        g.scrollDirection = 1;
        for (int i = 0; i < 10 && g.scrollSpeed != 0; i++) game.scrollStage(0, 0);
        assertEquals(1, g.hintSide);
        run(5);
        assertEquals(15, g.hintTicks);
    }
}
