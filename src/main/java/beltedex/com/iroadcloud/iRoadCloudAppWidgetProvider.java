/*
 * Drives the home-screen widget. onUpdate draws every instance with an on or off layout and an
 * alert-strength icon taken from the location service, and it wires seven buttons to broadcasts
 * back to this provider. onReceive turns those broadcasts into actions: three buttons open the
 * report screen with a type code, like and unlike send the position to the server at once, the
 * camera button opens the photo screen, and power toggles the location service. After a toggle the
 * provider broadcasts an update to itself, so the widgets are redrawn through onUpdate in the new
 * state.
 */
package beltedex.com.iroadcloud;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.Toast;

import beltedex.com.iroadcloud.communication.TCP_ToServer;
import beltedex.com.iroadcloud.location.Detector;
import beltedex.com.iroadcloud.location.LocationServiceManager;
import beltedex.com.iroadcloud.location.LocationServiceService;
import beltedex.com.iroadcloud.location.TrapsData;
import beltedex.com.iroadcloud.utils.SoundUtils;

/**
 * Implementation of App Widget functionality.
 */
public class iRoadCloudAppWidgetProvider extends AppWidgetProvider {
    private static final String TAG = "iRoadCloudAppWidgetPrv";
    /**
     * Custom actions for the widget buttons. Each click intent carries one, so onReceive can tell
     * the buttons apart. The distinct actions also keep the PendingIntents, which all use request
     * code 0, from matching one another.
     */
    private static final String ACTION_CLICK_POWER = "beltedex.com.iroadcloud.ACTION_CLICK_POWER";
    private static final String ACTION_CLICK_CAMERA = "beltedex.com.iroadcloud.ACTION_CLICK_CAMERA";
    private static final String ACTION_CLICK_LIKE = "beltedex.com.iroadcloud.ACTION_CLICK_LIKE";
    private static final String ACTION_CLICK_UNLIKE = "beltedex.com.iroadcloud.ACTION_CLICK_UNLIKE";
    private static final String ACTION_CLICK_POLICE_CAR = "beltedex.com.iroadcloud.ACTION_CLICK_POLICE_CAR";
    private static final String ACTION_CLICK_LASER_GUN = "beltedex.com.iroadcloud.ACTION_CLICK_LASER_GUN";
    private static final String ACTION_CLICK_SPEED_CAMERA = "beltedex.com.iroadcloud.ACTION_CLICK_SPEED_CAMERA";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Redraws every instance the manager knows for this provider, not only the ids passed in,
        // and stores that list in the static LocationServiceService.ids, where other code can read
        // it.
        ComponentName thisWidget = new ComponentName(context, iRoadCloudAppWidgetProvider.class);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        LocationServiceService.ids = allWidgetIds;
        // Each instance gets its own RemoteViews and its own seven click intents, built fresh on
        // every update.
        for (int widgetId : allWidgetIds) {
            // Picks the on or off layout from whether the location service is running at draw
            // time.
            RemoteViews remoteViews = LocationServiceManager.isRunning() ? new RemoteViews(context.getPackageName(), R.layout.appwidget_provider_layout_on) : new RemoteViews(context.getPackageName(), R.layout.appwidget_provider_layout_off);
            // A strength icon shows only while the service runs and the last alert is anything
            // other than AlertGreen; otherwise the none icon is set.
            if (LocationServiceManager.isRunning() && LocationServiceManager.getLastAlert()!=TrapsData.AlertGreen) {
                // display signal level
                int d = LocationServiceManager.getDistanceFromTrap();
                // Nearer traps give stronger icons: below 200 is level 4, below 400 level 3, below
                // 750 level 2, and the rest level 1. For example, a distance of 300 fails d<200
                // and passes d<400, giving level 3.
                if (d<200)
                    remoteViews.setImageViewResource(R.id.alarmSignal, R.drawable.widget_alert_level4);
                else if (d<400)
                    remoteViews.setImageViewResource(R.id.alarmSignal, R.drawable.widget_alert_level3);
                else if (d<750)
                    remoteViews.setImageViewResource(R.id.alarmSignal, R.drawable.widget_alert_level2);
                else
                    remoteViews.setImageViewResource(R.id.alarmSignal, R.drawable.widget_alert_level1);
            }
            else //none
                remoteViews.setImageViewResource(R.id.alarmSignal, R.drawable.widget_alert_none);

            // Register an onClickListener
            Intent intent = new Intent(context, iRoadCloudAppWidgetProvider.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            // EXTRA_APPWIDGET_IDS carries the ids passed to onUpdate; the power branch of
            // onReceive reads them back and puts them into its refresh broadcast.
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            intent.setAction(ACTION_CLICK_POWER);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

            // getBroadcast wraps the intent so the widget host can deliver it back to this
            // provider's onReceive when the button is tapped.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, 0);
            remoteViews.setOnClickPendingIntent(R.id.ButtonPower, pendingIntent);

            // The police car, laser gun and speed camera blocks follow the power pattern; only the
            // action and the target view differ, and onReceive maps each action to a report type.
            Intent intentPoliceCar = new Intent(context, iRoadCloudAppWidgetProvider.class);
            intentPoliceCar.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intentPoliceCar.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            intentPoliceCar.setAction(ACTION_CLICK_POLICE_CAR);
            intentPoliceCar.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intentPoliceCar, 0);
            remoteViews.setOnClickPendingIntent(R.id.police_car, pendingIntent);

            Intent intentLaserGun = new Intent(context, iRoadCloudAppWidgetProvider.class);
            intentLaserGun.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intentLaserGun.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            intentLaserGun.setAction(ACTION_CLICK_LASER_GUN);
            intentLaserGun.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intentLaserGun, 0);
            remoteViews.setOnClickPendingIntent(R.id.laser_gun, pendingIntent);

