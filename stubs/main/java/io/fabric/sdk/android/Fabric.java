/*
 * Stand-in for the Fabric crash-reporting SDK (a remote service, not rebuilt): with() takes the
 * kits and sends nothing anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
