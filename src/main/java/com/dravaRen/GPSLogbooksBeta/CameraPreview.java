/*
 * Ties the camera's lifetime to the preview surface's callbacks. Creating the surface opens the
 * camera and binds it to the holder. Each size or format change starts the preview. Destroying the
 * surface stops the preview and releases the camera.
 */
package com.dravaRen.GPSLogbooksBeta;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The camera preview shown by CameraActivity. The camera is opened while the surface exists.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	Camera camera;

	public CameraPreview(Context context) {
		super(context);
		getHolder().addCallback(this);
		// Push-buffer surfaces are what camera previews need on older Android versions; later
		// versions ignore this setting.
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		camera = Camera.open();
		try {
			camera.setPreviewDisplay(holder);
		}
		catch (Exception e) {
			// A failed binding is only logged: the camera stays open and is still released when
			// the surface goes.
			Log.i("CameraPreview", "Preview display failed: " + e.getMessage());
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		camera.startPreview();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		camera.stopPreview();
		camera.release();
		camera = null;
	}
}
