package app.render;

/**
 * A shot launched by an event script: its sprite, position, velocity in eighths, range and state.
 */
public final class Projectile {
    public ActorState sprite;
    public int x;
    public int y;
    public int velX;
    public int velY;
    public short range;
    public int state;
}
