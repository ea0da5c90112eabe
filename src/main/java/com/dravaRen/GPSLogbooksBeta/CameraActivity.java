package com.dravaRen.GPSLogbooksBeta;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.Timer;
import java.util.TimerTask;

public class CameraActivity extends Activity {
	private final static String TAG = "CameraDemo";
	CameraPreview preview;
	Camera camera;					// main camera object
	Button buttonClick, buttonTimer;
	private Intent processImage;
	private boolean oneShot = true;
	private boolean takingPhotos = false;
	
	Timer timer;	// see inner class part way below
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera);
		
		processImage = new Intent(this, pictureService.class);
		
		preview = new CameraPreview(this);
		((FrameLayout) findViewById(R.id.preview)).addView(preview);
		
		buttonClick = (Button) findViewById(R.id.buttonClick);
		buttonClick
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						preview.camera.takePicture(null, null, jpegCallback);
						oneShot = true;
					}
				});
		
		buttonTimer = (Button) findViewById(R.id.buttonTimer);
		buttonTimer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// ask for the timer interval, then start taking pictures
				if(!takingPhotos) {
					// The first press starts the timer dialog; any later press finishes the
					// activity.
					takingPhotos = !takingPhotos;
					buttonTimer.setText("Stop and close");
					TimerDialog timerDialog = new TimerDialog(v.getContext(), new OnReadyListener());
					timerDialog.show();
				} else {
					// stop taking pictures and go back
					finish();
				}
				
			}
		});
		
		Log.d(TAG, "onCreate'd");
	}
	
	// listener to start photo timer
	private class OnReadyListener implements TimerDialog.ReadyListener {
			@Override
			public void ready(int seconds) {
				int delay = 0;	// start now
				// For example, 5 seconds gives 5000 ms between shots; a delay of 0 takes the first
				// shot at once.
				int period = seconds * 1000; // repeat interval, in ms
				
				timer = new Timer();
				timer.scheduleAtFixedRate(new TimerTask() {
					
					@Override
					public void run() {
						// Runs on the Timer's own thread, so the shot is handed to the UI thread,
						// where the camera and its callbacks are used.
						runOnUiThread(new Runnable() {
							public void run() {
								// The camera is closed while the activity is away
								if (preview.camera == null)
									return;
								try {
									preview.camera.takePicture(null, null, jpegCallback);
									oneShot = false;
								}
								catch (RuntimeException e) {
									// The camera is still taking the last shot
									Log.d(TAG, "Timed shot skipped: " + e);
								}
							}
						});
					}
				}, delay, period);
		}
	
	}
	
	@Override
	protected void onDestroy() {
		// Timed shooting ends with the activity
		if (timer != null)
			timer.cancel();
		super.onDestroy();
	}
	
	Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			// the picture data is handed to the service class for processing
			
			pictureService.imageData = new byte[data.length];
			// A fresh copy goes into the shared static field on every shot, so each picture
			// replaces the previous one before the service is started to process it.
			System.arraycopy(data, 0, pictureService.imageData, 0, data.length);
			startService(processImage);
			
			// The preview stops once a picture is taken, so timed shots must restart it or the
			// next takePicture has no preview to capture from.
			if(oneShot) {
				finish();	// close immediately
			} else {
				// start preview again so further photos can proceed
				preview.camera.startPreview(); 
			}
			
		}
	};
}
