/*
 * Keeps one process-wide binding to LocationServiceService and forwards start, stop, audio and
 * query calls to it through static methods. getInstance binds with BIND_AUTO_CREATE. The
 * connection callback stores the service, starts it as well if its onStartCommand has not run, and
 * only then sets mBound. Binding completes later, on the main thread, so start and stop each spawn
 * a thread that polls mBound once a second before calling the service. stop then unbinds and
 * clears the singleton. The query methods read whatever service is bound at that moment and return
 * fixed defaults when none is.
 */
package beltedex.com.iroadcloud.location;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.IBinder;

import beltedex.com.iroadcloud.iRoadCloudApp;
import beltedex.com.iroadcloud.utils.LogFileManager;
import beltedex.com.iroadcloud.utils.Utils;

public class LocationServiceManager {

    private final static String TAG = "LocationServiceManager";

    /**
     * Null until the first getInstance call, and set back to null on disconnect, after stop, and
     * when start finds location not approved, so the next call binds anew.
     */
    private static LocationServiceManager gLocationServiceManager = null;
    /**
     * Volatile because the main-thread connection callback writes these while the polling threads
     * read them.
     */
    private volatile LocationServiceService mService = null;
    private volatile boolean mBound = false;

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LogFileManager.addLineToLogFile(TAG + " ServiceConnection start");

