/*
 * Changes music and language through the title's settings, checks the two bytes written to the cfg
 * file, and then resets the in-memory values. A second Activity is built to show that both come
 * back from the file.
 */
package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.wagame.SpExSangoSPLite.SpExSangoSP;
import core.Settings;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Settings from the title: music off and language 2, OK writes cfg, and the next start reads them back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest extends Driver {
    @Test
    public void musicOffAndLanguageAreSavedAndReadAtTheNextStart() throws Exception {
        boot();
        run(20);
        // These taps open settings, switch music off, choose language 2, and press OK.
        tap(357, 218);
        tap(364, 214);
        tap(364, 107);
        tap(70, 273);
        assertFalse(AppContext.musicEnabled);
        try (InputStream in = activity.openFileInput("cfg")) {
            // cfg holds the music flag first, 0 meaning off, and the language second.
            assertEquals(0, in.read());
            assertEquals(2, in.read());
        }
        // The statics are set back to other values so that the assertions after the new Activity
        // pass only if it read cfg.
        AppContext.musicEnabled = true;
        AppContext.soundPlayer.musicOn = true;
        Settings.language = 0;
        Robolectric.buildActivity(SpExSangoSP.class).setup();
        assertFalse(AppContext.musicEnabled);
        assertFalse(AppContext.soundPlayer.musicOn);
        assertEquals(2, Settings.language);
    }
}
