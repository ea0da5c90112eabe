// Stand-in for the Google Maps add-on's MapController: sets the zoom and centre of its MapView.
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setZoom(int zoomLevel) {
		mapView.zoom = Math.max(1, Math.min(MapView.MAX_ZOOM, zoomLevel));
		mapView.invalidate();
	}

	public void animateTo(GeoPoint point) {
		mapView.center = point;
		mapView.invalidate();
	}
}
