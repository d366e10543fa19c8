/*
 * Drives MainActivity and the location service through launch, GPS fixes, report and like buttons,
 * photo capture, Flic clicks, microphone audio, phone calls, power and back. Results are read from
 * views, toasts, started intents, Cameras entries and private fields reached by reflection, with
 * waitFor polling, because server replies and the service's loops run on other threads. Two tests
 * count live threads by enclosing method to check that a stop followed by a start leaves one loop
 * and one recorder running.
 */
package beltedex.com.iroadcloud;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.location.LocationManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import beltedex.com.iroadcloud.camera.Camera;
import beltedex.com.iroadcloud.location.Detector;
import beltedex.com.iroadcloud.location.LocationServiceManager;
import beltedex.com.iroadcloud.location.LocationServiceService;
import beltedex.com.iroadcloud.utils.SharedData;
import beltedex.com.iroadcloud.utils.SoundUtils;

import io.flic.lib.FlicBroadcastReceiver;
import io.flic.lib.FlicManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppHost {

    /**
     * Reads the private fields mMap and its "markers" list by reflection, so renaming either
     * breaks the marker check.
     */
    private static List<?> markers(MainActivity activity) {
        GoogleMap map = ReflectionHelpers.getField(activity, "mMap");
        return ReflectionHelpers.getField(map, "markers");
    }

    @Test
    public void startOpensSplashAndRegistrationWritesDefaultsAndStartsTheService() throws Exception {
        // With CAMERA denied the screen asks for it, which the permission check below expects as
        // the first requested one.
        shadowOf(app).denyPermissions(android.Manifest.permission.CAMERA);
        MainActivity activity = start();

        // startedActivities drains the queue, so both checks look at the same list in any order.
        List<String> started = startedActivities();
        assertTrue(started.toString(), started.contains(SplashActivity.class.getName()));
        assertTrue(started.contains(iRoadCloudRegistrationActivity.class.getName()));
        assertTrue(SharedData.getPrefBoolean("CheckBoxVoice", false));
        assertEquals(android.Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(LocationServiceService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(LocationServiceManager.isRunning());
        // No Flic app is installed in this test, so the screen shows this toast.
        assertEquals("Flic App is not installed", ShadowToast.getTextOfLatestToast());

        // The splash screen stays open on gaining focus and must close by itself within 15 s.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().windowFocusChanged(true).get();
        assertFalse(splash.isFinishing());
        waitFor("splash closed", 15000, splash::isFinishing);
    }

    @Test
    public void gpsFixShowsSpeedHeadingPositionAndTrapMarkers() throws Exception {
        SharedData.setPrefBoolean("OperatorCode", true);
        // Reported before start, so the trap is already in Cameras when the screen opens.
        Camera trap = report("POL", 31.5, 34.9, 0);
        MainActivity activity = start();

        // fix sends 36 km/h as 10 m/s, and the screen shows it as "36" again, along with heading
        // 10.
        fix(31.49, 34.9, 36, 10);
        waitFor("speed shown", 10000, () -> text(activity, R.id.speed).equals("36"));
        assertEquals("10", text(activity, R.id.direction));
        assertEquals(31.49, Detector.getLatitude(), 1e-9);
        GoogleMap map = ReflectionHelpers.getField(activity, "mMap");
        CameraPosition position = map.getCameraPosition();
        // The map's camera follows the fix: its target is the fix's latitude and its bearing the
        // heading.
        assertEquals(31.49, position.target.latitude, 1e-9);
        assertEquals(10, position.bearing, 1e-3);
        boolean shown = false;
        for (Object marker : markers(activity))
            shown |= ("" + trap.id).equals(ReflectionHelpers.getField(marker, "title"));
        assertTrue(shown);
    }

    @Test
    public void trapAheadSoundsItsClipAndTurnsTheAlertRedUntilPassed() throws Exception {
        report("CAM", 31.6, 34.9, 90);
        MainActivity activity = start();
        View alert = activity.findViewById(R.id.alert_red);

        // 0.002 degree of longitude west of the trap, heading east toward it; at latitude 31.6
        // that is about 190 m, inside the 150 to 230 m the distance check allows.
        fix(31.6, 34.898, 36, 90);
        waitFor("red alert", 10000, () -> alert.getVisibility() == View.VISIBLE);
        int distance = Integer.parseInt(text(activity, R.id.distance));
        assertTrue("" + distance, distance > 150 && distance < 230);
        // The alert icon for this trap is camera_not_listed.
        assertEquals(R.mipmap.camera_not_listed, shadowOf(((ImageView) activity.findViewById(R.id.ambus)).getDrawable()).getCreatedFromResId());
        MediaPlayer clip = ReflectionHelpers.getField(SoundUtils.soundUtils, "speedCamera");
        assertTrue(clip.isPlaying());
        SoundUtils.reset(); // as the screen does when it stops; the alert loop then asks for a playing clip
        assertFalse(SoundUtils.checkMediaPlayer());

        // 0.002 degree east of the trap while still heading east, so the trap is behind and the
        // alert must clear.
        fix(31.6, 34.902, 36, 90);
        waitFor("alert cleared", 10000, () -> alert.getVisibility() == View.GONE);
    }

    @Test
    public void reportButtonsReportATrapOfTheirTypeAtThePosition() throws Exception {
        MainActivity activity = start();
        // Drains the launch's own starts, so only the button's starts are seen next.
        startedActivities();
        activity.findViewById(R.id.laser_gun).performClick();
        assertTrue("no position: no report", startedActivities().isEmpty());

        fix(31.7, 34.9, 50, 45);
        waitFor("position", 5000, () -> Detector.getLatitude() > 0);
        activity.findViewById(R.id.laser_gun).performClick();
        // The button only starts the report screen with the type as extra; the test builds that
        // screen from the same intent, and it sends the report and finishes.
        Intent report = shadowOf(app).getNextStartedActivity();
        assertEquals("GUN", report.getStringExtra("location"));
        iRoadCloudReportActivity screen = Robolectric.buildActivity(iRoadCloudReportActivity.class, report).setup().get();
        assertTrue(screen.isFinishing());
        assertEquals(app.getString(R.string.thanks), ShadowToast.getTextOfLatestToast());
        Camera[] trap = new Camera[1];
        waitFor("reported trap", 10000, () -> (trap[0] = trapAt(31.7, 34.9)) != null);
        assertEquals(Camera.typeGun, trap[0].type);
        // The heading of the fix, 45, comes back as the trap's angle.
        assertEquals(45, trap[0].angle);
    }

    @Test
    public void reportScreenWithNoPositionSendsNothing() throws Exception {
        // No fix has been given in this test, so getLatitude is not above zero and no toast is
        // shown.
        iRoadCloudReportActivity screen = Robolectric.buildActivity(iRoadCloudReportActivity.class,
                new Intent(app, iRoadCloudReportActivity.class).putExtra("location", "CAM")).setup().get();
        assertTrue(screen.isFinishing());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void likeAndUnlikeNearATrapAreSentAndThanked() throws Exception {
        Camera trap = report("CAM", 31.8, 34.9, 90);
        MainActivity activity = start();
        View like = activity.findViewById(R.id.ButtonLike), thanks = activity.findViewById(R.id.thanks);
        // 0.05 degree of longitude, about 4.7 km west of the trap, far enough to disable like and
        // unlike.
        fix(31.8, 34.85, 60, 90);
        waitFor("buttons disabled far away", 10000, () -> !like.isEnabled());

        // 0.003 degree, about 280 m west of the trap, close enough to enable both buttons.
        fix(31.8, 34.897, 60, 90);
        waitFor("buttons enabled near the trap", 10000, like::isEnabled);
        assertTrue(activity.findViewById(R.id.ButtonUnlike).isEnabled());
        long before = trap.timestamp.getTime();
        // Keeps the new timestamp from falling in the same millisecond as before.
        Thread.sleep(5);
        like.performClick();
        assertEquals(View.VISIBLE, thanks.getVisibility());
        waitFor("trap refreshed", 10000, () -> trapAt(31.8, 34.9).timestamp.getTime() > before);
        waitFor("thanks hidden", 5000, () -> thanks.getVisibility() == View.GONE);

        activity.findViewById(R.id.ButtonUnlike).performClick();
        // After unlike the server's reply marks the trap deleted.
        waitFor("trap deleted", 10000, () -> trapAt(31.8, 34.9).deleted);
    }

    /**
     * Returns RESULT_OK for the capture and expects a started intent wrapping a send intent with
     * the photo path as stream and the activation code and position in the body; both callers rely
     * on the fix at 31.9, 34.9.
     */
    private void mailsPhoto(android.app.Activity activity, Intent capture, String photo) {
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        SharedData.setPrefString("activationCode", "A-17");
        shadowOf(activity).receiveResult(capture, android.app.Activity.RESULT_OK, null);

        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(photo, ((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("User:A-17") && body.contains("loc:31.9,34.9"));
    }

    @Test
    public void photoIsMailedWithTheUserAndAMapLink() throws Exception {
        MainActivity activity = start();
        fix(31.9, 34.9, 50, 45);
        waitFor("position", 5000, () -> Detector.getLatitude() > 0);
        activity.findViewById(R.id.camera).performClick();
        // The photo path the screen chose is read from its mCameraWorkingPath field to compare
        // with the mail's stream.
        mailsPhoto(activity, startedForResult(activity, MediaStore.ACTION_IMAGE_CAPTURE), ReflectionHelpers.getField(activity, "mCameraWorkingPath"));

        // the widget's camera screen is recreated (turned) while the camera is open
        ActivityController<iRoadCloudCameraActivity> widgetCamera = Robolectric.buildActivity(iRoadCloudCameraActivity.class).setup();
        Intent capture = startedForResult(widgetCamera.get(), MediaStore.ACTION_IMAGE_CAPTURE);
        String photo = ReflectionHelpers.getField(widgetCamera.get(), "mCameraWorkingPath");
        // After the recreation no second capture is started, and the result for the first capture,
        // with the path read before, still reaches the recreated screen.
        widgetCamera.recreate();
        assertNull(startedForResult(widgetCamera.get(), MediaStore.ACTION_IMAGE_CAPTURE));
        mailsPhoto(widgetCamera.get(), capture, photo);
        // The widget's camera screen closes once the mail is sent.
        assertTrue(widgetCamera.get().isFinishing());
    }

    @Test
    public void powerAndBackStopTheLocationService() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.ButtonPower).performClick();
        assertTrue(activity.isFinishing());
        // Both the manager's flag and the service's mLocationDetection must be cleared, for power
        // here and for back below.
        waitFor("service stopped", 5000, () -> !LocationServiceManager.isRunning() && ReflectionHelpers.getStaticField(LocationServiceService.class, "mLocationDetection") == null);

        activity = start();
        activity.onBackPressed();
        waitFor("service stopped", 5000, () -> !LocationServiceManager.isRunning() && ReflectionHelpers.getStaticField(LocationServiceService.class, "mLocationDetection") == null);
    }

    @Test
    public void serviceStoppedAndStartedAgainRunsOneAlertLoopAndOneGpsListenerUntilDestroyed() throws Exception {
        // Threads alive before this test, so threads() counts only those it starts.
        Set<Thread> earlier = new HashSet<>(Thread.getAllStackTraces().keySet());
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        service.start(1);
        service.stop(); // before the location client has connected
        service.start(1);
        // the second start's cloud and alert loops, and the first cloud loop, still asleep
        waitFor("first alert loop ended", 5000, () -> threads(earlier, "runUpdate") == 3);
        // Two starts and one stop leave exactly one GPS listener.
        assertEquals(1, shadowOf(gps).getLocationUpdateListeners().size());

        service.onDestroy();
        // onDestroy removes the last listener and clears mLocationDetection.
        assertTrue(shadowOf(gps).getLocationUpdateListeners().isEmpty());
        assertNull(ReflectionHelpers.getStaticField(LocationServiceService.class, "mLocationDetection"));
    }

    @Test
    public void flicButtonIsGrabbedAndItsClicksReportHandsFree() throws Exception {
        PackageInfo flic = new PackageInfo();
        flic.packageName = FlicManager.FLIC_APP_PACKAGE;
        // A package under Flic's name is enough for the screen to start the grab-button request
        // instead of the not-installed toast.
        shadowOf(app.getPackageManager()).installPackage(flic);
        MainActivity activity = start();
        Intent grab = startedForResult(activity, FlicManager.ACTION_GRAB_BUTTON);
        // The grab result carries a button id, and the screen confirms it with a toast.
        shadowOf(activity).receiveResult(grab, android.app.Activity.RESULT_OK, new Intent().putExtra(FlicManager.EXTRA_BUTTON_ID, "80:e4:da:70:00:01"));
        assertEquals("Grabbed a button", ShadowToast.getTextOfLatestToast());

        fix(32.0, 34.9, 50, 180);
        waitFor("position", 5000, () -> Detector.getLatitude() > 0);
        // A double click from the button is reported as a police trap at the current fix.
        app.sendBroadcast(new Intent(FlicBroadcastReceiver.ACTION_EVENT).putExtra("isDoubleClick", true));
        waitFor("thanks shown", 10000, () -> activity.findViewById(R.id.thanks).getVisibility() == View.VISIBLE);
        Camera[] trap = new Camera[1];
        waitFor("reported trap", 10000, () -> (trap[0] = trapAt(32.0, 34.9)) != null);
        assertEquals(Camera.typePolice, trap[0].type);
    }

    @Test
    public void laserGunHeardByTheMicrophoneIsReportedHandsFree() throws Exception {
        // Turned on before start, so the service records from the start.
        SharedData.setPrefBoolean("Recording", true);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audio, int offset, int size, boolean blocking) {
                // Every read is filled with a 20 kHz sine at 44100 samples per second and
                // amplitude 16000, which the app hears as a laser gun and reports.
                for (int i = 0; i < size; i++)
                    audio[offset + i] = (short) (16000 * Math.sin(2 * Math.PI * 20000 * i / 44100.0));
                return size;
            }
        });
        MainActivity activity = start();
        fix(32.1, 34.9, 50, 270);
        Camera[] trap = new Camera[1];
        waitFor("reported trap", 10000, () -> (trap[0] = trapAt(32.1, 34.9)) != null);
        assertEquals(Camera.typeGun, trap[0].type);
        waitFor("thanks shown", 10000, () -> activity.findViewById(R.id.thanks).getVisibility() == View.VISIBLE);
    }

    @Test
    public void microphoneStoppedAndStartedAgainKeepsOneRecorderAndReleasesTheOldOne() throws Exception {
        Set<Thread> earlier = new HashSet<>(Thread.getAllStackTraces().keySet());
        service.audioRecordCommand(true);
        // The task object is kept, so the check below watches this first task's recorder even
        // after a new task replaces it.
        Object recording = ReflectionHelpers.getField(service, "recordTask");
        waitFor("recording", 5000, () -> ReflectionHelpers.getField(recording, "audioRecord") != null);
        AudioRecord first = ReflectionHelpers.getField(recording, "audioRecord");
        service.audioRecordCommand(false);
        service.audioRecordCommand(true);
        // The first recorder must be released after stop and start, not left holding the
        // microphone.
        waitFor("first recorder released", 5000, () -> first.getState() == AudioRecord.STATE_UNINITIALIZED);
        // Only one recording loop may remain running.
        waitFor("one recording loop", 5000, () -> threads(earlier, "doInBackground") == 1);
    }

    @Test
    public void appComesBackWhenACallEnds() throws Exception {
        start();
        startedActivities();
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // An off-hook call starts no screen.
        assertTrue(startedActivities().isEmpty());
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        // When the call ends, MainActivity is started again.
        assertEquals(MainActivity.class.getName(), startedActivities().get(0));
    }
}
