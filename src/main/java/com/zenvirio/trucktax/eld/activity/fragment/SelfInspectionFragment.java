/*
 * Shows a three-tab inspection screen: a day-by-day duty status log, a list of load sheets with
 * their events, and unidentified driving logs that the driver can pick and claim with a comment.
 * The views are bound once in onCreateView, and every click goes through onClick, which either
 * switches tabs with showTab or acts inside the status-log or unidentified tab. Switching to the
 * status log resets to the home-zone start of today, and the arrow buttons move currentCalendar
 * and dayOffset together inside the allowed window before reloading. The shared logItems list is
 * replaced by whichever tab loaded last, and the unidentified listeners and the comment dialog
 * read and mark that same list.
 */
package com.zenvirio.trucktax.eld.activity.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvirio.rathbone.eld.R;
import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.adapter.DutyLogAdapter;
import com.zenvirio.trucktax.eld.adapter.LoadEventsAdapter;
import com.zenvirio.trucktax.eld.adapter.UnidentifiedEventAdapter;
import com.zenvirio.trucktax.eld.activity.DashboardActivity;
import com.zenvirio.trucktax.eld.database.EventDbHandler;
import com.zenvirio.trucktax.eld.util.DateTimeUtils;
import com.zenvirio.trucktax.eld.util.EldHelper;
import com.zenvirio.trucktax.eld.util.ErrorLogger;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own click listener for the tab buttons, the day arrows, the refresh icon and the
 * OK button, so onClick tells them apart by view id.
 */
public class SelfInspectionFragment extends BaseFragment implements View.OnClickListener {


    /**
     * Mirrors the last value passed to setUserVisibleHint.
     */
    public boolean userVisible;
    public View rootView;
    /**
     * Static index of the status-log group the user last tapped, written by the group click
     * listener in loadStatusLogs.
     */
    public static int selectedGroup;
    DashboardActivity activity;
    private AppController appController;
    @SuppressLint("StaticFieldLeak")
    private static SelfInspectionFragment instance;
    Button statusLogButton;
    private RelativeLayout headerLayout;
    Button coDriverButton;
    Button unidentifiedButton;
    View statusLogView;
    View coDriverView;
    View unidentifiedView;
    private ImageView previousButton;
    private ImageView nextButton;
    private TextView dateLabel;
    private ExpandableListView statusLogList;
    private TextView noRecordsText;
    LinearLayout buttonLayout;
    ProgressBar progressBar;
    private ExpandableListView coDriverList;
    DutyLogAdapter eventLogAdapter;
    LoadEventsAdapter coDriverAdapter;
    UnidentifiedEventAdapter unidentifiedAdapter;
    CheckBox selectAllBox;
    ListView unidentifiedList;
    FloatingActionButton okButton;


    /**
     * Start of the shown day in the home time zone, in epoch millis; it is used both as the
     * database query key and as the base for stepping one day.
     */
    private Calendar currentCalendar;
    /**
     * Number of days the status log may be browsed, counting today; applyRules overwrites the
     * default of 7 from the stored rules.
     */
    private int weekDays = 7;
    /**
     * How many days before today the shown day is: 0 is today and weekDays - 1 is the oldest
     * reachable day.
     */
    private int dayOffset;
    private EventDbHandler logRepository;
    /**
     * Rows of the tab loaded last; for unidentified logs each row carries the isChecked and
     * hasHistory flags that the selection code reads and writes.
     */
    List<JSONObject> logItems;
    String dateText;

    /**
     * Walks the list in order, hiding OK for each unchecked row until the first checked row shows
     * it and stops. For [false, true] it hides and then shows; for [false, false] it stays hidden.
     * An empty list leaves OK as it was, and a row that throws JSONException is skipped.
     */
    private void updateOkVisibility(List<JSONObject> logItems) {

        for (int i = 0; i < logItems.size(); i++) {

            try {
                if (logItems.get(i).getBoolean("isChecked")) {

                    okButton.setVisibility(View.VISIBLE);
                    break;
                } else {
                    okButton.setVisibility(View.GONE);


                }
            } catch (JSONException e) {
                ErrorLogger.logError(e);
            }
        }
    }

