package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** ACT over the heal item (13: +30 hp) picks it up; the player then moves on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickupPathTest extends EventSteps {
    @Test
    public void actionOnTheHealItemHealsAndRemovesIt() {
        ObjectData p = toStage1();
        walkTo(p, 240);
        int count = AppContext.objectCount;
        // Set through the game's field: a wounded player, so the heal shows.
        p.hp = 50;
        tap(438, 236, 10);
        assertEquals(80, p.hp);
        assertEquals(count - 1, AppContext.objectCount);
        int x = p.x;
        walkTo(p, x + 40);
        assertTrue(p.x >= x + 40);
    }
}
