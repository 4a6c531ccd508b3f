package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.wagame.SpExSangoSPLite.SpExSangoSP;
import gl.PaintingGL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * A new game from the title reaches stage 1 play; the static helpers drive the touch HUD for the
 * other play paths (FightPathTest, PickupPathTest, DeathPathTest: a JVM each, for the statics).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayPathsTest {
    static SpExSangoSP activity;
    static PaintingGL gl;

    static void run(int frames) {
        for (int f = 0; f < frames; f++) {
            Play.frame(activity, gl);
        }
    }

    static void tap(int x, int y, int after) {
        Play.send(activity, 0, x, y);
        run(2);
        Play.send(activity, 1, x, y);
        run(after);
    }

    /** Title: New game, town MAP, stage 1, YES, then the stage intro into play. */
    static ObjectData newGame() {
        Play.describeMedia();
        activity = Robolectric.buildActivity(SpExSangoSP.class).setup().get();
        gl = Play.start(activity);
        run(100);
        tap(380, 44, 48);
        tap(416, 264, 48);
        tap(416, 64, 38);
        tap(174, 203, 0);
        for (int f = 0; f < 200 && AppContext.nextState != 20; f++) run(1);
        return AppContext.gameState.player;
    }

    /** Holds the pad pushed right until the player reaches x. */
    static void walkTo(ObjectData p, int x) {
        Play.send(activity, 0, 140, 253);
        run(1);
        Play.send(activity, 2, 150, 253);
        for (int f = 0; f < 300 && p.x < x; f++) run(1);
        Play.send(activity, 1, 150, 253);
        run(2);
    }

    @Test
    public void newGameReachesPlayWithThePlayerOnTheDrawnMap() {
        ObjectData p = newGame();
        run(5);
        assertEquals(20, AppContext.nextState);
        assertEquals(p, AppContext.objects[0]);
        assertEquals(1, p.type);
        assertEquals(120, p.hp);
        assertTrue(AppContext.camera.loaded);
        // the floor tiles under the HUD: not the cleared black
        assertNotEquals(0xff000000, gl.screen.getPixel(240, 150));
    }
}
