package app.render;

import core.Canvas;
import core.Image;
import core.InputState;
import core.Settings;
import java.io.InputStream;

/**
 * 精灵/CHR/图像包的缓存与装载，以及 CHR 帧的绘制。
 */
public final class SpriteCache {

    public static Canvas         painter;
    public static InputState     pakReader;
    public static Settings       imageConfig;
    public static Image[]        spriteSlots = new Image[4096];
    public static StringBuffer   pathBuilder = new StringBuffer(0x10);

    /** CHR 数据槽位（最多 128 组 CHR 资源包）。 */
    public static SpriteData[] chrSlots = new SpriteData[0x80];

    /** imageN.bin.jpg 的索引表缓存。 */
    public static byte[][] imageBlocks = new byte[8][];

    /** pak/imgN.bin 的索引表缓存。 */
    public static byte[][] imageBlockTables = new byte[20][];

    public static byte[] tilBytes;

    public static byte[] bigImageBytes;

    public static int[][] tileGrid;
    public static byte[] objImageBytes;

    /**
     * 释放 chrIdx 号 CHR 资源（清空帧矩形表与部件数组，回收图像）。
     */
    public static void freeChr(int chrIdx) {
        // chrIdx must be below 128 (chrSlots length); a negative index or an empty slot is a
        // no-op, so a double free does nothing.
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
        // The image is released before the slot is cleared, so a later loadChr of this number
        // builds a fresh entry.
        Image image = chrSlots[chrIdx].getHeader();
        if (image != null) {
            image.release();
        }
        chrSlots[chrIdx].setHeader(null);
        chrSlots[chrIdx] = null;
    }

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

