/*
 * Shows saved addresses as rows with a text button and a favourite checkbox, reusing recycled
 * views. getView writes the address into the button text and copies its fields into view tags on
 * both widgets. The checkbox's click listener later rebuilds an Address from the checkbox tags
 * alone, recomputes its hash and writes the new favourite state through DbAddress.Update. Reading
 * tags instead of the bound position keeps the listener correct when a view is recycled for
 * another row.
 */
package com.syrelio.veset.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.syrelio.veset.R;
import com.syrelio.veset.db.DbAddress;
import com.syrelio.veset.helper.HashMD5;
import com.syrelio.veset.models.Address;

import java.util.List;

public class SourceAdapter extends BaseAdapter {
	Context context;
	LayoutInflater lInflater;
	/**
	 * Overwritten on every getView call, so it only holds the most recently bound checkbox; the
	 * click handler does not read it.
	 */
	CheckBox checkBox;
	List<Address> addresses;

	public SourceAdapter(Context context, List<Address> _addresses) {
		this.context = context;
		addresses = _addresses;
		lInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return addresses.size();
	}

	public Object getItem(int position) {
		return addresses.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = lInflater.inflate(R.layout.detail_list_source, parent, false);
		}
		((TextView) view.findViewById(R.id.btn_source)).setTransformationMethod(null);
		((TextView) view.findViewById(R.id.btn_source)).setText(Html.fromHtml(
				"<big>"+"<font color='#000000'>"+addresses.get(position).getStreet()+(addresses.get(position).getHouse().length() > 0?", ":" ")
						+ addresses.get(position).getHouse()+"</font>"+"</big>"+"<br>"+"<font color='#818181'>"+addresses.get(position).getCity()+"</font>"));
		// The button carries every address field including hash, place type and coordinates; the
		// checkbox below gets only the fields its listener needs to rebuild and re-hash the
		// address.
		view.findViewById(R.id.btn_source).setTag(R.id.tag_source_city, addresses.get(position).getCity());
		view.findViewById(R.id.btn_source).setTag(R.id.tag_source_street, addresses.get(position).getStreet());
		view.findViewById(R.id.btn_source).setTag(R.id.tag_source_house, addresses.get(position).getHouse());
		view.findViewById(R.id.btn_source).setTag(R.id.tag_source_housing, addresses.get(position).getHousing());
		view.findViewById(R.id.btn_source).setTag(R.id.tag_source_building, addresses.get(position).getBuilding());
		view.findViewById(R.id.btn_source).setTag(R.id.tag_source_porch, addresses.get(position).getPorch());
		view.findViewById(R.id.btn_source).setTag(R.id.tag_source_apart, addresses.get(position).getApart());
		view.findViewById(R.id.btn_source).setTag(R.id.tag_source_id, addresses.get(position).getId());
		view.findViewById(R.id.btn_source).setTag(R.id.tag_source_hash, addresses.get(position).getHash());
		view.findViewById(R.id.btn_source).setTag(R.id.tag_source_type, addresses.get(position).getPlacecity());
		view.findViewById(R.id.btn_source).setTag(R.id.tag_source_lat, addresses.get(position).getLat());
		view.findViewById(R.id.btn_source).setTag(R.id.tag_source_lon, addresses.get(position).getLon());

		view.findViewById(R.id.box_source).setTag(R.id.tag_source_city, addresses.get(position).getCity());
		view.findViewById(R.id.box_source).setTag(R.id.tag_source_street, addresses.get(position).getStreet());
		view.findViewById(R.id.box_source).setTag(R.id.tag_source_house, addresses.get(position).getHouse());
		view.findViewById(R.id.box_source).setTag(R.id.tag_source_housing, addresses.get(position).getHousing());
		view.findViewById(R.id.box_source).setTag(R.id.tag_source_building, addresses.get(position).getBuilding());
		view.findViewById(R.id.box_source).setTag(R.id.tag_source_porch, addresses.get(position).getPorch());
		view.findViewById(R.id.box_source).setTag(R.id.tag_source_apart, addresses.get(position).getApart());
		view.findViewById(R.id.box_source).setTag(R.id.tag_source_id, addresses.get(position).getId());
		// Any favourite value other than "true", null included, shows the checkbox unchecked.
		try {
			if ("true".equals(addresses.get(position).getFavorite()))
				((CheckBox) view.findViewById(R.id.box_source)).setChecked(true);
			else
				((CheckBox) view.findViewById(R.id.box_source)).setChecked(false);
		} catch (Exception e)
		{
			// On failure the checkbox keeps whatever checked state the recycled view had.
			e.printStackTrace();
		}

		checkBox = (CheckBox) view.findViewById(R.id.box_source);
		// Set again on each bind; setOnClickListener replaces the previous listener, so a recycled
		// checkbox holds just one.
		checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				DbAddress dbAddress = new DbAddress(context);
				Address address = new Address();

				// Every one of these tags must be set or toString throws, and the id tag must hold
				// decimal text for Integer.valueOf.
				address.setId(Integer.valueOf(v.getTag(R.id.tag_source_id).toString()));
				address.setCity(v.getTag(R.id.tag_source_city).toString());
				address.setStreet(v.getTag(R.id.tag_source_street).toString());
				address.setHouse(v.getTag(R.id.tag_source_house).toString());
				address.setHousing(v.getTag(R.id.tag_source_housing).toString());
				address.setBuilding(v.getTag(R.id.tag_source_building).toString());
				address.setPorch(v.getTag(R.id.tag_source_porch).toString());
				address.setApart(v.getTag(R.id.tag_source_apart).toString());
				// The hash is recomputed from city, street, house, housing, building, porch and
				// apartment concatenated in that order with no separator, rather than taken from
				// the button's hash tag.
				address.setHash(HashMD5.getHash(v.getTag(R.id.tag_source_city).toString() + v.getTag(R.id.tag_source_street).toString() + v.getTag(R.id.tag_source_house).toString() +
						v.getTag(R.id.tag_source_housing).toString() + v.getTag(R.id.tag_source_building).toString() + v.getTag(R.id.tag_source_porch).toString() + v.getTag(R.id.tag_source_apart).toString()));

				CheckBox thisCheckBox = (CheckBox)((View)v.getParent()).findViewById(R.id.box_source);
				// A CheckBox toggles itself before its click listener runs, so isChecked already
				// holds the new state; the setChecked calls reassign that same value.
				if(!thisCheckBox.isChecked())
				{
					address.setFavorite("false");
					thisCheckBox.setChecked(false);
				}
				else
				{
					address.setFavorite("true");
					thisCheckBox.setChecked(true);
				}

				// Each tap opens a new DbAddress and saves the full rebuilt address, not only the
				// favourite flag.
				dbAddress.Update(address);
			}
		});

		return view;
	}
}
