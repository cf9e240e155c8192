/*
 * Google map fragment that draws cars and order markers and keeps the host's address field in step
 * with the map center. onCreateView reads settings, creates a location tracker when permitted and
 * starts a poll task that later recenters on the user. For the main and map-activity tags it also
 * wraps the map in MapLayout so drags reach onMapMoved. onMapReady sets the camera, asks for cars
 * and replays any pending addresses. Between onStart and onStop, EventBus events for location
 * fixes, geocode results, city changes and order updates move the camera or redraw markers.
 */
package app.location.map;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.syrelio.aist.R;
import com.syrelio.aist.activities.MainActivity;
import com.syrelio.aist.app_pack.DefaultLocation;

import app.events.AddressEvent;
import app.events.CityChangeEvent;
import app.events.EmptyHolder;
import app.events.LocationEvent;
import app.events.MapAddressEvent;
import app.events.OrderStatusEvent;
import app.events.ReverseGeocodeEvent;
import app.helper.GeoCoder;
import app.helper.OrderPrefs;
import app.location.LocationTracker;
import app.network.ErrorDialogController;

import com.loopj.android.http.RequestParams;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapFragment extends SupportMapFragment
		implements OnMapReadyCallback, MapLayout.OnMapMovedListener, ErrorDialogController.ResultListener {
    /**
     * Last fix taken from a LocationEvent; 0 means none yet.
     */
    private double latitude = 0, longitude = 0;
	private EditText addressField;

	private GoogleMap map;
	private Marker marker;
    private GeoCoder geoHelper;
    private LocationTracker locationTracker;
    /**
     * Waits up to 30 seconds after onCreateView and then calls centerOnUser; a first non-zero fix
     * stops it early.
     */
    private CenterOnUserTask pollTask;
    /**
     * Holds an AddressEvent that arrived before the map was ready. Only the newest is kept, and
     * onMapReady draws it when pendingPosition is set.
     */
    private AddressEvent pendingLocation;
    private boolean pendingPosition;
    /**
     * Becomes true with the first non-zero fix; later fixes only update latitude and longitude.
     */
    private boolean centered;
    /**
     * Inner view from SupportMapFragment, kept so getView can return it instead of the MapLayout
     * wrapper.
     */
    private View mapView;

    private OrderPrefs settings;
    ErrorDialogController requester;

    /**
     * Static and refilled in each onCreateView with the app's default shared preferences.
     * onResume, onPause and onStop read its "switchGps" flag, which defaults to true.
     */
    public static SharedPreferences preferences;

    public static MapFragment newInstance() {
        MapFragment fragment = new MapFragment();
        return fragment;
    }

    @Override
    public void onMapReady(GoogleMap map) {
		this.map = map;
		configureMap();

        LatLng defPoint;

        // A non-empty custom_city_lat selects the stored custom city, and both values are parsed
        // as doubles. Otherwise the fixed DefaultLocation is used.
        if (settings.readValue("custom_city_lat").length() > 0) {
            defPoint = new LatLng(Double.valueOf(settings.readValue("custom_city_lat")),
                    Double.valueOf(settings.readValue("custom_city_lon")));
        } else {
            defPoint = new LatLng(DefaultLocation.latitude, DefaultLocation.longitude);
        }

        CameraPosition.Builder builder = new CameraPosition.Builder();
		builder.target(defPoint);
		// Tilt 60 and zoom 13 give an angled city-wide view; centerOnUser and order updates later
		// zoom in to 17.
		builder.tilt(60);
		builder.zoom(13);
		builder.bearing(0);
		CameraPosition cameraPosition = builder.build();

		this.map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        // Only the main screen asks the server for cars; the reply arrives in onResponse with cmd
        // "findCars".
        if (getTag().equals("FragMainTag")) {
            requester.get("findCars", new RequestParams());
        }

        // geoHelper is created only for these two tags, the same ones that get the MapLayout
        // wrapper and the poll task.
        if (getTag().equals("FragMainTag") || getTag().equals("MapActivityTag")) {
            geoHelper = new GeoCoder(getActivity().getApplicationContext());
        }

        // Replays an AddressEvent that onEvent(AddressEvent) stored while map was still null.
        if (pendingPosition) {
            showMarkers(pendingLocation.getLatFrom(), pendingLocation.getLonFrom(),
                    pendingLocation.getLatTo(), pendingLocation.getLonTo());
            pendingPosition = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
							 ViewGroup container, Bundle savedInstanceState) {

        // settings, requester and preferences are filled before getMapAsync because onMapReady and
        // onResume read them.
        settings = new OrderPrefs(getActivity().getApplicationContext());
        requester = new ErrorDialogController(this, getActivity());
        // Looks the address field up in the host activity's layout, not in this fragment's own
        // view.
        addressField = getActivity().findViewById(R.id.source_address);
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        getMapAsync(this);
        if (getTag().equals("FragMainTag") || getTag().equals("MapActivityTag")) {
			// With "switchGps" off, neither the tracker nor the poll task is created, and
			// onResume, onPause and onStop skip them.
			if (preferences.getBoolean("switchGps", true)) {
                // When permission is missing, a request is made instead, and the tracker is
                // created in onRequestPermissionsResult.
                if (checkLocationPermission()) {
                    locationTracker = new LocationTracker(getActivity(), "often");
                }

                centered = false;
                pollTask = new CenterOnUserTask();
                // The thread-pool executor lets this long wait run alongside other AsyncTasks
                // instead of queuing behind them on the default serial executor.
                pollTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            mapView = super.onCreateView(inflater, container, savedInstanceState);
            // The MapLayout wrapper is what routes drags to onMapMoved; other tags get the plain
            // map view and no drag reports.
            MapLayout frameLayout = new MapLayout( getActivity().getApplicationContext(), this );
            frameLayout.addView( mapView );
            return frameLayout;
        } else {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
    }

    @Override
    public View getView() {
        // Returns the inner map view rather than the MapLayout wrapper that onCreateView returned.
        return mapView;
    }

    @Override
    public void onMapMoved() {
    	// target.latitude must lie between 50.21099 and 50.25182 and target.longitude between
    	// 136.88761 and 136.93085, bounds exclusive. centerOnUser checks the same box.
    	LatLng target = map.getCameraPosition().target;

    	// only points inside the city bounds are geocoded
    	if (target.latitude > 50.21099 && target.longitude > 136.88761
    			&& target.latitude < 50.25182 && target.longitude < 136.93085){

			geoHelper.geocodeReverse(target.latitude, target.longitude);

    	} else {
			// Example: a camera target at latitude 50.30 lies north of 50.25182, so the toast is
			// shown and the field is reset instead of geocoding.
			MainActivity.showBottomToast(getActivity(),
					"Укажите точку в пределах города");
			addressField.setText(R.string.text_search_position);
    	}
    }

    @Override
    public void onResponse(JSONObject jsonRespons, String cmd) {
        if (cmd.equals("findCars")) {
            if (jsonRespons != null) {

				// Returning true consumes the click, so the map's default centering on the marker
				// is skipped and only the info window opens.
				map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
					@Override
					public boolean onMarkerClick(Marker marker) {
						marker.setVisible(true);
						marker.showInfoWindow();
						return true;
					}
				});

                try {

                    JSONArray json = jsonRespons.getJSONArray("result");

                    // Each car has its own try, so one malformed entry is skipped without losing
                    // the rest.
                    for (int i = 0; i < json.length(); i++) {
                        try {
                            // Free cars get a green icon titled with their description; busy cars
                            // get a red icon with a fixed busy title.
                            if (json.getJSONObject(i).getBoolean("isFree")) {
                                Double ltt = json.getJSONObject(i).getDouble("lat");
								Double lng = json.getJSONObject(i).getDouble("lon");
                                String carName;
                                try {
                                    carName = json.getJSONObject(i).getString("description");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    carName = "";
                                }
                                // Removes every "null" substring, e.g. "Sedan null" becomes "Sedan
                                // ".
                                carName = carName.replaceAll("null","");

                                MarkerOptions markerOptions = new MarkerOptions();
								markerOptions.position(new LatLng(ltt, lng));
								markerOptions.title(carName);
								markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.sh_green));
								map.addMarker(markerOptions);

                            } else {
                                Double ltt = json.getJSONObject(i).getDouble("lat");
                                Double lng = json.getJSONObject(i).getDouble("lon");

								MarkerOptions markerOptions = new MarkerOptions();
								markerOptions.position(new LatLng(ltt, lng));
								markerOptions.title(getResources().getString(R.string.map_car_marker_busy));
								markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.sh_red));
								map.addMarker(markerOptions);

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
            }
		}
	}

	@Override
	public void onResume(){
		super.onResume();
		// Ties location updates to the fragment's resumed state, so updates stop while it is
		// paused.
		if (preferences.getBoolean("switchGps", true)) {
			if (locationTracker != null){
				locationTracker.startUpdates();
			}
		}
	}

	@Override
	public void onPause(){
		super.onPause();
		if (preferences.getBoolean("switchGps", true)) {
			if (locationTracker != null) {
				locationTracker.stopUpdates();
			}
		}
	}

    private boolean checkLocationPermission() {
        if (preferences.getBoolean("switchGps", true)) {
            // Posted before the permission check; onEvent(EmptyHolder) answers it with
            // centerOnUser whenever this fragment is registered.
            EventBus.getDefault().post(new EmptyHolder());

            if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    MainActivity.showBottomToast(getActivity(), getResources().
                            getString(R.string.permissions_request_loc_text));
                }

                // Request code 0 is the one onRequestPermissionsResult handles. Returning false
                // tells onCreateView not to build the tracker yet.
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
                return false;
            }
        }
        // Also true when "switchGps" is off, with no permission check at all.
        return true;
    }

    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 0: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Creates and starts the tracker in one step, covering the case where
					// onCreateView skipped it for lack of permission.
					locationTracker = new LocationTracker(getActivity(), "often");
					locationTracker.startUpdates();
				} else {
					MainActivity.showBottomToast(getActivity(),
                            getResources().getString(R.string.permissions_request_loc_rejected));
				}
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registered only between onStart and onStop; events posted outside that window are not
		// delivered here.
		EventBus.getDefault().register(this);
	}
	@Override
	public void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
		if (preferences.getBoolean("switchGps", true)) {
			if (pollTask != null) {
				// cancel(true) interrupts the sleep and ends the loop. AsyncTask then calls
				// onCancelled instead of onPostExecute, so no centering follows a stop.
				pollTask.cancel(true);
			}
		}
	}

	// centers the map on the user once polling for a location ends
	private class CenterOnUserTask extends app.location.PollTask {
		/**
		 * Runs on the main thread when the poll ends by timeout or by setStopRequested.
		 */
		@Override
		protected void onPostExecute(Void result) {

			centerOnUser();
		}
	}

	/**
	 * Uses the default thread mode, so this runs on the posting thread. Example: a first fix
	 * arriving 4.3 s after start sets stopRequested; the loop exits after its fifth sleep, and
	 * onPostExecute centers on that fix.
	 */
	@Subscribe
	public void onEvent(LocationEvent event) {
		latitude = event.getLatitude();
		longitude = event.getLongitude();

		//is it the first fix coming?
		if (!centered ){
			// Zero counts as no fix here, matching the check in LocationTracker.sendLocation.
			if (latitude != 0 && longitude != 0){
				if (pollTask != null){
					pollTask.setStopRequested(true);
				}

				centered = true;
			}
		}

	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(ReverseGeocodeEvent event) {
		// Runs in main thread mode, so the MapAddressEvent carrying the four parts is posted from
		// the main thread.
		EventBus.getDefault().post(new MapAddressEvent(event.getFirst(), event.getSecond(), event.getThird(), event.getFourth()));
	}

	@Subscribe
	public void onEvent(CityChangeEvent event) {
        // Makes the same city choice as onMapReady and animates to it at zoom 13.
        if (settings.readValue("custom_city_lat").length() > 0) {
            map.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(
                            new LatLng(Double.
                                    parseDouble(settings.readValue("custom_city_lat")), Double.
                                    parseDouble(settings.readValue("custom_city_lon"))), 13));
        } else {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(DefaultLocation.latitude, DefaultLocation.longitude), 13));
        }
	}

	@Subscribe
	public void onEvent(EmptyHolder event) {
		centerOnUser();
	}

	@Subscribe
	public void onEvent(AddressEvent event){
        // Before onMapReady the event is only stored; a later event replaces an earlier one.
        if (map != null) {
            showMarkers(event.getLatFrom(), event.getLonFrom(), event.getLatTo(), event.getLonTo());
        } else {
            pendingLocation = event;
            pendingPosition = true;
        }
	}

	@Subscribe
	public void onEvent(OrderStatusEvent event) {
		// Skipped until the map is ready; the next update places the car. Both strings must be
		// non-empty and must parse as doubles, or a NumberFormatException is thrown.
		if (map != null && event.getLatitude() != null
				&& (!event.getLatitude().isEmpty())
				&& event.getLongitude() != null
				&& (!event.getLongitude().isEmpty())){
			// Only one order-status marker exists at a time; the previous one is removed before
			// the new one is added.
			if (marker != null){
				marker.remove();
			}

			map.animateCamera(
					CameraUpdateFactory.newLatLngZoom(
							new LatLng(Double.parseDouble(event.getLatitude()), Double.parseDouble(event.getLongitude())), 17));

            // Status "executing" gets the you_go icon, and any other or null status gets the car
            // icon. The 0.5 anchor centers the icon on the point.
            if (event.getStatus() != null && event.getStatus().equals("executing")) {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(new LatLng(Double.parseDouble(event.getLatitude()), Double.parseDouble(event.getLongitude())));
                markerOptions.anchor(0.5f, 0.5f);
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.you_go));
                marker = map.addMarker(markerOptions);
            } else {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(new LatLng(Double.parseDouble(event.getLatitude()), Double.parseDouble(event.getLongitude())));
                markerOptions.anchor(0.5f, 0.5f);
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.car_map));
                marker = map.addMarker(markerOptions);
            }

		}
	}

    private void configureMap() {
		map.setMyLocationEnabled(true);
        UiSettings uiSettings = map.getUiSettings();

        uiSettings.setScrollGesturesEnabled(true);
		uiSettings.setTiltGesturesEnabled(true);
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setCompassEnabled(false);

        // The tracking screen gets 200 px of top padding, which shifts the map's controls and
        // camera center downward.
        if (getTag().equals("TrackingOrderTag")) {
            map.setPadding(0, 200, 0, 0);
            uiSettings.setZoomControlsEnabled(false);
        } else {
            uiSettings.setZoomControlsEnabled(false);
        }
    }

    /**
     * Draws pickup A and, when latT is non-empty, destination B, then zooms to A at 17. The
     * order-status marker is removed first.
     */
    private void showMarkers(String latF, String longF, String latT, String longT) {
		try {
            if (marker != null) {
                marker.remove();
            }

            MarkerOptions markerOptions = new MarkerOptions();
			markerOptions.position(new LatLng(Double.valueOf(latF), Double.valueOf(longF)));
			markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.zakaz_a));
			map.addMarker(markerOptions);
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(Double.valueOf(latF), Double.valueOf(longF)), 17));

            // An empty latT means there is no destination; longT is not checked on its own.
            if (latT.length() > 0) {
                MarkerOptions markerOptions2 = new MarkerOptions();
                markerOptions2.position(new LatLng(Double.valueOf(latT), Double.valueOf(longT)));
                markerOptions2.icon(BitmapDescriptorFactory.fromResource(R.drawable.zakaz_b));
                map.addMarker(markerOptions2);
            }
        } catch (NumberFormatException | Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    private void centerOnUser() {
        if (map != null) {
            // Requires both values above zero, stricter than the non-zero check in
            // onEvent(LocationEvent). With no fix yet, the map stays where it is.
            if (latitude > 0 && longitude > 0) {
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude,  longitude), 17));

                // Inside the box the fix is reverse geocoded; outside it, a toast is shown and the
                // address field is reset, as in onMapMoved.
                if (latitude > 50.21099 && longitude > 136.88761
                        && latitude < 50.25182 && longitude < 136.93085) {

                    geoHelper.geocodeReverse(latitude, longitude);
                } else {
                    MainActivity.showBottomToast(getActivity(), "Укажите точку в пределах города");
                    addressField.setText(R.string.text_search_position);
                }
            }
        }
    }
}
