/*
 * Robolectric tests that build the game Activity and check, through the shadow media player and
 * the shadow sound pool, what pause, resume and the sound calls leave behind. Frames are driven
 * with the Play helpers. The assertions read the SoundPlayer held in the field below.
 */
package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.KeyEvent;

import com.wagame.SpExSangoSPLite.R;
import com.wagame.SpExSangoSPLite.SpExSangoSP;
import core.SoundPlayer;
import gl.PaintingGL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer.State;

/** The Activity's pause and resume reach the music and keys; sounds reach the device by id. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LifecycleTest {
    /**
     * Java reads this field when the test instance is constructed, before either test builds its
     * Activity, so the assertions see whatever object AppContext.soundPlayer held at that moment.
     */
    SoundPlayer sound = AppContext.soundPlayer;

    @Test
    public void pauseStopsTheTitleMusicAndResumeReplaysItWithKeysCleared() {
        // Media info must be registered before the Activity starts, so that every source the game
        // hands to a shadow MediaPlayer has a one-second length.
        Play.describeMedia();
        ActivityController<SpExSangoSP> controller = Robolectric.buildActivity(SpExSangoSP.class).setup();
        SpExSangoSP activity = controller.get();
        PaintingGL gl = Play.start(activity);
        // One hundred frames let the title reach the point where its music is playing on slot 0,
        // as the next assertion checks.
        for (int f = 0; f < 100; f++) {
            Play.frame(activity, gl);
        }
        MediaPlayer title = sound.players[0];
        assertEquals(State.STARTED, shadowOf(title).getState());
        controller.pause();
        assertTrue(sound.stopped);
        assertEquals(State.STOPPED, shadowOf(title).getState());
        // A key pressed while paused is still recorded as held, even with a null event, so the
        // later check shows that resume itself clears it.
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
        assertTrue(AppContext.keyState.held(KeyEvent.KEYCODE_DPAD_LEFT));
        controller.resume();
        assertEquals(2, activity.renderer.state);
        assertFalse(sound.stopped);
        // players[0] is read again rather than reusing title, so these checks hold whether resume
        // restarts the old player or puts a new one in the slot.
        assertEquals(State.STARTED, shadowOf(sound.players[0]).getState());
        assertEquals(R.raw.s000, shadowOf(sound.players[0]).getSourceResId());
        assertFalse(AppContext.keyState.held(KeyEvent.KEYCODE_DPAD_LEFT));
    }

    @Test
    public void anEffectAndATrackReachThePoolAndThePlayerByResourceId() {
        Play.describeMedia();
        Robolectric.buildActivity(SpExSangoSP.class).setup();
        // Effects go to the sound pool, and the resource id is the base plus the index: 31 gives
        // baseResId + 31.
        sound.play(31, false);
        assertTrue(shadowOf(sound.soundPool).wasResourcePlayed(sound.baseResId + 31));
        // With both flags true, track 5 goes to player slot 0, set to loop and started.
        sound.play(5, true, true);
        assertEquals(sound.baseResId + 5, shadowOf(sound.players[0]).getSourceResId());
        assertTrue(sound.players[0].isLooping());
        assertEquals(State.STARTED, shadowOf(sound.players[0]).getState());
    }
}
