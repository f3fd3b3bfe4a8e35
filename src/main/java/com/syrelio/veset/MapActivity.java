/*
 * Lets the user pick a pickup address on a map and passes it to DetailSource. Touching the map
 * reverse-geocodes the point under the screen centre and writes the readable address into a
 * disabled text field, with its subtitle, kind and coordinates as tags. A network-provider
 * listener, registered in onResume and removed in onPause, stores the latest fix in
 * lat_net/lng_net. A background task polls those fields once a second for up to 30 seconds and,
 * once a fix appears, zooms to it and geocodes it. The confirm menu item splits the field into
 * city, street and house for DetailSource.
 */
package com.syrelio.veset;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.syrelio.veset.helper.AaParams;
import com.syrelio.veset.helper.AddressParser;
import com.syrelio.veset.helper.AppPreferences;

import java.util.List;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.OverlayManager;
import ru.yandex.yandexmapkit.map.GeoCode;
import ru.yandex.yandexmapkit.map.GeoCodeListener;
import ru.yandex.yandexmapkit.map.MapLayer;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class MapActivity extends AppCompatActivity {

	MapView mapView;
	MapController mMapController;
	Overlay overlay;
	OverlayManager mOverlayManager;
	AppPreferences appPref;
	ImageButton but_gps;
	/**
	 * The listener writes these on the main thread and the polling task reads them on a background
	 * thread, hence volatile; everywhere below, lat_net > 0 is the test for "a fix is known".
	 */
	volatile double lat_net, lng_net = 0;
	MyTaskGetPosition gp;
	EditText edText;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		TextView mTitle = (TextView) toolbar.getChildAt(0);
		mTitle.setText(getString(R.string.title_find_map));
		getSupportActionBar().setTitle("");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setElevation(AaParams.SHADOW_ELEVATION);

		but_gps = (ImageButton) findViewById(R.id.button_mylocation);
		edText = (EditText) findViewById(R.id.source_adress);
		// Disabled so the text is only set by geocode results, which keeps it in step with the
		// tags written alongside it in onFinishGeoCode.
		edText.setEnabled(false);

		mapView = (MapView) findViewById(R.id.map);
		mapView.showFindMeButton(false);
		mapView.showScaleView(false);
		mapView.showZoomButtons(true);
		mapView.showJamsButton(false);

		mMapController = mapView.getMapController();
		appPref = new AppPreferences(getApplicationContext());

		// A stored custom city centre wins over the default coordinates; only the latitude key is
		// checked, and Double.valueOf throws if either stored value is not a number.
		if (appPref.getText("custom_city_lat").length() > 0) {
			mMapController.setPositionAnimationTo(new GeoPoint(Double
					.valueOf(appPref.getText("custom_city_lat")), Double
					.valueOf(appPref.getText("custom_city_lon"))));
		} else {
			mMapController
					.setPositionAnimationTo(new GeoPoint(AaParams.LAT, AaParams.LON));
		}

		// With check false the overlay only reacts to touches and does not geocode when it is
		// created.
		mapView.getMapController()
				.getOverlayManager()
				.addOverlay(
						new OverlayGeoCode(mapView.getMapController(), false));
		List<MapLayer> list = mMapController.getListMapLayer();
		// Selects the third layer the controller returns, so the list must hold at least three
		// layers.
		mMapController.setCurrentMapLayer(list.get(2));
		overlay = new Overlay(mMapController);

		mOverlayManager = mMapController.getOverlayManager();
		// The built-in my-location marker is off; the position comes from the activity's own
		// listener instead.
		mOverlayManager.getMyLocation().setEnabled(false);

		but_gps.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button does nothing until a network fix has set lat_net.
				if (lat_net > 0) {
					mMapController.setZoomCurrent(16.2f);
					mMapController.setPositionAnimationTo(new GeoPoint(lat_net,
							lng_net));
					// An overlay built with check true starts a reverse geocode of the current
					// fix, so the address field fills in through onFinishGeoCode; each press adds
					// another overlay.
					mapView.getMapController()
							.getOverlayManager()
							.addOverlay(
									new OverlayGeoCode(mapView
											.getMapController(), true));
				}
			}
		});

		// Must be set before onResume registers the listener, which the lifecycle guarantees since
		// onCreate runs first.
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		gp = new MyTaskGetPosition();
		// From Honeycomb on, plain execute runs tasks one after another on a single thread, so the
		// pool executor keeps this 30-second poll from holding up other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			gp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			gp.execute();
		}
	}

	private LocationManager locationManager;

	private LocationListener locationListener = new LocationListener() {
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		@Override
		public void onProviderEnabled(String provider) {
			// On enable, the last known location is used at once; a null result resets lat_net to
			// 0 through showLocation.
			Location loc = locationManager.getLastKnownLocation(provider);
			showLocation(loc);
		}

		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onLocationChanged(Location location) {
			showLocation(location);
		}
	};

	public void onResume() {
		super.onResume();
		try {
			// Asks for updates at most every 5000 ms or 10 metres, network provider only; any
			// exception is printed and the map can still be used by hand.
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 5000, 10, locationListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showLocation(Location location) {
		// A null location clears only the latitude, which is enough for the button and the polling
		// task to treat the fix as unknown.
		if (location == null) {
			lat_net = 0;
			return;
		}
		// Fixes from any other provider are ignored.
		if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
			lat_net = location.getLatitude();
			lng_net = location.getLongitude();
		}

	}

	public void onPause() {
		super.onPause();
		// No updates arrive while paused; the polling task is not stopped here.
		locationManager.removeUpdates(locationListener);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.order_menu, menu);
		return true;
	}

	@SuppressWarnings("deprecation")
	public boolean onOptionsItemSelected(MenuItem item) {
		// Confirm relies on the tags set by onFinishGeoCode, so it only proceeds when a geocoded
		// address fills the field.
		if (item.getItemId() == R.id.action_confirm) {
			if (!edText.getText().toString().trim().isEmpty()) {
				// Only the part of the geocode subtitle before the first comma is kept as the
				// city, e.g. "Town, Region" gives "Town".
				String city_from = edText.getTag(R.id.tag_source).toString();
				String[] parts = city_from.split(",");
				city_from = parts[0];
				// Street is the text before the first comma and the second piece, trimmed, becomes
				// source_house at the end; "Main St, 12" gives street "Main St" and house "12",
				// and with no comma the house is "".
				String source_from = edText.getText().toString().trim();
				parts = source_from.split(",");
				source_from = parts[0];
				Intent intent = new Intent(this, DetailSource.class);
				intent.putExtra("source_city", city_from);
				intent.putExtra("source_street", source_from);
				intent.putExtra("type_source", "street");
				intent.putExtra("lat_source",
						edText.getTag(R.id.tag_source_lat).toString());
				intent.putExtra("lon_source",
						edText.getTag(R.id.tag_source_lon).toString());
				// Housing and building are parsed from the full, untrimmed field text, not from
				// the split parts.
				String source_housing = new AddressParser()
						.getSourceHousing(edText.getText().toString());
				intent.putExtra("source_housing", source_housing);
				AddressParser parser = new AddressParser();
				String source_building = parser
						.getSourceBuilding(edText.getText().toString());
				intent.putExtra("source_building", source_building);
				// Porch and apartment start empty, and the act, act_from and back flags are passed
				// as strings.
				intent.putExtra("source_porch", "");
				intent.putExtra("source_apart", "");
				intent.putExtra("act", "to");
				intent.putExtra("act_from", "false");
				intent.putExtra("back", "to");
				if (parts.length > 1) {
					intent.putExtra("source_house", parts[1].trim());
				} else {
					intent.putExtra("source_house", "");
				}
				startActivity(intent);
			} else {
				Toast.makeText(this, getResources().getString(R.string.title_my_address_detailed),
						Toast.LENGTH_SHORT).show();
			}
		}
		// The Up arrow acts like the back key.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Waits for a fix by polling the shared fields rather than through the listener itself.
	 */
	class MyTaskGetPosition extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			boolean status_gps = true;
			int tick = 0;
			// Ends as soon as lat_net > 0 or after 30 passes of about one second; an interrupted
			// sleep is printed and still counts as a tick.
			while (status_gps) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				tick++;
				if (lat_net > 0)
					status_gps = false;
				if (tick == 30)
					status_gps = false;
			}
			return null;
		}

		/**
		 * Runs on the main thread; if no fix came within the 30 ticks, nothing changes and the map
		 * stays on the city centre.
		 */
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (lat_net > 0) {
				try {
					mMapController.setZoomCurrent(16.2f);
					mMapController.setPositionAnimationTo(new GeoPoint(lat_net,
							lng_net));
					mapView.getMapController()
							.getOverlayManager()
							.addOverlay(
									new OverlayGeoCode(mapView
											.getMapController(), true));
				} catch (Exception e){
					e.printStackTrace();
				}
			}

		}

	}

	/**
	 * On touch release it geocodes the point under the screen centre; built with check true it
	 * also geocodes the current fix at once, and every result arrives in onFinishGeoCode.
	 */
	public class OverlayGeoCode extends Overlay implements GeoCodeListener {

		public OverlayGeoCode(MapController mapController, boolean check) {
			super(mapController);
			if (check)
				getMapController()
						.getDownloader()
						.getGeoCode(this,
								new GeoPoint(lat_net, lng_net));
		}

		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				// Uses the map centre rather than the touch point, so after a pan the address
				// follows what lies under the centre; a 1080x1600 map gives screen point (540,
				// 800).
				getMapController()
						.getDownloader()
						.getGeoCode(
								this,
								getMapController().getGeoPoint(
										new ScreenPoint(mMapController.getWidth() / 2,
												mMapController.getHeight() / 2)));
				break;
			}
			// Returning the superclass result leaves normal map gesture handling in place.
			return super.onTouchEvent(event);
		}

		public boolean onFinishGeoCode(final GeoCode geoCode) {

			if (null != geoCode) {
				// Posting to the map view makes the EditText changes run on the UI thread,
				// whatever thread delivers the result.
				getMapController().getMapView().post(new Runnable() {
					public void run() {
						AddressParser parser = new AddressParser();
						edText.setText(parser.getUserFriendlyAddress(geoCode
								.getTitle()));
						// These tags are what onOptionsItemSelected reads back; the coordinates
						// are stored as strings.
						edText.setTag(R.id.tag_source, geoCode.getSubtitle());
						edText.setTag(R.id.tag_source_type, geoCode.getKind());
						edText.setTag(R.id.tag_source_lat,
								String.valueOf(geoCode.getGeoPoint().getLat()));
						edText.setTag(R.id.tag_source_lon,
								String.valueOf(geoCode.getGeoPoint().getLon()));
					}
				});
			}
			// A null result is skipped, so the field keeps the previous address.
			return true;
		}

		@Override
		public int compareTo(@NonNull Object another) {
			// Every overlay of this type compares as equal.
			return 0;
		}
	}

}
