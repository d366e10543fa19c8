/*
 * Keeps a four-slot window of recent GPS samples, derives heading and speed from it, and tests the
 * current or short-term projected position against camera zones. addLocationSample fills and
 * rotates the window under the dLocations lock and fills in missing direction or speed by
 * comparing the newest sample with one about 2.5 s older. getNewLocation extrapolates from the
 * same pair of samples. CheckTraps walks the cameras, filters them by age and heading, classifies
 * the position with CheckLocation and GetCheckLocation, and keeps the strongest alarm in a
 * TrapsData. The helpers return shared static objects (returnArray, newLocation), so each result
 * must be read before the next call.
 */
package beltedex.com.iroadcloud.location;

import java.util.Date;

import beltedex.com.iroadcloud.camera.Camera;
import beltedex.com.iroadcloud.camera.Cameras;
import beltedex.com.iroadcloud.camera.LinearMap;

public class Detector {
	public static final int AlarmRed = 11;
	public static final int AlarmBlue = 9;
	public static final int AlarmRedYellow = 12;
	public static final int AlarmYellow = 10;
 	public static final int ReadingOK = 2;
	/**
	 * Multiplying radians by this gives degrees, as GetDirection does.
	 */
	private static final double i180ByPI = 180.0 / Math.PI;
	/**
	 * Lock object: addLocationSample and getNewLocation synchronize on it while touching
	 * vLocations.
	 */
	public static Object dLocations=new Object();
	/**
	 * Sliding window of the last four samples, oldest at index 0 and newest at index 3; null until
	 * the first sample arrives, and after that it holds four entries.
	 */
	private static Location []vLocations=null;
	/**
	 * Index 0 holds an alarm code and index 1 a range code; GetCheckLocation and CheckLocation
	 * share this one array and overwrite it on each call.
	 */
	private static int[] returnArray={0,0};
	/**
	 * Reused result of getNewLocation, created on first use.
	 */
	private static Location newLocation=null;
	/**
	 * Alarm mode: 3 lowers every range code by one in GetCheckLocation, and 1 lets AlarmBlue
	 * results be shown as yellow in CheckTraps.
	 */
	public static int alarmType=0;
	
