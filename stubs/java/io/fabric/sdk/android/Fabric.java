// Stand-in for Fabric (io.fabric.sdk.android), a crash-reporting service that can't be reached
// here: it does nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Kit... kits) {
    }
}
