/*
 * Maps Flic button presses to hazard reports: the Flic library calls the receiver with the kind of
 * press, which picks a three-letter type code, and thanks() sends that code with the current
 * position to the server and raises the main screen's thanks flag.
 */
package beltedex.com.iroadcloud;

import android.content.Context;

import io.flic.lib.FlicBroadcastReceiver;
import io.flic.lib.FlicButton;

import beltedex.com.iroadcloud.communication.TCP_ToServer;
import beltedex.com.iroadcloud.location.Detector;

public class BTFlicBroadcastReceiver extends FlicBroadcastReceiver {

    @Override
    protected void onRequestAppCredentials(Context context) {}

    @Override
    public void onButtonSingleOrDoubleClickOrHold(Context context, FlicButton button, boolean wasQueued, int timeDiff, boolean isSingleClick, boolean isDoubleClick, boolean isHold) {
        // The checks run hold, then double, then single, so the first true flag wins: hold sends
        // CAM, double POL, single GUN, and none sends nothing.
        if (isHold)
            thanks("CAM");
        else if (isDoubleClick)
            thanks("POL");
        else if (isSingleClick)
            thanks("GUN");
    }

    private void thanks(String type) {
        // A latitude of 0.0 or below sends nothing and leaves mShowThanks unchanged.
        if (Detector.getLatitude()>0.0d) {
            // Heading in whole degrees, e.g. "CAM32.08:34.78:271" plus ":1".
            String s = Detector.getLatitude() + ":" + Detector.getLongitude() + ":" + Detector.GetDirection();
            TCP_ToServer.checkForUpdate(type + s + ":1");
            MainActivity.mShowThanks = true;
        }
    }
}
