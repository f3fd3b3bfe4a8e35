/*
 * Shows a map that starts at a saved custom city or a default point, draws nearby cars fetched
 * from a web service, and turns the map centre into an address in a read-only field. Network
 * location updates are requested in onResume and removed in onPause. They write lat_net and
 * lng_net, which the GPS button and a background task read. That task checks them once a second
 * for about 30 seconds, then zooms to the fix and geocodes it. A local "setPositionAnimation"
 * broadcast re-centres the map; its receiver is registered in onCreateView and unregistered in
 * onDestroyView.
 */
package com.syrelio.veset.fragments;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.syrelio.veset.FindSource;
import com.syrelio.veset.R;
import com.syrelio.veset.SourceList;
import com.syrelio.veset.connection_processing.JSONParser;
import com.syrelio.veset.helper.AaParams;
import com.syrelio.veset.helper.AddressParser;
import com.syrelio.veset.helper.AppPreferences;
import com.syrelio.veset.yMapsBalloonItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.OverlayManager;
import ru.yandex.yandexmapkit.map.GeoCode;
import ru.yandex.yandexmapkit.map.GeoCodeListener;
import ru.yandex.yandexmapkit.map.MapLayer;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class FragmentMain extends Fragment {
    ImageButton but_gps;
    EditText edText;
    View v;
    Resources res;


    MapView mapView; // MapView
    MapController mMapController; // Map Controller
    OverlayManager mOverlayManager;
    Overlay overlay;
    /**
     * Network-provider latitude, written by showLocation. Every check in this class treats only a
     * value above zero as "a fix is known".
     */
    double lat_net;
    double lng_net =0;

    private LocationManager locationManager;

    MyTaskShowCar sc;
    MyTaskGetPosition gp;
    AppPreferences appPref;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        v = inflater.inflate(R.layout.fragment_main, container, false);
          // Kept so MyTaskShowCar.onPostExecute can load the marker drawables later.
          res = getResources();


        but_gps = (ImageButton) v.findViewById(R.id.button_mylocation);
        edText = (EditText) v.findViewById(R.id.source_adress);
        Button btnAddr = (Button) v.findViewById(R.id.main_myadress);
        // A null transformation shows the label exactly as written, without a transformation the
        // theme may apply, such as all caps.
        btnAddr.setTransformationMethod(null);

        Button btn_search= (Button) v.findViewById(R.id.main_search);
        btn_search.setTransformationMethod(null);
        // The user cannot type here; the text and tags are filled only by
        // OverlayGeoCode.onFinishGeoCode.
        edText.setEnabled(false);



        // Find our MapView
        mapView = (MapView) v.findViewById(R.id.map);
        mapView.showFindMeButton(false);
        mapView.showScaleView(false);
        mapView.showZoomButtons(true);
        mapView.showJamsButton(false);
        mMapController = mapView.getMapController();
        appPref = new AppPreferences(getActivity().getApplicationContext());

        // An empty custom_city_lat means no city was chosen, so the map falls back to the AaParams
        // coordinates.
        if(appPref.getText("custom_city_lat").length() >0) {
            mMapController.setPositionAnimationTo( new GeoPoint(Double.valueOf(appPref.getText("custom_city_lat")), Double.valueOf(appPref.getText("custom_city_lon"))));
        }else {
            mMapController.setPositionAnimationTo( new GeoPoint(AaParams.LAT, AaParams.LON));
        }

        // isAuto is false, so nothing is geocoded until the user first lifts a finger on the map.
        mapView.getMapController().getOverlayManager().addOverlay(new OverlayGeoCode(mapView.getMapController(),false));



        List<MapLayer> list = mMapController.getListMapLayer();
        // Picks the third layer, so the SDK's layer list must hold at least three entries.
        mMapController.setCurrentMapLayer(list.get(2));

        // One overlay holds every car marker; MyTaskShowCar fills it and hands it to
        // mOverlayManager.
        overlay = new Overlay(mMapController);
      mOverlayManager = mMapController.getOverlayManager();
        // Turns off the SDK's own location marker; the position comes from locationListener
        // instead.
        mOverlayManager.getMyLocation().setEnabled(false);

        //обработчик нажатия кнопки определение адреса через геолокацию
        but_gps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        // Acts only once a network fix has arrived; before that the tap does nothing.
        if(lat_net>0) {
            mMapController.setZoomCurrent(16.2f);
            mMapController.setPositionAnimationTo(new GeoPoint(lat_net, lng_net));
            // The new overlay is built with isAuto true, so its constructor geocodes
            // lat_net/lng_net at once. Each tap adds another overlay.
            mapView.getMapController().getOverlayManager().addOverlay(new OverlayGeoCode(mapView.getMapController(),true));
        }
            }
        });

