// Stand-in for the unserved Fabric crash-reporting host: it records that the kits were started;
// crashes stay with the platform's own handler.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    /**
     * Returns nothing, unlike Fabric's, which returns the instance.
     */
    public static void with(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.i("Fabric", "started " + kit.getClass().getName() + " for " + context.getPackageName());
        }
    }
}
