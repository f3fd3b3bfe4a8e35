/*
 * Activity for a form of seven address fields that either creates a new saved address or edits an
 * existing one, depending on intent extras. onCreate reads the "edit" and "source_type" extras.
 * "update" prefills the fields and keeps the old hash, while "public_place" makes city and street
 * read-only and hides the other fields. The confirm menu action checks city and street, builds an
 * Address keyed by an MD5 hash of all trimmed fields, and writes it through DbAddress, except for
 * public places, which are never written. A successful confirm, the up arrow, delete and back each
 * start SourceList with the same three extras and finish this activity.
 */
package com.syrelio.veset;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.syrelio.veset.db.DbAddress;
import com.syrelio.veset.helper.AaParams;
import com.syrelio.veset.helper.HashMD5;
import com.syrelio.veset.models.Address;

import java.util.List;

public class EditSource extends AppCompatActivity {
    EditText source_city,source_street,source_house,source_housing,source_building,source_porch,source_apart;
    /**
     * Hash of the record as it was before editing. It is set only in update mode and is used to
     * find the stored row so its favorite flag carries over. In create mode it stays null.
     */
    String updateHash;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_source);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView titleTextView = (TextView) toolbar.getChildAt(0);
        titleTextView.setText(getString(R.string.title_edit_update));

        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(AaParams.SHADOW_ELEVATION);

        source_city = (EditText) findViewById(R.id.source_city);
        source_street = (EditText) findViewById(R.id.source_street);
        source_house = (EditText) findViewById(R.id.source_house);
        source_housing = (EditText) findViewById(R.id.source_housing);
        source_building = (EditText) findViewById(R.id.source_building);
        source_porch = (EditText) findViewById(R.id.source_porch);
        source_apart = (EditText) findViewById(R.id.source_apart);

        // The launching intent must supply extras with "edit" and "source_type", because calling
        // equals on a missing string throws NullPointerException.
        if (getIntent().getExtras().getString("edit").equals("update")) {
            source_city.setText(getIntent().getExtras().getString("source_city"));
            source_street.setText(getIntent().getExtras().getString("source_street"));
            source_house.setText(getIntent().getExtras().getString("source_house"));
            source_housing.setText(getIntent().getExtras().getString("source_housing"));
            source_building.setText(getIntent().getExtras().getString("source_building"));
            source_porch.setText(getIntent().getExtras().getString("source_porch"));
            source_apart.setText(getIntent().getExtras().getString("source_apart"));
            updateHash = getIntent().getExtras().getString("source_hash");
        }
        // Public places show city and street read-only, with the text color set explicitly so the
        // disabled fields read in black. The keyboard is hidden and the five finer-grained fields
        // are removed from the layout.
        if (getIntent().getExtras().getString("source_type").equals("public_place")) {
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(source_city.getWindowToken(),0);
            imm.hideSoftInputFromWindow(source_street.getWindowToken(),0);

            source_city.setFocusable(false);
            source_city.setEnabled(false);
            source_city.setTextColor(getResources().getColor(R.color.text_black));
            source_street.setFocusable(false);
            source_street.setEnabled(false);
            source_street.setTextColor(getResources().getColor(R.color.text_black));
            source_house.setVisibility(View.GONE);
            source_housing.setVisibility(View.GONE);
            source_building.setVisibility(View.GONE);
            source_porch.setVisibility(View.GONE);
            source_apart.setVisibility(View.GONE);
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
            // Unless both city and street contain non-whitespace text, confirm does nothing at
            // all, including no navigation.
            if (source_city.getText().toString().trim().length() > 0) {
                if (source_street.getText().toString().trim().length() > 0) {
                    // For a public place nothing is written to the database, but the activity
                    // still returns to SourceList.
                    if (!getIntent().getExtras().getString("source_type").equals("public_place")) {
                        DbAddress dbAddress = new DbAddress(this);
                        Address addressItem=new Address();
                        // The seven trimmed values are joined with no separator before hashing.
                        // For example, house "1" with housing "23" and house "12" with housing "3"
                        // both feed "...123..." and get the same hash.
                        String hash = HashMD5.getHash(source_city.getText().toString().trim()+source_street.getText().toString().trim()+source_house.getText().toString().trim()+source_housing.getText().toString().trim()+source_building.getText().toString().trim()+source_porch.getText().toString().trim()+source_apart.getText().toString().trim());
                        addressItem.setCity(source_city.getText().toString().trim());
                        addressItem.setStreet(source_street.getText().toString().trim());
                        addressItem.setHouse(source_house.getText().toString().trim());
                        addressItem.setHousing(source_housing.getText().toString().trim());
                        addressItem.setBuilding(source_building.getText().toString().trim());
                        addressItem.setPorch(source_porch.getText().toString().trim());
                        addressItem.setApart(source_apart.getText().toString().trim());
                        addressItem.setHash(hash);
                        // Update mode parses "source_id" with Integer.valueOf, so a non-numeric or
                        // missing id throws here.
                        if (getIntent().getExtras().getString("edit").equals("update")) {
                            addressItem.setId(Integer.valueOf(getIntent().getExtras().getString("source_id")));
                            // The lookup uses the pre-edit hash because the edited fields may
                            // produce a new one. Only the first match is used, to copy its
                            // favorite flag. An empty result throws IndexOutOfBoundsException,
                            // since this branch has no try block.
                            List<Address> addresses = dbAddress.getAddress("hash", updateHash);
                            Address storedAddress = addresses.get(0);
                            addressItem.setFavorite(storedAddress.getFavorite());
                            dbAddress.Update(addressItem);
                        }else {
                            // A new address is inserted only when no stored address has the same
                            // hash, so saving an identical address again is silently skipped. New
                            // records start with favorite "false". Exceptions from lookup or
                            // insert are printed, and navigation still goes ahead.
                            try {
                                List<Address> addresses = dbAddress.getAddress("hash", hash);
                                int count = addresses.size();
                                if(count == 0){
                                    addressItem.setFavorite("false");
                                    dbAddress.Add(addressItem);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // These are the same return extras used by every other exit from this screen.
                    Intent intent = new Intent(getApplicationContext(), SourceList.class);
                    intent.putExtra("return_source", "");
                    intent.putExtra("return_activity", "main");
                    intent.putExtra("return", "main");
                    startActivity(intent);
                    finish();
                }
            }
        }
        // The up arrow leaves without saving, discarding any edits in the fields.
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(getApplicationContext(), SourceList.class);
            intent.putExtra("return_source", "");
            intent.putExtra("return_activity", "main");
            intent.putExtra("return", "main");
            startActivity(intent);
            finish();
        }
        // The superclass is still called even when one of the items above was handled.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Takes a View so it can act as a click handler. It deletes by id alone, and only in update
     * mode. In create mode it just returns to SourceList.
     */
    public void DeleteSource(View view) {
        if (getIntent().getExtras().getString("edit").equals("update")) {
            DbAddress dbAddress = new DbAddress(this);
            Address addressItem=new Address();
            addressItem.setId(Integer.valueOf(getIntent().getExtras().getString("source_id")));
            dbAddress.Delete(addressItem);
        }
        Intent intent = new Intent(getApplicationContext(), SourceList.class);
        intent.putExtra("return_source", "");
        intent.putExtra("return_activity", "main");
        intent.putExtra("return", "main");
        startActivity(intent);
        finish();
    }
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(getApplicationContext(), SourceList.class);
        intent.putExtra("return_source", "");
        intent.putExtra("return_activity", "main");
        intent.putExtra("return", "main");
        startActivity(intent);
        finish();
    }
}
