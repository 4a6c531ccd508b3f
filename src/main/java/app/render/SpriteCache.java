/*
 * Loads CHR sheets from pak/<n>.chr into chrSlots and sprite images from several archives into
 * spriteSlots, caching each on first use, and draws CHR frames through the shared painter. loadChr
 * parses a sheet's part rectangles and per-frame part lists. measureChr, drawChrInternal and
 * drawChrClipped each call loadChr, then walk one frame's parts: parts numbered 0x80 and up go
 * through loadSprite, and lower ones go through the rectangle table. loadSprite chooses its source
 * by id range and keeps the raw archive index tables in imageBlocks and imageBlockTables. All
 * state is static and shared, and every draw method uses painter without a null check, so painter
 * must be set first.
 */
package app.render;

import core.Canvas;
import core.Image;
import core.InputState;
import core.Settings;
import java.io.InputStream;

/**
 * Cache and loading of sprites, CHR sheets and image archives, and the drawing of CHR frames.
 */
public final class SpriteCache {

    /**
     * Target of every draw call. Its flags field is changed for the length of one draw when a
     * sprite carries draw flag bit 1.
     */
    public static Canvas         painter;
    public static InputState     pakReader;
    public static Settings       imageConfig;
    /**
     * Image cache indexed by slot. loadSprite fills it by sprite id: ids from 2048 come from
     * big_image.bin, ids from 384 from pak/imgN.bin, and lower ids from imageN.bin.jpg.
     * loadTilSprite uses slots from 3000 (0xBB8) on.
     */
    public static Image[]        spriteSlots = new Image[4096];
    /**
     * Shared scratch buffer for loadChr's path, cleared before each use.
     */
    public static StringBuffer   pathBuilder = new StringBuffer(0x10);

    /** CHR data slots (at most 128 CHR sheets). */
    public static SpriteData[] chrSlots = new SpriteData[0x80];

    /** Cached index tables of imageN.bin.jpg. */
    public static byte[][] imageBlocks = new byte[8][];

    /** Cached index tables of pak/imgN.bin. */
    public static byte[][] imageBlockTables = new byte[20][];

    /**
     * Whole .til file, loaded by the first loadTilSprite call. Later calls reuse it whatever
     * localIdx they pass.
     */
    public static byte[] tilBytes;

    /**
     * Index table of big_image.bin, read on the first request for an id of 2048 or more.
     */
    public static byte[] bigImageBytes;

    public static int[][] tileGrid;
    public static byte[] objImageBytes;

    /**
     * Frees CHR sheet chrIdx (clears its part rectangles and frame part arrays, releases its image).
     */
    public static void freeChr(int chrIdx) {
        // A negative index or an empty slot returns at once, so freeing a sheet twice does nothing
        // the second time.
        if (chrIdx < 0 || chrSlots[chrIdx] == null) {
            return;
        }
        chrSlots[chrIdx].setPartRectCount(0);
        chrSlots[chrIdx].setPartRects(null);
        // Each frame's part arrays are cleared before the outer arrays are dropped, so the loop
        // must use frameCount before it is zeroed below.
        for (int k = 0; k < chrSlots[chrIdx].getFrameCount(); k++) {
            chrSlots[chrIdx].getFrameParts()[k] = null;
            chrSlots[chrIdx].getPartOffsetsX()[k] = null;
            chrSlots[chrIdx].getPartOffsetsY()[k] = null;
        }
        chrSlots[chrIdx].setFrameCount(0);
        chrSlots[chrIdx].setFrameParts(null);
        chrSlots[chrIdx].setPartOffsetsX(null);
        chrSlots[chrIdx].setPartOffsetsY(null);
        // Only the single-image kind of sheet has a header, because loadChr sets it to null for
        // packed sheets.
        Image image = chrSlots[chrIdx].getHeader();
        if (image != null) {
            image.release();
        }
        chrSlots[chrIdx].setHeader(null);
        // Emptying the slot makes the next loadChr of this number read and parse the file again.
        chrSlots[chrIdx] = null;
    }

    /**
     * Out-of-range ids are ignored. Otherwise the cached image is released and the slot is
     * emptied, so the next request for that slot loads the image again.
     */
    public static void freeSprite(int id) {
        if (id < 0 || id >= spriteSlots.length) {
            return;
        }
        Image image = spriteSlots[id];
        if (image != null) {
            image.release();
        }
        spriteSlots[id] = null;
    }

