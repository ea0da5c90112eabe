/*
 * Holds one position parsed from text fields and turns it into an Android Location.
 */
package com.dravaRen.GPSLogbooksBeta;

import android.location.Location;

public class parsedPoint {
    private double Latitude;
    private double Longitude;
    private int Altitude;
    private float Speed;
    private int Heading;

    private static double KMHtoMS = 0.277777778;
    
    public void setLatitude(String lat) {Latitude = Double.parseDouble(lat);}
    public void setLongitude(String lng) {Longitude = Double.parseDouble(lng);}
    public void setAltitude(String altitude) {Altitude = Integer.parseInt(altitude);}
    /**
     * The speed string is whole km/h, and KMHtoMS turns it into m/s, so "36" becomes about 10.0
     * m/s; a non-integer string makes parseInt throw.
     */
    public void setSpeed(String speed) {
    	int spdKMH = Integer.parseInt(speed);
    	Speed = (float) (spdKMH * KMHtoMS); 
    }
    public void setHeading(String heading) {Heading = Integer.parseInt(heading);}
    
    public Location getLocation() {
    	// Altitude and heading are kept as whole numbers, so a Location built here carries no
    	// fractional part for either.
    	Location oLocation = new Location("");
    	oLocation.setLatitude(Latitude);
    	oLocation.setLongitude(Longitude);
    	oLocation.setAltitude(Altitude);
    	oLocation.setSpeed(Speed);
    	oLocation.setBearing(Heading);
    	
    	return oLocation;
    }
}
