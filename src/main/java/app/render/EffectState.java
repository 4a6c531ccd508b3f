package app.render;

/**
 * State of the startup splash, kept in static fields: the fade (phase, alpha, timer), the done
 * bits in flags, and the scan of frames by index with its reload delay.
 */
public final class EffectState {
    public static int phase;
    public static int alpha;
    public static int timer;
    public static int flags;
    public static int index;
    public static int delay;
    /** Scanned from index 0 to 7 until eight zero entries in a row set flags bit 2. */
    public static int[] frames = new int[8];
}
