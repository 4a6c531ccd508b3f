/*
 * Loads one tile map from the map.bin asset and draws its visible tiles, either as plain images or
 * directly as OpenGL ES quads. loadMap skips to the map's record through an offset table, then
 * reads a header, two compressed layers (2-bit collision cells and tile indices) and fixed 12-byte
 * sprite records, scaling tile size and every sprite size and position by 150/100. setViewOrigin
 * divides by tileWidth, so it must run after a map has set the tile size; it fills the static
 * visibleCols and visibleRows that draw uses. scrollTo keeps the scroll position inside the bounds
 * set by setBounds, and draw then copies sprites near the scrolled view into visibleSprites.
 */
package app.render;

import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

import core.Canvas;
import core.Image;
import core.InputState;
import core.Texture;

public final class TileMap {

    /**
     * These static fields are shared by all TileMap instances and are set by attach and
     * setViewOrigin.
     */
    public static SpriteCache tileSource;
    public static Canvas renderer;
    /**
     * attach always sets this to true, so after attach draw takes the OpenGL branch.
     */
    public static boolean glEnabled;
    public static int visibleCols;
    public static int visibleRows;

    public int offsetX;
    public int offsetY;
    public int viewWidth;
    public int halfViewWidth;
    public int halfViewHeight;
    public int viewRight;
    public int viewBottom;
    public int scrollX;
    public int scrollY;
    public int tilesetId;
    /**
     * One unsigned byte per tile, row-major with mapCols entries per row; 0 means no tile.
     */
    public byte[] tileData;
    public int mapCols;
    public int mapRows;
    public int tileWidth;
    public int tileHeight;
    public int pixelWidth;
    public int pixelHeight;
    public int packedWidth;
    public int packedHeight;
    /**
     * Four 2-bit cells per byte, with the first cell of each group in the two highest bits.
     */
    public byte[] collisionBits;
    public int halfTileW;
    public int halfTileH;
    public byte[] zoneTypes;
    public byte[] zoneValues;
    public int boundsMinX;
    public int boundsMinY;
    public int boundsMaxX;
    public int boundsMaxY;
    /**
     * Previous bounds, copied by setBounds and put back by restoreBounds.
     */
    public int savedMinX;
    public int savedMinY;
    public int savedMaxX;
    public int savedMaxY;
    public boolean loaded;
    /** The number of the map last loaded. */
    public int level;

    public int spriteCount = 0;
    /**
     * loadMap reads the sprite count from one unsigned byte, at most 255, so 256 slots are enough.
     */
    public ActorState[] sprites = new ActorState[256];
    public int visibleCount = 0;
    public ActorState[] visibleSprites = new ActorState[256];
    /**
     * Starts at 2; draw adds 10 on even frames and wraps to 0 once it passes 20, giving 2, 12, 0,
     * 10, 20, 0, and so on.
     */
    public int altTileOffset = 2;            // offset added to animated tile indices

    /**
     * Stores the shared renderer and tile source and selects the GL drawing path, then empties
     * this map.
     */
    public final void attach(SpriteCache source) {
        renderer = AppContext.canvas;
        tileSource = source;
        glEnabled = true;
        this.reset();
    }

    /**
     * Drops all map arrays and sprite references and zeroes the view, then asks the VM to collect;
     * bounds, level and the static visible counts are left as they were.
     */
    public final void reset() {
        this.loaded = false;
        this.mapCols = 0;
        this.mapRows = 0;
        this.tileWidth = 0;
        this.tileHeight = 0;
        this.tileData = null;
        this.collisionBits = null;
        this.zoneTypes = null;
        this.zoneValues = null;
        this.spriteCount = 0;
        int index = 0;
        while(index < this.sprites.length) {
            this.sprites[index] = null;
            ++index;
        }
        this.offsetX = 0;
        this.offsetY = 0;
        this.viewWidth = 0;
        this.halfViewWidth = 0;
        this.halfViewHeight = 0;
        this.scrollX = 0;
        this.scrollY = 0;
        System.gc();
    }

