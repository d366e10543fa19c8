/*
 * Relaunches the app when a call that was answered or placed on the device ends, using
 * isPhoneCalling to remember that a call was active.
 */
package beltedex.com.iroadcloud.utils;

import android.app.Activity;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class PhoneCallListener extends PhoneStateListener {
	private Activity activity;
	/**
	 * Set on OFFHOOK and cleared after the relaunch. The IDLE sent at registration and a ringing
	 * call that is never answered therefore do not restart the app.
	 */
	private boolean isPhoneCalling = false;
	private String TAG = "PhoneCallListener";
	
	public PhoneCallListener(Activity activity)
	{
		this.activity = activity;
	}
	public void onCallStateChanged(int state, String incomingNumber) {
		switch (state)
		{
		case TelephonyManager.CALL_STATE_RINGING:
		{
			// phone ringing

			Log.i(TAG, "RINGING, number: " + incomingNumber);
			break;
		}
		case TelephonyManager.CALL_STATE_OFFHOOK:
		{
			// active
			Log.i(TAG, "OFFHOOK");

			isPhoneCalling = true;
			break;
		}
		case TelephonyManager.CALL_STATE_IDLE:
		{
			// run when class initial and phone call ended, need detect
			// flag from CALL_STATE_OFFHOOK
			Log.i(TAG, "IDLE");

			if (isPhoneCalling)
			{

				Log.i(TAG, "restart app");

				// restart app
				Intent intent = activity.getBaseContext()
						.getPackageManager()
						.getLaunchIntentForPackage(
								activity.getBaseContext()
										.getPackageName());
				// CLEAR_TOP with SINGLE_TOP reuse the launch activity if it is already in the task
				// and close the activities above it.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				activity.startActivity(intent);

				isPhoneCalling = false;
			}
			break;
		}
		}
	}

}
