/*
 * Sets up the application: crash reporting starts, the app context is kept in a static field for
 * code that has no Context, old log files are removed, and the Flic library gets its credentials.
 */
package beltedex.com.iroadcloud;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;
import io.flic.lib.FlicManager;

import beltedex.com.iroadcloud.utils.LogFileManager;

public class iRoadCloudApp extends Application {
    public static Context gContext = null;

    @Override
    public void onCreate()
    {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        gContext = this;
        LogFileManager.deleteOldLogFiles();
        FlicManager.setAppCredentials("YOUR_FLIC_APP_ID","YOUR_FLIC_APP_SECRET","iRoadCloud");
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        // MultiDex is installed here, before onCreate, so classes in secondary dex files can load.
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

}
