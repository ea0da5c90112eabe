/*
 * Receives GPS fixes for a phoneLocation and keeps its newest fix, its previous fix and a vertical
 * speed derived from altitude. The GPSLogbooks screen is updated directly only when this is not
 * running as a service and the main screen is not in its view form.
 */
package com.dravaRen.GPSLogbooksBeta;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

public class locationHandler implements LocationListener {
	private final phoneLocation _oLocation;
	private final GPSLogbooks _oMain;
	private boolean isService;
	private verticalSpeed vSpeed;
	
	public locationHandler( GPSLogbooks oMain, phoneLocation oLocation, boolean runningAsService )
	{
		vSpeed = new verticalSpeed();
		_oMain = oMain;
		_oLocation = oLocation;
		isService = runningAsService;
	}

	@Override
	public void onLocationChanged(Location location) {
		// On the first fix there is nothing to shift, so oLocationOld stays null until the second
		// fix arrives.
		if (_oLocation.oLocationNew != null)
			_oLocation.oLocationOld = _oLocation.oLocationNew;
		_oLocation.oLocationNew = location;
		_oLocation.vertSpeed = vSpeed.getVertSpeed(_oLocation.oLocationNew.getAltitude());
		if ((!isService) && (!_oMain.inViewForm)) {
			Log.i("Location handler", "Setting new location");
			_oMain.setCoordinates(location, _oLocation.vertSpeed);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
