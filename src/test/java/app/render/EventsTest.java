package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Stage 1: the banner, a sign's talk in message windows, then the goal's stage clear into stage 2. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventsTest extends EventSteps {
    @Test
    public void bannerTalkAndStageClear() {
        toStage1();
        assertTrue(bannerShown);
        walkUntil(118, 306, 60);
        String shown = readUntil(20);
        assertTrue(shown.contains("first stage") && shown.contains("Move with the pad"));
        // the talk has ended: its sign takes no more touches and the player is free again
        assertNotEquals(0, AppContext.findObject(30).flags & 0x8000);
        assertEquals(0, AppContext.gameState.player.flags & 0x4000);
        clearStage1();
    }
}
