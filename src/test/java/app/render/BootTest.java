package app.render;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Boot: the Activity's renderer runs the splash into the title menu, whose entries answer taps.
 * The game keeps its state in statics, so each test class runs in a JVM of its own (pom.xml).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BootTest extends Driver {
    @Test
    public void bootsToTheTitleMenuWhoseSettingsEntryAnswers() {
        boot();
        run(20);
        assertEquals(10, AppContext.sceneState);
        assertEquals(20, game.phase);
        tap(357, 218);
        assertEquals(60, game.phase);
    }
}
