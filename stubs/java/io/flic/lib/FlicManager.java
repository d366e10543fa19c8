// Stand-in for the Flic button library (io.flic.lib), which works through the Flic app and its
// Bluetooth button: it needs the Flic app installed, grabs a button through that app's grab screen
// and takes the button from the screen's result.
package io.flic.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class FlicManager {
    public static final String FLIC_APP_PACKAGE = "io.flic.app";
    public static final String ACTION_GRAB_BUTTON = "io.flic.app.GRAB_BUTTON";
    public static final String EXTRA_BUTTON_ID = "buttonId";
    public static final int GRAB_BUTTON_REQUEST_CODE = 1000;

    static String appId;
    private static String appSecret;
    private static String appName;

    public static void setAppCredentials(String appId, String appSecret, String appName) {
        FlicManager.appId = appId;
        FlicManager.appSecret = appSecret;
        FlicManager.appName = appName;
    }

    public static void getInstance(Context context, FlicManagerInitializedCallback callback) throws FlicAppNotInstalledException {
        try {
            context.getPackageManager().getPackageInfo(FLIC_APP_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new FlicAppNotInstalledException();
        }
        callback.onInitialized(new FlicManager());
    }

    public void initiateGrabButton(Activity activity) {
        Intent grab = new Intent(ACTION_GRAB_BUTTON).setPackage(FLIC_APP_PACKAGE)
                .putExtra("appId", appId).putExtra("appSecret", appSecret).putExtra("appName", appName);
        activity.startActivityForResult(grab, GRAB_BUTTON_REQUEST_CODE);
    }

    public FlicButton completeGrabButton(int requestCode, int resultCode, Intent data) {
        if (requestCode != GRAB_BUTTON_REQUEST_CODE || resultCode != Activity.RESULT_OK || data == null || data.getStringExtra(EXTRA_BUTTON_ID) == null)
            return null;
        return new FlicButton(data.getStringExtra(EXTRA_BUTTON_ID));
    }
}
