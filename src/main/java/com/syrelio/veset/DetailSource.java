/*
 * Edits the house-level details of an address whose city and street come in as intent extras. The
 * "act" extra, "from" or "to", picks which AppPreferences keys and which Order setters receive the
 * values, and only the "from" side shows and saves a comment. A "type_source" of "public_place"
 * hides the five house fields and sets that side's public-place flag to "true". On confirm, the
 * address is added to the local address store unless a row with the same hash already exists, the
 * values are written to the order state, and Source is started. The extras "act", "back",
 * "source_city", "source_street" and "source_house" are read outside any catch, so they must be
 * present.
 */
package com.syrelio.veset;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.syrelio.veset.db.DbAddress;
import com.syrelio.veset.helper.AaParams;
import com.syrelio.veset.helper.AppPreferences;
import com.syrelio.veset.helper.HashMD5;
import com.syrelio.veset.models.Address;
import com.syrelio.veset.models.Order;

import java.util.List;

public class DetailSource extends AppCompatActivity {

    EditText source_house, source_building, source_apart, source_housing, source_comment, source_porch;
    AppPreferences appPreferences;
    Order _order;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_source);
        _order = new Order(getApplicationContext());
        appPreferences = new AppPreferences(getApplicationContext());
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ((TextView)toolbar.getChildAt(0)).setText(getString(R.string.title_source_detail));
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(AaParams.SHADOW_ELEVATION);
        source_housing = (EditText)findViewById(R.id.source_housing);
        source_building = (EditText)findViewById(R.id.source_building);
        source_porch = (EditText)findViewById(R.id.source_porch);
        source_apart = (EditText)findViewById(R.id.source_apart);
        source_comment = (EditText)findViewById(R.id.source_comment);
        ((TextView) findViewById(R.id.detail_title1)).setText(getIntent().getExtras().getString("source_city") + ", " + getIntent().getExtras().getString("source_street"));
        source_house = (EditText)findViewById(R.id.source_house);
        try {
            source_house.setText(getIntent().getExtras().getString("source_house"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The other four house fields are restored only when a house value was passed. For
        // example, "12" restores housing, building, porch and apartment, while "" leaves them
        // empty.
        if (getIntent().getExtras().getString("source_house").length()>0) {
            source_house.setText(getIntent().getExtras().getString("source_house"));
            source_housing.setText(getIntent().getExtras().getString("source_housing"));
            source_building.setText(getIntent().getExtras().getString("source_building"));
            source_porch.setText(getIntent().getExtras().getString("source_porch"));
            source_apart.setText(getIntent().getExtras().getString("source_apart"));
        }
        // The comment field and its label are shown only for the pickup side ("from").
        if (!(getIntent().getExtras().getString("act").equals("from"))) {
            source_comment.setVisibility(View.GONE);
            findViewById(R.id.source_comment_info).setVisibility(View.GONE);
        }
        // The saved comment is filled in even on the "to" side, where its field is hidden.
        if (!appPreferences.getText("comment").isEmpty()) {
            source_comment.setText(appPreferences.getText("comment"));
        }
        // The side's public-place flag is reset to "false" first, so a plain address clears a flag
        // left by an earlier public place. The block below sets it back to "true" only when
        // type_source is "public_place". If type_source is missing, the exception is caught and
        // the flag stays "false".
        if (getIntent().getExtras().getString("act").equals("from")) {
            appPreferences.saveText("public_place", "false");
        }
        if (getIntent().getExtras().getString("act").equals("to")) {
            appPreferences.saveText("public_place_to", "false");
        }
        try {
            if (getIntent().getExtras().getString("type_source").equals("public_place")) {
                source_house.setVisibility(View.GONE);
                source_housing.setVisibility(View.GONE);
                source_building.setVisibility(View.GONE);
                source_porch.setVisibility(View.GONE);
                source_apart.setVisibility(View.GONE);
                if (getIntent().getExtras().getString("act").equals("from")) {
                    appPreferences.saveText("public_place", "true");
                }
                if (getIntent().getExtras().getString("act").equals("to")) {
                    appPreferences.saveText("public_place_to", "true");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.order_menu, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_confirm) {
            DbAddress dbAddress = new DbAddress(this);
            Address address = new Address();
            try {
                // The hash key joins city, street and the five trimmed fields with no separators.
                // Entering the same values again gives the same hash, so no second row is added.
                String hash = HashMD5.getHash(getIntent().getExtras().getString("source_city") +
                        getIntent().getExtras().getString("source_street") +
                        source_house.getText().toString().trim() +
                        source_housing.getText().toString().trim() +
                        source_building.getText().toString().trim() +
                        source_porch.getText().toString().trim() +
                        source_apart.getText().toString().trim()
                );
                List<Address> addresses = dbAddress.getAddress("hash", hash);
                if (addresses.size() == 0) {
                    address.setCity(getIntent().getExtras().getString("source_city"));
                    address.setStreet(getIntent().getExtras().getString("source_street"));
                    address.setHouse(source_house.getText().toString().trim());
                    address.setHousing(source_housing.getText().toString().trim());
                    address.setBuilding(source_building.getText().toString().trim());
                    address.setPorch(source_porch.getText().toString().trim());
                    address.setApart(source_apart.getText().toString().trim());
                    address.setHash(hash);
                    // New addresses start as not favorite.
                    address.setFavorite("false");
                    try {
                        // The place type and coordinates are copied only when type_source is
                        // non-empty. If that extra is missing, the exception is caught here and
                        // the address is still added without them.
                        if (getIntent().getExtras().getString("type_source").length() > 0) {
                            address.setPlacecity(getIntent().getExtras().getString("type_source"));
                            address.setLat(getIntent().getExtras().getString("lat_source"));
                            address.setLon(getIntent().getExtras().getString("lon_source"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    dbAddress.Add(address);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // City and street go onto the Order, while the house-level fields go into preferences
            // under the "from_" or "to_" prefix. The comment is saved only for "from".
            if (getIntent().getExtras().getString("act").equals("from")) {
                _order.setFromCity(getIntent().getExtras().getString("source_city"));
                _order.setFromStreet(getIntent().getExtras().getString("source_street"));
                appPreferences.saveText("from_house", source_house.getText().toString().trim());
                appPreferences.saveText("from_housing", source_housing.getText().toString().trim());
                appPreferences.saveText("from_building", source_building.getText().toString().trim());
                appPreferences.saveText("from_porch", source_porch.getText().toString().trim());
                appPreferences.saveText("from_apart", source_apart.getText().toString().trim());
                appPreferences.saveText("comment", source_comment.getText().toString().trim());
            } else if (getIntent().getExtras().getString("act").equals("to")) {
                _order.setToCity(getIntent().getExtras().getString("source_city"));
                _order.setToStreet(getIntent().getExtras().getString("source_street"));
                appPreferences.saveText("to_house", source_house.getText().toString().trim());
                appPreferences.saveText("to_housing", source_housing.getText().toString().trim());
                appPreferences.saveText("to_building", source_building.getText().toString().trim());
                appPreferences.saveText("to_porch", source_porch.getText().toString().trim());
                appPreferences.saveText("to_apart", source_apart.getText().toString().trim());
            }
            // That side's coordinates are cleared first and then overwritten below only when
            // type_source is non-empty. This way an address with no type does not keep coordinates
            // from an earlier pick.
            if (getIntent().getExtras().getString("act").equals("from")) {
                appPreferences.saveText("from_lat", "");
                appPreferences.saveText("from_lon", "");
            } else if (getIntent().getExtras().getString("act").equals("to")) {
                appPreferences.saveText("to_lat", "");
                appPreferences.saveText("to_lon", "");
            }
            try {
                if (getIntent().getExtras().getString("type_source").length() > 0) {
                    if (getIntent().getExtras().getString("act").equals("from")) {
                        appPreferences.saveText("from_lat", getIntent().getExtras().getString("lat_source"));
                        appPreferences.saveText("from_lon", getIntent().getExtras().getString("lon_source"));
                    } else if (getIntent().getExtras().getString("act").equals("to")) {
                        appPreferences.saveText("to_lat", getIntent().getExtras().getString("lat_source"));
                        appPreferences.saveText("to_lon", getIntent().getExtras().getString("lon_source"));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // After confirming, Source is started as a new activity rather than returning through
            // the back stack.
            Intent intent = new Intent(this, Source.class);
            startActivity(intent);
        }
        if (item.getItemId() == android.R.id.home) {
            // Up goes through onBackPressed, so it follows the same "back" rule as the back key.
            this.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed() {
        // A "back" value of "main" starts MainActivity; any other value falls back to the normal
        // back behavior. The extra must be present.
        if (getIntent().getExtras().getString("back").equals("main")) {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);
        } else {
            super.onBackPressed();
        }
    }

}
