/*
 * Shows a dialog for choosing a date and a 24-hour time, and stores the choice in AppPreferences
 * as a "dd.MM.yyyy HH:mm" string plus a UTC millisecond value. onCreateDialog inflates the layout,
 * shrinks the picker spinners through setPickerHeightTopBottomMargin, and restores the pickers
 * from the stored "date" text. It then hides the year column by reflection. The confirm button
 * saves the choice and opens Source only when the time is far enough ahead of now; otherwise it
 * shows a toast. The reset button clears the stored date and also opens Source.
 */
package com.syrelio.veset.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.internal.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import com.syrelio.veset.R;
import com.syrelio.veset.Source;
import com.syrelio.veset.helper.AppPreferences;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.TimeZone;

public class FragmentPicker extends DialogFragment implements OnClickListener {
	View v;
	// Variables
	AppPreferences appPrefs;
	DatePicker datePicker1;
	TimePicker timePicker1;
	/**
	 * These type keys tell setPickerHeightTopBottomMargin whether to look up the field names on
	 * TimePicker or on DatePicker.
	 */
	private static final String DATE_PICKER_TYPE = "datePicker";
	private static final String TIME_PICKER_TYPE = "timePicker";
	/**
	 * These are read by reflection, so they must match private field names inside the platform
	 * picker classes; a name that does not match makes that method stop at that field.
	 */
	private static final String[] DATE_PICKER_FIELDS = {"mDaySpinner", "mMonthSpinner", "mYearSpinner"};
	private static final String[] TIME_PICKER_FIELDS = {"mHourSpinner", "mMinuteSpinner", "mAmPmSpinner"};


	public static FragmentPicker newInstance() {
		return new FragmentPicker();
	}


	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();

