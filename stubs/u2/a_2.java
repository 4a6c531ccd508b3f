// Stand-in for an obfuscated binder interface of the ads SDK, used only by BinderHelper.
package u2;

import android.os.IBinder;
import android.os.IInterface;

public interface a_2 extends IInterface {

    final class a_3 {

        /** Wraps the binder as an a_2 (null stays null). */
        public static a_2 g0(IBinder binder) {
            return binder == null ? null : () -> binder;
        }
    }
}
