package app.render;

import core.SoundPlayer;

/**
 * Worker thread that loads a fixed set of sounds into the sound pool.
 */
public final class ResourcePreloader extends Thread {
    @Override
    public final void run() {
        int[] sounds = new int[]{21, 24, 38, 39, 50, 51, 52, 53, 54, 57, 66};

        for (int i = 0; i < sounds.length; i++) {
            SoundPlayer player = AppContext.soundPlayer;
            int resIdx = sounds[i];
            player.loaded[resIdx] = true;
            // The resource id is baseResId plus the index, and the returned pool id is kept under
            // that index.
            player.soundIds.put(resIdx, player.soundPool.load(player.context, player.baseResId + resIdx, 1));
        }
    }
}
