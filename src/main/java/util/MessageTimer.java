package util;

/** One shared wall-clock timer: start(ms), then isActive() until ms have passed. */
public final class MessageTimer {
    private static long end;

    public static void start(int ms) {
        end = System.currentTimeMillis() + ms;
    }

    public static boolean isActive() {
        return System.currentTimeMillis() < end;
    }
}
