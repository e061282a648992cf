/*
 * Stand-in for Google Maps Android API v2's MapView (old API with getMap()). A plain view: a grey
 * panel listing each marker as a tappable placeholder row with its title and position; a tap goes
 * to the map's OnMarkerClickListener. Draws no map and fetches no tiles.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

public class MapView extends FrameLayout {
	private final LinearLayout markerList;
	private GoogleMap map;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.rgb(0xCC, 0xD5, 0xC8));
		markerList = new LinearLayout(context);
		markerList.setOrientation(LinearLayout.VERTICAL);
		addView(markerList, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * These lifecycle calls do nothing here, and getMap below never gives null, while the Maps
	 * API's MapView must have them forwarded and its getMap can give null.
	 */
	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public GoogleMap getMap() {
		if (map == null) {
			map = new GoogleMap(this);
		}
		return map;
	}

	void showMarker(final Marker marker) {
		TextView row = new TextView(getContext());
		row.setText("\u25CF " + marker.getTitle() + " (" + marker.getPosition().latitude + ", "
				+ marker.getPosition().longitude + ")");
		row.setTextColor(Color.BLACK);
		row.setPadding(16, 16, 16, 16);
		row.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				map.clickMarker(marker);
			}
		});
		markerList.addView(row);
	}
}
