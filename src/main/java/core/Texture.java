package core;

import android.graphics.Bitmap;
import java.nio.ByteBuffer;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GL texture of an image. The pixels are uploaded on the first bind, padded to power-of-two
 * sizes; maxU and maxV are the texture coordinates of the image's right and bottom edges.
 */
public final class Texture {

    public GL10 gl;
    public int textureId;
    public float maxU, maxV;

    final Bitmap bitmap;
    private final boolean smooth;
    private final int paddedWidth, paddedHeight;

    /** smooth picks linear filtering, otherwise nearest. */
    Texture(Bitmap bitmap, boolean smooth) {
        this.bitmap = bitmap;
        this.smooth = smooth;
        paddedWidth = powerOfTwo(bitmap.getWidth());
        paddedHeight = powerOfTwo(bitmap.getHeight());
        // Known before the first bind: TileMap reads them from a tile not yet drawn.
        maxU = bitmap.getWidth() / (float) paddedWidth;
        maxV = bitmap.getHeight() / (float) paddedHeight;
    }

    private static int powerOfTwo(int n) {
        return n <= 1 ? 1 : Integer.highestOneBit(n - 1) << 1;
    }

    /** Binds the texture on gl, uploading the pixels first if this is the first bind. */
    public void bind() {
        if (textureId != 0) {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
            return;
        }
        int[] ids = new int[1];
        gl.glGenTextures(1, ids, 0);
        textureId = ids[0];
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        float filter = smooth ? GL10.GL_LINEAR : GL10.GL_NEAREST;
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, filter);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, filter);
        // The padded copy holds the premultiplied RGBA bytes, as the device's upload does.
        Bitmap padded = Bitmap.createBitmap(paddedWidth, paddedHeight, Bitmap.Config.ARGB_8888);
        new android.graphics.Canvas(padded).drawBitmap(bitmap, 0, 0, null);
        ByteBuffer pixels = ByteBuffer.allocateDirect(paddedWidth * paddedHeight * 4);
        padded.copyPixelsToBuffer(pixels);
        padded.recycle();
        pixels.position(0);
        gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, paddedWidth, paddedHeight, 0,
                GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixels);
    }
}
