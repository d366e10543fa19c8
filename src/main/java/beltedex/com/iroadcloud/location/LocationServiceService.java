/*
 * Android service, both bound and started, that runs location detection, polls the server,
 * announces nearby traps with sounds, and can listen on the microphone for an acoustic signal to
 * report to the server. start registers a caller in mOriginators and starts the shared
 * LocationDetection. Through runUpdate it also starts a pair of worker threads. stop clears the
 * callers, ends detection and the workers, refreshes the widget and cancels recording. The trap
 * thread keeps mTrapsData current, and the getters read it from other threads. Recording runs on
 * its own thread, controlled by the CANCELLED_FLAG, started and recordTask fields.
 */
package beltedex.com.iroadcloud.location;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.location.Location;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.Date;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import beltedex.com.iroadcloud.MainActivity;
import beltedex.com.iroadcloud.R;
import beltedex.com.iroadcloud.camera.Camera;
import beltedex.com.iroadcloud.communication.TCP_ToServer;
import beltedex.com.iroadcloud.fftpack.RealDoubleFFT;
import beltedex.com.iroadcloud.iRoadCloudAppWidgetProvider;
import beltedex.com.iroadcloud.utils.LogFileManager;
import beltedex.com.iroadcloud.utils.SharedData;
import beltedex.com.iroadcloud.utils.SoundUtils;

public class LocationServiceService extends Service{

    private final static String TAG = "LocationServiceService";

    /**
     * Set by onStartCommand; the manager reads it to decide whether it must also start the
     * service.
     */
    private boolean mOnStartCommandCalled = false;
    /**
     * Replaced rather than reset by each runUpdate. stop sets the current flag false, so the
     * running pair exits after its current sleep.
     */
    private volatile AtomicBoolean mGetUpdateRunning = new AtomicBoolean(false);
    private TrapsData mTrapsData = new TrapsData();
    /**
     * Id of the last trap announced in full, and the time it was first announced; these keep the
     * same trap from being announced again on every pass.
     */
    private int mLastId = -1;
    private long mLastIdTime = 0;

    /**
     * Distinct caller codes passed to start; a 2 here makes the trap thread refresh the widget.
     */
    private Vector<Integer> mOriginators = new Vector<Integer>();
    /**
     * Static, so it outlives one service instance. Non-null means detection is active, and both
     * worker loops run only while it is.
     */
    private static LocationDetection mLocationDetection = null;

    @Override
    public void onCreate()
    {
        super.onCreate();
        LogFileManager.addLineToLogFile(TAG + " onCreate");

        // Normally mLocationDetection is still null here, so this does nothing until start()
        // creates detection.
        runUpdate();
    }

