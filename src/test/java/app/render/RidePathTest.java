/*
 * Finds stage 1's ride by scanning the live object list, walks the player up beside it, and taps
 * USE twice. It checks buff bit 0x10, the held kind, the speed, and that the ride leaves the list
 * and comes back.
 */
package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** USE (key 7) on stage 1's ride (anim 20) mounts it, faster; USE again dismounts and puts it back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RidePathTest extends EventSteps {
    /**
     * Returns the first object with flag 0x40, anim 20 and at least one item, or null; a null
     * while mounted shows the ride was taken off the list.
     */
    static ObjectData ride() {
        for (int i = 0; i < AppContext.objectCount; i++) {
            ObjectData o = AppContext.objects[i];
            if ((o.flags & 0x40) != 0 && o.sprite.animId == 20 && o.itemCount > 0) return o;
        }
        return null;
    }

    @Test
    public void useMountsTheRideAndUseAgainPutsItBack() {
        ObjectData p = toStage1();
        ObjectData ride = ride();
        assertNotNull(ride);
        // The player stops 12 px to the left of the ride, close enough for USE to reach it.
        walkTo(p, ride.x - 12);
        int speed = p.speed;
        tap(285, 288, 4);
        assertTrue((p.buffFlags & 0x10) != 0);
        assertEquals(1, p.heldKind);
        // Mounting adds the first item's second stat to the speed.
        assertEquals(speed + GameConfig.itemStats[0][1], p.speed);
        assertNull(ride());
        tap(285, 288, 4);
        assertEquals(0, p.buffFlags & 0x10);
        assertEquals(speed, p.speed);
        ObjectData back = ride();
        assertNotNull(back);
        // Dismounting puts the ride back within 24 px of the player.
        assertTrue(Math.abs(back.x - p.x) < 24);
    }
}
