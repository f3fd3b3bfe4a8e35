/*
 * Binds a list of OrderTaxi objects to order rows, reusing recycled views. An order with a
 * negative id becomes a plain title row showing only its source text. Any other order gets
 * address, city, a coloured status and a formatted date and time line. It also gets tags on the
 * address view that carry its order id, its id and a derived type for whatever later reads the
 * clicked row. Because views are recycled, each branch sets the visibility of every view the other
 * branch hides or shows.
 */
package com.syrelio.veset.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrelio.veset.R;
import com.syrelio.veset.models.OrderTaxi;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class OrderAdapter extends BaseAdapter {
	Context context;
	Locale locale;
	LayoutInflater lInflater;
	List<OrderTaxi> ordersTaxi;

	public OrderAdapter(Context context, List<OrderTaxi> _ordersTaxi) {
		this.context = context;
		ordersTaxi = _ordersTaxi;
		lInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Built once from the default language and country, so a locale change after construction
		// does not reach the dates formatted here.
		locale = new Locale(Locale.getDefault().getLanguage(), Locale.getDefault().getCountry());
	}

	public int getCount() {
		return ordersTaxi.size();
	}

	public Object getItem(int position) {
		return ordersTaxi.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = lInflater.inflate(R.layout.detail_list_order, parent, false);
		}


		// Negative ids mark title rows rather than orders; the id is stored as an Integer tag here
		// but as a String in the order branch.
		if(ordersTaxi.get(position).getId() < 0)
		{
			((ImageView)view.findViewById(R.id.detail_order_image)).setVisibility(View.GONE);
			((RelativeLayout)view.findViewById(R.id.detail_layout_field1)).setVisibility(View.GONE);
			((RelativeLayout)view.findViewById(R.id.detail_layout_field3)).setVisibility(View.GONE);
			((TextView)view.findViewById(R.id.detail_order_title)).setVisibility(View.VISIBLE);
			((TextView)view.findViewById(R.id.source_order_time)).setVisibility(View.GONE);
			((TextView)view.findViewById(R.id.source_order_city)).setVisibility(View.GONE);
			((TextView)view.findViewById(R.id.detail_order_title)).setText(ordersTaxi.get(position).getSourceFrom());
			((TextView)view.findViewById(R.id.detail_order_title)).setTextColor(Color.parseColor("#000000"));
			((TextView) view.findViewById(R.id.source_order_list)).setTag(R.id.tag_order_field, ordersTaxi.get(position).getId());
			((TextView) view.findViewById(R.id.source_order_status)).setVisibility(View.GONE);
		}
		else
		{
			((TextView)view.findViewById(R.id.detail_order_title)).setVisibility(View.GONE);
			((TextView)view.findViewById(R.id.source_order_time)).setVisibility(View.VISIBLE);
			((TextView)view.findViewById(R.id.source_order_city)).setVisibility(View.VISIBLE);
			((TextView)view.findViewById(R.id.source_order_list)).setTextColor(Color.parseColor("#000000"));
			((ImageView) view.findViewById(R.id.detail_order_image)).setVisibility(View.VISIBLE);
			((RelativeLayout)view.findViewById(R.id.detail_layout_field1)).setVisibility(View.VISIBLE);
			((RelativeLayout)view.findViewById(R.id.detail_layout_field3)).setVisibility(View.VISIBLE);

			// Type rules in order: the default is "now"; a rejected or completed status gives
			// "rejected"; a prior flag of "true" overrides both, so a completed prior order is
			// tagged "prior".
			String type_order = "now";

			if(ordersTaxi.get(position).getStatus().equals("rejected") || ordersTaxi.get(position).getStatus().equals("completed")) {
				type_order = "rejected";
			}

			if(ordersTaxi.get(position).getIsPrior().equals("true")) {
				type_order = "prior";
			}

			((TextView) view.findViewById(R.id.source_order_list)).setTypeface(null, Typeface.NORMAL);
			((TextView) view.findViewById(R.id.source_order_list)).setText(Html.fromHtml(
					"<b><big>" + ordersTaxi.get(position).getSourceFrom() + " " + ordersTaxi.get(position).getHouseFrom() + "</big></b>"));
			((TextView) view.findViewById(R.id.source_order_list)).setTag(R.id.tag_order_id, ordersTaxi.get(position).getOrderId());
			((TextView) view.findViewById(R.id.source_order_list)).setTag(R.id.tag_order_field, String.valueOf(ordersTaxi.get(position).getId()));
			((TextView) view.findViewById(R.id.source_order_list)).setTag(R.id.tag_order_type, type_order);

			((TextView) view.findViewById(R.id.source_order_city)).setText(ordersTaxi.get(position).getCityFrom());

			((TextView) view.findViewById(R.id.source_order_status)).setVisibility(View.VISIBLE);
			((TextView) view.findViewById(R.id.source_order_status)).setText(ordersTaxi.get(position).getStatusLabel());
			((TextView) view.findViewById(R.id.source_order_status)).setTextColor(Color.parseColor("#000000"));
			// Status text stays black unless the status is rejected or completed, each of which
			// gets its own colour.
			if (ordersTaxi.get(position).getStatus().equals("rejected"))
				((TextView) view.findViewById(R.id.source_order_status)).setTextColor(Color.parseColor("#D72028"));
			else if (ordersTaxi.get(position).getStatus().equals("completed"))
				((TextView) view.findViewById(R.id.source_order_status)).setTextColor(Color.parseColor("#1D9245"));

			String dateOrder[];
			((TextView)view.findViewById(R.id.source_order_time)).setTextColor(Color.parseColor("#000000"));

			// A non-empty reserve time is shown in preference to the creation time; both are
			// expected as a date, one space, then the time.
			if(ordersTaxi.get(position).getTimeReserveOrder().length() > 0)
				dateOrder = ordersTaxi.get(position).getTimeReserveOrder().split(" ");
			else
				dateOrder = ordersTaxi.get(position).getTimeCreateOrder().split(" ");

			// The date part is split as day.month.year, e.g. "12.05.2015 14:30" gives day "12",
			// month "05", year "2015" and time "14:30".
			String date[] = dateOrder[0].split("\\.");

			String month;

			// A leading zero is dropped, so "05" becomes "5"; that value minus one is the
			// zero-based month the Date constructor expects, here 4.
			if (date[1].substring(0, 1).equals("0"))
				month = date[1].substring(1, 2);
			else
				month = date[1];

			// Only day and month are printed, so the year passed to the Date constructor never
			// appears. In an English locale the example renders as "12 May" followed by the
			// literal separator and "14:30".
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM", locale);
			((TextView) view.findViewById(R.id.source_order_time)).setText(Html.fromHtml(
					"<big>" + dateFormat.format(new Date(Integer.valueOf(date[2]), Integer.valueOf(month)-1, Integer.valueOf(date[0])))+ " " + "в" + " " + dateOrder[1] + "</big>"));

		}
		return view;
	}
}