	/**
	 * Tests whether direction lies within sector degrees either side of angle, wrapping across
	 * 0/360; -1 (no heading) never matches. Example: angle 10 and sector 30 give a window of
	 * -20..40, which becomes 340..400; direction 20 then passes the wrapped test because 20 <= 400
	 * - 360, while 100 fails.
	 */
	private static boolean CheckDirection(int angle, int sector, int direction)
	{
		int from,to;
		if (direction == -1)
			return false;
		from = angle - sector;
		to = angle + sector;
		if (from < 0)
		{
			from += 360;
			to += 360;
		}
		if (direction < from || direction > to)
		{
			if (to < 360 || direction < 0 || direction > to - 360)
				return false;
		}
		return true;
	}
	/**
	 * Computes map-unit distance times 3600, divided by the elapsed milliseconds plus one,
	 * truncated. It returns 0 when the interval is not positive or the points coincide. Example:
	 * 100 units over 10000 ms gives 100*3600/10001 = 35.
	 */
	private static int GetSpeed(LinearMap loc1,LinearMap loc2, long timestampStart,long timestampStop)
	{
		long dx,dy;
		long distSquared;
		
		if ((timestampStop - timestampStart) <= 0) return 0;
		dx = loc2.mapX - loc1.mapX;
		dy = loc2.mapY - loc1.mapY;
		distSquared = dx * dx + dy * dy;
		if (distSquared==0) return 0;
		return (int)(Math.sqrt(distSquared) * 3600 /(timestampStop - timestampStart+1));
	}
	/**
	 * Heading from loc1 to loc2 in whole degrees, clockwise from +Y: dx 0 with dy > 0 gives 0, dx
	 * > 0 with dy 0 gives 90, and dx 0 with dy < 0 gives 180. Coinciding points give -1, which
	 * CheckDirection rejects.
	 */
	private static int GetDirection(LinearMap loc1,LinearMap loc2)
	{
		long dx,dy;
		long distSquared;
		double dist;
		
		dx = loc2.mapX - loc1.mapX;
		dy = loc2.mapY - loc1.mapY;
		distSquared = dx * dx + dy * dy;
		if (distSquared==0) return -1;
		dist = Math.sqrt(distSquared);
 
		// Each quadrant applies an inverse function of the x ratio that grows across the quadrant,
		// then adds that quadrant's base angle of 0, 90, 180 or 270.
		if (dx >= 0 && dy >= 0)
			return (int) (beltedex.com.iroadcloud.camera.Float.asin(dx / dist) * i180ByPI);
		if (dx >= 0 && dy < 0)
			return (int) (beltedex.com.iroadcloud.camera.Float.acos(dx / dist) * i180ByPI) + 90;
		if (dx < 0 && dy < 0)
			return (int) (beltedex.com.iroadcloud.camera.Float.asin(-dx / dist) * i180ByPI) + 180;
		return (int) (beltedex.com.iroadcloud.camera.Float.acos(-dx / dist) * i180ByPI) + 270;
	}
	/**
	 * Records a fix. When the caller passes a negative direction or a non-positive speed, the
	 * value stored on the newest sample is replaced by one derived from the window. Timestamps
	 * must be on the System.currentTimeMillis clock, because getNewLocation compares against it.
	 */
	public  static void addLocationSample(double lat,double lon, long timestamp,long deltaClockTime,int direction, int speed) 
	{ 
		synchronized(dLocations)
		{
			if (vLocations == null)
			{	
				// The first fix fills all four slots so later indexing never meets a null; its
				// derived direction is -1 and its speed 0 because every slot is identical.
				vLocations=new Location[4];
				vLocations[0] = new Location(lat,lon, timestamp, deltaClockTime, direction, speed);
				vLocations[1] = new Location(lat,lon, timestamp, deltaClockTime, direction, speed);
				vLocations[2] = new Location(lat,lon, timestamp, deltaClockTime, direction, speed);
				vLocations[3] = new Location(lat,lon, timestamp, deltaClockTime, direction, speed);
	 		}
			else 
			{
				Location newLoc;
	
				// The oldest object is overwritten and moved to the newest slot, so no allocation
				// happens per sample; a LinearMap returned earlier by getLocation changes once its
				// object is recycled.
				newLoc = vLocations[0];
				newLoc.SetNewLocation(lat,lon, timestamp, deltaClockTime, direction, speed);
				vLocations[0] = vLocations[1];
				vLocations[1] = vLocations[2];
				vLocations[2] = vLocations[3];
				vLocations[3] = newLoc;
			}
	
			// Compute speed and direction
			int newer = vLocations.length - 1;
			int older = vLocations.length - 2;
			if (older < 0) older = 0;
			// Walks back from slot 2 until the gap to the newest sample exceeds 2500 ms or slot 0
			// is reached. Example: timestamps 0, 2000, 4000 and 6000 stop at slot 1, where the gap
			// is 4000.
			while (older > 0 && vLocations[newer].timestamp - vLocations[older].timestamp <= 500*5)
			{
				--older;
			}
			if (newer > older)	// avoid this until we've got enough data
			{
	
				if (direction < 0) // calculate direction
					vLocations[newer].direction = GetDirection(vLocations[older].location,
							vLocations[newer].location);
				if (speed <= 0) // calculate speed
					vLocations[newer].speed = GetSpeed(vLocations[older].location,
						vLocations[newer].location, 
						vLocations[older].timestamp,
						vLocations[newer].timestamp);
			}
		} 
	} 
		
