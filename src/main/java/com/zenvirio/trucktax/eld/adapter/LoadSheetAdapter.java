/*
 * Renders load sheet entries from the public items list as table rows showing trip number, date,
 * origin and destination. The row background shows trip state: dark green when "tripStatus" is
 * "start", a disabled color otherwise. Each row layout carries its "loadId" as content
 * description, and getItemId returns the same id as a long, so other code can recover the load
 * from either the view or the adapter. Recycled rows reuse a holder kept in the view tag.
 */
package com.zenvirio.trucktax.eld.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvirio.rathbone.eld.R;
import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.util.EldHelper;
import com.zenvirio.trucktax.eld.util.ErrorLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadSheetAdapter extends BaseAdapter {
	
	/**
	 * Serves both as the source of the inflater and as the context for resolving row colors.
	 */
	private AppController	controller;
	private LayoutInflater	inflater;
	private final String	logTag	= "LogListAdapter";
	/**
	 * Filled directly by callers; the adapter keeps no copy of its own.
	 */
	public List<JSONObject>		items;

	public LoadSheetAdapter(AppController controller) {
		Log.i(EldHelper.logTag, "Entering " + logTag + " - LogListAdapter");
		this.controller = controller;
		// Cache the LayoutInflate to avoid asking for a new one each time.
		inflater = (LayoutInflater) controller.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		items = new ArrayList<JSONObject>();
		Log.i(EldHelper.logTag, "Exiting " + logTag + " - LogListAdapter");
	}

	/**
	 * Returns the same object as getItem, but typed, so callers need no cast.
	 */
	public JSONObject getJsonAt(int position) {
		return items.get(position);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Get the data item associated with the specified position in the data set.
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Falls back to 0, after logging, when "loadId" is missing or not numeric; a string value
		// such as "17" still parses to 17.
		long returnValue = 0;
		try {
			returnValue = items.get(position).getLong("loadId");
		} catch (JSONException e) {
			ErrorLogger.logError(e);
		}
		return returnValue;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The new holder is dropped in favor of the tagged one when convertView is recycled.
		LoadRowHolder holder = new LoadRowHolder();
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.load_sheet_table_row, null);

			holder.dateView = (TextView) convertView.findViewById(R.id.load_date);
			holder.tripNumberView = (TextView) convertView.findViewById(R.id.trip_number);
			holder.originView = (TextView) convertView.findViewById(R.id.load_origin);
			holder.destinationView = (TextView) convertView.findViewById(R.id.load_destination);
			holder.rowLayout = (LinearLayout) convertView.findViewById(R.id.load_sheet_table_row);
			// Done to boost performance via the ViewHolder pattern.
			convertView.setTag(holder);
		} else {
			holder = (LoadRowHolder) convertView.getTag();
		}

		// Fields are set in order, so a missing required key such as "loadNumber" stops the bind
		// at that point, and later views keep whatever text they already held.
		try {
			JSONObject rowValues = items.get(position);
			holder.tripNumberView.setText(rowValues.getString("loadNumber"));
			holder.dateView.setText(rowValues.getString("loadDate"));

			// Origin is the optional city plus a comma, then "source" or "NA". For example,
			// originCity "Reno" with no source gives "Reno,NA", and neither field gives "NA". The
			// destination follows the same rule.
			String source = new StringBuilder().append(rowValues.has("originCity") ? rowValues.getString("originCity") + "," : "")
					.append(rowValues.has("source") ? rowValues.getString("source") : "NA").toString();
			holder.originView.setText(source);

			String destination = new StringBuilder()
					.append(rowValues.has("destinationCity") ? rowValues.getString("destinationCity") + "," : "")
					.append(rowValues.has("destination") ? rowValues.getString("destination") : "NA").toString();
			holder.destinationView.setText(destination);
			
			// Both branches set a background, so a recycled row never keeps the previous row's
			// color.
			if(rowValues.has("tripStatus") && rowValues.getString("tripStatus").equals("start")) {
				holder.rowLayout.setBackgroundColor(ContextCompat.getColor(controller, R.color.colorGreenDark));			
			} else {
				holder.rowLayout.setBackgroundColor(ContextCompat.getColor(controller, R.color.colorDisabled));	
			}
			// A missing "loadId" throws here and is logged; the fields above are already set by
			// then.
			holder.rowLayout.setContentDescription(rowValues.getString("loadId"));
		} catch (JSONException e) {
			ErrorLogger.logError(e);
		}

		return convertView;
	}

	@SuppressWarnings("unused")
	private static class LoadRowHolder {
		TextView				tripNumberView;
		TextView				dateView;
		TextView				originView;
		TextView				destinationView;
		LinearLayout 			rowLayout;
	}
}
