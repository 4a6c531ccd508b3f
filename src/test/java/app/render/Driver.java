package app.render;

import com.wagame.SpExSangoSPLite.SpExSangoSP;
import core.Canvas;
import gl.PaintingGL;

import org.robolectric.Robolectric;

/**
 * Drives the Activity for the tests: frames, taps, the boot, a new game. The game
 * keeps its state in statics, so each of those classes holds one test (a JVM of its own).
 */
abstract class Driver {
    SpExSangoSP activity;
    AppContext game;
    PaintingGL gl;

    void run(int frames) {
        for (int f = 0; f < frames; f++) {
            Play.frame(activity, gl);
        }
    }

    void tap(int x, int y) {
        tap(x, y, 20);
    }

    void tap(int x, int y, int after) {
        send(0, x, y);
        run(2);
        send(1, x, y);
        run(after);
    }

    /** Down at x, y, moved to x2 over five frames, then up, as the runner's drag. */
    void drag(int x, int x2, int y) {
        send(0, x, y);
        for (int i = 1; i <= 5; i++) {
            run(1);
            send(2, x + (x2 - x) * i / 5, y);
        }
        run(1);
        send(1, x2, y);
        run(30);
    }

    /** A touch at the logical position x, y, sent where the screen shows it: below the banner's strip while it shows. */
    void send(int action, int x, int y) {
        Canvas canvas = AppContext.canvas;
        Play.send(activity, action, x, (canvas.banner + y * (canvas.surfaceHeight - canvas.banner) / 320) * 320 / canvas.surfaceHeight);
    }

    /** Builds the Activity and runs the splash into the title menu. */
    void boot() {
        Play.describeMedia();
        activity = Robolectric.buildActivity(SpExSangoSP.class).setup().get();
        game = activity.renderer;
        gl = Play.start(activity);
        run(100);
    }

    /** Boots to the title and starts a new game (over a save, yes), which lands on the town menu. */
    void newGame() {
        boot();
        tap(380, 44);
        if (game.phase == 65) {
            tap(174, 203);
        }
        run(20);
    }
}
