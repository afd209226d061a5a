/*
 * Shows a list of JSON objects, each with "key" and "value" fields, as rows with a value text, a
 * key text and a delete icon. Callers fill the public items list directly and then refresh the
 * list. getItem returns the value string and getItemId the numeric key, and rows are recycled
 * through a holder stored in each view's tag.
 */
package com.zenvirio.trucktax.eld.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvirio.rathbone.eld.R;
import com.zenvirio.trucktax.eld.util.ErrorLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyValueAdapter extends BaseAdapter {
	
	private boolean				enabled;
	private LayoutInflater		inflater;

	/**
	 * Public and filled by callers; every method indexes it directly, so positions must be below
	 * its size.
	 */
	public List<JSONObject>		items;

	public KeyValueAdapter(android.support.v4.app.FragmentActivity activity, boolean enabled) {
		// Cache the LayoutInflate to avoid asking for a new one each time.
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		items = new ArrayList<JSONObject>();
		this.enabled = enabled;
	}

	/**
	 * Logs and returns null when the object has no "value" entry; a position past the end throws
	 * IndexOutOfBoundsException instead.
	 */
	public String getValueAt(int position) {
		String returnValue = null;
		try {
			returnValue = items.get(position).getString("value");
		} catch (JSONException e) {
			ErrorLogger.logError(e);
		}
		return returnValue;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Get the data item associated with the specified position in the data set.
		return getValueAt(position);
	}

	@Override
	public long getItemId(int position) {
		long returnValue = position;
		try {
			// The "key" field becomes the row id, so key 42 at position 0 gives id 42; a missing
			// or non-numeric key makes getLong throw, and the position is returned.
			returnValue = items.get(position).getLong("key");
		} catch (JSONException e) {
			// falls back to the position
		}
		return returnValue;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The holder built here is replaced by the tagged one whenever a recycled view comes in.
		KeyValueHolder holder = new KeyValueHolder();
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.dialog_lv_txt, null);
			holder.valueView = (TextView) convertView.findViewById(R.id.lv_tv);
			holder.idView = (TextView) convertView.findViewById(R.id.id_hdn_tv);
			holder.deleteButton =(ImageView)convertView.findViewById(R.id.delete_data); 
			// Attached once per inflated view; the handler parses the button's content description
			// as an integer, removes the items entry at that index and refreshes the list. getView
			// sets that description to the row's "key" on every bind.
			holder.deleteButton.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v) {
					int position=Integer.parseInt(v.getContentDescription().toString());
					items.remove(position);
					notifyDataSetChanged();
				}
			});
			// Done to boost performance via the ViewHolder pattern.
			convertView.setTag(holder);
		} else {
			holder = (KeyValueHolder) convertView.getTag();
		}

		try {
			holder.idView.setText(items.get(position).getString("key"));
			holder.valueView.setText(items.get(position).getString("value"));
			holder.deleteButton.setContentDescription(items.get(position).getString("key"));
			
			holder.deleteButton.setVisibility(View.GONE);
		} catch (JSONException e) {
			// A missing "key" or "value" is logged, and the views set before the failure keep
			// their new text.
			ErrorLogger.logError(e);
		}

		return convertView;
	}
	
	private static class KeyValueHolder {
		TextView	valueView;
		TextView	idView;
        ImageView deleteButton;
	}

}