    // collision is stored as 2-bit cells of 24 pixels, four cells per byte
    public final int collisionAt(int x, int y) {
        // Points outside the map's pixel area return 255, which no 2-bit cell can hold, so callers
        // can tell the two apart.
        if(x >= 0 && x < this.pixelWidth && y >= 0 && y < this.pixelHeight) {
            int cellX = x / 24;
            int cellY = y / 24;
            // A cell row holds mapCols*2 cells, that is mapCols/2 bytes. With mapCols 10, x 60 and
            // y 30 give cell (2,1), byte 10>>1 + 2>>2 = 5 and shift 8-((2+1)<<1) = 2, so bits 3..2
            // of byte 5 are returned.
            return this.collisionBits[(cellY * this.mapCols >> 1) + (cellX >> 2)] >> 8 - ((cellX & 3) + 1 << 1) & 3;
        } else {
            return 255;
        }
    }

    public final void loadMap(int mapIndex) {
        // Index 0 is ignored and keeps the current map in place.
        if(mapIndex == 0) return;
        this.level = mapIndex;
        byte[] header = new byte[8];
        byte[] sizes = new byte[4];
        byte[] countBytes = new byte[4];
        // Resetting first means that any read failure below leaves loaded false with the arrays
        // cleared.
        this.reset();
        try {
            InputStream stream = AppContext.context.getAssets().open("map.bin");
            InputState.readFully(stream, countBytes);
            int spriteIndex = 0;
            // The asset starts with a 4-byte count and that many 4-byte offsets; the entry at
            // mapIndex is how many bytes to skip past the table to reach the map's record.
            byte[] offsets = new byte[InputState.readInt(0, countBytes) * 4];
            InputState.readFully(stream, offsets);
            long remaining = InputState.readInt(mapIndex * 4, offsets);
            try {
                // skip may move fewer bytes than asked, so it repeats until the whole offset is
                // consumed.
                do {
                    long skipped = stream.skip(remaining);
                    if(skipped >= remaining) break;
                    remaining -= skipped;
                } while(remaining > 0L);
            } catch(Exception ignored) {
            }
            InputState.readFully(stream, header);
            this.tilesetId = header[1];
            byte cols = header[3];
            this.mapCols = cols;
            byte rows = header[4];
            this.mapRows = rows;
            // The stored tile size is scaled by 1.5 with integer division, e.g. 32 gives 48.
            int scaledSize = header[5] * 150;
            int tileW = scaledSize / 100;
            this.tileWidth = tileW;
            int tileH = this.tileHeight = scaledSize / 100;
            // Adding 256 and masking reads the signed byte as 0..255.
            int spriteTotal = header[6] + 256 & 255;
            this.pixelWidth = cols * tileW;
            this.pixelHeight = tileH * rows;
            this.packedWidth = cols * 2;
            this.packedHeight = rows * 2;
            this.halfTileW = tileW / 2;
            this.halfTileH = tileW / 2;
            InputState.readFully(stream, sizes);
            // Each pair is a little-endian unsigned 16-bit value: first the unpacked length, then
            // the packed length of the data that follows, e.g. bytes 0x10 and 0x02 give 0x0210 =
            // 528.
            int collisionSize = ((sizes[1] + 256 & 255) << 8) + (sizes[0] + 256 & 255);
            int collisionPackedSize = ((sizes[3] + 256 & 255) << 8) + (sizes[2] + 256 & 255);
            byte[] collisionPacked = new byte[collisionPackedSize];
            InputState.readFully(stream, collisionPacked);
            this.collisionBits = new byte[collisionSize];
            InputState.decompress(collisionPacked, collisionPackedSize, this.collisionBits);
            // Both zone arrays have one slot per packed column and are left zero-filled here.
            this.zoneTypes = new byte[this.packedWidth];
            this.zoneValues = new byte[this.packedWidth];
            InputState.readFully(stream, sizes);
            int tileSize = ((sizes[1] + 256 & 255) << 8) + (sizes[0] + 256 & 255);
            int tilePackedSize = ((sizes[3] + 256 & 255) << 8) + (sizes[2] + 256 & 255);
            byte[] tilePacked = new byte[tilePackedSize];
            InputState.readFully(stream, tilePacked);
            this.tileData = new byte[tileSize];
            InputState.decompress(tilePacked, tilePackedSize, this.tileData);
            this.spriteCount = 0;
            if(spriteTotal > 0) {
                // Each 12-byte record holds the image at byte 0, flags at byte 2, then width,
                // height, x and y as shorts at offsets 4, 6, 8 and 10.
                byte[] records = new byte[spriteTotal * 12];
                InputState.readFully(stream, records);
                int offset = 0;

                for(; spriteIndex < spriteTotal; spriteIndex++) {
                    ActorState sprite = new ActorState();
                    this.sprites[this.spriteCount] = sprite;
                    // Record byte values 0..255 map to image ids 768..1023.
                    sprite.imageId = (short)((records[offset] + 256 & 255) + 768);
                    int flags = records[offset + 2] + 256 & 255;
                    sprite.mode = (short)flags;
                    // When the 4 bit is set the mode becomes 1 instead of the raw flag value.
                    if((flags & 4) != 0) {
                        sprite.mode = 1;
                    }

                    // Sprites get the same 150/100 scaling as tiles, e.g. a stored x of 100
                    // becomes 150.
                    sprite.width = (short)(InputState.readShort(offset + 4, records) * 150 / 100);
                    sprite.height = (short)(InputState.readShort(offset + 6, records) * 150 / 100);
                    sprite.x = InputState.readShort(offset + 8, records) * 150 / 100;
                    sprite.y = InputState.readShort(offset + 10, records) * 150 / 100;
                    ++this.spriteCount;
                    offset += 12;
                }
            }

            stream.close();
            // setTileSize recomputes the derived sizes and resets the scroll bounds to the whole
            // map; loaded is set only after every read has succeeded.
            this.setTileSize(this.tileWidth);
            this.loaded = true;
        } catch(Exception ignored) {}

    }

