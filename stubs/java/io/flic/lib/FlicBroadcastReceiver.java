// Stand-in for the Flic button library (io.flic.lib): turns the Flic app's button broadcast
// (action ACTION_EVENT, the click kind and its timing as extras) into a click callback.
package io.flic.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class FlicBroadcastReceiver extends BroadcastReceiver {
    public static final String ACTION_EVENT = "io.flic.FLICLIB_EVENT";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (FlicManager.appId == null)
            onRequestAppCredentials(context);
        onButtonSingleOrDoubleClickOrHold(context, new FlicButton(intent.getStringExtra(FlicManager.EXTRA_BUTTON_ID)),
                intent.getBooleanExtra("wasQueued", false), intent.getIntExtra("timeDiff", 0),
                intent.getBooleanExtra("isSingleClick", false), intent.getBooleanExtra("isDoubleClick", false),
                intent.getBooleanExtra("isHold", false));
    }

    protected abstract void onRequestAppCredentials(Context context);

    public void onButtonSingleOrDoubleClickOrHold(Context context, FlicButton button, boolean wasQueued, int timeDiff,
                                                  boolean isSingleClick, boolean isDoubleClick, boolean isHold) {
    }
}
