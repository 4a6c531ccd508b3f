package app.render;

import core.Image;

/**
 * Data holder for a set of images and their lookup tables.
 */
public final class SpriteData {

    public Image header;

    public Image[] frames;

    public int frameCount;

    public byte[] bytes;

    public int offset;

    public short[] shorts;

    public int flags;

    public short[][] tiles;

    public short[][] tileData;

    public short[][] tileMap;

    public short[] rowOffsets;

    public short[] colOffsets;
}
