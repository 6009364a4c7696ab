/*
 * Wraps a Google Maps MapView behind IMapView so callers can add markers, move the camera, change
 * map type and read location, even before the map exists. The mutating operations are each
 * packaged as a Job and handed to runJob, which queues the job while _googleMap is null and runs
 * it at once afterwards. initialize requests the map asynchronously, and onMapReady stores it and
 * then drains the queue in call order under the same lock. Readers such as getCameraPosition,
 * getMyLocation and isGeolocEnabled use _googleMap directly and return null or false until that
 * callback has fired, so queued work runs only if initialize is called.
 */
package com.ralvavan.dp.reader.layoutelements.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;
import android.view.View;

import com.ralvavan.dp.reader.model.layoutelements.map.LEMapDescription;
import com.ralvavan.dp.reader.model.layoutelements.map.MapAnnotationDescription;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor")
public class MapGoogleMapView extends MapView implements IMapView {
	/**
	 * Set to true only by a location-change listener installed in isMyLocationAvailable or
	 * setOnMyLocationChangeListener, and never set back to false.
	 */
	private boolean _isLocationAvailable = false;
	/**
	 * Null until onMapReady; runJob uses this null check to choose between queuing a job and
	 * running it.
	 */
	private GoogleMap _googleMap = null;
	private MapCameraPosition _mapCameraPosition;
	private Location _myLocation;
	private MarkerOptions _markerOptions;
	private MapOnMyLocationChangeListener _myLocationChangeListener;

	/**
	 * Jobs waiting for the map, in call order; every access synchronizes on this list itself, both
	 * in runJob and in onMapReady.
	 */
	private List<Job> jobs = new ArrayList<Job>();