//обработчик нажатия кнопки указание адреса
        v.findViewById(R.id.main_myadress).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent (getActivity().getApplicationContext(), SourceList.class);
                intent.putExtra("return_source", "from");
                intent.putExtra("return_activity", "source");
                // These extras tell SourceList which field it fills and where to return.
                intent.putExtra("return", "main");

                startActivity(intent);
            }
        });
        //обработчик нажатия кнопки поиск адреса
        v.findViewById(R.id.main_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent (getActivity().getApplicationContext(), FindSource.class);
                intent.putExtra("act","from");
                startActivity(intent);
            }
        });

        // Получаем источник оповещений
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        //ищем ближайшие машины
        sc = new MyTaskShowCar();
        sc.execute();
// определяем геолокацию
        gp = new MyTaskGetPosition();

        // From Honeycomb on, execute() runs tasks one after another. The thread pool keeps the
        // polling loop of up to 30 seconds from holding up sc.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            gp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            gp.execute();
        }

// слушаем запрос на перемещение карты к городу
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(mMessageReceiver,
                new IntentFilter("setPositionAnimation"));
        return v;
    }





    //геолокация
    private LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            showLocation(location);
        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onProviderEnabled(String provider) {
            // The last known location may be null; showLocation then resets lat_net to 0, which
            // counts as no fix.
            showLocation(locationManager.getLastKnownLocation(provider));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) { }
    };

    @Override
    public void onResume(){
        super.onResume();
        try {
            // Asks for updates at most every 5000 ms and 10 m. Any failure, such as a
            // SecurityException when permission is missing, is only printed, leaving lat_net at 0.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 10, locationListener);
        }catch (Exception r){r.printStackTrace();}

    }

    private void showLocation(Location location) {
        // Only lat_net is cleared; lng_net keeps its old value, but nothing reads it unless
        // lat_net is above zero.
        if (location == null) { lat_net = 0;}
        else if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER) ) {

            lat_net = location.getLatitude();
            lng_net = location.getLongitude();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Once paused, lat_net and lng_net keep their last values until updates resume.
        locationManager.removeUpdates(locationListener);
    }


    @Override
    public void onDestroyView() {
        // Unregister since the view is being destroyed.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(mMessageReceiver);
        super.onDestroyView();
    }
    //оверлей определения адреса по центру карты

    public class OverlayGeoCode extends Overlay implements GeoCodeListener {

        /**
         * With isAuto true, the constructor geocodes the stored network fix right away; with false
         * it waits for touches.
         */
        public OverlayGeoCode(MapController mapController, boolean isAuto) {
            super(mapController);
            if(isAuto){
                getMapController().getDownloader().getGeoCode(this, new GeoPoint(lat_net, lng_net));
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // On finger-up it geocodes the point under the screen centre. For a 1080×1920 map,
            // that is ScreenPoint(540, 960) turned into a GeoPoint.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                getMapController().getDownloader().getGeoCode(
                        this,
                        getMapController().getGeoPoint(new ScreenPoint(mMapController.getWidth()/2, mMapController.getHeight()/2)));
            }

            // Returning the superclass result leaves normal map gesture handling as it was.
            return super.onTouchEvent(event);
        }

        @Override
        public boolean onFinishGeoCode(final GeoCode geoCode) {
            if(geoCode != null) {
                // Posting to the map view runs the EditText updates on its UI thread, whatever
                // thread delivers the callback.
                getMapController().getMapView().post(new Runnable() {
                    @Override
                    public void run() {
                        edText.setText(new AddressParser().getUserFriendlyAddress(geoCode.getTitle()));
                        // The tags carry the address subtitle, kind and coordinates (as strings)
                        // alongside the displayed text, so other code can read the chosen source
                        // from the field.
                        edText.setTag(R.id.tag_source, geoCode.getSubtitle());
                        edText.setTag(R.id.tag_source_type,geoCode.getKind() );
                        edText.setTag(R.id.tag_source_lat, String.valueOf(geoCode.getGeoPoint().getLat()));
                        edText.setTag(R.id.tag_source_lon, String.valueOf(geoCode.getGeoPoint().getLon()));
                    }
                });
            }
            return true;
        }

        @Override
        public int compareTo(Object another) {
            return 0;
        }

}



    // перемещаем карту к выбранному городу по запросу
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Preferences are read when the broadcast arrives, so the sender must save
            // custom_city_lat/lon before sending.
            if (appPref.getText("custom_city_lat").length() > 0) {
                mMapController.setPositionAnimationTo(new GeoPoint(Double.valueOf(appPref.getText("custom_city_lat")), Double.valueOf(appPref.getText("custom_city_lon"))));
            } else {
                mMapController.setPositionAnimationTo(new GeoPoint(AaParams.LAT, AaParams.LON));
            }
        }
    };




