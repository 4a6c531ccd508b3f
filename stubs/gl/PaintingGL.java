/*
 * Paints the game's OpenGL ES 1.0 calls into the Bitmap screen through an Android Canvas: the
 * state calls only fill fields, and each glDrawArrays quad is mapped through projection, modelview
 * and viewport and then drawn as a closed path.
 */
package gl;

// STAND-IN, not an OpenGL implementation: under Robolectric no GL context exists, so this GL10
// paints what the game draws into the Bitmap `screen`. It keeps the RGBA textures given to
// glTexImage2D as Bitmaps and paints each quad (glDrawArrays, 4 vertices, strip or fan) with its
// texture, colour, blending, modelview/projection matrices, viewport and scissor. Everything
// else is an empty body.

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import javax.microedition.khronos.opengles.GL10;

public final class PaintingGL implements GL10 {

    public final Bitmap screen;
    private final Canvas canvas;
    private final Map<Integer, Bitmap> textures = new HashMap<>();
    private final Set<Integer> enabled = new HashSet<>();
    private final float[] color = {1, 1, 1, 1};
    private final Rect scissor = new Rect();
    private final Matrix viewport = new Matrix();
    /** modelview, projection and texture matrices, indexed by mode - GL_MODELVIEW. */
    private final Matrix[] matrices = {new Matrix(), new Matrix(), new Matrix()};
    /**
     * One stack is shared by all matrix modes, unlike GL, which keeps one stack per mode, so each
     * push must be popped while the same mode is set.
     */
    private final ArrayDeque<Matrix> stack = new ArrayDeque<>();
    private int mode, nextId = 1, bound, blendDst = GL_ZERO, clearColor = Color.BLACK;
    private int vertexSize, texCoordSize, colorSize;
    private Buffer vertices, texCoords, colors;

    public PaintingGL(int width, int height) {
        screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(screen);
        glViewport(0, 0, width, height);
    }

    /** Element i of a float array, or of an unsigned byte array read as 0..1. */
    private static float get(Buffer b, int i) {
        return b instanceof FloatBuffer ? ((FloatBuffer) b).get(b.position() + i)
                : (((ByteBuffer) b).get(b.position() + i) & 255) / 255f;
    }

