/*
 * Draws one marker per instance. On each redraw the fixed point is projected to screen pixels
 * through the map's current projection, so the marker follows panning and zooming.
 */
package com.dravaRen.GPSLogbooksBeta;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/**
 * Draws the marker at one position of the track, centred on its point.
 */
public class MapOverlay extends Overlay {
	private final GeoPoint point;
	private Bitmap marker;

	public MapOverlay(GeoPoint point) {
		this.point = point;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);
		Point screen = new Point();
		mapView.getProjection().toPixels(point, screen);
		// The bitmap is decoded on the first draw only and reused for later frames.
		if (marker == null)
			marker = BitmapFactory.decodeResource(mapView.getResources(), R.drawable.marker);
		// Subtracting half the bitmap's size centres it: a 32 x 32 marker at screen point (160,
		// 120) is drawn from (144, 104), with integer division.
		canvas.drawBitmap(marker, screen.x - marker.getWidth() / 2, screen.y - marker.getHeight() / 2, null);
	}
}