	/**
	 * {@link MapView#MapView(Context, GoogleMapOptions)}. Constructs an instance
	 * of <code>MapView</code> specifying the type of map (terrain, satellite,
	 * normal, etc...) and the initial camera (centering on coordinates, initial
	 * zoom level ...).
	 * 
	 * @param context
	 * @param latitude
	 * @param longitude
	 * @param zoom
	 */
	public MapGoogleMapView(Context context, double latitude, double longitude,
			int zoom) {

		// The map always starts as the normal type; the int zoom is widened to float by the
		// CameraPosition builder.
		super(context, new GoogleMapOptions().mapType(GoogleMap.MAP_TYPE_NORMAL)
				.camera(
						new CameraPosition.Builder().zoom(zoom)
								.target(new LatLng(latitude, longitude))
								.build()));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addMapMarker(double latitude, double longitude, String title,
			String snippet, MapAnnotationDescription.MapPinColor pinColor) {

		MarkerOptions opts = new MarkerOptions();

		// The hue argument of defaultMarker is in degrees on the color wheel: 0 gives red, 270
		// violet and 120 green.
		if (pinColor == MapAnnotationDescription.MapPinColor.RED)
			opts = opts.position(new LatLng(latitude, longitude)).title(title)
					.snippet(snippet)
					.icon(BitmapDescriptorFactory.defaultMarker(0f));
		else if (pinColor == MapAnnotationDescription.MapPinColor.VIOLET)
			opts = opts.position(new LatLng(latitude, longitude)).title(title)
					.snippet(snippet)
					.icon(BitmapDescriptorFactory.defaultMarker(270f));
		else if (pinColor == MapAnnotationDescription.MapPinColor.GREEN)
			opts = opts.position(new LatLng(latitude, longitude)).title(title)
					.snippet(snippet)
					.icon(BitmapDescriptorFactory.defaultMarker(120f));

		_markerOptions = opts;
		// A final copy is needed so the anonymous Job can capture the options.
		final MarkerOptions addingOpts = opts;
		runJob(new Job() {
			@Override
			public void run(final GoogleMap googleMap) {
				googleMap.addMarker(addingOpts);
				// The adapter is replaced with an identical one on every marker added; returning
				// null from getInfoWindow keeps the map's default frame and asks getInfoContents
				// for the body.
				googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

					@Override
					public View getInfoWindow(Marker marker) {
						return null;
					}

					@Override
					public View getInfoContents(Marker marker) {
						// A new view is built each time an info window is shown, always with the
						// bubble disabled.
						MapMarkerInfoWindow infoWin = new MapMarkerInfoWindow(
								getContext());
						infoWin.addInfoWindow(marker.getTitle(),
								marker.getSnippet(), false);
						return infoWin;
					}

				});
			}

		});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void animateCameraTo(double latitude, double longitude) {
		updateCamera(
				CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude)),
				true);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void animateCameraTo(double latitude, double longitude, float zoom) {
		updateCamera(
				CameraUpdateFactory.newLatLngZoom(new LatLng(latitude,
						longitude), zoom), true);
	}

	/**
	 * Converts a GoogleMap map type constant to the internal map type.
	 */
	LEMapDescription.LEMapType apiMapTypeToInternal(int mapType) {
		// MAP_TYPE_NONE has no internal counterpart and is reported as STANDARD; any other
		// unlisted int throws.
		switch (mapType) {
		case GoogleMap.MAP_TYPE_NORMAL:
		case GoogleMap.MAP_TYPE_NONE:
			return LEMapDescription.LEMapType.STANDARD;
		case GoogleMap.MAP_TYPE_SATELLITE:
			return LEMapDescription.LEMapType.SATELLITE;
		case GoogleMap.MAP_TYPE_TERRAIN:
			return LEMapDescription.LEMapType.TERRAIN;
		case GoogleMap.MAP_TYPE_HYBRID:
			return LEMapDescription.LEMapType.HYBRID;
		}
		throw new RuntimeException("Unexpected type");
	}

	/**
	 * Moves or animates the camera; scrolling is disabled while an animation
	 * runs.
	 */
	private void updateCamera(final CameraUpdate update, final boolean animate) {
		runJob(new Job() {
			@Override
			public void run(final GoogleMap googleMap) {
				// Scroll gestures stay off until the animation finishes or is cancelled, and both
				// callbacks then set them to true, whatever setMapGesturesSettings set before.
				if (animate) {
					googleMap.getUiSettings().setScrollGesturesEnabled(false);

					googleMap.animateCamera(update,
							new GoogleMap.CancelableCallback() {
								@Override
								public void onFinish() {
									googleMap.getUiSettings()
											.setScrollGesturesEnabled(true);
								}

								@Override
								public void onCancel() {
									// On cancel, scrolling is turned back on, as in onFinish.
									googleMap.getUiSettings()
											.setScrollGesturesEnabled(true);
								}
							});
				} else {
					// Jumps without animation and leaves the gesture settings untouched.
					googleMap.moveCamera(update);
				}
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void changeMapType(final LEMapDescription.LEMapType mapType) {
		runJob(new Job() {
			@Override
			public void run(final GoogleMap googleMap) {
				// The type is converted when the job runs, so an unexpected type throws at that
				// point, which may be inside onMapReady if the job was queued.
				googleMap.setMapType(internalMapTypeToAPI(mapType));
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void clearAllMarkers() {
		runJob(new Job() {
			@Override
			public void run(final GoogleMap googleMap) {
				googleMap.clear();
			}
		});

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public MapCameraPosition getCameraPosition() {

		// Returns null instead of queuing, since the caller needs a value now.
		if (_googleMap == null) {
			return null;
		}

		LEMapDescription.LEMapType mapType = apiMapTypeToInternal(_googleMap.getMapType());
		// The cached _mapCameraPosition is overwritten with a new object on each call.
		_mapCameraPosition = new MapCameraPosition(
				_googleMap.getCameraPosition().target.latitude,
				_googleMap.getCameraPosition().target.longitude,
				_googleMap.getCameraPosition().zoom, mapType);
		return _mapCameraPosition;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Location getMyLocation() {
		if (_googleMap == null) {
			return null;
		}
		// _googleMap is non-null here, so runJob runs this enabling job at once, with the
		// my-location button hidden.
		if (!isGeolocEnabled()) {
			setGeolocalisation(true, false);
		}
		// The map may have no fix yet, even with the layer just enabled, in which case this is
		// null and the code falls back to the LocationManager.
		_myLocation = _googleMap.getMyLocation();
		if (_myLocation != null) {
			return _myLocation;
		}

		LocationManager locationManager = (LocationManager) getContext()
				.getSystemService(Context.LOCATION_SERVICE);
		// With enabledOnly false the best provider may be a disabled one, whose last known
		// location can be null.
		String provider = locationManager.getBestProvider(new Criteria(), false);
		_myLocation = locationManager.getLastKnownLocation(provider);
		return _myLocation;
	}

	@Override
	public MapView getView() {
		return this;
	}

	/**
	 * Move the camera on the user current position
	 */
	@Override
	public void goToMyLocation() {
		// The zoom is fixed at 13; a null location only logs and leaves the camera where it is.
		Location loc = getMyLocation();
		if (loc != null) {
			_myLocation = loc;
			animateCameraTo(loc.getLatitude(), loc.getLongitude(), 13);
		} else {
			Log.d("Location", "Location value is null!!!");
		}
	}

	/**
	 * Initializes the maps API and requests the map; jobs queued before the
	 * map is ready are run once it is available.
	 * 
	 * @param baseContext
	 */
	@Override
	public void initialize(Context baseContext) {
		// Any exception from initializing or requesting the map is printed and swallowed, leaving
		// _googleMap null so later jobs keep queuing.
		try {
			MapsInitializer.initialize(getContext());
			getMapAsync(new OnMapReadyCallback() {

				@Override
				public void onMapReady(GoogleMap googleMap) {

					// Set before taking the lock, so a runJob call blocked on the lock during the
					// drain finds the map non-null and runs its job directly instead of adding it
					// to a cleared list.
					_googleMap = googleMap;
					synchronized (jobs) {
						for (Job job : jobs) {
							job.run(googleMap);
						}
						jobs.clear();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Converts an internal map type to the GoogleMap map type constant.
	 */
	int internalMapTypeToAPI(LEMapDescription.LEMapType type) {
		// A null type throws NullPointerException at the switch; an unlisted value throws
		// RuntimeException.
		switch (type) {
		case STANDARD:
			return GoogleMap.MAP_TYPE_NORMAL;
		case SATELLITE:
			return GoogleMap.MAP_TYPE_SATELLITE;
		case TERRAIN:
			return GoogleMap.MAP_TYPE_TERRAIN;
		case HYBRID:
			return GoogleMap.MAP_TYPE_HYBRID;
		}
		throw new RuntimeException("Unexpected type");
	}

	/**
	 * Tests if geolocation is enabled for this map view
	 * 
	 * @return True if geolocation is enabled, false otherwise
	 */
	@Override
	public boolean isGeolocEnabled() {
		if (_googleMap == null) {
			return false;
		}
		// Reports whether the my-location layer is on, not whether a fix exists.
		return _googleMap.isMyLocationEnabled();
	}

	@Override
	public boolean isMyLocationAvailable() {
		if (_googleMap == null) {
			return false;
		}

		// The map holds one location listener. This one forwards updates to any listener set by
		// setOnMyLocationChangeListener, and that one also marks the location as available.
		runJob(new Job() {

			@Override
			public void run(GoogleMap googleMap) {
				googleMap
						.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
							@Override
							public void onMyLocationChange(Location location) {
								_isLocationAvailable = true;
								if (_myLocationChangeListener != null) {
									_myLocationChangeListener
											.onMyLocationChanged(location);
								}
							}
						});
			}
		});

		// The listener installed above only sets the flag when a later update arrives, so this
		// returns true only once some update has come in since a listener was installed.
		return _isLocationAvailable;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void moveCameraTo(double latitude, double longitude) {
		updateCamera(
				CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude)),
				false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void moveCameraTo(double latitude, double longitude, float zoom) {
		updateCamera(
				CameraUpdateFactory.newLatLngZoom(new LatLng(latitude,
						longitude), zoom), false);
	}

	/**
	 * Activates or deactivates geolocation on the map.
	 * 
	 * @param enable
	 *            True to enable geolocation, false otherwise.
	 */
	@Override
	public void setGeolocalisation(final boolean enable,
			final boolean BtnEnable) {
		runJob(new Job() {
			@Override
			public void run(GoogleMap googleMap) {
				// enable and BtnEnable are applied independently, so the button can be shown while
				// the layer is off or hidden while it is on.
				googleMap.setMyLocationEnabled(enable);
				googleMap.getUiSettings().setMyLocationButtonEnabled(BtnEnable);
			}
		});
	}

	/**
	 * Sets the GoogleMap controls enabled
	 * 
	 * @param zoomControlsEnabled
	 * @param compassEnabled
	 * @param mylocationbuttonEnabled
	 */
	@Override
	public void setMapControlsSettings(final boolean zoomControlsEnabled,
			final boolean compassEnabled, final boolean mylocationbuttonEnabled) {
		runJob(new Job() {
			@Override
			public void run(final GoogleMap googleMap) {
				googleMap.getUiSettings().setZoomControlsEnabled(
						zoomControlsEnabled);
				googleMap.getUiSettings().setCompassEnabled(compassEnabled);
				// setGeolocalisation also sets this button, and whichever job runs last decides
				// the result.
				googleMap.getUiSettings().setMyLocationButtonEnabled(
						mylocationbuttonEnabled);
			}
		});
	}

	/**
	 * Sets the GoogleMap gestures enabled
	 * 
	 * @param zoomGesturesEnabled
	 * @param rotateGesturesEnabled
	 * @param scrollGesturesEnabled
	 * @param tiltGesturesEnabled
	 */
	@Override
	public void setMapGesturesSettings(final boolean zoomGesturesEnabled,
			final boolean rotateGesturesEnabled,
			final boolean scrollGesturesEnabled,
			final boolean tiltGesturesEnabled) {
		runJob(new Job() {
			@Override
			public void run(final GoogleMap googleMap) {
				googleMap.getUiSettings().setZoomGesturesEnabled(
						zoomGesturesEnabled);
				googleMap.getUiSettings().setRotateGesturesEnabled(
						rotateGesturesEnabled);
				googleMap.getUiSettings().setScrollGesturesEnabled(
						scrollGesturesEnabled);
				googleMap.getUiSettings()
						.setTiltGesturesEnabled(tiltGesturesEnabled);
			}
		});

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setOnCameraChangeListener(
			final MapOnCameraChangeListener mapOnCameraChangeListener) {
		runJob(new Job() {
			@Override
			public void run(GoogleMap googleMap) {
				googleMap
						.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
							@Override
							public void onCameraChange(CameraPosition position) {
								// The position argument is ignored; getCameraPosition rebuilds it
								// from the map and adds the map type, and _googleMap is already
								// set by the time this callback can fire.
								mapOnCameraChangeListener
										.onCameraChanged(getCameraPosition());
							}
						});
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setOnMyLocationChangeListener(
			final MapOnMyLocationChangeListener mapOnMyLocationChangeListener) {
		// Kept so the listener that isMyLocationAvailable installs in place of this one can still
		// forward updates to it.
		_myLocationChangeListener = mapOnMyLocationChangeListener;
		runJob(new Job() {

			@Override
			public void run(GoogleMap googleMap) {
				googleMap
						.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
							@Override
							public void onMyLocationChange(Location location) {
								_isLocationAvailable = true;
								mapOnMyLocationChangeListener
										.onMyLocationChanged(location);
							}
						});
			}
		});

	}

	/**
	 * A deferred operation that needs the live map instance to run.
	 */
	private static interface Job {
		void run(GoogleMap googleMap);
	}

	/**
	 * The null check, the add and onMapReady's drain share one lock, so no job is lost or run
	 * twice; jobs run while this lock is held.
	 */
	public void runJob(Job job) {
		synchronized (jobs) {
			if (_googleMap == null) {
				jobs.add(job);
			} else {
				job.run(_googleMap);
			}
		}
	}

}