    /**
     * Undoes only the most recent setBounds, since each setBounds call overwrites saved*.
     */
    public final void restoreBounds() {
        boundsMinX = savedMinX;
        boundsMinY = savedMinY;
        boundsMaxX = savedMaxX;
        boundsMaxY = savedMaxY;
    }

    // centres the view on the given point, kept inside the bounds
    public final void scrollTo(int x, int y) {
        // Near the right bound the expression reduces to boundsMaxX - 2*halfViewWidth, e.g.
        // boundsMaxX 1000 and halfViewWidth 240 give 520, so the view ends exactly at 1000.
        if(x + this.halfViewWidth >= this.boundsMaxX) {
            this.scrollX = x - (x + this.halfViewWidth - this.boundsMaxX) - this.halfViewWidth;
        } else {
            this.scrollX = x - this.halfViewWidth;
        }

        // The minimum is applied last, so a map narrower than the view is pinned to boundsMinX.
        if(this.scrollX < this.boundsMinX) {
            this.scrollX = this.boundsMinX;
        }

        if(y + this.halfViewHeight >= this.boundsMaxY) {
            this.scrollY = y - (y + this.halfViewHeight - this.boundsMaxY) - this.halfViewHeight;
        } else {
            this.scrollY = y - this.halfViewHeight;
        }

        if(this.scrollY < this.boundsMinY) {
            this.scrollY = this.boundsMinY;
        }

    }

    /**
     * Cell coordinates are checked against the packed grid of two cells per tile, and the value is
     * masked to 2 bits. Only that cell's field changes, using the same index and shift as
     * collisionAt.
     */
    public final void setCollision(int cellX, int cellY, byte value) {
        if(cellX >= 0 && cellX < this.packedWidth && cellY >= 0 && cellY < this.packedHeight) {
            int index = (cellY * this.mapCols >> 1) + (cellX >> 2);
            byte old = this.collisionBits[index];
            int shift = 8 - ((cellX & 3) + 1 << 1);
            this.collisionBits[index] = (byte)((byte)(value & 3) << shift | old & ~(3 << shift));
        }

    }

