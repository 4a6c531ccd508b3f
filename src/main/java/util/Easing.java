package util;

/** Integer scaling as the game writes it inline: base + value * mul / div. */
public final class Easing {
    /** Returns base plus value scaled by mul / div, truncated as Java int division does. */
    public static int scaleAdd(int value, int mul, int div, int base) {
        return base + value * mul / div;
    }
}
