/*
 * Lists street suggestions, each row showing the street, the house after a comma when one is set,
 * and the city in small text. The street view carries street, city, place type, coordinates and
 * house as tags, so a click handler can read the chosen address from the view alone.
 */
package com.syrelio.veset.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syrelio.veset.R;
import com.syrelio.veset.models.Address;

import java.util.ArrayList;

public class StreetAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
{
	Context ctx;
	LayoutInflater lInflater;
	/**
	 * Stored as passed in, so rows reflect later changes to this list once the list redraws.
	 */
	ArrayList<Address> element;

	public StreetAdapter(Context context,ArrayList<Address> elem)
	{
		ctx = context;
		element = elem;
		lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount()
	{
		return element.size();
	}

	@Override
	public Object getItem(int position)
	{
		return element.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A new view is inflated on every call; convertView is never reused.
		View view = lInflater.inflate(R.layout.detail_list_street, parent, false);
		TextView text = (TextView) view.findViewById(R.id.street_item);
		// An empty house gives just the street, e.g. "Main" instead of "Main, 5"; a null house
		// would throw on equals.
		text.setText(element.get(position).getStreet()+(element.get(position).getHouse().equals("")?"":", "+element.get(position).getHouse()));

		view.findViewById(R.id.street_item).setTag(R.id.tag_source_street, element.get(position).getStreet());
		view.findViewById(R.id.street_item).setTag(R.id.tag_source_city, element.get(position).getCity());
		view.findViewById(R.id.street_item).setTag(R.id.tag_source_type, element.get(position).getPlacecity());
		view.findViewById(R.id.street_item).setTag(R.id.tag_source_lat, element.get(position).getLat());
		view.findViewById(R.id.street_item).setTag(R.id.tag_source_lon, element.get(position).getLon());
		view.findViewById(R.id.street_item).setTag(R.id.tag_source_house, element.get(position).getHouse());

		TextView city = (TextView) view.findViewById(R.id.city_item);
		city.setText(Html.fromHtml("<small>" + element.get(position).getCity() + "</small>"));

		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
	}
}
