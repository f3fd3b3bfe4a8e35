/*
 * Cost task variant that fetches nothing. getValues clears both result fields, and showResults
 * hides the three cost text views, so no estimate appears.
 */
package com.syrelio.veset.call_cost;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.syrelio.veset.R;

public class EmptyCallCost extends CallCost {

    public EmptyCallCost(AppCompatActivity activity, Context context){
        super(activity, context);
    }

    @Override
    protected void getValues() {
        jsonCostResult = null;
        googleValues = null;
    }

    @Override
    protected void showResults() {
        activity.findViewById(R.id.text_analyze_cost).setVisibility(View.GONE);
        activity.findViewById(R.id.text_analyze_cost2).setVisibility(View.GONE);
        activity.findViewById(R.id.text_analyze_cost_info).setVisibility(View.GONE);
    }
}
