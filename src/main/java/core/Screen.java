package core;

/** The logical screen. */
public final class Screen {

    /** Height of the logical screen; the intro slides in from it and a special attack lifts the player by it. */
    public static int height = 320;
}
