/*
 * Gives each test class that extends it the same start: one server process for the JVM, with HTTP
 * routed to it through the proxy properties, granted permissions, static app state set back, a
 * media provider, and a created location service whose binder answers bindService. After each test
 * the service is stopped. The helpers then act as user and device: they open the main screen, feed
 * GPS fixes, report traps through TCP_ToServer, and poll with waitFor, which runs the main looper,
 * until a result made on another thread shows up.
 */
package beltedex.com.iroadcloud;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import beltedex.com.iroadcloud.camera.Camera;
import beltedex.com.iroadcloud.camera.Cameras;
import beltedex.com.iroadcloud.communication.TCP_ToServer;
import beltedex.com.iroadcloud.location.Detector;
import beltedex.com.iroadcloud.location.LocationServiceManager;
import beltedex.com.iroadcloud.location.LocationServiceService;
import beltedex.com.iroadcloud.utils.SoundUtils;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the tests: the server stand-in (one per JVM, reached through the http
 * proxy setting), the permissions the user grants, Android's creation and binding of the location
 * service, and a fresh start of the app's process-wide state for every test.
 */
public abstract class AppHost {
    protected Application app;
    protected LocationServiceService service;

    @Before
    public void startHost() throws Exception {
        // Runs first, because the proxy properties it sets must be in place before anything below
        // or in the test makes an HTTP call.
        startServer();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.READ_PHONE_STATE);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // Static fields outlive a test within one JVM; setting these back makes each test begin
        // from the values a new process would start with.
        ReflectionHelpers.setStaticField(LocationServiceManager.class, "gLocationServiceManager", null);
        ReflectionHelpers.setStaticField(Detector.class, "vLocations", null);
        ReflectionHelpers.setStaticField(MainActivity.class, "mShowSplash", false);
        ReflectionHelpers.setStaticField(MainActivity.class, "mActive", false);
        MainActivity.mShowThanks = false;
        SoundUtils.soundUtils = null;
        // Cameras holds the trap list statically; it is emptied so trapAt finds only traps fetched
        // during this test.
        Cameras.clearAll();
        // Registered under the authority "media".
        Robolectric.buildContentProvider(MediaProvider.class).create("media");
        // Every media source reports a 1000 ms duration, so the app's clips can be prepared and
        // played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // The same service object is created here and its binder registered below, so when the app
        // binds to LocationServiceService it reaches this instance, and stopHost stops the one the
        // app used.
        service = Robolectric.buildService(LocationServiceService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationServiceService.class), service.onBind(null));
    }

    @After
    public void stopHost() {
        service.stop();
    }

    /** Opens the main screen as the launcher does and waits for the location service it starts. */
    protected MainActivity start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A non-null mLocationDetection is taken as the sign that the service has started; the
        // wait allows 5 s.
        waitFor("service started", 5000, () -> ReflectionHelpers.getStaticField(LocationServiceService.class, "mLocationDetection") != null);
        return activity;
    }

    protected static String text(android.app.Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString().trim();
    }

    /** The device's GPS gives a fix, two seconds after the last (the fused request's interval). */
    protected void fix(double lat, double lon, double kmh, float bearing) throws Exception {
        android.location.LocationManager gps = (android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // A fix can only be delivered once the app has registered a GPS-provider listener, so this
        // waits for one for up to 10 s.
        waitFor("GPS listened to", 10000, () -> !shadowOf(gps).getLocationUpdateListeners(android.location.LocationManager.GPS_PROVIDER).isEmpty());
        // Moves the main looper's clock on by 2 s before every fix, so successive fixes lie 2 s
        // apart in looper time.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        android.location.Location location = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Location speed is in m/s: 36 km/h gives 10 m/s.
        location.setSpeed((float) (kmh / 3.6));
        location.setBearing(bearing);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(gps).simulateLocation(location);
    }

    /** Reports a trap to the server stand-in as the driver's buttons do, and waits for it in the list. */
    protected static Camera report(String type, double lat, double lon, int heading) throws Exception {
        // Builds the same request the report screen sends: type, then lat:lon:heading:0, e.g.
        // "CAM32.08:34.78:90:0".
        TCP_ToServer.checkForUpdate(type + lat + ":" + lon + ":" + heading + ":0");
        Camera[] found = new Camera[1];
        // A one-element array, because the lambda cannot assign a local; it keeps the match from
        // the poll that succeeded.
        waitFor("trap in the list", 10000, () -> (found[0] = trapAt(lat, lon)) != null);
        return found[0];
    }

    protected static Camera trapAt(double lat, double lon) {
        // Walks the whole list with First and Next, comparing coordinates with ==, so a trap
        // matches only if its parsed lat and lon equal the passed doubles exactly.
        Cameras cameras = new Cameras();
        for (Camera camera = cameras.First(); camera != null; camera = cameras.Next())
            if (camera.lat == lat && camera.lon == lon)
                return camera;
        return null;
    }

    /** Runs the main looper in real time until the condition holds, failing after the timeout. */
    protected static void waitFor(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Runs everything posted to the main looper before each check, so callbacks from
            // worker threads are handled between polls.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            // Fails only once the deadline has passed; until then it sleeps 50 ms and idles and
            // checks again.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** The live threads started, since the earlier ones, from inside the app's method of this name. */
    protected static long threads(Set<Thread> earlier, String method) {
        // A thread made as new Thread() {...} inside a method is an anonymous class whose
        // enclosing method is that method; getAllStackTraces lists live threads only, so this
        // counts live threads from that method that were not in earlier.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> !earlier.contains(thread)
                && thread.getClass().getEnclosingMethod() != null && thread.getClass().getEnclosingMethod().getName().equals(method)).count();
    }

    /** The activities started since the last call, by class name, most recent first. */
    protected List<String> startedActivities() {
        List<String> names = new ArrayList<>();
        // getNextStartedActivity removes each intent it returns, so one call drains the queue and
        // the next call sees only newer starts; an intent without a component is named by its
        // action.
        for (Intent intent = shadowOf(app).getNextStartedActivity(); intent != null; intent = shadowOf(app).getNextStartedActivity())
            names.add(intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName());
        return names;
    }

    /** The activity started for a result with this action, skipping the others started before it. */
    protected Intent startedForResult(android.app.Activity activity, String action) {
        // Each intent taken before the match is consumed and lost to later calls; null when the
        // queue runs out.
        for (Intent intent = shadowOf(activity).getNextStartedActivity(); intent != null; intent = shadowOf(activity).getNextStartedActivity())
            if (action.equals(intent.getAction()))
                return intent;
        return null;
    }

    /** The device's media provider, as far as the camera intent needs it: it indexes no files. */
    public static class MediaProvider extends android.content.ContentProvider {
        /**
         * Answers every call with an empty Bundle and every query with null, so the camera intent
         * finds no indexed media.
         */
        @Override
        public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            return new android.os.Bundle();
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(android.net.Uri uri) {
            return null;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static synchronized void startServer() throws Exception {
        // The proxy port is set only after a server has started, so later calls in the same JVM
        // return at once.
        if (System.getProperty("http.proxyPort") != null)
            return;
        File log = new File("target/appserver.log");
        // Starts the JVM's own java launcher on stubs/AppServer.java, with output and errors
        // written to target/appserver.log.
        Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/AppServer.java", "0", "0").redirectErrorStream(true).redirectOutput(log).start();
        // Ends the server process when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        String ports = "";
        // Reads the log every 100 ms until it contains "http on", failing after 300 tries, about
        // 30 s.
        for (int i = 0; !ports.contains("http on"); i++) {
            assertTrue("server stand-in did not start", i < 300);
            Thread.sleep(100);
            ports = new String(java.nio.file.Files.readAllBytes(log.toPath()));
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        // Takes the digits between "http on " and the next comma, so a log holding "http on
        // 41234," gives port 41234.
        System.setProperty("http.proxyPort", ports.replaceAll("(?s).*http on (\\d+),.*", "$1"));
    }
}
