/*
 * Shows a map whose zoom controls and satellite mode come from the launching intent's extras,
 * starting at zoom level 10. The isViewing extra picks the caption, either the live text plus the
 * username or a watching message, and also hides the start/stop button. The map, its controller
 * and both buttons are kept in public static fields, which hold the views of the most recently
 * created instance.
 */
package com.dravaRen.GPSLogbooksBeta;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

public class MapTabView extends MapActivity {

	private TextView linkView;
	public static ImageView startStopButton;
	public static ImageView cameraButton;
	private boolean inViewForm;
	public static MapView mapView;
	public static MapController mapController;

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mapframe);
		// The intent must carry extras; without them getExtras returns null and the reads below
		// throw.
		Bundle extras = getIntent().getExtras();
		mapView = (MapView) findViewById(R.id.map);
		mapView.setBuiltInZoomControls(extras.getBoolean("useZoom"));
		mapController = mapView.getController();
		mapView.setSatellite(extras.getBoolean("useSat"));
		mapController.setZoom(10);
		inViewForm = extras.getBoolean("isViewing");
		linkView = (TextView)findViewById(R.id.linkview);
		if (!inViewForm) {
			linkView.setText(getString(R.string.liveText)+extras.getString("Username"));
		}
		else {
			linkView.setText("You are watching "+extras.getString("Username"));
		}
		startStopButton = (ImageView)findViewById(R.id.startstop);
		cameraButton = (ImageView)findViewById(R.id.photo);
		if (inViewForm) {
			startStopButton.setVisibility(ImageView.INVISIBLE);
		}
	}
}
