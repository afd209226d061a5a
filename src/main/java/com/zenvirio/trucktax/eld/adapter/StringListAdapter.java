/*
 * Shows a list of strings, one text row each, using the fuel_type_list_text layout. It keeps the
 * caller's list by reference, inflates a new row on every getView call, and returns null items and
 * zero ids.
 */
package com.zenvirio.trucktax.eld.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvirio.rathbone.eld.R;
import com.zenvirio.trucktax.eld.util.ErrorLogger;

import java.util.ArrayList;

public class StringListAdapter extends BaseAdapter {
	
	private LayoutInflater	inflater;
	private ArrayList<String> items;
	Context context;

	public StringListAdapter(Context context, ArrayList<String> items) {
		this.context = context;
		this.items = items;
		inflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for every position, so code that reads the selection through getItem gets
		// null.
		return null;
	}

	@Override
	public long getItemId(int position) {
	
		return 0;
	}
	
	@SuppressLint({ "InflateParams", "ViewHolder" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view = inflater.inflate(R.layout.fuel_type_list_text, null);
		TextView stringTextView = (TextView) view.findViewById(R.id.list_view_text);

		String stringObj = items.get(position);
		// A null entry leaves the row's text as inflated.
		if (stringObj!= null) {
				try {
					stringTextView.setText(stringObj);
					
				} catch (Exception e) {
					ErrorLogger.logError(e);
				}

		}
		return view;

	}
	
}
