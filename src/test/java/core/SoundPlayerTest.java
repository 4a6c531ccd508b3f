/*
 * Calls SoundPlayer.play directly, with no audio started, and reads the resulting fields back.
 */
package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SoundPlayerTest {

    /** With music off, or while stopped, a track is only recorded for the resume to start. */
    @Test
    public void musicOffOrStoppedRecordsTheTrackWithoutPlaying() {
        SoundPlayer player = new SoundPlayer();
        player.musicOn = false;
        player.play(2, true, false);
        assertEquals(2, player.currentTrack);
        assertTrue(player.currentLoop);
        // The empty players slot shows that no player was created, yet currentTrack and
        // currentLoop still take the values passed to play.
        assertNull(player.players[0]);
        player.musicOn = true;
        player.stopped = true;
        player.play(6, false, false);
        assertEquals(6, player.currentTrack);
        assertNull(player.players[0]);
    }
}
