/*
 * Supplies a menu list whose row 0 is a disabled header and whose later rows each show an icon and
 * label taken from the String pair one place earlier in the list. setCurrentSelectedPosition marks
 * one row, and getView paints that row with the selected background and bold text while every
 * other item row gets a transparent background and normal text. The change shows only once the
 * list rebuilds its views.
 */
package com.syrelio.veset.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrelio.veset.R;

import java.util.ArrayList;

public class MenuAdapter extends BaseAdapter
{
	Context ctx;
	LayoutInflater lInflater;
	ArrayList<String[]> element;
	/**
	 * Counted in adapter positions, so the default 1 is the first element row, not the header.
	 */
	private int mCurrentSelectedPosition = 1;

	public MenuAdapter(Context context,ArrayList<String[]> elem)
	{
		ctx = context;
		element = elem;
		lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount()
	{
		// The extra row is the header, so an empty list still reports a count of 1.
		return element.size()+1;
	}

	@Override
	public Object getItem(int position)
	{
		return element.get(position-1);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view;

		if(position==0) {
			// A new view is inflated on every call, so a header view is never recycled into an
			// item row.
			view = lInflater.inflate(R.layout.detail_list_menu_header, parent,false);
			view.setEnabled(false);
			view.setOnClickListener(null);
		} else {
			view = lInflater.inflate(R.layout.detail_list_menu, parent, false);
			ImageView img = (ImageView) view.findViewById(R.id.menu_item_img);
			TextView text = (TextView) view.findViewById(R.id.menu_item);

			// Column 0 is parsed as a drawable resource id and column 1 is the label.
			img.setImageResource(Integer.valueOf(element.get(position - 1)[0]));
			text.setText(element.get(position - 1)[1]);
			text.setTextColor(Color.parseColor("#000000"));
			view.setEnabled(true);

			if (position == mCurrentSelectedPosition) {
				view.setBackgroundColor(ctx.getResources().getColor(R.color.menu_item_selected));
				text.setTypeface(Typeface.DEFAULT_BOLD);
			} else {
				view.setBackgroundColor(ctx.getResources().getColor(android.R.color.transparent));
				text.setTypeface(Typeface.DEFAULT);
			}
		}

		return view;
	}
	public void setCurrentSelectedPosition(int position) {
		mCurrentSelectedPosition = position;
	}
}
