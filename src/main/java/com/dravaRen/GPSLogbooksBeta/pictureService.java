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
	static public byte[] imageData;
	private static int BLOCKSIZE = 255*1024; // a multiple of 3, so only the last block is padded
	
	@Override
	public IBinder onBind(Intent arg0) {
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
            		File f1 = File.createTempFile("gps", ".jpg");
            	    FileOutputStream fos1 = new FileOutputStream(f1);
            	    		
            	    BitmapFactory.Options opts = new BitmapFactory.Options();
            	    opts.inSampleSize = 4; // downsample to reduce memory use
            	    opts.inPurgeable = true;
            	    
            	    BitmapFactory.decodeByteArray(data, 0, data.length, opts)
            	    		.compress(Bitmap.CompressFormat.JPEG, 70, fos1);
	            	    
            	    fos1.close();
            	            	    
            	    // encode the non Base64 information into a .b64 for sending and delete the old file
            	    File f2 = File.createTempFile("gps", ".b64");
            	    FileOutputStream fos2 = new FileOutputStream(f2);
            	    FileInputStream fis2 = new FileInputStream(f1);
            	    	
            	    // This will create how many blocks there are of fixed size and the remainder
            	    int blocks = (int) Math.floor(fis2.getChannel().size()/BLOCKSIZE);
            	    int remainder = (int) fis2.getChannel().size()%BLOCKSIZE;
            	    	
            	    Log.i("Photos", "There are " + String.valueOf(blocks) + " blocks  of size " + String.valueOf(BLOCKSIZE) + " bytes");
            	    Log.i("Photos", "final block is "+String.valueOf(remainder)+" bytes in size");
                	    
            	    byte[] subBuffer = new byte[BLOCKSIZE];
            	    int i = 0;
            	    for (i = 0; i<(blocks); i++) {
            	    	fis2.read(subBuffer, 0, BLOCKSIZE);
            	    	char[] subData = Base64Coder.encode(subBuffer);
            	    	fos2.write(URLEncoder.encode(String.valueOf(subData)).getBytes());
            	    }
            	    subBuffer = new byte[remainder];
            	    fis2.read(subBuffer, 0, remainder);
            	    char[] subData = Base64Coder.encode(subBuffer);
            	    fos2.write(URLEncoder.encode(String.valueOf(subData)).getBytes());
            	    	
            	    fos2.close();
            	    fis2.close();
            	    	
            	    f1.delete();
            	    	
            	    Log.d("Image file", f2.getAbsolutePath());

            	    updateService.queuePictureForSending(f2.getAbsolutePath());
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
