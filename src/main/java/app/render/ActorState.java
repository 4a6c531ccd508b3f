/*
 * Public mutable fields for one sprite, all starting at Java's zero defaults (0, 0f, null); the
 * only link to another state is child, with childX and childY beside it.
 */
package app.render;

/**
 * Animation state of one sprite, stepped by ScriptPlayer; plain fields, nothing is checked here.
 */
public final class ActorState {
    public int animId;
    public int frame;
    public int savedFrame;
    public int savedCel;
    public int mode;
    public int flags;
    public int imageId;
    /**
     * offsetX through layer are 16-bit, so a value assigned with a cast keeps only its low 16
     * bits.
     */
    public short offsetX;
    public short offsetY;
    public short width;
    public short height;
    public short layer;
    public ActorState child;
    public int childX;
    public int childY;
    /**
     * The byte fields are signed: a stored 200 reads back as -56 unless read with & 0xff.
     */
    public byte waitReload;
    public byte waitTicks;
    public byte tintR;
    public byte tintG;
    public byte effectParam;
    public byte priority;
    public int color;
    public float angle;
    public float scaleX;
    public float scaleY;
    public byte soundId;
    public int depth;
    public int scale;
    public int codeStart;
    public int codeOffset;
    public int actionState;
    public int actionParam;
    public int blendMode;
    public int carriedId;
    public int expression;
    public short frameIndex;
    public int frameTime;
    public int hitH;
    public int hitW;
    public int lockFrame;
    public int pivotMode;
    public int pivotX;
    public int pivotY;
    public int playMode;
    public int speedX;
    public int speedY;
    public int x;
    public int y;
}
