// Stand-in for an obfuscated logging helper of the ads SDK, used only by BinderHelper.
package w2;

import android.util.Log;

public final class vl1 {

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
