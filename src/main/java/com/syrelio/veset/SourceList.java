/*
 * Lists the saved addresses and routes a tap on one according to the extra "return_source".
 * DbAddress.GetAll is read once, when the screen is made. Every row's btn_source button calls
 * onClick, which builds the next intent only from the tags on the button that was tapped. For
 * "from" or "to", the address goes to DetailSource with its type and coordinates. For any other
 * value, it goes to EditSource in "update" mode with its id and hash. The add action opens
 * EditSource in "add" mode, and back always leads to a new MainActivity.
 */
package com.syrelio.veset;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.syrelio.veset.adapters.SourceAdapter;
import com.syrelio.veset.db.DbAddress;
import com.syrelio.veset.helper.AaParams;

/**
 * Saved addresses, opened with "return_source" ("from", "to" or "" to edit) and "return". A tap
 * on an address picks it for the order (DetailSource) or opens it for editing (EditSource).
 */
public class SourceList extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.source_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ((TextView) toolbar.getChildAt(0)).setText(getString(R.string.title_source_list));
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(AaParams.SHADOW_ELEVATION);

        // SourceAdapter sets no listener on the row button, so it is added to every row here
        ((ListView) findViewById(R.id.source_list)).setAdapter(new SourceAdapter(this, new DbAddress(this).GetAll()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // All rows share one listener, so the button's tags are the only way onClick tells
                // the rows apart; setting it again on a recycled row just replaces the same
                // listener.
                view.findViewById(R.id.btn_source).setOnClickListener(SourceList.this);
                return view;
            }
        });
    }

    @Override
    public void onClick(View v) {
        // "return_source" must be set, since equals is called on it.
        String returnSource = getIntent().getExtras().getString("return_source");
        // "from" or "to" picks the address for that point of the order, "" opens it for editing
        boolean edit = !(returnSource.equals("from") || returnSource.equals("to"));
        // Example: "to" makes edit false and opens DetailSource; "" or any other value opens
        // EditSource.
        Intent intent = new Intent(this, edit ? EditSource.class : DetailSource.class);
        intent.putExtra("source_city", (String) v.getTag(R.id.tag_source_city));
        intent.putExtra("source_street", (String) v.getTag(R.id.tag_source_street));
        intent.putExtra("source_house", (String) v.getTag(R.id.tag_source_house));
        intent.putExtra("source_housing", (String) v.getTag(R.id.tag_source_housing));
        intent.putExtra("source_building", (String) v.getTag(R.id.tag_source_building));
        intent.putExtra("source_porch", (String) v.getTag(R.id.tag_source_porch));
        intent.putExtra("source_apart", (String) v.getTag(R.id.tag_source_apart));
        if (edit) {
            intent.putExtra("edit", "update");
            // String.valueOf accepts a tag of any type, such as a number; an unset tag becomes the
            // text "null".
            intent.putExtra("source_id", String.valueOf(v.getTag(R.id.tag_source_id)));
            intent.putExtra("source_hash", (String) v.getTag(R.id.tag_source_hash));
            intent.putExtra("source_type", (String) v.getTag(R.id.tag_source_type));
        } else {
            // The key names differ by target: EditSource gets "source_type" above, and
            // DetailSource gets "type_source" here.
            intent.putExtra("type_source", (String) v.getTag(R.id.tag_source_type));
            intent.putExtra("lat_source", (String) v.getTag(R.id.tag_source_lat));
            intent.putExtra("lon_source", (String) v.getTag(R.id.tag_source_lon));
            intent.putExtra("act", returnSource);
            // The caller's "return" extra is passed on as "back".
            intent.putExtra("back", getIntent().getExtras().getString("return"));
        }
        startActivity(intent);
        // EditSource comes back through a new SourceList
        if (edit) {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.source_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add) {
            Intent intent = new Intent(this, EditSource.class);
            // A new address starts with an empty type. The list is finished so that it is built
            // again, with the new row, the next time it is opened.
            intent.putExtra("edit", "add");
            intent.putExtra("source_type", "");
            startActivity(intent);
            finish();
        }
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back always opens a new MainActivity rather than returning to whatever opened the list.
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
        finish();
    }
}
