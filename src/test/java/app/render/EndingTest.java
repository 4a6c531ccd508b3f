package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The last stage's event (stage 2's chest): the ending scroller saves slot 0 and leaves to the title. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EndingTest extends EventSteps {
    @Test
    public void chestEndsTheGame() {
        toStage1();
        walkUntil(118, 306, 60);
        readUntil(20);
        clearStage1();
        walkUntil(118, 306, 60);
        assertTrue(readUntil(9999).contains("chest"));
        File save = activity.getFileStreamPath("save_75sp_0");
        save.delete();
        int lines = 0;
        for (int f = 0; f < 150 && AppContext.nextState == 9999; f++) {   // held: it scrolls faster
            if (f % 7 == 0) Play.send(activity, 0, 240, 185);
            run(1);
            if (f % 7 == 5) Play.send(activity, 1, 240, 185);
            lines = Math.max(lines, AppContext.stateCounters[0]);
        }
        Play.send(activity, 1, 240, 185);
        assertTrue(lines >= 3);
        runUntil(10, 100);
        assertTrue(save.exists());
        assertTrue(game.bonusReady);
    }
}
