package core;

import android.content.Context;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Touch and key input, read per id: a touch inside a registered button holds the button's id,
 * a hardware key holds its key code. Also the little-endian byte readers and writers of the data
 * files, asset loading and the private record files.
 */
public final class InputState {

    /** Gives the assets and the private files; set by the activity. */
    public static Context context;
    /** Index in touches of the pointer that last steered the d-pad. */
    public static int activeTouch;
    /** Name of the private file that readRecord and writeRecord use. */
    private static String record;
    /** Sector of the d-pad directions up, down, left, right, from up clockwise in eighths. */
    private static final int[] PAD = {0, 4, 6, 2};

    /** One per pointer id. */
    public final Touch[] touches = new Touch[10];
    public final ButtonSpec[] buttons = new ButtonSpec[128];
    public int buttonCount;
    public int focusIndex;
    /** Up, down, left, right: 1 while the d-pad is pushed that way. */
    public final int[] dpad = new int[4];
    /** Per id since the last endFrame: 1 pressed, 2 released, 4 key held (8 marks a held button in endFrame). */
    private final int[] live = new int[512];
    /** Per id as of the last endFrame: 1 pressed, 2 released, bits 2 up count the frames held. */
    private final int[] frame = new int[512];

    /** A pointer: padDirection is its d-pad direction, 1 up, 2 up-right ... 8 up-left (0 off the pad). */
    public static final class Touch {
        public int padDirection;
    }

    public InputState() {
        for (int i = 0; i < touches.length; i++) {
            touches[i] = new Touch();
        }
    }

    /**
     * A pointer event from the activity: action 0 down, 1 up, 2 move (as MotionEvent), x and y in
     * the 480 x 320 logical screen. Entering a button presses its id; lifting inside releases it;
     * sliding out lets go without a release. Button id 0 is the d-pad.
     */
    public synchronized void touch(int pointer, int action, int x, int y) {
        int bit = 1 << pointer;
        int dir = 0;
        for (int i = 0; i < buttonCount; i++) {
            ButtonSpec b = buttons[i];
            int left = b.x;
            int top = b.y;
            if ((b.flags & 0x01100000) == 0x00100000) {
                left -= b.width / 2;
                top -= b.height / 2;
            }
            boolean in = action != 1 && b.flags < 0
                    && x >= left && x < left + b.width && y >= top && y < top + b.height;
            if (in != ((b.state & bit) != 0)) {
                b.state ^= bit;
                live[b.id] |= in ? 1 : action == 1 ? 2 : 0;
            }
            if (in && b.id == 0) {
                double angle = Math.atan2(x - left - b.width / 2, top + b.height / 2 - y);
                dir = ((int) Math.round(angle / (Math.PI / 4)) + 8) % 8 + 1;
            }
        }
        touches[pointer].padDirection = dir;
        if (dir > 0) {
            activeTouch = pointer;
        }
        if (pointer == activeTouch) {
            for (int k = 0; k < 4; k++) {
                dpad[k] = dir > 0 && ((dir - PAD[k] + 8) & 7) <= 2 ? 1 : 0;
            }
        }
    }

    /** A hardware key going down or up; the d-pad keys 19..22 also steer dpad. */
    public synchronized void key(int code, boolean down) {
        live[code] = down ? live[code] | 5 : live[code] & ~4 | 2;
        if (code >= 19 && code <= 22) {
            dpad[code - 19] = down ? 1 : 0;
        }
    }

    /** Makes this frame's presses and releases the ones the next frame reads. */
    public synchronized void endFrame() {
        for (int i = 0; i < buttonCount; i++) {
            if (buttons[i].state != 0) {
                live[buttons[i].id] |= 8;
            }
        }
        for (int i = 0; i < live.length; i++) {
            int bits = live[i];
            frame[i] = bits & 3 | ((bits & 12) != 0 ? (frame[i] & ~3) + 4 : 0);
            live[i] = bits & 4;
        }
    }

    /** Adds a copy of spec, up to 128 buttons. */
    public void addButton(ButtonSpec spec) {
        if (buttonCount < 128) {
            ButtonSpec b = buttons[buttonCount++] = new ButtonSpec();
            b.id = spec.id;
            b.flags = spec.flags;
            b.x = spec.x;
            b.y = spec.y;
            b.width = spec.width;
            b.height = spec.height;
            if ((spec.flags & 0x01000000) != 0) {
                b.x -= spec.width;
                b.y -= spec.height;
                b.width *= 2;
                b.height *= 2;
            }
        }
    }

