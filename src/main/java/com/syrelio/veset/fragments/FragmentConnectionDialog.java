/*
 * Runs the startup connectivity check and, when it is needed, the download of city and tariff
 * data, all inside one dialog. Building the dialog starts a ConnectionCheckingTask, whose result
 * list is handed to connectionResult. Depending on that list, the dialog shows an error with its
 * action buttons, closes, or starts MyTaskContent. That task replaces the stored cities and
 * tariffs, records when it ran, and may open FragmentCity for a first city choice. The dbDate,
 * appPrefs and connectionStatus fields are shared by the dialog, both tasks and the button
 * handlers.
 */
package com.syrelio.veset.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syrelio.veset.MainActivity;
import com.syrelio.veset.R;
import com.syrelio.veset.connection_processing.ConnectionChecker;
import com.syrelio.veset.connection_processing.HttpClient;
import com.syrelio.veset.db.DbCity;
import com.syrelio.veset.db.DbDate;
import com.syrelio.veset.db.DbTariff;
import com.syrelio.veset.helper.AaParams;
import com.syrelio.veset.helper.AppPreferences;
import com.syrelio.veset.helper.CitySaver;
import com.syrelio.veset.models.City;
import com.syrelio.veset.models.Tariff;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentConnectionDialog extends DialogFragment {
    ProgressBar dialogProgress;
    TextView dialogText;
    Button dialogSettingsBtn;
    Button dialogCheckBtn;
    Button dialogCallBtn;
    Button dialogQuitBtn;
    DbDate dbDate;
    AppPreferences appPrefs;
    /**
     * Result of ConnectionChecker.check; entry 0 decides between the no-network message and the
     * other cases, and entry 1 is read only once entry 0 equals CONNECTION.
     */
    ArrayList<Integer> connectionStatus;

    public static FragmentConnectionDialog newInstance() {
        return new FragmentConnectionDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Retaining the instance keeps the views and fields that the running tasks write to tied
        // to the same fragment across configuration changes.
        setRetainInstance(true);

        dbDate = new DbDate(getActivity().getApplicationContext());
        appPrefs = new AppPreferences(getActivity().getApplicationContext());
        connectionStatus = new ArrayList<>();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_connection_dialog, null);
        dialogProgress = (ProgressBar) view.findViewById(R.id.dialogProgress);
        dialogText = (TextView) view.findViewById(R.id.dialogText);
        // Starts in the waiting state with every button hidden; buttons appear only after
        // connectionResult or MyTaskContent reports a failure.
        dialogText.setText(R.string.dialog_waiting_text);

        dialogSettingsBtn = (Button) view.findViewById(R.id.dialogSettingsBtn);
        dialogSettingsBtn.setVisibility(View.GONE);
        dialogSettingsBtn.setText(R.string.dialog_settings_btn);
        dialogSettingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                startActivity(intent);
            }
        });

        dialogCheckBtn = (Button) view.findViewById(R.id.dialogCheckBtn);
        dialogCheckBtn.setVisibility(View.GONE);
        dialogCheckBtn.setText(R.string.dialog_check_btn);
        dialogCheckBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the dialog to the waiting state and runs a new task, because an AsyncTask
                // instance can be executed only once.
                dialogProgress.setVisibility(View.VISIBLE);
                dialogText.setText(R.string.dialog_waiting_text);
                dialogSettingsBtn.setVisibility(View.GONE);
                dialogCheckBtn.setVisibility(View.GONE);
                dialogCallBtn.setVisibility(View.GONE);
                dialogQuitBtn.setVisibility(View.GONE);

                ConnectionCheckingTask secondConnectionTask = new ConnectionCheckingTask();
                secondConnectionTask.execute();
            }
        });

        dialogCallBtn = (Button) view.findViewById(R.id.dialogCallBtn);
        dialogCallBtn.setVisibility(View.GONE);
        dialogCallBtn.setText(R.string.dialog_call_btn);
        dialogCallBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL opens the dialer with the number filled in and leaves placing the
                // call to the user.
                String number = "tel:" + AaParams.PHONE_DISP;
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse(number));
                startActivity(callIntent);
            }
        });

        dialogQuitBtn = (Button) view.findViewById(R.id.dialogQuitBtn);
        dialogQuitBtn.setVisibility(View.GONE);
        dialogQuitBtn.setText(R.string.dialog_quit_btn);
        dialogQuitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the user to the home screen; the dialog and activity are not finished
                // here.
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startMain);
            }
        });

        builder.setView(view);

        // The first check starts as soon as the dialog is built, before it is shown.
        ConnectionCheckingTask connectionTask = new ConnectionCheckingTask();
        connectionTask.execute();

        return builder.create();
    }

    /**
     * Precondition: connectionStatus is non-empty, and has at least two entries when entry 0 is
     * CONNECTION. If no branch matches, nothing changes and the dialog stays in the waiting state
     * with no buttons.
     */
    public void connectionResult(){
        if(connectionStatus.get(0) == ConnectionChecker.NO_CONNECTION ) {
            dialogProgress.setVisibility(View.GONE);
            dialogText.setText(R.string.dialog_no_network_text);
            dialogSettingsBtn.setVisibility(View.VISIBLE);
            dialogCheckBtn.setVisibility(View.VISIBLE);
            // The call button is offered only on devices with telephony, since ACTION_DIAL has
            // nothing to open otherwise.
            if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                dialogCallBtn.setVisibility(View.VISIBLE);
            }
            dialogQuitBtn.setVisibility(View.VISIBLE);
        } else if(connectionStatus.get(0) == ConnectionChecker.CONNECTION && connectionStatus.get(1) == ConnectionChecker.NO_CONNECTION) {
            dialogProgress.setVisibility(View.GONE);
            dialogText.setText(R.string.dialog_no_server_text);
            dialogCheckBtn.setVisibility(View.VISIBLE);
            if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                dialogCallBtn.setVisibility(View.VISIBLE);
            }
            dialogQuitBtn.setVisibility(View.VISIBLE);
        } else if(connectionStatus.get(0) == ConnectionChecker.CONNECTION && connectionStatus.get(1) == ConnectionChecker.CONNECTION) {
            // A stored value that cannot be parsed, such as the "" written after a failed
            // download, throws NumberFormatException and leaves time null, which becomes 0 below
            // and forces a reload.
            Long time = null;
            try {
                time = Long.valueOf(dbDate.getDate());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            if(time == null) {
                time = 0L;
            }
            // Reloads when the last update plus TIME_IN_MILLISECONDS is earlier than now. With
            // time 0 this is always true; with an update stamped t, data is reused until now
            // passes t + TIME_IN_MILLISECONDS.
            if(time + MainActivity.TIME_IN_MILLISECONDS < Calendar.getInstance().getTime().getTime()) {
                dialogProgress.setVisibility(View.VISIBLE);
                dialogText.setText(R.string.text_load_tariffs);
                dialogSettingsBtn.setVisibility(View.GONE);
                dialogCheckBtn.setVisibility(View.GONE);
                dialogCallBtn.setVisibility(View.GONE);
                dialogQuitBtn.setVisibility(View.GONE);
                // The activity is passed as the Context used for the database helpers in the
                // background.
                MyTaskContent contentTask = new MyTaskContent();
                contentTask.execute(getActivity());
            } else {
               getDialog().cancel();
            }
        }
    }

    /**
     * Downloads cities with their tariffs and rewrites both tables. save becomes true only if the
     * whole response was read without an exception; citiesNum tells onPostExecute whether a city
     * choice is needed.
     */
    public class MyTaskContent extends AsyncTask<Context, Void, Void> {
        Context context;
        boolean save = false;
        int citiesNum;

        @Override
        protected Void doInBackground(Context... params) {
            context = params[0];

            try {
                String[] citiesURL = {"http://www.taxi-company.example/api_integration/index_client.php?command=getCity"};
                HttpClient citiesClient = new HttpClient("get", citiesURL);
                JSONObject jsonCities = citiesClient.getJsonResult();
                // The "result" field holds the city array as a JSON string, so it is parsed a
                // second time here.
                JSONArray arCities = new JSONArray(jsonCities.getString("result"));
                DbCity dbCity = new DbCity(context);
                // Both tables are emptied before parsing the cities, so an exception partway
                // leaves them partly filled while save stays false.
                dbCity.DeleteAll();
                DbTariff dbTariff = new DbTariff(context);
                dbTariff.DeleteAll();
                citiesNum = arCities.length();
                for (int j = 0; j < citiesNum; j++) {
                    City city = new City();
                    city.setName(new JSONObject(arCities.getString(j)).getString("cityName"));
                    city.setCityId(new JSONObject(arCities.getString(j)).getString("id"));
                    city.setJson(new JSONObject(arCities.getString(j)).toString());
                    dbCity.Add(city);
                    JSONArray arTariffs = new JSONObject(arCities.getString(j)).getJSONArray("tariffs");
                    for (int t = 0; t < arTariffs.length(); t++) {
                        Tariff tariff = new Tariff();
                        tariff.setTariffId(arTariffs.getJSONObject(t).getString("id"));
                        tariff.setName(arTariffs.getJSONObject(t).getString("name"));
                        tariff.setJson(arTariffs.getJSONObject(t).toString());
                        // Each tariff row is linked to the city being processed through that
                        // city's id.
                        tariff.setCityId(city.getCityId());
                        dbTariff.Add(tariff);
                    }
                    // Writes the id of the first city on every pass, so after the loop "city_id"
                    // holds element 0's id; an empty array writes nothing but still sets save to
                    // true with citiesNum 0.
                    appPrefs.saveText("city_id", new JSONObject(arCities.getString(0)).getString("id"));
                }
                save = true;

            } catch (JSONException|NullPointerException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if(save) {
                    getDialog().cancel();
                    // Adds the first row when the table is empty, otherwise updates the existing
                    // one.
                    if(dbDate.getCount() == 0) {
                        dbDate.add(String.valueOf(Calendar.getInstance().getTime().getTime()));
                    } else {
                        dbDate.update(String.valueOf(Calendar.getInstance().getTime().getTime()));
                    }
                    // Runs only when no city has been chosen yet. With zero or one city, the
                    // no-argument saveSelectedCity is used; with two or more, FragmentCity is
                    // shown as non-cancelable, so the user must pick one.
                    if(appPrefs.getText("custom_city").length() == 0) {
                        if (citiesNum <= 1) {
                            CitySaver citySaver = new CitySaver(context);
                            citySaver.saveSelectedCity();
                            getDialog().cancel();
                        } else {
                            FragmentCity cityDialog = new FragmentCity();
                            cityDialog.setCancelable(false);
                            cityDialog.show(getActivity().getSupportFragmentManager(), "cityDialog");
                            getDialog().cancel();
                        }
                    }
                } else {
                    if(dbDate.getCount() == 0) {
                        dbDate.add("");
                    } else {
                        dbDate.update("");
                    }
                    dialogProgress.setVisibility(View.GONE);
                    dialogText.setText(R.string.dialog_no_tariffs_text);
                    dialogCheckBtn.setVisibility(View.VISIBLE);
                    if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                        dialogCallBtn.setVisibility(View.VISIBLE);
                    }
                    dialogQuitBtn.setVisibility(View.VISIBLE);
                }
            }catch (Exception e) {e.printStackTrace();}
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Runs ConnectionChecker off the main thread and hands its list to connectionResult on the
     * main thread.
     */
    public class ConnectionCheckingTask extends AsyncTask<Void, Void, ArrayList<Integer>> {

        @Override
        protected ArrayList<Integer> doInBackground(Void... params) {
            ConnectionChecker connectionChecker = new ConnectionChecker();
            return connectionChecker.check(getActivity());
        }

        @Override
        protected void onPostExecute(ArrayList<Integer> result) {
            connectionStatus = result;
            // An empty list skips connectionResult, so the dialog stays in the waiting state with
            // no buttons to retry.
            if(connectionStatus.size() != 0) {
                connectionResult();
            }
        }
    }
}
