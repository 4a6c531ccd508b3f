package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Stage 2's chest shows its talk and play goes on; the boss's defeat starts the ending, whose
 * scroller saves slot 0 and leaves to the title.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EndingTest extends EventSteps {
    @Test
    public void theBossEndsTheGame() {
        toStage1();
        walkUntil(118, 303, 60);
        readUntil(20);
        clearStage1();
        walkUntil(118, 303, 60);
        assertTrue(readUntil(20).contains("chest"));
        ObjectData p = AppContext.gameState.player;
        ObjectData boss = game.avatar;
        send(0, 68, 203);    // the pad held up, back to the boss's row
        for (int f = 0; f < 60 && p.y > 228; f++) run(1);
        send(1, 68, 203);
        walkTo(p, 540);
        // Set through the game's field: a worn-out boss, so one blow fells it.
        boss.hp = 1;
        for (int i = 0; i < 30 && AppContext.sceneState == 20; i++) tap(438, 220, 6);
        assertTrue(readUntil(9999).contains("We won."));
        File save = activity.getFileStreamPath("save_75sp_0");
        save.delete();
        int lines = 0;
        for (int f = 0; f < 150 && AppContext.sceneState == 9999; f++) {   // held: it scrolls faster
            if (f % 7 == 0) send(0, 240, 160);
            run(1);
            if (f % 7 == 5) send(1, 240, 160);
            lines = Math.max(lines, AppContext.stateCounters[0]);
        }
        send(1, 240, 160);
        assertTrue(lines >= 3);
        runUntil(10, 100);
        assertTrue(save.exists());
        assertTrue(game.titleMode);
    }
}
