/*
 * Builds the profile screen. It fills a city spinner from DbCity and preselects the city saved
 * under "custom_city". It loads the phone, name and email fields from AppPreferences. It also
 * sends the stored phone to the server in a TaskConfirmPhone request, whose JSON "result" sets the
 * SMS hint text. Country name and phone mask fall back to string resources when no country is
 * stored. The phone field gets an InputMask, and the country button opens CountrySelect.
 */
package com.syrelio.veset.fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.syrelio.veset.R;
import com.syrelio.veset.asynctask.TaskGetJson;
import com.syrelio.veset.db.DbCity;
import com.syrelio.veset.helper.AppPreferences;
import com.syrelio.veset.models.City;
import com.syrelio.veset.phone_mask.CountrySelect;
import com.syrelio.veset.phone_mask.InputMask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class FragmentProfile extends Fragment implements OnClickListener{
	View v;
	AppPreferences appPrefs;
	DbCity dbCity;
	List<City> cities;
	ArrayAdapter<String> adapter;
	Spinner spinner;
	int position_city;
    TextView text_sms;
    InputMask inputMask;
	int index;
	/**
	 * This list outlives a single view creation, so onCreateView empties it before refilling to
	 * avoid duplicate city names.
	 */
	ArrayList<String> data = new ArrayList<String>();
	EditText phone, email, name;
	TaskConfirmPhone tp;

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.profile, container, false);




        // Select city
		appPrefs = new AppPreferences(getActivity().getApplicationContext());
		dbCity = new DbCity(getActivity().getApplicationContext());


		cities = dbCity.GetAll();
		index = 0;

		data.clear();
		// position_city ends at the last city whose name equals the stored custom city. If none
		// matches, the field keeps whatever value it already had, which is 0 on a fresh instance.
		for(City city : cities){
			data.add(city.getName());
			if(appPrefs.getText("custom_city").equals(city.getName())){
				position_city = index;
			}
			index++;
		}

		// From HONEYCOMB on, the app's own spinner layouts are used; older versions use the
		// platform's simple spinner layouts.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			adapter = new ArrayAdapter <String> (getActivity().getApplicationContext(),R.layout.spinner_item, data);
			adapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
		}else{
			adapter = new ArrayAdapter <String> (getActivity().getApplicationContext(), android.R.layout.simple_spinner_item, data);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		}

		spinner = (Spinner) v.findViewById(R.id.areaspinner);
		spinner.setAdapter(adapter);
		spinner.setPrompt("Выберите город");

		// List.get index of element
		if(appPrefs.getText("custom_city").length() > 0){
			spinner.setSelection(position_city);
		}else{
			spinner.setSelection(0);
		}

		// With only one city there is nothing to choose, so the spinner is disabled.
		if(data.size() == 1){ spinner.setEnabled(false);}

        // Date profile
        text_sms = (TextView) v.findViewById(R.id.sms_info);
		phone = (EditText) v.findViewById(R.id.field_phone);
		name = (EditText) v.findViewById(R.id.field_name);
		email = (EditText) v.findViewById(R.id.field_email);
		phone.setText(appPrefs.getText("phone"));
		name.setText(appPrefs.getText("fio"));
		email.setText(appPrefs.getText("email"));


		// Запрос - отправлять смс на номер клиента или нет
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The phone comes from the field just filled from preferences, trimmed, so the request
		// checks the stored number rather than later edits.
		params.add(new BasicNameValuePair("phone", phone.getText().toString().trim()));
		tp = new TaskConfirmPhone(getActivity().getApplicationContext(), params);

		// executeOnExecutor with the thread pool keeps this request from waiting behind other
		// AsyncTasks on the default serial executor of newer platforms.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			tp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"https://api.taxi.example/api_integration/index_client.php?command=needSendSms"});
		}else{
			tp.execute(new String[]{"https://api.taxi.example/api_integration/index_client.php?command=needSendSms"});
		}


		// The mask and the country name are seeded together, so the InputMask built below always
		// receives a mask when no country was chosen yet.
		if(appPrefs.getText("country").isEmpty()){
			appPrefs.saveText("country_mask", getResources().getString(R.string.country_mask));
			appPrefs.saveText("country", getActivity().getString(R.string.country));
		}
		((Button)v.findViewById(R.id.select_country)).setText(appPrefs.getText("country"));

		inputMask = new InputMask(phone, appPrefs.getText("country_mask"), appPrefs.getText("phone"));

		v.findViewById(R.id.select_country).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
// Интент перехода на другую активность
				Intent intent = new Intent(getActivity(), CountrySelect.class);
				// The extra tells CountrySelect which screen launched it.
				intent.putExtra("country_back", "profile"); // откуда вызвали выбор страны
				startActivity(intent);
			}
		});

		return v;
	}

	@Override
	public void onClick(View v) {
	}
	
	// ----- Класс запроса - Нужно ли подтверждение телефона
	public class TaskConfirmPhone extends TaskGetJson {


		public TaskConfirmPhone(Context _context, List<NameValuePair> _params) {
			super(_context, _params);
		}


		/**
		 * A "result" of 1 shows the not-confirmed text in red, and 0 shows the confirmed text. Any
		 * other value leaves the hint unchanged. A JSON or parse error is only printed.
		 */
		@Override
		protected void onPostExecute(Void result) {
			// Запускаем метод суперкласса
			super.onPostExecute(result);

			try {
				// Получаем значение из GetJson() и разбираем его
				JSONObject json_text = new JSONObject(GetJson());

				if(json_text.getInt("result") == 1){
                    text_sms.setText(getString(R.string.text_phone_confirm_false));
					text_sms.setTextColor(Color.parseColor("#CE332F"));
				} else if(json_text.getInt("result") == 0){
                    text_sms.setText(getString(R.string.text_phone_confirm_true));
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
	
}
