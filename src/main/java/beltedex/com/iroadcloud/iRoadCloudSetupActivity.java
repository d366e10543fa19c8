/*
 * Binds four check boxes and two number fields to SharedData preferences, and wires a button that
 * hands the log file to LogFileManager.sendEmail. Each box writes its key from its own listener as
 * soon as it changes, while the two numbers are parsed and written only in onPause, so a typed
 * number reaches the preferences only once the screen is left.
 */
package beltedex.com.iroadcloud;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import beltedex.com.iroadcloud.location.LocationServiceManager;
import beltedex.com.iroadcloud.utils.LogFileManager;
import beltedex.com.iroadcloud.utils.SharedData;

/**
 * Settings: each box and number shows its stored value (with the default its reader uses) and
 * is saved back; boxes at once, numbers when the screen is left.
 */
public class iRoadCloudSetupActivity extends AppCompatActivity {

    /**
     * Read by the same index as CHECK_IDS: entry i of both arrays belongs to one box, so the two
     * arrays must keep the same order and length.
     */
    private static final String[] CHECK_KEYS = {"CheckBoxVoice", "Recording", "EXTERNAL_PHONE_SPEAKER", "OperatorCode"};
    private static final int[] CHECK_IDS = {R.id.CheckBoxVoice, R.id.Recording, R.id.EXTERNAL_PHONE_SPEAKER, R.id.OperatorCode};

    private EditText mSampleRate;
    private EditText mSoundLimit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);

        for (int i = 0; i < CHECK_KEYS.length; i++) {
            // A final copy per pass, so each anonymous listener keeps its own box's key.
            final String key = CHECK_KEYS[i];
            CheckBox box = (CheckBox) findViewById(CHECK_IDS[i]);
            // The stored value is set before the listener is attached, so showing it neither
            // writes it back nor starts recording.
            box.setChecked(SharedData.getPrefBoolean(key, false));
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    SharedData.setPrefBoolean(key, checked);
                    // start listening for laser guns now, not only at the service's next start
                    if (checked && key.equals("Recording"))
                        LocationServiceManager.startaudioRecordCommand();
                }
            });
        }

        mSampleRate = (EditText) findViewById(R.id.SampleRate);
        // With nothing stored, 60 is shown; the leading "" turns the int into text for setText.
        mSampleRate.setText("" + SharedData.getPrefInt("SampleRate", 60));
        mSoundLimit = (EditText) findViewById(R.id.soundLimit);
        mSoundLimit.setText("" + SharedData.getPrefInt("soundLimit", 22));

        findViewById(R.id.sendLog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogFileManager.sendEmail(iRoadCloudSetupActivity.this);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both numbers are saved here because onPause runs whenever the screen is left, including
        // when it finishes.
        saveNumber(mSampleRate, "SampleRate");
        saveNumber(mSoundLimit, "soundLimit");
    }

    private void saveNumber(EditText field, String key) {
        try {
            // trim lets " 45 " through as 45; text that is empty, not a number or too large for an
            // int throws and is skipped.
            SharedData.setPrefInt(key, Integer.parseInt(field.getText().toString().trim()));
        } catch (NumberFormatException e) {
            // an empty or bad number keeps the stored value
        }
    }
}
