/*
 * Checks the app's exchanges with the server process that AppHost starts. A reported trap comes
 * back through TCP_ToServer into Cameras with absolute sector bounds, the location service fetches
 * the list itself, a refused activation code leaves the app unregistered, the update check reads a
 * version, and GetAddress decrypts its address list. Each test relies on AppHost's reset of static
 * state, since TCP_ToServer, Cameras and MainActivity keep theirs across tests.
 */
package beltedex.com.iroadcloud;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;
import java.util.Vector;

import beltedex.com.iroadcloud.camera.Camera;
import beltedex.com.iroadcloud.camera.Cameras;
import beltedex.com.iroadcloud.communication.TCP_ToServer;
import beltedex.com.iroadcloud.location.Detector;
import beltedex.com.iroadcloud.utils.DecEncHandler;
import beltedex.com.iroadcloud.utils.GetAddress;
import beltedex.com.iroadcloud.utils.SharedData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CloudTest extends AppHost {

    @Test
    public void reportedTrapComesBackWithItsApproachSectorsAroundItsGridPosition() throws Exception {
        // report waits until the trap appears in the list, so trap is the one parsed from the
        // server's reply, not the request.
        Camera trap = report("CAM", 32.08, 34.78, 90);
        assertEquals(Camera.typeCamera, trap.type);
        // Exact grid coordinates, so any change in LinearMap's conversion shows up here.
        assertEquals(179450, trap.location.mapX);
        assertEquals(665309, trap.location.mapY);
        // the nearest approach sector lies west of a trap facing east, the next one further west
        Camera.CameraSectorRange red = trap.cameraSectorRange[0], yellow = trap.cameraSectorRange[1];
        // toCamera adds mapX to even sector fields and mapY to odd ones, so bounds are absolute:
        // the red sector's west edge is over 200 units west of the trap, its east edge under 90
        // units west, and it spans the trap north to south.
        assertTrue(red.x < trap.location.mapX - 200 && red.w < trap.location.mapX && red.w > trap.location.mapX - 90);
        assertTrue(red.y < trap.location.mapY && red.h > trap.location.mapY);
        // The yellow sector's east edge lies 80 units east of the red sector's west edge, so the
        // two overlap.
        assertEquals(red.x, yellow.w - 80);
    }

    @Test
    public void serviceFetchesTheTrapListAndDropsTrapsOlderThan45Minutes() throws Exception {
        report("POL", 32.2, 34.9, 0);
        // Emptied after the report, so only the service's own fetch can bring the trap back.
        Cameras.clearAll();
        service.start(1);
        waitFor("list fetched by the service", 10000, () -> trapAt(32.2, 34.9) != null);

        Camera trap = trapAt(32.2, 34.9);
        // A position 0.01 degree south of the trap, giving CheckTraps a location to check from.
        Detector.addLocationSample(32.19, 34.9, System.currentTimeMillis(), 0, 0, 50);
        Detector.CheckTraps(false);
        assertFalse(trap.deleted);
        // 46 minutes old, one past the 45-minute limit.
        trap.timestamp = new Date(System.currentTimeMillis() - 46 * 60 * 1000);
        Detector.CheckTraps(false);
        assertTrue(trap.deleted);
    }

    @Test
    public void registrationNeedsEveryFieldAndTheServerRefusesTheCode() throws Exception {
        iRoadCloudRegistrationActivity screen = Robolectric.buildActivity(iRoadCloudRegistrationActivity.class).setup().get();
        // No dialog right after creation means no Play-services error was shown.
        assertNull("Play services are there", ShadowAlertDialog.getLatestAlertDialog());
        ((EditText) screen.findViewById(R.id.EditTextCode)).setText("A-17");
        // With only the code filled the mandatory-fields alert appears and register() is never
        // called, so working stays false.
        screen.findViewById(R.id.button).performClick();
        assertEquals(app.getString(R.string.mandatory_fields), alertText());
        assertFalse(TCP_ToServer.working);

        ((EditText) screen.findViewById(R.id.EditTextName)).setText("Dana");
        ((EditText) screen.findViewById(R.id.EditTextEmail)).setText("dana@mail.example");
        ((EditText) screen.findViewById(R.id.EditTextPhone)).setText("050-0000000");
        // Cleared so the dialog waited for next is the server's answer, not the earlier alert.
        ShadowAlertDialog.reset();
        screen.findViewById(R.id.button).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.progress_bar).getVisibility());
        waitFor("registration answered", 15000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.registration_failed), alertText());
        assertFalse(TCP_ToServer.returnCode);
        // The code is stored before it is sent, yet after the refusal "register" stays false and
        // the screen stays open.
        assertEquals("A-17", SharedData.getPrefString("activationCode", ""));
        assertFalse(SharedData.getPrefBoolean("register", false));
        assertFalse(screen.isFinishing());
    }

    private static String alertText() {
        return ((TextView) org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString();
    }

    @Test
    public void newerVersionOnTheUpdateServerIsKept() throws Exception {
        // Cleared so the wait below is met only by the value read during this start.
        MainActivity.mVersion = null;
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("version read", 10000, () -> MainActivity.mVersion != null);
        assertEquals("1.1", MainActivity.mVersion);
        assertEquals("1.0", MainActivity.mInstallVersion);
    }

    @Test
    public void encryptedAddressListIsFetchedAndDecrypted() throws Exception {
        // The fetched list decrypts to three local addresses, each with a port.
        Vector<String> addresses = GetAddress.doSetIPAddress();
        assertEquals(3, addresses.size());
        for (String address : addresses)
            assertTrue(address, address.matches("127\\.0\\.0\\.1:\\d+"));
        // a list that does not decrypt gives no address, not a garbled one
        String cipher = DecEncHandler.encryptString("key", "127.0.0.1:7000");
        // Decrypting with a different key throws instead of returning text.
        assertThrows(Exception.class, () -> DecEncHandler.decryptString("other key", cipher));
    }
}
