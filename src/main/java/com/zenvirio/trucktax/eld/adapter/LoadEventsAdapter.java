/*
 * Drives an expandable list with one group per load JSON object and one child per entry in that
 * load's "eventList". Group rows show the load number, the count of comma-separated co-drivers,
 * and the start and end dates. Child rows show the event time plus duty status, origin and record
 * status names resolved through EldHelper. Events are parsed again from the load each time they
 * are needed, so nothing is cached and edits to the load objects appear on the next bind. Tapping
 * a child opens the co-driver dialog for its load through DialogController, with the fragment
 * passed along.
 */
package com.zenvirio.trucktax.eld.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvirio.rathbone.eld.R;
import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.activity.fragment.SelfInspectionFragment;
import com.zenvirio.trucktax.eld.dialogs.DialogController;
import com.zenvirio.trucktax.eld.util.DateTimeUtils;
import com.zenvirio.trucktax.eld.util.EldHelper;
import com.zenvirio.trucktax.eld.util.ErrorLogger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Load Events Adapter
 * <p>
 * Holds loads and their events for an expandable list
 * of loads shared with co drivers
 *
 */
public class LoadEventsAdapter extends BaseExpandableListAdapter {

    private AppController controller;
    private SelfInspectionFragment fragment;
    /**
     * Kept by reference; group positions index it directly.
     */
    private List<JSONObject> loads;

    public LoadEventsAdapter(AppController context, SelfInspectionFragment fragment, List<JSONObject> loads) {
        controller = context;
        this.fragment = fragment;
        this.loads = loads;
    }

    public JSONObject getLoad(int loadPosition) {
        return loads.get(loadPosition);
    }

    /**
     * Going through toString handles "eventList" stored as a JSONArray or as a JSON string, and
     * each element likewise. The result is a new object, so changing it leaves the load untouched.
     * On JSONException it logs and returns null.
     */
    public JSONObject getEvent(int groupPosition, int childPosition) {
        JSONObject newEvent = null;
        try {
            JSONObject load = loads.get(groupPosition);
            JSONArray eventList = new JSONArray(load.get("eventList").toString());
            newEvent = new JSONObject(eventList.getString(childPosition));
        } catch (JSONException ex) {
            ErrorLogger.logError(ex);
        }
        return newEvent;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getEvent(groupPosition, childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, consistent with hasStableIds returning false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final LayoutInflater inflater = (LayoutInflater) controller.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ChildHolder holder = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.self_ins_co_driver_child, null);
            holder = new ChildHolder();
            holder.layout = (LinearLayout) convertView.findViewById(R.id.lLayout_child_1);
            holder.dateText = (TextView) holder.layout.findViewById(R.id.tv_date_val);
            holder.originText = (TextView) holder.layout.findViewById(R.id.tv_origin_val);
            holder.dutyStatusText = (TextView) holder.layout.findViewById(R.id.tv_duty_status_val);
            holder.statusText = (TextView) holder.layout.findViewById(R.id.tv_status_val);
            convertView.setTag(holder);
        } else {
            holder = (ChildHolder) convertView.getTag();
        }

        try {
            JSONObject event = getEvent(groupPosition, childPosition);
            // A new helper is built for each child bind, and it resolves the event's type, code,
            // origin and status into display names.
            EldHelper helper = new EldHelper(controller, false);

            holder.dateText.setText(DateTimeUtils.formatLocalTime(event.getLong("homeTerminalTime"), "MM/dd HH:mm"));
            holder.dutyStatusText.setText(helper.getDutyStatusName(event.getString("eventType"), event.getString("eventCode")));
            holder.originText.setText(helper.getEventSourceName(event.getString("recordOrigin")));
            holder.statusText.setText(helper.getRequestStatusName(event.getString("recordStatus")));
            // Stores eventSeqId as the layout's view id, which the click handler reads back
            // through getId for its toast.
            holder.layout.setId(event.getInt("eventSeqId"));
            // The tag encodes both positions as "group`child", so group 1, child 3 becomes "1`3".
            // It is rewritten on every bind, so a recycled row always carries its current
            // positions.
            holder.layout.setTag(groupPosition + "`" + childPosition);
            holder.layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    int gPos = Integer.parseInt(view.getTag().toString().split("`")[0]);
                    int cPos = Integer.parseInt(view.getTag().toString().split("`")[1]);
                    Toast.makeText(controller, "Child clicked " + view.getId() + ":" + gPos + ":" + cPos, Toast.LENGTH_SHORT).show();
                    DialogController dialogController = new DialogController(controller, fragment);
                    // The dialog is shown only when showCoDriverPopup returns true for the tapped
                    // child's load.
                    if (dialogController.showCoDriverPopup(loads.get(gPos))) {
                        dialogController.showDialog(dialogController.coDriverDialog);
                    }
                }
            });

        } catch (JSONException ex) {
            ErrorLogger.logError(ex);
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Stays 0 on JSONException, so a load without a readable "eventList" shows no children.
        int childrenCount = 0;

        try {
            JSONObject load = loads.get(groupPosition);
            JSONArray eventList = new JSONArray(load.get("eventList").toString());
            childrenCount = eventList.length();
        } catch (JSONException ex) {
            ErrorLogger.logError(ex);
        }

        return childrenCount;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return getLoad(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return loads.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final LayoutInflater inflater = (LayoutInflater) controller.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        GroupHolder holder = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.self_ins_co_driver_parent, null);
            holder = new GroupHolder();
            holder.layout = (LinearLayout) convertView.findViewById(R.id.lLayout_parent);
            holder.loadNumberText = (TextView) convertView.findViewById(R.id.tv_load_number_val);
            holder.coDriverCountText = (TextView) convertView.findViewById(R.id.tv_no_co_driver_val);
            holder.startDateText = (TextView) convertView.findViewById(R.id.tv_start_date_val);
            holder.endDateText = (TextView) convertView.findViewById(R.id.tv_end_date_val);
            convertView.setTag(holder);
        } else {
            holder = (GroupHolder) convertView.getTag();
        }

        try {
            JSONObject load = loads.get(groupPosition);
            holder.loadNumberText.setText(load.getString("load_no"));
            String coDrivers = load.getString("co_drivers");
            // The count is the number of comma-separated parts. "a,b" gives 2, and "a,b," also
            // gives 2 because split drops trailing empty strings. An empty string gives 0.
            String codriver[] = coDrivers.isEmpty() ? new String[0] : coDrivers.split(",");
            holder.coDriverCountText.setText(String.valueOf(codriver.length));
            holder.startDateText.setText(DateTimeUtils.formatLocalTime(load.getLong("start_date"), "MM-dd-yyyy"));
            long endDate = load.getLong("end_date");
            // An end_date of 0 or less shows "-", while start_date is always formatted.
            holder.endDateText.setText(endDate > 0 ? DateTimeUtils.formatLocalTime(endDate, "MM-dd-yyyy") : "-");
        } catch (JSONException ex) {
            ErrorLogger.logError(ex);
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children report themselves as not selectable. Taps reach the listener set on each
        // child's own layout instead.
        return false;
    }

    private static class GroupHolder {

        private TextView loadNumberText, coDriverCountText, startDateText, endDateText;
        private LinearLayout layout;

    }

    private static class ChildHolder {

        private TextView dateText, originText, dutyStatusText, statusText;
        private LinearLayout layout;

    }
}
