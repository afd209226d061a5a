/*
 * Shows pending certification dates, one row per JSON object with its "dates" text and a "count"
 * text. The list passed in is kept by reference, and a fresh row is inflated on every getView call
 * with no view reuse.
 */
package com.zenvirio.trucktax.eld.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvirio.rathbone.eld.R;
import com.zenvirio.trucktax.eld.util.ErrorLogger;

import java.util.List;

import org.json.JSONObject;

public class PendingCertDatesAdapter extends BaseAdapter {

	private Activity			activity;
	private LayoutInflater		inflater;
	private List<JSONObject>	items;

	public PendingCertDatesAdapter(Activity activity, List<JSONObject> list) {
		this.activity = activity;
		items = list;
		inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are simply positions.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = inflater.inflate(R.layout.driver_pending_cer_dates, null);

		TextView date = (TextView) view.findViewById(R.id.pending_date_value);
		TextView count = (TextView) view.findViewById(R.id.pending_date_count);

		try {
			// getString turns a numeric count into text, so 3 shows as "3"; any failure, including
			// a missing key, is logged, and the row is returned partly filled.
			date.setText(items.get(position).getString("dates"));
			count.setText(items.get(position).getString("count"));
		} catch (Exception e) {
			ErrorLogger.logError(e);
		}
		return view;
	}

}
