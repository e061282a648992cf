/*
 * Stand-in for Google Maps Android API v2's GoogleMap: keeps the markers and the camera of a
 * MapView, which shows each marker as a plain placeholder row. Draws no map and fetches no tiles.
 */
package com.google.android.gms.maps;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {
	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final MapView view;
	private final List<Marker> markers = new ArrayList<Marker>();
	private OnMarkerClickListener markerClickListener;
	private LatLng cameraTarget;
	private float cameraZoom;

	GoogleMap(MapView view) {
		this.view = view;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options.getPosition(), options.getTitle());
		markers.add(marker);
		view.showMarker(marker);
		return marker;
	}

	public void moveCamera(CameraUpdate update) {
		cameraTarget = update.target;
		cameraZoom = update.zoom;
	}

	public List<Marker> getMarkers() {
		return markers;
	}

	void clickMarker(Marker marker) {
		if (markerClickListener != null) {
			// The listener's result is ignored here; in the Maps API a false result also centres
			// the camera on the marker and opens its info window.
			markerClickListener.onMarkerClick(marker);
		}
	}
}