//задача нахождения ближайших машин

    class MyTaskShowCar extends AsyncTask<Void, Void, Void> {

        /**
         * Set in doInBackground and read in onPostExecute. If the request throws, it stays null,
         * and the outer catch in onPostExecute skips drawing any cars.
         */
        JSONObject json;



        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            JSONParser jParser = new JSONParser();
            List params1 = new ArrayList();
            try {
               // Sends a POST with an empty parameter list plus a CITY_USER value taken from the
               // saved city_id.
               json = jParser.makeHttpRequest("http://www.taxi-service.example/api_integration/index_client.php?command=findCars", "POST", params1, "CITY_USER="+appPref.getText("city_id"));

            } catch (Exception e) {
                e.printStackTrace();
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
                    JSONArray json_arr = null;
                    try {
                        // Expects a "result" array whose entries have isFree, lat and lon; free
                        // entries also need description, color, number and id.
                        json_arr = json.getJSONArray("result");

                        int count = json_arr.length();
                        for (int i = 0; i < count; i++) {
                            // The per-entry try means a malformed entry is skipped while the
                            // others are still drawn.
                            try {
                                // A free car gets a green marker with a balloon. The third balloon
                                // argument joins number and id with '#': number "A123" and id 57
                                // give "A123#57".
                                if (json_arr.getJSONObject(i).getBoolean("isFree") == true) {
                                    OverlayItem car = new OverlayItem(new GeoPoint(json_arr.getJSONObject(i).getDouble("lat"), json_arr.getJSONObject(i).getDouble("lon")), res.getDrawable(R.drawable.sh_green));
                                    yMapsBalloonItem balloonCar = new yMapsBalloonItem(getActivity().getApplicationContext(),new GeoPoint(json_arr.getJSONObject(i).getDouble("lat"), json_arr.getJSONObject(i).getDouble("lon")));
                                    balloonCar.setOnViewClickListener();
                                    car.setBalloonItem(balloonCar);
                                    balloonCar.SetTextView(json_arr.getJSONObject(i).getString("description"), json_arr.getJSONObject(i).getString("color"), json_arr.getJSONObject(i).getString("number") + "#" + json_arr.getJSONObject(i).getString("id"));
                                    overlay.addOverlayItem(car);
                                } else {
                                    // A busy car gets a red marker with no balloon.
                                    overlay.addOverlayItem(new OverlayItem(new GeoPoint(json_arr.getJSONObject(i).getDouble("lat"), json_arr.getJSONObject(i).getDouble("lon")), res.getDrawable(R.drawable.sh_red)));
                                }
                                mOverlayManager.addOverlay(overlay);
                            }catch(Exception r){r.printStackTrace();}
                        }
                    } catch (Exception e) { e.printStackTrace();}
           }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    //задача нахождения адреса по геолокации
    class MyTaskGetPosition extends AsyncTask<Void, Void, Void> {
        /**
         * back ends the loop; count counts the one-second sleeps.
         */
        boolean back = true;
     int count;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            count = 0;
            while (back) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                count +=1;
                // The loop stops at the first fix or after the 30th sleep, about 30 seconds in
                // all.
                if (lat_net > 0 || count == 30) {
                    back = false;
                }


            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // With no fix after waiting, nothing changes and the map stays on the city it was
            // centred on.
            if(lat_net>0) {
                try {
                    mMapController.setZoomCurrent(16.2f);
                    mMapController.setPositionAnimationTo(new GeoPoint(lat_net, lng_net));

                    mapView.getMapController().getOverlayManager().addOverlay(new OverlayGeoCode(mapView.getMapController(),true));


                }catch (Exception r){r.printStackTrace();}
            }
        }


    }
}