	/**
	 * Extrapolates the newest position by the recent velocity to timeExtension ms past now, and
	 * needs at least one sample. The returned object is shared and overwritten by the next call.
	 * Example: 50 units over a deltaT of 3000 ms with 1500 ms elapsed adds 25 units.
	 */
	public static Location getNewLocation(short timeExtension)  {
		int diffX,diffY;
		long deltaT;
		long elapsed;
		int newer, older;
		synchronized(dLocations)
		{
			// Picks the older sample the same way addLocationSample does, so the velocity matches
			// the one used for speed.
			newer = vLocations.length - 1;
			older = vLocations.length - 2;
			if (older < 0) older = 0;
			while (older > 0 && vLocations[newer].timestamp - vLocations[older].timestamp <= 500*5)
				--older;
			diffX = vLocations[newer].location.mapX - vLocations[older].location.mapX;
			diffY = vLocations[newer].location.mapY - vLocations[older].location.mapY;
			deltaT = vLocations[newer].timestamp - vLocations[older].timestamp +
					+1 // so we never divide by 0 !
					;
			if (deltaT == 0)
				deltaT = 1;
			elapsed = (System.currentTimeMillis()+timeExtension) - vLocations[newer].timestamp;
			// Multiplying by the long elapsed widens diffX to long, so the product cannot overflow
			// an int; a negative elapsed projects backwards.
			diffX = (int)((diffX * elapsed) / (deltaT));
			diffY = (int)((diffY * elapsed) / (deltaT));
			// The new location is the speed times the time elapsed since the last reading
			if (newLocation==null) {
				newLocation = new Location(vLocations[newer], diffX, diffY);
			} else {
				newLocation.MakeNewLocation(vLocations[newer], diffX, diffY);
				
			}
		}
		return newLocation;
	}
	
	/**
	 * Maps a zone index from CheckLocation to an alarm code and a range: -1 (inner square) gives
	 * AlarmRedYellow with range 3, sector 0 gives AlarmRed with 2, and sectors 1 to 5 give
	 * AlarmYellow with 1. With alarmType 3 each range drops by one, so a yellow hit becomes range
	 * 0.
	 */
	private static int[] GetCheckLocation(char type, int alarm)
	{
		int repeat=0;
		if (alarmType==3)
			repeat=1;
		else
			repeat=0;
		
		switch (alarm)
		{
		case -1: returnArray[1]=3-repeat;//  inside of main trigger area
				returnArray[0]=AlarmRedYellow;
		        return returnArray;
		case 0:	 returnArray[1]=2-repeat;
				returnArray[0]=AlarmRed;
				return returnArray;
		case 1:	 
		case 2:
		case 3:
		case 4:
		case 5:
				returnArray[1]=1-repeat;
		        returnArray[0]=AlarmYellow;
		         return returnArray;
		};
		return returnArray;
	}

	/**
	 * A point within 90 map units of the camera on both axes, inclusive, falls in the inner
	 * square. Otherwise the first of the six sector rectangles (x..w, y..h, bounds inclusive) that
	 * contains it wins, so lower indexes take priority. Outside all of them, the result is
	 * ReadingOK with range -1.
	 */
	private static int[] CheckLocation(Camera camera, LinearMap mapLoc)
	{
		// check the approch sector
		if ((mapLoc.mapX < camera.location.mapX - 90) ||
				(mapLoc.mapX > camera.location.mapX + 90) ||
				(mapLoc.mapY < camera.location.mapY - 90) ||
				(mapLoc.mapY > camera.location.mapY + 90))
		{ // not in the heart of the retangle
			int i;
			for (i = 0; i < 6; ++i)
			{
				if (mapLoc.mapX >= camera.cameraSectorRange[i].x &&
						mapLoc.mapX <= camera.cameraSectorRange[i].w &&
						mapLoc.mapY >= camera.cameraSectorRange[i].y &&
						mapLoc.mapY <= camera.cameraSectorRange[i].h)
				{ // yes, inside one of the sectors
					return GetCheckLocation(camera.type, i);
				}
			}
		}
		else // inside the rectangle
		{
			return GetCheckLocation(camera.type, -1);
		}
		returnArray[0]=ReadingOK;
		returnArray[1]=-1;
		return returnArray;	// not in any of the sectors
	}