    /**
     * Sheet numbers of 0 or below give null, and a cached sheet is returned at once. If the file
     * cannot be loaded, null is returned and nothing is cached, so a later call tries again.
     */
    public static SpriteData loadChr(int chrNo) {
        if (chrNo <= 0) {
            return null;
        }
        if (chrSlots[chrNo] != null) {
            return chrSlots[chrNo];
        }
        pathBuilder.delete(0, pathBuilder.length());
        pathBuilder.append(Settings.assetRoot + "/pak/").append(chrNo).append(".chr");
        byte[] chrData = InputState.loadFile(pathBuilder.toString());
        if (chrData == null) {
            return null;
        }
        SpriteData spr = new SpriteData();
        // The sheet is stored before parsing, so later calls return this same object.
        chrSlots[chrNo] = spr;

        // Block 1: the rectangle count at offset 10, then 8 bytes each, 4 shorts ([x][y][w][h])
        int pos = 10;
        // Adding 0x100 and masking with 0xFF reads the byte as unsigned, e.g. byte -1 gives
        // (-1+256)&255 = 255, so a sheet holds up to 255 rectangles.
        spr.setPartRectCount((chrData[pos++] + 0x100) & 0xFF);
        // One flat array with four shorts per rectangle, so rectangle r starts at index r*4.
        spr.setPartRects(new short[spr.getPartRectCount() * 4]);
        for (int i = 0; i < spr.getPartRectCount(); i++) {
            spr.getPartRects()[i * 4] = InputState.readShort(pos, chrData);
            spr.getPartRects()[i * 4 + 1] = InputState.readShort(pos + 2, chrData);
            spr.getPartRects()[i * 4 + 2] = InputState.readShort(pos + 4, chrData);
            spr.getPartRects()[i * 4 + 3] = InputState.readShort(pos + 6, chrData);
            pos += 8;
        }

        // Block 2: frame parts and offsets (frame count + (tile_index, dx, dy))
        spr.setFrameCount((chrData[pos++] + 0x100) & 0xFF);
        // Each frame gets its own list of parts. A part is three shorts (part number, dx, dy),
        // which is 6 bytes in the file.
        int frameCount = spr.getFrameCount();
        spr.setFrameParts(new short[frameCount][]);
        spr.setPartOffsetsX(new short[frameCount][]);
        spr.setPartOffsetsY(new short[frameCount][]);
        // frameWidths and frameHeights cache each frame's width and height for measureChr; 0 means not yet
        // computed.
        spr.setFrameWidths(new short[spr.getFrameCount()]);
        spr.setFrameHeights(new short[spr.getFrameCount()]);
        for (int i = 0; i < spr.getFrameCount(); i++) {
            // Unsigned part count for this frame, read the same way as the rectangle count.
            int partCount = (chrData[pos++] + 0x100) & 0xFF;
            spr.getFrameParts()[i] = new short[partCount];
            spr.getPartOffsetsX()[i] = new short[partCount];
            spr.getPartOffsetsY()[i] = new short[partCount];
            for (int j = 0; j < partCount; j++) {
                spr.getFrameParts()[i][j] = InputState.readShort(pos, chrData);
                pos += 2;
                spr.getPartOffsetsX()[i][j] = InputState.readShort(pos, chrData);
                pos += 2;
                spr.getPartOffsetsY()[i][j] = InputState.readShort(pos, chrData);
                pos += 2;
            }
        }

        // Block 3: the image area, chosen by byte[1]
        // 0x33 (51): several images packed, starting with an int count, cut out as needed
        // else:      a single image (u16 len + u8[len])
        int type = chrData[1];
        // Byte 1 of the file chooses the image layout that follows the frame table.
        if (type == 0x33) {
            int packCount = InputState.readInt(pos, chrData);
            if (packCount > 0) {
                spr.setBytes(chrData);
                // From here on, getFrameCount returns this byte offset of the packed area instead
                // of a frame count. drawChrInternal reads it back as the base of the packed area.
                spr.setFrameCount(pos);
                // One slot per packed piece. Each stays null until drawChrInternal first cuts out
                // and decodes that piece.
                spr.setFrames(new Image[packCount]);
            }
            // With a null header, drawChrInternal draws packed pieces. drawChrClipped draws
            // rectangle parts only from a header, so it draws none for this kind of sheet.
            spr.setHeader(null);
        } else {
            // The length is read as unsigned 16-bit, so the embedded image can be up to 65535
            // bytes.
            int len = InputState.unsigned(InputState.readShort(pos, chrData));
            pos += 2;
            Image image = new Image(chrData, pos, len);
            spr.setHeader(image);
            spr.getHeader().getWidth();
            spr.getHeader().getHeight();
        }
        return spr;
    }

