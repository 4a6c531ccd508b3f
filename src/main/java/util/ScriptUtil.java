package util;

/** Reads the actor script bank. */
public final class ScriptUtil {
    /** Returns the unsigned little-endian 16-bit word at index at of data. */
    public static int resolveOffset(int at, byte[] data) {
        return (data[at] & 0xFF) | (data[at + 1] & 0xFF) << 8;
    }
}
