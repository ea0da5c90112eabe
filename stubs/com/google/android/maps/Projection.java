// Stand-in for the Google Maps add-on's Projection: places a GeoPoint on the MapView's screen
// with the Web Mercator projection, 256 pixel tiles, at the view's zoom and centre.
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	public Point toPixels(GeoPoint in, Point out) {
		double[] p = world(in);
		double[] c = world(mapView.center);
		out.x = (int)Math.round(p[0] - c[0] + mapView.getWidth() / 2.0);
		out.y = (int)Math.round(p[1] - c[1] + mapView.getHeight() / 2.0);
		return out;
	}

	private double[] world(GeoPoint point) {
		double size = 256.0 * (1L << mapView.zoom);
		double lat = Math.toRadians(point.getLatitudeE6() / 1E6);
		double x = (point.getLongitudeE6() / 1E6 + 180) / 360 * size;
		double y = (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * size;
		return new double[] {x, y};
	}
}
