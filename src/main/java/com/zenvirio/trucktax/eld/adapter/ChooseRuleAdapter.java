/*
 * Adapts a JSONArray of rule objects into list rows, each showing the "ruleId" and "ruleDesc"
 * strings. The array is held by reference rather than copied, so rows reflect whatever the
 * caller's array holds when the list next asks for a count or a view.
 */
package com.zenvirio.trucktax.eld.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvirio.rathbone.eld.R;
import com.zenvirio.trucktax.eld.util.ErrorLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseRuleAdapter extends BaseAdapter {
	
	private Context			context;
	private final String	logTag	= "RuleAdapter";
	private LayoutInflater	inflater;
	/**
	 * Shared with the caller; getCount reads its length on every call, so a null array throws
	 * there.
	 */
	private JSONArray		rules;

	public ChooseRuleAdapter(Activity activity, JSONArray jArray) {
		context = activity;
		this.rules = jArray;
		inflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {
		return rules.length();
	}

	@Override
	public Object getItem(int position) {
		Object item = null;
		try {
			// get returns the raw element, whatever its JSON type; an out-of-range position throws
			// JSONException, which is logged and leaves null as the result.
			item = rules.get(position);
		} catch (JSONException e) {
			ErrorLogger.logError(e);
		}
		return item;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressLint({ "ViewHolder", "InflateParams" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A new row is inflated on every call and convertView is ignored, which is why the
		// ViewHolder lint warning is suppressed.
		View view = inflater.inflate(R.layout.dialog_choose_rule_row, null);

		TextView ruleID = (TextView) view.findViewById(R.id.rule_id);
		TextView ruleDesc = (TextView) view.findViewById(R.id.rule_description);

		try {
			// A non-object element or a missing key is logged, and any text view not yet set keeps
			// its layout default.
			JSONObject value = rules.getJSONObject(position);
			ruleID.setText(value.getString("ruleId"));
			ruleDesc.setText(value.getString("ruleDesc"));
		} catch (Exception e) {
			ErrorLogger.logError(e);
		}
		return view;
	}

}
