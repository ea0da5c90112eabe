/*
 * Wraps the system location service and shares the latest fix, the one before it and the vertical
 * speed with locationHandler, which writes them, and timerLocation, which reads them.
 * startLocationUpdates must run before stopLocationUpdates, because only the start method sets
 * oManager.
 */
package com.dravaRen.GPSLogbooksBeta;

import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

public class phoneLocation {
	private final locationHandler oLocationHandler;
	private LocationManager oManager;
	private Object locationService;
	public Location oLocationNew;
	public Location oLocationOld;
	public int vertSpeed;
	
	public phoneLocation(GPSLogbooks oMain, Object locationService, boolean isService) {
		oLocationNew = null;
		oLocationOld = null;
		oLocationHandler = new locationHandler( oMain, this, isService );
		this.locationService = locationService;
		this.vertSpeed = 0;
	}
	
	public void startLocationUpdates()
    {
		try
		{
			Log.i("LocationManager", "Starting Location Updates");
			oManager = (LocationManager)locationService;
			// A minimum time and distance of zero asks for every GPS fix the provider delivers.
			oManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, oLocationHandler);
		}
		catch( Exception oException )
		{
			Log.i("LocationManager", "The dish ran away with the spoon because " + oException.getMessage());
		}
    }
	
	public void stopLocationUpdates()
	{
		Log.i("LocationManager", "Stopping location updates");
		oManager.removeUpdates(oLocationHandler);
	}
}