		// On ICE_CREAM_SANDWICH and later, the inflater is re-themed to Holo Light, so the pickers
		// inflated below take that theme.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light);
			// clone the inflater using the ContextThemeWrapper
			inflater = inflater.cloneInContext(contextThemeWrapper);
		}

		View v = inflater.inflate(R.layout.fragment_picker, null);

		// View
		appPrefs = new AppPreferences(getActivity().getApplicationContext());
		datePicker1 = (DatePicker) v.findViewById(R.id.datePicker1);
		// Each inner spinner gets a WRAP_CONTENT height, so it shrinks to its content, with no top
		// or bottom margin.
		setPickerHeightTopBottomMargin(datePicker1, DATE_PICKER_TYPE, DATE_PICKER_FIELDS, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0);

		timePicker1 = (TimePicker) v.findViewById(R.id.timePicker1);
		setPickerHeightTopBottomMargin(timePicker1, TIME_PICKER_TYPE, TIME_PICKER_FIELDS, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0);
		timePicker1.setIs24HourView(true);



		// Buttons
		v.findViewById(R.id.time_but_yes).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {

						StringBuilder date = new StringBuilder();
						// Day and month are zero-padded to two digits; for example, day 5 with
						// month index 2 gives "05.03". The month is shifted by one because
						// DatePicker months start at 0.
						date.append(String.valueOf(datePicker1.getDayOfMonth()).length() == 1 ? "0" + String.valueOf(datePicker1.getDayOfMonth()) : String.valueOf(datePicker1.getDayOfMonth()));
						date.append(".").append(String.valueOf(datePicker1.getMonth() + 1).length() == 1 ? "0" + String.valueOf(datePicker1.getMonth() + 1) : String.valueOf(datePicker1.getMonth() + 1));
						date.append(".").append(datePicker1.getYear()).append(" ");
						date.append(String.valueOf(timePicker1.getCurrentHour()).length() == 1 ? "0" + timePicker1.getCurrentHour() : String.valueOf(timePicker1.getCurrentHour()));
						date.append(":").append(String.valueOf(timePicker1.getCurrentMinute()).length() == 1 ? "0" + timePicker1.getCurrentMinute() : String.valueOf(timePicker1.getCurrentMinute()));
						// The same text goes under two keys; "date" is the one read back further
						// down to restore the pickers when the dialog opens again.
						appPrefs.saveText("date", date.toString());
						appPrefs.saveText("this_date", date.toString());

						// clear() zeroes seconds and milliseconds, and the UTC calendar reads the
						// picked wall-clock digits as if they were UTC, so date_unix is not yet
						// the real instant in the device zone.
						Calendar date_unix = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
						date_unix.clear();
						date_unix.set(datePicker1.getYear(), datePicker1.getMonth(), datePicker1.getDayOfMonth(), timePicker1.getCurrentHour(), timePicker1.getCurrentMinute());
						appPrefs.saveText("date_unix", String.valueOf(date_unix.getTimeInMillis()));

						// The raw offset in milliseconds is divided by 3600000 with integer
						// division, giving whole hours; for example, 10800000 gives 3.
						int time_zone = (TimeZone.getDefault().getRawOffset()) / 3600000;

						// Subtracting the offset hours turns the UTC-read value into the real
						// instant. For example, 12:00 picked at offset 3 becomes 09:00 UTC. A
						// further 540000 ms is taken off, and the result is compared with the
						// current time. If it is at or before now, the toast is shown and Source
						// is not started.
						if (date_unix.getTimeInMillis() - (3600000 * time_zone) - 540000 <= Calendar.getInstance().getTime().getTime()) {
							Toast toast = Toast.makeText(getActivity().getApplicationContext(), getString(R.string.text_info_timeorder), Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						} else {
							// Intent
							Intent intent = new Intent(getActivity().getApplicationContext(), com.syrelio.veset.Source.class);
							startActivity(intent);
						}
					}
				});

		v.findViewById(R.id.time_but_no).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel only closes the dialog; nothing in the preferences is changed.
				getDialog().cancel();
			}
		});

		// Сбросить заказ
		v.findViewById(R.id.time_but_second).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing "date" leaves the pickers at the current time on the next open.
				appPrefs.saveText("date", "");
				appPrefs.saveText("this_date", "");
				// Intent
				Intent intent = new Intent(getActivity().getApplicationContext(), Source.class);
				startActivity(intent);
			}
		});

		// Init time
		String[] arr = appPrefs.getText("date").split(" ");
		// With no stored date the pickers keep the current time.
		if (arr.length > 1) {
			String[] time_arr = arr[1].split(":");
			String[] date_arr = arr[0].split("\\.");

			timePicker1.setCurrentHour(Integer.parseInt(time_arr[0]));
			timePicker1.setCurrentMinute(Integer.parseInt(time_arr[1]));
			// The stored text is split as day.month.year, so index 2 is the year and index 0 the
			// day; the month goes back to zero-based. This restores exactly what the confirm
			// handler wrote.
			datePicker1.updateDate(Integer.parseInt(date_arr[2]), Integer.parseInt(date_arr[1]) - 1, Integer.parseInt(date_arr[0]));
		}


		// Убрать год из календаря
		try {
			// The loop scans every declared field of the picker's runtime class and hides
			// whichever year view it holds. Reflection failures are swallowed, and in that case
			// the year column stays visible.
			Field f[] = datePicker1.getClass().getDeclaredFields();
			for (Field field : f) {
				if(field.getName().equals("mYearPicker") || field.getName().equals("mYearSpinner")) {
					field.setAccessible(true);
					Object yearPicker = field.get(datePicker1);
					((View) yearPicker).setVisibility(View.GONE);
				}
			}
		} catch (SecurityException | IllegalAccessException | IllegalArgumentException e) {
		}
		// Set view
		builder.setView(v);

		return (builder.create());
	}




	/**
	 * The method runs only above ICE_CREAM_SANDWICH, strictly, and changes the existing layout
	 * params of each named inner view in place. The first exception, such as a missing field, is
	 * printed and ends the loop, so the fields after it keep their layout. An unknown type leaves
	 * f null, and nothing changes.
	 */
	public static void setPickerHeightTopBottomMargin(FrameLayout picker, String type, String[] fields, int height, int topMargin, int bottomMargin){
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			try{
				Field f = null;
				for (String field : fields) {
					if(type.equals(TIME_PICKER_TYPE)){
						f = TimePicker.class.getDeclaredField(field);
					}else if(type.equals(DATE_PICKER_TYPE)){
						f = DatePicker.class.getDeclaredField(field);
					}
					if(f != null){
						f.setAccessible(true);
						View v = ((View) f.get(picker));
						ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
						params.height = height;
						params.topMargin = topMargin;
						params.bottomMargin = bottomMargin;
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View v) {
	}

}
