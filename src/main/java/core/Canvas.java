package core;

import android.graphics.Paint;
import android.graphics.Rect;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws images, image regions and filled rectangles with GL10 as quads in the logical screen
 * (width x height, 480 x 320), which setViewport maps onto the surface below the banner.
 * The modifiers in flags hold for every following draw until the caller clears flags:
 * 0x10 tint with tintColor (ARGB), 0x20 additive blending, 0x1000 scale by scaleX and scaleY,
 * 0x100000 rotate by rotation degrees; scale and rotation turn about (pivotX, pivotY) with
 * 0x4000, else about the centre of the drawn rectangle.
 */
public final class Canvas {

    /** The logical screen size that all drawing coordinates use. */
    public static int width = 480, height = 320;
    /** The view origin in the logical screen. */
    public static int viewX, viewY;
    /** Set by the renderer while it draws a frame. */
    public static boolean drawing;
    /** Whether effect shadows and styled (shadowed, outlined) text are drawn. */
    public static boolean effectsEnabled = true;
    /** The text Paint, made by the renderer when the surface is created. */
    public static Paint textPaint;

    public GL10 gl;
    public Paint bitmapPaint;
    public Rect textBounds;
    public ByteBuffer byteBuffer;
    /** Sizes of the vertex (4 x 2) and colour (4 x RGBA) buffers. */
    public float[] vertexData = new float[8], colorData = new float[16];
    public FloatBuffer vertexBuffer = floats(8), texCoordBuffer = floats(8), colorBuffer = floats(16);
    public FloatBuffer activeVertices, activeColors;
    /** Surface height in pixels, and the banner's strip at its top the screen is drawn below. */
    public int surfaceHeight, banner;
    private int surfaceWidth;
    public int flags, tintColor;
    public float scaleX = 1, scaleY = 1, pivotX, pivotY, rotation;
    /** GL state the renderer records at surface creation; nothing reads them back. */
    public int clearColor, clipIndex;
    public boolean clipped, blendEnabled, textureEnabled, alphaTest;

    private static FloatBuffer floats(int n) {
        return ByteBuffer.allocateDirect(n * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    public static int rgb(int r, int g, int b) {
        return r << 16 | g << 8 | b;
    }

    /** Maps the logical screen (w x h) onto the surface (surfaceWidth x surfaceHeight pixels). */
    public void setViewport(GL10 gl, int surfaceWidth, int surfaceHeight, int w, int h) {
        this.gl = gl;
        this.surfaceWidth = surfaceWidth;
        this.surfaceHeight = surfaceHeight;
        width = w;
        height = h;
        setBannerOffset(banner);
    }

    /** Leaves the top bannerHeight surface pixels to the banner and draws the screen below. */
    public void setBannerOffset(int bannerHeight) {
        banner = bannerHeight;
        gl.glViewport(0, 0, surfaceWidth, surfaceHeight - bannerHeight);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        gl.glOrthof(0, width, height, 0, -1, 1);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
    }

    /** Tints the following draws: each channel (0..255) multiplies the drawn colour. */
    public void setTint(int a, int r, int g, int b) {
        tintColor = a << 24 | rgb(r, g, b);
        flags |= 0x10;
    }

    public void setAlpha(int a) {
        setTint(a, 255, 255, 255);
    }

    /** Scales the following draws about the centre of each drawn rectangle. */
    public void scale(float sx, float sy) {
        scaleX = sx;
        scaleY = sy;
        flags = flags & ~0x4000 | 0x1000;
    }

    /** Scales the following draws about (px, py). */
    public void scale(float sx, float sy, float px, float py) {
        scale(sx, sy);
        pivotX = px;
        pivotY = py;
        flags |= 0x4000;
    }

    public void setVertices(float... xy) {
        vertexBuffer.put(xy).position(0);
    }

    public void setTexCoords(float... uv) {
        texCoordBuffer.put(uv).position(0);
    }

    public void drawImage(Image img, int x, int y) {
        drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), x, y, 0);
    }