    // sets the tile size and all dimensions derived from it, then resets the bounds
    public final void setTileSize(int size) {
        // Width and height are forced equal here.
        this.tileHeight = this.tileWidth = size;
        this.pixelWidth = this.mapCols * size;
        this.pixelHeight = this.mapRows * size;
        this.packedWidth = this.mapCols * 2;
        this.packedHeight = this.mapRows * 2;
        this.halfTileH = this.halfTileW = size / 2;
        this.pixelWidth = this.mapCols * this.tileWidth;
        this.pixelHeight = this.mapRows * this.tileHeight;
        // Because setBounds copies the old bounds into saved*, restoreBounds after a load returns
        // to the bounds in use before it.
        this.setBounds(0, this.pixelWidth, this.pixelHeight);
    }

    // sets the scroll bounds, keeping the previous ones in saved*
    public final void setBounds(int minX, int maxX, int maxY) {
        // minY is always 0 and the other bounds are clamped to the map, e.g. setBounds(-10, 5000,
        // 5000) on a 960x720 map gives 0..960 by 0..720.
        this.savedMinX = this.boundsMinX;
        this.savedMinY = this.boundsMinY;
        this.savedMaxX = this.boundsMaxX;
        this.savedMaxY = this.boundsMaxY;
        this.boundsMinX = minX;
        this.boundsMaxX = maxX;
        this.boundsMinY = 0;
        this.boundsMaxY = maxY;
        if( minX <= 0) {
            this.boundsMinX = 0;
        }
        if( maxX >= this.pixelWidth) {
            this.boundsMaxX = this.pixelWidth;
        }
        this.boundsMinY = 0;
        if( maxY >= this.pixelHeight) {
            this.boundsMaxY = this.pixelHeight;
        }
    }

    public final void setViewOrigin(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
        // The view is fixed at 480x320 whatever x and y are; only the origin moves.
        this.viewWidth = 480;
        this.halfViewWidth = this.viewWidth / 2;
        this.halfViewHeight = 320 / 2;
        this.viewRight = x + this.viewWidth;
        this.viewBottom = y + 320;
        // One extra column and row cover a partly visible tile, plus one more when the size does
        // not divide evenly. With 48-pixel tiles this gives 480/48+1 = 11 columns and 320/48+1+1 =
        // 8 rows.
        visibleCols = this.viewWidth / this.tileWidth + 1;
        if(this.viewWidth % this.tileWidth != 0) {
            ++visibleCols;
        }

        visibleRows = 320 / this.tileHeight + 1;
        if(320 % this.tileHeight != 0) {
            ++visibleRows;
        }

    }

