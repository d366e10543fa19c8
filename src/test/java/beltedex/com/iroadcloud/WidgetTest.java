/*
 * Drives the home-screen widget through Robolectric's widget manager. The first test powers the
 * service on from the widget and reports a trap. It then feeds fixes ever closer to watch the
 * alert image climb four levels, checks the report, camera and unlike buttons, and powers off;
 * checks on the service's effects go through waitFor rather than asserting at once. The second
 * test covers the configure activity, which must finish with the widget id only once registration
 * is done. It asks for registration first when the register preference is unset.
 */
package beltedex.com.iroadcloud;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import beltedex.com.iroadcloud.location.LocationServiceManager;
import beltedex.com.iroadcloud.utils.SharedData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest extends AppHost {

    /**
     * Reads the resource id the alert image was made from, so levels compare as R.drawable ids.
     */
    private int signal(ShadowAppWidgetManager widgets, int id) {
        ImageView view = widgets.getViewFor(id).findViewById(R.id.alarmSignal);
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private String power(ShadowAppWidgetManager widgets, int id) {
        return ((TextView) widgets.getViewFor(id).findViewById(R.id.ButtonPower)).getText().toString();
    }

    @Test
    public void widgetTogglesTheServiceShowsTheSignalAndItsButtonsAct() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // A fresh widget shows the off layout: the power-off label and no alert.
        int id = widgets.createWidget(iRoadCloudAppWidgetProvider.class, R.layout.appwidget_provider_layout_off);
        assertEquals(app.getString(R.string.power_off), power(widgets, id));
        assertEquals(R.drawable.widget_alert_none, signal(widgets, id));

        widgets.getViewFor(id).findViewById(R.id.ButtonPower).performClick();
        waitFor("on layout", 10000, () -> power(widgets, id).equals(app.getString(R.string.power_on)));

        report("CAM", 32.3, 34.9, 90);
        // About one metre of longitude in degrees at latitude 32.3; each fix lies that many metres
        // west of the trap, and the image must rise one level at 900, 650, 350 and 150 m.
        double metre = 1 / 94300.0;
        int[] levels = {R.drawable.widget_alert_level1, R.drawable.widget_alert_level2, R.drawable.widget_alert_level3, R.drawable.widget_alert_level4};
        int[] distances = {900, 650, 350, 150};
        for (int i = 0; i < levels.length; i++) {
            fix(32.3, 34.9 - distances[i] * metre, 50, 90);
            // The loop index is not effectively final, so the expected level is copied for the
            // lambda.
            int level = levels[i];
            waitFor("signal at " + distances[i] + " m", 10000, () -> signal(widgets, id) == level);
        }

        startedActivities();
        for (int button : new int[]{R.id.speed_camera, R.id.laser_gun, R.id.police_car, R.id.ButtonCamera})
            widgets.getViewFor(id).findViewById(button).performClick();
        // Idling the main looper runs what the clicks queued before the started activities are
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Robolectric hands back the most recent start first, so the camera button, clicked last,
        // comes out first and the reports follow in reverse click order: police car as POL, laser
        // gun as GUN, speed camera as CAM.
        Intent camera = shadowOf(app).getNextStartedActivity();
        assertEquals(iRoadCloudCameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals("POL", shadowOf(app).getNextStartedActivity().getStringExtra("location"));
        assertEquals("GUN", shadowOf(app).getNextStartedActivity().getStringExtra("location"));
        assertEquals("CAM", shadowOf(app).getNextStartedActivity().getStringExtra("location"));

        widgets.getViewFor(id).findViewById(R.id.ButtonUnlike).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.thanks), ShadowToast.getTextOfLatestToast());
        // Besides the thanks toast, the trap at the reported spot must end up marked deleted.
        waitFor("unliked trap deleted", 10000, () -> trapAt(32.3, 34.9).deleted);

        widgets.getViewFor(id).findViewById(R.id.ButtonPower).performClick();
        waitFor("off layout", 10000, () -> power(widgets, id).equals(app.getString(R.string.power_off)));
        // Once the off layout shows, the manager must also report the service stopped.
        assertFalse(LocationServiceManager.isRunning());
    }

    @Test
    public void configurationRegistersFirstThenCompletesTheInstall() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int first = widgets.createWidget(iRoadCloudAppWidgetProvider.class, R.layout.appwidget_provider_layout_off);
        int second = widgets.createWidget(iRoadCloudAppWidgetProvider.class, R.layout.appwidget_provider_layout_off);
        Intent configure = new Intent(app, iRoadCloudConfigureActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, first);
        iRoadCloudConfigureActivity screen = Robolectric.buildActivity(iRoadCloudConfigureActivity.class, configure).setup().get();
        // With the register preference unset, the screen first starts registration for a result
        // and stays open.
        ShadowActivity.IntentForResult registration = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(iRoadCloudRegistrationActivity.class.getName(), registration.intent.getComponent().getClassName());
        assertFalse(screen.isFinishing());
        // RESULT_OK from registration completes the install of the first widget.
        shadowOf(screen).receiveResult(registration.intent, Activity.RESULT_OK, new Intent());
        assertInstalled(screen, first);

        // With register already true, the second screen must finish at once with no registration
        // step.
        SharedData.setPrefBoolean("register", true);
        configure.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, second);
        assertInstalled(Robolectric.buildActivity(iRoadCloudConfigureActivity.class, configure).setup().get(), second);
    }

    /**
     * Checks that the screen finished with RESULT_OK and returned the widget id; -1 stands for a
     * missing extra, which fails the check.
     */
    private static void assertInstalled(Activity screen, int id) {
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }
}
