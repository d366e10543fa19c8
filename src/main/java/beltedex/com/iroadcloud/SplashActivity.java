/*
 * Shows a splash layout with the screen kept awake and closes itself about 1.5 seconds after
 * gaining window focus. The wait runs on a background thread, so the UI thread stays free.
 */
package beltedex.com.iroadcloud;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.gc();
        setContentView(R.layout.activity_splash);
        Window wind = this.getWindow();
        wind.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // This runs on every focus gain, so regaining focus before the wait ends starts a second
        // timer, and each timer calls finish().
        if(hasFocus) {
            new AsyncTask<Integer, Integer, Boolean>() {
                protected void onPostExecute(Boolean result) {
                    try {
                        finish();
                    } catch (Exception | Error error) {}
                }

                @Override
                protected Boolean doInBackground(Integer... parms) {
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {/**/}
                    return true;
                }

            }.execute();
        }
    }

}
