// Stand-in for the Baidu location SDK (a vendor download with native libraries and a key, not rebuilt): positions come from Android's LocationManager (GPS and network providers), the address from Android's Geocoder.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationClient {
	private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

	private final Context context;
	private final List<BDLocationListener> listeners = new ArrayList<>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final LocationListener updates = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			report(location);
		}
	};

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	/** Reports the last known position at once, then each new one, on the main thread. */
	public void start() {
		started = true;
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : PROVIDERS) {
			try {
				Location last = manager.getLastKnownLocation(provider);
				if (last != null) {
					report(last);
				}
				if (started) {
					manager.requestLocationUpdates(provider, Math.max(option.scanSpan, 1000), 0, updates, Looper.getMainLooper());
				}
			} catch (SecurityException | IllegalArgumentException e) {
				// no permission or no such provider on this device
			}
		}
	}

	public void stop() {
		started = false;
		((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(updates);
	}

	public boolean isStarted() {
		return started;
	}

	private void report(Location location) {
		if (!started) {
			return;
		}
		BDLocation bd = new BDLocation();
		bd.latitude = location.getLatitude();
		bd.longitude = location.getLongitude();
		bd.locType = LocationManager.GPS_PROVIDER.equals(location.getProvider())
				? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
		if (option.isNeedAddress && Geocoder.isPresent()) {
			try {
				List<Address> found = new Geocoder(context, Locale.getDefault())
						.getFromLocation(bd.latitude, bd.longitude, 1);
				if (found != null && !found.isEmpty()) {
					bd.addrStr = found.get(0).getAddressLine(0);
					bd.locationDescribe = found.get(0).getFeatureName();
				}
			} catch (Exception e) {
				// no address for this position
			}
		}
		if (option.scanSpan < 1000) {
			stop();
		}
		for (BDLocationListener listener : new ArrayList<>(listeners)) {
			listener.onReceiveLocation(bd);
		}
	}
}