    public static SelfInspectionFragment newInstance() {
        Log.i(EldHelper.logTag, "Trans SelfInspectionFragmentNew New Instance");
        SelfInspectionFragment sIF = new SelfInspectionFragment();
        return sIF;
    }

    /**
     * rootView must already be inflated; the header, arrows, date label and expandable list are
     * looked up inside the status-log view, not the root.
     */
    private void bindViews() {

        buttonLayout = (LinearLayout) rootView.findViewById(R.id.layout_btn);


        statusLogButton = (Button) rootView.findViewById(R.id.btn_status_log);

        coDriverButton = (Button) rootView.findViewById(R.id.btn_co_driver);
        unidentifiedButton = (Button) rootView.findViewById(R.id.btn_unidentified);
        progressBar = (ProgressBar) rootView.findViewById(R.id.prg_bar_self_ins);
        noRecordsText = (TextView) rootView.findViewById(R.id.tv_no_data);
        statusLogButton.setOnClickListener(this);
        coDriverButton.setOnClickListener(this);
        unidentifiedButton.setOnClickListener(this);

        statusLogView = rootView.findViewById(R.id.v_status_log);
        headerLayout = (RelativeLayout) statusLogView.findViewById(R.id.layout_header);
        previousButton = (ImageView) statusLogView.findViewById(R.id.iv_previous);
        nextButton = (ImageView) statusLogView.findViewById(R.id.iv_next);
        dateLabel = (TextView) statusLogView.findViewById(R.id.tv_date);
        statusLogList = (ExpandableListView) statusLogView.findViewById(R.id.exp_lv);
        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        // The refresh icon is routed to onClick, where it reloads the shown day.
        statusLogView.findViewById(R.id.iv_refresh).setOnClickListener(this);

        coDriverView = rootView.findViewById(R.id.v_co_driver);
        coDriverList = (ExpandableListView) coDriverView.findViewById(R.id.co_driver_ex_list);

        unidentifiedView = rootView.findViewById(R.id.v_unidentified_logs);
        selectAllBox = (CheckBox) unidentifiedView.findViewById(R.id.cb_select_all);
        unidentifiedList = (ListView) unidentifiedView.findViewById(R.id.lv_unidentified);
        okButton = (FloatingActionButton) unidentifiedView.findViewById(R.id.fab_ok);
        okButton.setOnClickListener(this);

    }