    public void clearButtons() {
        buttonCount = 0;
    }

    /** Forgets every press, release, held key, held button and the d-pad; buttons stay. */
    public synchronized void resetInput() {
        for (int i = 0; i < buttonCount; i++) {
            buttons[i].state = 0;
        }
        for (Touch t : touches) {
            t.padDirection = 0;
        }
        Arrays.fill(live, 0);
        Arrays.fill(frame, 0);
        Arrays.fill(dpad, 0);
    }

    /** True while a touch is inside a button with this id or the key is down. */
    public boolean held(int id) {
        if ((live[id] & 4) != 0) {
            return true;
        }
        for (int i = 0; i < buttonCount; i++) {
            if (buttons[i].id == id && buttons[i].state != 0) {
                return true;
            }
        }
        return false;
    }

    /** True in the frame after a touch entered a button with this id or the key went down. */
    public boolean isPressed(int id) {
        return (frame[id] & 1) != 0;
    }

    /** True in the frame after a touch was lifted inside a button with this id or the key went up. */
    public boolean released(int id) {
        return (frame[id] & 2) != 0;
    }

    /** Pressed, then again every fourth frame once held for ten frames. */
    public boolean isRepeated(int id) {
        int f = frame[id];
        return (f & 1) != 0 || f >= 40 && (f & 12) == 0;
    }

    /** The little-endian signed 16-bit value at offset. */
    public static short readShort(int offset, byte[] data) {
        return (short) (data[offset] & 0xff | data[offset + 1] << 8);
    }

    /** The little-endian 32-bit value at offset. */
    public static int readInt(int offset, byte[] data) {
        return readShort(offset, data) & 0xffff | readShort(offset + 2, data) << 16;
    }

    public static int unsigned(short value) {
        return value & 0xffff;
    }

    public static short unsignedByte(byte value) {
        return (short) (value & 0xff);
    }

    /** All bits but these, to clear them with &=. */
    public static int mask(int bits) {
        return ~bits;
    }

    /** Stores value little-endian in 4 bytes at offset. */
    public static void writeInt(byte[] data, int value, int offset) {
        writeShort((short) value, data, offset);
        writeShort((short) (value >> 16), data, offset + 2);
    }

    /** Stores value little-endian in 2 bytes at offset. */
    public static void writeShort(short value, byte[] data, int offset) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >> 8);
    }

    /**
     * Unpacks the first length bytes of src into dst. The packed form is a run of (count, value)
     * byte pairs, each standing for count (1..255, unsigned) copies of value.
     */
    public static void decompress(byte[] src, int length, byte[] dst) {
        for (int i = 0, out = 0; i < length; i += 2) {
            int count = src[i] & 0xff;
            Arrays.fill(dst, out, out + count, src[i + 1]);
            out += count;
        }
    }

    /** Message text is stored as UTF-8. */
    public static String decodeString(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

    /** Opens an asset; a leading "/" names the same asset. */
    public static InputStream openStream(String name) throws IOException {
        return context.getAssets().open(name.startsWith("/") ? name.substring(1) : name);
    }

    /** The whole asset, or null if it can't be read. */
    public static byte[] loadFile(String name) {
        try (InputStream in = openStream(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /** Fills data from in, or as much of it as in holds. */
    public static void readFully(InputStream in, byte[] data) throws IOException {
        read(in, data, data.length);
    }

    private static void read(InputStream in, byte[] data, int length) throws IOException {
        for (int n = 0, r; n < length && (r = in.read(data, n, length - n)) > 0; n += r) {
        }
    }

    /** Picks the private file that readRecord and writeRecord use; true if it exists. */
    public static boolean openRecord(String name) {
        record = name;
        return context.getFileStreamPath(name).exists();
    }

    /** Reads up to length bytes of the record into data. */
    public static void readRecord(int length, byte[] data) throws IOException {
        try (InputStream in = context.openFileInput(record)) {
            read(in, data, length);
        }
    }

    /** Replaces the record with the first length bytes of data. */
    public static void writeRecord(int length, byte[] data) throws IOException {
        try (OutputStream out = context.openFileOutput(record, Context.MODE_PRIVATE)) {
            out.write(data, 0, length);
        }
    }
}
