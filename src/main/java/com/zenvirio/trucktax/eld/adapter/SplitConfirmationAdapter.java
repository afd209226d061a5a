/*
 * Displays split confirmation rows, each JSON object giving the event, start and end times,
 * location and comments. Times are reformatted by DateTimeUtils.convertTimeFormat from the "MM/dd
 * HH:mm yyyy" pattern to "MM/dd/yyyy HH:mm", and any missing field shows "-". The public rows
 * array starts empty and is read directly on every call.
 */
package com.zenvirio.trucktax.eld.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvirio.rathbone.eld.R;
import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.util.DateTimeUtils;
import com.zenvirio.trucktax.eld.util.ErrorLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplitConfirmationAdapter extends BaseAdapter {
	
	private Context			context;
	/**
	 * Empty until other code fills or replaces it, so the list shows no rows until then.
	 */
	public JSONArray	rows	= new JSONArray();
	/**
	 * Passed through to DateTimeUtils.convertTimeFormat for both time fields.
	 */
	private AppController	controller;

	public SplitConfirmationAdapter(Context context, AppController control) {
		this.context = context;
		this.controller = control;
	}

	@Override
	public int getCount() {
		return rows.length();
	}

	@Override
	public Object getItem(int position) {
		// Returns an empty object rather than null when the position is out of range, so callers
		// can call has() on the result without a null check.
		JSONObject object = new JSONObject();
		try {
			object = rows.getJSONObject(position);
		} catch (JSONException e) {
			ErrorLogger.logError(e);
		}
		return object;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The inflater is fetched from the context on each call.
		LayoutInflater infalteLayout = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ConfirmRowHolder holder;
		if (convertView == null) {
			convertView = infalteLayout.inflate(R.layout.split_confirmation_list_view, null);
			holder = new ConfirmRowHolder();
			holder.eventView = (TextView) convertView.findViewById(R.id.tv_event_value);
			holder.startTimeView = (TextView) convertView.findViewById(R.id.tv_start_time_value);
			holder.endTimeView = (TextView) convertView.findViewById(R.id.tv_end_time_value);
			holder.locationView = (TextView) convertView.findViewById(R.id.tv_location_value);
			holder.commentsView = (TextView) convertView.findViewById(R.id.tv_comments_value);
			// Done to boost performance via the ViewHolder pattern.
			convertView.setTag(holder);
		} else {
			holder = (ConfirmRowHolder) convertView.getTag();
		}

		try {
			JSONObject eachSplit = rows.getJSONObject(position);
			holder.eventView.setText(eachSplit.has("eventCodeT") ? eachSplit.getString("eventCodeT") : "-");

			// Both times use the same input and output patterns; a missing key shows "-" without
			// calling the converter.
			holder.startTimeView.setText(
					eachSplit.has("startTime") ? DateTimeUtils.convertTimeFormat(controller, eachSplit.getString("startTime"), "MM/dd HH:mm yyyy", "MM/dd/yyyy HH:mm") : "-");
			holder.endTimeView
					.setText(eachSplit.has("endTime") ? DateTimeUtils.convertTimeFormat(controller, eachSplit.getString("endTime"), "MM/dd HH:mm yyyy", "MM/dd/yyyy HH:mm") : "-");

			holder.locationView.setText(eachSplit.has("locationDescription") ? eachSplit.getString("locationDescription") : "-");

			holder.commentsView.setText(eachSplit.has("eventComments") ? eachSplit.getString("eventComments") : "-");
			
		} catch (JSONException e) {
			ErrorLogger.logError(e);
		}

		return convertView;
	}

	/**
	 * A non-static inner class, so each holder keeps a reference to its adapter.
	 */
	private class ConfirmRowHolder {
		TextView	eventView;
		TextView	startTimeView;
		TextView	endTimeView;
		TextView	locationView;
		TextView	commentsView;
	}

}
