/*
 * Lists stored taxi orders in two groups and opens a screen for the tapped order. onCreateView
 * reads every order from the database and builds an active group (status neither completed nor
 * rejected) and a finished group (completed or rejected). Each group is led by a header item with
 * id -1, and both are joined into one adapter list. onItemClick then chooses a screen from the
 * tapped row's tags.
 */
package com.syrelio.veset.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syrelio.veset.OrderInfo;
import com.syrelio.veset.R;
import com.syrelio.veset.ReserveOrder;
import com.syrelio.veset.TrackingOrder;
import com.syrelio.veset.adapters.OrderAdapter;
import com.syrelio.veset.db.DbOrderTaxi;
import com.syrelio.veset.models.OrderTaxi;

import java.util.ArrayList;
import java.util.List;

public class FragmentOrders extends Fragment implements AdapterView.OnItemClickListener {

	View rootView;
	ListView listView;
	OrderAdapter orderAdapter;
	FrameLayout linearLayoutInfo;
	List<OrderTaxi> ordersTaxi;
	List<OrderTaxi> ordersTaxiNew;
	List<OrderTaxi> ordersTaxiRejected;
	/**
	 * Reused as a per-group tally and reset before each group, so a group with no orders can drop
	 * its header.
	 */
	int count = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.order_list, container, false);

		TextView text = ((TextView) rootView
				.findViewById(R.id.text_list_order_fail));

		text.setText(Html.fromHtml("<big><big><big>"
				+ getString(R.string.text_list_order_fail1) + "</big></big></big>"));

		linearLayoutInfo = ((FrameLayout) rootView
				.findViewById(R.id.layout_list_order));
		listView = (ListView) rootView.findViewById(R.id.list_order);
		DbOrderTaxi dbOrderTaxi = new DbOrderTaxi(getActivity()
				.getApplicationContext());
		ordersTaxi = dbOrderTaxi.GetAll();

		ordersTaxiNew = new ArrayList<OrderTaxi>();
		ordersTaxiRejected = new ArrayList<OrderTaxi>();
		OrderTaxi orderTaxiRejected = new OrderTaxi();
		OrderTaxi orderTaxiNew = new OrderTaxi();
		orderTaxiNew.setId(-1);
		orderTaxiNew.setSourceFrom(getString(R.string.title__order_list_new));
		orderTaxiRejected.setId(-1);
		orderTaxiRejected
				.setSourceFrom(getString(R.string.title__order_list_rejected));
		ordersTaxiNew.add(orderTaxiNew);
		count = 0;
		for (OrderTaxi orderTaxi : ordersTaxi) {
			if (orderTaxi.getStatus().equals("completed") != true
					&& orderTaxi.getStatus().equals("rejected") != true) {
				ordersTaxiNew.add(orderTaxi);
				count++;
			}
		}
		// A group with no orders loses its header too. For example, statuses [new, completed] give
		// [active header, new order, finished header, completed order], while only completed
		// orders give [finished header, completed order].
		if (count == 0) ordersTaxiNew.clear();
		count = 0;
		
		ordersTaxiRejected.add(orderTaxiRejected);
		for (OrderTaxi orderTaxi : ordersTaxi) {
			if (orderTaxi.getStatus().equals("rejected") == true
					|| orderTaxi.getStatus().equals("completed") == true) {
				ordersTaxiRejected.add(orderTaxi);
				count++;
			}
		}
		if (count == 0) ordersTaxiRejected.clear();
		
		ordersTaxiNew.addAll(ordersTaxiRejected);

		// With no orders at all the list stays empty and the info layout with the failure text
		// remains visible.
		if (ordersTaxiNew.size() > 0) {
			linearLayoutInfo.setVisibility(View.GONE);
			orderAdapter = new OrderAdapter(getActivity()
					.getApplicationContext(), ordersTaxiNew);
			listView.setAdapter(orderAdapter);
		}

		listView.setOnItemClickListener(this);

		return rootView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		TextView text = ((TextView) view.findViewById(R.id.source_order_list));
		// Only rows whose field tag parses to a positive number open a screen; the tags come from
		// the row's source TextView, and a non-numeric tag throws.
		if (Integer.valueOf(text.getTag(R.id.tag_order_field).toString()) > 0) {
			// The order type picks the target: now opens TrackingOrder, rejected opens OrderInfo
			// and prior opens ReserveOrder, while any other type does nothing. Each screen gets
			// the order id tag as the order_id extra.
			if (text.getTag(R.id.tag_order_type).toString().equals("now")) {
				Intent intent = new Intent(getActivity()
						.getApplicationContext(), TrackingOrder.class);
				intent.putExtra("order_id", text.getTag(R.id.tag_order_id)
						.toString());
				startActivity(intent);
			} else if (text.getTag(R.id.tag_order_type).toString()
					.equals("rejected")) {
				Intent intent = new Intent(getActivity()
						.getApplicationContext(), OrderInfo.class);
				intent.putExtra("order_id", text.getTag(R.id.tag_order_id)
						.toString());
				startActivity(intent);
			} else if (text.getTag(R.id.tag_order_type).toString()
					.equals("prior")) {
				Intent intent = new Intent(getActivity()
						.getApplicationContext(), ReserveOrder.class);
				intent.putExtra("order_id", text.getTag(R.id.tag_order_id)
						.toString());
				startActivity(intent);
			}
		}
	}

}
