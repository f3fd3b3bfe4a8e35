/*
 * Presents a dialog that lists every city returned by CitySaver as a radio button. Picking one
 * finds that city's position in the same list, stores it through CitySaver and closes the dialog.
 * The buttons are added in list order and matched back by their text, so the dialog depends on the
 * list not changing while it is open.
 */
package com.syrelio.veset.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.syrelio.veset.R;
import com.syrelio.veset.helper.CitySaver;
import com.syrelio.veset.models.City;

import java.util.List;

public class FragmentCity extends DialogFragment {
    RadioGroup radioGroup;
    View view;
    List<City> cities;
    CitySaver citySaver;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Keeps the fragment instance across configuration changes, so the cities list and the
        // CitySaver held in fields survive a rotation.
        setRetainInstance(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        view = getActivity().getLayoutInflater().inflate(R.layout.fragment_city, null);

        radioGroup = (RadioGroup) view.findViewById(R.id.radiogroup2);
        citySaver = new CitySaver(getActivity().getApplicationContext());
        cities = citySaver.getCities();
        // One button per city, in list order; RadioGroup gives each added child that has no id its
        // own id, which the listener later looks up.
        for(City city : cities) {
            RadioButton radioButton = new RadioButton(getActivity().getApplicationContext());
            radioButton.setText(city.getName());
            radioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            radioButton.setTextColor(getResources().getColor(R.color.btn_textcolor_blue));
            radioButton.setButtonDrawable(getResources().getDrawable(R.drawable.custom_button_radio));
            radioGroup.addView(radioButton);
        }

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // checkedId is the id of the newly checked button, found inside the inflated
                // layout held in the view field.
                RadioButton rd = (RadioButton) view.findViewById(checkedId);
                for(int i=0; i < cities.size(); i++){
                    // Matches on trimmed button text rather than position. For example, with
                    // cities "A" and "B", checking "B" saves index 1; if two cities share a name,
                    // each match is saved in turn and the last index wins.
                    if(rd.getText().toString().trim().equals(cities.get(i).getName())) {
                        citySaver.saveSelectedCity(i);
                        getDialog().cancel();
                    }
                }
            }
        });

        builder.setView(view);
        return builder.create();
    }
}
