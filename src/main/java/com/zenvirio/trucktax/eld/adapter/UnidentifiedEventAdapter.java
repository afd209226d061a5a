/*
 * Lists unidentified events, each a JSON object, as rows with status, time, origin, location and a
 * checkbox. The background is gray for events whose "hasHistory" is true and a disabled color
 * otherwise. Blank or missing text fields show "-". The checkbox is set from each object's
 * "isChecked" boolean, so the displayed state comes from the items, not from the views, which are
 * recycled through a holder in each view's tag.
 */
package com.zenvirio.trucktax.eld.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvirio.rathbone.eld.R;
import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.util.ErrorLogger;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UnidentifiedEventAdapter extends BaseAdapter {
	
	/**
	 * The caller's list is kept by reference; changes to it appear after the list refreshes.
	 */
	private List<JSONObject>	items;
	private AppController		controller;

	public UnidentifiedEventAdapter(AppController controller, List<JSONObject> events) {
		this.controller = controller;
		this.items = events;
	}

	/**
	 * Typed accessor that getItem delegates to.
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
		return getJsonAt(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The inflater is fetched from the controller on each call.
		LayoutInflater inflater = (LayoutInflater) controller.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		UnidentifiedRowHolder holder;
		if (convertView == null) {
			holder = new UnidentifiedRowHolder();
			convertView = inflater.inflate(R.layout.self_ins_unidentified_lv, null);
			holder.rowLayout = (LinearLayout) convertView.findViewById(R.id.lLayout_parent);
			holder.statusView = (TextView) convertView.findViewById(R.id.tv_status_val_un);
			holder.dateView = (TextView) convertView.findViewById(R.id.tv_date_val_un);
			holder.originView = (TextView) convertView.findViewById(R.id.tv_origin_val_un);
			holder.locationView = (TextView) convertView.findViewById(R.id.tv_loc_desc_val_un);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_lv_un);
			convertView.setTag(holder);
		} else {
			holder = (UnidentifiedRowHolder) convertView.getTag();
		}

		try {
			JSONObject values = items.get(position);

			// Both branches set a color, so a recycled row never carries the previous row's
			// background.
			holder.rowLayout.setBackgroundColor(values.has("hasHistory") && values.getBoolean("hasHistory") ? controller.getResources().getColor(R.color.colorGray)
					: controller.getResources().getColor(R.color.colorDisabled));

			// The has check must come before getString, which throws for a missing key; a present
			// but empty string also shows "-".
			holder.statusView.setText(
					values.has("status") && values.getString("status") != null && !values.getString("status").isEmpty() ? values.getString("status") : "-");
			holder.dateView.setText(
					values.has("time") && values.getString("time") != null && !values.getString("time").isEmpty() ? values.getString("time") : "-");
			holder.originView.setText(
					values.has("origin") && values.getString("origin") != null && !values.getString("origin").isEmpty() ? values.getString("origin") : "-");
			holder.locationView.setText(values.has("location") && values.getString("location") != null && !values.getString("location").isEmpty() ? values.getString("location")
					: "-");

			// "isChecked" is required: if it is missing, getBoolean throws after the text fields
			// are set, and the checkbox keeps its earlier state.
			holder.checkBox.setChecked(values.getBoolean("isChecked"));
		} catch (JSONException e) {
			ErrorLogger.logError(e);
		}

		return convertView;
	}

	private static class UnidentifiedRowHolder {
		TextView		statusView;
		TextView		dateView;
		TextView		originView;
		TextView		locationView;
		CheckBox		checkBox;
		LinearLayout	rowLayout;
	}

}
