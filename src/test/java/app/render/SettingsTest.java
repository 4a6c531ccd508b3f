package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.wagame.SpExSangoSPLite.SpExSangoSP;
import gl.PaintingGL;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Settings from the title: music off, OK writes cfg, and the next start reads it back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
    SpExSangoSP activity;
    PaintingGL gl;

    void run(int frames) {
        for (int f = 0; f < frames; f++) {
            Play.frame(activity, gl);
        }
    }

    void tap(int x, int y) {
        Play.send(activity, 0, x, y);
        run(1);
        Play.send(activity, 1, x, y);
        run(20);
    }

    @Test
    public void musicOffIsSavedAndReadAtTheNextStart() throws Exception {
        Play.describeMedia();
        activity = Robolectric.buildActivity(SpExSangoSP.class).setup().get();
        gl = Play.start(activity);
        run(120);
        tap(357, 218);
        tap(364, 214);
        tap(70, 273);
        assertFalse(AppContext.musicEnabled);
        try (InputStream in = activity.openFileInput("cfg")) {
            assertEquals(0, in.read());
        }
        AppContext.musicEnabled = true;
        AppContext.soundPlayer.musicOn = true;
        Robolectric.buildActivity(SpExSangoSP.class).setup();
        assertFalse(AppContext.musicEnabled);
        assertFalse(AppContext.soundPlayer.musicOn);
    }
}
