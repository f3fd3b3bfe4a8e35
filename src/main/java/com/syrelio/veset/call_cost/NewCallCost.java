/*
 * Cost task that shows distance, time and price from the "result" object of the cost service's
 * reply. getValues fetches that object through OrderCost.getCost in the background. showResults
 * hides text_analyze_cost and builds one line from summaryDistance in km, summaryTime in minutes
 * and summaryCost, skipping any value that is zero or missing.
 */
package com.syrelio.veset.call_cost;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.syrelio.veset.R;

import java.io.IOException;

import org.json.JSONException;

public class NewCallCost extends CallCost {

    public NewCallCost(AppCompatActivity activity, Context context){
        super(activity, context);
    }

    @Override
    protected void getValues() {
        try {
            // On a network or parse failure, jsonCostResult is left unassigned, which is null on a
            // fresh task, so showResults then finds no values.
            jsonCostResult = cost.getCost(orderTaxi).getJSONObject("result");
            googleValues = null;
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void showResults() {
        activity.findViewById(R.id.text_analyze_cost).setVisibility(View.GONE);
        StringBuilder results = new StringBuilder();
        double summaryTime = 0;
        double summaryDistance = 0;
        try {
            summaryTime = jsonCostResult.getDouble("summaryTime");
            summaryDistance = jsonCostResult.getDouble("summaryDistance");
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }

        if (summaryDistance != 0){
            results.append(" ").append(String.valueOf(summaryDistance)).append(" ").append(context.getResources().getString(R.string.text_km_analyze)).append(" ");
        }

        if (summaryTime != 0){
            results.append(" ").append(String.valueOf(summaryTime)).append(" ").append(context.getResources().getString(R.string.text_min_analyze)).append(" ");
        }

        int summaryCost = 0;
        try {
            // getInt truncates a fractional cost, so 240.7 is shown as 240.
            summaryCost = jsonCostResult.getInt("summaryCost");
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }

        if (summaryCost != 0){
            results.append(" ").append(String.valueOf(summaryCost)).append(" ").append(context.getResources().getString(R.string.text_cost_currency)).append(" ");
        }

        // The text is non-empty only when at least one value was non-zero. For example, distance
        // 12.5, time 0 and cost 300 give " 12.5 <km label>  300 <currency> ". When all three are
        // zero, the info views keep their current visibility.
        if (!results.toString().isEmpty()){
            ((TextView) activity.findViewById(R.id.text_analyze_cost_info)).setText(results.toString());
            activity.findViewById(R.id.text_analyze_cost2).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.text_analyze_cost_info).setVisibility(View.VISIBLE);
        }
    }
}
