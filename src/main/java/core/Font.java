package core;

import android.graphics.Bitmap;
import android.graphics.Paint;
import java.util.HashMap;

/**
 * Text measured with its own Paint and drawn through a Canvas: each string is rasterized once,
 * in white, into a texture, and drawn as a quad in the text colour.
 */
public final class Font {

    public int lineHeight;
    /** Offset callers add to text positions. */
    public int offsetX, offsetY;
    /** The copies drawString puts under the text in its second colour: 3 shadow, 6 outline. */
    public int style = 6;
    public int shadowColor;
    /** metrics[0] is the width found by measure. */
    public final int[] metrics = new int[1];

    private final Canvas canvas;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final HashMap<String, Texture> textures = new HashMap<>();

    /** A font of the given text size (pixels) drawing through canvas. */
    public Font(Canvas canvas, int size) {
        this.canvas = canvas;
        paint.setTextSize(size);
        paint.setColor(-1);
        Paint.FontMetrics m = paint.getFontMetrics();
        lineHeight = (int) Math.ceil(m.descent - m.ascent);
    }

    public int stringWidth(String s) {
        return (int) paint.measureText(s);
    }

    public int charWidth(char c) {
        return stringWidth(String.valueOf(c));
    }

    public void measure(String s) {
        metrics[0] = stringWidth(s);
    }

    /**
     * How many of the length characters of text from start fit in width pixels, or -1 when
     * all of them fit.
     */
    public int fitLength(int start, int length, int width, String text) {
        int n = paint.breakText(text, start, start + length, true, width, null);
        return n < length ? n : -1;
    }

    /** Rasterizes s into its texture, unless it has one already. */
    public void prepare(String s) {
        texture(s);
    }

    private Texture texture(String s) {
        Texture t = textures.get(s);
        if (t == null) {
            Bitmap b = Bitmap.createBitmap(Math.max(1, (int) Math.ceil(paint.measureText(s))), lineHeight,
                    Bitmap.Config.ARGB_8888);
            new android.graphics.Canvas(b).drawText(s, 0, -paint.ascent(), paint);
            textures.put(s, t = new Texture(b, true));
        }
        return t;
    }

    /** Draws s with its top left at (x, y) in the RGB color; the canvas modifiers don't apply. */
    public void drawText(float x, float y, int color, String s) {
        Texture t = texture(s);
        canvas.quad(t, 0, 0, t.bitmap.getWidth(), lineHeight, x, y, 0, 0xFF000000 | color, 0);
    }

    /** Draws c at (x, y); width, the caller's measured width, is not needed. */
    public void drawChar(char c, float x, float y, int color, int width) {
        drawText(x, y, color, String.valueOf(c));
    }

    /** Draws s in color over its style's copies in the second colour. */
    public void drawString(String s, int x, int y, int color, int shadow) {
        if (style == 3) {
            drawText(x, y + 1, shadow, s);
            drawText(x + 1, y + 1, shadow, s);
        } else if (style == 6) {
            drawText(x, y - 1, shadow, s);
            drawText(x - 1, y, shadow, s);
            drawText(x - 1, y + 1, shadow, s);
            drawText(x, y + 1, shadow, s);
            drawText(x + 1, y + 1, shadow, s);
        }
        drawText(x, y, color, s);
    }

    /** Frees every rasterized string. */
    public void release() {
        for (Texture t : textures.values()) {
            t.bitmap.recycle();
            if (t.textureId != 0) {
                t.gl.glDeleteTextures(1, new int[] {t.textureId}, 0);
            }
        }
        textures.clear();
    }
}
