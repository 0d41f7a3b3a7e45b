/*
 * Tells whether the device runs API level 26 (Oreo) or later.
 */
package unnamed;

import android.os.Build;

public class SdkUtils {

    public static boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
