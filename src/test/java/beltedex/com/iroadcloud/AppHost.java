package beltedex.com.iroadcloud;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

import beltedex.com.iroadcloud.camera.Cameras;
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
        startServer();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.MODIFY_AUDIO_SETTINGS);
        ReflectionHelpers.setStaticField(LocationServiceManager.class, "gAutoShutdownReminderManager", null);
        ReflectionHelpers.setStaticField(Detector.class, "vLocations", null);
        ReflectionHelpers.setStaticField(MainActivity.class, "mShowSplash", false);
        ReflectionHelpers.setStaticField(MainActivity.class, "mActive", false);
        MainActivity.mShowThanks = false;
        SoundUtils.soundUtils = null;
        Cameras.clearAll();
        service = Robolectric.buildService(LocationServiceService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationServiceService.class), service.onBind(null));
    }

    @After
    public void stopHost() {
        service.audioRecordCommand(false);
        ReflectionHelpers.setStaticField(LocationServiceService.class, "mLocationDetection", null);
    }

    /** Runs the main looper in real time until the condition holds, failing after the timeout. */
    protected static void waitFor(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** The activities started since the last call, by class name, most recent first. */
    protected java.util.List<String> startedActivities() {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (android.content.Intent intent = shadowOf(app).getNextStartedActivity(); intent != null; intent = shadowOf(app).getNextStartedActivity())
            names.add(intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName());
        return names;
    }

    private static synchronized void startServer() throws Exception {
        if (System.getProperty("http.proxyPort") != null)
            return;
        int http = freePort(), tcp = freePort();
        Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/AppServer.java", "" + http, "" + tcp)
                .redirectErrorStream(true).redirectOutput(new File("target/appserver.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket("127.0.0.1", tcp)) {
                break;
            } catch (Exception e) {
                assertTrue("server stand-in did not start", i < 300);
                Thread.sleep(100);
            }
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + http);
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
