package beltedex.com.iroadcloud;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import beltedex.com.iroadcloud.location.LocationServiceManager;
import beltedex.com.iroadcloud.utils.SharedData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppHost {

    @Test
    public void startOpensSplashAndRegistrationWritesDefaultsAndStartsTheService() throws Exception {
        shadowOf(app).denyPermissions(android.Manifest.permission.CAMERA);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        java.util.List<String> started = startedActivities();
        assertTrue(started.toString(), started.contains(SplashActivity.class.getName()));
        assertTrue(started.contains(iRoadCloudRegistrationActivity.class.getName()));
        assertTrue(SharedData.getPrefBoolean("CheckBoxVoice", false));
        assertEquals(android.Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        waitFor("service started", 5000, () -> LocationServiceManager.isRunning() && ReflectionHelpers.getStaticField(beltedex.com.iroadcloud.location.LocationServiceService.class, "mLocationDetection") != null);
        assertEquals(beltedex.com.iroadcloud.location.LocationServiceService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
