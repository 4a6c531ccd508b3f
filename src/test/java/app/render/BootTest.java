package app.render;

import static org.junit.Assert.assertEquals;

import com.wagame.SpExSangoSPLite.SpExSangoSP;
import gl.PaintingGL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Boot: the Activity's renderer runs the splash into the title menu, whose entries answer taps.
 * The game keeps its state in statics, so each test class runs in a JVM of its own (pom.xml).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BootTest {
    SpExSangoSP activity;
    PaintingGL gl;

    void boot() {
        Play.describeMedia();
        activity = Robolectric.buildActivity(SpExSangoSP.class).setup().get();
        gl = Play.start(activity);
        for (int f = 0; f < 120; f++) {
            Play.frame(activity, gl);
        }
    }

    void tap(int x, int y) {
        Play.send(activity, 0, x, y);
        Play.frame(activity, gl);
        Play.send(activity, 1, x, y);
        for (int f = 0; f < 20; f++) {
            Play.frame(activity, gl);
        }
    }

    @Test
    public void bootsToTheTitleMenuWhoseSettingsEntryAnswers() {
        boot();
        assertEquals(10, AppContext.nextState);
        assertEquals(20, activity.renderer.phase);
        tap(357, 218);
        assertEquals(60, activity.renderer.phase);
    }
}
