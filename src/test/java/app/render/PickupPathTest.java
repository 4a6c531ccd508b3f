package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * ACT over the heal item (13: +30 hp) picks it up; ACT over the sword below it (item 2, without
 * flag 4) keeps it for the result screen, which offers it after the goal: kept, it is owned.
 */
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
        tap(438, 220, 10);
        assertEquals(80, p.hp);
        assertEquals(count - 1, AppContext.objectCount);
        send(0, 68, 303);    // the pad held down
        for (int f = 0; f < 60 && p.y < 270; f++) run(1);
        send(1, 68, 303);
        tap(438, 220, 10);
        GameStateData g = AppContext.gameState;
        assertEquals(1, g.pendingItemCount);
        assertEquals(count - 2, AppContext.objectCount);
        int owned = g.itemCount;
        clearStage1(110);
        assertEquals(owned + 1, g.itemCount);
        assertEquals(2, g.inventory[owned][0]);
    }
}
