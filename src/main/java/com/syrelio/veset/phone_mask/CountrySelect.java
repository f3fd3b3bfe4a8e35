/*
 * Lists the country names from a JSON array read through OpenFile. A tap on a row stores that
 * entry's "name" and "mask" in app preferences, opens the screen chosen by the "country_back"
 * extra and closes this one. The array is parsed once in onCreate and read again by the tapped
 * position, so list rows and array indexes must stay in the same order.
 */
package com.syrelio.veset.phone_mask;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syrelio.veset.ConfirmOrder;
import com.syrelio.veset.MainActivity;
import com.syrelio.veset.R;
import com.syrelio.veset.helper.AaParams;
import com.syrelio.veset.helper.AppPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Country list of raw/phonecodes ([{"name", "mask"}], '#' a digit of the mask). A tap saves
 * "country" and "country_mask" and opens the screen named by "country_back" ("confirm" or
 * "profile").
 */
public class CountrySelect extends AppCompatActivity {

    /**
     * Kept from onCreate so the click listener can find the tapped entry; if parsing fails
     * partway, names holds only the entries read before the failure, so every listed row still
     * maps to the same index here.
     */
    JSONArray countries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.country_select);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ((TextView) toolbar.getChildAt(0)).setText(getString(R.string.title_country_select));
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(AaParams.SHADOW_ELEVATION);

        ArrayList<String> names = new ArrayList<>();
        try {
            countries = new JSONArray(new OpenFile(this).getJson());
            for (int i = 0; i < countries.length(); i++) {
                names.add(countries.getJSONObject(i).getString("name"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ListView country_list = (ListView) findViewById(R.id.country_list);
        // Rows appear in the order of names, which is the order of the JSON array, so a row's
        // position is its array index.
        country_list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        country_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppPreferences appPrefs = new AppPreferences(getApplicationContext());
                try {
                    // Both values come from the same entry; if "mask" is missing, "country" is
                    // already saved while "country_mask" keeps its earlier value.
                    appPrefs.saveText("country", countries.getJSONObject(position).getString("name"));
                    appPrefs.saveText("country_mask", countries.getJSONObject(position).getString("mask"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Intent intent;
                // Only "confirm" leads to ConfirmOrder; any other value, including "profile",
                // opens MainActivity. The extras and this key must be present, since both calls
                // are made on them directly.
                if (getIntent().getExtras().getString("country_back").equals("confirm")) {
                    intent = new Intent(getApplicationContext(), ConfirmOrder.class);
                } else {
                    intent = new Intent(getApplicationContext(), MainActivity.class);
                }
                startActivity(intent);
                // Finishing removes this screen from the back stack, so Back from the next screen
                // does not return to the list.
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow behaves like the Back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
