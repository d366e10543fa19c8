/*
 * Keeps a plain-text log in the app's files directory, one file per calendar month, named Log plus
 * the two-digit month. Lines are appended with a timestamp. readLogFile joins the current month
 * and the previous month. deleteOldLogFiles removes the two months before those, so two files
 * remain. sendEmail copies the current month's file to external storage and hands it to a mail app
 * through a send intent. Every path relies on iRoadCloudApp.gContext being set.
 */
package beltedex.com.iroadcloud.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import beltedex.com.iroadcloud.iRoadCloudApp;

public class LogFileManager 
{
	// LOG
	private static String TAG = "LogFileManager";

	/**
	 * Get the file name for the log per month
	 */
	private static String getFilename()
	{
	    SimpleDateFormat formater = new SimpleDateFormat("MM");
	    String date = formater.format((new Date()));
	    // File names carry no year, so a month's file from a year earlier is appended to unless
	    // deleteOldLogFiles has removed it.
	    return iRoadCloudApp.gContext.getFilesDir().getAbsolutePath() + File.separator + "Log" + date + ".txt";	
	}

	/**
	 * Get the file name for the log of the previous month
	 */
	private static String getLastMonthFilename()
	{
	    SimpleDateFormat formater = new SimpleDateFormat("MM");
	    String date = formater.format((new Date()));
	    String s = null;
	    try
	    {
		    // January gives 0, which wraps to 12. The zero pad turns a month such as 9 into "09"
		    // to match the MM format used by getFilename.
		    int mm = Integer.parseInt(date) - 1;
		    if (mm < 1) 
		    	mm += 12;
		    date = "" + mm;
		    if (date.length() < 2)
		    	date = "0" + date;
		    
		    s = iRoadCloudApp.gContext.getFilesDir().getAbsolutePath() + File.separator + "Log" + date + ".txt";
	    }
	    catch (Exception e)
	    {
	    }
	    // Null only if parsing fails; readLogFile then cannot open it and skips the previous
	    // month.
	    return s;
	}
	/**
	 * Add line of information to the log
	 * @param msg
	 */
	public static void addLineToLogFile(String msg)
	{

	    File file = new File(getFilename());
	    try 
	    {
	        if (!file.exists())
	        {
	        	file.createNewFile();
	        }
	        FileOutputStream fos = new FileOutputStream(file, true);
	        // The file is opened in append mode and closed on each call. Each line is
	        // Date.toString(), a space, msg and a newline.
	        fos.write((new Date() + " " + msg + "\n").getBytes());
	        fos.close();
	    }
	    catch (Exception e)
	    {
	    	Log.i("LogFileManager",e.getMessage());
	    }
	}

	/**
	 * Read the log file
	 * The log is kept in 2 month
	 */
	public static String readLogFile()
	{
		InputStream fis;
		InputStreamReader isr;
		StringBuilder sb = new StringBuilder();
		try
		{
			fis = new FileInputStream(getFilename());
			isr = new InputStreamReader(fis);

			BufferedReader bufferedReader = new BufferedReader(isr);
			String line;
			while ((line = bufferedReader.readLine()) != null) 
			{
				// readLine drops line endings, so every line is rebuilt with a single \n.
				sb.append(line + "\n");
			}
			isr.close();
			fis.close();
		}
		catch (Exception e)
		{
		}
		// next
		try
		{
			// The previous month comes after the current one, so the result is not in time order.
			// A missing file in either block is skipped.
			fis = new FileInputStream(getLastMonthFilename());
			isr = new InputStreamReader(fis);

			BufferedReader bufferedReader = new BufferedReader(isr);
			String line;
			while ((line = bufferedReader.readLine()) != null) 
			{
				sb.append(line + "\n");
			}
			isr.close();
			fis.close();
		}
		catch (Exception e)
		{
		}

		return sb.toString();
	}

	/**
	 * Delete old log files
	 */
	public static void deleteOldLogFiles()
	{
	    SimpleDateFormat formater = new SimpleDateFormat("MM");
	    String date = formater.format((new Date()));
		try
		{
			// Example: in March mm is 1, so Log01 is deleted. The second step takes 1 - 1 = 0,
			// wraps it to 12 and deletes Log12, leaving Log03 and Log02.
			int mm = Integer.parseInt(date) - 2;
			if (mm < 1) 
				mm += 12;
			date = "" + mm;
			if (date.length() < 2)
				date = "0" + date;
			
			File file = new File(iRoadCloudApp.gContext.getFilesDir().getAbsolutePath() + File.separator + "Log" + date + ".txt");
			file.delete();
			
			mm = Integer.parseInt(date) - 1;
		    if (mm < 1) 
		    	mm += 12;
		    date = "" + mm;
		    if (date.length() < 2)
		    	date = "0" + date;

			file = new File(iRoadCloudApp.gContext.getFilesDir().getAbsolutePath() + File.separator + "Log" + date + ".txt");
			file.delete();
		}
		catch (Exception e)
		{
		}

	}

	/**
	 * Send log file by Mail
	 * @param activity
	 */
	public static void sendEmail(Activity activity)
	{
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setType("vnd.android.cursor.dir/email");
		String to[] = {"support@mail.example"};
		i.putExtra(Intent.EXTRA_EMAIL, to);
		i.putExtra(Intent.EXTRA_SUBJECT, "Log Demo Report");
		// ActivityNotFoundException extends RuntimeException, so its catch must stay before the
		// Exception catch to show its own message.
		try
		{
			// The log lives in app-private storage, so a copy on external storage is attached
			// instead. When storage is not mounted, copy returns null and Uri.fromFile fails into
			// the Exception branch.
			Uri path = Uri.fromFile(copy(new File(LogFileManager.getFilename())));
			i.putExtra(Intent.EXTRA_STREAM, path);
			activity.startActivity(Intent.createChooser(i, "Send mail..."));
		}
		catch (ActivityNotFoundException ex)
		{
			Toast.makeText(iRoadCloudApp.gContext, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}
		catch (Exception ex)
		{
			Toast.makeText(iRoadCloudApp.gContext, "There exception:" + ex.getMessage(), Toast.LENGTH_SHORT).show();
		}
		catch (Error ex)
		{
			Toast.makeText(iRoadCloudApp.gContext, "There error:" + ex.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Clone file
	 * @param src
	 * @throws IOException
	 */
	public static File copy(File src) throws IOException 
	{
		String state = Environment.getExternalStorageState();	
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			// Every call overwrites the same temp.txt under iRoadCloud, so only the latest copy
			// exists.
			File dest = new File(Environment.getExternalStorageDirectory().getPath() + File.separator +  "iRoadCloud" + File.separator + "temp.txt");
			try {
				if (dest.exists())
				{
					dest.delete();
					dest.deleteOnExit();
				}
				dest.getParentFile().mkdirs();
				// A failure here is only logged; the FileOutputStream below then throws the
				// IOException to the caller.
				dest.createNewFile();
			} catch (IOException e) 
			{
				Log.i(TAG, e.getMessage());
			}
			InputStream in = new FileInputStream(src);
			OutputStream out = new FileOutputStream(dest);
	
			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
			    out.write(buf, 0, len);
			}
			in.close();
			out.close();
			return dest;
		}
		return null;
	}
}
