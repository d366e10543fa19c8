/*
 * Static helpers for runtime permission checks and requests, storage folders, time-based photo
 * file names, path splitting and first-run preference defaults. On API 23 and later,
 * didLocationApproved only checks location grants, while callPrivilegeApprove asks for every
 * missing permission it checks. getPath prefers a folder under external storage and falls back to
 * the app's private files through iRoadCloudApp.gContext. openFile rebuilds a File from a path by
 * way of getDirectory and getFilename.
 */
package beltedex.com.iroadcloud.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;

import java.io.File;
import java.util.Date;
import java.util.Vector;

import beltedex.com.iroadcloud.iRoadCloudApp;

public class Utils
    {
	/**
	 * Returns true below API 23, when context is null, or when both location permissions are
	 * granted; if a check throws, only the denials collected before it count.
	 */
	public static boolean didLocationApproved(Context context) 
	{
  	 	Vector<String> permissions = new Vector<String>();

		try
		{
			if (android.os.Build.VERSION.SDK_INT >= 23)
			{
				if((context != null) && ( context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED))
				 	permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
				if((context != null) && ( context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED))
				 	permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
			}
		} 
		catch (final Exception e)
		{
		} 
		catch (final Error e)
		{
		}
	    if (  permissions.size() == 0)  return true;
	    else return false;

	 }
     
	public static void callPrivilegeApprove(Activity activity) 
	{
		if (android.os.Build.VERSION.SDK_INT >= 23)
		{
			Vector<String> permissions = new Vector<String>();
      		if((activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED))
     			permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      		if((activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED))
     			permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
      		if((activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED))
     			permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
      		if((activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED))
     			permissions.add(Manifest.permission.CAMERA);
      		if((activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED))
     			permissions.add(Manifest.permission.RECORD_AUDIO);
      		if((activity.checkSelfPermission(Manifest.permission.MODIFY_AUDIO_SETTINGS) != PackageManager.PERMISSION_GRANTED))
     			permissions.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);

     		// Copies the denied names into an array so they go in one request, with request code
     		// 1; nothing is asked when all are granted.
     		String[] permissionsarray = new String[permissions.size()];
     		for(int i=0; i<permissions.size(); i++)
     			permissionsarray[i] = permissions.get(i);
     		
     		if(permissionsarray.length >0 )
     			ActivityCompat.requestPermissions(activity, permissionsarray, 1);
		}
	}
	
    public static String getPath(String name) 
    {
		// With mounted external storage the result is <storage>/iRoadCloud/<name>/; otherwise it
		// is a folder of that name among the app's private files.
		File sd = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? Environment.getExternalStorageDirectory() : null;
		File d = null;
		if (sd != null) 
		{
			sd = new File(sd.getAbsolutePath(), "iRoadCloud");
			if (!sd.exists()) 
				sd.mkdirs();
			d = new File(sd.getAbsolutePath(), name);
		} 
		else 
			d = iRoadCloudApp.gContext.getFileStreamPath(name);

		if (!d.exists()) 
			d.mkdirs();

		// The trailing slash lets callers append a file name directly.
		return d.getAbsolutePath() + "/";
    }
    
    // Name is built from the current time in seconds, high and low 16 bits written in hex
    public static String getFileName() 
    {
    	Date d = new Date(System.currentTimeMillis());
    	long date = d.getTime() / 1000;
    	long date1 = date / 65536;
    	// Worked example: 1,000,000 seconds gives date1 = 15 and date2 = 16,960, which become "f"
    	// and "4240", so the name is iroadcloud_f4240.JPG.
    	long date2 = date - (date1 * 65536);

    	return "iroadcloud_" + Integer.toHexString((int) date1) + Integer.toHexString((int) date2) + ".JPG";
    }

    public synchronized static File openFile(String path) 
    {
      return new File(Utils.getDirectory(path), Utils.getFilename(path));
    }
    
    public static String getFilename(String path) 
    {
    	int s = path.lastIndexOf('/');
    	// For a path ending in '/', such as "a/b/", the whole path comes back unchanged.
    	return (s != -1 && s + 1 < path.length()) ? path.substring(s + 1) : path;
    }
  
    public static String getDirectory(String path) 
    {
		// Staying 0 when there is no '/' makes the result an empty string; for "a/b/c.jpg" the
		// last slash is at index 3, giving "a/b".
		int s = 0;
		for (int i = 0; i < path.length(); i++) 
			 if (path.charAt(i) == '/') 
				 s = i;
		return path.substring(0, s);
    }
    
    public static void setDefaultValues()
    {
		int check = SharedData.getPrefInt("Alarm", 0);
		// An "Alarm" value of 0 marks a first run, and setting it to 1 means the voice and sound
		// defaults are written only once.
		if (check == 0)
		{
			SharedData.setPrefBoolean("CheckBoxVoice", true);
			SharedData.setPrefBoolean("CheckBoxSound", true);
			SharedData.setPrefInt("Alarm", 1);
		}
    }
}
