/*
 * Runs as an Android service that, once created, builds a phoneLocation from the system location
 * service and a configuration from the private "GPSLogbooks_Prefs" preferences, then starts a
 * timing object built from both. It also starts location updates and sets a static running flag,
 * and onDestroy stops both and clears the flag. Static stacks hold queued messages and picture
 * file paths, shared by every caller in the process. Callers peek the newest entry and pop it once
 * handled, so entries are handled newest first.
 */
package com.dravaRen.GPSLogbooksBeta;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;

public class updateService extends Service {
	private Object locationService;
	private phoneLocation oLocation;  
	private configuration oConfig;
	private timing oTiming;
	private static boolean bRunning = false;
	private static Stack<String> messages = new Stack<String>();
	private static Stack<String> pictures = new Stack<String>();
	static public boolean isPictureCached = false;
	static public final AtomicBoolean doingUpdate = new AtomicBoolean(false);
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients can only start this service, not bind to it.
		return null;
	}
	
	@Override
    public void onCreate() {
                
                super.onCreate();
                
    	        this.locationService = getSystemService(LOCATION_SERVICE);
	            this.oLocation = new phoneLocation(null, this.locationService, true);
	            this.oConfig = new configuration(this.getSharedPreferences("GPSLogbooks_Prefs", MODE_PRIVATE));
	            // The timing object shares the same location and configuration instances the
	            // service holds, so all three see the same state.
	            this.oTiming = new timing(oLocation, oConfig);
		        this.oTiming.startTimer(1000, false); 
	            this.oLocation.startLocationUpdates();
	            // The flag is set only after the timer and location updates have started, so
	            // isRunning reports true only once setup has finished.
	            updateService.bRunning = true;
	            
                               
	    }

	    @Override
	    public void onDestroy() {
	            super.onDestroy();
	            this.oLocation.stopLocationUpdates();
	            this.oTiming.stopTimer();
	            updateService.bRunning = false;
	            
	    }
	    
	    /**
	     * Pushing is synchronized on the class, so concurrent callers cannot interleave pushes
	     * onto the same stack.
	     */
	    static synchronized public void queueMessageForSending(String message){
	    	messages.push(message);
	    }
	    
	    static public boolean areMessagesPending(){
	    	return (!messages.empty());
	    }
	    
	    static public String getLastQueuedMessage(){
	    	// Stack.peek throws EmptyStackException on an empty stack, so callers should check
	    	// areMessagesPending first.
	    	return messages.peek();
	    }
	    
	    static synchronized public void queuePictureForSending(String picture){
	    	pictures.push(picture);
	    	// This class sets the flag here and never resets it.
	    	isPictureCached = true;
	    }
	    
	    static public boolean arePicturesPending(){
	    	return (!pictures.empty());
	    }
	    
	    static public String getLastQueuedPicture(){
	    	return pictures.peek();
	    }
	    
	    // Removes the most recent picture from the queue and deletes its file.
	    static public void clearLastQueuedPicture(){
	    	// Each queued picture entry is used as a file path, and pop throws EmptyStackException
	    	// when nothing is queued.
	    	File f = new File(pictures.pop());
	    	f.delete();
	    }
	    
	    static public void clearLastQueuedMessage(){
	    	messages.pop();
	    }
	    
	    static public boolean isRunning(){
	    	return bRunning;
	    }

}