    /**
     * Returns 0 when the sheet cannot be loaded, because outVals then stays zeroed.
     */
    public static int getChrWidth(int chrNo, int frame) {
        int[] outVals = new int[2];
        measureChr(chrNo, frame, outVals);
        return outVals[0];
    }

    /**
     * Results are cached per frame, with 0 meaning not yet computed, so a frame that measures 0 by
     * 0 is recomputed on every call. If the sheet fails to load, outVals is left untouched.
     */
    public static void measureChr(int chrNo, int frame, int[] outVals) {
        SpriteData spr = loadChr(chrNo);
        if (spr == null) {
            return;
        }
        if (spr.getFrameWidths()[frame] != 0 || spr.getFrameHeights()[frame] != 0) {
            outVals[0] = spr.getFrameWidths()[frame];
            outVals[1] = spr.getFrameHeights()[frame];
            return;
        }
        short[] rects = spr.getPartRects();
        short[] parts = spr.getFrameParts()[frame];
        short[] offsetX = spr.getPartOffsetsX()[frame];
        short[] offsetY = spr.getPartOffsetsY()[frame];
        short minX = 0;
        short minY = 0;
        int maxX = 0;
        int maxY = 0;
        int partWidth = 0;
        int partHeight = 0;
        for (int j = 0; j < parts.length; j++) {
            // Part number 0 marks an empty part and adds nothing to the bounds.
            if (InputState.unsigned(parts[j]) > 0) {
                if (InputState.unsigned(parts[j]) >= 0x80) {
                    // Parts from 0x80 map to sprite ids from 384, e.g. part 0x80 gives 384 and
                    // 0x85 gives 389, which loadSprite serves from pak/imgN.bin.
                    int spriteId = (InputState.unsigned(parts[j]) - 0x80) + 0x180;
                    Image image = loadSprite(spriteId, true);
                    // If the sprite fails to load, partWidth and partHeight keep the previous
                    // part's values, or 0 for the first part.
                    if (image != null) {
                        partWidth = image.getWidth();
                        partHeight = image.getHeight();
                    }
                } else {
                    // The width and height of rectangle r are at r*4+2 and r*4+3, e.g. part 3
                    // reads rects[14] and rects[15].
                    int rectIndex = parts[j] * 4;
                    if (rectIndex > 0) {
                        partWidth = InputState.unsigned(rects[rectIndex + 2]);
                        partHeight = InputState.unsigned(rects[rectIndex + 3]);
                    }
                }
                short partX = offsetX[j];
                short partY = offsetY[j];
                // Slot 0 seeds all four bounds. If slot 0 is empty, the bounds start at 0, so the
                // box includes the origin.
                if (j == 0) {
                    maxX = partX + partWidth;
                    maxY = partY + partHeight;
                    minX = partX;
                    minY = partY;
                } else {
                    if (minX > partX) {
                        minX = partX;
                    }
                    if (minY > partY) {
                        minY = partY;
                    }
                    if (maxX < (partX + partWidth)) {
                        maxX = partX + partWidth;
                    }
                    if (maxY < (partY + partHeight)) {
                        maxY = partY + partHeight;
                    }
                }
            }
        }
        // Normalise width and height
        spr.getFrameWidths()[frame] = (short) (outVals[0] = Math.abs(maxX) + Math.abs(minX));
        spr.getFrameHeights()[frame] = (short) (outVals[1] = Math.abs(maxY) + Math.abs(minY));
    }

    /**
     * Shorthand for loadSprite with brighten set to true.
     */
    public static Image load(int id) {
        return loadSprite(id, true);
    }