    public final void draw(int x, int y, boolean animate) {
        if(!this.loaded) return;
        int cols = this.mapCols;
        int rowLimit = this.mapRows;
        byte[] tiles = this.tileData;
        int originX = x + this.offsetX;
        int originY = y + this.offsetY;
        // Tiles are stepped at a fixed 48 pixels rather than tileWidth, e.g. scrollX 100 gives
        // first column 2 and a 4-pixel shift left.
        int firstCol = this.scrollX / 48;
        int row = this.scrollY / 48;
        int lastCol = firstCol + visibleCols;
        // Columns and rows are clamped to the map so the tile index never passes the row end.
        if(lastCol >= cols) {
            lastCol = cols;
        }

        int lastRow = row + visibleRows;
        if(lastRow < rowLimit) {
            rowLimit = lastRow;
        }

        int startX = originX - this.scrollX % 48;
        int screenY = originY - this.scrollY % 48;
        int rowOffset = row * cols;
        if(!glEnabled) {
            for(; row < rowLimit && screenY < this.viewBottom; screenY += 48) {
                int screenX = startX;

                for(int col = firstCol; col < lastCol && screenX < this.viewRight; col++, screenX += 48) {
                    // Tile bytes are read as unsigned, and 0 is skipped as empty.
                    int tile = tiles[rowOffset + col] + 256 & 255;
                    if(tile > 0) {
                        Image image = SpriteCache.loadTilSprite(tile, this.tilesetId);
                        if(image != null) {
                            // tiles 1..10 are animated by the current frame offset
                            if(animate && tile <= 10) {
                                image = SpriteCache.loadTilSprite(tile + this.altTileOffset, this.tilesetId);
                            }
                            renderer.drawImage(image, screenX, screenY);
                        }
                    }
                }

                ++row;
                rowOffset += cols;
            }
        } else {
            GL10 gl = renderer.gl;
            // The blend and colour are set once for the whole pass, and the texture coordinates
            // once from the reference tile, before the loop.
            gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
            gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
            // quad size and texture coordinates are taken from tile 31 of tileset 1
            Image reference = SpriteCache.loadTilSprite(31, 1);
            Texture referenceTexture = reference.texture;
            int quadWidth = reference.getWidth();
            int quadHeight = reference.getHeight();
            float maxU = referenceTexture.maxU;
            float maxV = referenceTexture.maxV;
            renderer.setTexCoords(0.0F, 0.0F, maxU, 0.0F, 0.0F, maxV, maxU, maxV);
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, renderer.texCoordBuffer);
            gl.glEnable(GL10.GL_TEXTURE_2D);

            for(; row < rowLimit && screenY < this.viewBottom; screenY += 48) {
                int screenX = startX;

                for(int col = firstCol; col < lastCol && screenX < this.viewRight; col++, screenX += 48) {
                    int tile = tiles[rowOffset + col] + 256 & 255;
                    if(tile > 0) {
                        Image image = SpriteCache.loadTilSprite(tile, this.tilesetId);
                        if(image != null) {
                            // tiles 1..10 are animated by the current frame offset
                            if(animate && tile <= 10) {
                                image = SpriteCache.loadTilSprite(tile + this.altTileOffset, this.tilesetId);
                            }

                            Texture texture = image.texture;
                            // Each tile binds its own texture but reuses the reference quad size
                            // and texture coordinates.
                            texture.gl = gl;
                            texture.bind();
                            gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.textureId);
                            float left = screenX;
                            float top = screenY;
                            float right = screenX + quadWidth;
                            float bottom = screenY + quadHeight;
                            // Corners go top-left, top-right, bottom-left, bottom-right, the order
                            // a four-vertex triangle strip needs for a rectangle.
                            renderer.setVertices(left, top, right, top, left, bottom, right, bottom);
                            gl.glVertexPointer(2, GL10.GL_FLOAT, 0, renderer.vertexBuffer);
                            renderer.gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
                        }
                    }
                }

                ++row;
                rowOffset += cols;
            }
        }

        // add an offset to the tile index on alternating frames
        if(animate && AppContext.frameCounter % 2 == 0) {
            altTileOffset += 10;
            if(altTileOffset > 20) altTileOffset = 0;
        }

        // Sprites are kept when x lies strictly within 128 pixels outside either side of the view,
        // and y is not checked, e.g. scrollX 500 keeps x from 373 to 1107.
        int minX = this.scrollX - 128;
        int maxX = this.scrollX + this.viewWidth + 128;

        this.visibleCount = 0;
        // remaining counts down, so spriteCount - remaining walks the indices from 0 up to
        // spriteCount-1 in order.
        for(int remaining = this.spriteCount; remaining > 0; --remaining) {
            ActorState sprite = this.sprites[this.spriteCount - remaining];
            int spriteX = sprite.x;
            if(spriteX > minX && spriteX < maxX) {
                this.visibleSprites[this.visibleCount] = sprite;
                ++this.visibleCount;
            }
        }

    }

}
