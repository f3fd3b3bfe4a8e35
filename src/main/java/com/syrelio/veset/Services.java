/*
 * Lets the user pick one tariff for the current city and any number of extra services, and saves
 * each choice to AppPreferences as it changes. onCreate builds radio buttons from the DbTariff
 * rows for the stored city_id and checkboxes from string resources. It restores earlier choices
 * from the "tab_tariff_radio" and "tab_tariff_checkbox" prefs. onCheckedChanged then keeps those
 * prefs and servicesChecked in step with the widgets. Back, confirm and home each start Source and
 * finish this screen, with nothing extra written on exit.
 */
package com.syrelio.veset;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.syrelio.veset.db.DbTariff;
import com.syrelio.veset.helper.AppPreferences;
import com.syrelio.veset.models.Tariff;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Services extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

    AppPreferences appPrefs;
    LinearLayout llbox;
    RadioGroup radioGroup;
    /**
     * Labels shown as checkboxes, in display order.
     */
    List<String> services;
    /**
     * Labels of checked boxes, mirrored into the "tab_tariff_checkbox" pref as one comma-joined
     * string.
     */
    List<String>servicesChecked;
    DbTariff dbTariff;
    List<Tariff>tariffs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.services);

        Toolbar tlb = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(tlb);
        TextView title = (TextView)tlb.getChildAt(0);
        title.setText(getString(R.string.text_btn_tariff));
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        appPrefs = new AppPreferences(this);

        services = new ArrayList<>();
        servicesChecked = new ArrayList<>();

        // An empty pref is skipped because "".split(",") yields one empty string, which would put
        // "" into the list.
        if (appPrefs.getText("tab_tariff_checkbox").length()>0) {
            Collections.addAll(servicesChecked, appPrefs.getText("tab_tariff_checkbox").split(","));
        }

        services.add(getString(R.string.text_dop_services1));
        services.add(getString(R.string.text_dop_services2));
        services.add(getString(R.string.text_dop_services3));
        services.add(getString(R.string.text_dop_services4));
        services.add(getString(R.string.text_dop_services5));
        // The sixth service is added only when the saved custom_city equals the second_city
        // resource.
        if (appPrefs.getText("custom_city").equals(getResources().getString(R.string.second_city))) {
            services.add(getString(R.string.text_dop_services6)); // only for second_city
        }

        final LayoutInflater l = getLayoutInflater();

        llbox = (LinearLayout) this.findViewById(R.id.checkboxes_layout);
        radioGroup = (RadioGroup) findViewById(R.id.radio_layout);
        dbTariff = new DbTariff(this);
        tariffs = new ArrayList<>(dbTariff.getTariff("cityid", appPrefs.getText("city_id")));

        // Child index of the tariff to pre-check; it stays -1 when no tariff name matches the
        // saved one, so nothing is checked.
        int checkedId = -1;
        int count = 0;
        ActionBar.LayoutParams lParams;
        lParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
        // each radio button is followed by a divider, so child indexes advance by 2
        for (Tariff item : tariffs) {
            RadioButton radioButton = new RadioButton(this);
            radioButton.setText(item.getName());
            radioButton.setOnCheckedChangeListener(this);
            radioButton.setTag(R.id.tag_button_type, "radio");
            // The tariff id rides on the button so onCheckedChanged can save it as "tariff_id".
            radioButton.setTag(R.id.tag_button_tariffid, item.getTariffid());
            radioButton.setButtonDrawable(getResources().getDrawable(R.drawable.custom_button_radio));
            radioButton.setTextSize( TypedValue.COMPLEX_UNIT_SP, 17);
            // Matching is by name, not id; if two tariffs share the saved name, the later one
            // wins.
            if (appPrefs.getText("tab_tariff_radio").equals(item.getName())) checkedId = count;
            radioGroup.addView(radioButton, lParams);
            radioGroup.addView(l.inflate(R.layout.divider , null, false));
            count = count + 2;
        }
        // Checking after all views exist fires onCheckedChanged, which re-saves the name and id
        // and sets the highlight. For example, a match on the third tariff gives checkedId 4.
        if (checkedId >= 0)
             ((RadioButton) radioGroup.getChildAt(checkedId)).setChecked(true);

        for (String item : services) {
            final CheckBox cb = new CheckBox(this);
            View divider = l.inflate(R.layout.divider , null, false);
            cb.setText(item);
            cb.setTextSize( TypedValue.COMPLEX_UNIT_SP, 17);
            cb.setBackgroundResource(R.color.color_white);
            cb.setOnCheckedChangeListener(this);
            cb.setTag(R.id.tag_button_type, "box"); // mark tag as checkbox
            cb.setButtonDrawable(getResources().getDrawable(R.drawable.custom_button_checkbox));
            // The listener is already attached, so restoring a box runs onCheckedChanged. That
            // sets the highlight colour and rewrites the same saved list, and the contains check
            // there stops a duplicate.
            if (servicesChecked.contains(item)) cb.setChecked(true);
            llbox.addView(cb);
            llbox.addView(divider);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // set background color
        if (isChecked) {
            buttonView.setBackgroundResource(R.color.service_checked);
            // get name of tariff and set id (tariff)
            if (buttonView.getTag(R.id.tag_button_type).toString().trim().equals("radio")) {
                // Stores the trimmed label and the tariff id tag, so the next onCreate can find
                // the same button by name.
                appPrefs.saveText("tab_tariff_radio", buttonView.getText().toString().trim());
                appPrefs.saveText("tariff_id", buttonView.getTag(R.id.tag_button_tariffid).toString());
            } else if (buttonView.getTag(R.id.tag_button_type).toString().trim().equals("box") && !servicesChecked.contains(buttonView.getText().toString().trim())) {
                servicesChecked.add(buttonView.getText().toString().trim());
            }
        } else {
            // Also runs when the radio group unchecks the old tariff; the remove then has no
            // effect unless a service has that same label.
            buttonView.setBackgroundResource(R.color.color_white);
            servicesChecked.remove(buttonView.getText().toString().trim());
        }
        // get list of checked CheckboxButtons
        if (buttonView.getTag(R.id.tag_button_type).toString().trim().equals("box")) {
            StringBuilder builder = new StringBuilder();
            for (String s : servicesChecked) {
                builder.append(s+",");
            }
            // remove last comma and save cb list
            if (builder.toString().length() > 0) {
                appPrefs.saveText("tab_tariff_checkbox", builder.toString().substring(0, builder.toString().length() - 1));
            } else appPrefs.saveText("tab_tariff_checkbox", "");
        }
    }

    @Override
    public void onBackPressed()  {
        // Choices are already saved as they change, so leaving only needs to open Source.
        Intent intent = new Intent(getApplicationContext(), Source.class);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.order_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_confirm) {
            Intent intent = new Intent(getApplicationContext(), Source.class);
            startActivity(intent);
            finish();
        }

        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(getApplicationContext(), Source.class);
            startActivity(intent);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
