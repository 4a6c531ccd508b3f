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

    public int flag0;

    public short[][] tiles;

    public short[][] bounds;

    public short[][] uvList;

    public short[] rects;

    public short[] dirs;

    public Image getHeader() { return header; }
    public void setHeader(Image header) { this.header = header; }
    public Image[] getFrames() { return frames; }
    public void setFrames(Image[] frames) { this.frames = frames; }
    public int getFrameCount() { return frameCount; }
    public void setFrameCount(int frameCount) { this.frameCount = frameCount; }
    public byte[] getBytes() { return bytes; }
    public void setBytes(byte[] bytes) { this.bytes = bytes; }
    public int getOffset() { return offset; }
    public void setOffset(int offset) { this.offset = offset; }
    public short[] getShorts() { return shorts; }
    public void setShorts(short[] shorts) { this.shorts = shorts; }
    public int getFlag0() { return flag0; }
    public void setFlag0(int flag0) { this.flag0 = flag0; }
    public short[][] getTiles() { return tiles; }
    public void setTiles(short[][] tiles) { this.tiles = tiles; }
    public short[][] getBounds() { return bounds; }
    public void setBounds(short[][] bounds) { this.bounds = bounds; }
    public short[][] getUvList() { return uvList; }
    public void setUvList(short[][] uvList) { this.uvList = uvList; }
    public short[] getRects() { return rects; }
    public void setRects(short[] rects) { this.rects = rects; }
    public short[] getDirs() { return dirs; }
    public void setDirs(short[] dirs) { this.dirs = dirs; }
}
