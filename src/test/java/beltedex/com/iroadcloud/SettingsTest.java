/*
 * Drives the setup screen and the monthly log through Robolectric on the app that AppHost sets up.
 * The first test opens the screen from the main menu and checks the stored values it shows. It
 * then checks that the recording and speaker toggles reach the service and SoundUtils at once, and
 * that edited fields reach SharedData when the screen pauses. The second writes log files for past
 * months, restarts the app to prune them, and checks what is read back and what the send button
 * attaches.
 */
package beltedex.com.iroadcloud;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import beltedex.com.iroadcloud.utils.LogFileManager;
import beltedex.com.iroadcloud.utils.SharedData;
import beltedex.com.iroadcloud.utils.SoundUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppHost {

    @Test
    public void settingsFromTheMenuShowStoredValuesAndChangesReachTheirReaders() throws Exception {
        MainActivity main = start();
        startedActivities();
        shadowOf(main).clickMenuItem(R.id.ic_menu_manage);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(iRoadCloudSetupActivity.class.getName(), open.getComponent().getClassName());

        ActivityController<iRoadCloudSetupActivity> controller = Robolectric.buildActivity(iRoadCloudSetupActivity.class, open).setup();
        iRoadCloudSetupActivity screen = controller.get();
        // The screen shows voice on, recording off and the same 60 and 22 that the reads at the
        // end fall back to.
        assertTrue(((CheckBox) screen.findViewById(R.id.CheckBoxVoice)).isChecked());
        assertFalse(((CheckBox) screen.findViewById(R.id.Recording)).isChecked());
        assertEquals("60", text(screen, R.id.SampleRate));
        assertEquals("22", text(screen, R.id.soundLimit));

        // A set CANCELLED_FLAG means the microphone is not listening; one click on Recording must
        // clear it.
        assertTrue((boolean) ReflectionHelpers.getField(service, "CANCELLED_FLAG"));
        screen.findViewById(R.id.Recording).performClick();
        assertFalse("microphone listening", (boolean) ReflectionHelpers.getField(service, "CANCELLED_FLAG"));

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // By default a sound plays in communication mode; after the external speaker box is
        // clicked the same sound must leave the mode normal.
        SoundUtils.play(R.raw.button_press);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        SoundUtils.reset();
        screen.findViewById(R.id.EXTERNAL_PHONE_SPEAKER).performClick();
        SoundUtils.play(R.raw.button_press);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

        ((EditText) screen.findViewById(R.id.soundLimit)).setText("35");
        ((EditText) screen.findViewById(R.id.SampleRate)).setText("");
        // Pausing stores the fields: 35 is saved, while the emptied rate must still read as 60.
        controller.pause();
        assertEquals(35, SharedData.getPrefInt("soundLimit", 22));
        assertEquals(60, SharedData.getPrefInt("SampleRate", 60));
    }

    /**
     * The name holds the month only, not the year, so monthsAgo 12 names the same file as 0.
     */
    private File log(int monthsAgo) {
        Calendar month = Calendar.getInstance();
        month.add(Calendar.MONTH, -monthsAgo);
        return new File(app.getFilesDir(), "Log" + new SimpleDateFormat("MM").format(month.getTime()) + ".txt");
    }

    @Test
    public void monthlyLogIsReadOverTwoMonthsCleanedAtStartAndMailed() throws Exception {
        Files.write(log(1).toPath(), "last month\n".getBytes());
        Files.write(log(2).toPath(), "two months ago\n".getBytes());
        Files.write(log(3).toPath(), "three months ago\n".getBytes());
        // Starting the app again must delete the logs from two and three months ago but keep last
        // month's.
        app.onCreate();
        assertFalse(log(2).exists());
        assertFalse(log(3).exists());

        service.start(1);
        String read = LogFileManager.readLogFile();
        // This month's text, holding the service start entry, must come before last month's, which
        // ends the result.
        assertTrue(read, read.contains("LocationServiceService start") && read.endsWith("last month\n"));

        iRoadCloudSetupActivity screen = Robolectric.buildActivity(iRoadCloudSetupActivity.class).setup().get();
        screen.findViewById(R.id.sendLog).performClick();
        // The started intent wraps the mail intent in EXTRA_INTENT; its attachment must equal this
        // month's log byte for byte.
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        File attached = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(new String(Files.readAllBytes(log(0).toPath())), new String(Files.readAllBytes(attached.toPath())));
    }
}
