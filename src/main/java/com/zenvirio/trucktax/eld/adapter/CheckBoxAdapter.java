/*
 * Backs a list of check boxes with the static accessories list of JSON objects, each row showing
 * the object's "accessory_name" and its "checked" flag. getView inflates a row once and keeps its
 * CheckBox in a ViewHolder, then rebinds text, state and colour on every call. The listener set at
 * inflation writes each toggle back into the JSON object at the position stored in the box's tag.
 * Because the list is static, every instance reads the same data, and other code must fill it
 * before rows are requested.
 */
package com.zenvirio.trucktax.eld.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.zenvirio.rathbone.eld.R;
import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.util.ErrorLogger;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Check Box Adapter
 * <p>
 * Holds data for the list which is used to
 * display Items associated with checkBox widget
 *
 */

public class CheckBoxAdapter extends BaseAdapter {

    private AppController controller;
    private Context context;
    /**
     * getCount treats null as an empty list, but getItem and getView index it directly, so they
     * need a non-null list that holds the requested position.
     */
    public static ArrayList<JSONObject> accessories;

    public CheckBoxAdapter(Context context) {
        this.context = context;
        // The cast requires the application object to be an AppController.
        controller = (AppController) context.getApplicationContext();
    }

    @Override
    public int getCount() {
        if (accessories != null)
            return accessories.size();
        return 0;
    }

    @Override
    public Object getItem(int i) {
        return accessories.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        JSONObject item = accessories.get(position);
        final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder holder = null;

        if (view == null) {
            view = layoutInflater.inflate(R.layout.dvir_accessories_list_checkbox, null);
            holder = new ViewHolder();
            holder.checkBox = (CheckBox) view.findViewById(R.id.dvir_adapter_accessories_checkbox);
            // The listener is created once per inflated row and survives recycling, so it must
            // look up its item through the tag rather than a captured position.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    controller.getSyncSettings().refresh();
                    int getPosition = (Integer) buttonView.getTag();
                    try {
                        // Replaces the "checked" key in the shared object, so the next bind shows
                        // the new state.
                        accessories.get(getPosition).put("checked", isChecked);
                    } catch (JSONException ex) {
                        ErrorLogger.logError(ex);
                    }
                }
            });
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Recycled rows must point at the item they now show
        holder.checkBox.setTag(position);

        try {
            // If a key is missing, the exception is logged and the remaining setters are skipped,
            // so a recycled row can keep its previous text or colour.
            holder.checkBox.setText(item.getString("accessory_name"));
            // Runs after the tag is set, so if it changes the box's state, the listener writes the
            // same value back into this item rather than the row's old one.
            holder.checkBox.setChecked(item.getBoolean("checked"));
            holder.checkBox.setTextColor(Color.parseColor("#FFFFFF"));
        } catch (JSONException ex) {
            ErrorLogger.logError(ex);
        }

        return view;
    }

    private static class ViewHolder {
        CheckBox checkBox;
    }
}