	/**
	 * Returns null before the first sample. With video set, it tests the position projected 2000
	 * ms ahead and, if that ends green, repeats once using the newest sample itself.
	 */
	public static TrapsData CheckTraps(boolean video){
		Location myLoc;	
		if(vLocations==null)
			return null;
		TrapsData trapsData =new TrapsData();
		trapsData.direction=vLocations[vLocations.length-1].direction;
		trapsData.speed=vLocations[vLocations.length-1].speed;
		if (video)
			myLoc = getNewLocation((short) 2000);
		else
			myLoc=vLocations[vLocations.length-1];
		Cameras cms=new Cameras();
	 	Camera camera=cms.First();
		 
	 
	 	while(camera!=null){
	 		if(!camera.deleted){
	 			// A camera whose timestamp is more than 2700000 ms (45 minutes) old is marked
	 			// deleted and skipped from then on.
	 			if(camera.timestamp.getTime()+2700000L < new Date().getTime())
	 				camera.deleted=true;
	 			else{
			 		// A sector of 180 or more accepts any heading. A narrower camera is skipped
			 		// unless the heading lies within angle ± sector.
			 		if (camera.sector < 180) 
			 			if (!CheckDirection(camera.angle, camera.sector, myLoc.direction ))
			 					{
			 						camera=cms.Next();
	 						continue; // skip it
			 					}
			 		int[]alarm =CheckLocation(camera, myLoc.location);
			 		// Only a code above ReadingOK and above the best so far replaces the result,
			 		// so on equal codes the earlier camera is kept.
			 		if (alarm[0] > trapsData.returnCode && alarm[0] > ReadingOK)
			 		{
		 		        switch (alarm[0]) {
		 		        case AlarmRed: 
							trapsData.displayCode = TrapsData.AlertRed;
							trapsData.id = camera.id;
							trapsData.type = (byte) camera.type;
							trapsData.speedLimit = camera.speedLimit;
							trapsData.returnCode=alarm[0];
							trapsData.rangeCode=alarm[1];
							trapsData.cMapX = camera.location.mapX;
							trapsData.cMapY = camera.location.mapY; 
							trapsData.mMapX =myLoc.location.mapX;
							trapsData.mMapY = myLoc.location.mapY; 
		 		        	break;
		 		        case AlarmYellow:
							trapsData.displayCode = 2; // yellow
							trapsData.id = camera.id;
							trapsData.type = (byte) camera.type;
							trapsData.speedLimit = camera.speedLimit;
							trapsData.returnCode=alarm[0];
							trapsData.rangeCode=alarm[1];
							trapsData.cMapX = camera.location.mapX;
							trapsData.cMapY = camera.location.mapY; 
							trapsData.mMapX =myLoc.location.mapX;
							trapsData.mMapY = myLoc.location.mapY; 
		 		        	break;
		 		        case AlarmRedYellow:
							trapsData.displayCode = TrapsData.AlertRedYellow;
							trapsData.id = camera.id;
							trapsData.type = (byte) camera.type;
							trapsData.speedLimit = camera.speedLimit;
							trapsData.returnCode=alarm[0];
							trapsData.rangeCode=alarm[1];
							trapsData.cMapX = camera.location.mapX;
							trapsData.cMapY = camera.location.mapY; 
							trapsData.mMapX =myLoc.location.mapX;
							trapsData.mMapY = myLoc.location.mapY;
		 		        	break;
		 		        // A blue result is recorded, as yellow, only when alarmType is 1.
		 		        case AlarmBlue:
							if (alarmType==1){
								trapsData.displayCode = 2; // yellow
								trapsData.id = camera.id;
								trapsData.type = (byte) camera.type;
								trapsData.speedLimit = camera.speedLimit;
								trapsData.returnCode=alarm[0];
								trapsData.rangeCode=alarm[1];
								trapsData.cMapX = camera.location.mapX;
								trapsData.cMapY = camera.location.mapY; 
								trapsData.mMapX =myLoc.location.mapX;
								trapsData.mMapY = myLoc.location.mapY; 
							}
		 		        	break;
		 		        // Any other code updates the camera fields with speedLimit -1 but leaves
		 		        // displayCode as it was.
		 		        default:
		 		    
								trapsData.id = camera.id;
								trapsData.type = (byte) camera.type;
								trapsData.speedLimit = -1;
								trapsData.returnCode=alarm[0];
								trapsData.rangeCode=alarm[1];
								trapsData.cMapX = camera.location.mapX;
								trapsData.cMapY = camera.location.mapY; 
								trapsData.mMapX =myLoc.location.mapX;
								trapsData.mMapY = myLoc.location.mapY; 
		 		        }
			 		}
			 		// Stops at the first camera yielding AlarmRed or AlarmRedYellow; later cameras
			 		// are not examined.
			 		if (trapsData.returnCode>=AlarmRed){
			 			break;
			 		}
	 			}
		 	}//if(!camera.deleted){
	 			camera=cms.Next();
	 	}
	 	// A range of 0 or a speed under 10 turns the display green whatever alarm was found; range
	 	// 0 comes, for example, from a yellow sector when alarmType is 3.
	 	if (trapsData.rangeCode==0 || trapsData.speed<10)
	 		trapsData.displayCode=TrapsData.AlertGreen;

	 	// The nested call passes false, so this recursion goes at most one level deep.
	 	if(trapsData.displayCode==TrapsData.AlertGreen && video)
		 		trapsData=CheckTraps(false);
		 
		return trapsData;
	}
	/**
	 * These getters read the newest sample and fall back to 0 or null before any sample exists.
	 */
	public static double getLatitude() {
		return vLocations!=null&&vLocations.length>0?vLocations[vLocations.length-1].lat:0d;
	}
	
