/*
 * Pooled effect record with public fields; it reaches its drawing state through sprite, an
 * ObjectData through owner and another Effect through parent.
 */
package app.render;

/**
 * One live effect in the effect pool (shot, spark, number, overlay); plain fields.
 */
public final class Effect {
    public int x;
    public int y;
    public int velocityX;
    public int velocityY;
    public int accelX;
    public int accelY;
    public int frames;
    public int delay;
    public int flags;
    public ActorState sprite;
    public ObjectData owner;
    public Effect parent;
    public int offsetX;
    public int offsetY;
    public int targetY;
    /**
     * Signed bytes, so bounds past 127 need & 0xff when read.
     */
    public byte boundLeft;
    public byte boundTop;
    public byte boundRight;
    public byte boundBottom;
    public byte power;
    public int kind;
    public int frame;
    public int landingY;
    public int layer;
    public int life;
    public int originX;
    public int scale;
    public int value;
}
