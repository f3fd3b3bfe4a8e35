/*
 * Screen where the user rates a finished taxi order, writes a comment and posts both to the
 * server. onCreate loads the order's local row by the "order_id" intent extra. Choosing save
 * starts MyTaskReview, which reads the rating and text on the UI thread and then posts them in the
 * background with trip details taken from the launching intent. On a result of 1 it marks the row
 * as reviewed and opens OrderInfo. The GetText helpers turn the reply body into a string and pass
 * it through CharsEscapingClass before JSON parsing.
 */
package com.syrelio.veset;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syrelio.veset.connection_processing.CharsEscapingClass;
import com.syrelio.veset.db.DbOrderTaxi;
import com.syrelio.veset.models.OrderTaxi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Review extends AppCompatActivity {
    RatingBar ratingBar;
    EditText review;
    DbOrderTaxi dbOrderTaxi;
    /**
     * First local row whose orderid matches the intent's order id; the review task changes this
     * object and writes it back.
     */
    OrderTaxi orderTaxi;
    List<OrderTaxi> ordersTaxi;
    /**
     * Replaced on every save press, since an AsyncTask instance can be executed only once.
     */
    MyTaskReview send;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.review);

        Toolbar tlb = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(tlb);
        // The title goes into the toolbar's first child view, which the layout is expected to make
        // a TextView; the action bar title is blanked so only that view shows text.
        TextView title = (TextView)tlb.getChildAt(0);
        title.setText(getString(R.string.title_review));
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        dbOrderTaxi = new DbOrderTaxi(getApplicationContext());
        // The launching intent must carry "order_id", and get(0) needs at least one matching row,
        // or this line throws.
        ordersTaxi = dbOrderTaxi.getOrderTaxi("orderid", this.getIntent().getExtras().getString("order_id"));
        orderTaxi = ordersTaxi.get(0);

        review = (EditText)findViewById(R.id.review);
        ratingBar = (RatingBar)findViewById(R.id.ratingBar);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            // Each press builds and starts a new task, so two presses send two separate review
            // requests.
            send = new MyTaskReview();
            send.execute();
        }

        if (item.getItemId() == android.R.id.home) {
            // Up starts OrderInfo for the same order id instead of finishing this screen.
            Intent intent = new Intent(Review.this, OrderInfo.class);
            intent.putExtra("order_id", this.getIntent().getExtras().getString("order_id"));
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads every line and appends "\n" after each, so any non-empty result ends with a newline. A
     * read error leaves the result as "", and the stream is closed in every case.
     */
    private static String GetText(InputStream in) {
        String text = "";
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder sb = new StringBuilder();
        try {
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            text = sb.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return text;
    }

    /**
     * Returns the escaped body. If the escaping step throws, the raw body is returned; if reading
     * fails, "" is returned.
     */
    private static String GetText(HttpResponse response) {
        String text = "";
        try {
            text = GetText(response.getEntity().getContent());
            CharsEscapingClass charsEscapingClass = new CharsEscapingClass(text);
            text = charsEscapingClass.getString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return text;
    }

    class MyTaskReview extends AsyncTask<Void, Void, Void> {
        HttpClient httpClient;
        HttpPost httpPost;
        String rating, comment;
        String result;
        boolean sent;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Widget values are read here on the UI thread before the background step. For
            // example, four stars gives "4.0", because getRating returns a float.
            rating = String.valueOf(ratingBar.getRating());
            comment = review.getText().toString();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            httpClient = new DefaultHttpClient();
            httpPost = new HttpPost("https://www.taxi-api.example/api_integration/index_client.php?command=addReview");
            List<NameValuePair> keys = new ArrayList<NameValuePair>();
            keys.add(new BasicNameValuePair("grade", rating));
            try {
                // Text values are URL-encoded here and again by UrlEncodedFormEntity. After form
                // decoding the server still sees them percent-encoded; for example, a space
                // arrives as "+".
                keys.add(new BasicNameValuePair("comment", URLEncoder.encode(comment, "UTF-8")));
                // The "from", "to" and "name" extras must be present, because URLEncoder.encode
                // throws NullPointerException on null.
                keys.add(new BasicNameValuePair("from", URLEncoder.encode(getIntent().getExtras().getString("from"), "UTF-8")));
                keys.add(new BasicNameValuePair("to", URLEncoder.encode(getIntent().getExtras().getString("to"), "UTF-8")));
                keys.add(new BasicNameValuePair("clientName", URLEncoder.encode(getIntent().getExtras().getString("name"), "UTF-8")));
                keys.add(new BasicNameValuePair("clientPhone", getIntent().getExtras().getString("phone")));
                keys.add(new BasicNameValuePair("orderId", getIntent().getExtras().getString("order_id")));
                keys.add(new BasicNameValuePair("isMobile", "1"));
                httpPost.setEntity(new UrlEncodedFormEntity(keys));
                BasicHttpResponse httpResponse = (BasicHttpResponse) httpClient.execute(httpPost);
                result = GetText(httpResponse);
                // Only a review the server took is marked sent; otherwise the user can send it again.
                sent = new JSONObject(result).getInt("result") == 1;
                // The local row gets reviewConfirm set to the string "true" and is saved, then
                // OrderInfo opens for the same order.
                if (sent) {
                    orderTaxi.setReviewConfirm("true");
                    dbOrderTaxi.Update(orderTaxi);
                    Intent intent = new Intent(getApplicationContext(), OrderInfo.class);
                    intent.putExtra("order_id", getIntent().getExtras().getString("order_id"));
                    startActivity(intent);
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread after doInBackground; sent chooses between the confirmation
            // and the failure string.
            Toast toast = Toast.makeText(getApplicationContext(), getString(sent ? R.string.text_btn_reviewconfirm : R.string.text_review_fail), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        }
    }
}
