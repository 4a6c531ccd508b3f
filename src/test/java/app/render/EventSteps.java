package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Steps of the event tests: stage 1 from a new game, walking, and talks read to their end. */
abstract class EventSteps extends Driver {
    int bannerFrames;

    void runUntil(int state, int frames) {
        for (int f = 0; f < frames && AppContext.sceneState != state; f++) {
            run(1);
            bannerFrames += AppContext.sceneState == 18 && AppContext.stateCounters[1] > 0 ? 1 : 0;
        }
        assertEquals(state, AppContext.sceneState);
    }

    /** New game, the town's MAP, stage 1, YES, then the stage banner into play; returns the player. */
    ObjectData toStage1() {
        newGame();
        tap(416, 264);
        run(28);
        tap(416, 64);
        run(18);
        tap(174, 203);
        runUntil(20, 200);
        return AppContext.gameState.player;
    }

    /** Holds the pad pushed right until the player reaches x. */
    void walkTo(ObjectData p, int x) {
        send(0, 140, 253);
        run(1);
        send(2, 150, 253);
        for (int f = 0; f < 300 && p.x < x; f++) run(1);
        send(1, 150, 253);
        run(2);
    }

    /** Holds the pad at x, y (a direction from its centre, 68,253) until the state is reached. */
    void walkUntil(int x, int y, int state) {
        send(0, x, y);
        for (int f = 0; f < 60 && AppContext.sceneState != state; f++) run(1);
        send(1, x, y);
        assertEquals(state, AppContext.sceneState);
    }

    /** Taps ACT through the talk's windows until the state is reached; returns the texts shown. */
    String readUntil(int state) {
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < 20 && AppContext.sceneState != state; i++) {
            if (AppContext.dialogBox.boxText != null) shown.append(AppContext.dialogBox.boxText);
            tap(438, 220);
        }
        assertEquals(state, AppContext.sceneState);
        return shown.toString();
    }

    /** Stage 1's goal (talk 2, right of the sign): its message, the result screen, the save (state 300), stage 2. */
    void clearStage1() {
        clearStage1(0);
    }

    /**
     * The same with an item picked up on the way: the result screen offers it (state 41), its row
     * twice (42), then the button at y: 110 keeps it, 183 drops it.
     */
    void clearStage1(int choiceY) {
        walkUntil(150, 253, 60);
        assertTrue(readUntil(200).contains("We won."));
        AppContext.gameState.damageCount = 0;   // cleared without damage
        for (int f = 0; f < 200 && game.resultState != 31; f++) run(1);
        assertEquals(31, game.resultState);     // rewards and rank shown, waiting for key 10
        assertTrue(AppContext.stateCounters[6] > 0);   // the no-damage bonus row
        run(40);
        tap(440, 275);
        if (choiceY > 0) {
            assertEquals(41, game.resultState);
            tap(271, 91);
            tap(271, 91);
            assertEquals(42, game.resultState);
            tap(231, choiceY);
        }
        runUntil(300, 30);
        for (int f = 0; f < 40 && AppContext.sceneState == 300; f++) {
            run(1);
            if (game.saveMenuState == 40) tap(174, 203);   // YES over the save
        }
        runUntil(20, 120);
        assertEquals(2, AppContext.currentLevelRow);
    }
}
