/*
 * Shows the live state of one taxi order, and first creates the order on the server when the
 * launching intent carries an empty "order_id". A background TaskInfoOrder posts the order id
 * every 3 s and stores the raw reply in info_text. While the screen is visible, a 5 s timer parses
 * that text on the main thread to update the status, driver panel, cancel button and the local
 * DbOrderTaxi row. While the activity is paused, a 3 s timer turns the same text into a system
 * notification. The shared flags getInfo and showNotification stop the poll loop and the
 * notification path; completion, rejection, cancellation or leaving the screen clear one or both
 * before handing over to another activity. TaskInfoOrder and the screen timer both wait until id
 * is non-empty.
 */
package com.syrelio.veset;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrelio.veset.asynctask.TaskCancelOrder;
import com.syrelio.veset.asynctask.TaskCreateOrder;
import com.syrelio.veset.connection_processing.CharsEscapingClass;
import com.syrelio.veset.db.DbCity;
import com.syrelio.veset.db.DbOrderTaxi;
import com.syrelio.veset.fragments.FragmentDriver;
import com.syrelio.veset.fragments.FragmentScaner;
import com.syrelio.veset.helper.AaParams;
import com.syrelio.veset.helper.AppPreferences;
import com.syrelio.veset.models.City;
import com.syrelio.veset.models.OrderTaxi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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
import org.json.JSONException;
import org.json.JSONObject;

public class TrackingOrder extends AppCompatActivity {
	
