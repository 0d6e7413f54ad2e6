/*
 * Extends SimpleAdapter so each bound row also gets a text colour from the parallel savedornot
 * array. Every view id listed in to turns green for a saved row and red otherwise.
 */
package com.soltarex.wifileaks;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * The scanner's list: rows whose network was stored show green, the others red.
 */
public class NetworkListAdapter extends SimpleAdapter {
	private int[] to;
	private boolean[] savedornot;
	
	public NetworkListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to, boolean[] savedornot) {
		super(context, data, resource, from, to);
		this.to = to;
		this.savedornot = savedornot;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		// savedornot is indexed by list position, so it needs at least as many entries as the
		// adapter's data list.
		int color = savedornot[position] ? Color.parseColor("#96c63e") : Color.RED;
		for (int id : to) ((TextView) row.findViewById(id)).setTextColor(color);
		return row;
	}
}
