/*
 * Wraps the platform LocationManager and republishes fixes on the default EventBus. The listener
 * built in the constructor stores each network-provider fix, and sendLocation posts it as a
 * LocationEvent. Callers must call startUpdates to begin receiving fixes and stopUpdates to end
 * them.
 */
package app.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.events.LocationEvent;
import org.greenrobot.eventbus.EventBus;

public class LocationTracker {
	private double latitude;
	private double longitude;
	private LocationListener listener;
	private LocationManager locationManager;
	/**
	 * Used only for mode "once"; set after the first posting attempt and never reset, so in that
	 * mode the listener sends at most once.
	 */
	private boolean sentOnce;


	public LocationTracker(FragmentActivity activity, final String mode){
		locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

		listener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				updateLocation(location);

				// A mode other than "often" or "once" still stores fixes, but the listener never
				// posts them.
				if(mode.equals("often")){
					sendLocation();
				}else if(mode.equals("once") && (!sentOnce)){
					sendLocation();
					sentOnce = true;
				}
			}

			@SuppressLint("MissingPermission")
			@Override
			public void onProviderEnabled(String provider) {
				// Only refreshes the stored point; nothing is posted until the next
				// onLocationChanged or an explicit sendLocation.
				updateLocation(locationManager.getLastKnownLocation(provider));
			}

			@Override
			public void onProviderDisabled(String provider) {
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}
		};

	}

	private void updateLocation(Location loc) {
		// A null location resets both values to 0, which sendLocation treats as no fix. Fixes from
		// other providers are ignored and keep the previous values.
		if (loc == null) {
			latitude = 0;
			longitude = 0;
		} else if (loc.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
			latitude = loc.getLatitude();
			longitude = loc.getLongitude();
		}
	}

	public void stopUpdates(){
		locationManager.removeUpdates(listener);
	}

	@SuppressLint("MissingPermission")
	public void startUpdates() {
		try {

			// Asks for at most one update every 5000 ms and only after 10 m of movement. A missing
			// permission surfaces as an exception that is printed and swallowed.
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 10, listener);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void sendLocation(){
		// Zero in either coordinate counts as no fix, so nothing is posted until a network fix has
		// arrived.
		if (latitude != 0 && longitude != 0){
			EventBus.getDefault().post(new LocationEvent(latitude, longitude));
		}

	}
}
