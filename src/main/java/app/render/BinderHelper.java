package app.render;

import android.os.Parcel;

import w2.pi;
import w2.vl1;

/** Parcel and call helpers. */
public final class BinderHelper {
    /** Reads a strong binder from {@code data} as an interface, then passes {@code reply} to {@code pi.b}. */
    public static u2.a_2 readAdBinder(Parcel data, Parcel reply) {
        u2.a_2 adBinder = u2.a_2.a_3.g0(data.readStrongBinder());
        pi.b(reply);
        return adBinder;
    }

    /** Calls {@code SpriteCache.drawChrTinted} with {@code y + dy} as the screen y. */
    public static void drawChrOffsetY(int y, int dy, SpriteCache sprites, int chrNo, int frame, int x, int transform) {
        // Only the screen y is offset; the rest are passed on in a different order than
        // received.
        SpriteCache.drawChrTinted(chrNo, frame, x, y + dy, transform);
    }

    /** Passes {@code text} and {@code prefix} followed by {@code value} to {@code vl1.e}. */
    public static void logWithPrefix(String value, String prefix, String text) {
        // A null prefix throws NullPointerException, while a null value is appended as the text
        // "null".
        vl1.e(text, prefix.concat(String.valueOf(value)));
    }

}
