package beltedex.com.iroadcloud;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.RemoteViews;

import beltedex.com.iroadcloud.utils.SharedData;
import beltedex.com.iroadcloud.utils.Utils;

/**
 * The configuration screen for the {@link iRoadCloudAppWidgetProvider iRoadCloudAppWidgetProvider} AppWidget.
 */
public class iRoadCloudConfigureActivity extends AppCompatActivity {

    private int mAppWidgetId;
    public final static int REGISTRATION = 21;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.activity_configuration);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        // Defaults are applied before the registration flag is read.
        Utils.setDefaultValues();
        if (extras != null) {
            // Without extras the field keeps 0; a missing id key gives INVALID_APPWIDGET_ID.
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        // Unregistered users go through registration first; completion then waits for its result.
        if (!SharedData.getPrefBoolean("register", false)) {
            Intent intentRegistration = new Intent(this, iRoadCloudRegistrationActivity.class);
            startActivityForResult(intentRegistration, REGISTRATION);
        } else
            completeWidgetInstall();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful registration result completes the install; any other ends the
        // configuration cancelled, so the host drops the widget.
        if (resultCode == RESULT_OK && requestCode == REGISTRATION)
            completeWidgetInstall();
        else
            finish();
    }

    private void completeWidgetInstall() {
        // It is the responsibility of the configuration activity to update the app widget
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        // Always starts with the "on" layout, whatever the service state.
        RemoteViews views = new RemoteViews(this.getPackageName(), R.layout.appwidget_provider_layout_on);
        appWidgetManager.updateAppWidget(mAppWidgetId, views);
        // Make sure we pass back the original appWidgetId
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        // The host needs RESULT_OK with the widget id to keep the widget placed.
        setResult(RESULT_OK, resultValue);
        finish();
    }
}