	public static double getLongitude() {
		return vLocations!=null&&vLocations.length>0?vLocations[vLocations.length-1].lon:0d;
	}
	public static short GetDirection(){
		return (vLocations!=null&&vLocations.length>0)?(short)vLocations[vLocations.length-1].direction:0;
	}
	public static LinearMap getLocation(){
		return vLocations!=null&&vLocations.length>0?vLocations[vLocations.length-1].location:null;
	}

	
	/**
	 * Holds one sample: raw lat/lon, its LinearMap projection, timestamp, direction and speed. The
	 * second constructor builds a projected point with its own LinearMap, so MakeNewLocation
	 * moving it never alters a stored sample.
	 */
	private static class Location {
		double lat=0d;
		double lon=0d;
		LinearMap location;
		long timestamp, deltaClockTime;
		int direction, speed;
	 	Location(double lat,double lon, long timestamp, long deltaClockTime, int direction, int speed)
		{
	 		this.lat=lat;
	 		this.lon=lon;
			location=new LinearMap();
			LinearMap.gpsToLinear(location,lat,lon);
			this.timestamp = timestamp;
			this.deltaClockTime = deltaClockTime;
			this.direction = direction;
			this.speed = speed;
		}
	 	Location(Location by, int dx, int dy)
		{
			location = new LinearMap(by.location.mapX + dx, by.location.mapY + dy);
	 		this.deltaClockTime = 0;
			this.timestamp = 0;
			this.direction = by.direction;
			this.speed = by.speed;
		}
		
	 	/**
	 	 * Reuses the existing LinearMap instead of allocating a new one.
	 	 */
	 	void SetNewLocation(double lat,double lon, long timestamp, long deltaClockTime, int direction, int speed)
		{
	 		this.lat=lat;
	 		this.lon=lon;
	 		LinearMap.gpsToLinear(location,lat,lon);
			this.timestamp = timestamp;
			this.deltaClockTime = deltaClockTime;
			this.direction = direction;
			this.speed = speed;
		}
	 	 
	 	public  void MakeNewLocation(Location by, int dx, int dy) {
			location.mapX = by.location.mapX + dx;
			location.mapY = by.location.mapY + dy;
			this.deltaClockTime = 0;
			this.timestamp = 0;
			this.direction = by.direction;
			this.speed = by.speed;
	 	}
	};
}
