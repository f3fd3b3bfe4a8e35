/*
 * Cost task that works out the price on the device from a stored tariff and a Google route.
 * getValues loads from DbTariff the tariff whose id is saved under tariff_id in AppPreferences,
 * parses its JSON, and then fetches trip minutes and km through OrderCost.getGoogleSource.
 * showResults combines these into one line showing distance, time and price.
 */
package com.syrelio.veset.call_cost;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.syrelio.veset.R;
import com.syrelio.veset.db.DbTariff;
import com.syrelio.veset.helper.AppPreferences;
import com.syrelio.veset.models.Tariff;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TariffCallCost extends CallCost {

    AppPreferences appPref;
    DbTariff dbTariff;
    List<Tariff> tariffs_cost;

    public TariffCallCost(AppCompatActivity activity, Context context){
        super(activity, context);
        appPref = new AppPreferences(context);
        dbTariff = new DbTariff(context);
    }

    @Override
    protected void getValues() {
        try {
            tariffs_cost = dbTariff.getTariff("tariffid", appPref.getText("tariff_id"));
            // Only the JSON of the first matching tariff is used.
            jsonCostResult = new JSONObject(tariffs_cost.get(0).getJson());
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        // The route is fetched even when the tariff JSON could not be parsed, so distance and time
        // can still be shown without a price.
        googleValues = cost.getGoogleSource(orderTaxi);
    }

    @Override
    protected void showResults() {
        activity.findViewById(R.id.text_analyze_cost).setVisibility(View.GONE);
        StringBuilder results = new StringBuilder();

        int summaryTime = 0;
        int summaryDistance = 0;

        // googleValues is empty when the route lookup failed; the catch then leaves both values at
        // 0, so neither is shown.
        try {
            summaryTime = googleValues.get(0);
            summaryDistance = googleValues.get(1);
        } catch (IndexOutOfBoundsException | NullPointerException e) {
            e.printStackTrace();
        }

        if (summaryDistance != 0){
            results.append(" ").append(String.valueOf(summaryDistance)).append(" ").append(context.getResources().getString(R.string.text_km_analyze)).append(" ");
        }

        if (summaryTime != 0){
            results.append(" ").append(String.valueOf(summaryTime)).append(" ").append(context.getResources().getString(R.string.text_min_analyze)).append(" ");
        }

        // summaryDistance is the rounded km from getGoogleSource, so the price is calculated from
        // whole kilometres.
        double summaryCost = 0;
        try {
            double costPos = jsonCostResult.getDouble("costPos");
            double includedKm = jsonCostResult.getDouble("includedKm");
            double costKm = jsonCostResult.getDouble("costKm");
            double costMin = jsonCostResult.getDouble("costMin");
            // Price is the base cost plus the km beyond those included, times the per-km rate. For
            // example 100 + (12 − 5) × 20 = 240. A trip shorter than includedKm costs costPos.
            summaryCost = costPos + Math.max(0, summaryDistance - includedKm) * costKm;
            // costMin works as a floor: a lower computed price is replaced by costMin, and any
            // other price is cut down to a whole number. For example, 240.6 with costMin 150 shows
            // "240.0", and 90 with costMin 150 shows "150.0".
            if (costMin > summaryCost){
                summaryCost = costMin;
            }else {
                summaryCost = (int) Math.floor(summaryCost);
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }

        // A tariff that failed to load leaves summaryCost at 0, so the price is left out.
        if (summaryCost != 0){
            results.append(" ").append(String.valueOf(summaryCost)).append(" ").append(context.getResources().getString(R.string.text_cost_currency)).append(" ");
        }

        // As in the other variants, the info views are made visible only when at least one of
        // distance, time or price was non-zero.
        if (!results.toString().isEmpty()){
            ((TextView) activity.findViewById(R.id.text_analyze_cost_info)).setText(results.toString());
            activity.findViewById(R.id.text_analyze_cost2).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.text_analyze_cost_info).setVisibility(View.VISIBLE);
        }
    }
}
