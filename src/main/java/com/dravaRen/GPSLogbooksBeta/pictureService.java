/*
 * Service that shrinks a JPEG held in the static imageData, Base64-encodes it in blocks,
 * URL-encodes each block and queues the resulting temp file with updateService. imageData must be
 * set before the service starts, because onCreate passes it straight to processImage. The work
 * runs on its own thread while the service stops itself at once. The queued path later reaches
 * pointCache through timerLocation.
 */
package com.dravaRen.GPSLogbooksBeta;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.util.Log;

import biz.source_code.base64Coder.Base64Coder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLEncoder;

public class pictureService extends Service {
	/**
	 * This is the input image; processImage replaces it with a one-byte array once its thread
	 * starts, while the thread keeps the original bytes through its parameter.
	 */
	static public byte[] imageData;
	private static int BLOCKSIZE = 255*1024; // a multiple of 3, so only the last block is padded
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		processImage(imageData);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	public void processImage(final byte[] data) {
		Thread resizePhoto = new Thread() {
            @Override
            public void run() {
                try {
            		imageData = new byte[1];
            		File jpegFile = File.createTempFile("gps", ".jpg");
            	    FileOutputStream jpegOut = new FileOutputStream(jpegFile);
            	    		
            	    BitmapFactory.Options opts = new BitmapFactory.Options();
            	    // A sample size of 4 keeps one pixel per 4x4 block, so a 2000x1500 photo is
            	    // decoded as 500x375 before being recompressed at JPEG quality 70.
            	    opts.inSampleSize = 4; // downsample to reduce memory use
            	    opts.inPurgeable = true;
            	    
            	    BitmapFactory.decodeByteArray(data, 0, data.length, opts)
            	    		.compress(Bitmap.CompressFormat.JPEG, 70, jpegOut);
	            	    
            	    jpegOut.close();
            	            	    
            	    // encode the non Base64 information into a .b64 for sending and delete the old file
            	    File base64File = File.createTempFile("gps", ".b64");
            	    FileOutputStream base64Out = new FileOutputStream(base64File);
            	    FileInputStream jpegIn = new FileInputStream(jpegFile);
            	    	
            	    // This will create how many blocks there are of fixed size and the remainder
            	    int blocks = (int) Math.floor(jpegIn.getChannel().size()/BLOCKSIZE);
            	    int remainder = (int) jpegIn.getChannel().size()%BLOCKSIZE;
            	    	
            	    Log.i("Photos", "There are " + String.valueOf(blocks) + " blocks  of size " + String.valueOf(BLOCKSIZE) + " bytes");
            	    Log.i("Photos", "final block is "+String.valueOf(remainder)+" bytes in size");
                	    
            	    byte[] subBuffer = new byte[BLOCKSIZE];
            	    int i = 0;
            	    for (i = 0; i<(blocks); i++) {
            	    	jpegIn.read(subBuffer, 0, BLOCKSIZE);
            	    	char[] subData = Base64Coder.encode(subBuffer);
            	    	base64Out.write(URLEncoder.encode(String.valueOf(subData)).getBytes());
            	    }
            	    subBuffer = new byte[remainder];
            	    jpegIn.read(subBuffer, 0, remainder);
            	    char[] subData = Base64Coder.encode(subBuffer);
            	    base64Out.write(URLEncoder.encode(String.valueOf(subData)).getBytes());
            	    	
            	    base64Out.close();
            	    jpegIn.close();
            	    	
            	    // Only the encoded .b64 file remains; the intermediate JPEG is removed before
            	    // the path is queued.
            	    jpegFile.delete();
            	    	
            	    Log.d("Image file", base64File.getAbsolutePath());

            	    updateService.queuePictureForSending(base64File.getAbsolutePath());
                }
                catch( Exception oException )
            	{
            	}
            }
        };
        resizePhoto.start();
        this.stopSelf();
   }
}
