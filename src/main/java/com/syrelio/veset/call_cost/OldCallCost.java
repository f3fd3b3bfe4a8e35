/*
 * Cost task that shows a single price, taken from the integer "result" field of the cost service's
 * reply, next to a higher figure struck through in red. getValues fetches the reply in the
 * background. showResults renders both figures as HTML in two text views. When no price is
 * available, it shows text_analyze_cost1 instead.
 */
package com.syrelio.veset.call_cost;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.syrelio.veset.R;

import java.io.IOException;

import org.json.JSONException;

public class OldCallCost extends CallCost {
    // Поправочный коэффициент
    private static final double correctionFactor = 1.15;

    public OldCallCost(AppCompatActivity activity, Context context){
        super(activity, context);
    }

    @Override
    protected void getValues() {
        try {
            // The whole reply is kept here, because the price sits directly under "result" rather
            // than inside a nested object.
            jsonCostResult = cost.getCost(orderTaxi);
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
        googleValues = null;
    }

    @Override
    protected void showResults() {
        activity.findViewById(R.id.text_analyze_cost).setVisibility(View.GONE);
        StringBuilder results = new StringBuilder();
        StringBuilder resultsRed = new StringBuilder();

        int summaryCost = 0;

        try {
            // A missing or non-numeric "result", or a null reply after a failed fetch, leaves
            // summaryCost at 0.
            summaryCost = jsonCostResult.getInt("result");
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }


        if (summaryCost != 0){
            // For example, a price of 200 gives round(200 × 1.15) = 230 in the struck-through
            // view.
            long strikedCost =  Math.round(summaryCost * correctionFactor);
            // The real price is wrapped in big, bold green markup, which Html.fromHtml turns into
            // styled spans.
            results.append(" ").append("<big><b><font color=\'#07924F\'>").append(String.valueOf(summaryCost)).append("</font></b></big>").append(" ").
                    append("<b>").append(context.getResources().getString(R.string.text_cost_currency)).append("</b>").append(" ");

            resultsRed.append(" ").append("<small><b><font color=\'#ED1C24\'><strike>").
                    append(String.valueOf(strikedCost)).append("</strike></font></b></small>").append(" ");
        }

        if (!results.toString().isEmpty()){
            ((TextView) activity.findViewById(R.id.text_analyze_cost_info)).setText(Html.fromHtml(results.toString()));
            TextView textViewRed = (TextView) activity.findViewById(R.id.text_analyze_cost_info_red);
            textViewRed.setText(Html.fromHtml(resultsRed.toString()));
            // STRIKE_THRU_TEXT_FLAG strikes through the whole red view, on top of the <strike> tag
            // in its markup.
            textViewRed.setPaintFlags(textViewRed.getPaintFlags()| Paint.STRIKE_THRU_TEXT_FLAG);
            activity.findViewById(R.id.text_analyze_cost2).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.text_analyze_cost_info).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.text_analyze_cost_info_red).setVisibility(View.VISIBLE);
        }else {
            // This branch is reached only when summaryCost is 0, either because the service
            // returned 0 or because reading the price failed.
            activity.findViewById(R.id.text_analyze_cost1).setVisibility(View.VISIBLE);
        }
    }
}
