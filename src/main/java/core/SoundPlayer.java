package core;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.SparseIntArray;

/**
 * Sounds are raw resources numbered from baseResId. Effects (the game plays ids 21 and up) go
 * through the sound pool, loaded on first use unless ResourcePreloader loaded them; music (ids
 * 0 to 12) through one MediaPlayer in players[0]. The owner sets context and baseResId.
 */
public final class SoundPlayer {
    public Context context;
    public int baseResId;
    public SoundPool soundPool = new SoundPool.Builder().setMaxStreams(8).build();
    /** Effect ids whose load was started; soundIds maps them to pool sample ids. */
    public boolean[] loaded = new boolean[128];
    public SparseIntArray soundIds = new SparseIntArray();
    public MediaPlayer[] players = new MediaPlayer[1];
    public int currentTrack;
    public boolean currentLoop;
    /** The music setting. */
    public boolean musicOn = true;
    /** Set while the activity is away; music then waits for the resume. */
    public boolean stopped;

    /** Plays effect id once, or looping while loop is set. */
    public final void play(int id, boolean loop) {
        if (!loaded[id]) {
            loaded[id] = true;
            soundIds.put(id, soundPool.load(context, baseResId + id, 1));
        }
        soundPool.play(soundIds.get(id), 1f, 1f, 1, loop ? -1 : 0, 1f);
    }

    /**
     * Plays music track id. The track already playing goes on unless restart is set. With music
     * off or while stopped, the track is only recorded, for the resume to start it.
     */
    public final void play(int id, boolean loop, boolean restart) {
        MediaPlayer mp = players[0];
        if (!restart && id == currentTrack && mp != null && mp.isPlaying()) {
            return;
        }
        currentTrack = id;
        currentLoop = loop;
        stop();
        if (!musicOn || stopped) {
            return;
        }
        mp = MediaPlayer.create(context, baseResId + id);
        mp.setLooping(loop);
        mp.start();
        players[0] = mp;
    }

    /** Stops the music. */
    public final void stop() {
        MediaPlayer mp = players[0];
        if (mp != null) {
            players[0] = null;
            mp.release();
        }
    }

    /** Stops the music and every playing effect. */
    public final void stopAll() {
        stop();
        soundPool.autoPause();
    }
}
