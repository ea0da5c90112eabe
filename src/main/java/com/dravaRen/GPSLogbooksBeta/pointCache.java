/*
 * Keeps a first-in, first-out list of temp files, one per cached position report, each holding a
 * URL-encoded UpdateInfo XML fragment. timerLocation adds a point on each timer tick.
 * getPointFile, removeOldestPoint and clear let a caller read entries by index, drop the oldest
 * file or empty the cache. Every method is synchronized on the instance, so the list and the files
 * it names change under one lock.
 */
package com.dravaRen.GPSLogbooksBeta;

import android.location.Location;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.LinkedList;

public class pointCache {
	LinkedList<String> fileList = new LinkedList<String>();
	
	synchronized String getPointFile(int index)
	{
		return fileList.get(index);
	}
	
	synchronized void removeOldestPoint()
	{
		// The list must not be empty here: peek would return null, and new File(null) throws
		// NullPointerException.
		File f = new File(fileList.peek());
		f.delete();
		fileList.poll();
	}
	
	synchronized void add(Location location, String message, int vSpeed, String pictureLocation){
		try {
			// UpdateInfo  <GPSTime> <GMTTime> <Lat> <Lng> <Alt> <DOP> <Speed> <vspeed> <picture> <message> <heading>
			float speed = location.getSpeed()*3.6f;
			float altitude = (float) location.getAltitude();
			
			if (Float.isNaN(speed)) speed = 0;
			if (Float.isNaN(altitude)) altitude = 0;
	
			File f = File.createTempFile("gps", ".pnt");
    	    FileOutputStream fos = new FileOutputStream(f);
			
    	    // DOP carries the accuracy radius negated, so an accuracy of 12.5 m is written as
    	    // -12.5.
    	    String updateString = "<UpdateInfo>" +
					"<GPSTime>" + commonUtils.getLocalTime() + "</GPSTime>" +
					"<GMTTime>" + commonUtils.getGMTTime() + "</GMTTime>" +
					"<Lat>" + String.valueOf(location.getLatitude()) + "</Lat>" +
					"<Lng>" + String.valueOf(location.getLongitude()) + "</Lng>" +
					"<alt>" + altitude + "</alt>" +
					"<DOP>" + String.valueOf(location.getAccuracy()*-1) + "</DOP>" +
					"<speed>" + speed + "</speed>" +
					"<vspeed>" + String.valueOf(vSpeed) + "</vspeed>";
			
    	    fos.write(URLEncoder.encode(updateString).getBytes());
			if (!message.contentEquals("")){
				// escape the user text so it cannot alter the XML structure
				String safeMessage = message.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
				String messageString = "<message>" + safeMessage + "</message>";
				fos.write(URLEncoder.encode(messageString).getBytes());
			}
			if (!pictureLocation.contentEquals("")){
				try{
					fos.write(URLEncoder.encode("<picture>").getBytes());
					FileInputStream fis = new FileInputStream(pictureLocation);
					byte[] image = new byte[(int) fis.getChannel().size()];
					int ret = fis.read(image);
					
					Log.i("picture", "Read " + String.valueOf(ret) + " bytes (size " + String.valueOf(fis.getChannel().size()) + " bytes)");
					
					fis.close();
				    
					// The picture file is written as it is, with no second URL-encoding pass,
					// because pictureService already URL-encoded its Base64 text.
					fos.write(image);
					
					image = null;
					
					fos.write(URLEncoder.encode("</picture>").getBytes());
					
				}
				catch(FileNotFoundException e){
					Log.i("picture","Error writing something important");
				} catch (IOException e) {
					Log.i("picture","Error writing something important");
				}
			}
			fos.write(URLEncoder.encode("<heading>" + String.valueOf(location.getBearing()) + "</heading></UpdateInfo>").getBytes());
			
			// The path is listed only after every earlier write has succeeded, so an IOException
			// before this point leaves the point out of the cache.
			fileList.add(f.getAbsolutePath());
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	synchronized void clear() {
		String pointFilePath;
		// Polls until the list is empty, deleting each file as its path is removed.
		while ((pointFilePath = fileList.poll()) != null) {
			File f = new File(pointFilePath);
    	    f.delete();			
		}
	}
	
	synchronized int size() {
		return fileList.size();
	}
}
