/*
 * Feeds fused location fixes from Google Play services into Detector. start() builds and connects
 * a GoogleApiClient once, and onConnected then requests high-accuracy updates every 2000 ms. Each
 * onLocationChanged keeps the fix and passes it to Detector.addLocationSample with wall-clock time
 * and speed in km/h. stop() removes the updates and drops the client. The getters read the last
 * kept fix and return 0 when there is none.
 */
package beltedex.com.iroadcloud.location;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import beltedex.com.iroadcloud.camera.LinearMap;
import beltedex.com.iroadcloud.iRoadCloudApp;
import beltedex.com.iroadcloud.utils.LogFileManager;

public class LocationDetection  implements
GoogleApiClient.ConnectionCallbacks,
GoogleApiClient.OnConnectionFailedListener,
LocationListener{

    protected static final String TAG = "LocationDetection";
    /**
     * Built by createLocationRequest before the client connects, because onConnected passes it to
     * requestLocationUpdates.
     */
    private LocationRequest mLocationRequest;
    private GoogleApiClient mGoogleApiClient=null;
    private Location mLocationLocation=null;
	/**
	 * A displacement of 0 means updates are not held back for small movement; the fastest interval
	 * works out to 1000 ms.
	 */
	public static final long UPDATE_DISPLACEMENT_IN_METERS=0;
	public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 2000;
	public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS =UPDATE_INTERVAL_IN_MILLISECONDS/2;
	/**
	 * Only logs; nothing connects until start() is called.
	 */
	public LocationDetection(){
	 	LogFileManager.addLineToLogFile("LocationDetection "+"LocationDetection");
	}
	private void connectToGoogleApiClient() {
    	LogFileManager.addLineToLogFile("LocationDetection "+"connectToGoogleApiClient");
	
	    // While a client exists, further start() calls do nothing.
	    if (mGoogleApiClient == null) {
	        createLocationRequest();
	        mGoogleApiClient =  new GoogleApiClient.Builder(iRoadCloudApp.gContext)
	        .addConnectionCallbacks(this)
	        .addOnConnectionFailedListener(this)
	        .addApi(LocationServices.API)
	        .build();
	        mGoogleApiClient.connect();
	    }
	} 
	
    @Override
    public void onConnected(Bundle connectionHint) {
         Log.i(TAG, "Connected to GoogleApiClient");
	     LogFileManager.addLineToLogFile("LocationDetection "+"Connected to GoogleApiClient");
	
        // A failure here is only logged, leaving the client connected but receiving no updates.
        try {
    	    LogFileManager.addLineToLogFile("LocationDetection "+"startLocationUpdates");
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient,
                    mLocationRequest,
                    this
            );
        } catch (SecurityException securityException) {
            // Catch exception generated if the app does not use ACCESS_FINE_LOCATION permission.
            Log.e(TAG, "Invalid location permission. " +
                    "You need to use ACCESS_FINE_LOCATION with geofences", securityException);
    	    LogFileManager.addLineToLogFile("LocationDetection "+"Invalid location permission. You need to use ACCESS_FINE_LOCATION with geofences");
    	
        } catch (Exception e1)
        {
    	    LogFileManager.addLineToLogFile("LocationDetection "+e1.getMessage());
       	
        	Log.e(TAG,e1.getMessage());
        }
    }
    @Override
    public void onConnectionSuspended(int cause) {
        // The connection to Google Play services was lost for some reason. We call connect() to
        // attempt to re-establish the connection.
        Log.i(TAG, "Connection suspended");
  	    LogFileManager.addLineToLogFile("LocationDetection "+"Connection suspended");

        // Reconnects the same client; a later onConnected requests updates again.
        mGoogleApiClient.connect();
    }
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.i(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
        LogFileManager.addLineToLogFile("LocationDetection "+
            "Connection failed: " +
            		"ConnectionResult.getErrorCode() = " +
            		 result.getErrorCode()
                    
            		);
        // The next start() then builds and connects a fresh client.
        mGoogleApiClient = null;
    }
    
    protected void start() {
    	
    	connectToGoogleApiClient();
    	
    }
    protected void stop() {
    	// Any exception or error is swallowed, including the NullPointerException raised when no
    	// client exists, so calling stop() without a client has no effect.
    	try {
        Log.i(TAG, "stopLocationUpdates");
        LogFileManager.addLineToLogFile("LocationDetection "+"stopLocationUpdates");
    	
		// Updates are only requested once connected; a client still connecting is just disconnected.
		if (mGoogleApiClient.isConnected())
			LocationServices.FusedLocationApi.removeLocationUpdates(
			        mGoogleApiClient,
			        this
			);
		mGoogleApiClient.disconnect();
		// Clearing the client lets the next start() build a new one.
		mGoogleApiClient=null;
    } catch( Exception  | Error e1)
    {
      
    }	
   
    }
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setSmallestDisplacement(UPDATE_DISPLACEMENT_IN_METERS); 
     }
    /**
     * Speed arrives in m/s and is multiplied by 3.6 to give km/h; a speed of 0 makes Detector
     * derive one from positions. The sample is stamped with System.currentTimeMillis, the clock
     * that getNewLocation extrapolates against.
     */
    @Override
	public void onLocationChanged(Location location) {
   
    	if (location != null) {
    		mLocationLocation=location;
    		
    		Detector.addLocationSample(location.getLatitude(),
               location.getLongitude(),
               System.currentTimeMillis(),
               0,
               (int)location.getBearing(),
               (int)(location.getSpeed()*3.6));
    		
    	}
         
    	 
	} 
    /**
     * Straight-line distance, in LinearMap units truncated to int, from the last fix to the given
     * map point; for example dx 30 and dy 40 give 50. It returns 0 when no fix has arrived,
     * because the NullPointerException is caught.
     */
    public int getDistanceFromTrap(long MapX,long MapY){
    	int distance=0;
		try{
			LinearMap mapGps = new LinearMap();
			LinearMap.gpsToLinear(mapGps, mLocationLocation.getLatitude(), mLocationLocation.getLongitude());
			long dx,dy;
			long distSquared;
			    
			dx = MapX -mapGps.mapX;
			dy = MapY - mapGps.mapY;
			distSquared = dx * dx + dy * dy;
			if(distSquared==0) return 0;
			distance=(int)Math.sqrt(distSquared);
		}catch(Exception e){
			return 0;
		}
    	return distance;
    }
    /**
     * Bearing of the last fix truncated to whole degrees, or 0 when there is no fix.
     */
    public int getLastLocationDirection(){
     		try{
        	return (int) mLocationLocation.getBearing();
		}catch(Exception e){
			return 0;
		}
    	
    }
    public long getLastLocationTimestamp(){
    	try{
    		return mLocationLocation.getTime();
    	}catch(Exception e){
    		return 0;
    	}
    	
    }
    
    /**
     * Last speed converted to km/h and truncated, so 10 m/s gives 36; 0 when there is no fix.
     */
    public int getLastLocationSpeed(){
    	try{
    		return (int)(mLocationLocation.getSpeed()*3.6);
    	}catch(Exception e){
    		return 0;
    	}
    	
    }
    /**
     * Null until the first fix arrives.
     */
    public Location getLastLocationLocation(){
    	
    	return mLocationLocation;
    
    }
}