    public void glDrawArrays(int drawMode, int first, int count) {
        // Other counts, GL_TRIANGLES, lines and points draw nothing here, where GL would draw
        // them.
        if (count != 4 || drawMode != GL_TRIANGLE_STRIP && drawMode != GL_TRIANGLE_FAN) return;
        float[] points = new float[8], uv = new float[8];
        for (int i = 0; i < 4; i++) {
            // corners in order around the quad: a strip's are 0, 1, 3, 2
            int v = first + (drawMode == GL_TRIANGLE_STRIP && i >= 2 ? 5 - i : i);
            points[2 * i] = get(vertices, v * vertexSize);
            points[2 * i + 1] = get(vertices, v * vertexSize + 1);
            if (texCoords != null) {
                uv[2 * i] = get(texCoords, v * texCoordSize);
                uv[2 * i + 1] = get(texCoords, v * texCoordSize + 1);
            }
        }
        Matrix m = new Matrix(matrices[1]);
        m.preConcat(matrices[0]);
        m.postConcat(viewport);
        m.mapPoints(points);
        Path path = new Path();
        path.moveTo(points[0], points[1]);
        for (int i = 2; i < 8; i += 2) path.lineTo(points[i], points[i + 1]);
        path.close();
        float[] c = color;
        if (enabled.contains(GL_COLOR_ARRAY)) {
            c = new float[4];
            // Only the first vertex's colour fills the whole quad, where GL with smooth shading
            // blends all four.
            for (int i = 0; i < 4; i++) c[i] = get(colors, first * colorSize + i);
        }
        Paint paint = new Paint();
        Bitmap texture = textures.get(bound);
        if (texture != null && enabled.contains(GL_TEXTURE_2D) && enabled.contains(GL_TEXTURE_COORD_ARRAY)) {
            for (int i = 0; i < 8; i += 2) {
                uv[i] *= texture.getWidth();
                uv[i + 1] *= texture.getHeight();
            }
            Matrix texToScreen = new Matrix();
            texToScreen.setPolyToPoly(uv, 0, points, 0, 3);
            BitmapShader shader = new BitmapShader(texture, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            shader.setLocalMatrix(texToScreen);
            paint.setShader(shader);
            paint.setColorFilter(new PorterDuffColorFilter(Color.rgb(c[0], c[1], c[2]), PorterDuff.Mode.MULTIPLY));
            paint.setAlpha(Math.round(c[3] * 255));
        } else {
            paint.setColor(Color.argb(c[3], c[0], c[1], c[2]));
        }
        // Both alpha blends paint as source-over of premultiplied pixels; GL_ONE as the
        // destination factor adds.
        paint.setXfermode(new PorterDuffXfermode(!enabled.contains(GL_BLEND) ? PorterDuff.Mode.SRC
                : blendDst == GL_ONE ? PorterDuff.Mode.ADD : PorterDuff.Mode.SRC_OVER));
        canvas.save();
        if (enabled.contains(GL_SCISSOR_TEST)) canvas.clipRect(scissor);
        canvas.drawPath(path, paint);
        canvas.restore();
    }

    public void glClear(int mask) {
        if ((mask & GL_COLOR_BUFFER_BIT) == 0) return;
        canvas.save();
        if (enabled.contains(GL_SCISSOR_TEST)) canvas.clipRect(scissor);
        canvas.drawColor(clearColor, PorterDuff.Mode.SRC);
        canvas.restore();
    }

    public void glClearColor(float red, float green, float blue, float alpha) {
        clearColor = Color.argb(alpha, red, green, blue);
    }

    public void glColor4f(float red, float green, float blue, float alpha) {
        color[0] = red;
        color[1] = green;
        color[2] = blue;
        color[3] = alpha;
    }

    public void glColor4x(int red, int green, int blue, int alpha) {
        glColor4f(red / 65536f, green / 65536f, blue / 65536f, alpha / 65536f);
    }

    public void glBlendFunc(int sfactor, int dfactor) {
        // The source factor is ignored here, where GL would apply it.
        blendDst = dfactor;
    }

    public void glEnable(int cap) {
        enabled.add(cap);
    }

    public void glDisable(int cap) {
        enabled.remove(cap);
    }

    public void glEnableClientState(int array) {
        enabled.add(array);
    }

    public void glDisableClientState(int array) {
        enabled.remove(array);
    }

    /**
     * Stride is ignored here, as in the two pointer calls below, so each array must be tightly
     * packed, where GL honours the stride.
     */
    public void glVertexPointer(int size, int type, int stride, Buffer pointer) {
        vertexSize = size;
        vertices = pointer;
    }

    public void glTexCoordPointer(int size, int type, int stride, Buffer pointer) {
        texCoordSize = size;
        texCoords = pointer;
    }

    public void glColorPointer(int size, int type, int stride, Buffer pointer) {
        colorSize = size;
        colors = pointer;
    }

    public void glGenTextures(int n, int[] textures, int offset) {
        for (int i = 0; i < n; i++) textures[offset + i] = nextId++;
    }

    public void glDeleteTextures(int n, int[] textures, int offset) {
        for (int i = 0; i < n; i++) {
            Bitmap texture = this.textures.remove(textures[offset + i]);
            if (texture != null) texture.recycle();
        }
    }

    public void glBindTexture(int target, int texture) {
        bound = texture;
    }

    /** Keeps level 0 of an RGBA, GL_UNSIGNED_BYTE texture (premultiplied, as uploaded). */
    public void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, Buffer pixels) {
        // Mipmap levels above 0 are dropped, and the format and type arguments are not checked:
        // the pixels are always copied as 4-byte ARGB_8888.
        if (level != 0) return;
        Bitmap texture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        texture.copyPixelsFromBuffer(pixels);
        textures.put(bound, texture);
    }

    public void glViewport(int x, int y, int width, int height) {
        // from -1..1 to pixels; GL's y axis points up, the Bitmap's down
        viewport.setScale(width / 2f, -height / 2f);
        viewport.postTranslate(x + width / 2f, screen.getHeight() - y - height / 2f);
    }

    public void glScissor(int x, int y, int width, int height) {
        scissor.set(x, screen.getHeight() - y - height, x + width, screen.getHeight() - y);
    }

