// Stand-in for the Google Maps add-on's MapView, which this machine cannot have: it fetches no
// tiles. It keeps its zoom, centre, satellite flag and overlays, and draws a plain background
// (green for the map, grey for satellite) with its overlays on top.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	static final int MAX_ZOOM = 21;
	int zoom = 1;
	GeoPoint center = new GeoPoint(0, 0);
	private boolean satellite;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {return controller;}
	public Projection getProjection() {return projection;}
	public List<Overlay> getOverlays() {return overlays;}
	public int getZoomLevel() {return zoom;}
	public GeoPoint getMapCenter() {return center;}

	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	/** This stand-in shows no zoom controls */
	public void setBuiltInZoomControls(boolean on) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(satellite ? Color.rgb(0x60, 0x64, 0x5c) : Color.rgb(0xdc, 0xed, 0xc8));
		for (Overlay overlay : overlays)
			overlay.draw(canvas, this, false);
	}
}
