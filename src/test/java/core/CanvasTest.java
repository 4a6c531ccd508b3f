/*
 * Draws through Canvas onto a PaintingGL surface and reads the pixels back. The viewport maps a
 * 480 x 320 logical screen onto a 960 x 640 surface, so each logical pixel covers a 2 x 2 block.
 * Each assert probes one surface pixel inside or just outside a shape's edge.
 */
package core;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import gl.PaintingGL;
import java.io.ByteArrayOutputStream;
import javax.microedition.khronos.opengles.GL10;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasTest {

    private final PaintingGL gl = new PaintingGL(960, 640);
    private final Canvas canvas = new Canvas();

    @Before
    public void surface() {
        canvas.setViewport(gl, 960, 640, 480, 320);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnable(GL10.GL_BLEND);
    }

    /**
     * Makes a solid-colour Image by encoding a bitmap as PNG and passing the whole byte range,
     * from offset 0, to Image.
     */
    private static Image image(int w, int h, int color) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return new Image(out.toByteArray(), 0, out.size(), false);
    }

    @Test
    public void logicalScreenIsScaledOntoTheSurfaceBelowTheBanner() {
        // A 20 x 10 rectangle at (10, 10) covers surface pixels 20..59 by 20..39, so (59, 39) is
        // filled and (60, 40) is not.
        canvas.fillRect(10, 10, 20, 10, 0xFF0000);
        assertEquals(0xFFFF0000, gl.screen.getPixel(20, 20));
        assertEquals(0xFFFF0000, gl.screen.getPixel(59, 39));
        assertEquals(0, gl.screen.getPixel(60, 40));
        canvas.drawImage(image(20, 10, 0xFF3366CC), 100, 50);
        assertEquals(0xFF3366CC, gl.screen.getPixel(200, 100));
        assertEquals(0, gl.screen.getPixel(240, 100));

        // The offset is in surface pixels: the full-screen fill leaves rows 0..63 empty and starts
        // at row 64, not at 128.
        canvas.setBannerOffset(64);
        canvas.fillRect(0, 0, 480, 320, 0x00FF00);
        assertEquals(0, gl.screen.getPixel(0, 63));
        assertEquals(0xFF00FF00, gl.screen.getPixel(0, 64));
    }

    @Test
    public void tintHoldsUntilClearedAndDrawScaledRestoresTheFlags() {
        canvas.setTint(255, 128, 128, 128);
        canvas.fillRect(0, 0, 10, 10, 0xFFFFFF);
        // The second fill covers surface x 40..59, so (45, 5) shows that the tint still applies to
        // a later draw.
        canvas.fillRect(20, 0, 10, 10, 0xFFFFFF);
        assertEquals(0xFF808080, gl.screen.getPixel(45, 5));
        // Clearing flags removes the tint, so the white image below reads back as pure white (-1).
        canvas.flags = 0;
        // 20 x 10 at (100, 50) doubled about its centre covers (90, 45) to (130, 65)
        Image img = image(20, 10, 0xFFFFFFFF);
        canvas.drawScaled(img, 100, 50, 2, 2);
        assertEquals(-1, gl.screen.getPixel(182, 92));
        // Unscaled, this image covers surface 600..639 by 100..119; if drawScaled's doubling had
        // carried over, (590, 92) would be covered too.
        canvas.drawImage(img, 300, 50);
        assertEquals(0, gl.screen.getPixel(590, 92));
        assertEquals(-1, gl.screen.getPixel(600, 100));
    }

    @Test
    public void fitLengthCountsTheCharactersThatFit() {
        Font font = new Font(canvas, 20);
        String text = "xxaaaaaaaa";
        int width = font.stringWidth("aaaaa") + 1;
        // The range from index 2 holds only a's, and the width fits five of them plus one pixel,
        // so the count is 5; a range that fits entirely returns -1.
        assertEquals(5, font.fitLength(2, 8, width, text));
        assertEquals(-1, font.fitLength(2, 4, width, text));
    }
}