    public void glMatrixMode(int mode) {
        // The GL_TEXTURE matrix, at index 2, is kept, but glDrawArrays never applies it, unlike
        // GL.
        this.mode = mode - GL_MODELVIEW;
    }

    public void glLoadIdentity() {
        matrices[mode].reset();
    }

    public void glPushMatrix() {
        stack.push(new Matrix(matrices[mode]));
    }

    public void glPopMatrix() {
        matrices[mode].set(stack.pop());
    }

    public void glTranslatef(float x, float y, float z) {
        // Only x and y are used, as in glScalef below; z is dropped because these matrices are 2D.
        matrices[mode].preTranslate(x, y);
    }

    public void glScalef(float x, float y, float z) {
        matrices[mode].preScale(x, y);
    }

    /** The rotation seen in the xy plane, so rotating about the y axis by 180 mirrors x. */
    public void glRotatef(float angle, float x, float y, float z) {
        float length = (float) Math.sqrt(x * x + y * y + z * z);
        x /= length;
        y /= length;
        z /= length;
        float c = (float) Math.cos(Math.toRadians(angle)), s = (float) Math.sin(Math.toRadians(angle));
        Matrix r = new Matrix();
        r.setValues(new float[] {c + x * x * (1 - c), x * y * (1 - c) - z * s, 0,
                x * y * (1 - c) + z * s, c + y * y * (1 - c), 0, 0, 0, 1});
        matrices[mode].preConcat(r);
    }

    public void glOrthof(float left, float right, float bottom, float top, float zNear, float zFar) {
        Matrix o = new Matrix();
        o.setValues(new float[] {2 / (right - left), 0, -(right + left) / (right - left),
                0, 2 / (top - bottom), -(top + bottom) / (top - bottom), 0, 0, 1});
        matrices[mode].preConcat(o);
    }

    public String glGetString(int name) {
        // GL_VENDOR, GL_RENDERER and GL_EXTENSIONS give an empty string here, where GL describes
        // the driver.
        return name == GL_VERSION ? "OpenGL ES-CM 1.0 (stand-in)" : "";
    }

    public int glGetError() {
        // Always reports no error here, whatever calls were made.
        return GL_NO_ERROR;
    }

