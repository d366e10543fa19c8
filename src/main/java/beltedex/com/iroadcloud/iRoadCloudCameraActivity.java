/*
 * Takes a report photo and hands it to a mail app. onCreate points the system camera at a new file
 * in the Temp folder, and the path survives recreation through the saved state. onActivityResult
 * attaches that file to a send intent and closes the activity.
 */
package beltedex.com.iroadcloud;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;

import java.io.File;

import beltedex.com.iroadcloud.location.Detector;
import beltedex.com.iroadcloud.utils.SharedData;
import beltedex.com.iroadcloud.utils.Utils;

public class iRoadCloudCameraActivity extends AppCompatActivity {

    private String mCameraWorkingPath;
    /**
     * Request code that ties the camera result back to this activity in onActivityResult.
     */
    private static final int CAMERA_REQUEST = 1888;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (savedInstanceState != null) {
            // Recreated while the camera is open: its result belongs to the saved file.
            mCameraWorkingPath = savedInstanceState.getString("cameraWorkingPath");
            return;
        }

        String photoPath = Utils.getPath("Temp");
        // The file name from Utils.getFileName is appended to the Temp folder path, and
        // EXTRA_OUTPUT makes the camera app write the picture there.
        mCameraWorkingPath = photoPath + Utils.getFileName();
        File photo = Utils.openFile(mCameraWorkingPath);
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
        startActivityForResult(cameraIntent, CAMERA_REQUEST);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the path so a recreated instance still knows which file the camera is writing.
        outState.putString("cameraWorkingPath", mCameraWorkingPath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            // A cancelled capture or another request code skips sending, but finish() still runs.
            if (requestCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK) {

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("image/png");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"reports@mail.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.send_image_subject));
                // The body adds the stored activation code, empty if none is saved, and a map link
                // built from the current latitude and longitude.
                emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.send_image_body) + "\nUser:" + SharedData.getPrefString("activationCode", "") + "\nhttps://www.google.co.il/maps?q=loc:" + Detector.getLatitude() + ',' + Detector.getLongitude());
                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                emailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // Attaches the same file the camera was told to write.
                emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(Utils.openFile(mCameraWorkingPath)));
                startActivity(Intent.createChooser(emailIntent, getString(R.string.send_image_subject)));
            }
        }
        catch(Exception ex) {}
        // Runs after any result or caught exception, so the activity closes behind the chooser.
        finish();
    }

}
