/*
 * Backs an expandable list of duty log entries held as JSON objects. Each group row summarizes one
 * log, and its single child either shows the recorded edit history or offers editing controls.
 * getChildView picks the child layout from the log's "editHistoryAvailable" flag and wires the
 * edit buttons, whose clicks move the shared editMode field through its steps. The save button
 * validates input for the current mode and hands a JSON request to saveSplitPage, which passes it
 * to EditLogHandler. Splitting a log takes two steps: a split count is entered first, then one row
 * per split is built with numeric view ids that buildSplitJson later reads back. The child view
 * and its validation read the log at SelfInspectionFragment.selectedGroup, not the position passed
 * in.
 */
package com.zenvirio.trucktax.eld.adapter;

import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zenvirio.rathbone.eld.R;
import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.activity.fragment.DateTimePickerFragment;
import com.zenvirio.trucktax.eld.activity.fragment.SelfInspectionFragment;
import com.zenvirio.trucktax.eld.util.DateFormats;
import com.zenvirio.trucktax.eld.util.DateTimeUtils;
import com.zenvirio.trucktax.eld.util.ErrorLogger;
import com.zenvirio.trucktax.eld.util.edit.EditLogHandler;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.zenvirio.trucktax.eld.util.EldHelper.logTag;

/**
 * Custom adapter class for rendering the expandable listview of driver logs
 * <h3>DutyLog Expandable ListView</h3> Class is used for creating/inflating
 * expandable listview for Self-Inspection module. It can be divided into
 * two areas.
 * <ol>
 * <li>Parent Window</li>
 * <li>Child Window</li> <br/>
 * </ol>
 * Parent window shows the high level details of a log.
 * Some of the items displayed in parent window are
 * <ul>
 * <li>Duty Status</li>
 * <li>Start Date</li>
 * <li>Hours</li>
 * <li>Origin</li>
 * <li>Location Description</li>
 * </ul>
 * Child window shows either the edit controls or the edit history of the log.
 */
public class DutyLogAdapter extends BaseExpandableListAdapter {
    /**
     * Used as the Context for the layout inflater, resources and drawables, and as the source of
     * the hosting activity for spinner adapters and the picker's fragment manager.
     */
    private AppController appController;
    /**
     * getGroupCount returns its size, group rows read entries by position, and the child view and
     * edit actions read the entry at SelfInspectionFragment.selectedGroup.
     */
    private List<JSONObject> logs; // List of converted JSON from logs
    /**
     * editMode is one field shared by every edit child. 0 means no edit panel is open, and 3 is
     * only reached after a valid split count is saved in mode 2. splitCount holds that count and
     * tells buildSplitJson how many split rows to read.
     */
    private int selectedGroup = 0, editMode = 0, splitCount = 0; // editMode: 1 Duty Status; 2 Split Hours; 3 Split times; 4 Location Desc.; 5 Delete
    private View currentSplitView;
    /**
     * Supplies localized validation messages and is handed to each EditLogHandler.
     */
    private SelfInspectionFragment logFragment;

    /**
     * Constructor - Used for passing required parameters
     *
     * @param appController application context
     * @param logFragment   fragment page
     * @param logs          parsed log entries
     */
    public DutyLogAdapter(AppController appController,
                          SelfInspectionFragment logFragment, List<JSONObject> logs) {
        this.appController = appController;
        this.logs = logs;
        this.logFragment = logFragment;
    }

