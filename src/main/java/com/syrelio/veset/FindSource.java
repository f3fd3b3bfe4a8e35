/*
 * Searches addresses as the user types and hands the picked result on. Each change to the search
 * field calls FindStreet with the trimmed text. FindStreet either clears the list or starts a
 * TaskGetJson request. When the reply arrives, it is parsed into Address objects and shown through
 * StreetAdapter, but only if the field still holds the text that was sent. A row tap reads the
 * row's values from view tags and starts DetailSource with them, passing the incoming "act" on
 * both as "act" and as "back". The extra "act" must be present, since onCreate and the row handler
 * call methods on it.
 */
package com.syrelio.veset;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syrelio.veset.adapters.StreetAdapter;
import com.syrelio.veset.asynctask.TaskGetJson;
import com.syrelio.veset.helper.AaParams;
import com.syrelio.veset.models.Address;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Address search for the point named by the extra "act" ("from" or "to"): streets and public
 * places of the chosen city whose name holds the typed text. A row goes on to DetailSource.
 */
public class FindSource extends AppCompatActivity {

    /**
     * Its trimmed text is both the query that is sent and the test of whether a reply is still
     * current.
     */
    EditText find_text;
    ListView find_list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_source);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ((TextView) toolbar.getChildAt(0)).setText(getString(R.string.title_find_source));
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(AaParams.SHADOW_ELEVATION);

        find_text = (EditText) findViewById(R.id.find_text);
        find_list = (ListView) findViewById(R.id.find_list);

        // only a destination can also be chosen on the map
        if (getIntent().getExtras().getString("act").equals("to")) {
            // MapActivity is started with no extras, so nothing about the point travels with it.
            findViewById(R.id.find_map).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getApplicationContext(), MapActivity.class));
                }
            });
        } else {
            // GONE also frees the button's space, so a pickup search has no map path at all.
            findViewById(R.id.find_map).setVisibility(View.GONE);
        }

        // No delay is applied: typing "Len" fires three searches, for "L", "Le" and "Len".
        find_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimming makes "  Len " and "Len" the same query, and text made only of spaces
                // counts as empty and clears the list.
                FindStreet(s.toString().trim());
            }
        });

        find_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tags are read from the row's street_item child, not from the row view passed
                // in; an unset tag reads as null and goes on as a null extra.
                View item = view.findViewById(R.id.street_item);
                Intent intent = new Intent(getApplicationContext(), DetailSource.class);
                intent.putExtra("source_city", (String) item.getTag(R.id.tag_source_city));
                intent.putExtra("source_street", (String) item.getTag(R.id.tag_source_street));
                intent.putExtra("source_house", (String) item.getTag(R.id.tag_source_house));
                intent.putExtra("type_source", (String) item.getTag(R.id.tag_source_type));
                intent.putExtra("lat_source", (String) item.getTag(R.id.tag_source_lat));
                intent.putExtra("lon_source", (String) item.getTag(R.id.tag_source_lon));
                // A found street carries no housing, building, porch or apartment, so these are
                // sent as "" rather than left unset.
                intent.putExtra("source_housing", "");
                intent.putExtra("source_building", "");
                intent.putExtra("source_porch", "");
                intent.putExtra("source_apart", "");
                intent.putExtra("act", getIntent().getExtras().getString("act"));
                // Sent as the text "false", not as a boolean, so the receiver has to read it with
                // getString.
                intent.putExtra("act_from", "false");
                // DetailSource's back reads it; anything but "main" comes back here
                intent.putExtra("back", getIntent().getExtras().getString("act"));
                // This screen is not finished, so it stays beneath DetailSource.
                startActivity(intent);
            }
        });
    }

    // Asks findStreet for the text in the chosen city (TaskGetJson sends city_id as CITY_USER)
    void FindStreet(final String street) {
        // Empty text gets a fresh empty adapter, which wipes the results of an earlier search, and
        // no request is sent.
        if (street.length() == 0) {
            find_list.setAdapter(new StreetAdapter(this, new ArrayList<Address>()));
            return;
        }
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        try {
            // The text is percent-encoded as UTF-8 before it goes into the pair, so "Le n" becomes
            // "Le+n". UTF-8 is a charset every Java runtime must support, so the catch should not
            // run; if it did, the request would go without a street.
            params.add(new BasicNameValuePair("street", URLEncoder.encode(street, "UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Each call starts its own task and none is cancelled, so replies can come back in any
        // order; the check below sorts that out.
        new TaskGetJson(getApplicationContext(), params) {
            @Override
            protected void onPostExecute(Void v) {
                super.onPostExecute(v);
                // a reply to older text is dropped
                if (!street.equals(find_text.getText().toString().trim())) {
                    // Example: "Le" and then "Len" are typed. If the "Le" reply lands after "Len"
                    // is in the field, "Le" differs from "Len", so that reply is dropped and the
                    // list is left to the "Len" reply.
                    return;
                }
                ArrayList<Address> streets = new ArrayList<Address>();
                try {
                    // Bad JSON, a missing "result" or a missing key in an item ends the loop in
                    // the catch. Items already parsed are kept, so if the third item lacks "lat",
                    // the first two are still shown.
                    JSONArray result = new JSONObject(GetJson()).getJSONArray("result");
                    for (int i = 0; i < result.length(); i++) {
                        Address address = new Address();
                        address.setStreet(result.getJSONObject(i).getString("street"));
                        address.setHouse(result.getJSONObject(i).getString("house"));
                        address.setCity(result.getJSONObject(i).getString("city"));
                        // The item's "type" is stored as the address's placecity.
                        address.setPlacecity(result.getJSONObject(i).getString("type"));
                        address.setLat(result.getJSONObject(i).getString("lat"));
                        address.setLon(result.getJSONObject(i).getString("lon"));
                        streets.add(address);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The list is replaced even when the reply gave nothing, so a failed request
                // leaves it empty.
                find_list.setAdapter(new StreetAdapter(FindSource.this, streets));
            }
        }.execute("http://www.taxi-service.example/api_integration/index_client.php?command=findStreet");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts as the back key; super still runs and supplies the return
        // value.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