    /**
     * Returns null for ids of 0 or below. brighten reaches only the PNG fallback. Any exception,
     * such as a missing archive or an index past an array, clears the slot and returns null, so a
     * failed load is tried again on the next call.
     */
    public static Image loadSprite(int id, boolean brighten) {
        if (id <= 0) {
            return null;
        }
        if (spriteSlots[id] != null) {
            return spriteSlots[id];
        }
        try {
            if (id >= 2048) {
                // id >= 0x800: the big image archive big_image.bin
                int localId = id - 2048;
                if (bigImageBytes == null) {
                    bigImageBytes = readAssetBytes("big_image.bin");
                }
                // Archive layout: an int N at offset 0, offsets as ints from 4, and data after
                // 4+N*4. The entry count comes from the first byte alone. An entry's length is the
                // gap to the next offset, e.g. N 3, offsets 100 and 250 give start 116 and length
                // 150.
                int bigCount = bigImageBytes[0] & 0xFF;
                int tblStart = InputState.readInt(0, bigImageBytes) * 4 + 4;
                int entryOffset = InputState.readInt(4 + localId * 4, bigImageBytes);
                int nextOffset = InputState.readInt(4 + (localId + 1) * 4, bigImageBytes);
                int entryLength = nextOffset - entryOffset;
                int start = tblStart + entryOffset;
                if (entryLength > 0 && localId < bigCount) {
                    return spriteSlots[id] = new Image(start, entryLength, "big_image.bin");
                } else {
                    return null;
                }
            }
            else if (id >= 384) {
                // id >= 0x180: pak/imgN.bin blocks of 128 images each
                int localId = id - 384;
                // There are 128 images per archive and archives are numbered from 1, e.g. id 600
                // gives localId 216, archive 2, sub 88.
                int archiveNo = (localId >> 7) + 1;
                String resName = Settings.assetRoot + "/pak/img" + archiveNo + ".bin";
                // Slots 1 to 19 of the 20-slot table can be filled. A larger archive number
                // throws, and the catch returns null.
                if (imageBlockTables[archiveNo] == null) {
                    // readAssetBytes keeps only the count and offset table. The Image built below
                    // gets the start, the length and the resource name, not the table bytes.
                    imageBlockTables[archiveNo] = readAssetBytes(resName);
                }
                byte[] resBytes = imageBlockTables[archiveNo];
                int subId = localId & 127;
                int subCount = resBytes[0] & 0xFF;
                int tblStart = InputState.readInt(0, resBytes) * 4 + 4;
                int entryOffset = InputState.readInt(4 + subId * 4, resBytes);
                int nextOffset = InputState.readInt(4 + (subId + 1) * 4, resBytes);
                int entryLength = nextOffset - entryOffset;
                int start = tblStart + entryOffset;
                if (entryLength > 0 && subId < subCount) {
                    Image image = new Image(start, entryLength, resName);
                    spriteSlots[id] = image;
                    // Images inside these closed ranges get flag bit 1
                    int[] flaggedRanges = new int[] {138, 139, 169, 169, 176, 176, 179, 179, 181, 183, 185, 185,
                            188, 188, 190, 191, 198, 200, 257, 265, 269, 306, 385, 392, 0, 0};
                    // The ranges are compared against localId + 128, e.g. id 394 gives localId 10
                    // and rangeId 138, which falls inside the first pair.
                    int rangeId = localId + 128;
                    int rangeIndex = 0;
                    // The pairs are closed [low, high] ranges, scanned until a low value of 0 ends
                    // the list.
                    while (true) {
                        if (flaggedRanges[rangeIndex] == 0) {
                            break;
                        }
                        if (rangeId >= flaggedRanges[rangeIndex] && rangeId <= flaggedRanges[rangeIndex + 1]) {
                            // Draw flag bit 1 makes drawChrInternal and drawChrClipped set 0x20 on
                            // painter.flags while this image is drawn.
                            image.setDrawFlags(1);
                            break;
                        }
                        rangeIndex += 2;
                    }
                    return spriteSlots[id];
                }
            }
            // The rest: imageN.bin.jpg blocks, falling back to image/<id>.png when not found
            int archiveNo = (id >> 7) + 1;
            int subId = id & 127;
            String resName = Settings.assetRoot + "/image" + archiveNo + ".bin.jpg";
            if (imageBlocks[archiveNo] == null) {
                imageBlocks[archiveNo] = readAssetBytes(resName);
            }
            byte[] resBytes = imageBlocks[archiveNo];
            int subCount = resBytes[0] & 0xFF;
            int tblStart = InputState.readInt(0, resBytes) * 4 + 4;
            int entryOffset = InputState.readInt(4 + subId * 4, resBytes);
            int nextOffset = InputState.readInt(4 + (subId + 1) * 4, resBytes);
            int entryLength = nextOffset - entryOffset;
            int start = tblStart + entryOffset;
            if (entryLength > 0 && subId < subCount) {
                spriteSlots[id] = new Image(start, entryLength, resName);
            } else {
                // If the PNG cannot be loaded, the null data throws at data.length, and the catch
                // returns null.
                byte[] data = InputState.loadFile("image/" + id + ".png");
                spriteSlots[id] = new Image(data, 0, data.length, brighten);
            }
            return spriteSlots[id];
        } catch (Exception e) {
            // The slot is left empty, so a later call tries the load again.
            spriteSlots[id] = null;
            return null;
        }
    }

