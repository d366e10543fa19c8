/*
 * Downloads a short text file whose first three lines are hex ciphertexts, splits it into lines
 * and decrypts each one with DecEncHandler under a fixed passphrase. getIPAddress fetches and
 * splits the file, getField cuts one line at a time, and doSetIPAddress turns the lines into the
 * returned list.
 */
package beltedex.com.iroadcloud.utils;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import org.apache.http.util.ByteArrayBuffer;

public class GetAddress 
{
	private static final String passphrase2 = "PASSPHRASE_PLACEHOLDER";

	/**
	 * Read the IP address from internet
	 */
	private static Vector<String> getIPAddress()
	{
		// Stays null if the URL or the download fails, and doSetIPAddress then returns an empty
		// list.
		Vector<String> ip = null;
		URL updateURL = null;
		try 
		{
			updateURL = new URL("http://config-server.example/ips.txt");
		}
		catch (Exception e)
		{
			Log.i("GetAddress",e.getMessage());
			return ip;
		}
		BufferedInputStream bis = null;
		ByteArrayBuffer baf = null;
		InputStream is = null;
		try 
		{
		    URLConnection ucon = updateURL.openConnection();
		    ucon.setUseCaches(false);
		    is = ucon.getInputStream();
			bis = new BufferedInputStream(is);
            baf = new ByteArrayBuffer(6144);
            byte[] buffer = new byte[6144];
            int current = 0;
            while((current = bis.read(buffer)) != -1)
            {
                     baf.append(buffer, 0, current);
            }
               String ips = new String(baf.toByteArray());
                
    		int i=0;
    		
    		ip = new Vector<String>();
    		
    		// Exactly three calls, each adding one entry even past the end of the text, so a
    		// one-line file gives that line plus two empty strings.
    		i = getField(i,ips,ip);
    		i = getField(i,ips,ip);
    		i = getField(i,ips,ip);
		}
		catch (Exception e)
		{
			Log.i("GetAddress",e.getMessage());
		}
		// Either stream may still be null if the connection failed; the resulting exception is
		// swallowed.
		try {bis.close();}catch(Exception e) {}
		try {is.close();}catch(Exception e) {}
		try{baf.clear();}catch(Exception e) {}
		
		return ip;
	}

	/**
	 * Read one line from ips starting at i, add it to ip and
	 * return the index after the following line breaks
	 */
	private static int getField(int i, String ips, Vector<String> ip)
	{
		String s = "";
		// Example: for "A\r\nB\n\nC" the three calls return 3, 6 and 7 and add "A", "B" and "C",
		// because any run of \r and \n is skipped as a single break.
		while (i< ips.length())
		{
			if ((ips.charAt(i) != '\n')&&(ips.charAt(i) != '\r'))
				s += ips.charAt(i);
			else
				break;
			i++;
		}
		ip.add(s);

		while (i< ips.length())
		{
			if ((ips.charAt(i) == '\n')||(ips.charAt(i) == '\r'))
				{;}
			else
				break;
			
			i++;
		}
		return i;
	}
	/**
	 * Read the three encrypted addresses and decrypt them
	 */
	public static synchronized Vector<String>  doSetIPAddress()
	{
		Vector<String> ip = getIPAddress();
		Vector<String> out = new Vector<String>();
		
		try
		{
		if ((ip != null)&&(ip.size() == 3))
		{
			// If a decryption throws, the entries already added stay in out, so the result can
			// hold anywhere from zero to three addresses.
			out.add(DecEncHandler.decryptString(passphrase2, ip.get(0)));
			out.add(DecEncHandler.decryptString(passphrase2, ip.get(1)));
			out.add(DecEncHandler.decryptString(passphrase2, ip.get(2)));
		}
		}catch(Exception e) {}
		return out;
	}

}