    /**
     * Return the log at the given position
     *
     * @param groupPosition index position
     * @return log as JSON object
     */
    public JSONObject getLog(int groupPosition) {
        // Throws IndexOutOfBoundsException for a position outside the list; getGroup delegates
        // here.
        return logs.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.logs.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every group has exactly one child, which is either the history view or the edit view.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return getLog(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getChildLog(groupPosition, childPosition);
    }

    public JSONObject getChildLog(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Positions double as ids, and hasStableIds returns false because an id follows the
        // position, not the log.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        final GroupHolder holder;
        LayoutInflater infalInflater = (LayoutInflater) appController
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The row's views are looked up and cached in a GroupHolder only for a fresh row. A
        // recycled row carries its holder as the tag, so findViewById runs once per row view.
        if (convertView == null) {
            convertView = infalInflater.inflate(
                    R.layout.self_ins_exp_lv_parent, null);
            holder = new GroupHolder();
            holder.statusText = convertView.findViewById(R.id.tv_status_val);
            holder.dateText = convertView.findViewById(R.id.tv_date_val);
            holder.hoursText = convertView.findViewById(R.id.tv_hours_val);
            holder.originText = convertView.findViewById(R.id.tv_origin_val);
            holder.locDescText = convertView.findViewById(R.id.tv_loc_desc_val);
            holder.groupLayout = convertView.findViewById(R.id.lLayout_parent);
            holder.indicatorImage = convertView.findViewById(R.id.iv_group_indicator);
            convertView.setTag(holder);
        } else {
            holder = (GroupHolder) convertView.getTag();
        }
        try {
            JSONObject log = logs.get(groupPosition);
            // Each field falls back to "-" when its key is absent from the log.
            holder.statusText.setText((log.has("dutyStatus") && log.getString("dutyStatus") != null) ? log.getString("dutyStatus") : "-");
            holder.dateText.setText((log.has("eventStartDate") && log.getString("eventStartDate") != null) ? log.getString("eventStartDate") : "-");
            holder.hoursText.setText((log.has("dutyHours") && log.getString("dutyHours") != null) ? log.getString("dutyHours") : "-");
            holder.originText.setText((log.has("origin") && log.getString("origin") != null) ? log.getString("origin") : "-");
            holder.locDescText.setText((log.has("locationDescription") && log.getString("locationDescription") != null) ? log.getString("locationDescription") : "-");
            // Logs whose flag is true get the gray background; logs without the flag, or with it
            // false, get the disabled color.
            holder.groupLayout.setBackgroundColor(log.has("editHistoryAvailable") &&
                    log.getBoolean("editHistoryAvailable") ?
                    appController.getResources().getColor(R.color.colorGray) : appController.getResources().getColor(R.color.colorDisabled));
            // From API 21 the drawable is loaded with the application context's theme, and older
            // versions use the overload without a theme. The arrow points up while the group is
            // expanded.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.indicatorImage.setImageDrawable(appController.getResources().getDrawable(isExpanded ? R.drawable.ic_keyboard_arrow_up_white_24dp : R.drawable.ic_keyboard_arrow_down_white_24dp, appController.getActivity().getApplicationContext().getTheme()));
            } else {
                holder.indicatorImage.setImageDrawable(appController.getResources().getDrawable(isExpanded ? R.drawable.ic_keyboard_arrow_up_white_24dp : R.drawable.ic_keyboard_arrow_down_white_24dp));
            }
        } catch (JSONException ex) {
            // A JSONException stops binding at that field; it is logged and the row is returned as
            // bound so far.
            ErrorLogger.logError(ex);
        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        LayoutInflater infalInflater = (LayoutInflater) appController
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ChildEditHolder holder;
        ChildDataHolder dataHolder;
        // The log comes from the fragment's static selectedGroup, not groupPosition, so the child
        // reflects the log the fragment marked as selected.
        final JSONObject log = logs.get(SelfInspectionFragment.selectedGroup);
        final boolean isDataLog;
        try {
            // False when "editHistoryAvailable" is absent, so such a log gets the editor.
            isDataLog = log.optBoolean("editHistoryAvailable");
            // A recycled view is reused only if its tag holder matches the kind this log needs.
            // Otherwise it is dropped so that a new layout of the right kind is inflated below.
            // For example, a view tagged with ChildEditHolder that is offered for a log with edit
            // history is discarded.
            if (convertView != null) {
                if (isDataLog) {
                    if (convertView.getTag() instanceof ChildDataHolder) {
                        dataHolder = (ChildDataHolder) convertView.getTag();
                        holder = null;
                    } else {
                        convertView = null;
                        dataHolder = null;
                        holder = null;
                    }
                } else {
                    if (convertView.getTag() instanceof ChildEditHolder) {
                        holder = (ChildEditHolder) convertView.getTag();
                        dataHolder = null;
                    } else {
                        convertView = null;
                        dataHolder = null;
                        holder = null;
                    }
                }
            } else {
                // Both holders are assigned on every path so that Java's definite-assignment rule
                // allows them to be used later in the method.
                dataHolder = null;
                holder = null;
            }
            if (convertView == null) {
                if (isDataLog) {
                    // History child: its views are looked up once and kept in ChildDataHolder, and
                    // the content is filled in further down on every bind.
                    convertView = infalInflater
                            .inflate(R.layout.self_ins_exp_lv_data, null);
                    dataHolder = new ChildDataHolder();
                    JSONObject history = new JSONObject(log.getString("history"));
                    boolean isSingle = history.getString("type").equals("dutyStatus");
                    dataHolder.singleLayout = convertView.findViewById(R.id.edit_data_single);
                    dataHolder.eventText = convertView.findViewById(R.id.edit_data_event);
                    dataHolder.locText = convertView.findViewById(R.id.edit_data_loc);
                    dataHolder.locLabel = convertView.findViewById(R.id.tv_loc_label);
                    dataHolder.splitLayout = convertView.findViewById(R.id.edit_data_split);
                    dataHolder.splitContainer = convertView.findViewById(R.id.edit_data_split_layout);
                    convertView.setTag(dataHolder);
                } else {
                    // Edit child: all the listeners below are attached only here, at inflation,
                    // and capture editHolder, so a recycled edit view keeps handlers bound to its
                    // own views.
                    convertView = infalInflater
                            .inflate(R.layout.self_ins_exp_lv_edit, null);
                    final ChildEditHolder editHolder = new ChildEditHolder();
                    editHolder.editHeaderLayout = convertView.findViewById(R.id.lLayout_edit_header);
                    editHolder.dutyStatusButton = convertView.findViewById(R.id.btn_duty_status);
                    editHolder.locDescButton = convertView.findViewById(R.id.btn_loc_desc);
                    editHolder.deleteButton = convertView.findViewById(R.id.btn_delete);
                    editHolder.splitHoursButton = convertView.findViewById(R.id.btn_split_hours);
                    editHolder.dutyStatusLayout = convertView.findViewById(R.id.lLayout_duty_status);
                    editHolder.splitHoursLayout = convertView.findViewById(R.id.lLayout_split_hours);
                    editHolder.splitTimeLayout = convertView.findViewById(R.id.lLayout_split_time);
                    editHolder.dutyStatusHeading = convertView.findViewById(R.id.tv_duty_status_heading);
                    editHolder.editErrorText = convertView.findViewById(R.id.tv_edit_error);
                    editHolder.buttonLayout = convertView.findViewById(R.id.layout_btn);
                    editHolder.dutyStatusComments = convertView.findViewById(R.id.et_ds_comments);
                    editHolder.locDescComments = convertView.findViewById(R.id.et_ld_comments);
                    editHolder.splitHoursComments = convertView.findViewById(R.id.et_sh_comments);
                    editHolder.splitNumbers = convertView.findViewById(R.id.et_split_numbers);
                    editHolder.dutyStatusSpinner = convertView.findViewById(R.id.spinner_ds);
                    editHolder.cancelButton = convertView.findViewById(R.id.btn_cancel);
                    editHolder.saveButton = convertView.findViewById(R.id.btn_save);
                    editHolder.backButton = convertView.findViewById(R.id.btn_back);
                    // A freshly inflated editor starts with no panel open. Because editMode is
                    // shared, this also clears a mode left behind by another edit child.
                    editMode = 0;
                    View.OnClickListener onClickListener = new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Duty status and location description share one panel. Each case
                            // shows its own input and heading, and the common lines below then
                            // open the panel and hide the header buttons.
                            switch (v.getId()) {
                                case R.id.btn_duty_status:
                                    editMode = 1;
                                    editHolder.dutyStatusSpinner.setVisibility(View.VISIBLE);
                                    editHolder.dutyStatusHeading.setText(R.string.sef_ins_duty_status_edit);
                                    break;
                                case R.id.btn_loc_desc:
                                    editMode = 4;
                                    editHolder.locDescComments.setVisibility(View.VISIBLE);
                                    editHolder.dutyStatusHeading.setText(R.string.sef_ins_location_edit);
                                    break;
                            }
                            editHolder.dutyStatusLayout.setVisibility(View.VISIBLE);
                            editHolder.buttonLayout.setVisibility(View.VISIBLE);
                            editHolder.editHeaderLayout.setVisibility(View.GONE);
                        }
                    };
                    editHolder.dutyStatusButton.setOnClickListener(onClickListener);
                    editHolder.locDescButton.setOnClickListener(onClickListener);
                    editHolder.deleteButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Delete submits the log object from the list itself, so saveSplitPage
                            // writes the "page" key (5) into that entry.
                            editMode = 5;
                            saveSplitPage(SelfInspectionFragment.selectedGroup, logs.get(SelfInspectionFragment.selectedGroup));
                        }
                    });
                    // Shared by the split-hours button and the back button. Both return to the
                    // split-count step in mode 2 and clear any split rows built in mode 3, so
                    // going back discards entered times.
                    View.OnClickListener clickListener = new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            editMode = 2;
                            editHolder.splitHoursLayout.setVisibility(View.VISIBLE);
                            editHolder.splitTimeLayout.setVisibility(View.GONE);
                            editHolder.buttonLayout.setVisibility(View.VISIBLE);
                            editHolder.editHeaderLayout.setVisibility(View.GONE);
                            editHolder.backButton.setVisibility(View.GONE);
                            editHolder.splitHoursComments.setVisibility(View.GONE);
                            editHolder.splitTimeLayout.removeAllViews();
                        }
                    };

                    editHolder.splitHoursButton.setOnClickListener(clickListener);
                    editHolder.backButton.setOnClickListener(clickListener);

                    editHolder.cancelButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Closes whichever panel editMode says is open and returns to the
                            // header buttons.
                            resetEditViews(editHolder);
                        }
                    });

                    editHolder.saveButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Save acts on the step recorded in editMode. Modes 0 and 5 match no
                            // case and do nothing.
                            editHolder.editErrorText.setVisibility(View.GONE);
                            switch (editMode) {
                                case 1: // Duty Status
                                case 4: // Location Description
                                    String sDsComments = editHolder.dutyStatusComments.getText().toString();
                                    // Only the input of the active mode is read; the other one
                                    // stays empty.
                                    String selectedItem = "";
                                    if (editMode == 1) {
                                        selectedItem = editHolder.dutyStatusSpinner.getSelectedItem().toString();
                                    }
                                    String sLocDesc = "";
                                    if (editMode == 4) {
                                        sLocDesc = editHolder.locDescComments.getText().toString();
                                    }
                                    try {
                                        // Both keys are read for either mode. A missing location
                                        // description reads as "".
                                        String oldStatus = logs.get(SelfInspectionFragment.selectedGroup).getString("dutyStatus");
                                        String oLocDesc = logs.get(SelfInspectionFragment.selectedGroup).optString("locationDescription");
                                        String message = "";
                                        boolean isError = false;
                                        // The comment must be 4 to 60 characters after trimming,
                                        // so "ok " trims to 2 characters and fails. Messages from
                                        // several failed checks are joined with newlines.
                                        if (sDsComments.trim().length() < 4 || sDsComments.trim().length() > 60) {
                                            isError = true;
                                            message += logFragment.getStringResource(R.string.edit_comments_length_info);
                                        }
                                        if (editMode == 1) {
                                            // Choosing the log's current status is rejected.
                                            if (oldStatus.equals(selectedItem)) {
                                                isError = true;
                                                message += (message.length() > 0 ? "\n" : "") + "Please choose different Duty status than the original Duty Status!";
                                            }
                                        }
                                        if (editMode == 4) {
                                            // The new location description must be 5 to 60
                                            // characters after trimming.
                                            if (sLocDesc.trim().length() < 5 || sLocDesc.trim().length() > 60) {
                                                isError = true;
                                                message += (message.length() > 0 ? "\n" : "") + logFragment.getStringResource(R.string.location_comments_length_info);
                                            }
                                        }
                                        if (!isError) {
                                            editHolder.editErrorText.setVisibility(View.GONE);
                                            // The request holds either the old status, the new one
                                            // as editCode and its numeric eventCode, or the old
                                            // and new location descriptions. Both kinds carry the
                                            // creation time in epoch milliseconds.
                                            JSONObject json = new JSONObject();
                                            long timeMillis = Calendar.getInstance().getTimeInMillis();
                                            switch (editMode) {
                                                case 1: // Duty Status
                                                    json.put("dutyStatus", oldStatus);
                                                    json.put("editCode", selectedItem);
                                                    json.put("createdAt", timeMillis);
                                                    // dutyStatusCode does not return null here, because
                                                    // this spinner only offers the four names it maps.
                                                    json.put("eventCode", dutyStatusCode(selectedItem));
                                                    break;
                                                case 4: // Location Description
                                                    json.put("createdAt", timeMillis);
                                                    json.put("oLocationDescription", oLocDesc);
                                                    json.put("locationDescription", sLocDesc);
                                                    break;
                                            }
                                            // The comment is stored untrimmed, though its length
                                            // was checked after trimming.
                                            json.put("eventComments", editHolder.dutyStatusComments.getText().toString());
                                            json.put("eventSeqId", logs.get(SelfInspectionFragment.selectedGroup).getString("eventSeqId"));
                                            // Both modes use the "dutyStatus-" prefix; for
                                            // example, eventSeqId "17" gives editType
                                            // "dutyStatus-17".
                                            json.put("editType", "dutyStatus-" + logs.get(SelfInspectionFragment.selectedGroup).getString("eventSeqId"));
                                            saveSplitPage(SelfInspectionFragment.selectedGroup, json);
                                        } else {
                                            editHolder.editErrorText.setText(message);
                                            editHolder.editErrorText.setVisibility(View.VISIBLE);
                                        }
                                    } catch (JSONException ex) {
                                        ErrorLogger.logError(ex);
                                    }
                                    break;
                                case 2: // Split Hours
                                    editHolder.splitHoursComments.setVisibility(View.GONE);
                                    String splitCountS = editHolder.splitNumbers.getText().toString();
                                    boolean isErrorEditView = false;
                                    String message = "";
                                    // Any input that is not a whole number from 2 to 9 is
                                    // rejected here.
                                    int parsedSplitCount = 0;
                                    try {
                                        parsedSplitCount = Integer.parseInt(splitCountS.trim());
                                    } catch (NumberFormatException ignored) {
                                    }
                                    if (parsedSplitCount < 2 || parsedSplitCount > 9) {
                                        isErrorEditView = true;
                                        message += (message.length() > 0 ? "\n" : "") + "Please enter number of splits. Range 2 to 9.";
                                    }
                                    if (!isErrorEditView) {
                                        editHolder.editErrorText.setVisibility(View.GONE);
                                        // Rows from a previous attempt are removed before the
                                        // header and new rows are added, so the ids 0 to
                                        // splitCount*5-1 stay unique within the layout.
                                        editHolder.splitTimeLayout.removeAllViews();
                                        View splitTimeHeaderView = infalInflater
                                                .inflate(R.layout.spinner_split_hours_header, null);
                                        editHolder.splitTimeLayout.addView(splitTimeHeaderView);
                                        splitCount = parsedSplitCount;
                                        long logStartTime = 0, logEndTime = 0;
                                        JSONObject tLog = logs.get(SelfInspectionFragment.selectedGroup);
                                        try {
                                            // Start and end times are used for prefilling only
                                            // when both are present and non-zero. Otherwise the
                                            // first start and the last end keep the layout's
                                            // defaults.
                                            if (tLog.has("logEndTime") && tLog.getLong("logEndTime") != 0 && tLog.has("logStartTime") && tLog.getLong("logStartTime") != 0) {
                                                logStartTime = tLog.getLong("logStartTime");
                                                logEndTime = tLog.getLong("logEndTime");
                                                Log.d(logTag, "logStartTime: " + logStartTime + "; logEndTime: " + logEndTime);
                                            }
                                        } catch (JSONException ex) {
                                            ErrorLogger.logError(ex);
                                        }
                                        // Each split uses five view ids: start time, end time, duty status, location, comments
                                        for (int i = 0; i < splitCount; i++) {
                                            View splitView = infalInflater
                                                    .inflate(R.layout.spinner_split_hours, null);
                                            currentSplitView = splitView;
                                            // Ids are assigned by formula so that later code can
                                            // find a split's views without holding references. For
                                            // example, split 2 (i=2) uses 10 for its start time
                                            // and 11 for its end time, and below it uses 12, 13
                                            // and 14 for status, location and comments.
                                            final int splitTimeViewId = (i * 5);
                                            final int splitEndTimeViewId = (i * 5) + 1;
                                            splitView.findViewById(R.id.spinner_start_time).setId(splitTimeViewId);
                                            splitView.findViewById(R.id.spinner_end_time).setId(splitEndTimeViewId);
                                            View.OnClickListener listener = new View.OnClickListener() {

                                                @Override
                                                public void onClick(final View splitClickView) { // Split Views Pickers
                                                    // Clears any error border that buildSplitJson put on
                                                    // this end time before the picker opens.
                                                    editHolder.splitTimeLayout.findViewById(splitEndTimeViewId).setBackground(appController.getDrawable(R.drawable.border_bottom));
                                                    DateTimePickerFragment picker = new DateTimePickerFragment();
                                                    picker.setTargets(appController, new TimePickerDialog.OnTimeSetListener() {

                                                        @Override
                                                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                                            int index = ((splitClickView.getId() - 1) / 5) + 1; // Index of the next split, whose start time follows this end time
                                                            // The picked date is split on "/". The first two
                                                            // parts become the shown month and day, and the
                                                            // third is kept as the tag, which buildSplitJson
                                                            // appends to the text to parse it as "MM/dd HH:mm
                                                            // yyyy". The same value is copied to the next
                                                            // split's start so that consecutive splits meet;
                                                            // picking the end of split 0 (id 1) also fills id 5.
                                                            String[] shortTimeArr = picker.getSelectedDate().split("/");
                                                            splitClickView.setTag(shortTimeArr[2]);
                                                            splitClickView.getRootView().findViewById(index * 5).setTag(shortTimeArr[2]);
                                                            ((TextView) splitClickView).setText(shortTimeArr[0] + "/" + shortTimeArr[1] + " " + DateFormats.twoDigitFormat.format(hourOfDay) + ":" + DateFormats.twoDigitFormat.format(minute));
                                                            ((TextView) splitClickView.getRootView().findViewById(index * 5)).setText(shortTimeArr[0] + "/" + shortTimeArr[1] + " " + DateFormats.twoDigitFormat.format(hourOfDay) + ":" + DateFormats.twoDigitFormat.format(minute));
                                                        }
                                                    });

                                                    // (id-1)/5 is the clicked split's own index, so the
                                                    // search starts at that split's start time. For
                                                    // example, end id 11 gives 2, and the search checks
                                                    // id 10, then 5, then 0.
                                                    int previousSplitId = (splitClickView.getId() - 1) / 5;
                                                    String defaultFormat = ((TextView) splitClickView).getText().toString();
                                                    // An unset end time starts the picker from the
                                                    // latest earlier start that has a year tag; if none
                                                    // has one, the placeholder text is passed on. A time
                                                    // that is already set passes its text plus its year
                                                    // tag.
                                                    if (defaultFormat.equals("MM/DD HH:MM")) {
                                                        // Start the picker from the nearest split start time that is already set
                                                        while (previousSplitId >= 0) {
                                                            TextView startSpinnerTV = ((TextView) editHolder.splitTimeLayout.findViewById(previousSplitId * 5));
                                                            if (startSpinnerTV.getTag() != null) {
                                                                defaultFormat = startSpinnerTV.getText().toString() + " " + startSpinnerTV.getTag();
                                                                break;
                                                            }
                                                            previousSplitId--;
                                                        }
                                                    } else {
                                                        defaultFormat += (splitClickView.getTag() != null && splitClickView.getTag().toString().trim().length() > 0 ? (" " + splitClickView.getTag().toString()) : "");
                                                    }
                                                    Bundle extras = new Bundle();
                                                    extras.putInt("viewId", splitClickView.getId());
                                                    extras.putString("currentDate", defaultFormat);
                                                    // The picker opens without minimum or maximum date
                                                    // limits, and range checking happens only in
                                                    // buildSplitJson.
                                                    extras.putBoolean("setMinDate", false);
                                                    extras.putBoolean("setMaxDate", false);
                                                    picker.setArguments(extras);
                                                    picker.show(appController.getActivity().getFragmentManager(), "dateTimePicker");
                                                }
                                            };
                                            TextView endTime = splitView.findViewById(splitEndTimeViewId);
                                            endTime.setText("MM/DD HH:MM");
                                            // Only the end times of splits before the last one get
                                            // a picker. The last split's end keeps the log end
                                            // time filled in below.
                                            if (i < splitCount - 1) {
                                                final TextView endTimeView = splitView.findViewById(splitEndTimeViewId); // End time of every split except the last
                                                endTimeView.setOnClickListener(listener);
                                            }
                                            // The status spinner, location field and comments
                                            // field take the next three ids after the end time.
                                            final Spinner splitSpinner = splitView.findViewById(R.id.spinner_split_hours);
                                            splitSpinner.setId(splitEndTimeViewId + 1);
                                            splitView.findViewById(R.id.spinner_loc_desc).setId(splitEndTimeViewId + 2);
                                            splitView.findViewById(R.id.spinner_event_comments).setId(splitEndTimeViewId + 3);
                                            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(appController.getActivity(),
                                                    android.R.layout.simple_spinner_item, getDutyStatusNames());
                                            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                            splitSpinner.setAdapter(dataAdapter);
                                            splitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                                                @Override
                                                public void onItemSelected(
                                                        AdapterView<?> parentView, View selectedItemView,
                                                        int position, long id) {
                                                    // Selecting an item replaces the red validation tint
                                                    // that buildSplitJson applies to a repeated status.
                                                    splitSpinner.getBackground().setColorFilter(appController.getResources().getColor(R.color.colorDefaultText),
                                                            PorterDuff.Mode.SRC_ATOP);
                                                    splitSpinner.setSelection(position);
                                                }

                                                @Override
                                                public void onNothingSelected(
                                                        AdapterView<?> parentView) {
                                                }
                                            });
                                            editHolder.splitTimeLayout.addView(splitView);
                                        }
                                        //Check logStart & End Time to displayed as default value in Split base start & end time.
                                        for (int i = 0; i < splitCount * 5; i++) {
                                            // Only two ids get defaults: 0, the first split's
                                            // start, from logStartTime, and splitCount*5-4, the
                                            // last split's end (id 11 with 3 splits). Each text is
                                            // set as MM/dd HH:mm with the year in the tag,
                                            // matching the format buildSplitJson parses.
                                            if (i == 0) {
                                                TextView dateTimeStartSpinnerTV = ((TextView) editHolder.splitTimeLayout.findViewById(i));
                                                if (logStartTime != 0) {
                                                    dateTimeStartSpinnerTV.setText(DateTimeUtils.formatLocalTime(logStartTime, "MM/dd HH:mm"));
                                                    dateTimeStartSpinnerTV.setTag(DateTimeUtils.formatLocalTime(logStartTime, "yyyy"));
                                                }
                                            }
                                            if (i == (splitCount * 5) - 4) {
                                                TextView dateTimeEndSpinnerTV = ((TextView) editHolder.splitTimeLayout.findViewById(i));
                                                if (logEndTime != 0) {
                                                    dateTimeEndSpinnerTV.setText(DateTimeUtils.formatLocalTime(logEndTime, "MM/dd HH:mm"));
                                                    dateTimeEndSpinnerTV.setTag(DateTimeUtils.formatLocalTime(logEndTime, "yyyy"));
                                                }
                                            }
                                        }
                                        // Moves to the second step: the count field is hidden, the
                                        // rows and back button are shown, and Save now runs case
                                        // 3.
                                        editHolder.backButton.setVisibility(View.VISIBLE);
                                        editHolder.splitTimeLayout.setVisibility(View.VISIBLE);
                                        editHolder.splitHoursLayout.setVisibility(View.GONE);
                                        editMode = 3;
                                    } else {
                                        editHolder.editErrorText.setText(message);
                                        editHolder.editErrorText.setVisibility(View.VISIBLE);
                                    }
                                    break;
                                case 3: // Save button of 2nd step
                                    // buildSplitJson returns null after showing its own error;
                                    // nothing is then submitted and the rows stay open for
                                    // correction. Unlike the other saves, this one passes
                                    // groupPosition as the index.
                                    JSONObject splitJson = buildSplitJson(editHolder);
                                    if (splitJson != null) {
                                        Log.d(logTag, "Split validation result: " + splitJson.toString());
                                        saveSplitPage(groupPosition, splitJson);
                                    }
                                    break;
                            }
                        }
                    });
                    // The single-status spinner uses its own item layout but the same four names
                    // as the split spinners.
                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(appController.getActivity(), R.layout.spinner_single_text, getDutyStatusNames());
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    editHolder.dutyStatusSpinner.setAdapter(dataAdapter);
                    editHolder.dutyStatusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(
                                AdapterView<?> parentView, View selectedItemView,
                                int position, long id) {
                            editHolder.dutyStatusSpinner.setSelection(position);
                        }

                        @Override
                        public void onNothingSelected(
                                AdapterView<?> parentView) {
                        }
                    });
                    convertView.setTag(editHolder);
                    holder = editHolder;
                }
            }
            // The content is rebound on every call, whether the view was just inflated or
            // recycled.
            if (isDataLog) {
                JSONObject history = new JSONObject(log.getString("history"));
                // Duty status changes and deletes share the single-value layout; any other history
                // type is shown as a table of splits.
                boolean isSingle = history.getString("type").equals("dutyStatus") || history.getString("type").equals("delete");
                if (isSingle) {
                    dataHolder.splitLayout.setVisibility(View.GONE);
                    dataHolder.singleLayout.setVisibility(View.VISIBLE);
                    // If the history holds more than one of these keys, the later block wins,
                    // because each block switches the visible layout.
                    if (history.has("eventCode")) {
                        convertView.findViewById(R.id.edit_data_event_layout).setVisibility(View.VISIBLE);
                        convertView.findViewById(R.id.edit_data_loc_layout).setVisibility(View.GONE);
                        dataHolder.eventText.setText(getDutyStatusName(history.getInt("eventCode")));
                    }
                    if (history.has("locationDescription")) {
                        convertView.findViewById(R.id.edit_data_loc_layout).setVisibility(View.VISIBLE);
                        convertView.findViewById(R.id.edit_data_event_layout).setVisibility(View.GONE);
                        convertView.findViewById(R.id.tv_loc_label).setVisibility(View.VISIBLE);
                        dataHolder.locText.setText(history.getString("locationDescription"));
                    }
                    // The delete text reuses the location row with its label hidden.
                    if (history.has("delete")) {
                        convertView.findViewById(R.id.edit_data_loc_layout).setVisibility(View.VISIBLE);
                        convertView.findViewById(R.id.edit_data_event_layout).setVisibility(View.GONE);
                        convertView.findViewById(R.id.tv_loc_label).setVisibility(View.GONE);
                        dataHolder.locText.setText(history.getString("delete"));
                    }
                } else {
                    dataHolder.splitLayout.setVisibility(View.VISIBLE);
                    dataHolder.singleLayout.setVisibility(View.GONE);
                    // The container is emptied first because a recycled view still holds rows from
                    // the log it showed before.
                    dataHolder.splitContainer.removeAllViews();
                    View splitTimeHeaderView = infalInflater
                            .inflate(R.layout.spinner_confirm_split_hours_header, null);
                    dataHolder.splitContainer.addView(splitTimeHeaderView);
                    // eventLog is stored as a JSON array in string form, and each element is
                    // parsed again from its string.
                    JSONArray splitArray = new JSONArray(history.getString("eventLog"));
                    int itemCount = splitArray.length();
                    for (int i = 0; i < itemCount; i++) {
                        JSONObject jsonObject = new JSONObject(splitArray.get(i).toString());
                        View splitView = infalInflater
                                .inflate(R.layout.spinner_confirm_split_hours, null);
                        ((TextView) splitView.findViewById(R.id.event_code)).setText(getDutyStatusName(jsonObject.getInt("eventCode")));
                        ((TextView) splitView.findViewById(R.id.event_start)).setText(DateTimeUtils.formatLocalTime(jsonObject.getLong("homeTerminalDate"), "MM/dd/yyyy HH:mm"));
                        // A split ends where the next one starts, and the last one ends at the
                        // log's logEndTime. Entries at 08:00, 10:00 and 11:00 with logEndTime
                        // 12:00 give the rows 08:00-10:00, 10:00-11:00 and 11:00-12:00.
                        long endTime = (i < (itemCount - 1)) ? new JSONObject(splitArray.get(i + 1).toString()).getLong("homeTerminalDate") : log.getLong("logEndTime");
                        ((TextView) splitView.findViewById(R.id.event_end)).setText(DateTimeUtils.formatLocalTime(endTime, "MM/dd/yyyy HH:mm"));
                        dataHolder.splitContainer.addView(splitView);
                    }

                }
            } else {
                if (!"eldrathbone".startsWith("aobrd")) {
                    // The location description button is enabled only when the log has a latitude
                    // whose trimmed value is a single character. Its text color follows the same
                    // test.
                    holder.locDescButton.setEnabled(log.has("latitude") && (log.getString("latitude").trim().length() == 1));
                    holder.locDescButton.setTextColor(appController.getResources().getColor(log.has("latitude") && (log.getString("latitude").trim().length() == 1) ? R.color.colorDefaultText : R.color.colorDisabledText));
                }
                // Split hours is disabled when hasNextLog is false, or when logEndTime is absent,
                // empty or "0". A log with logEndTime "0" therefore shows a gray button that
                // cannot be clicked, and a log without hasNextLog is judged by logEndTime alone.
                holder.splitHoursButton.setEnabled(((log.has("hasNextLog") && !log.getBoolean("hasNextLog")) ||
                        !log.has("logEndTime") ||
                        (log.getString("logEndTime").equals("") ||
                                (log.getString("logEndTime").equals("0") ||
                                        log.getString("logEndTime") == null))) ? false : true);
                holder.splitHoursButton.setTextColor(appController.getResources().getColor(((log.has("hasNextLog") && !log.getBoolean("hasNextLog")) ||
                        !log.has("logEndTime") ||
                        (log.getString("logEndTime").equals("") ||
                                (log.getString("logEndTime").equals("0") ||
                                        log.getString("logEndTime") == null))) ? R.color.colorDisabledText : R.color.colorDefaultText));

                // Binding also closes any open edit panel, so recycling or redrawing the child
                // returns it to the header buttons.
                resetEditViews(holder);
            }
        } catch (JSONException ex) {
            // A JSONException, for example from a missing or malformed history, is logged and the
            // view is returned as bound so far.
            ErrorLogger.logError(ex);
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows report as not selectable, so interaction goes through the buttons inside the
        // edit view.
        return false;
    }

    /**
     * Hand the edited log over to the edit handler, together with the current edit mode as page
     *
     * @param position index of the edited log
     * @param json     edit details
     */
    private void saveSplitPage(int position, JSONObject json) {
        // A new handler is created for each submission. The current editMode is written into the
        // request as "page": 1 for duty status, 4 for location, 5 for delete and 3 for splits. The
        // request is submitted only when prepare returns true.
        EditLogHandler editLogHandler = new EditLogHandler(appController, logFragment);
        try {
            logs.get(position);
            json.put("page", editMode);
            if (editLogHandler.prepare(json)) {
                editLogHandler.submit(editLogHandler.request);
            }
        } catch (JSONException ex) {
            ErrorLogger.logError(ex);
        }
    }

    /**
     * Reset edit layout to default. Used for cancel button click and when the child view is bound
     *
     * @param holder container for views
     */
    private void resetEditViews(ChildEditHolder holder) {
        JSONObject log = logs.get(SelfInspectionFragment.selectedGroup);
        try {
            // Only logs without edit history have an edit view, so nothing is reset for the
            // others.
            if (!log.has("editHistoryAvailable") || !log.getBoolean("editHistoryAvailable")) {
                // editMode selects which panel to close. Modes 0 and 5 skip the switch and only
                // hide the buttons and the error.
                switch (editMode) {
                    case 1: // Duty Status
                    case 4: // Location Description
                        holder.dutyStatusLayout.setVisibility(View.GONE);
                        holder.editHeaderLayout.setVisibility(View.VISIBLE);
                        holder.dutyStatusComments.setText("");
                        holder.dutyStatusSpinner.setVisibility(View.GONE);
                        holder.locDescComments.setVisibility(View.GONE);
                        break;
                    case 2: // Split Hours
                        holder.splitHoursLayout.setVisibility(View.GONE);
                        holder.editHeaderLayout.setVisibility(View.VISIBLE);
                        // The split comments field is shown again because the split-hours step hid
                        // it.
                        holder.splitHoursComments.setVisibility(View.VISIBLE);
                        holder.splitNumbers.setText("");
                        break;
                    case 3: // 2nd step of Split Hours
                        holder.splitTimeLayout.setVisibility(View.GONE);
                        holder.backButton.setVisibility(View.GONE);
                        holder.editHeaderLayout.setVisibility(View.VISIBLE);
                        break;
                }
                holder.buttonLayout.setVisibility(View.GONE);
                holder.editErrorText.setVisibility(View.GONE);
                // Back to the idle state, so the next header button click starts a new flow.
                editMode = 0;
            }
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * Convert spinner value of Duty Status (in String) to its code
     *
     * @param item Duty Status as String
     * @return Converted value as String
     */
    private String dutyStatusCode(String item) {
        // Inverse of getDutyStatusName: the four spinner names map to "1" through "4" as strings,
        // and any other text yields null.
        switch (item) {
            case "Off Duty":
                return "1";
            case "Sleeper Berth":
                return "2";
            case "Driving":
                return "3";
            case "ODND":
                return "4";
            default:
                return null;
        }
    }

    /**
     * Check if edit duty status time and date with-in start and end range of status adjustment.
     *
     * @param startDate      start date
     * @param endDate        end date
     * @param durationInMins time to check, in milliseconds
     * @return if time and date with-in or not
     */
    private boolean isWithinRange(long startDate, long endDate, long durationInMins) {
        Log.d(logTag, "Param: startTime: " + startDate + "; endTime: " + endDate + "; input: " + durationInMins);
        // Both bounds are inclusive, so a time equal to startDate or endDate counts as within
        // range.
        return (durationInMins >= startDate && durationInMins <= endDate);
    }

    /**
     * Get list of Duty Status names/title
     *
     * @return array of Duty Status
     */
    private String[] getDutyStatusNames() {
        // This order is the spinner order in both edit steps, and each name must also appear in
        // dutyStatusCode.
        return new String[]{"Off Duty", "Sleeper Berth", "Driving", "ODND"};
    }

    /**
     * Get duty status name for given code
     *
     * @param dutyStatusCode duty status code
     * @return name of given duty status code
     */
    private String getDutyStatusName(int dutyStatusCode) {
        // Codes 1 to 4 map back to the names; any other code gives null.
        switch (dutyStatusCode) {
            case 1:
                return "Off Duty";
            case 2:
                return "Sleeper Berth";
            case 3:
                return "Driving";
            case 4:
                return "ODND";
            default:
                return null;
        }
    }

    /**
     * Create JSON object for split duty status times and duty status.
     * This method will also validate each split against the log start and end time.
     * The splits are stored as a JSON array string under "splitList".
     *
     * @param holder container for layout views
     * @return JSON object, or null if validation failed
     */
    private JSONObject buildSplitJson(ChildEditHolder holder) {
        // Rows are read back through the id scheme: for split i the start is 5i, the end 5i+1, the
        // status 5i+2, the location 5i+3 and the comments 5i+4, which is why every id in the loop
        // steps by 5.
        JSONObject log = logs.get(SelfInspectionFragment.selectedGroup);
        try {
            long logStartTime = 0, logEndTime = 0, timeInMS = 0;
            // Without non-zero log start and end times there is no range to check, so the method
            // returns null and nothing is submitted.
            if (log.has("logEndTime") && log.getLong("logEndTime") != 0 && log.has("logStartTime") && log.getLong("logStartTime") != 0) {
                logStartTime = log.getLong("logStartTime");
                logEndTime = log.getLong("logEndTime");
                JSONObject splitJson = new JSONObject();
                splitJson.put("dutyStatus", log.get("dutyStatus"));
                splitJson.put("eventSeqId", log.getString("eventSeqId"));
                splitJson.put("eventComments", holder.splitHoursComments.getText().toString());
                splitJson.put("editType", "split-" + log.getString("eventSeqId"));
                String previousStatus = null;
                JSONArray splitArray = new JSONArray();
                for (int i = 0, spinnerId = 2, locDescId = 3, eventCommentsId = 4, dateTimeId = 1; i < splitCount; i++, dateTimeId += 5, spinnerId += 5, locDescId += 5, eventCommentsId += 5) {
                    JSONObject child = new JSONObject();
                    TextView dateTimeTextView = (TextView) holder.splitTimeLayout.findViewById(dateTimeId);
                    TextView startDateTimeTextView = (TextView) holder.splitTimeLayout.findViewById(dateTimeId - 1);
                    // A time view with no year tag yields "", because the text alone has no year.
                    String dateTimeStart = startDateTimeTextView.getTag() != null ? (startDateTimeTextView.getText().toString() + " " + startDateTimeTextView.getTag().toString()) : "";
                    child.put("startTime", dateTimeStart);
                    // The first split's start and the last split's end become the overall range of
                    // the request.
                    if (i == 0) {
                        splitJson.put("startTime", dateTimeStart);
                    }
                    String dateTimeString = dateTimeTextView.getTag() != null ? (dateTimeTextView.getText().toString() + " " + dateTimeTextView.getTag().toString()) : "";
                    child.put("endTime", dateTimeString);
                    if (i == splitCount - 1) {
                        splitJson.put("endTime", dateTimeString);
                    }
                    // Each end time's border is reset before checking, so only the row that fails
                    // shows the error border.
                    holder.splitTimeLayout.findViewById(dateTimeId).setBackground(appController.getDrawable(R.drawable.border_bottom));
                    Spinner spinner = (Spinner) holder.splitTimeLayout.findViewById(spinnerId);
                    String selectedItem = spinner.getSelectedItem().toString();
                    long cIncomingtime = DateTimeUtils.parseDateMillis(dateTimeString == null ? "0" : dateTimeString, "MM/dd HH:mm yyyy", appController);
                    // Two neighbouring splits may not share a status. Driving followed by Driving
                    // tints the second spinner red and stops the loop.
                    if (previousStatus != null && previousStatus.equals(selectedItem)) {
                        holder.editErrorText.setVisibility(View.VISIBLE);
                        holder.splitTimeLayout.findViewById(spinnerId).getBackground().setColorFilter(appController.getResources().getColor(R.color.colorValidationText),
                                PorterDuff.Mode.SRC_ATOP);
                        ((TextView) ((Spinner) holder.splitTimeLayout.findViewById(spinnerId)).getChildAt(0)).setTextColor(appController.getResources().getColor(R.color.colorValidationText));
                        holder.editErrorText.setText("The previous duty status should not be same as next duty status!");
                        splitJson = null;
                        break;
                    } else {
                        child.put("eventCode", dutyStatusCode(selectedItem));
                        child.put("eventCodeT", selectedItem);
                        // logStartTime works as a moving lower bound: it starts at the log start,
                        // and after each accepted row it becomes that row's end. End times
                        // therefore must not decrease and must not pass logEndTime. A log from
                        // 08:00 to 12:00 split at 09:30 and then 09:00 fails on the second row.
                        if (isWithinRange(logStartTime, logEndTime, cIncomingtime)) {
                            // The split's start is taken from the moving bound before it advances,
                            // so each split starts where the previous one ended. eventDateTime is
                            // that time minus the home terminal offset.
                            child.put("homeTerminalTime", String.valueOf(logStartTime));
                            child.put("eventDateTime", String.valueOf(logStartTime - DateTimeUtils.getHomeTerminalOffset(appController)));
                            holder.editErrorText.setBackground(appController.getDrawable(R.drawable.border_bottom));
                            holder.editErrorText.setVisibility(View.GONE);
                            EditText editText = (EditText) holder.splitTimeLayout.findViewById(locDescId);
                            String sLocDesc = editText.getText().toString();
                            // An empty location becomes "-", 1 to 4 characters are rejected with
                            // an error on the field itself, and longer text is accepted with no
                            // upper limit.
                            if (sLocDesc.length() == 0 || sLocDesc.isEmpty()) {
                                Log.d(logTag, "sLocDesc: " + sLocDesc);
                                sLocDesc = "-";
                            } else {
                                Log.d(logTag, "sLocDesc: " + sLocDesc);
                                if (sLocDesc.length() < 5) {
                                    editText.setError(logFragment.getStringResource(R.string.location_comments_length_info));
                                    splitJson = null;
                                    break;
                                } else {
                                    holder.editErrorText.setVisibility(View.GONE);
                                }
                            }
                            child.put("locationDescription", sLocDesc);
                            String sEventComments;
                            editText = (EditText) holder.splitTimeLayout.findViewById(eventCommentsId);
                            sEventComments = editText.getText().toString();
                            // Comments follow the same rule with a minimum of 4 characters, and an
                            // empty field becomes "-".
                            if (sEventComments.length() == 0 || sEventComments.isEmpty()) {
                                Log.d(logTag, "sEventComments: " + sEventComments);
                                child.put("eventComments", "-");
                            } else {
                                Log.d(logTag, "sEventComments: " + sEventComments);
                                if (sEventComments.length() < 4) {
                                    editText.setError(logFragment.getStringResource(R.string.event_comments_length_info));
                                    splitJson = null;
                                    break;
                                } else {
                                    holder.editErrorText.setVisibility(View.GONE);
                                    child.put("eventComments", sEventComments);
                                }
                            }
                            splitArray.put(child);
                            previousStatus = selectedItem;
                            logStartTime = cIncomingtime; // Set logStartTime to Next JSON
                        } else {
                            holder.editErrorText.setVisibility(View.VISIBLE);
                            timeInMS = 60000L;
                            holder.splitTimeLayout.findViewById(dateTimeId).setBackground(appController.getDrawable(R.drawable.border_bottom_error));
                            // For display, the message moves each bound inward by 60000 ms, one
                            // minute.
                            holder.editErrorText.setText("The time and date should be from " + DateTimeUtils.formatLocalTime(logStartTime + timeInMS, "MM/dd/yyyy HH:mm") + " to " + DateTimeUtils.formatLocalTime(logEndTime - timeInMS, "MM/dd/yyyy HH:mm"));
                            splitJson = null;
                            break;
                        }
                    }
                }
                if (splitJson != null) {
                    // The split list is stored as the string form of the array, not as a nested
                    // array.
                    splitJson.put("splitList", splitArray.toString());
                }
                return splitJson;
            }
        } catch (JSONException ex) {
            ErrorLogger.logError(ex);
        }
        return null;
    }

    /**
     * Wrapper class for managing duty status as ViewHolder objects.
     */
    private static class GroupHolder {
        private TextView statusText;
        private TextView dateText;
        private TextView hoursText;
        private TextView originText;
        private TextView locDescText;
        private LinearLayout groupLayout;
        private ImageView indicatorImage;
    }

    /**
     * Wrapper class for managing duty status details as ViewHolder objects.
     */
    private static class ChildEditHolder {
        private Button dutyStatusButton;
        private Button locDescButton;
        private Button splitHoursButton;
        private Button cancelButton;
        private Button deleteButton;
        private Button saveButton;
        private Button backButton;
        private LinearLayout dutyStatusLayout;
        private RelativeLayout splitHoursLayout;
        private LinearLayout splitTimeLayout;
        private LinearLayout buttonLayout;
        private LinearLayout editHeaderLayout;
        private TextView editErrorText;
        private EditText dutyStatusComments;
        private EditText locDescComments;
        private EditText splitHoursComments;
        private EditText splitNumbers;
        private Spinner dutyStatusSpinner;
        private TextView dutyStatusHeading;
    }

    /**
     * Holds the history child's views. singleLayout and splitLayout are toggled by history type,
     * and splitContainer receives one row per split.
     */
    private static class ChildDataHolder {
        private LinearLayout singleLayout;
        private TextView eventText;
        private TextView locText;
        private TextView locLabel;
        private LinearLayout splitLayout;
        private LinearLayout splitContainer;
    }
}
