/*
 * Shows one stored taxi order, found by the order_id extra: cost, status, pickup and destination,
 * driver and car, time, tariff and extra services. It also offers repeat, reverse, review and
 * delete actions. onCreate loads the first matching row into orderTaxi, which every later handler
 * reads. onResume greys out the review button once the order's review flag is "true". Repeat and
 * reverse hand the order to AppPreferences.reloadOrder before opening Source; reverse then writes
 * the from and to keys with the endpoints swapped. Back, Up and delete all start MainActivity with
 * menu_point "3".
 */
package com.syrelio.veset;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrelio.veset.db.DbOrderTaxi;
import com.syrelio.veset.helper.AppPreferences;
import com.syrelio.veset.models.OrderTaxi;

import java.util.List;

public class OrderInfo extends AppCompatActivity {

    DbOrderTaxi dbOrderTaxi;
    OrderTaxi orderTaxi;
    List<OrderTaxi> ordersTaxi;
    AppPreferences appPrefs;
    LinearLayout dop;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_info);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView mTitle = (TextView) toolbar.getChildAt(0);
        mTitle.setText(getString(R.string.title_order));
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Button b1 = (Button) findViewById(R.id.btn_review);
        // A null transformation method shows the labels as written instead of the theme's all-caps
        // form.
        b1.setTransformationMethod(null);
        b1 = (Button) findViewById(R.id.btn_repeat_order);
        b1.setTransformationMethod(null);
        b1 = (Button) findViewById(R.id.btn_reverse);
        b1.setTransformationMethod(null);
        b1 = (Button) findViewById(R.id.btn_delete_order);
        b1.setTransformationMethod(null);

        appPrefs = new AppPreferences(getApplicationContext());

        dop = (LinearLayout) findViewById(R.id.list_dopservice);

        dbOrderTaxi = new DbOrderTaxi(getApplicationContext());
        // Takes the first matching row, so the order_id extra must be present and get(0) needs at
        // least one row.
        ordersTaxi = dbOrderTaxi.getOrderTaxi("orderid", getIntent().getExtras()
                .getString("order_id"));
        orderTaxi = ordersTaxi.get(0);
        // Cost is shown only when it is non-empty and not "0"; the four nested big tags make the
        // number much larger than the currency label.
        if (orderTaxi.getCost().length() > 0 && !orderTaxi.getCost().equals("0")) {
            TextView info_cost = (TextView) findViewById(R.id.info_cost);
            info_cost.setText(Html.fromHtml("<b><big><big><big><big>"
                    + orderTaxi.getCost()
                    + "</big></big></big></big></b><big> " + getString(R.string.text_cost_currency) + "</big>"));
        } else {
            FrameLayout l = (FrameLayout) findViewById(R.id.info_source_layout);
            l.setVisibility(View.GONE);
        }
        TextView t;
        // Only "completed" gets the done icon and a green label; any other status gets the cancel
        // icon and a red label, and the cost panel is hidden even when a cost exists.
        if (orderTaxi.getStatus().equals("completed")) {
            ImageView imageView = (ImageView) findViewById(R.id.status_image);
            imageView.setBackgroundResource(R.drawable.done);
            TextView s = (TextView) findViewById(R.id.status_text);
            s.setText(Html.fromHtml("<big>" + orderTaxi.getStatusLabel() + "</big>"));
            ((TextView) findViewById(R.id.status_text)).setTextColor(Color.parseColor("#009C4C"));
        } else {
            ImageView imageView = (ImageView) findViewById(R.id.status_image);
            imageView.setBackgroundResource(R.drawable.cancel);
            TextView s = (TextView) findViewById(R.id.status_text);
            s.setText(Html.fromHtml("<big>" + orderTaxi.getStatusLabel() + "</big>"));
            ((TextView) findViewById(R.id.status_text)).setTextColor(Color.parseColor("#E50023"));
            FrameLayout l = (FrameLayout) findViewById(R.id.info_source_layout);
            l.setVisibility(View.GONE);
        }
        t = (TextView) findViewById(R.id.order_source_a);
        // Street and house in black, with the city below in smaller grey text.
        t.setText(Html.fromHtml("<font color='#000000'>" + orderTaxi.getSourceFrom() + " "
                + orderTaxi.getHouseFrom() + "</font><br><small><font color='#818181'>"
                + orderTaxi.getCityFrom() + "</font></small>"));
        // An order without a destination street hides row B; the same check hides the reverse
        // button further down.
        if (orderTaxi.getSourceTo().isEmpty()) {
            RelativeLayout l = (RelativeLayout) findViewById(R.id.order_source_b_layout);
            l.setVisibility(View.GONE);
        } else {
            t = (TextView) findViewById(R.id.order_source_b);
            t.setText(Html.fromHtml("<font color='#000000'>" + orderTaxi.getSourceTo() + " "
                    + orderTaxi.getHouseTo() + "</font><br><small><font color='#818181'>"
                    + orderTaxi.getCityTo() + "</font></small>"));
        }

        // The driver block is shown only when car info exists; the driver name is then set without
        // a check of its own.
        if (orderTaxi.getCarInfo().isEmpty()) {
            LinearLayout l = (LinearLayout) findViewById(R.id.order_source_driver);
            l.setVisibility(View.GONE);
        } else {
            TextView mz = (TextView) findViewById(R.id.driver_name);
            mz.setText(orderTaxi.getDriverName());
            mz = (TextView) findViewById(R.id.car_type);
            mz.setText(orderTaxi.getCarInfo());
        }

        // Reservation time is preferred over creation time; every space becomes " в ", so "date
        // time" shows as "date в time".
        if (orderTaxi.getTimeReserveOrder().length() > 0) {
            TextView info = (TextView) findViewById(R.id.order_source_time);
            info.setText(getString(R.string.text_orderinfo_time) + "\n" + orderTaxi.getTimeReserveOrder().replace(" ", " в "));
        } else {
            TextView info = (TextView) findViewById(R.id.order_source_time);
            info.setText(getString(R.string.text_orderinfo_time) + "\n" + orderTaxi.getTimeCreateOrder().replace(" ", " в "));
        }

        LayoutInflater lInflater = getLayoutInflater();
        View item;
        TextView itemService;
        // A non-empty tariff name becomes the first row of the service list.
        if (!orderTaxi.getTariffName().isEmpty()) {
            item = lInflater.inflate(R.layout.item_service, null, false);
            itemService = (TextView) item.findViewById(R.id.item_service);
            itemService.setText(orderTaxi.getTariffName());
            dop.addView(item);
        }

        if (orderTaxi.getDopService().length() > 0) {
            // Extra services are stored as one comma-separated string, and each piece, untrimmed,
            // gets its own row, e.g. "A,B" gives two rows.
            String[] dopArr = orderTaxi.getDopService().split(",");
            for (String service : dopArr) {
                item = lInflater.inflate(R.layout.item_service, null, false);
                itemService = (TextView) item.findViewById(R.id.item_service);
                itemService.setText(service);
                dop.addView(item);
            }
        }

        if (orderTaxi.getSourceTo().isEmpty()) {
            Button btn = (Button) findViewById(R.id.btn_reverse);
            btn.setVisibility(View.GONE);
        }

        View vw = findViewById(R.id.line_point);
        // The line_point bitmap repeats horizontally to draw a dotted line across the view's
        // width.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.line_point);
        BitmapDrawable drawable = new BitmapDrawable(bitmap);
        drawable.setTileModeX(Shader.TileMode.REPEAT);
        vw.setBackgroundDrawable(drawable);

    }

    /**
     * Reads the flag from the orderTaxi loaded in onCreate; the order is not reloaded from the
     * database here.
     */
    protected void onResume() {
        super.onResume();
        if (orderTaxi.getReviewConfirm().equals("true")) {
            ((Button) findViewById(R.id.btn_review)).setEnabled(false);
            ((Button) findViewById(R.id.btn_review)).setTextColor(getResources().getColor(R.color.text_grey));
            ((Button) findViewById(R.id.btn_review)).setText(getString(R.string.text_btn_reviewconfirm));
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up starts MainActivity with menu_point "3" instead of only finishing this screen.
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("menu_point", "3");
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    public void RepeatOrder(View v) {
        appPrefs.reloadOrder(orderTaxi);
        Intent intent = new Intent(this, Source.class);
        startActivity(intent);
    }

    public void ReverseOrder(View v) {
        // These writes come after reloadOrder, so the swapped values replace whatever it stored
        // under these keys: the destination goes into the from keys and the pickup into the to
        // keys, including housing, porch and public place.
        appPrefs.reloadOrder(orderTaxi);
        appPrefs.saveText("from_city", orderTaxi.getCityTo());
        appPrefs.saveText("from_street", orderTaxi.getSourceTo());
        appPrefs.saveText("from_house", orderTaxi.getHouseTo());
        appPrefs.saveText("from_lat", orderTaxi.getLatTo());
        appPrefs.saveText("from_lon", orderTaxi.getLonTo());
        appPrefs.saveText("to_lat", orderTaxi.getLatFrom());
        appPrefs.saveText("to_lon", orderTaxi.getLonFrom());
        appPrefs.saveText("to_city", orderTaxi.getCityFrom());
        appPrefs.saveText("to_street", orderTaxi.getSourceFrom());
        appPrefs.saveText("to_house", orderTaxi.getHouseFrom());
        appPrefs.saveText("from_housing", orderTaxi.getHousingTo());
        appPrefs.saveText("from_porch", orderTaxi.getPorchTo());
        appPrefs.saveText("to_housing", orderTaxi.getHousingFrom());
        appPrefs.saveText("to_porch", orderTaxi.getPorchFrom());
        appPrefs.saveText("public_place", orderTaxi.getPublicPlaceTo());
        appPrefs.saveText("public_place_to", orderTaxi.getPublicPlace());
        Intent intent = new Intent(this, Source.class);
        startActivity(intent);
    }

    public void DeleteOrder(View v) {
        // After deleting, MainActivity is started with menu_point "3"; this activity is not
        // finished here.
        dbOrderTaxi.Delete(orderTaxi);
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("menu_point", "3");
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("menu_point", "3");
        startActivity(intent);
    }

    public void SendReview(View v) {
        // The review screen receives the order id, both street names, and the order's fio and
        // phone values.
        Intent intent = new Intent(this, Review.class);
        intent.putExtra("order_id", orderTaxi.getOrderId());
        intent.putExtra("from", orderTaxi.getSourceFrom());
        intent.putExtra("to", orderTaxi.getSourceTo());
        intent.putExtra("name", orderTaxi.getFio());
        intent.putExtra("phone", orderTaxi.getPhone());
        startActivity(intent);
    }

}
