package com.dravaRen.GPSLogbooksBeta;

/**
 * Computes the vertical speed from consecutive altitude readings.
 */

public class verticalSpeed {
		private double [] altitudes = new double [2];
		private boolean isBufferFull = false;
		
		public void addAltitude(double altitude){
			//add altitude to our buffer of alts.
		//only working with one second here. If we add i.e. 4 second support, this will probably break.
			//altitudes[1] is the latest added and altitudes[0] the oldest.
			if (isBufferFull == true){ 
				altitudes[0] = altitudes[1];
				altitudes[1] = altitude;
			}
			else{
				altitudes[0] = altitude;
				altitudes[1] = altitude;
				isBufferFull = true;
			}
		}
			
		/**
		 * Adds alt as the newest reading and returns the change from the previous one in meters
		 * per minute, truncated to int. For example, 100.0 then 100.5 gives 30.
		 */
		public int getVertSpeed(double alt){
			this.addAltitude(alt);
			double vertSpeed = 0;
			try {
				vertSpeed = 1 * (altitudes[1] - altitudes[0]); //Assuming one second transmissions only.
				vertSpeed = vertSpeed * 60;  //In meters per minute.
			}catch (Exception e) {
			}
			return (int)vertSpeed;
		}	
}
