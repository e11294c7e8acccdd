// Stand-in for the Baidu map SDK (a vendor download with native libraries and a key, not rebuilt): nothing is drawn. It keeps the markers added, shows an
// info window's view over the MapView, and tapMarker does what a tap on a marker does.
package com.baidu.mapapi.map;

import android.view.View;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
	public static final int MAP_TYPE_NORMAL = 1;

	private final MapView view;
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private OnMarkerClickListener markerClickListener;
	private View infoWindow;

	public interface OnMapClickListener {
		void onMapClick(LatLng point);

		boolean onMapPoiClick(MapPoi poi);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	BaiduMap(MapView view) {
		this.view = view;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void addOverlay(OverlayOptions options) {
		if (options instanceof MarkerOptions)
			markers.add(new Marker((MarkerOptions) options));
	}

	public void clear() {
		markers.clear();
	}

	/** The markers on the map (stand-in: what a user sees to tap). */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	/** Stand-in: a user's tap on a marker. */
	public boolean tapMarker(Marker marker) {
		return markerClickListener != null && markerClickListener.onMarkerClick(marker);
	}

	public void showInfoWindow(InfoWindow window) {
		hideInfoWindow();
		infoWindow = window.view;
		view.addView(infoWindow);
	}

	public void hideInfoWindow() {
		if (infoWindow != null)
			view.removeView(infoWindow);
		infoWindow = null;
	}

	public void setMapType(int type) {
	}

	public void setMaxAndMinZoomLevel(float max, float min) {
	}

	public void setMapStatus(MapStatusUpdate update) {
	}

	public void animateMapStatus(MapStatusUpdate update) {
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMyLocationEnabled(boolean enabled) {
	}

	public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
	}

	public void setMyLocationConfiguration(MyLocationConfiguration configuration) {
	}

	public void setIndoorEnable(boolean enabled) {
	}

	public void setMyLocationData(MyLocationData data) {
	}
}
