/*
 * Shows the current taxi order on a map and keeps the assigned car's marker up to date.
 * onCreateView sets up the map and starts a background task. Every two seconds, once an order id
 * is known, that task posts the id to the order-info endpoint and stores the reply text in
 * carInfo. onStart starts two three-second timers whose work is posted to the main thread: one
 * waits for an order id in preferences, plots its points and then stops; the other parses carInfo
 * and redraws the car marker. The volatile id, carInfo and running fields connect the background
 * task and the UI thread.
 */
package com.syrelio.veset.fragments;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syrelio.veset.R;
import com.syrelio.veset.connection_processing.CharsEscapingClass;
import com.syrelio.veset.db.DbOrderTaxi;
import com.syrelio.veset.helper.AaParams;
import com.syrelio.veset.helper.AppPreferences;
import com.syrelio.veset.models.OrderTaxi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.OverlayManager;
import ru.yandex.yandexmapkit.map.MapLayer;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class FragmentDriver extends Fragment {

	View rootView;
	MapView mapView;
	MapController mMapController;
	OverlayManager mOverlayManager;
	Overlay overlay;
	Handler handler;
	Handler handlerCar;
	Timer timer;
	Timer timerCar;
	TimerTask doAsynchronousTask;
	TimerTask doAsynchronousTaskCar;
	/**
	 * Written on the main thread by the order timer and read by the background task; while it is
	 * empty the task sends no request.
	 */
	volatile String id;
	/**
	 * Latest raw reply from the background task, read by the car timer; it stays empty until the
	 * first request completes.
	 */
	volatile String carInfo;
	OrderTaxi orderTaxi;
	DbOrderTaxi dbOrderTaxi;
	OverlayItem car;
	AppPreferences appPrefs;
	MyTaskCarInfo carInfoTask;
	/**
	 * Set once the map has been centred on the car, so later updates move only the marker and not
	 * the view.
	 */
	boolean positionAnimationCar;
	/**
	 * Cleared in onDestroyView to end the background task's loop.
	 */
	volatile boolean running;
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.yandexmap, container, false);
		positionAnimationCar = false;
		
		mapView = (MapView) rootView.findViewById(R.id.map);
		mapView.showFindMeButton(false);
		mapView.showScaleView(false);
		mapView.showZoomButtons(true);
		mapView.showJamsButton(false);

		mMapController = mapView.getMapController();
		mMapController.setZoomCurrent(16);
		
		appPrefs = new AppPreferences(getActivity()
				.getApplicationContext());
		// A stored custom city centre takes precedence over the AaParams default; both coordinates
		// are parsed with Double.valueOf, so a non-numeric stored value throws here.
		if (appPrefs.getText("custom_city_lat").length() > 0){
			mMapController.setPositionAnimationTo(new GeoPoint(
										Double.valueOf(appPrefs
											   .getText("custom_city_lat")), 
										Double.valueOf(appPrefs
											   .getText("custom_city_lon"))));
		} else {
			mMapController.setPositionAnimationTo(new GeoPoint(AaParams.LAT, AaParams.LON));
		}
		
		List<MapLayer> list = mMapController.getListMapLayer();
		mMapController.setCurrentMapLayer(list.get(2));
		overlay = new Overlay(mMapController);
		mOverlayManager = mMapController.getOverlayManager();
		mOverlayManager.getMyLocation().setEnabled(false);

		dbOrderTaxi = new DbOrderTaxi(getActivity().getApplicationContext());

		// Set before the task starts, so its first pass sees running as true and an empty id, and
		// sends nothing.
		running = true;
		id = "";
		carInfo = "";

		carInfoTask = new MyTaskCarInfo();
		// From Honeycomb on, execute() runs tasks one at a time; this task loops until the view is
		// destroyed, so it goes on the thread pool rather than holding up other AsyncTasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			carInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			carInfoTask.execute();

		
		return rootView;
	}

	public void onStart() {
		super.onStart();

		try {

			// Created here on the main thread, so posted runnables run on the UI thread where the
			// map can be changed; new Timers are needed because onStop cancels the old ones and a
			// cancelled Timer cannot be scheduled again.
			handler = new Handler();
			timer = new Timer();

			doAsynchronousTask = new TimerTask() {

				@Override
				public void run() {

					handler.post(new Runnable() {

						@Override
						public void run() {

							if (appPrefs.getText("this_order_id").length() > 0){
								// after a restart the order's points are already on the map
								if (!id.equals(appPrefs.getText("this_order_id"))) {
									id = appPrefs.getText("this_order_id");
									ShowPoint(id);
								}
								// Once an order id exists, this timer stops until the next onStart
								// creates a new one.
								timer.cancel();
							}
						}
					});
				}
			};

			timer.schedule(doAsynchronousTask, 0, 3000);

			handlerCar = new Handler();
			timerCar = new Timer();

			doAsynchronousTaskCar = new TimerTask() {

				@Override
				public void run() {

					handlerCar.post(new Runnable() {

						@Override
						public void run() {

							if (carInfo.isEmpty() != true) {

								JSONObject jObject = null;
								try {
									jObject = new JSONObject(carInfo);
									// The reply's result field is parsed again as its own JSON
									// object, which must hold id, carLat, carLon and status.
									jObject = new JSONObject(jObject.getString("result"));
									if (jObject.getString("id").length() > 0) {

										// The old marker is removed before a new one is built, so
										// the overlay keeps a single car item.
										overlay.removeOverlayItem(car);
										
										try {
											if (positionAnimationCar != true) {
												if (jObject.getString("carLat").length() > 0) {
													mMapController.setPositionAnimationTo(new GeoPoint(Double
																				.parseDouble(jObject.getString("carLat")),
															Double.parseDouble(jObject.getString("carLon"))));
													positionAnimationCar = true;
												}
											}
										} catch (Exception e) {
											e.printStackTrace();
										}

										// A status of executing draws the you_go icon and any
										// other status draws the car_map icon, both at
										// carLat/carLon.
										if (jObject.getString("status").equals("executing") != true) {
											car = new OverlayItem(
													new GeoPoint(
															Double.parseDouble(jObject.getString("carLat")),
															Double.parseDouble(jObject.getString("carLon"))),
													getResources().getDrawable(R.drawable.car_map));
										} else {

											car = new OverlayItem(
													new GeoPoint(
															Double.parseDouble(jObject.getString("carLat")),
															Double.parseDouble(jObject.getString("carLon"))),
															getResources().getDrawable(R.drawable.you_go));
										}
										overlay.addOverlayItem(car);
									}
									// nudge the zoom back and forth so the map redraws its overlays
									float zoom = mMapController.getZoomCurrent();
									float zoom_new = (float) (zoom + 0.001);
									mMapController.setZoomCurrent(zoom_new);
									mMapController.setZoomCurrent(zoom);
								} catch (Exception e) {
									e.printStackTrace();
								}

							}
						}
					});
				}
			};
			timerCar.schedule(doAsynchronousTaskCar, 0, 3000);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onStop() {
		super.onStop();

		try {
			// Each cancel has its own guard, so a failure on one timer still lets the other be
			// cancelled.
			timerCar.cancel();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			timer.cancel();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void onDestroyView(){
		super.onDestroyView();
		// Stops the background loop after its current pass, after which the task shuts down its
		// HTTP client.
		running = false;
	}
	
	/**
	 * Looks up rows whose orderid column matches the id field and takes the first one. It adds a
	 * pickup marker, centres the map there, and adds a destination marker only when the
	 * destination latitude is non-empty. An empty result or an unparsable coordinate is caught and
	 * logged before the overlay is added to the manager.
	 */
	public void ShowPoint(String _id){
		
		try {
			orderTaxi = dbOrderTaxi.getOrderTaxi("orderid", id).get(0);
			OverlayItem itemFrom = new OverlayItem(new GeoPoint(Double.valueOf(orderTaxi.getLatFrom()),
									Double.valueOf(orderTaxi.getLonFrom())),
									getResources().getDrawable(R.drawable.zakaz_a));
			overlay.addOverlayItem(itemFrom);
			
			mMapController.setPositionAnimationTo(new GeoPoint(Double.valueOf(orderTaxi.getLatFrom()),
					  								   Double.valueOf(orderTaxi.getLonFrom())));
			
			if (orderTaxi.getLatTo().length() > 0){
				OverlayItem itemTo = new OverlayItem(new GeoPoint(Double.valueOf(orderTaxi.getLatTo()),
										Double.valueOf(orderTaxi.getLonTo())),
										getResources().getDrawable(R.drawable.zakaz_b));
				overlay.addOverlayItem(itemTo);
			}			
			
			mOverlayManager.addOverlay(overlay);
			
		} catch (NumberFormatException | Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the stream line by line with the default charset and ends every line with \n, so
	 * "a\r\nb" becomes "a\nb\n". On a read error it returns an empty string rather than the
	 * partial text; the stream is closed in every case.
	 */
	public static String GetText(InputStream in) {
		String result = "";
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuilder text = new StringBuilder();
		String line = "";
		try {
			while ((line = reader.readLine()) != null) {
				text.append(line).append("\n");
			}
			result = text.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Reads the entity body and passes it through CharsEscapingClass. If that second step throws,
	 * the unprocessed body is returned; if reading the body fails, the result is an empty string.
	 */
	public static String GetText(HttpResponse response) {
		String result = "";
		try {
			result = GetText(response.getEntity().getContent());
			result = new CharsEscapingClass(result).getString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Joins lines the same way as GetText(InputStream), but on a read error it returns whatever
	 * was read so far.
	 */
	private static String convertStreamToString(InputStream is) {

		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line).append("\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return sb.toString();
	}
	
	/**
	 * Polls the order-info endpoint on a background thread until running is cleared, handing each
	 * reply to the UI timer through carInfo.
	 */
	class MyTaskCarInfo extends AsyncTask<Void, Void, Void> {

		/**
		 * A single client serves every request and is shut down after the loop ends.
		 */
		HttpClient httpClient = new DefaultHttpClient();

		@Override
		protected Void doInBackground(Void... params) {
			while (running){
				boolean flag = true;
				// The inner loop always runs exactly once, so each pass waits two seconds before
				// checking id.
				while (flag){
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					flag = false;
				}
				if (id.isEmpty() != true){
					try {
						List<NameValuePair> param = new ArrayList<NameValuePair>();
			    		param.add(new BasicNameValuePair("orderId", id));
				    	HttpPost httpPost = new HttpPost("https://www.taxi-service.example/api_integration/index_client.php?command=getOrderInfo");
				        httpPost.setEntity(new UrlEncodedFormEntity(param));
				        // Session cookies come from preferences: the city id is URL-encoded as
				        // UTF-8, while the browser key and token are appended as stored.
				        httpPost.addHeader("Cookie", "CITY_USER="+URLEncoder.encode(appPrefs.getText("city_id"), "UTF-8")+";api_browser_key="+appPrefs.getText("api_browser_key")+";api_token="+appPrefs.getText("api_token"));
			    		BasicHttpResponse response = (BasicHttpResponse) httpClient.execute(httpPost);
			    		carInfo = GetText(response);
					} catch (IOException e) {
						e.printStackTrace();								
					}
				}
			}
			httpClient.getConnectionManager().shutdown();
			return null;
		}

	}

}
