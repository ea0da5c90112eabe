/*
 * TimerTask run by timing that, on each tick, either caches the current fix and uploads in bulk
 * or, in view mode, fetches a position from the server and shows it. Each tick hands its work to a
 * new thread, so a slow upload does not hold up the timer. Caching takes the latest fix from the
 * shared phoneLocation together with any message and picture queued with updateService.
 */
package com.dravaRen.GPSLogbooksBeta;

import android.location.Location;
import android.util.Log;

import java.util.TimerTask;

public class timerLocation extends TimerTask {
	private phoneLocation _oLocation;
	private configuration _oConfig;
	private GPSLogbooks _oMain;
	private int vertSpeed;
	/**
	 * This is public so that timing can switch an already scheduled task into view mode.
	 */
	public boolean _inView;
	@Override
	public void run() {
	    Thread delegate = new Thread() {
		    @Override
		    public void run() {
		    	if (_inView == false) {
		    		if (_oLocation.oLocationNew != null) {
		    			// One tick at a time reads and clears the queues and adds to the cache, and no
		    			// message or picture is queued meanwhile
		    			synchronized (updateService.class) {
				    		String message = "";
				    		String pictureLocation = "";
			    		
				    		if (updateService.areMessagesPending())
				    		{
				    			message = updateService.getLastQueuedMessage();
				    		}
			    		
				    		if (updateService.arePicturesPending())
				    		{
				    			pictureLocation = updateService.getLastQueuedPicture();
				    			updateService.isPictureCached = false;
				    		}
			    		
					    	// The vertical speed saved here comes from phoneLocation, where
					    	// locationHandler updates it on each fix.
					    	GPSLogbooks.pc.add(_oLocation.oLocationNew, message, _oLocation.vertSpeed, pictureLocation);
				    	
					    	if (updateService.areMessagesPending())
				    		{
					    		updateService.clearLastQueuedMessage();
				    		}
				    	
					    	if (updateService.arePicturesPending())
				    		{
					    		updateService.clearLastQueuedPicture();
				    		}
				    	
					    	Log.i("Updates", "Caching point: "+String.valueOf(GPSLogbooks.pc.size()));
		    			}
				    	
				    	try{
					    	// Only upload once configuration.pointsToCache points are waiting to be uploaded
					    	if (GPSLogbooks.pc.size( ) >= configuration.pointsToCache){
					    		// compareAndSet lets only one thread upload at a time, and a tick
					    		// that finds an upload running leaves its points for a later tick.
					    		// With pointsToCache at 30, the first upload is tried on the tick
					    		// that caches the 30th point.
					    		if (updateService.doingUpdate.compareAndSet(false, true)) {
						    		Log.i("Timing", "Doing update");
					    			Log.i("Timing", "Uploading point ");
					    			
					    			String result = web.doBulkUpdate(_oConfig.getPhoneID());
					    			
					    			if (result.equals("ERROR")){
					    				GPSLogbooks.updateSuccess = false;
					    			}
					    			else{
					    				GPSLogbooks.updateSuccess = true;
					    			}
					    			updateService.doingUpdate.set(false);
					    		}
					    	}	
				    	}
				    	catch ( Exception oException ) 
				        {
					    	// Resetting the flag here lets the next tick try again after a failed
					    	// upload.
					    	updateService.doingUpdate.set(false);
				        }
		    		}
		    	}
		    	else {
		    		Log.i("Updates", "Getting Location");
		    		Location _oTempLocation;
		    		_oTempLocation = web.getPhoneLocation(configuration.sURL,_oConfig.getPhoneID());
		    		Log.i("Updates", "checking Alt point");
		    		if (_oTempLocation != null) {
			    		// This passes the task's own vertSpeed, which nothing in this class
			    		// assigns, so it stays at its default of 0.
			    		_oMain.setCoordinates(_oTempLocation, vertSpeed);	    			
		    		}
		    	}
		    }
	    };

	    delegate.start();
	}
	
    public timerLocation(phoneLocation oLocation, configuration oConfig, GPSLogbooks oMain, boolean inView) {
		_oLocation = oLocation;
		_oConfig = oConfig;
		_oMain = oMain;
		_inView = inView;
    }
	    
    public timerLocation(phoneLocation oLocation, configuration oConfig) {
		_oLocation = oLocation;
		_oConfig = oConfig;
		_oMain = null;
		_inView = false;
    }
}
