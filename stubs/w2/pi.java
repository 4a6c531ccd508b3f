// Stand-in for an obfuscated helper of the ads SDK, used only by BinderHelper.
package w2;

import android.os.Parcel;

public final class pi {

    /** Throws the exception a binder reply carries, if any. */
    public static void b(Parcel reply) {
        reply.readException();
    }
}
