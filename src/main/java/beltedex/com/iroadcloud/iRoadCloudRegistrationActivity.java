/*
 * Collects an activation code and contact details, registers with the server, and reports success
 * to the caller as RESULT_OK. A click checks the four fields, saves the code, starts
 * TCP_ToServer.register() and polls TCP_ToServer.working on a background thread until the request
 * ends. The result flag then leads either to saving the details and confirming, or to a failure
 * alert. On start the activity also checks Google Play services and, for a fixable problem, offers
 * the system error dialog through the same alert helper.
 */
package beltedex.com.iroadcloud;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import beltedex.com.iroadcloud.communication.TCP_ToServer;
import beltedex.com.iroadcloud.utils.SharedData;

public class iRoadCloudRegistrationActivity extends AppCompatActivity {

    private EditText code;
    private EditText name;
    private EditText email;
    private EditText phone;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        // Shows the Play services alert, if one is needed, before the form is wired up.
        checkPlayServices();
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        code = (EditText) findViewById(R.id.EditTextCode);
        name = (EditText) findViewById(R.id.EditTextName);
        email = (EditText) findViewById(R.id.EditTextEmail);
        phone = (EditText) findViewById(R.id.EditTextPhone);

        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All four fields are required; a field counts as empty only at length zero, so a
                // field holding only spaces passes.
                if (code.getText().toString().length()==0 || name.getText().toString().length()==0 || email.getText().toString().length()==0 || phone.getText().toString().length()==0)
                    showAlert(R.string.error, R.string.mandatory_fields, 0, false);
                else {
                    progressBar.setVisibility(View.VISIBLE);
                    // The code is saved in preferences before register() starts. It is the same
                    // value the camera screen later puts in its mail body.
                    SharedData.setPrefString("activationCode", code.getText().toString());
                    TCP_ToServer.register();
                    new AsyncTask<Integer, Integer, Boolean>() {
                        @Override
                        protected Boolean doInBackground(Integer... params) {
                            // Waits in 500 ms steps off the UI thread while TCP_ToServer.working
                            // is set, then returns the shared TCP_ToServer.returnCode as the
                            // registration result.
                            while (TCP_ToServer.working) {
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                }
                            }
                            return TCP_ToServer.returnCode;
                        }

                        protected void onPostExecute(Boolean result) {
                            // Runs on the UI thread; the progress bar hides on both outcomes.
                            progressBar.setVisibility(View.GONE);
                            try {
                                if (result) {
                                    // Stores the four values in one string joined by '~', in the
                                    // order code, name, email, phone.
                                    SharedData.setPrefString("iRoadCloudRegistration", code.getText().toString() + '~' + name.getText().toString() + '~' + email.getText().toString() + '~' + phone.getText().toString());
                                    // Marks the saved details as not yet sent before
                                    // sendConfirmation() runs.
                                    SharedData.setPrefBoolean("iRoadCloudRegistrationSend", false);
                                    TCP_ToServer.sendConfirmation();
                                    Toast.makeText(iRoadCloudRegistrationActivity.this, R.string.registration_succeeded, Toast.LENGTH_LONG).show();
                                    Intent returnIntent = new Intent();
                                    // The widget configuration screen waits for RESULT_OK under
                                    // its REGISTRATION request before it finishes installing the
                                    // widget.
                                    setResult(RESULT_OK, returnIntent);
                                    finish();
                                } else
                                    showAlert(R.string.error, R.string.registration_failed, 0, false);
                            } catch (Exception e) {
                            }
                        }

                    }.execute();
                }
            }
        });

    }

    /**
     * Request code passed to the Play services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * resultCode is used only when isGooglePlay is true, to pick the Play services error dialog.
     */
    private void showAlert(int title, int error, final int resultCode, final boolean isGooglePlay) {

        // Built on a Holo Light themed context, so the alert keeps that look whatever the activity
        // theme is.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(iRoadCloudRegistrationActivity.this, android.R.style.Theme_Holo_Light));

        TextView alertTitle = new TextView(this);
        alertTitle.setText(title);
        alertTitle.setPadding(10, 10, 10, 10);
        alertTitle.setTextColor(Color.RED);
        alertTitle.setTextSize(24);
        alertTitle.setGravity(Gravity.CENTER);
        builder.setCustomTitle(alertTitle);

        TextView showText = new TextView(this);
        showText.setText(error);
        showText.setPadding(20, 10, 10, 10);
        showText.setTextColor(Color.BLACK);
        showText.setTextSize(16);
        builder.setView(showText);
        showText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // The alert cannot be cancelled, so only the continue button closes it.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.button_continue, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                // The error dialog opens from onPostExecute after a 125 ms background pause, while
                // dismiss() below runs at once, so this alert is closed before the Play services
                // dialog appears.
                if (isGooglePlay) {
                    new AsyncTask<Integer, Integer, Boolean>() {
                        protected void onPostExecute(Boolean result) {
                            try {
                                GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
                                if (apiAvailability != null)
                                    apiAvailability.getErrorDialog(iRoadCloudRegistrationActivity.this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
                            } catch (Exception ex) {
                                Log.i("iRoadCloudRegistration", ex.getMessage());
                            }
                        }

                        @Override
                        protected Boolean doInBackground(Integer... parms) {
                            try {
                                Thread.sleep(125);
                            } catch (InterruptedException e) {/**/}
                            return true;
                        }

                    }.execute();

                }
                try {
                    dialog.dismiss();
                } catch (Exception exx) {
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Returns true only when Play services report SUCCESS. Any other code returns false, and an
     * alert appears only if the user can resolve the error.
     */
    public boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode))
                showAlert(R.string.goole_play_services, R.string.goole_play_services_message, resultCode, true);
            return false;
        }
        return true;
    }
}
