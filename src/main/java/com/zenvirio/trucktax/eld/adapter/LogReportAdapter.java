/*
 * Lists log report events from the public items list, one row per JSON object, showing time,
 * location, odometer, engine hours, origin, event type and comments. Optional fields fall back to
 * "-" or an empty string. A nonzero odometer reading goes through DateTimeUtils.kmToMiles before
 * display. Rows are recycled through a holder kept in each view's tag.
 */
package com.zenvirio.trucktax.eld.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvirio.rathbone.eld.R;
import com.zenvirio.trucktax.eld.util.DateTimeUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LogReportAdapter extends BaseAdapter {
	
	private Context					context;
	public ArrayList<JSONObject>	items	= new ArrayList<JSONObject>();

	public LogReportAdapter(Context context) {
		this.context = context;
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
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		JSONObject itemObject = items.get(position);
		// The inflater is fetched from the context on each call rather than cached.
		LayoutInflater infalteLayout = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LogRowHolder holder;

		if (convertView == null) {
			convertView = infalteLayout.inflate(R.layout.log_report_lv, null);
			holder = new LogRowHolder();
			holder.timeView = (TextView) convertView.findViewById(R.id.tv_time);
			holder.locationView = (TextView) convertView.findViewById(R.id.tv_loc);
			holder.odometerView = (TextView) convertView.findViewById(R.id.tv_odo);
			holder.engineHoursView = (TextView) convertView.findViewById(R.id.tv_eng);
			holder.originView = (TextView) convertView.findViewById(R.id.tv_org);
			holder.eventTypeView = (TextView) convertView.findViewById(R.id.tv_eve_typ);
			holder.commentsView = (TextView) convertView.findViewById(R.id.tv_eve_com);
			// Done to boost performance via the ViewHolder pattern.
			convertView.setTag(holder);
		} else {
			holder = (LogRowHolder) convertView.getTag();
		}

		try {

			// "time", "engHours" and "eType" are read without a has check, so a missing one
			// throws, and any fields after it in this block stay unset.
			holder.timeView.setText(itemObject.getString("time"));
			holder.locationView.setText(itemObject.has("location") ? itemObject.getString("location") : "-");
			// An odometer string equal to "0" is shown as stored; any other value is parsed as a
			// double and converted, so "160.9" becomes kmToMiles(160.9). Without the key, the
			// false branch's getString throws. A non-numeric string throws NumberFormatException,
			// which the JSONException catch does not handle, so it leaves getView.
			holder.odometerView.setText(itemObject.has("odoMeter") && !itemObject.getString("odoMeter").equals("0") ? DateTimeUtils.kmToMiles(Double.parseDouble(itemObject.getString("odoMeter")))
					: itemObject.getString("odoMeter"));
			holder.engineHoursView.setText(itemObject.getString("engHours"));
			holder.originView.setText(itemObject.has("origin") ? itemObject.getString("origin") : "");
			holder.eventTypeView.setText(itemObject.getString("eType"));
			holder.commentsView.setText(itemObject.has("eComments") ? itemObject.getString("eComments") : "");

		} catch (JSONException e) {
			// Failures only print a stack trace here; they do not go through ErrorLogger as they
			// do in the other adapters.
			e.printStackTrace();
		}
		return convertView;

	}

	/**
	 * A non-static inner class, so each holder keeps a reference to its adapter.
	 */
	private class LogRowHolder {
		TextView	timeView;
		TextView	locationView;
		TextView	odometerView;
		TextView	engineHoursView;
		TextView	originView;
		TextView	eventTypeView;
		TextView	commentsView;
	}

}
