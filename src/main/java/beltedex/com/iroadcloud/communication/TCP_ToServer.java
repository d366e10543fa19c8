package beltedex.com.iroadcloud.communication;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;
import java.util.Vector;

import beltedex.com.iroadcloud.camera.Camera;
import beltedex.com.iroadcloud.camera.Cameras;
import beltedex.com.iroadcloud.camera.LinearMap;
import beltedex.com.iroadcloud.utils.GetAddress;
import beltedex.com.iroadcloud.utils.LogFileManager;
import beltedex.com.iroadcloud.utils.SharedData;

/**
 * Talks to the trap server: one request line per connection, then the reply lines until the
 * server closes. Each exchange runs on a thread of its own, since the callers are UI threads and
 * receivers. The server is the first address of GetAddress's list that answers.
 */
public class TCP_ToServer {
	private static final String TAG = "TCP_ToServer";
	private static final int TIMEOUT = 10000;

	/**
	 * True from register() until its reply, or its failure, is in.
	 */
	public static volatile boolean working = false;
	/**
	 * True only when the server accepted the activation code.
	 */
	public static volatile boolean returnCode = false;

	private static Vector<String> addresses = null;

	/**
	 * Sends a report ("" sends none) and takes the trap list of the reply into Cameras.
	 */
	public static void checkForUpdate(final String request) {
		new Thread() {
			public void run() {
				Vector<String> reply = exchange(request);
				if (reply != null)
					for (String line : reply)
						try {
							Cameras.UpdateCamera(toCamera(line));
						} catch (Exception e) {
							LogFileManager.addLineToLogFile(TAG + " bad trap: " + line);
						}
			}
		}.start();
	}

	/**
	 * Sends the stored activation code; an accepted code marks the app registered.
	 */
	public static void register() {
		working = true;
		returnCode = false;
		new Thread() {
			public void run() {
				Vector<String> reply = exchange("REG" + SharedData.getPrefString("activationCode", ""));
				returnCode = reply != null && reply.size() > 0 && reply.get(0).equals("true");
				if (returnCode)
					SharedData.setPrefBoolean("register", true);
				working = false;
			}
		}.start();
	}

	/**
	 * Sends the stored registration (code~name~email~phone) and notes when the server has it.
	 */
	public static void sendConfirmation() {
		new Thread() {
			public void run() {
				Vector<String> reply = exchange("CNF" + SharedData.getPrefString("iRoadCloudRegistration", ""));
				if (reply != null && reply.size() > 0 && reply.get(0).equals("OK"))
					SharedData.setPrefBoolean("iRoadCloudRegistrationSend", true);
			}
		}.start();
	}

	/**
	 * One trap a line: id,type,lat,lon,angle,sector,speedLimit,deleted,timestamp, then the six
	 * approach sectors (minX,minY,maxX,maxY each) relative to the trap's grid position.
	 */
	private static Camera toCamera(String line) {
		String[] f = line.split(",");
		double lat = Double.parseDouble(f[2]);
		double lon = Double.parseDouble(f[3]);
		LinearMap location = new LinearMap();
		LinearMap.gpsToLinear(location, lat, lon);
		int[] sectors = new int[24];
		for (int i = 0; i < 24; i++)
			sectors[i] = Integer.parseInt(f[9 + i]) + (i % 2 == 0 ? location.mapX : location.mapY);
		return new Camera(Integer.parseInt(f[6]), Integer.parseInt(f[4]), Integer.parseInt(f[5]), location,
				Integer.parseInt(f[0]), f[7].equals("1"), (char) Integer.parseInt(f[1]),
				new Date(Long.parseLong(f[8])), sectors, lat, lon);
	}

	/**
	 * Returns the reply lines, or null when no server answered.
	 */
	private static Vector<String> exchange(String request) {
		for (String address : getAddresses()) {
			int colon = address.lastIndexOf(':');
			try (Socket socket = new Socket()) {
				socket.connect(new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))), TIMEOUT);
				socket.setSoTimeout(TIMEOUT);
				Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
				out.write(request + "\n");
				out.flush();
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
				Vector<String> reply = new Vector<String>();
				for (String line = in.readLine(); line != null; line = in.readLine())
					if (line.length() > 0)
						reply.add(line);
				return reply;
			} catch (Exception e) {
				LogFileManager.addLineToLogFile(TAG + " " + address + " " + e.getMessage());
			}
		}
		return null;
	}

	private static synchronized Vector<String> getAddresses() {
		if (addresses == null || addresses.isEmpty())
			addresses = GetAddress.doSetIPAddress();
		return addresses;
	}
}