    // Not needed by the game: empty.
    public void glDeleteTextures(int a0, IntBuffer a1) { }
    public void glGenTextures(int a0, IntBuffer a1) { }
    public void glActiveTexture(int a0) { }
    public void glAlphaFunc(int a0, float a1) { }
    public void glAlphaFuncx(int a0, int a1) { }
    /**
     * The fixed-point clear colour changes nothing here, unlike glClearColor above.
     */
    public void glClearColorx(int a0, int a1, int a2, int a3) { }
    public void glClearDepthf(float a0) { }
    public void glClearDepthx(int a0) { }
    public void glClearStencil(int a0) { }
    public void glClientActiveTexture(int a0) { }
    public void glColorMask(boolean a0, boolean a1, boolean a2, boolean a3) { }
    public void glCompressedTexImage2D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, Buffer a7) { }
    public void glCompressedTexSubImage2D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, Buffer a8) { }
    public void glCopyTexImage2D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7) { }
    public void glCopyTexSubImage2D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7) { }
    public void glCullFace(int a0) { }
    public void glDepthFunc(int a0) { }
    public void glDepthMask(boolean a0) { }
    public void glDepthRangef(float a0, float a1) { }
    public void glDepthRangex(int a0, int a1) { }
    public void glDrawElements(int a0, int a1, int a2, Buffer a3) { }
    public void glFinish() { }
    public void glFlush() { }
    public void glFogf(int a0, float a1) { }
    public void glFogfv(int a0, float[] a1, int a2) { }
    public void glFogfv(int a0, FloatBuffer a1) { }
    public void glFogx(int a0, int a1) { }
    public void glFogxv(int a0, int[] a1, int a2) { }
    public void glFogxv(int a0, IntBuffer a1) { }
    public void glFrontFace(int a0) { }
    public void glFrustumf(float a0, float a1, float a2, float a3, float a4, float a5) { }
    public void glFrustumx(int a0, int a1, int a2, int a3, int a4, int a5) { }
    public void glGetIntegerv(int a0, int[] a1, int a2) { }
    public void glGetIntegerv(int a0, IntBuffer a1) { }
    public void glHint(int a0, int a1) { }
    public void glLightModelf(int a0, float a1) { }
    public void glLightModelfv(int a0, float[] a1, int a2) { }
    public void glLightModelfv(int a0, FloatBuffer a1) { }
    public void glLightModelx(int a0, int a1) { }
    public void glLightModelxv(int a0, int[] a1, int a2) { }
    public void glLightModelxv(int a0, IntBuffer a1) { }
    public void glLightf(int a0, int a1, float a2) { }
    public void glLightfv(int a0, int a1, float[] a2, int a3) { }
    public void glLightfv(int a0, int a1, FloatBuffer a2) { }
    public void glLightx(int a0, int a1, int a2) { }
    public void glLightxv(int a0, int a1, int[] a2, int a3) { }
    public void glLightxv(int a0, int a1, IntBuffer a2) { }
    public void glLineWidth(float a0) { }
    public void glLineWidthx(int a0) { }
    public void glLoadMatrixf(float[] a0, int a1) { }
    public void glLoadMatrixf(FloatBuffer a0) { }
    public void glLoadMatrixx(int[] a0, int a1) { }
    public void glLoadMatrixx(IntBuffer a0) { }
    public void glLogicOp(int a0) { }
    public void glMaterialf(int a0, int a1, float a2) { }
    public void glMaterialfv(int a0, int a1, float[] a2, int a3) { }
    public void glMaterialfv(int a0, int a1, FloatBuffer a2) { }
    public void glMaterialx(int a0, int a1, int a2) { }
    public void glMaterialxv(int a0, int a1, int[] a2, int a3) { }
    public void glMaterialxv(int a0, int a1, IntBuffer a2) { }
    public void glMultMatrixf(float[] a0, int a1) { }
    public void glMultMatrixf(FloatBuffer a0) { }
    public void glMultMatrixx(int[] a0, int a1) { }
    public void glMultMatrixx(IntBuffer a0) { }
    public void glMultiTexCoord4f(int a0, float a1, float a2, float a3, float a4) { }
    public void glMultiTexCoord4x(int a0, int a1, int a2, int a3, int a4) { }
    public void glNormal3f(float a0, float a1, float a2) { }
    public void glNormal3x(int a0, int a1, int a2) { }
    public void glNormalPointer(int a0, int a1, Buffer a2) { }
    public void glOrthox(int a0, int a1, int a2, int a3, int a4, int a5) { }
    public void glPixelStorei(int a0, int a1) { }
    public void glPointSize(float a0) { }
    public void glPointSizex(int a0) { }
    public void glPolygonOffset(float a0, float a1) { }
    public void glPolygonOffsetx(int a0, int a1) { }
    /**
     * Leaves the buffer untouched, where GL fills it with framebuffer pixels.
     */
    public void glReadPixels(int a0, int a1, int a2, int a3, int a4, int a5, Buffer a6) { }
    public void glRotatex(int a0, int a1, int a2, int a3) { }
    public void glSampleCoverage(float a0, boolean a1) { }
    public void glSampleCoveragex(int a0, boolean a1) { }
    public void glScalex(int a0, int a1, int a2) { }
    public void glShadeModel(int a0) { }
    public void glStencilFunc(int a0, int a1, int a2) { }
    public void glStencilMask(int a0) { }
    public void glStencilOp(int a0, int a1, int a2) { }
    public void glTexEnvf(int a0, int a1, float a2) { }
    public void glTexEnvfv(int a0, int a1, float[] a2, int a3) { }
    public void glTexEnvfv(int a0, int a1, FloatBuffer a2) { }
    public void glTexEnvx(int a0, int a1, int a2) { }
    public void glTexEnvxv(int a0, int a1, int[] a2, int a3) { }
    public void glTexEnvxv(int a0, int a1, IntBuffer a2) { }
    public void glTexParameterf(int a0, int a1, float a2) { }
    public void glTexParameterx(int a0, int a1, int a2) { }
    public void glTexSubImage2D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, Buffer a8) { }
    public void glTranslatex(int a0, int a1, int a2) { }
}