            // We've bound to LocalService, cast the IBinder and get LocalService instance
            LocationServiceService.LocalBinder binder = (LocationServiceService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;

            // A service that is only bound is destroyed on its last unbind, and starting it as
            // well keeps it alive afterwards. Checking the flag skips the request once
            // onStartCommand has already run.
            if (!mService.didOnStartCommandCalled()) {
                LogFileManager.addLineToLogFile(TAG + " serviceIntent");
                Intent serviceIntent = new Intent(iRoadCloudApp.gContext, LocationServiceService.class);
                iRoadCloudApp.gContext.startService(serviceIntent);
            }

            LogFileManager.addLineToLogFile(TAG + " ServiceConnection end");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            LogFileManager.addLineToLogFile(TAG + " onServiceDisconnected");

            mBound = false;
            mService = null;
            // Dropping the singleton makes the next call bind again instead of reusing a manager
            // that has no service.
            gLocationServiceManager = null;
        }
    };

    /**
     * Binding is asynchronous: the returned manager has mService null and mBound false until
     * onServiceConnected runs, so callers must wait on mBound before touching the service.
     */
    private static LocationServiceManager getInstance() {
        if (gLocationServiceManager == null) {
            LogFileManager.addLineToLogFile(TAG + " create instance");
            gLocationServiceManager = new LocationServiceManager();
            Intent intent = new Intent(iRoadCloudApp.gContext, LocationServiceService.class);
            iRoadCloudApp.gContext.bindService(intent, gLocationServiceManager.mConnection, Context.BIND_AUTO_CREATE);
            LogFileManager.addLineToLogFile(TAG + " create instance done");
        }
        return gLocationServiceManager;
    }

    /**
     * originator identifies the caller to the service, which stores each value once; the value 2
     * makes the service push widget updates on every trap check.
     */
    public static void start(final int originator) {
        LogFileManager.addLineToLogFile(TAG + " start");
        final LocationServiceManager locationServiceManager = getInstance();

        Thread thread = new Thread() {

            public void run() {
                LogFileManager.addLineToLogFile(TAG + " wait for bound");
                // Interrupts are ignored, so the wait ends only when mBound becomes true.
                while (!locationServiceManager.mBound) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }
                LogFileManager.addLineToLogFile(TAG + " got bound");

                if (locationServiceManager.mService != null) {
                    if (Utils.didLocationApproved(iRoadCloudApp.gContext)) {
                        LogFileManager.addLineToLogFile(TAG + " start service");
                        locationServiceManager.mService.start(originator);
                        LogFileManager.addLineToLogFile(TAG + " start service done");
                    }
                    else {
                        // Without location approval the binding is released and the singleton
                        // cleared, so a later start binds and checks approval again.
                        iRoadCloudApp.gContext.unbindService(locationServiceManager.mConnection);
                        locationServiceManager.mBound = false;
                        gLocationServiceManager = null;
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Does not wait for the bind. If the service is not connected yet, mService is null, the
     * exception is swallowed and no recording starts.
     */
    public static void startaudioRecordCommand() {
        try
        {
            LocationServiceManager locationServiceManager = getInstance();
            locationServiceManager.mService.startaudioRecordCommand();
        }
        catch (Exception e) {}
    }

    /**
     * Uses getInstance too, so calling stop with no manager first binds (creating the service if
     * needed), then stops it and unbinds.
     */
    public static void stop() {
        LogFileManager.addLineToLogFile(TAG + " stop");
        final LocationServiceManager locationServiceManager = getInstance();

        Thread thread = new Thread() {

            public void run() {
                LogFileManager.addLineToLogFile(TAG + " wait for bound");
                while (!locationServiceManager.mBound) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }
                LogFileManager.addLineToLogFile(TAG + " got bound");

                locationServiceManager.mService.stop();

                try {
                    LogFileManager.addLineToLogFile(TAG + " unbindService");
                    iRoadCloudApp.gContext.unbindService(locationServiceManager.mConnection);
                    locationServiceManager.mBound = false;
                    gLocationServiceManager = null;
                }catch (Exception e) {
                    //ignore
                }
            }
        };
        thread.start();
    }

    /**
     * Each getter reads through the current singleton. When there is no manager or no service, the
     * exception is swallowed and the initial value of ret is returned, here 0.
     */
    public static long getLastLocationTimestamp() {
        long ret = 0;
        try {
            ret = gLocationServiceManager.mService.getLastLocationTimestamp();
        }catch (Exception e) {
            //ignore
        }
        return ret;
    }

    public static int getLastLocationDirection() {
        int ret = 0;
        try {
            ret = gLocationServiceManager.mService.getLastLocationDirection();
        }catch (Exception e) {
            //ignore
        }
        return ret;
    }

    public static int getLastLocationSpeed() {
        int ret = 0;
        try {
            ret = gLocationServiceManager.mService.getLastLocationSpeed();
        }catch (Exception e) {
            //ignore
        }
        return ret;
    }

    public static Location getLastLocationLocation() {
        Location ret = null;
        try {
            ret = gLocationServiceManager.mService.getLastLocationLocation();
        }catch (Exception e) {
            //ignore
        }
        return ret;
    }

    /**
     * Falls back to AlertGreen, the level the service treats as no trap.
     */
    public static int getLastAlert() {
        int ret = TrapsData.AlertGreen;
        try {
            ret = gLocationServiceManager.mService.getLastAlert();
        }catch (Exception e) {
            //ignore
        }
        return ret;
    }

    public static int getLastType() {
        int ret = 1;
        try {
            ret = gLocationServiceManager.mService.getLastType();
        }catch (Exception e) {
            //ignore
        }
        return ret;
    }

    public static int getDistanceFromTrap() {
        int ret = 0;
        try {
            ret = gLocationServiceManager.mService.getDistanceFromTrap();
        }catch (Exception e) {
            //ignore
        }
        return ret;
    }

    /**
     * The 100000 fallback applies only when no service is reachable; a bound service whose
     * location detection is absent returns 0 instead.
     */
    public static int getDistanceFromCamera(int x,int y) {
        int ret = 100000;
        try {
            ret = gLocationServiceManager.mService.getDistanceFromCamera(x, y);
        }catch (Exception e) {
            //ignore
        }
        return ret;
    }

    /**
     * True from the moment getInstance creates a manager, even before the bind completes.
     */
    public static boolean isRunning() {
        return gLocationServiceManager  != null;
    }

}
