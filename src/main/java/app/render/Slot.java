package app.render;

/**
 * Plain holder of two ActorState references plus index, flags and a world position (x, y); no
 * rules are enforced.
 */
public final class Slot {
    public ActorState primary;
    public ActorState secondary;
    public int index;
    public short flags;
    public int y;
    public int x;
}