    /** Takes a tile from <localIdx>.til, cached in spriteSlots from offset 3000 on. */
    public static Image loadTilSprite(int globalId, int localIdx) {
        // Tiles are cached at globalId + 3000. Index ints start at globalId*4, and a value of -1
        // marks a missing tile. Data offsets are relative to 0x400, and each entry is an int
        // length followed by the image bytes, e.g. offset 100 gives the length at 1124 and the
        // bytes from 1128. If the file failed to load, tilBytes stays null, the read throws and
        // null is returned.
        if (globalId <= 0) {
            return null;
        }
        if (spriteSlots[globalId + 0xBB8] != null) {
            return spriteSlots[globalId + 0xBB8];
        }
        if (tilBytes == null) {
            tilBytes = InputState.loadFile(localIdx + ".til");
        }
        try {
            int indexPos = globalId * 4;
            int dataPos = InputState.readInt(indexPos, tilBytes);
            if (dataPos == -1) {
                spriteSlots[globalId + 0xBB8] = null;
                return null;
            }
            dataPos += 0x400;
            int dataLength = InputState.readInt(dataPos, tilBytes);
            spriteSlots[globalId + 0xBB8] = new Image(tilBytes, dataPos + 4, dataLength, false);
            return spriteSlots[globalId + 0xBB8];
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads only the leading table: the first byte N sets the length to N*4+4, e.g. 5 gives 24
     * bytes, and the stream is reset to reread from the start. Returns null if opening fails, and
     * the array as filled so far if a later read throws.
     */
    public static byte[] readAssetBytes(String assetName) {
        byte[] returnVal = null;
        try {
            InputStream is = InputState.openStream(assetName);
            byte[] header = new byte[1];
            is.read(header, 0, 1);
            int len = ((header[0] & 0xFF) * 4) + 4;
            returnVal = new byte[len];
            is.reset();
            is.read(returnVal, 0, len);
            is.close();
        } catch (Exception e) {
        }
        return returnVal;
    }

    /** Draws the given frame of CHR sheet 2. */
    public static void drawChr(int frame, int screenX, int screenY, int transform) {
        // The sheet number is fixed at 2 and sprite parts are loaded with brighten set to false.
        drawChrInternal(2, frame, screenX, screenY, transform, false);
    }

    /** As drawChr, but the CHR number comes from the caller, and images are loaded with true. */
    public static void drawChrTinted(int chrNo, int frame, int screenX, int screenY, int transform) {
        drawChrInternal(chrNo, frame, screenX, screenY, transform, true);
    }

    /**
     * Draws a CHR frame part by part: parts numbered 0x80 and up are standalone sprites, the others regions of the part rectangles.
     * With transform 1 the horizontal offsets are mirrored.
     */
    public static void drawChrInternal(int chrNo, int frame, int screenX, int screenY, int transform, boolean tinted) {
        SpriteData chrData = loadChr(chrNo);
        if (chrData == null) {
            return;
        }
        short[] rects = chrData.getPartRects();
        short[] parts = chrData.getFrameParts()[frame];
        short[] offsetX = chrData.getPartOffsetsX()[frame];
        short[] offsetY = chrData.getPartOffsetsY()[frame];
        int savedFlags = 0;
        for (int idx = 0; idx < parts.length; idx++) {
            int tile = InputState.unsigned(parts[idx]);
            if (tile <= 0) {
                continue;
            }
            if (tile >= 0x80) {
                // tinted is passed as brighten, so it matters only when a sprite comes from the
                // PNG fallback.
                Image image = loadSprite(tile - 0x80 + 0x180, tinted);
                if (image != null) {
                    int dx = offsetX[idx];
                    short dy = offsetY[idx];
                    int w = image.getWidth();
                    // Transform 1 mirrors the part's box about screenX, e.g. dx 5 and width 10
                    // give -15, so the part spans -15 to -5.
                    if (transform == 1) {
                        dx = -(dx + w);
                    }
                    if ((image.getDrawFlags() & 1) != 0) {
                        // flags are saved and 0x20 is set for this draw. Afterwards they go back
                        // to the saved value with 0x20 cleared.
                        savedFlags = painter.flags;
                        painter.flags |= 0x20;
                    }
                    painter.drawRegion(image, 0, 0, w, image.getHeight(), screenX + dx, screenY + dy, transform);
                    if ((image.getDrawFlags() & 1) != 0) {
                        painter.flags = savedFlags;
                        painter.flags &= ~0x20;
                    }
                }
            } else {
                // The part number times four is the index of its rectangle in rects.
                int subIdx = tile << 2;
                if (subIdx > 0) {
                    short srcX = rects[subIdx];
                    short srcY = rects[subIdx + 1];
                    int w = InputState.unsigned(rects[subIdx + 2]);
                    int h = InputState.unsigned(rects[subIdx + 3]);
                    int dx = offsetX[idx];
                    short dy = offsetY[idx];
                    if (transform == 1) {
                        dx = -(dx + w);
                    }
                    // Single-image sheets draw the part's rectangle out of the embedded image.
                    Image header = chrData.getHeader();
                    if (header != null) {
                        painter.drawRegion(header, srcX, srcY, w, h, screenX + dx, screenY + dy, transform);
                    }
                    // In packed sheets the rectangle supplies only the width and height, and the
                    // cut-out piece is drawn from its own origin.
                    byte[] packBytes = chrData.getBytes();
                    if (packBytes != null) {
                        short partNo = parts[idx];
                        Image[] frames = chrData.getFrames();
                        Image part = frames[partNo];
                        if (part == null) {
                            // Packed area: int count + offset table + data, cut out by part number and cached
                            int base = chrData.getFrameCount();
                            int partCount = InputState.readInt(base, packBytes);
                            // Example: base 200 and count 3 give tableStart 204 and dataStart 216.
                            // Offsets 40 and 90 for part 1 give start 256 and length 50.
                            int dataStart = InputState.readInt(base, packBytes) * 4 + base + 4;
                            int tableStart = base + 4;
                            int partOffset = InputState.readInt(partNo * 4 + tableStart, packBytes);
                            int partLen = InputState.readInt((partNo + 1) * 4 + tableStart, packBytes) - partOffset;
                            int partStart = dataStart + partOffset;
                            // The last piece reads to the end of the data
                            if (partNo == partCount - 1) {
                                partLen = packBytes.length - partStart;
                            }
                            if (partLen > 0 && partNo < partCount) {
                                part = new Image(packBytes, partStart, partLen);
                            } else {
                                part = null;
                            }
                            // A failed cut stays null here, so it is tried again on the next draw.
                            frames[partNo] = part;
                        }
                        painter.drawRegion(part, 0, 0, w, h, screenX + dx, screenY + dy, transform);
                    }
                }
            }
        }
    }

    /**
     * Draws a CHR frame clipped to clipWidth x clipHeight from the frame's smallest offset as top left,
     * drawing only the parts that lie inside on both axes.
     */
    public static void drawChrClipped(int chrNo, int frame, int x, int y, int clipWidth, int clipHeight, int transform) {
        SpriteData chrData = loadChr(chrNo);
        if (chrData == null) {
            return;
        }
        short[] rects = chrData.getPartRects();
        short[] parts = chrData.getFrameParts()[frame];
        short[] offsetX = chrData.getPartOffsetsX()[frame];
        short[] offsetY = chrData.getPartOffsetsY()[frame];
        // Like measureChr, slot 0 seeds minX and minY, so an empty slot 0 leaves the minimum at
        // 0.
        int minX = 0;
        int minY = 0;
        for (int i = 0; i < parts.length; i++) {
            if (InputState.unsigned(parts[i]) > 0) {
                short partX = offsetX[i];
                short partY = offsetY[i];
                // Slot 0 takes both minima from its offsets. Later parts lower minX directly and
                // reach the minY assignment only when partY is smaller.
                if (i == 0) {
                    minX = partX;
                } else {
                    if (minX > partX) {
                        minX = partX;
                    }
                    if (minY <= partY) {
                        continue;
                    }
                }
                minY = partY;
            }
        }
        // The clip box runs from (minX, minY) to (minX+clipWidth, minY+clipHeight) in frame
        // offsets, e.g. minX -8 and clipWidth 32 give a right edge of 24.
        int clipRight = minX + clipWidth;
        int clipBottom = minY + clipHeight;

        int savedFlags = 0;
        for (int idx = 0; idx < parts.length; idx++) {
            int tile = InputState.unsigned(parts[idx]);
            if (tile <= 0) {
                continue;
            }
            if (tile >= 0x80) {
                // Sprite parts here are always loaded with brighten set to true.
                Image image = loadSprite(tile - 0x80 + 0x180, true);
                if (image != null) {
                    int dx = offsetX[idx];
                    short dy = offsetY[idx];
                    int w = image.getWidth();
                    int h = image.getHeight();
                    if (transform == 1) {
                        dx = -(w + dx);
                    }
                    int inside;
                    // A part is drawn only if its left and top edges fall inside the box; overhang
                    // is trimmed, e.g. minX 0, clip 20, dx 15, width 10 gives width 5.
                    if (dx >= minX && dx <= clipRight) {
                        if (dx + w > clipRight) {
                            w = Math.abs(dx - clipRight);
                        }
                        inside = 1;
                    } else {
                        inside = 0;
                    }
                    // The vertical test works like the horizontal one. inside reaches 2 only when
                    // both edges pass.
                    if (dy >= minY && dy <= clipBottom) {
                        if (dy + h > clipBottom) {
                            h = Math.abs(dy - clipBottom);
                        }
                        inside++;
                    }
                    // The flag is set and restored even when the part is outside the box and not
                    // drawn.
                    if ((image.getDrawFlags() & 1) != 0) {
                        savedFlags = painter.flags;
                        painter.flags |= 0x20;
                    }
                    if (inside == 2) {
                        painter.drawRegion(image, 0, 0, w, h, x + dx, y + dy, transform);
                    }
                    if ((image.getDrawFlags() & 1) != 0) {
                        painter.flags = savedFlags;
                        painter.flags &= ~0x20;
                    }
                }
            } else {
                // Rectangle parts start at 1, drop to 0 on a horizontal miss and rise by one on a
                // vertical hit, so both tests must pass for the part to be drawn.
                int inside = 1;
                int subIdx = tile << 2;
                if (subIdx > 0) {
                    short srcX = rects[subIdx];
                    short srcY = rects[subIdx + 1];
                    int w = InputState.unsigned(rects[subIdx + 2]);
                    int h = InputState.unsigned(rects[subIdx + 3]);
                    int dx = offsetX[idx];
                    short dy = offsetY[idx];
                    if (transform == 1) {
                        dx = -(dx + w);
                    }
                    // Only sheets with an embedded image draw rectangle parts here. Packed sheets
                    // skip them.
                    if (chrData.getHeader() != null) {
                        if (dx >= minX && dx <= clipRight) {
                            if (dx + w > clipRight) {
                                w = Math.abs(dx - clipRight);
                            }
                        } else {
                            inside = 0;
                        }
                        if (dy >= minY && dy <= clipBottom) {
                            if (dy + h > clipBottom) {
                                h = Math.abs(dy - clipBottom);
                            }
                            inside++;
                        }
                        if (inside == 2) {
                            painter.drawRegion(chrData.getHeader(), srcX, srcY, w, h, x + dx, y + dy, transform);
                        }
                    }
                }
            }
        }
    }

}