	Intent contentIntent;
	/**
	 * Latest raw getOrderInfo reply, written by the TaskInfoOrder thread and read by both timers;
	 * it stays empty until the first reply, which keeps the screen timer idle and makes the
	 * notification timer's parse fail and be caught.
	 */
	String info_text;
	/**
	 * getInfo keeps the poll loop running; showNotification decides whether onPause schedules the
	 * notification timer and is checked again on each of its runs.
	 */
	boolean getInfo, return_order, showNotification;
	Activity activity;
	/**
	 * lastStatus remembers the status seen on the previous screen update so the alert sound plays
	 * once per change; lastNotification plays the same role for the notification title.
	 */
	String id, status, statusNotification, statusEng, lastStatus, statusLabelNotification, lastNotification;
	TrackingCreateOrder createOrder;
	TaskInfoOrder infoOrder;
	DbOrderTaxi dbOrderTaxi;
	SoundPool soundPool;
	float curVolume;
	AudioManager audioManager;
	float maxVolume;
    float rightVolume;
    float leftVolume;
    int sound_load;
	TextView carType, driverName, title, dopText;
	ImageView driverFace;
	LinearLayout driverBtn;
	RelativeLayout driverLayout;
	String driverPhone;
	PendingIntent pendingIntent;
	TimerTask doAsynchronousTaskInfo, doAsynchronousTaskNotification;
	AppPreferences appPrefs;
	Handler handlerTaskInfo, handlerTaskNotification;
	Timer timerInfo, timerNotification;
	NotificationCompat.Builder builder;
	/**
	 * One fixed id, so each notify replaces the previous notification instead of stacking, and
	 * onResume can remove it by this id.
	 */
	private static final int NOTIFY_ID = 101;
	TrackingCancelOrder cancelOrder;
	NotificationManager notificationManager;
	Toolbar toolbar;
	PowerManager pm;
	PowerManager.WakeLock wakeLock, wakeLockCPU;
	Fragment fragmentDriver, fragmentScaner;
	FragmentTransaction fragmentTransaction;
	/**
	 * Tracks whether fragmentScaner is attached, so attach and detach are committed only on a real
	 * change.
	 */
	private boolean isScanerAttached;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.tracking_order);

        activity = this;
		// Starting from "new" means a first update with status "new" plays no sound, while a first
		// reply already at car_assigned or car_at_place does.
		lastStatus = "new";
		dbOrderTaxi = new DbOrderTaxi(getApplicationContext());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SoundPool.Builder builder = new SoundPool.Builder();
            builder.setMaxStreams(5);
            soundPool = builder.build();
        }
        else {
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 100);
        }
        // Loads the alert sound once; the returned id is what play uses later.
        sound_load = soundPool.load(this, R.raw.sound, 1);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Playback volume is the music stream's current level as a fraction, read once here; for
        // example level 9 of maximum 15 gives 0.6 on both channels.
        leftVolume = curVolume / maxVolume;
        rightVolume = curVolume / maxVolume;
		driverLayout = (RelativeLayout)findViewById(R.id.driver_layout);
		driverFace = (ImageView)findViewById(R.id.driver_face);
		carType = (TextView)findViewById(R.id.car_type);
		driverName = (TextView)findViewById(R.id.driver_name);
		driverBtn = (LinearLayout)findViewById(R.id.btn_calldriver);
		// Without telephony the call-driver button stays hidden, since CallDriver relies on
		// ACTION_CALL.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
		{
			driverBtn.setVisibility(View.GONE);
		}
		toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		((TextView) toolbar.getChildAt(0)).setText(getString(R.string.title_order));
		getSupportActionBar().setTitle("");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		appPrefs = new AppPreferences(getApplicationContext());
		getInfo = true;
		return_order = false;
		showNotification = true;
		id = "";
		status = "new";
		info_text = "";

		title = (TextView) findViewById(R.id.text_trackingstatus);
		dopText = (TextView) findViewById(R.id.text_trackingorder_dop);
		// Both fragments share the fragment_order container; the scanner is added first and starts
		// attached, and later status checks detach it once a car or a non-new status appears.
		fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentDriver = new FragmentDriver();
		fragmentScaner = new FragmentScaner();
		fragmentTransaction.add(R.id.fragment_order, fragmentScaner);
		fragmentTransaction.add(R.id.fragment_order, fragmentDriver);
		fragmentTransaction.commit();
		isScanerAttached = true;

		// Cancel stays disabled until there is an order: TrackingCreateOrder enables it on
		// success, and the screen update enables it for "new" and "car_assigned".
		findViewById(R.id.btn_cancel_order).setEnabled(false);
		((Button) (findViewById(R.id.btn_cancel_order))).setTransformationMethod(null);
		((Button) (findViewById(R.id.btn_tracking_calldispather))).setTransformationMethod(null);
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
		{
			findViewById(R.id.btn_tracking_calldispather).setVisibility(View.INVISIBLE);
		}
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		builder = new NotificationCompat.Builder(getApplicationContext());
		// An empty "order_id" extra means a new order: TrackingCreateOrder sends it with the
		// single argument "now" and fills id from the reply. Otherwise the screen is restored from
		// the locally stored row.
		if(getIntent().getExtras().getString("order_id").length()==0) {
			createOrder = new TrackingCreateOrder(getApplicationContext());
			createOrder.execute("now");
		}
		else
		{
			id = getIntent().getExtras().getString("order_id");
			((TextView) toolbar.getChildAt(0)).setText(getString(R.string.title_order));
			appPrefs.saveText("this_order_id",id);
			// Expects the local table to hold a row for this id; an empty list makes get(0) throw.
			final List<OrderTaxi> orderItems = dbOrderTaxi.getOrderTaxi("orderid", id);
			OrderTaxi orderTaxiReturn = orderItems.get(0);

			if(orderTaxiReturn.getStatusLabel().length()>0)
				title.setText(orderTaxiReturn.getStatusLabel());
			// Car info that is present and not the literal text "null" means a car is known, so
			// the scanner is detached and the driver panel shown. A set status other than "null",
			// "false" or "new" only detaches the scanner, and "new" reattaches it and shows the
			// extra text, matching the rules of the 5 s screen update.
			if(orderTaxiReturn.getCarInfo().length()>0 && !orderTaxiReturn.getCarInfo().equals("null")) {
				dopText.setVisibility(View.GONE);
				if (isScanerAttached) {
					fragmentTransaction = getSupportFragmentManager().beginTransaction();
					fragmentTransaction.detach(fragmentScaner);
					fragmentTransaction.commit();
					isScanerAttached = false;
				}
				driverLayout.setVisibility(View.VISIBLE);
				carType.setText(orderTaxiReturn.getCarInfo());
				if(orderTaxiReturn.getDriverName().length()>0 && !orderTaxiReturn.getDriverName().equals("null")) {
					driverName.setText(orderTaxiReturn.getDriverName());
				}
			}
			else if (orderTaxiReturn.getStatus().length() > 0 && !orderTaxiReturn.getStatus().equals("null") && !orderTaxiReturn.getStatus().equals("false") && !orderTaxiReturn.getStatus().equals("new")) {
				dopText.setVisibility(View.GONE);
				if (isScanerAttached) {
					fragmentTransaction = getSupportFragmentManager().beginTransaction();
					fragmentTransaction.detach(fragmentScaner);
					fragmentTransaction.commit();
					isScanerAttached = false;
				}
			}
			else if (orderTaxiReturn.getStatus().equals("new")) {
				dopText.setVisibility(View.VISIBLE);
				if (!isScanerAttached) {
					fragmentTransaction = getSupportFragmentManager().beginTransaction();
					fragmentTransaction.attach(fragmentScaner);
					fragmentTransaction.commit();
					isScanerAttached = true;
				}
			}
		}

		infoOrder = new TaskInfoOrder();
		// The poll loops until the order ends, so it gets its own thread and does not hold up
		// the serial queue, e.g. for a screen reopened from the notification.
		infoOrder.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Both wake locks are taken only by the notification timer, each for 3000 ms;
        // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on, and ON_AFTER_RELEASE
        // keeps it lit briefly after release.
        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP |
                PowerManager.ON_AFTER_RELEASE, "my wakelock");
		wakeLockCPU = pm.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, "my wakelock cpu");

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Back on screen, the notification loop and any shown notification are dropped. Before the
		// first onPause there is no notification timer yet, and the catch covers that case.
		try
		{
			timerNotification.cancel ();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		try
		{
			notificationManager.cancel(NOTIFY_ID);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	protected void onStart(){
		super.onStart();

		// Each start builds a new Timer, because onStop cancels the previous one and a cancelled
		// Timer cannot be scheduled again.
		timerInfo = new Timer();
		// The Handler is created here on the main thread, so the timer thread only posts and all
		// view and database work runs on the main looper.
		handlerTaskInfo = new Handler();
		doAsynchronousTaskInfo = new TimerTask() {
			@Override
			public void run() {
				handlerTaskInfo.post(new Runnable() {
					public void run() {
						try {
							// Nothing happens until there is both a reply and an order id. The
							// "result" member is read as text and parsed again into its own
							// object, which supplies every field below.
							if (!info_text.isEmpty() && !id.isEmpty()) {
								JSONObject InfoOrder = new JSONObject(info_text);
								JSONObject jsonObjectInfo = new JSONObject(InfoOrder.getString("result"));
								title.setText(jsonObjectInfo.getString("statusLabel"));
								status = jsonObjectInfo.getString("status");
								// Sound plays on change only: replies new, car_assigned,
								// car_assigned play it once, on the second reply; a change to
								// executing updates lastStatus without sound.
								if (!status.equals(lastStatus)) {
									try {
										if (status.equals("car_assigned") || status.equals("car_at_place")) {
                                            soundPool.play(sound_load, leftVolume, rightVolume, 1, 0, 1f);
										}
									} catch (Exception ex) {
										ex.printStackTrace();
									}
									lastStatus = status;
								}

								// A fresh OrderTaxi holding only what this reply gives is written
								// back through Update; rejected and completed get local labels
								// instead of the server's.
								OrderTaxi orderTaxi = new OrderTaxi();
								orderTaxi.setOrderId(id);
								orderTaxi.setStatus(jsonObjectInfo.getString("status"));
								if (jsonObjectInfo.getString("status").equals("rejected"))
									orderTaxi.setStatusLabel(getString(R.string.text_order_status1));
								else if (jsonObjectInfo.getString("status").equals("completed"))
									orderTaxi.setStatusLabel(getString(R.string.text_order_status5));
								else
									orderTaxi.setStatusLabel(jsonObjectInfo.getString("statusLabel"));
								orderTaxi.setIsPrior("false");
								try {
									// Cost is kept only for a completed order with a non-empty
									// cost that is not "null"; a missing field throws and is
									// logged.
									if (!jsonObjectInfo.getString("cost").equals("null") && jsonObjectInfo.getString("cost").length() > 0 && jsonObjectInfo.getString("status").equals("completed")) {
										orderTaxi.setCost(jsonObjectInfo.getString("cost"));
									}
								} catch (Exception ex) {
									ex.printStackTrace();
								}
								try {
									orderTaxi.setCurrency(jsonObjectInfo.getString("costCurrency"));
								} catch (Exception ex) {
									ex.printStackTrace();
								}
                                try {
                                    if (!jsonObjectInfo.getString("driverFio").isEmpty() && !jsonObjectInfo.getString("driverFio").equals("null")) {
                                        orderTaxi.setDriverName(jsonObjectInfo.getString("driverFio"));
                                    }
                                    if (!jsonObjectInfo.getString("carDescription").isEmpty() && !jsonObjectInfo.getString("carDescription").equals("null")) {
                                        orderTaxi.setCarInfo(jsonObjectInfo.getString("carDescription"));
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
								// For status "new" the driver name and car info are reset to
								// empty, overriding anything set just above.
								if (jsonObjectInfo.getString("status").equals("new")) {
									findViewById(R.id.btn_cancel_order).setVisibility(View.VISIBLE);
									findViewById(R.id.btn_cancel_order).setEnabled(true);
                                    orderTaxi.setDriverName("");
                                    orderTaxi.setCarInfo("");
								}

								dbOrderTaxi.Update(orderTaxi);

								// Completed and rejected end polling and switch to Completed or
								// OrderInfo with the same order id, finishing this screen; only
								// completion also turns off notifications.
								if (jsonObjectInfo.getString("status").equals("completed")) {
									getInfo = false;
									showNotification = false;
									Intent intent = new Intent(getApplicationContext(), Completed.class);
									intent.putExtra("order_id", id);
									startActivity(intent);
									activity.finish();
								}
								if (jsonObjectInfo.getString("status").equals("rejected")) {
									getInfo = false;
									Intent intent = new Intent(getApplicationContext(), OrderInfo.class);
									intent.putExtra("order_id", id);
									startActivity(intent);
									activity.finish();
								}
								// For car_assigned the title becomes the arrival time, e.g.
								// carTime "7" gives "Через 7 мин"; zero, negative or non-numeric
								// carTime keeps the server label, the last through the caught
								// NumberFormatException.
								if (jsonObjectInfo.getString("status").equals("car_assigned")) {
									findViewById(R.id.btn_cancel_order).setVisibility(View.VISIBLE);
									findViewById(R.id.btn_cancel_order).setEnabled(true);
                                    try {
                                        if(Integer.valueOf(jsonObjectInfo.getString("carTime"))>0)
                                            title.setText("Через "+ jsonObjectInfo.getString("carTime") + " мин");
                                    }
                                    catch (Exception ex){
                                        ex.printStackTrace();
                                    }
								}
								else if(jsonObjectInfo.getString("status").equals("car_at_place")) {
									findViewById(R.id.btn_cancel_order).setVisibility(View.INVISIBLE);
								}
								else if(jsonObjectInfo.getString("status").equals("executing")) {
									findViewById(R.id.btn_cancel_order).setVisibility(View.INVISIBLE);
								}
								// A car description that is not empty, "null" or "false" drives
								// the driver panel; otherwise the panel is hidden and only the
								// status decides the scanner.
								String carInfo = "";
								try {
									carInfo = jsonObjectInfo.getString("carDescription");
								}
								catch(JSONException | NullPointerException ex){
									ex.printStackTrace();
								}
								if(!carInfo.isEmpty() && !carInfo.equals("null") && !carInfo.equals("false")) {
									dopText.setVisibility(View.GONE);
									if (isScanerAttached) {
										fragmentTransaction = getSupportFragmentManager().beginTransaction();
										fragmentTransaction.detach(fragmentScaner);
										fragmentTransaction.commit();
										isScanerAttached = false;
									}
									driverLayout.setVisibility(View.VISIBLE);
									try {
										carType.setText(jsonObjectInfo.getString("carDescription"));
										driverName.setText(jsonObjectInfo.getString("driverFio"));
									}
									catch(JSONException | NullPointerException ex){
										ex.printStackTrace();
									}
									try
									{
										// The photo arrives as Base64 text and is decoded into a
										// Bitmap; decoding errors are logged.
										if(!jsonObjectInfo.getString("driverPhotoBase64").isEmpty()) {
											byte[] decodedString = Base64.decode(jsonObjectInfo.getString("driverPhotoBase64"), Base64.DEFAULT);
											Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
											driverFace.setImageBitmap(decodedByte);
										}
									}
									catch (Exception ex)
									{
										ex.printStackTrace();
									}
									try {
										// driverPhone is what CallDriver dials; the button appears
										// only on devices with telephony.
										if (jsonObjectInfo.getString("driverPhone").length() > 0) {
											driverPhone = jsonObjectInfo.getString("driverPhone");
											if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
											{
												driverBtn.setVisibility(View.VISIBLE);
											}
										}
									} catch (Exception ex) {
										ex.printStackTrace();
									}
								}
								else
								{
									driverLayout.setVisibility(View.GONE);
									// This local status shadows the field of the same name.
									String status = "";
									try {
										status = jsonObjectInfo.getString("status");
									}
									catch(JSONException | NullPointerException ex){
										ex.printStackTrace();
									}
									if(!status.isEmpty() && !status.equals("null") && !status.equals("false") && !status.equals("new")) {
										dopText.setVisibility(View.GONE);
										if (isScanerAttached) {
											fragmentTransaction = getSupportFragmentManager().beginTransaction();
											fragmentTransaction.detach(fragmentScaner);
											fragmentTransaction.commit();
											isScanerAttached = false;
										}
									}
									else if(status.equals("new")){
										dopText.setVisibility(View.VISIBLE);
										if (!isScanerAttached) {
											fragmentTransaction = getSupportFragmentManager().beginTransaction();
											fragmentTransaction.attach(fragmentScaner);
											fragmentTransaction.commit();
											isScanerAttached = true;
										}
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
		};
		// Delay 0, so the first update runs as soon as the activity starts.
		timerInfo.schedule(doAsynchronousTaskInfo, 0, 5000); //execute in every 5000 ms
	}

	/**
	 * Dials the last driverPhone taken from a reply via ACTION_CALL, which places the call
	 * directly and needs the CALL_PHONE permission.
	 */
	public void CallDriver(View view){
		Intent callIntent = new Intent(Intent.ACTION_CALL);
		callIntent.setData(Uri.parse("tel:"+driverPhone));
		startActivity(callIntent);
	}

	protected void onPause(){
		super.onPause();

		// A tap reopens this activity with the current order id, so onCreate takes the restore
		// branch. FLAG_UPDATE_CURRENT with request code 0 replaces the extras of an existing
		// PendingIntent instead of keeping old ones.
		contentIntent = new Intent(this, TrackingOrder.class);
		contentIntent.putExtra("order_id", id);
		appPrefs.saveText("this_order_id",id);
		pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// The timer is created even when showNotification is false, so onResume and onDestroy find
		// one to cancel after any pause.
		timerNotification = new Timer();
		handlerTaskNotification = new Handler();
		if(showNotification)
		{
			doAsynchronousTaskNotification = new TimerTask() {
				@Override
				public void run() {
					handlerTaskNotification.post(new Runnable() {
						public void run() {
                            try {
                                // Skips status "new" and any parse failure, e.g. before the first
                                // reply. Each branch maps a status to the notification title and
                                // text; a status outside these five leaves both empty.
                                if (showNotification && !(new JSONObject(new JSONObject(info_text).getString("result")).getString("status").equals("new"))) {
									statusNotification = "";
									statusLabelNotification = "";
									statusEng = new JSONObject(new JSONObject(info_text).getString("result")).getString("status");
									if ((new JSONObject(new JSONObject(info_text).getString("result")).getString("status").equals("car_assigned"))) {
										try {
											statusNotification =  "Через " + (new JSONObject(new JSONObject(info_text).getString("result"))).getString("carTime") + " мин";
											statusLabelNotification = (new JSONObject(new JSONObject(info_text).getString("result"))).getString("carDescription");
										} catch (Exception ex) {
											ex.printStackTrace();
										}
									}
									else if ((new JSONObject(new JSONObject(info_text).getString("result")).getString("status").equals("car_at_place"))) {
										statusNotification = "Водитель приехал. Выходите";
										try {
											statusLabelNotification = (new JSONObject(new JSONObject(info_text).getString("result"))).getString("carDescription");
										} catch (Exception ex) {
											ex.printStackTrace();
										}
									}
									else if ((new JSONObject(new JSONObject(info_text).getString("result")).getString("status").equals("executing"))) {
										statusNotification = "В рейсе";
										try {
											statusLabelNotification = (new JSONObject(new JSONObject(info_text).getString("result"))).getString("carDescription");
										} catch (Exception ex) {
											ex.printStackTrace();
										}
									}
									else if ((new JSONObject(new JSONObject(info_text).getString("result")).getString("status").equals("completed"))) {
										statusNotification = "Выполнен";
										try {
											statusLabelNotification = "Сумма заказа: " + (new JSONObject(new JSONObject(info_text).getString("result"))).getString("cost") + " " + getString(R.string.text_currency);
										} catch (Exception ex) {
											ex.printStackTrace();
										}
									}
									else if ((new JSONObject(new JSONObject(info_text).getString("result")).getString("status").equals("rejected"))) {
										statusNotification = "Отменен";
										statusLabelNotification = "Ваш заказ отменен";
									}
									// lastNotification holds the last notification text. A
									// notification is only posted when the text changes, so the
									// same state is not re-notified every 3 s. For example,
									// "car_assigned" with carTime 5 produces "Через 5 мин" once,
									// and it fires again only when the minutes change.
									if(!statusNotification.equals(lastNotification)) {
										lastNotification = statusNotification;
										// Wake locks taken with a 3000 ms timeout release
										// themselves, so no release call follows.
										wakeLock.acquire(3000L);
										wakeLockCPU.acquire(3000L);
										// setAutoCancel removes the notification when tapped;
										// pendingIntent is the one built in this onPause.
										builder.setSmallIcon(R.mipmap.logo)
											.setTicker(statusNotification)
											.setWhen(System.currentTimeMillis())
											.setAutoCancel(true)
											.setContentTitle(statusNotification)
											.setContentText(statusLabelNotification)
                                            .setContentIntent(pendingIntent);
										Notification notification;
                                        notification = builder.build();
                                        // Only car_assigned and car_at_place carry the app's raw
                                        // sound, addressed as an android.resource URI built from
                                        // AaParams.PACKAGE_NAME.
                                        if (statusEng.equals("car_assigned") || statusEng.equals("car_at_place"))
                                            notification.sound = Uri.parse("android.resource://" + AaParams.PACKAGE_NAME + "/" + R.raw.sound);
										notificationManager.notify(NOTIFY_ID, notification);
									}
									// A final status stops this timer; the current run still
									// finishes the database update below.
									if (statusEng.equals("completed") || statusEng.equals("rejected")) {
                                        try {
                                            timerNotification.cancel();
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
									// Keeps the local row current while the screen is away; unlike
									// the screen update, the stored label is the server's
									// statusLabel for every status and no currency is set.
									OrderTaxi orderTaxi = new OrderTaxi();
									JSONObject jsonObjectOrder = new JSONObject(new JSONObject(info_text).getString("result"));
									orderTaxi.setOrderId(id);
									orderTaxi.setStatus(jsonObjectOrder.getString("status"));
									orderTaxi.setStatusLabel(jsonObjectOrder.getString("statusLabel"));
									try {
										if (!jsonObjectOrder.getString("cost").equals("null") && jsonObjectOrder.getString("cost").length() > 0 && jsonObjectOrder.getString("status").equals("completed")) {
											orderTaxi.setCost(jsonObjectOrder.getString("cost"));
										}
									} catch (Exception ex) {
										ex.printStackTrace();
									}
									try {
										if (!jsonObjectOrder.getString("driverFio").isEmpty() && !jsonObjectOrder.getString("driverFio").equals("null")) {
											orderTaxi.setDriverName(jsonObjectOrder.getString("driverFio"));
										}
										if (!jsonObjectOrder.getString("carDescription").isEmpty() && !jsonObjectOrder.getString("carDescription").equals("null")) {
											orderTaxi.setCarInfo(jsonObjectOrder.getString("carDescription"));
										}
									} catch (Exception ex) {
										ex.printStackTrace();
									}
									dbOrderTaxi.Update(orderTaxi);
								}
							}
							catch (Exception ex)
							{
								ex.printStackTrace ();
							}
						}
					});
				}
			};
			timerNotification.schedule(doAsynchronousTaskNotification, 0, 3000);
		}
	}

	protected void onStop(){
		// Stops screen updates while not visible; TaskInfoOrder keeps polling, so the notification
		// loop still gets fresh text.
		super.onStop();
		timerInfo.cancel();
	}

	protected void onDestroy(){
		super.onDestroy();
		// Ends the poll loop after its current sleep or request and stops both timers.
		getInfo = false;
		try
		{
			timerInfo.cancel();
			timerNotification.cancel();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Used when order creation fails: drops the local row for id, shows text as a centred long
	 * toast, stops polling and updates, and returns to MainActivity.
	 */
	private void cancelOrder(String text)
	{
		OrderTaxi orderTaxi = new OrderTaxi();
		orderTaxi.setOrderId(id);
		dbOrderTaxi.Delete(orderTaxi);
		Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
		showNotification = false;
		timerInfo.cancel();
		getInfo = false;
		Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		startActivity(intent);
		activity.finish();
	}

	/**
	 * Sends the cancel request for the current id; from Honeycomb on it runs on the thread-pool
	 * executor, older versions use execute.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void CancelOrder(View view){
		cancelOrder = new TrackingCancelOrder(getApplicationContext());
		try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				cancelOrder.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id);
            else
				cancelOrder.execute(id);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Replaces the default back behaviour: stops updates and notifications, opens MainActivity and
	 * finishes, without sending any cancel request.
	 */
	public void onBackPressed() {
        showNotification = false;
		getInfo = false;
		try
		{
			timerInfo.cancel();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		startActivity(intent);
		activity.finish();
	}

	/**
	 * Dials the dispatcher of the city saved as "city_id", whose stored JSON must hold
	 * "dispatcherTelFull". A JSON error is logged and no call is placed; a missing city row makes
	 * get(0) throw.
	 */
	public void CallDispather(View view) {
		DbCity dbCity = new DbCity(getApplicationContext());
		List<City> cityItem = dbCity.getCity("cityid", appPrefs.getText("city_id"));
		City city = cityItem.get(0);
		JSONObject cityObject;
		try {
			cityObject = new JSONObject(city.getJson());
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setData(Uri.parse("tel:" + cityObject.getString("dispatcherTelFull")));
			startActivity(callIntent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Background poll that reuses one HttpClient and one HttpPost for every request and shuts the
	 * connection manager down once the loop ends.
	 */
	public class TaskInfoOrder extends AsyncTask<Void, Void, Void> {
		HttpClient httpClient;
		HttpPost httpPost;
		@Override
		protected Void doInBackground(Void... params) {
			httpClient = new DefaultHttpClient();
			httpPost = new HttpPost("https://www.taxi-app.example/api_integration/index_client.php?command=getOrderInfo");
			// polls the order state until it is completed or rejected
			while(getInfo)
			{
				// The inner loop runs once; the sleep comes first, so the first request goes out
				// about 3 s after start, and an interrupt only cuts that wait short.
				boolean pause = true;
				while(pause) {
					try {
						Thread.sleep(3000);
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
					pause = false;
				}
				// While the order is still being created id is empty and the loop just keeps
				// sleeping.
				if(!id.isEmpty())
				{
					List<NameValuePair> paramsOrder = new ArrayList<NameValuePair>();
					paramsOrder.add(new BasicNameValuePair("orderId", id));
					try {
						// Sends orderId as a form field, with the city id, browser key and token
						// from preferences as cookies.
						httpPost.setEntity(new UrlEncodedFormEntity(paramsOrder));
						httpPost.setHeader("Cookie", "CITY_USER="+ appPrefs.getText("city_id")+";api_browser_key="+ appPrefs.getText("api_browser_key") + ";api_token=" + appPrefs.getText("api_token"));
						BasicHttpResponse httpResponse = (BasicHttpResponse) httpClient.execute(httpPost);
						// info_text is replaced only on a successful exchange; an IOException
						// keeps the previous reply and the next pass retries.
						info_text = GetText(httpResponse);
						try {
							JSONObject infoOrder = new JSONObject(info_text);
							String status = new JSONObject(infoOrder.getString("result")).getString("status");
							// A final status clears getInfo here as well, so polling stops even
							// while no screen update runs.
							if(status.equals("completed") || status.equals("rejected"))
								getInfo = false;
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			httpClient.getConnectionManager().shutdown();
			return null;
		}
	}

	public class TrackingCreateOrder extends TaskCreateOrder {

		public TrackingCreateOrder(Context context) {
			super(context);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// An unparsable reply leaves orderObject null and falls through to the generic failure
			// message.
			JSONObject orderObject = null;
			String response = getResult();
			try {
				orderObject = new JSONObject(response);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (!response.isEmpty() && !response.equals("null") && orderObject != null) {
				String errorCode = "";
				String errorMsg = "";
				try
				{
					// Each member is read separately; a missing one only logs, so id keeps its
					// previous value and the error strings stay empty.
					id = orderObject.getString("result");
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
				try
				{
					errorCode = orderObject.getString("errorCode");
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
				try
				{
					errorMsg = orderObject.getString("errorMessage");
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
				// A server errorMessage is shown as is; otherwise an errorCode gives
				// text_cancel_order1; otherwise "result" is the new id unless it is empty, "null",
				// "false", or contains "waitTime" or "Ошибка:". Example: {"result":"12345"} stores
				// 12345 and enables cancel, while a result containing "waitTime" cancels with
				// text_cancel_order2.
				if (!errorMsg.isEmpty() && !errorMsg.equals("null")) {
					cancelOrder(errorMsg);
				} else if (!errorCode.isEmpty() && !errorCode.equals("null")) {
					cancelOrder(getString(R.string.text_cancel_order1));
				} else {
					if (!id.isEmpty() && !id.equals("null") && !id.equals("false") && !id.contains("waitTime") && !id.contains("Ошибка:")) {
						// Once id is set, the poll task and the screen timer use it on their next
						// pass.
						appPrefs.saveText("this_order_id",id);
						((TextView)toolbar.getChildAt(0)).setText(getString(R.string.title_order));
                        findViewById(R.id.btn_cancel_order).setEnabled(true);
					}
					else
					{
                        if(id.contains("waitTime")) {
							cancelOrder(getString(R.string.text_cancel_order2));
                        }
                        else {
							cancelOrder(getString(R.string.text_cancel_order1));
                        }
					}
				}
			} else {
				cancelOrder(getString(R.string.text_cancel_order1));
			}
		}
	}

	public class TrackingCancelOrder extends TaskCancelOrder {

		public TrackingCancelOrder(Context context) {
			super(context);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Polling stops before the cancel request, so a poll arriving late cannot bring the
			// screen back. If the server refuses, polling starts again in onPostExecute.
			findViewById(R.id.btn_cancel_order).setEnabled(false);
			showNotification = false;
			timerInfo.cancel();
			getInfo = false;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				// A result of 1 means the server accepted: the local row becomes rejected with the
				// local cancel label and OrderInfo opens. Any other number shows
				// text_del_order_false; a reply that is not JSON or lacks result only logs.
				JSONObject jsonObject = new JSONObject(getResult());
				int res = jsonObject.getInt("result");
				if (res == 1) {
					OrderTaxi orderTaxi = new OrderTaxi();
					orderTaxi.setOrderId(id);
					orderTaxi.setStatus("rejected");
					orderTaxi.setStatusLabel(getString(R.string.text_order_label_cancel));
					dbOrderTaxi.Update(orderTaxi);
					Intent intent = new Intent(getApplicationContext(), OrderInfo.class);
					intent.putExtra("order_id", id);
					startActivity(intent);
					activity.finish();
				} else {
					Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.text_del_order_false), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Re-enabled on every outcome, since onPreExecute disabled it.
			findViewById(R.id.btn_cancel_order).setEnabled(true);
			// A refused or unreadable reply leaves the order running, so its tracking goes on.
			if (!activity.isFinishing()) {
				showNotification = true;
				getInfo = true;
				// If the old poll task is still sleeping, setting getInfo back to true keeps its
				// loop going, so a new task starts only once the old one has FINISHED.
				if (infoOrder.getStatus() == AsyncTask.Status.FINISHED) {
					infoOrder = new TaskInfoOrder();
					infoOrder.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				// The new timer wraps doAsynchronousTaskInfo instead of scheduling it again,
				// because a TimerTask that was already scheduled cannot be scheduled a second
				// time.
				timerInfo = new Timer();
				timerInfo.schedule(new TimerTask() {
					@Override
					public void run() {
						doAsynchronousTaskInfo.run();
					}
				}, 0, 5000);
			}
      }
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The toolbar up arrow behaves like back: it stops updates and notifications and
			// returns to MainActivity.
			case android.R.id.home:
                showNotification = false;
				getInfo = false;
				try
				{
					timerInfo.cancel();
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				startActivity(intent);
				activity.finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Reads the stream line by line, ending each line with "\n", and closes it; input "a\r\nb"
	 * gives "a\nb\n". A read error returns "" rather than the part already read, since text is set
	 * only after the loop.
	 */
	public static String GetText(InputStream in) {

		String text = "";
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line).append("\n");
			}
			text = sb.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return text;

	}

	/**
	 * Reads the response body and passes it through CharsEscapingClass. If reading fails the
	 * result is ""; if the CharsEscapingClass step throws, the body is returned unprocessed.
	 */
	public static String GetText(HttpResponse response) {
		String text = "";
		try {
			text = GetText(response.getEntity().getContent());
			CharsEscapingClass charsEscapingClass = new CharsEscapingClass(text);
			text = charsEscapingClass.getString();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return text;
	}
}
