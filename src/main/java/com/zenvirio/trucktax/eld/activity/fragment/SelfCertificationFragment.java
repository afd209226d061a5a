/*
 * Shows a driver's log dates that await self-certification and those already certified, and lets
 * the driver submit a comment for a chosen date. Two toggle buttons switch between the modes; each
 * switch clears the shared static certificationEntries list and asks SelfCertificationApi to
 * refill the list view, passing "N" for pending and "Y" for certified. Tapping a row stores its
 * date and count and opens a prompt, and the Agree button checks the comment and checkbox, then
 * builds an event through the app controller's connection store, submits it and reloads the
 * current list. getInstance hands out one shared instance, and onDestroy releases it.
 */
package com.zenvirio.trucktax.eld.activity.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvirio.rathbone.eld.R;
import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.activity.DashboardActivity;
import com.zenvirio.trucktax.eld.adapter.PendingCertDatesAdapter;
import com.zenvirio.trucktax.eld.api.SelfCertificationApi;
import com.zenvirio.trucktax.eld.util.DateFormats;
import com.zenvirio.trucktax.eld.util.DateTimeUtils;
import com.zenvirio.trucktax.eld.util.EldHelper;
import com.zenvirio.trucktax.eld.util.ErrorLogger;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SelfCertificationFragment extends android.support.v4.app.Fragment {

    /**
     * Inflated layout that every view lookup in this class searches; it is set in onCreateView, so
     * the list and prompt methods can only run after that.
     */
    private View rootView;
    private ListView lvPending, lvCertified ;
    private Button btnPending, btnCertified, btnNotReady, btnAgree ;
    private TextView tvNoData, tvDotErrMsg, tvCommentDate ;
    private LinearLayout layoutBtn ;
    private RelativeLayout layoutPrompt ;
    private EditText etComments ;
    private CheckBox cbConf ;
    private ProgressBar prgBarSelfCertify ;

    /**
     * Both values are copied from the text of the last tapped row; showPrompt and submitOrResubmit
     * read them, and pendingCount must hold a whole number because both pass it to
     * Integer.parseInt.
     */
    private String selectedDate, pendingCount ;
    private final String tag = "SelfCertificationFragment" ;
    /**
     * True while the pending tab is selected; it decides which list is reloaded after a submit or
     * a Not Ready click, and whether showPrompt also loads certified history.
     */
    private boolean isPending = true ;
    private DashboardActivity activity ;
    /**
     * Static list shared with other classes, cleared before each reload; it may still be null
     * here, so every clear is guarded.
     */
    public static List<JSONObject> certificationEntries ;
    private AppController appController ;
    private SelfCertificationApi listLoader ;
    /**
     * Holds the fragment behind getInstance; it is reset to null only by this same object's
     * onDestroy.
     */
    @SuppressLint("StaticFieldLeak")
    private static SelfCertificationFragment instance ;

    private static SelfCertificationFragment newInstance()
    {
        return new SelfCertificationFragment();
    }

    /**
     * Must run before setListeners, which would otherwise dereference null buttons.
     */
    private void findViews()
    {
        Log.i(EldHelper.logTag, "Entering SelfCertificationFragment - defineViews");
        lvPending = rootView.findViewById(R.id.lv_pending) ;
        lvCertified = rootView.findViewById(R.id.lv_certified) ;
        btnPending = rootView.findViewById(R.id.btn_pending) ;
        btnCertified = rootView.findViewById(R.id.btn_certified) ;
        btnNotReady = rootView.findViewById(R.id.btn_not_ready) ;
        btnAgree = rootView.findViewById(R.id.btn_agree) ;
        tvNoData = rootView.findViewById(R.id.tv_no_data) ;
        tvDotErrMsg = rootView.findViewById(R.id.tv_dot_err_msg);
        tvCommentDate = rootView.findViewById(R.id.tv_comment_date);
        layoutBtn = rootView.findViewById(R.id.layout_btn) ;
        layoutPrompt = rootView.findViewById(R.id.layout_prompt) ;
        etComments = rootView.findViewById(R.id.et_comments) ;
        cbConf = rootView.findViewById(R.id.cb_conf) ;
        prgBarSelfCertify = rootView.findViewById(R.id.prg_bar_self_certify) ;
        Log.i(EldHelper.logTag, "Exiting SelfCertificationFragment - defineViews");
    }

    private void setListeners() {
        Log.i(EldHelper.logTag, "Entering SelfCertificationFragment - declareViews");
        btnPending.setOnClickListener(clickListener);
        btnCertified.setOnClickListener(clickListener);
        btnNotReady.setOnClickListener(clickListener);
        btnAgree.setOnClickListener(clickListener);
        Log.i(EldHelper.logTag, "Exiting SelfCertificationFragment - declareViews");
    }

    /**
     * One listener serves all four page buttons and branches on the clicked view's id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        private final String name = "View.OnClickListener" ;
        @Override
        public void onClick(View view) {
            Log.i(EldHelper.logTag, "Entering " + name + " - onClick");
            // Handle clicks for the page level buttons
            switch (view.getId()) {
                case R.id.btn_pending:
                    showPendingList();
                    break;
                case R.id.btn_certified:
                    showCertifiedList();
                    break;
                // Discards the typed comment and checkbox, then returns to whichever list was
                // showing before the prompt opened.
                case R.id.btn_not_ready:
                    clearPromptFields();
                    if(isPending)
                        showPendingList();
                    else
                        showCertifiedList();
                    break ;
                case R.id.btn_agree:
                    validateComments();
                    break;
                default:
                    // Any other view id ends up here; the user sees a toast and the id is logged.
                    Toast.makeText(activity, "Can't get the view id!", Toast.LENGTH_LONG).show();
                    Log.i(EldHelper.logTag, "Can't get the view id! (Found:) " + view.getId());
                    break;
            }
            Log.i(EldHelper.logTag, "Exiting " + name + " - onClick");
        }
    };

    /**
     * Selects the pending tab, hides the certified list and the prompt, shows the spinner and asks
     * the loader for rows flagged "N".
     */
    private void showPendingList()
    {
        Log.i(EldHelper.logTag, "Entering SelfCertificationFragment - startPendingList");
        isPending = true ;
        btnPending.setBackground(getResources().getDrawable(R.drawable.rounded_button_selected));
        btnCertified.setBackground(getResources().getDrawable(R.drawable.rounded_button));
        tvNoData.setVisibility(TextView.GONE);
        lvCertified.setVisibility(ListView.GONE);
        layoutPrompt.setVisibility(RelativeLayout.GONE);

        layoutBtn.setVisibility(LinearLayout.VISIBLE);
        lvPending.setVisibility(ListView.VISIBLE);
        prgBarSelfCertify.setVisibility(ProgressBar.VISIBLE);
        // Clearing first keeps rows from the previous mode out of the list that the loader fills.
        if(certificationEntries != null && certificationEntries.size() != 0)
            certificationEntries.clear();
        // A new loader is created on every call, tied to this fragment.
        listLoader = new SelfCertificationApi(appController, activity, SelfCertificationFragment.this) ;
        // These lookups use the same ids as findViews, so they return the same views from rootView
        // before they are handed to the loader.
        prgBarSelfCertify = rootView.findViewById(R.id.prg_bar_self_certify) ;
        lvPending = rootView.findViewById(R.id.lv_pending) ;
        tvNoData = rootView.findViewById(R.id.tv_no_data) ;
        listLoader.getDriverSelfCertificationPendingLogs("N",prgBarSelfCertify, lvPending, tvNoData);
        // Row clicks read the date and count from the row's own text views rather than from the
        // adapter's data.
        lvPending.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedDate = ((TextView) view.findViewById(R.id.pending_date_value)).getText().toString();
                pendingCount = ((TextView) view.findViewById(R.id.pending_date_count)).getText().toString() ;
                showPrompt(pendingCount);
            }
        });

        Log.i(EldHelper.logTag, "Exiting SelfCertificationFragment - startPendingList");
    }

    /**
     * Certified mode reuses lvPending as its visible list, fills it with rows flagged "Y" and
     * keeps lvCertified hidden until a row is chosen.
     */
    private void showCertifiedList()
    {
        Log.i(EldHelper.logTag, "Entering SelfCertificationFragment - startCertifiedList");
        isPending = false ;
        btnCertified.setBackground(getResources().getDrawable(R.drawable.rounded_button_selected));
        btnPending.setBackground(getResources().getDrawable(R.drawable.rounded_button));
        tvNoData.setVisibility(TextView.GONE);
        layoutPrompt.setVisibility(RelativeLayout.GONE);
        lvCertified.setVisibility(ListView.GONE);

        layoutBtn.setVisibility(LinearLayout.VISIBLE);
        lvPending.setVisibility(ListView.VISIBLE);
        prgBarSelfCertify.setVisibility(ProgressBar.VISIBLE);
        if(certificationEntries != null && certificationEntries.size() != 0)
            certificationEntries.clear();
        listLoader = new SelfCertificationApi(appController, activity, SelfCertificationFragment.this) ;
        prgBarSelfCertify = rootView.findViewById(R.id.prg_bar_self_certify) ;
        lvPending = rootView.findViewById(R.id.lv_pending) ;
        tvNoData = rootView.findViewById(R.id.tv_no_data) ;
        listLoader.getDriverSelfCertificationPendingLogs("Y",prgBarSelfCertify, lvPending, tvNoData);
        // Same row handling as the pending list, so a certified date also opens the comment
        // prompt.
        lvPending.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedDate = ((TextView) view.findViewById(R.id.pending_date_value)).getText().toString();
                pendingCount = ((TextView) view.findViewById(R.id.pending_date_count)).getText().toString() ;
                showPrompt(pendingCount);
            }
        });
        Log.i(EldHelper.logTag, "Exiting SelfCertificationFragment - startCertifiedList");
    }

    /**
     * When the comment is empty, only the field error is shown, even if the box is also unchecked;
     * the toast appears only for a non-empty comment with an unchecked box. Submission needs both.
     */
    private void validateComments()
    {
        Log.i(EldHelper.logTag, "Entering SelfCertificationFragment - startValidation");
        String comments = etComments.getText().toString() ;
        if(comments.length() == 0 || !cbConf.isChecked()) {
            if(comments.length() == 0)
                etComments.setError("Enter the comments");
            else if(!cbConf.isChecked())
                Toast.makeText(activity, "Please accept the terms", Toast.LENGTH_LONG).show();
        }
        else
            submitOrResubmit(comments);
        Log.i(EldHelper.logTag, "Exiting SelfCertificationFragment - startValidation");
    }

    /**
     * Resets the prompt to its empty state so the next date starts without the previous text,
     * error or tick.
     */
    private void clearPromptFields() {
        Log.i(EldHelper.logTag, "Entering SelfCertificationFragment - clearPromptFields");
        etComments.setError(null);
        etComments.setText("");
        etComments.setHint("Enter Comments");
        cbConf.setChecked(false);
        Log.i(EldHelper.logTag, "Exiting SelfCertificationFragment - clearPromptFields");
    }


    /**
     * Lazily creates one fragment. The static synchronized method locks the same class monitor
     * that onDestroy uses, so creation and release cannot interleave.
     */
    public static synchronized SelfCertificationFragment getInstance() {
        if (instance == null) {
            instance = SelfCertificationFragment.newInstance();
        }
        return instance;
    }

    /**
     * Hides the list and buttons, shows the prompt and asks the loader to check the DOT number,
     * writing any message into tvDotErrMsg.
     */
    private void showPrompt(String count) {
        Log.i(EldHelper.logTag, "Entering SelfCertificationFragment - startPrompt");

        layoutBtn.setVisibility(LinearLayout.GONE);
        tvNoData.setVisibility(TextView.GONE);
        lvPending.setVisibility(ListView.GONE);
        lvCertified.setVisibility(ListView.GONE);

        layoutPrompt.setVisibility(RelativeLayout.VISIBLE);
        listLoader = new SelfCertificationApi(appController, activity, SelfCertificationFragment.this) ;
        listLoader.checkDotNumberByComId(tvDotErrMsg);
        // Only in certified mode is the history for the chosen date loaded into lvCertified.
        if(!isPending)
            listLoader.getDriverCertifiedHistory(selectedDate,prgBarSelfCertify, lvCertified);
        // A count above zero picks the resubmission text, which includes the count: a count of "2"
        // shows the date together with 2, while "0" shows only the date. Integer.parseInt throws
        // NumberFormatException if the row text is not a whole number.
        if(Integer.parseInt(count) > 0)
            tvCommentDate.setText(getString(R.string.cer_comments_re_sub, selectedDate, count));
        else
            tvCommentDate.setText(getString(R.string.cer_comments, selectedDate));
        Log.i(EldHelper.logTag, "Exiting SelfCertificationFragment - startPrompt");
    }

    /**
     * Builds and sends one certification event for selectedDate, then reloads the current list and
     * clears the prompt.
     */
    private void submitOrResubmit(String comments) {
        Log.i(EldHelper.logTag, "Entering SelfCertificationFragment - submitOrResubmit");
        tvDotErrMsg.setVisibility(TextView.GONE);
        JSONObject jsonInfo = new JSONObject();
        try {
            // The date text is parsed in the short date format against the home calendar and sent
            // as epoch milliseconds.
            jsonInfo.put("certificationDate", DateTimeUtils.parseToHomeCalendar(appController, selectedDate, DateFormats.shortDateFormat).getTimeInMillis());
            jsonInfo.put("eventComments", comments);
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        }
        // The same count rule as in showPrompt picks the event name: above zero sends a resubmit
        // event and anything else a pending one.
        if(Integer.parseInt(pendingCount) > 0) {
            appController.getConnectionStore().buildEventPayload(jsonInfo, "driverCertificationResubmit");
            tvCommentDate.setText(getString(R.string.cer_comments_re_sub, selectedDate, pendingCount));
        }else {
            appController.getConnectionStore().buildEventPayload(jsonInfo, "driverCertificationPending");
            tvCommentDate.setText(getString(R.string.cer_comments, selectedDate));
        }
        // Called only after buildEventPayload has received the object and event name on the same
        // connection store.
        appController.getConnectionStore().submitEvent();
        // Reloading hides the prompt and shows the refreshed list for the tab that was active.
        if(isPending)
            showPendingList();
        else
            showCertifiedList();
        clearPromptFields();
        Log.i(EldHelper.logTag, "Exiting SelfCertificationFragment - submitOrResubmit");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i(EldHelper.logTag, "Entering SelfCertificationFragment - onCreateView");
        rootView = inflater.inflate(R.layout.fragment_self_certification, container, false);
        // The host must be a DashboardActivity, or this cast throws ClassCastException.
        activity = (DashboardActivity) getActivity();
        // The Application object is cast to AppController, which supplies the connection store
        // used when submitting.
        appController = (AppController) activity.getApplication() ;
        this.findViews();
        // Views are found before listeners are set, because setListeners uses the found buttons.
        this.setListeners();
        Log.i(EldHelper.logTag, "Exiting SelfCertificationFragment - onCreateView");
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        Log.i(EldHelper.logTag, "Entering SelfCertificationFragment - onAttach");
        super.onAttach(context);
        Log.i(EldHelper.logTag, "Exiting SelfCertificationFragment - onAttach");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Sets the list's height to the sum of all its rows, so it shows every row without scrolling.
     * The list's adapter must be a PendingCertDatesAdapter or null, and nothing changes when it is
     * null.
     */
    public void setListViewHeight(ListView listView)
     {
         Log.i(EldHelper.logTag, "Entering SelfCertificationFragment - setVehicleListViewHeightBasedOnItems");
         PendingCertDatesAdapter listAdapter = (PendingCertDatesAdapter) listView.getAdapter();
         if (listAdapter != null) {
             int totalHeight = 0 ;
             for (int size = listAdapter.getCount(), i = 0; i < size; i++) {
                 // Each row is inflated anew, with no recycled view, only to be measured.
                 View listItem = listAdapter.getView(i, null, listView);
                 // The width is capped at 500 dp converted to pixels, so at density 2.0 rows are
                 // measured at up to 1000 px wide; the height is left unspecified so each row
                 // reports its full height.
                 listItem.measure(
                         View.MeasureSpec.makeMeasureSpec((int) (listView.getResources().getDisplayMetrics().density * 500.0f), View.MeasureSpec.AT_MOST),
                         View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                 );
                 totalHeight += listItem.getMeasuredHeight();
             }
             // Example: 3 rows of 120 px, a 2 px divider and 8 px top and bottom padding give 360
             // + 2*2 + 16 = 380 px.
             totalHeight=totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1))
                     + listView.getPaddingTop() + listView.getPaddingBottom();
             ViewGroup.LayoutParams params = listView.getLayoutParams();
             params.height = totalHeight;
             listView.setLayoutParams(params);
         }
         Log.i(EldHelper.logTag, "Exiting SelfCertificationFragment - setVehicleListViewHeightBasedOnItems");
     }


    @Override
    public void onDetach() {
        Log.i(EldHelper.logTag, "Entering SelfCertificationFragment - onDetach");
        super.onDetach();
        Log.i(EldHelper.logTag, "Exiting SelfCertificationFragment - onDetach");
    }

    @Override
    public void onStart() {
        Log.i(EldHelper.logTag, "Entering SelfCertificationFragment - onStart");
        super.onStart();
        Log.i(EldHelper.logTag, "Exiting SelfCertificationFragment - onStart");
    }

    @Override
    public void onStop() {
        Log.i(EldHelper.logTag, "Entering SelfCertificationFragment - onStop");
        super.onStop();
        Log.i(EldHelper.logTag, "Exiting SelfCertificationFragment - onStop");
    }

    @Override
    public void onDestroyView() {
        Log.i(EldHelper.logTag, "Entering SelfCertificationFragment - onDestroyView");
        super.onDestroyView();
        Log.i(EldHelper.logTag, "Exiting SelfCertificationFragment - onDestroyView");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Log.i(EldHelper.logTag, "SelfCertificationFragment on setUserVisibleHint " + isVisibleToUser);
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisible();
    }

    @Override
    public void onPause() {
        Log.i(EldHelper.logTag, "Entering SelfCertificationFragment - onPause");
        super.onPause();
        Log.i(EldHelper.logTag, "Exiting SelfCertificationFragment - onPause");
    }

    @Override
    public void onDestroy() {
        Log.i(EldHelper.logTag, "Entering SelfCertificationFragment - onDestroy");
        super.onDestroy();
        // The lock is the class monitor also used by getInstance, and the identity check keeps a
        // newer shared instance from being cleared.
        synchronized (SelfCertificationFragment.class) {
            if (instance == this)
                instance = null;
        }
        Log.i(EldHelper.logTag, "Exiting SelfCertificationFragment - onDestroy");
    }
}
