/*
 * Builds an Image from PNG bytes, then draws its Texture by hand through PaintingGL to check that
 * only the image area appears and not the padding.
 */
package core;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import gl.PaintingGL;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import javax.microedition.khronos.opengles.GL10;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextureTest {

    /**
     * GL pointer calls take direct buffers in native byte order, and resetting the position to 0
     * makes drawing read from the first value.
     */
    private static FloatBuffer floats(float... values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    /** A 20 x 10 PNG, padded to a 32 x 16 texture, drawn the way TileMap draws a tile. */
    @Test
    public void quadShowsTheImageUpToMaxUV() {
        Bitmap bitmap = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Three filler bytes ahead of the PNG check that Image reads from the given offset and
        // length rather than from the start of the array.
        out.write(new byte[3], 0, 3);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        byte[] data = out.toByteArray();
        Image image = new Image(data, 3, data.length - 3, false);
        Texture texture = image.texture;
        // 20 / 32 and 10 / 16 both give 0.625, the share of the padded texture that the image
        // fills.
        assertEquals(20 / 32f, texture.maxU, 0);
        assertEquals(10 / 16f, texture.maxV, 0);

        PaintingGL gl = new PaintingGL(480, 320);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        // With the top at 0 and the bottom at 320, y grows downwards, matching the pixel rows the
        // asserts read.
        gl.glOrthof(0, 480, 320, 0, -1, 1);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glColor4f(1, 1, 1, 1);
        // The texture coordinates stop at maxU and maxV, so the quad samples the 20 x 10 image and
        // not the padding.
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, floats(0, 0, texture.maxU, 0, 0, texture.maxV, texture.maxU, texture.maxV));
        gl.glEnable(GL10.GL_TEXTURE_2D);
        texture.gl = gl;
        texture.bind();
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.textureId);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, floats(100, 50, 120, 50, 100, 60, 120, 60));
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

        // The quad spans 100..120 by 50..60, so 119 and 59 are the last filled pixels and 120 and
        // 60 stay empty.
        assertEquals(0xFF3366CC, gl.screen.getPixel(100, 50));
        assertEquals(0xFF3366CC, gl.screen.getPixel(119, 59));
        assertEquals(0, gl.screen.getPixel(120, 59));
        assertEquals(0, gl.screen.getPixel(119, 60));
    }
}
