/*
 * Shows the result screen for one finished taxi order. onCreate looks the order up in the local
 * order table by the "order_id" extra and shows its cost. The order it loads is kept in fields,
 * and ClickReview reads them, so that handler relies on onCreate having run first. Every exit
 * starts a new activity instead of finishing this one: ClickShare opens a share chooser,
 * ClickReview opens Review with the order's details, and ClickBack, the back key and toolbar Up
 * all go to MainActivity.
 */
package com.syrelio.veset;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syrelio.veset.db.DbOrderTaxi;
import com.syrelio.veset.helper.AaParams;
import com.syrelio.veset.models.OrderTaxi;

import java.util.List;

public class Completed extends AppCompatActivity {

    /**
     * Order store and the query result; orderTaxi is the first matching row and is the source for
     * the review extras.
     */
    DbOrderTaxi dbOrderTaxi;
    List<OrderTaxi> ordersTaxi;
    OrderTaxi orderTaxi;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.completed);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ((TextView)toolbar.getChildAt(0)).setText(getString(R.string.title_order));
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(AaParams.SHADOW_ELEVATION);
        dbOrderTaxi = new DbOrderTaxi(getApplicationContext());
        // Queries the "orderid" column with the id passed by the caller; the intent must carry an
        // "order_id" extra.
        ordersTaxi = dbOrderTaxi.getOrderTaxi("orderid", getIntent().getExtras().getString("order_id"));
        // get(0) assumes at least one row matched; an empty result throws
        // IndexOutOfBoundsException here.
        orderTaxi = ordersTaxi.get(0);
        ((TextView) findViewById(R.id.title_text_completed)).setText(Html.fromHtml("<big><big>" + getString(R.string.title_activity_completed) + "</big></big>"));
        ((Button)findViewById(R.id.btn_completed_share)).setTransformationMethod(null);
        ((Button)findViewById(R.id.btn_completed_review)).setTransformationMethod(null);
        ((Button)findViewById(R.id.btn_completed_back)).setTransformationMethod(null);
        // The cost is shown only when it is non-empty and not the literal "0". For example, "350"
        // is shown in enlarged text followed by the currency, while "" or "0" hides the whole
        // info_source_layout block.
        if ((orderTaxi.getCost().length() > 0) && (!orderTaxi.getCost().equals("0"))) {
            ((TextView) findViewById(R.id.info_cost)).setText(Html.fromHtml("<big><big><big><big>" + orderTaxi.getCost() + "</big></big></big></big><big> " + getString(R.string.text_cost_currency) + "</big>"));
        } else {
            findViewById(R.id.info_source_layout).setVisibility(View.GONE);
        }
        View vw = findViewById(R.id.line_point);
        // The line_point bitmap is repeated along the X axis, so the view is filled with copies of
        // the image across its width instead of one stretched copy.
        BitmapDrawable tileGradient = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.line_point));
        tileGradient.setTileModeX(Shader.TileMode.REPEAT);
        vw.setBackgroundDrawable(tileGradient);
    }
    public void ClickShare(View v) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // The shared text is the app name followed by a fixed message and a store link. The
        // subject line carries only the app name.
        String send_text = getString(R.string.app_name) + " - Я заказываю такси через приложение и получаю скидку до 20%. Это удобно. https://play.google.com/store/apps/details?id=com.syrelio.veset";
        sendIntent.putExtra(Intent.EXTRA_TEXT, send_text);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT,
                getString(R.string.app_name));
        sendIntent.setType("text/plain");

        // createChooser shows the app picker on every share instead of going straight to a default
        // target.
        startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_title)));
    }
    public void ClickReview(View v) {
        // Sends the order id, the route endpoints, the customer name and the phone to Review as
        // extras, all taken from the order loaded in onCreate.
        Intent intent = new Intent(this, Review.class);
        intent.putExtra("order_id", orderTaxi.getOrderId());
        intent.putExtra("from", orderTaxi.getSourceFrom());
        intent.putExtra("to", orderTaxi.getSourceTo());
        intent.putExtra("name", orderTaxi.getFio());
        intent.putExtra("phone", orderTaxi.getPhone());
        startActivity(intent);
    }
    public void ClickBack(View v) {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(intent);
    }
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(intent);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            // Up is the only exit that adds "menu_point" = "1"; ClickBack and the back key start
            // MainActivity without it.
            intent.putExtra("menu_point", "1");
            startActivity(intent);
        }
        // super still runs after the navigation and its result is returned.
        return super.onOptionsItemSelected(item);
    }
}
