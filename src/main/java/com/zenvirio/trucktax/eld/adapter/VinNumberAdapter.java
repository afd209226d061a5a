/*
 * Shows rows built from a list of JSON objects with optional "vin", "truckNo" and "plateNo"
 * fields. The truck and plate labels are composed from whichever of the two fields are present,
 * and every row is inflated fresh without view reuse.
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

import java.util.ArrayList;

import org.json.JSONObject;

public class VinNumberAdapter extends BaseAdapter {
	
	private Context				context;
	private LayoutInflater		inflater;
	private ArrayList<JSONObject>		vins;
	private final String		logTag	= "VinNumberAdapter";

	public VinNumberAdapter(Activity activity, ArrayList<JSONObject> vins) {
		this.context = activity;
		this.vins = vins;
		inflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {
		return vins.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for every position, so the selected object cannot be obtained through
		// getItem.
		return null;
	}

	@Override
	public long getItemId(int position) {
	
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = inflater.inflate(R.layout.dialog_vin_number_spinner, null); 
		TextView vinNumberText = (TextView) view.findViewById(R.id.vin_number);
		TextView truckText = (TextView) view.findViewById(R.id.vin_truck_no);
		TextView plateText = (TextView) view.findViewById(R.id.vin_plate_no);

		JSONObject object = vins.get(position);
		try {
			if(object.has("vin")){
				vinNumberText.setText(object.getString("vin"));
			}
			// With both fields present, the truck text ends in "/", giving "Truck No : 12/" beside
			// "Plate No : AB1". With only one present, the other view keeps its layout text.
			if(object.has("truckNo") && object.has("plateNo")) {
				truckText.setText("Truck No : " + object.getString("truckNo") + "/");
				plateText.setText("Plate No : " + object.getString("plateNo"));
			} else if(object.has("truckNo")) {
				truckText.setText("Truck No : " + object.getString("truckNo"));
			} else if(object.has("plateNo")) {
				plateText.setText("Plate No : " + object.getString("plateNo"));
			}
		} catch (Exception e) {
			ErrorLogger.logError(e);
		}
		return view;
	}

}