    /**
     * Resets the status log to today. It reads the per-user rule JSON stored under "ruleDetails`"
     * plus userId, takes weekDays from it, zeroes dayOffset and moves currentCalendar to the start
     * of today in the home zone. If the stored value is missing (an empty string) or lacks
     * weekDays, the JSONException is logged and nothing after it runs, so no reload happens.
     */
    private void applyRules() {

        try {
            JSONObject ruleDetails = new JSONObject(
                    appController.getPreferences().getString("ruleDetails`" + appController.getAppConfig().getString("userId"), ""));
            weekDays = ruleDetails.getInt("weekDays");

            dayOffset = 0;

            currentCalendar = Calendar.getInstance(DateTimeUtils.getHomeTimeZone(appController));

            currentCalendar.setTimeInMillis(DateTimeUtils.getHomeDayStartMillis(appController));

            // Today is the newest day, so "next" always starts hidden; "previous" is offered only
            // when more than one day may be browsed, e.g. weekDays 1 leaves both arrows hidden.
            previousButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            if (weekDays > 1) previousButton.setVisibility(View.VISIBLE);
            Log.d(EldHelper.logTag, "setRules-->weekDays: " + weekDays + "; calCurrentDate:" + currentCalendar.getTimeInMillis());
            loadStatusLogs();
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * Creates the database handler on first use and reuses it afterwards.
     */
    private EventDbHandler getLogRepository() {
        if (logRepository == null) {
            logRepository = new EventDbHandler(appController);
        }
        return logRepository;
    }

    /**
     * Loads load sheets with their events into the second tab; when the result is null or empty
     * the list is hidden and the shared no-records text is shown instead.
     */
    private void loadCoDriverLogs() {

        Log.i(EldHelper.logTag, "Entering SelfInspectionFragmentNew - getLoadList");
        logItems = getLogRepository().getLoadSheetsWithEvents();
        if (logItems != null && logItems.size() > 0) {
            noRecordsText.setVisibility(View.GONE);
            coDriverList.setVisibility(View.VISIBLE);
            // The adapter gets this fragment as well as the rows, so it can call back into it.
            coDriverAdapter = new LoadEventsAdapter(appController, SelfInspectionFragment.this, logItems);
            coDriverList.setAdapter(coDriverAdapter);
        } else {
            coDriverView.setVisibility(View.VISIBLE);
            coDriverList.setVisibility(View.GONE);
            noRecordsText.setVisibility(View.VISIBLE);
            noRecordsText.setText(R.string.no_records);
        }
        Log.i(EldHelper.logTag, "Exiting SelfInspectionFragmentNew - getLoadList");
    }

    /**
     * Steps one day back by subtracting a fixed 86,400,000 ms and raising dayOffset. With weekDays
     * 7 the sixth press brings dayOffset to 6 = weekDays - 1 and hides "previous", so offsets stay
     * within 0..6. Any move back re-enables "next".
     */
    private void showPreviousDay() {

        Log.d(EldHelper.logTag, "getPreviousDayLog-->position: " + dayOffset);
        dayOffset = dayOffset + 1;
        long nextDate = currentCalendar.getTimeInMillis() - (24 * 60 * 60 * 1000);
        Log.d(EldHelper.logTag, "getPreviousDayLog-->position: " + dayOffset + "; nextDate: " + nextDate + "; weekDays: " + weekDays);

        if (dayOffset == weekDays - 1) previousButton.setVisibility(View.GONE);
        nextButton.setVisibility(View.VISIBLE);
        currentCalendar.setTimeInMillis(nextDate);
        loadStatusLogs();

    }

    /**
     * Mirror of showPreviousDay: adds 86,400,000 ms and lowers dayOffset, hiding "next" once it
     * reaches 0 (today) and always re-showing "previous".
     */
    private void showNextDay() {
        Log.d(EldHelper.logTag, "getNextDayLog-->position: " + dayOffset);
        dayOffset = dayOffset - 1;
        long prevDate = currentCalendar.getTimeInMillis() + (24 * 60 * 60 * 1000);
        Log.d(EldHelper.logTag, "getNextDayLog-->position: " + dayOffset + "; prevDate: " + prevDate + "; weekDays: " + weekDays);

        if (dayOffset == 0) nextButton.setVisibility(View.GONE);
        previousButton.setVisibility(View.VISIBLE);
        currentCalendar.setTimeInMillis(prevDate);
        loadStatusLogs();

    }

    /**
     * Loads unidentified logs for the company id held in the app config. Each load starts with OK
     * hidden and "select all" unchecked, and it attaches new adapter, item and select-all
     * listeners that act on the freshly loaded logItems. An empty result hides the whole tab view
     * and shows the no-records text.
     */
    private void loadUnidentifiedLogs() {

        try {
            long companyId = Long.parseLong(appController.getAppConfig().getString("companyId"));
            logItems = getLogRepository().getUnidentifiedLogs(companyId);
            if (logItems != null && logItems.size() > 0) {
                noRecordsText.setVisibility(View.GONE);
                unidentifiedView.setVisibility(View.VISIBLE);
                okButton.setVisibility(View.GONE);
                selectAllBox.setChecked(false);
                unidentifiedAdapter = new UnidentifiedEventAdapter(appController, logItems);
                unidentifiedList.setAdapter(unidentifiedAdapter);
                unidentifiedAdapter.notifyDataSetChanged();

                unidentifiedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        try {
                            // Rows with hasHistory cannot be toggled; any other row flips its
                            // isChecked flag, and OK is shown when at least one row is left
                            // checked.
                            if (!logItems.get(position).getBoolean("hasHistory")) {
                                boolean isChecked = logItems.get(position).getBoolean("isChecked");
                                logItems.get(position).put("isChecked", !isChecked);
                                unidentifiedAdapter.notifyDataSetChanged();
                                updateOkVisibility(logItems);
                            }
                        } catch (JSONException e) {
                            ErrorLogger.logError(e);
                        }

                    }
                });

                // Checking "select all" marks every row without history and clears those with
                // history; unchecking clears every row. Either way, OK is then shown only if some
                // row is still checked.
                selectAllBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        try {
                            if (isChecked) {
                                for (int i = 0; i < SelfInspectionFragment.this.logItems.size(); i++)
                                {

                                    // A row with hasHistory true gets isChecked false, and a row
                                    // with hasHistory false gets true.
                                    logItems.get(i).put("isChecked", !logItems.get(i).getBoolean("hasHistory"));
                                    unidentifiedAdapter.notifyDataSetChanged();
                                    updateOkVisibility(logItems);
                                }
                            }
                            if (!isChecked) {
                                for (int i = 0; i < SelfInspectionFragment.this.logItems.size(); i++){
                                    logItems.get(i).put("isChecked", false);
                                    unidentifiedAdapter.notifyDataSetChanged();
                                    updateOkVisibility(logItems);
                                }
                            }

                        } catch (JSONException e) {
                            ErrorLogger.logError(e);
                        }
                    }
                });
            } else {
                unidentifiedView.setVisibility(View.GONE);
                selectAllBox.setChecked(false);
                noRecordsText.setVisibility(View.VISIBLE);
                noRecordsText.setText(R.string.no_records);
            }
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        }
    }


    /**
     * First step of claiming the checked logs: a yes/no prompt built in the shared popup shell,
     * whose OK button closes it and opens the comment dialog.
     */
    private void showAssignDialog() {
        Log.i(EldHelper.logTag, "Entering SelfInspectionFragmentNew - showUnidentifiedDialog");
        final Dialog dialog = appController.getSyncSettings().createDialog("");

        ((TextView) dialog.findViewById(R.id.pop_header_text)).setText(R.string.unidentified_logs_caps);
        ((RelativeLayout) dialog.findViewById(R.id.pop_body)).removeAllViews();
        View contentView = LayoutInflater.from(activity).inflate(R.layout.dialog_logout, null);
        ((RelativeLayout) dialog.findViewById(R.id.pop_body)).addView(contentView);

        ((TextView) contentView.findViewById(R.id.logout_text)).setText(R.string.assign_unidentified_logs);

        Button cancelBtn = (Button) contentView.findViewById(R.id.logout_cancel);

        (contentView.findViewById(R.id.logout_ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showCommentDialog();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // The prompt is shown only while the hosting activity has window focus; otherwise the call
        // does nothing visible.
        if (appController.getActivity().hasWindowFocus()) dialog.show();
        Log.i(EldHelper.logTag, "Exiting SelfInspectionFragmentNew - showUnidentifiedDialog");
    }

    /**
     * Collects a comment and then saves the checked unidentified logs with it. An empty comment
     * sets an error on the field, and 1 to 3 characters turn the length hint yellow, keeping the
     * dialog open. At 4 or more characters (e.g. "abcd") the dialog closes and each checked row's
     * eventSeqId and syncStatus go to saveUnidentifiedLogs with the comment, after which the tab
     * reloads.
     */
    private void showCommentDialog() {

        Log.i(EldHelper.logTag, "Entering SelfInspectionFragmentNew - showUnidentifiedDialog");
        final Dialog dialog = appController.getSyncSettings().createDialog("");

        ((TextView) dialog.findViewById(R.id.pop_header_text)).setText(R.string.edit_comments);
        ((RelativeLayout) dialog.findViewById(R.id.pop_body)).removeAllViews();
        View contentView = LayoutInflater.from(activity).inflate(R.layout.dialog_driving_mode_status, null);
        ((RelativeLayout) dialog.findViewById(R.id.pop_body)).addView(contentView);
        final TextView infoText = (TextView) contentView.findViewById(R.id.spl_category_status_text);
        final EditText commentInput = (EditText) contentView.findViewById(R.id.spl_category_status);
        ((TextView)contentView.findViewById(R.id.spl_category_label)).setVisibility(View.GONE);

        infoText.setText(R.string.edit_comments_length_info);

        Button cancelBtn = (Button) contentView.findViewById(R.id.spl_category_cancel);

        (contentView.findViewById(R.id.spl_category_submit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sComments = commentInput.getText().toString();

                if (sComments.length() == 0) {
                    commentInput.setError("Enter Comments!");
                } else if (sComments.length() <= 3) {
                    infoText.setTextColor(activity.getResources().getColor(R.color.colorYellow));
                } else if(!(sComments.length() == 0) && sComments.length() >= 4) {
                    dialog.dismiss();

                    JSONArray selectedEvtArray = new JSONArray();
                    for (int i = 0; i < logItems.size(); i++) {
                        try {
                            // A row missing one of these keys is logged and left out of the array,
                            // so the rest are still saved.
                            if (logItems.get(i).getBoolean("isChecked")) {
                                JSONObject selectedObject = new JSONObject();
                                selectedObject.put("eventSeqId", logItems.get(i).getString("eventSeqId"));
                                selectedObject.put("syncStatus", logItems.get(i).getString("syncStatus"));
                                selectedEvtArray.put(selectedObject);
                            }
                        } catch (JSONException e) {
                            ErrorLogger.logError(e);
                        }
                    }

                    Log.d(EldHelper.logTag, "Selected SeqId::::::::::" + selectedEvtArray.toString() + "; sComments: " + sComments);
                    getLogRepository().saveUnidentifiedLogs(selectedEvtArray, sComments);
                    loadUnidentifiedLogs();
                }
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        Log.i(EldHelper.logTag, "Exiting SelfInspectionFragmentNew - showUnidentifiedDialog");
    }

    /**
     * Synchronized lazy access to the shared fragment, so concurrent callers get the same object
     * until onDestroy clears it.
     */
    public static synchronized SelfInspectionFragment getInstance() {

        Log.i(EldHelper.logTag, "Trans SelfInspectionFragmentNew getInstance");
        if (instance == null) {
            instance = newInstance();
        }
        return instance;

    }

    /**
     * Hides all three tab bodies before showing the chosen one, so exactly one is visible for
     * positions 0 to 2; any other position leaves all three hidden. Opening the status log always
     * resets to today through applyRules, and opening the unidentified tab hides OK until a row is
     * checked.
     */
    private void showTab(int position) {

        statusLogView.setVisibility(View.GONE);
        coDriverView.setVisibility(View.GONE);
        unidentifiedView.setVisibility(View.GONE);
        switch (position) {
            case 0:
                statusLogView.setVisibility(View.VISIBLE);
                headerLayout.setVisibility(View.VISIBLE);
                applyRules();
                break;

            case 1:
                coDriverView.setVisibility(View.VISIBLE);
                loadCoDriverLogs();
                break;

            case 2:
                unidentifiedView.setVisibility(View.VISIBLE);
                okButton.setVisibility(View.GONE);
                loadUnidentifiedLogs();
                break;

            default:
                break;
        }
    }

    /**
     * Takes the host as a DashboardActivity and the application as AppController, so those types
     * are required. rootView is assigned before bindViews, which looks everything up inside it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_self_inspection_fragment_new, container, false);
        activity = (DashboardActivity) getActivity();
        appController = (AppController) activity.getApplication();
        bindViews();
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i(EldHelper.logTag, "Trans SelfInspectionFragmentNewon Attach");

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(EldHelper.logTag, "Trans SelfInspectionFragmentNewon Create");
    }

    /**
     * Shows the day in currentCalendar. It hides the refresh icon, labels the day as MM-dd-yyyy
     * from a copy shifted by the inverse time zone offset, and queries the events for
     * currentCalendar's millis. A non-empty result gets a new adapter and fresh group listeners;
     * an empty one shows the no-records text.
     */
    public void loadStatusLogs() {
        if (rootView.findViewById(R.id.iv_refresh) != null)
            rootView.findViewById(R.id.iv_refresh).setVisibility(View.GONE);
        Calendar calendar = Calendar.getInstance();
        // The label uses a separate default-zone calendar, shifted by the inverse offset, so
        // currentCalendar itself is never changed by formatting.
        calendar.setTimeInMillis(currentCalendar.getTimeInMillis() + DateTimeUtils.getInverseTimeZoneOffset());
        dateText = DateTimeUtils.formatCalendar(calendar, "MM-dd-yyyy");
        dateLabel.setText(dateText);
        Log.i(EldHelper.logTag, "getEventLogs-->Calendar: " + calendar.getTimeInMillis() + "; Date: "
                + DateTimeUtils.formatCalendar(calendar, "MM-dd-yyyy") + "; CurrentDate: " + currentCalendar.getTimeInMillis());
        logItems = getLogRepository().getEventLogList(currentCalendar.getTimeInMillis());

        if (logItems != null && logItems.size() > 0) {
            noRecordsText.setVisibility(View.GONE);
            statusLogList.setVisibility(View.VISIBLE);
            eventLogAdapter = new DutyLogAdapter(appController, SelfInspectionFragment.this, logItems);
            statusLogList.setAdapter(eventLogAdapter);
            eventLogAdapter.notifyDataSetChanged();

            statusLogList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {


                @Override
                public boolean onGroupClick(ExpandableListView adapterView, View view, int i, long l) {
                    // Returning false lets the list carry on with its default expand or collapse
                    // after the index is recorded.
                    SelfInspectionFragment.selectedGroup = i;

                    return false;
                }
            });


            // keeps only one group expanded at a time
            final int[] prevExpandPosition = {-1};
            // A one-element array lets the anonymous listener update the last expanded index, and
            // each reload starts it again at -1 (none).
            statusLogList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

                @Override
                public void onGroupExpand(int i) {
                    if (prevExpandPosition[0] >= 0 && prevExpandPosition[0] != i) {
                        statusLogList.collapseGroup(prevExpandPosition[0]);
                    }
                    prevExpandPosition[0] = i;
                }
            });
            statusLogList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
                @Override
                public void onGroupCollapse(int i) {

                }
            });


            // Returning false leaves child clicks unconsumed, so the list and its adapter handle
            // them.
            statusLogList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView expandableListView, View view, int i, int i1, long l) {
                    return false;
                }
            });
        } else {
            // The status-log view stays visible even with no rows, so the date header and arrows
            // remain usable to reach another day.
            statusLogView.setVisibility(View.VISIBLE);
            statusLogList.setVisibility(View.GONE);
            noRecordsText.setVisibility(View.VISIBLE);
            noRecordsText.setText(R.string.no_records);
        }
    }

    /**
     * After a saved edit, split or delete the status log of the shown day is loaded again.
     */
    @Override
    public void refreshEvents() {
        loadStatusLogs();
    }

    /**
     * Shows the refresh icon only once the duty-log adapter exists and has at least one group;
     * loadStatusLogs hides it again on every load.
     */
    public void updateRefreshVisibility() {
        if (eventLogAdapter != null && eventLogAdapter.getGroupCount() > 0)
            if (rootView.findViewById(R.id.iv_refresh) != null)
                rootView.findViewById(R.id.iv_refresh).setVisibility(View.VISIBLE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.i(EldHelper.logTag, "Trans SelfInspectionFragmentNewon Detach");

    }

    @Override
    public void onStart() {
        super.onStart();

        Log.i(EldHelper.logTag, "Trans SelfInspectionFragmentNewon Start");
    }

    @Override
    public void onStop() {
        super.onStop();

        Log.i(EldHelper.logTag, "Trans SelfInspectionFragmentNewon Stop");
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        Log.i(EldHelper.logTag, "Trans SelfInspectionFragmentNewon setUserVisibleHint " + visible);
        super.setUserVisibleHint(visible);
        userVisible = visible;

    }

    /**
     * Every click, including the arrows, OK and refresh, first clears the selected state of the
     * three tab buttons and then marks the clicked view as selected.
     */
    @Override
    public void onClick(View v) {

        statusLogButton.setSelected(false);
        coDriverButton.setSelected(false);
        unidentifiedButton.setSelected(false);
        v.setSelected(true);

        switch (v.getId()) {
            case R.id.btn_status_log:
                showTab(0);
                break;
            case R.id.btn_co_driver:
                showTab(1);
                break;
            case R.id.btn_unidentified:
                showTab(2);
                break;
            case R.id.iv_previous:
                showPreviousDay();
                break;
            case R.id.iv_next:
                showNextDay();
                break;
            case R.id.fab_ok:
                showAssignDialog();
                break;
            case R.id.iv_refresh:
                loadStatusLogs();
                break;
            default:
                break;

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.i(EldHelper.logTag, "Trans SelfInspectionFragmentNewon Resume");
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.i(EldHelper.logTag, "Trans SelfInspectionFragmentNewon Pause");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.i(EldHelper.logTag, "Trans SelfInspectionFragmentNewon Destroy");
        // Clearing the shared reference makes the next getInstance build a new fragment rather
        // than return this destroyed one.
        instance = null;
    }
}
