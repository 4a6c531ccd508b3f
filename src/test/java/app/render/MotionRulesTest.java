package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MotionRulesTest {

    /**
     * Header of 2 entries, entry 1's cel table at 12; cel 0 code at 16: image 7 at (10, -4), hit
     * box (10, -10, 20, 4), wait 2, stop, jump to cel 1; cel 1 code at 38: image 9, end.
     */
    private static final byte[] SCRIPT = {2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 26, 0,
        3, 0, 7, 0, 10, 0, -4, -1, 9, 0, 10, -10, 20, 4, 5, 0, 2, 127, 0, 112, 0, 1,
        3, 0, 9, 0, 0, 0, 0, 0, 119};

    @Test
    public void scriptSetsFrameAndBoxWaitsThenJumpsToTheNextCel() {
        ScriptPlayer.scriptData = SCRIPT;
        ActorState state = new ActorState();
        ObjectData actor = new ObjectData();
        state.animId = 1;
        assertTrue(ScriptPlayer.execute(state, actor));
        assertEquals(7, state.imageId);
        assertEquals(15, state.offsetX);
        assertEquals(-6, state.offsetY);
        assertEquals(15, actor.boxLeft);
        assertEquals(-15, actor.boxTop);
        assertEquals(30, actor.boxRight);
        assertEquals(6, actor.boxBottom);
        assertEquals(2, state.waitTicks);
        // The next call only counts the wait down, and the hit box lasts a single call.
        ScriptPlayer.execute(state, actor);
        assertEquals(0, actor.boxRight);
        ScriptPlayer.execute(state, actor);
        assertEquals(0, state.frame);
        ScriptPlayer.execute(state, actor);
        assertEquals(1, state.frame);
        assertEquals(8193, state.flags & 8193);
        ScriptPlayer.execute(state, actor);
        assertEquals(9, state.imageId);
        assertEquals(0, state.codeOffset);
        assertEquals(8192, state.flags & 8192);
        state.animId = 0;
        assertFalse(ScriptPlayer.execute(state, actor));
    }

    /** 20 x 10 tiles of 48 px: 40 x 20 collision cells of 24 px, four to a byte. */
    @Test
    public void collisionCellsAndScrollBounds() {
        TileMap map = new TileMap();
        map.mapCols = 20;
        map.mapRows = 10;
        map.collisionBits = new byte[200];
        map.setTileSize(48);
        map.setCollision(4, 3, (byte) 3);
        map.setCollision(5, 3, (byte) 2);
        map.setCollision(5, 3, (byte) 5);
        map.setCollision(40, 0, (byte) 3);
        assertEquals(3, map.collisionAt(4 * 24, 3 * 24 + 23));
        assertEquals(1, map.collisionAt(5 * 24 + 23, 3 * 24));
        assertEquals(0, map.collisionAt(6 * 24, 3 * 24));
        assertEquals(0, map.collisionAt(5 * 24, 2 * 24 + 23));
        assertEquals(255, map.collisionAt(-1, 0));
        assertEquals(255, map.collisionAt(960, 0));
        assertEquals(255, map.collisionAt(0, 480));

        map.setViewOrigin(0, 0);
        map.scrollTo(900, 100);
        assertEquals(480, map.scrollX);
        assertEquals(0, map.scrollY);
        map.setBounds(100, 5000, 400);
        assertEquals(960, map.boundsMaxX);
        map.scrollTo(0, 390);
        assertEquals(100, map.scrollX);
        assertEquals(80, map.scrollY);
        map.restoreBounds();
        map.scrollTo(0, 390);
        assertEquals(0, map.scrollX);
        assertEquals(160, map.scrollY);
    }

    /** The sweep moves 24 px a frame and ends 30 px past the screen's right edge. */
    @Test
    public void sweepTransitionEndsAfterItsFrames() {
        Playfield field = new Playfield();
        field.play(14);
        for (int frame = 1; frame < 22; frame++) {
            assertFalse(field.update());
        }
        assertTrue(field.update());
        assertEquals(10, field.mode);
        assertTrue(field.update());
    }

    @Test
    public void moverArrivesOnlyWhenBothAxesAreThere() {
        PathMover mover = new PathMover();
        // y (1024 a step) arrives at step 10, x (204 a step) at step 11
        mover.setup(0, 0, 2, 10, 1, 0);
        for (int i = 0; i < 10; i++) {
            assertFalse(mover.step());
        }
        assertEquals(1, mover.x);
        assertEquals(10, mover.y);
        assertTrue(mover.step());
        assertEquals(2, mover.x);
        // x first (3 steps), y still on its way: not there until y is
        mover.setup(0, 0, 3, 1, 1, 0);
        for (int i = 0; i < 3; i++) {
            assertFalse(mover.step());
        }
        assertTrue(mover.step());
        assertEquals(1, mover.y);
        // Mode 4 covers the distance in exactly dt steps
        mover.setup(0, 0, 10, -5, 5, 4);
        for (int i = 0; i < 4; i++) {
            assertFalse(mover.step());
        }
        assertEquals(8, mover.x);
        assertEquals(-4, mover.y);
        assertTrue(mover.step());
        assertEquals(10, mover.x);
        assertEquals(-5, mover.y);
    }
}
