package beltedex.com.iroadcloud;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import beltedex.com.iroadcloud.communication.TCP_ToServer;
import beltedex.com.iroadcloud.location.Detector;

/**
 * Reports a trap of the type in the extra "location" (CAM, GUN or POL) at the current position,
 * typed by the driver (":0"), then closes. With no position yet nothing is sent.
 */
public class iRoadCloudReportActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Detector.getLatitude() > 0.0) {
            TCP_ToServer.checkForUpdate(getIntent().getStringExtra("location") + Detector.getLatitude() + ":" + Detector.getLongitude() + ":" + Detector.GetDirection() + ":0");
            Toast.makeText(this, R.string.thanks, Toast.LENGTH_LONG).show();
        }
        finish();
    }
}
