/*
 * Holds one sprite set: a header image, an image array and several short tables with their counts.
 * Every field is public, and each getter and setter reads or assigns it directly with no copying
 * or checks, so arrays passed in stay shared with the caller.
 */
package app.render;

import core.Image;

/**
 * Data holder for a set of images and their lookup tables.
 */
public final class SpriteData {

    public Image header;

    public Image[] frames;

    /**
     * Stored apart from frames; nothing in this class keeps it equal to frames.length.
     */
    public int frameCount;

    public byte[] bytes;

    /**
     * Set independently of partRects in the same way, so callers must keep the two consistent.
     */
    public int partRectCount;

    public short[] partRects;

    public short[][] frameParts;

    public short[][] partOffsetsX;

    public short[][] partOffsetsY;

    public short[] frameWidths;

    public short[] frameHeights;

    public Image getHeader() { return header; }
    public void setHeader(Image header) { this.header = header; }
    public Image[] getFrames() { return frames; }
    public void setFrames(Image[] frames) { this.frames = frames; }
    public int getFrameCount() { return frameCount; }
    public void setFrameCount(int frameCount) { this.frameCount = frameCount; }
    public byte[] getBytes() { return bytes; }
    public void setBytes(byte[] bytes) { this.bytes = bytes; }
    public int getPartRectCount() { return partRectCount; }
    public void setPartRectCount(int partRectCount) { this.partRectCount = partRectCount; }
    public short[] getPartRects() { return partRects; }
    public void setPartRects(short[] partRects) { this.partRects = partRects; }
    public short[][] getFrameParts() { return frameParts; }
    public void setFrameParts(short[][] frameParts) { this.frameParts = frameParts; }
    public short[][] getPartOffsetsX() { return partOffsetsX; }
    public void setPartOffsetsX(short[][] partOffsetsX) { this.partOffsetsX = partOffsetsX; }
    public short[][] getPartOffsetsY() { return partOffsetsY; }
    public void setPartOffsetsY(short[][] partOffsetsY) { this.partOffsetsY = partOffsetsY; }
    public short[] getFrameWidths() { return frameWidths; }
    public void setFrameWidths(short[] frameWidths) { this.frameWidths = frameWidths; }
    public short[] getFrameHeights() { return frameHeights; }
    public void setFrameHeights(short[] frameHeights) { this.frameHeights = frameHeights; }
}
