/*
 * Base class for background tasks that fetch a trip-cost estimate and show it in an activity.
 * doInBackground builds an OrderTaxi from the context and then calls the subclass's getValues on a
 * worker thread, which fills jsonCostResult and googleValues. onPostExecute then calls showResults
 * on the UI thread, which reads those fields.
 */
package com.syrelio.veset.call_cost;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;

import com.syrelio.veset.models.OrderTaxi;

import java.util.List;

import org.json.JSONObject;

public abstract class CallCost extends AsyncTask<Void, Void, Void> {
    protected OrderCost cost;
    protected JSONObject jsonCostResult;
    protected List<Integer> googleValues;
    protected Context context;
    protected AppCompatActivity activity;
    protected OrderTaxi orderTaxi;

    public CallCost(AppCompatActivity activity, Context context){
        this.activity = activity;
        this.context = context;
        cost = new OrderCost(context);
    }

    protected abstract void getValues();
    protected abstract void showResults();

    @Override
    protected Void doInBackground(Void... params) {
        // orderTaxi must be created before getValues runs, because subclasses read it inside
        // getValues.
        orderTaxi = new OrderTaxi(context);

        getValues();

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        showResults();
    }

}
