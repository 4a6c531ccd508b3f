package clock;

/**
 * The frame clock: onDrawFrame stores the frame time in now and counts ticks, one per frame at
 * most, whenever more than tickInterval ms passed since lastTick. start and isRunning are a
 * timer on that frame time.
 */
public final class Clock {

    public static int ticks;
    public static int tickInterval;
    public static long now;
    public static long lastTick;
    private static long end;

    /** Runs the timer for ms milliseconds from now. */
    public static void start(int ms) {
        end = now + ms;
    }

    public static boolean isRunning() {
        return now < end;
    }
}