    public static SpriteData loadChr(int chrNo) {
        // CHR 0 and negative numbers never load; a loaded CHR is returned from its slot without
        // reading the file again.
        if (chrNo <= 0) {
            return null;
        }
        if (chrSlots[chrNo] != null) {
            return chrSlots[chrNo];
        }
        // The shared builder is emptied first because every load reuses it.
        pathBuilder.delete(0, pathBuilder.length());
        pathBuilder.append(Settings.assetRoot + "/pak/").append(chrNo).append(".chr");
        byte[] chrData = InputState.loadFile(pathBuilder.toString());
        if (chrData == null) {
            return null;
        }
        SpriteData spr = new SpriteData();
        // The entry is stored in its slot before parsing.
        chrSlots[chrNo] = spr;

        // 块1: 偏移 10 处为矩形数，之后每项 8 字节，即 4 个 short ([x][y][w][h])
        int pos = 10;
        // Adding 0x100 and masking gives an unsigned 0..255 count, e.g. byte -1 becomes 255.
        spr.setPartRectCount((chrData[pos++] + 0x100) & 0xFF);
        // Four shorts per rectangle: with 3 rectangles the array holds 12 and pos moves from 11 to
        // 35.
        spr.setPartRects(new short[spr.getPartRectCount() * 4]);
        for (int i = 0; i < spr.getPartRectCount(); i++) {
            spr.getPartRects()[i * 4] = InputState.readShort(pos, chrData);
            spr.getPartRects()[i * 4 + 1] = InputState.readShort(pos + 2, chrData);
            spr.getPartRects()[i * 4 + 2] = InputState.readShort(pos + 4, chrData);
            spr.getPartRects()[i * 4 + 3] = InputState.readShort(pos + 6, chrData);
            pos += 8;
        }

        // 块2: 部件/偏移图层 (帧数 + (tile_index, dx, dy))
        spr.setFrameCount((chrData[pos++] + 0x100) & 0xFF);
        int frameCount = spr.getFrameCount();
        spr.setFrameParts(new short[frameCount][]);
        spr.setPartOffsetsX(new short[frameCount][]);
        spr.setPartOffsetsY(new short[frameCount][]);
        // frameWidths and frameHeights cache each frame's width and height for measureChr; 0 means not yet
        // computed.
        spr.setFrameWidths(new short[spr.getFrameCount()]);
        spr.setFrameHeights(new short[spr.getFrameCount()]);
        for (int i = 0; i < spr.getFrameCount(); i++) {
            // Each frame holds an unsigned part count, then 6 bytes per part: part number, x
            // offset, y offset.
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

        // 块3: 由 byte[1] 分派的图像区
        // 0x33 (51): 多图打包，以 int 个数开头，按需切出
        // else:      单张图像 (u16 len + u8[len])
        int type = chrData[1];
        if (type == 0x33) {
            int packCount = InputState.readInt(pos, chrData);
            // With a count of 0 or less, bytes stays null and drawing skips the pack path
            // entirely.
            if (packCount > 0) {
                spr.setBytes(chrData);
                // This stores the byte offset of the pack count, not a count; drawChrInternal
                // reads it back as the pack base.
                spr.setFrameCount(pos);
                spr.setFrames(new Image[packCount]);
            }
            spr.setHeader(null);
        } else {
            int len = InputState.unsigned(InputState.readShort(pos, chrData));
            pos += 2;
            Image image = new Image(chrData, pos, len);
            spr.setHeader(image);
            spr.getHeader().getWidth();
            spr.getHeader().getHeight();
        }
        return spr;
    }

    public static int getChrWidth(int chrNo, int frame) {
        // Both values stay 0 if the CHR cannot be loaded.
        int[] outVals = new int[2];
        measureChr(chrNo, frame, outVals);
        return outVals[0];
    }

    public static void measureChr(int chrNo, int frame, int[] outVals) {
        SpriteData spr = loadChr(chrNo);
        if (spr == null) {
            return;
        }
        // A cached size is used only if one of its values is non-zero, so a frame measured as 0 x
        // 0 is measured again each call.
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
            if (InputState.unsigned(parts[j]) > 0) {
                if (InputState.unsigned(parts[j]) >= 0x80) {
                    // Parts 0x80 and above are standalone sprites: part 0x85 maps to sprite id 5 +
                    // 0x180 = 389.
                    int spriteId = (InputState.unsigned(parts[j]) - 0x80) + 0x180;
                    Image image = loadSprite(spriteId, true);
                    if (image != null) {
                        // If the sprite fails to load, the previous part's size is reused.
                        partWidth = image.getWidth();
                        partHeight = image.getHeight();
                    }
                } else {
                    int rectIndex = parts[j] * 4;
                    if (rectIndex > 0) {
                        partWidth = InputState.unsigned(rects[rectIndex + 2]);
                        partHeight = InputState.unsigned(rects[rectIndex + 3]);
                    }
                }
                short partX = offsetX[j];
                short partY = offsetY[j];
                // Slot 0 seeds the bounds; if slot 0 is empty, the bounds start from 0.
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
        // 规格化宽高
        spr.getFrameWidths()[frame] = (short) (outVals[0] = Math.abs(maxX) + Math.abs(minX));
        spr.getFrameHeights()[frame] = (short) (outVals[1] = Math.abs(maxY) + Math.abs(minY));
    }

    public static Image load(int id) {
        return loadSprite(id, true);
    }

    public static Image loadSprite(int id, boolean brighten) {
        if (id <= 0) {
            return null;
        }
        if (spriteSlots[id] != null) {
            return spriteSlots[id];
        }
        try {
            // Three id ranges: 2048 and up in big_image.bin, 384 to 2047 in pak/imgN.bin, the rest
            // in imageN.bin.jpg.
            if (id >= 2048) {
                // id >= 0x800：大图包 big_image.bin
                int localId = id - 2048;
                if (bigImageBytes == null) {
                    bigImageBytes = readAssetBytes("big_image.bin");
                }
                int bigCount = bigImageBytes[0] & 0xFF;
                // Only the index table is cached (see readAssetBytes); the offsets in it are
                // relative to the end of the table.
                int tblStart = InputState.readInt(0, bigImageBytes) * 4 + 4;
                int entryOffset = InputState.readInt(4 + localId * 4, bigImageBytes);
                // Entry length is the next offset minus this one, so the table holds one more
                // offset than entries.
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
                // id >= 0x180：pak/imgN.bin 分块，每块 128 张
                int localId = id - 384;
                // 128 images per archive: id 600 gives localId 216, archive 2, subId 88.
                int archiveNo = (localId >> 7) + 1;
                String resName = Settings.assetRoot + "/pak/img" + archiveNo + ".bin";
                if (imageBlockTables[archiveNo] == null) {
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
                    // 落在这些闭区间内的图像打上标志位 1
                    int[] flaggedRanges = new int[] {138, 139, 169, 169, 176, 176, 179, 179, 181, 183, 185, 185,
                            188, 188, 190, 191, 198, 200, 257, 265, 269, 306, 385, 392, 0, 0};
                    int rangeId = localId + 128;
                    int rangeIndex = 0;
                    while (true) {
                        if (flaggedRanges[rangeIndex] == 0) {
                            break;
                        }
                        if (rangeId >= flaggedRanges[rangeIndex] && rangeId <= flaggedRanges[rangeIndex + 1]) {
                            // Flag bit 1 makes the CHR draw routines set paint flag 0x20 for this
                            // sprite.
                            image.setDrawFlags(1);
                            break;
                        }
                        rangeIndex += 2;
                    }
                    return spriteSlots[id];
                }
            }
            // 其余：imageN.bin.jpg 分块，找不到时回落 image/<id>.png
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
                byte[] data = InputState.loadFile("image/" + id + ".png");
                // Only this PNG path uses brighten.
                spriteSlots[id] = new Image(data, 0, data.length, brighten);
            }
            return spriteSlots[id];
        } catch (Exception e) {
            // On any exception, including an archive number past its table, null is returned and
            // the next call tries again.
            spriteSlots[id] = null;
            return null;
        }
    }

    /** 从 <localIdx>.til 取图块，缓存在 spriteSlots 偏移 3000 之后。 */
    public static Image loadTilSprite(int globalId, int localIdx) {
        if (globalId <= 0) {
            return null;
        }
        // Tile images share spriteSlots from index 3000, so globalId must stay below 1096.
        if (spriteSlots[globalId + 0xBB8] != null) {
            return spriteSlots[globalId + 0xBB8];
        }
        // The .til file is read once; later calls reuse it whatever localIdx they pass.
        if (tilBytes == null) {
            tilBytes = InputState.loadFile(localIdx + ".til");
        }
        try {
            int indexPos = globalId * 4;
            int dataPos = InputState.readInt(indexPos, tilBytes);
            // An index of -1 marks a tile with no image.
            if (dataPos == -1) {
                spriteSlots[globalId + 0xBB8] = null;
                return null;
            }
            // Data offsets count from 0x400, past the 256 index ints; globalId 5 reads its index
            // at 20, and offset 100 puts the length at 1124 and the data at 1128.
            dataPos += 0x400;
            int dataLength = InputState.readInt(dataPos, tilBytes);
            spriteSlots[globalId + 0xBB8] = new Image(tilBytes, dataPos + 4, dataLength, false);
            return spriteSlots[globalId + 0xBB8];
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] readAssetBytes(String assetName) {
        byte[] returnVal = null;
        try {
            InputStream is = InputState.openStream(assetName);
            byte[] header = new byte[1];
            is.read(header, 0, 1);
            // Only the index table is read: a first byte of 10 gives 44 bytes, not the whole file.
            int len = ((header[0] & 0xFF) * 4) + 4;
            returnVal = new byte[len];
            is.reset();
            is.read(returnVal, 0, len);
            is.close();
        } catch (Exception e) {
        }
        // Null on any failure.
        return returnVal;
    }

    /** 用 2 号 CHR 绘制指定帧。 */
    public static void drawChr(int frame, int screenX, int screenY, int transform) {
        drawChrInternal(2, frame, screenX, screenY, transform, false);
    }

    /** 与 drawChr 相同，但 CHR 号由调用方给出，且装载图像时传 true。 */
    public static void drawChrTinted(int chrNo, int frame, int screenX, int screenY, int transform) {
        drawChrInternal(chrNo, frame, screenX, screenY, transform, true);
    }

    /**
     * 按帧逐部件绘制 CHR：编号 >= 0x80 的部件取独立精灵，其余取帧矩形表中的区域。
     * transform 为 1 时横向偏移取镜像。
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
                Image image = loadSprite(tile - 0x80 + 0x180, tinted);
                if (image != null) {
                    int dx = offsetX[idx];
                    short dy = offsetY[idx];
                    int w = image.getWidth();
                    // Mirroring flips the part around x = 0: dx 4 with width 10 becomes -14,
                    // covering -14..-4 instead of 4..14.
                    if (transform == 1) {
                        dx = -(dx + w);
                    }
                    if ((image.getDrawFlags() & 1) != 0) {
                        // Flag 0x20 is set for this one draw only; mode and flag are restored
                        // right after.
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
                    Image header = chrData.getHeader();
                    // A CHR may have a single image, a pack, or neither; each one present is
                    // drawn.
                    if (header != null) {
                        painter.drawRegion(header, srcX, srcY, w, h, screenX + dx, screenY + dy, transform);
                    }
                    byte[] packBytes = chrData.getBytes();
                    if (packBytes != null) {
                        short partNo = parts[idx];
                        Image[] frames = chrData.getFrames();
                        // Pack parts are sliced on first use and cached in frames by part number.
                        Image part = frames[partNo];
                        if (part == null) {
                            // 打包区：int 个数 + 偏移表 + 数据，按部件号切出并缓存
                            int base = chrData.getFrameCount();
                            int partCount = InputState.readInt(base, packBytes);
                            // The table holds partCount offsets starting at base + 4, and data
                            // follows it: count 3 at base 100 puts data at 116.
                            int dataStart = InputState.readInt(base, packBytes) * 4 + base + 4;
                            int tableStart = base + 4;
                            int partOffset = InputState.readInt(partNo * 4 + tableStart, packBytes);
                            int partLen = InputState.readInt((partNo + 1) * 4 + tableStart, packBytes) - partOffset;
                            int partStart = dataStart + partOffset;
                            // 最后一块一直读到数据末尾
                            if (partNo == partCount - 1) {
                                partLen = packBytes.length - partStart;
                            }
                            if (partLen > 0 && partNo < partCount) {
                                part = new Image(packBytes, partStart, partLen);
                            } else {
                                part = null;
                            }
                            frames[partNo] = part;
                        }
                        painter.drawRegion(part, 0, 0, w, h, screenX + dx, screenY + dy, transform);
                    }
                }
            }
        }
    }

    /**
     * 以帧内最小偏移为左上角、clipWidth × clipHeight 为范围裁剪后绘制 CHR 帧，
     * 只画横纵都落在范围内的部件。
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
        // The clip box runs from the smallest offset to that plus the clip size.
        int clipRight = minX + clipWidth;
        int clipBottom = minY + clipHeight;

        int savedFlags = 0;
        for (int idx = 0; idx < parts.length; idx++) {
            int tile = InputState.unsigned(parts[idx]);
            if (tile <= 0) {
                continue;
            }
            if (tile >= 0x80) {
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
                    if (dy >= minY && dy <= clipBottom) {
                        if (dy + h > clipBottom) {
                            h = Math.abs(dy - clipBottom);
                        }
                        inside++;
                    }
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
                    // Rectangle parts here draw only from the single image; pack data is not used.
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