    private void runUpdate()
    {
        // Starts a new pair only when the current flag is false, so a second start() while the
        // pair runs adds no threads.
        if ((!mGetUpdateRunning.get())&&(mLocationDetection != null))
        {
            // Each pair of threads keeps its own flag, so a pair left sleeping by stop() ends even
            // when start() runs again before it wakes.
            final AtomicBoolean running = mGetUpdateRunning = new AtomicBoolean(true);
            //get live update from cloud
            Log.i(TAG, "Start Working1....");
            Thread thread = new Thread() {
                public void run() {

                    while(running.get() && (mLocationDetection != null))
                    {
                        // A failure in checkForUpdate or in a sleep is swallowed, so the loop
                        // keeps polling.
                        try {
                            TCP_ToServer.checkForUpdate("");
                            Log.i(TAG, "Working1....");
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                            }
                            // Waits SampleRate seconds, clamped to 60..600, after the 1 s pause:
                            // 30 gives 60 s, 120 gives 120 s and 900 gives 600 s.
                            long waitFor = Math.max(SharedData.getPrefInt("SampleRate", 60),60);
                            waitFor = Math.min(waitFor,600);
                            waitFor = waitFor * 1000;
                            try {
                                Thread.sleep(waitFor);
                            } catch (InterruptedException e) {
                            }
                        }
                        catch (Exception e) {
                        }
                    }
                    // Marks this pair finished, so that runUpdate can start a new pair if this
                    // flag is still the current one.
                    running.set(false);
                };
            };
            thread.start();

            //check camera's on fly
            thread = new Thread() {
                public void run() {
                    Log.i(TAG, "Start Working2....");

                    int oldAlert = -1;
                    do
                    {
                        try {
                            Log.i(TAG, "Working2....");
                            // CheckTraps may return null. The check below treats null like a green
                            // result, and the getters then fall back to their defaults.
                            mTrapsData = Detector.CheckTraps(false);
                            if ((mTrapsData != null)&&(mTrapsData.displayCode != TrapsData.AlertGreen)) {
                                // A new trap id gets one full announcement, chosen by trap type: a
                                // voice clip when CheckBoxVoice is set, otherwise a tone.
                                if (mLastId != mTrapsData.id) {
                                    boolean voice = SharedData.getPrefBoolean("CheckBoxVoice", false);
                                    if (mTrapsData.type == Camera.typePolice) {
                                        SoundUtils.play(voice?R.raw.ka2_bee_radar:R.raw.radar_sound);
                                    } else if (mTrapsData.type == Camera.typeGun) {
                                        SoundUtils.play(voice?R.raw.laser_gun:R.raw.laser_sound);
                                    }
                                    else
                                    {
                                        SoundUtils.play(voice?R.raw.speed_camera:R.raw.camera_sound);
                                    }

                                    mLastId = mTrapsData.id;
                                    mLastIdTime = new Date().getTime();
                                    // Starts one level below the current level, so the next idle
                                    // pass plays the tone once more. At displayCode 3, oldAlert
                                    // becomes 2; the next pass plays a tone and sets it to 3, and
                                    // later passes stay silent until the level rises to 4.
                                    oldAlert = mTrapsData.displayCode - 1;
                                }
                                else if (!SoundUtils.checkMediaPlayer()) {
                                    if (oldAlert < mTrapsData.displayCode) {
                                        oldAlert = mTrapsData.displayCode;
                                        if (mTrapsData.type == Camera.typePolice) {
                                            SoundUtils.play(R.raw.radar_sound);
                                        } else if (mTrapsData.type == Camera.typeGun) {
                                            SoundUtils.play(R.raw.laser_sound);
                                        }
                                        else
                                        {
                                            SoundUtils.play(R.raw.camera_sound);
                                        }
                                    }
                                }
                            }
                            else
                            {
                                oldAlert = -1;
                                // mLastIdTime is set only when a trap is first announced. Once an
                                // hour has passed since then and no alert is showing, the same
                                // trap can be announced again.
                                if ((new Date().getTime()-mLastIdTime)>3600*1000)
                                {
                                    mLastId = -1;
                                }
                            }
                            // Refreshes the widget on each pass for every stored caller code 2.
                            for (Integer x : mOriginators) {
                                if (x == 2)//widget
                                {
                                    sendUIUpdateToWidget();
                                }
                            }
                        }
                        catch (Exception e) {
                            //ignore
                        }

                        try {
                            // Trap checks repeat about every 1.1 s, plus the time CheckTraps
                            // takes.
                            Thread.sleep(1100);
                        } catch (InterruptedException e) {
                        }

                    }while(running.get() && (mLocationDetection != null));
                };
            };
            thread.start();
        }
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        LogFileManager.addLineToLogFile(TAG + " onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy()
    {
        LogFileManager.addLineToLogFile(TAG + " onDestroy");
        // Ends the worker loops, location updates and the microphone with the service.
        stop();
        super.onDestroy();
    }

    @Override
    public void onRebind(Intent intent)
    {
        LogFileManager.addLineToLogFile(TAG + " onRebind");
        super.onRebind(intent);
    }


    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        LogFileManager.addLineToLogFile(TAG + " onTaskRemoved");
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onStart(Intent intent, int startId)
    {
        LogFileManager.addLineToLogFile(TAG + " onStart");
        super.onStart(intent,startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogFileManager.addLineToLogFile(TAG + " onStartCommand");
        mOnStartCommandCalled = true;
        // START_STICKY asks the system to recreate the service after it is killed; onStartCommand
        // itself does not call start(), so detection is not resumed here.
        return START_STICKY;
    }

    private final IBinder mBinder = new LocalBinder();


    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Works only for clients in the same process, which cast the binder and call the service
     * object directly.
     */
    public class LocalBinder extends Binder {
        LocationServiceService getService() {
            // Return this instance of LocalService so clients can call public methods
            return LocationServiceService.this;
        }
    }

    /**
     * Stop using GPS listener
     */
    public void stop(){
        LogFileManager.addLineToLogFile(TAG + " stop");

        // Clearing the callers stops widget refreshes at once; the worker threads exit only after
        // their current sleep.
        mOriginators.removeAllElements();

        if(mLocationDetection != null){
            LogFileManager.addLineToLogFile(TAG + " stop location");
            // Either clearing the flag or nulling detection is enough to end both worker loops at
            // their next check.
            mGetUpdateRunning.set(false);
            mLocationDetection.stop();
            mLocationDetection = null;
        }
        // Sent whether or not detection was running.
        sendUIUpdateToWidget();
        // Only raises the cancel flag; the recording thread releases the microphone at its next
        // pass.
        audioRecordCommand(false);
    }

    public void start(int originator) {
        LogFileManager.addLineToLogFile(TAG + " start");

        // Duplicate callers are stored once: calling start(2) twice leaves a single 2.
        boolean alreadyStarted = false;
        for (Integer x : mOriginators) {
            if ( x == originator)
                alreadyStarted = true;
        }
        if (!alreadyStarted)
            mOriginators.add(originator);

        if(mLocationDetection == null){
            mLocationDetection = new LocationDetection();
        }
        LogFileManager.addLineToLogFile(TAG + " start location");
        // Called on every start, also when detection already existed.
        mLocationDetection.start();
        runUpdate();
        // Recording resumes only if the Recording preference is on; audioRecordCommand ignores the
        // call while a recording is active.
        if (SharedData.getPrefBoolean("Recording", false))
        {
            audioRecordCommand(true);
        }
    }

    public void startaudioRecordCommand() {
        audioRecordCommand(true);
    }

    public boolean didOnStartCommandCalled()
    {
        return mOnStartCommandCalled;
    }

    public long getLastLocationTimestamp()
    {
        long ret = 0;
        if(mLocationDetection != null){
            ret = mLocationDetection.getLastLocationTimestamp();
        }
        return ret;
    }

    public int getLastLocationSpeed()
    {
        int ret = 0;
        if(mLocationDetection != null){
            ret = mLocationDetection.getLastLocationSpeed();
        }
        return ret;
    }

    public Location getLastLocationLocation()
    {
        Location ret = null;
        if(mLocationDetection != null){
            ret = mLocationDetection.getLastLocationLocation();
        }
        return ret;
    }

    /**
     * Unlike the three getters above, this one relies on catching the exception when detection is
     * null.
     */
    public int getLastLocationDirection()
    {
        int ret = 0;
        try {
            ret = mLocationDetection.getLastLocationDirection();
        }catch (Exception e) {
            //ignore
        }
        return ret;
    }

    public int getDistanceFromTrap()
    {
        int ret = 0;
        try {
            // Measures the distance to the map position of the last trap found by the trap thread;
            // with no detection or a null mTrapsData the result is 0.
            ret = mLocationDetection.getDistanceFromTrap(mTrapsData.cMapX,mTrapsData.cMapY);
        }catch (Exception e) {
            //ignore
        }
        return ret;
    }

    public int getDistanceFromCamera(int x,int y)
    {
        int ret = 0;
        try {
            ret = mLocationDetection.getDistanceFromTrap(x,y);
        }catch (Exception e) {
            //ignore
        }
        return ret;
    }

    public int getLastAlert()
    {
        // A null mTrapsData throws here and leaves the AlertGreen default.
        byte ret = TrapsData.AlertGreen;
        try {
            ret = mTrapsData.displayCode;
        }catch (Exception e) {
            //ignore
        }
        return ret;
    }

    public int getLastType()
    {
        // A null mTrapsData leaves Camera.typeGun as the default, while the manager falls back to
        // 1 when no service is bound.
        byte ret = Camera.typeGun;
        try {
            ret = mTrapsData.type;
        }catch (Exception e) {
            //ignore
        }
        return ret;
    }

    /**
     * Public and mutable; its current contents are sent as EXTRA_APPWIDGET_IDS with every widget
     * update.
     */
    public static int[] ids = {};
    /**
     * Broadcasts ACTION_APPWIDGET_UPDATE to the widget provider. Failures are logged rather than
     * thrown, so the trap loop keeps running.
     */
    private void sendUIUpdateToWidget() {

        try {
            Intent updateIntent = new Intent(this,iRoadCloudAppWidgetProvider.class);
            updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            sendBroadcast(updateIntent);
        }
        catch (Exception e)
        {
            LogFileManager.addLineToLogFile(TAG +  " sendUIUpdateToWidget:" + e.getMessage());
        }
    }

    private RealDoubleFFT transformer;
    private int frequency = 44100;
    private int channelConfiguration = AudioFormat.CHANNEL_IN_MONO;
    private int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Samples per read and FFT size; at 44100 Hz one block covers about 5.8 ms.
     */
    int blockSize = 256;
    /**
     * started keeps the recording loop going. CANCELLED_FLAG starts true, which means no recording
     * is wanted and lets the first audioRecordCommand(true) through.
     */
    volatile boolean started = false;
    volatile boolean CANCELLED_FLAG = true;

    /**
     * The current recording; a loop that is no longer it ends at its next pass.
     */
    volatile RecordAudio recordTask = null;

    /**
     * true starts a new recording only when the previous one was cancelled, and replaces
     * recordTask so that any older loop still running ends; false only raises CANCELLED_FLAG.
     */
    public void audioRecordCommand(boolean start)
    {
        if (start) {
            if (CANCELLED_FLAG) {
                transformer = new RealDoubleFFT(blockSize);
                started = true;
                CANCELLED_FLAG = false;
                recordTask = new RecordAudio();
                // Only starts a thread and returns at once.
                recordTask.doInBackground();
            }
        }
        else
            CANCELLED_FLAG = true;
    }

    private class RecordAudio{

        AudioRecord audioRecord;
        /**
         * lastCall marks the start of the current 2 s window of loud blocks; counter counts the
         * loud blocks inside it.
         */
        private long lastCall = 0;
        private int counter = 0;

        protected void doInBackground() {

            Thread thread = new Thread(){

                public void run() {
                    try {
                        // Minimum size for these settings; it becomes the recorder's internal
                        // buffer, separate from the 256-sample read buffer.
                        int bufferSize = AudioRecord.getMinBufferSize(frequency,
                                channelConfiguration, audioEncoding);

                        audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, frequency,
                                channelConfiguration, audioEncoding, bufferSize);


                        short[] buffer = new short[blockSize];

                        audioRecord.startRecording();

                        //bufferReadResult is number of samples read into buffer

                        // started is a boolean, it is set true when we want to start the loop
                        // CANCELED_FLAG we use to determine if we need to stop because canceled

                        while (started) {
                            // An older loop that sees a newer recordTask releases only its own
                            // recorder and leaves started alone, because the new loop depends on
                            // it.
                            if (CANCELLED_FLAG || recordTask != RecordAudio.this) {
                                if (recordTask == RecordAudio.this)
                                    started = false;
                                // we want the inner loop to stop; release() stops the recorder first
                                try {
                                    audioRecord.release();
                                } catch (IllegalStateException e) {
                                    Log.e("Stop failed", e.toString());
                                }
                                break;
                            } else {
                                // Blocks until up to blockSize samples are read; a zero or
                                // negative result, which signals an error, skips the block.
                                int bufferReadResult = audioRecord.read(buffer, 0, blockSize);
                                if (bufferReadResult > 0) {
                                    // Sized to the samples actually read, so with fewer than 236
                                    // samples the window of indices 229..235 is only partly
                                    // present.
                                    double[] toTransform = new double[bufferReadResult];
                                    for (int i = 0; i < blockSize && i < bufferReadResult; i++) {
                                        // Scales to the range -1 up to just under 1: -32768 gives
                                        // -1.0 and 16384 gives 0.5.
                                        toTransform[i] = buffer[i] / 32768.0; // signed 16 bit
                                    }

                                    // Starts at 0, so only positive transformed values can count
                                    // as loud.
                                    double maxRead = 0;
                                    try
                                    {
                                        // Transforms in place, so from here toTransform holds FFT
                                        // output rather than samples.
                                        transformer.ft(toTransform);
                                        // strongest magnitude in the bins around 20 kHz
                                        for (int i = 0; i < toTransform.length; i++) {
                                            if ((i >= 229)&&(i <= 235)&&(maxRead < toTransform[i]*10)) {
                                                maxRead = toTransform[i]*10;
                                            }
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        Log.e("transformer failed", e.toString());
                                    }

                                    // Threshold read from preferences on each block, default 22,
                                    // and compared with the scaled peak.
                                    int soundLimit = SharedData.getPrefInt("soundLimit", 22);
                                    if (maxRead > soundLimit) {
                                        // A hit more than 2 s after the window start opens a new
                                        // window, and later hits do not extend it. Hits at 0, 0.3
                                        // and 0.6 s count 1, 2 and 3 and report; hits at 0, 1.5
                                        // and 2.5 s count 1 and 2, then reset to 1.
                                        if (new Date().getTime() - lastCall > 2000) {
                                            counter = 0;
                                            lastCall = new Date().getTime();
                                        }
                                        counter++;
                                        // Three loud blocks inside one window trigger the report.
                                        if (counter > 2) {
                                            // After reporting, the microphone is not read for
                                            // about 61 s. A cancel, or a newer recording, is
                                            // noticed only after that pause.
                                            TCP_ToServer.checkForUpdate("GUN"+Detector.getLatitude()+":"+Detector.getLongitude()+":"+Detector.GetDirection()+":1");
                                            MainActivity.mShowThanks = true;
                                            try {
                                                Thread.sleep(1000);
                                            } catch (InterruptedException e) {
                                            }
                                            // Sends right after the report the same empty request
                                            // that the update thread sends periodically.
                                            TCP_ToServer.checkForUpdate("");
                                            try {
                                                Thread.sleep(60000);
                                            } catch (InterruptedException e) {
                                            }
                                            counter = 0;
                                        }
                                    }
                                }
                            }
                            try {
                                // Pause between blocks: with the 5.8 ms read this allows about 7
                                // to 8 blocks per second.
                                Thread.sleep(125);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                    catch (Exception e) {
                        // On any error the recorder, if any, is stopped and released, and the listener
                        // restarted on a new thread after 5 s while this recording is still wanted.
                        try {
                            audioRecord.release();
                        } catch (Exception e2) {
                            Log.e("RecordAudio failed", e.toString());
                        }
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e3) {
                        }
                        if (!CANCELLED_FLAG && recordTask == RecordAudio.this)
                            doInBackground();
                    }
                }
            };
            thread.start();
        }

    }
}
