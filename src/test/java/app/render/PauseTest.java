/*
 * Drives one long path through the game: new game, the town's stage map and its confirm, stage
 * play, and then each pause-menu entry in turn. Each tap starts from the screen the previous one
 * left, so reordering steps changes where the taps land.
 */
package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.ads.interstitial.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The town's stage map (the confirm shows the interstitial, the stage is entered), then the
 * in-game pause menu: resume, status, help, settings, and quit with its confirm.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PauseTest extends Driver {
    /** MENU in play, then the pause menu's entry at y. */
    void pause(int y) {
        // The MENU key sits at the top right, and phase 20 is the open pause menu.
        tap(440, 25);
        assertEquals(20, game.phase);
        // The menu's entries are 45 px apart: 61 resume, 106 status, 151 help, 196 settings and
        // 241 quit.
        tap(80, y);
    }

    @Test
    public void theMapEntersTheStageAndEachPauseEntryLeadsWhereItSays() throws Exception {
        newGame();
        assertTrue(Play.until(() -> activity.ads.interstitialAd != null));
        // The ad loaded now is kept, so that a different object after the confirm shows it was
        // replaced.
        InterstitialAd shown = activity.ads.interstitialAd;
        tap(416, 264);
        tap(416, 64);
        tap(174, 203);
        run(60);
        assertTrue(Play.until(() -> activity.ads.interstitialAd != shown));
        assertEquals(1, AppContext.selectedEntry);
        run(100);
        assertEquals(20, AppContext.sceneState);
        pause(61);
        assertEquals(10000, game.phase);
        pause(106);
        assertEquals(500, AppContext.sceneState);
        tap(35, 287);
        assertEquals(20, AppContext.sceneState);
        pause(151);
        assertEquals(140, AppContext.sceneState);
        // A leftward drag of 140 px turns help to page 1.
        drag(300, 100, 160);
        assertEquals(1, game.currentPage);
        tap(390, 283);
        assertEquals(20, AppContext.sceneState);
        pause(196);
        assertEquals(60, game.phase);
        tap(70, 273);
        assertEquals(20, game.phase);
        // Resuming from the pause menu gets play running again before the next entry is opened.
        tap(80, 61);
        pause(241);
        assertEquals(90, game.phase);
        tap(310, 203);
        assertEquals(20, game.phase);
        tap(80, 241);
        // Confirming quit sends the game to scene 10.
        tap(174, 203);
        assertEquals(10, AppContext.sceneState);
    }
}
