/*
 * Plays short alert clips from raw resources through one shared instance that play() creates on
 * first use. The first construction records the device's audio mode and speakerphone state in
 * static fields. Each construction then switches to communication mode with the speakerphone on,
 * unless EXTERNAL_PHONE_SPEAKER is set. reset() restores the recorded settings, releases the
 * players and drops the instance, so the next play() builds a fresh one.
 */
package beltedex.com.iroadcloud.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import beltedex.com.iroadcloud.R;
import beltedex.com.iroadcloud.iRoadCloudApp;

public class SoundUtils {
    public static SoundUtils soundUtils = null;
    private static final String TAG = "SoundUtils";

    /**
     * Static and never cleared, so mode and speakerPhoneOn keep the state seen before the first
     * instance changed it, even across reset().
     */
    private static boolean setDefaults = false;
    private static int mode;
    private static boolean speakerPhoneOn;

    private MediaPlayer buttonPress;
    private MediaPlayer cameraSound;
    private MediaPlayer ka2BeeRadar;
    private MediaPlayer laserGun;
    private MediaPlayer laserSound;
    private MediaPlayer radarSound;
    private MediaPlayer speedCamera;

    private AudioManager audio;

    public SoundUtils() {
        try {
            audio = (AudioManager) iRoadCloudApp.gContext.getSystemService(Context.AUDIO_SERVICE);
            if (!setDefaults) {
                setDefaults = true;
                mode = audio.getMode();
                speakerPhoneOn = audio.isSpeakerphoneOn();
            }

            // Use communication mode with the speakerphone unless the external speaker is preferred
            if (!SharedData.getPrefBoolean("EXTERNAL_PHONE_SPEAKER", false)) {
                audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audio.setSpeakerphoneOn(true);             	
            } else {
                // When the external speaker is preferred, the recorded settings are put back,
                // undoing what an earlier instance may have set.
                audio.setMode(mode);
                audio.setSpeakerphoneOn(speakerPhoneOn);               	
            }

            // MediaPlayer.create returns null when a clip cannot be prepared, and an exception
            // stops the remaining assignments. playSound skips any null player.
            buttonPress = MediaPlayer.create(iRoadCloudApp.gContext, R.raw.button_press);
            cameraSound = MediaPlayer.create(iRoadCloudApp.gContext, R.raw.camera_sound);
            ka2BeeRadar = MediaPlayer.create(iRoadCloudApp.gContext, R.raw.ka2_bee_radar);
            laserGun = MediaPlayer.create(iRoadCloudApp.gContext, R.raw.laser_gun);
            laserSound = MediaPlayer.create(iRoadCloudApp.gContext, R.raw.laser_sound);
            radarSound = MediaPlayer.create(iRoadCloudApp.gContext, R.raw.radar_sound);
            speedCamera = MediaPlayer.create(iRoadCloudApp.gContext, R.raw.speed_camera);
        } catch (Exception e) {
            Log.i("SoundUtils", e.toString());
        }
    }

    public void playSound(int type) {

        if (audio != null) {
            // Nothing plays while the ring stream volume is 0, so a silenced ringer mutes these
            // alerts. An id that is not listed below is ignored.
            if (audio.getStreamVolume(AudioManager.STREAM_RING) > 0) {
                switch (type) {
                    case (R.raw.button_press):
                        if (buttonPress != null) {
                            buttonPress.start();
                        }
                        break;
                    case (R.raw.camera_sound):
                        if (cameraSound != null) {
                            cameraSound.start();
                        }
                        break;
                    case (R.raw.ka2_bee_radar):
                        if (ka2BeeRadar != null) {
                            ka2BeeRadar.start();
                        }
                        break;
                    case (R.raw.laser_gun):
                        if (laserGun != null) {
                            laserGun.start();
                        }
                        break;
                    case (R.raw.laser_sound):
                        if (laserSound != null) {
                            laserSound.start();
                        }
                        break;
                    case (R.raw.radar_sound):
                        if (radarSound != null) {
                            radarSound.start();
                        }
                        break;
                    case (R.raw.speed_camera):
                        if (speedCamera != null) {
                            speedCamera.start();
                        }
                        break;
                }
            }
        }
    }

    /**
     * False while no players exist, before the first play() or after reset().
     */
    public static boolean checkMediaPlayer() {
        // Copied into a local so that a concurrent reset() setting soundUtils to null cannot break
        // the loop partway through.
        SoundUtils s = soundUtils;
        if (s != null)
            for (MediaPlayer player : s.players())
                if (player != null && player.isPlaying())
                    return true;
        return false;
    }

    private MediaPlayer[] players() {
        // The array is rebuilt from the current fields on every call, and its order carries no
        // meaning.
        return new MediaPlayer[]{buttonPress, cameraSound, ka2BeeRadar, laserGun, laserSound, radarSound, speedCamera};
    }

    public static void stopMediaPlayer() {
    }

    public static void play(int id) {
        if (soundUtils == null) {
            soundUtils = new SoundUtils();
        }
        // id must be one of the R.raw ids matched in playSound.
        soundUtils.playSound(id);
    }

    public static void reset() {
        if (soundUtils != null) {
            // Puts back the mode and speakerphone state recorded before any instance changed them.
            soundUtils.audio.setMode(mode);
            soundUtils.audio.setSpeakerphoneOn(speakerPhoneOn);
            for (MediaPlayer player : soundUtils.players())
                if (player != null && player.isPlaying())
                    // a clip still sounding is released when it ends
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer done) {
                            done.release();
                        }
                    });
                else if (player != null)
                    player.release();
            // Cleared last, so a play() after reset() creates a new instance and applies the
            // speaker preference again.
            soundUtils = null;
        }
    }
}
