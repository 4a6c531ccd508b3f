package core;

import android.graphics.BitmapFactory;
import java.io.DataInputStream;
import java.io.IOException;

/** An image decoded from PNG or JPEG bytes, drawn through its GL texture. */
public final class Image {

    public Texture texture;
    private int drawFlags;

    public Image(byte[] data, int offset, int length) {
        this(data, offset, length, true);
    }

    /**
     * smooth picks linear texture filtering; tiles and bar pieces, drawn edge to edge, pass false
     * for nearest.
     */
    public Image(byte[] data, int offset, int length, boolean smooth) {
        texture = new Texture(BitmapFactory.decodeByteArray(data, offset, length), smooth);
    }

    /** Decodes the length bytes at offset of the asset file name (an image archive). */
    public Image(int offset, int length, String name) throws IOException {
        this(readAsset(offset, length, name), 0, length);
    }

    private static byte[] readAsset(int offset, int length, String name) throws IOException {
        byte[] data = new byte[length];
        try (DataInputStream in = new DataInputStream(InputState.openStream(name))) {
            in.skipBytes(offset);
            in.readFully(data);
        }
        return data;
    }

    public int getWidth() {
        return texture.bitmap.getWidth();
    }

    public int getHeight() {
        return texture.bitmap.getHeight();
    }

    /** Frees the bitmap and the GL texture, if it was uploaded. */
    public void release() {
        texture.bitmap.recycle();
        if (texture.textureId != 0) {
            texture.gl.glDeleteTextures(1, new int[] {texture.textureId}, 0);
            texture.textureId = 0;
        }
    }

    /** Bit 1 marks sprites that the CHR draw routines draw additively (canvas flag 0x20). */
    public int getDrawFlags() {
        return drawFlags;
    }

    public void setDrawFlags(int drawFlags) {
        this.drawFlags = drawFlags;
    }
}
