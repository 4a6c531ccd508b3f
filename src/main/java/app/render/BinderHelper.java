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

    /** Calls {@code SpriteCache.drawChrTinted} with {@code a + dx} as the fourth argument. */
    public static void dispatch(int a, int dx, SpriteCache target, int mode, int h, int v, int c) {
        // Only the fourth argument is offset; the rest are passed on in a different order than
        // received.
        target.drawChrTinted(mode, h, v, a + dx, c);
    }

    /** Passes {@code text} and {@code prefix} followed by {@code value} to {@code vl1.e}. */
    public static void logWithPrefix(String value, String prefix, String text) {
        // A null prefix throws NullPointerException, while a null value is appended as the text
        // "null".
        vl1.e(text, prefix.concat(String.valueOf(value)));
    }

}