            Intent intentSpeedCamera = new Intent(context, iRoadCloudAppWidgetProvider.class);
            intentSpeedCamera.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intentSpeedCamera.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            intentSpeedCamera.setAction(ACTION_CLICK_SPEED_CAMERA);
            intentSpeedCamera.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intentSpeedCamera, 0);
            remoteViews.setOnClickPendingIntent(R.id.speed_camera, pendingIntent);

            // Like and unlike clicks are handled directly in onReceive without opening any screen.
            Intent intentLike = new Intent(context, iRoadCloudAppWidgetProvider.class);
            intentLike.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intentLike.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            intentLike.setAction(ACTION_CLICK_LIKE);
            intentLike.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intentLike, 0);
            remoteViews.setOnClickPendingIntent(R.id.ButtonLike, pendingIntent);

            Intent intentUnlike = new Intent(context, iRoadCloudAppWidgetProvider.class);
            intentUnlike.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intentUnlike.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            intentUnlike.setAction(ACTION_CLICK_UNLIKE);
            intentUnlike.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intentUnlike, 0);
            remoteViews.setOnClickPendingIntent(R.id.ButtonUnlike, pendingIntent);

            Intent intentCamera = new Intent(context, iRoadCloudAppWidgetProvider.class);
            intentCamera.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intentCamera.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            intentCamera.setAction(ACTION_CLICK_CAMERA);
            intentCamera.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intentCamera, 0);
            remoteViews.setOnClickPendingIntent(R.id.ButtonCamera, pendingIntent);

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class handles the standard widget broadcasts by calling onUpdate, including the
        // update that the power branch sends back. The custom click actions pass through it and
        // are matched below.
        super.onReceive(context, intent);

        // Each report button opens iRoadCloudReportActivity with its type code in the location
        // extra: police car POL, laser gun GUN, speed camera CAM. These are the same codes the
        // Flic buttons send.
        if (intent.getAction().equals(ACTION_CLICK_POLICE_CAR)) {
            Intent reportIntent = new Intent(context, iRoadCloudReportActivity.class);
            reportIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); //need to add this flag for receivers
            reportIntent.putExtra("location", "POL");
            context.startActivity(reportIntent);
        }
        else if (intent.getAction().equals(ACTION_CLICK_LASER_GUN)) {
            Intent reportIntent = new Intent(context, iRoadCloudReportActivity.class);
            reportIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); //need to add this flag for receivers
            reportIntent.putExtra("location", "GUN");
            context.startActivity(reportIntent);
        }
        else if (intent.getAction().equals(ACTION_CLICK_SPEED_CAMERA)) {
            Intent reportIntent = new Intent(context, iRoadCloudReportActivity.class);
            reportIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); //need to add this flag for receivers
            reportIntent.putExtra("location", "CAM");
            context.startActivity(reportIntent);
        }
        else if (intent.getAction().equals(ACTION_CLICK_LIKE)) {
            // Sends a like straight to the server as LIK plus latitude:longitude:direction and a
            // trailing :0, then thanks the user; the unlike branch sends ULK the same way. Unlike
            // thanks() in the Flic receiver, no latitude check is made here.
            String params = Detector.getLatitude() + ":" + Detector.getLongitude() + ":" + Detector.GetDirection();
            TCP_ToServer.checkForUpdate("LIK" + params + ":0");
            Toast.makeText(context, R.string.thanks, Toast.LENGTH_LONG).show();
        }
        else if (intent.getAction().equals(ACTION_CLICK_UNLIKE)) {
            String params = Detector.getLatitude() + ":" + Detector.getLongitude() + ":" + Detector.GetDirection();
            TCP_ToServer.checkForUpdate("ULK" + params + ":0");
            Toast.makeText(context, R.string.thanks, Toast.LENGTH_LONG).show();
        }
        else if (intent.getAction().equals(ACTION_CLICK_CAMERA)) {
            Intent intentPhoto = new Intent(context, iRoadCloudCameraActivity.class);
            intentPhoto.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); //need to add this flag for receivers
            context.startActivity(intentPhoto);
        }
        else if (intent.getAction().equals(ACTION_CLICK_POWER)) {
            // Toggles the location service and blocks this receiver, checking every 500 ms, until
            // isRunning() reports the new state, so the refresh below draws the matching layout.
            if (LocationServiceManager.isRunning()) {
                LocationServiceManager.stop();
                // The sound state is reset only when stopping.
                SoundUtils.reset();
                while (LocationServiceManager.isRunning()) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {/**/}
                }
            } else {
                LocationServiceManager.start(2);
                while (!LocationServiceManager.isRunning()) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {/**/}
                }
            }
            // refresh
            Intent updateIntent = new Intent(context, iRoadCloudAppWidgetProvider.class);
            // Broadcasting ACTION_APPWIDGET_UPDATE to this provider sends it through
            // super.onReceive into onUpdate, which redraws the widgets in the new state.
            updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            // These ids come from the click intent, meaning the ones given to onUpdate when its
            // buttons were wired; onUpdate still redraws every instance whatever ids arrive.
            int[] ids = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            context.sendBroadcast(updateIntent);
        }
    }
}
