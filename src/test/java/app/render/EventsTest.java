package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Stage 1: the banner, a sign's talk in message windows, the sword on the way (no flag 4) picked
 * up, then the goal's stage clear, whose offer of the sword is declined, into stage 2.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventsTest extends EventSteps {
    @Test
    public void bannerTalkAndStageClear() {
        toStage1();
        assertTrue(bannerFrames >= 20);   // the banner's title holds 20 frames
        walkUntil(118, 303, 60);
        String shown = readUntil(20);
        assertTrue(shown.contains("first stage") && shown.contains("Move with the pad"));
        // the talk has ended: its sign takes no more touches and the player is free again
        assertNotEquals(0, AppContext.findObject(30).flags & 0x8000);
        ObjectData p = AppContext.gameState.player;
        assertEquals(0, p.flags & 0x4000);
        walkTo(p, 240);
        tap(438, 220, 10);
        GameStateData g = AppContext.gameState;
        assertEquals(1, g.pendingItemCount);
        int owned = g.itemCount;
        clearStage1(183);
        assertEquals(owned, g.itemCount);
    }
}
