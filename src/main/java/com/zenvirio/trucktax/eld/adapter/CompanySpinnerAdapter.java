/*
 * Fills a spinner from a JSONArray of strings shaped "id`name", splitting each string on the
 * backtick. getView puts the id and name parts into two text views and sets the same disabled
 * status icon on every row. getItemId parses the id part as a long, and getItem returns the whole
 * record string. The array is kept by reference, so changes the caller makes to it appear on the
 * next bind.
 */
package com.zenvirio.trucktax.eld.adapter;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvirio.rathbone.eld.R;
import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.util.EldHelper;
import com.zenvirio.trucktax.eld.util.ErrorLogger;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Spinner Adapter for Co Drivers
 * <p>
 * Custom spinner layout for Co Drivers dropdown. In the <b>coDrivers</b> array,
 * each record will be in this format {codriver_id`name}
 *
 */
public class CompanySpinnerAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private AppController controller;
    private JSONArray coDrivers;
    private final String logTag = "CompanySpinnerAdapter";

    /**
     * The AppController serves as the context for the inflater and for the resources and theme
     * used to load the icon.
     */
    public CompanySpinnerAdapter(AppController mainContext, JSONArray codriverArray) {
        Log.i(EldHelper.logTag, "Entering " + logTag + " - CompanySpinnerAdapter");
        coDrivers = codriverArray;
        controller = mainContext;
        inflater = LayoutInflater.from(mainContext);
        Log.i(EldHelper.logTag, "Exiting " + logTag + " - CompanySpinnerAdapter");
    }

    /**
     * Returns the raw record, for example "42`Sam", or null after logging a JSONException.
     */
    public String getCoDriver(int position) {
        String coDriver = null;
        try {
            coDriver = coDrivers.getString(position);
        } catch (JSONException ex) {
            ErrorLogger.logError(ex);
        }
        return coDriver;
    }

    @Override
    public int getCount() {
        return coDrivers.length();
    }

    @Override
    public Object getItem(int i) {
        return getCoDriver(i);
    }

    @Override
    public long getItemId(int i) {
        // Starts as {"0"} so that a JSONException gives id 0. For "42`Sam" the split gives ["42",
        // "Sam"] and the id is 42. A first part that is not a number makes parseLong throw
        // NumberFormatException, which is not caught here.
        String codriver[] = {"0"};
        try {
            codriver = this.coDrivers.getString(i).split("`");
        } catch (JSONException ex) {
            ErrorLogger.logError(ex);
        }
        return Long.parseLong(codriver[0]);
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {

        ViewHolder holder = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.spinner_co_driver, null);
            holder = new ViewHolder();
            holder.nameText = (TextView) convertView.findViewById(R.id.co_driver_name);
            holder.idText = (TextView) convertView.findViewById(R.id.co_driver_id);
            holder.statusIcon = (ImageView) convertView.findViewById(R.id.co_driver_status_icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        try {
            Log.d(EldHelper.logTag, "1CO driver: " + i + ":" + this.coDrivers.getString(i));
            // The name is read from index 1, so every record must contain a backtick: "7`Lee"
            // shows id "7" and name "Lee".
            String[] coDriverRecord = this.coDrivers.getString(i).split("`");
            Log.d(EldHelper.logTag, "CO driver: " + i + ":" + coDriverRecord[0] + ":" + coDriverRecord[1]);
            holder.idText.setText(coDriverRecord[0]);
            holder.nameText.setText(coDriverRecord[1]);
            // The drawable is loaded with the app theme and is the same for every record.
            Drawable statusIcon = controller.getResources().getDrawable(R.drawable.status_icon_disable, controller.getTheme());
            holder.statusIcon.setBackground(statusIcon);
        } catch (JSONException ex) {
            ErrorLogger.logError(ex);
        }

        return convertView;
    }

    private static class ViewHolder {
        private TextView idText;
        private TextView nameText;
        private ImageView statusIcon;
    }
}