    /** Draws img scaled by (sx, sy) about its centre; the modifiers are as before afterwards. */
    public void drawScaled(Image img, int x, int y, float sx, float sy) {
        int saved = flags;
        scale(sx, sy);
        drawImage(img, x, y);
        flags = saved;
    }

    public void drawRegion(Image img, int sx, int sy, int w, int h, int x, int y) {
        drawRegion(img, sx, sy, w, h, x, y, 0);
    }

    /** Draws the w x h region at (sx, sy) of img at (x, y); bit 0 of transform mirrors it. */
    public void drawRegion(Image img, int sx, int sy, int w, int h, int x, int y, int transform) {
        quad(img.texture, sx, sy, w, h, x, y, transform, -1, flags);
    }

    /** Draws frame i of img cut into w x h cells, numbered left to right, then row by row. */
    public void drawTile(Image img, int i, int w, int h, int x, int y, int transform) {
        int columns = img.getWidth() / w;
        drawRegion(img, i % columns * w, i / columns * h, w, h, x, y, transform);
    }

    public void drawTile(Image img, int i, int w, int h, int x, int y) {
        drawTile(img, i, w, h, x, y, 0);
    }

    /** Fills the w x h rectangle at (x, y) with the RGB color. */
    public void fillRect(int x, int y, int w, int h, int color) {
        quad(null, 0, 0, w, h, x, y, 0, 0xFF000000 | color, flags);
    }

    /** Fills the rectangle from (left, top) to (right, bottom), exclusive. */
    public void fillArea(int left, int top, int right, int bottom, int color) {
        fillRect(left, top, right - left, bottom - top, color);
    }

    /** A one pixel high line from (x1, y1) to (x2, y2): callers draw horizontal lines only. */
    public void drawLine(int x1, int y1, int x2, int y2, int color) {
        fillArea(x1, y1, x2, y2 + 1, color);
    }

    /**
     * Draws the w x h region at (sx, sy) of t, or with t null a filled rectangle, at (x, y) in
     * colour argb times the tint, with the modifiers in mode.
     */
    void quad(Texture t, int sx, int sy, int w, int h, float x, float y, int transform, int argb, int mode) {
        int tint = (mode & 0x10) != 0 ? tintColor : -1;
        gl.glColor4f(channel(argb, tint, 16), channel(argb, tint, 8), channel(argb, tint, 0),
                channel(argb, tint, 24));
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, (mode & 0x20) != 0 ? GL10.GL_ONE : GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glPushMatrix();
        if ((mode & 0x101000) != 0) {
            boolean pivot = (mode & 0x4000) != 0;
            float px = pivot ? pivotX : x + w / 2f, py = pivot ? pivotY : y + h / 2f;
            gl.glTranslatef(px, py, 0);
            if ((mode & 0x100000) != 0) {
                gl.glRotatef(rotation, 0, 0, 1);
            }
            if ((mode & 0x1000) != 0) {
                gl.glScalef(scaleX, scaleY, 1);
            }
            gl.glTranslatef(-px, -py, 0);
        }
        if (t == null) {
            gl.glDisable(GL10.GL_TEXTURE_2D);
        } else {
            // one texel in texture coordinates: the texture is padded past the bitmap
            float u = t.maxU / t.bitmap.getWidth(), v = t.maxV / t.bitmap.getHeight();
            float left = sx * u, right = (sx + w) * u, top = sy * v, bottom = (sy + h) * v;
            if ((transform & 1) != 0) {
                float s = left;
                left = right;
                right = s;
            }
            setTexCoords(left, top, right, top, left, bottom, right, bottom);
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
            t.gl = gl;
            t.bind();
        }
        setVertices(x, y, x + w, y, x, y + h, x + w, y + h);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        gl.glPopMatrix();
        if (t == null) {
            gl.glEnable(GL10.GL_TEXTURE_2D);
        }
    }

    /** The product of the channels at shift of two ARGB colours, as 0..1. */
    private static float channel(int a, int b, int shift) {
        return (a >>> shift & 255) * (b >>> shift & 255) / 65025f;
    }
}
