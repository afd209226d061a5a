/*
 * Shows a report form where the user types comments and a location description, picks web or email
 * submission, and sends them along with the latitude and longitude shown on screen. onCreateView
 * inflates the layout and may set up a map after a delay. It then calls declareViews, which finds
 * the widgets and lets defineViews attach one shared click listener to the three buttons. That
 * listener either switches the two exclusive selection flags or calls sendForm, which checks the
 * input and hands a JSON payload to TransferFilesApi. clearFields resets the form when the
 * visibility hint changes while the fragment is visible, and lifecycle events are forwarded to the
 * MapView when one exists.
 */
package com.zenvirio.trucktax.eld.activity.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.zenvirio.rathbone.eld.R;
import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.activity.DashboardActivity;
import com.zenvirio.trucktax.eld.api.TransferFilesApi;
import com.zenvirio.trucktax.eld.util.EldHelper;
import com.zenvirio.trucktax.eld.util.EnvironmentConfig;
import com.zenvirio.trucktax.eld.util.ErrorLogger;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves both as the fragment and as the callback passed to MapView.getMapAsync, so onMapReady
 * receives the map once it has loaded.
 */
public class ReportFragment extends android.support.v4.app.Fragment implements com.google.android.gms.maps.OnMapReadyCallback {

    /*********************
     * Members
     ***********************************************************/
    private final String tag = "ReportFragment";
    /**
     * Static, so it is shared by every instance. It is only written in setUserVisibleHint(), when isVisible() is true.
     */
    public static boolean isVisibleToUser;
    RelativeLayout headerLayout;
    LinearLayout webEmailButtonsLayout;
    TextInputLayout locationDescLayout;
    private EditText commentsInput;
    private EditText locationDescInput;
    private Button sendButton;
    private View rootView;
    View webFormLayout;
    RelativeLayout progressLayout;
    ProgressBar progressBar;
    TextView errorMessageView;
    private Button webButton;
    private Button emailButton;
    TextView latitudeView, longitudeView;
    private AppController appController;
    /**
     * After any web or email click exactly one of these is true; both false means no submission
     * type is chosen, which sendForm rejects, and clearFields sets both back to false.
     */
    private boolean emailSelected = false, webSelected = false;
    /**
     * Built in the constructor, so it exists before any view is inflated; the same listener object
     * is attached to the send, web and email buttons.
     */
    private View.OnClickListener clickListener;
    /**
     * Shared instance handed out by getInstance(). onDestroy() sets it back to null so the next
     * getInstance() call builds a new fragment.
     */
    @SuppressLint("StaticFieldLeak")
    private static ReportFragment instance;
    /**
     * Set from getActivity() in onCreateView and used as the Context for toasts and for
     * TransferFilesApi.
     */
    DashboardActivity activity;
    /**
     * Stays null unless EnvironmentConfig.enablePhotoCapture is set, which is why every lifecycle
     * forward checks it first.
     */
    MapView mapView;
    private com.google.android.gms.maps.model.Marker marker;
    com.google.android.gms.maps.GoogleMap googleMap;

    /**************************
     * Constructors
     *****************************************************/
    public ReportFragment() {

        /***************************
         * Listening to the buttons click
         ***********************************/
        clickListener = new View.OnClickListener() {
            String tag = "View.OnClickListener";

            @Override
            public void onClick(View v) {
                Log.i(EldHelper.logTag, "Entering " + tag + " - onClick");
                /*********************************
                 * Handling button clicks
                 ***************************/
                switch (v.getId()) {

                    case (R.id.btn_send)
                            : {
                        sendForm();
                        break;
                    }
                    case (R.id.btn_email)
                            : {
                        // Highlights the chosen button and resets the other one so the look
                        // matches the flags set just below.
                        emailButton.setBackground(getResources().getDrawable
                                (R.drawable.rounded_button_selected));
                        webButton.setBackground(getResources().getDrawable
                                (R.drawable.rounded_button));

                        emailSelected = true;
                        webSelected = false;
                        break;
                    }
                    case (R.id.btn_web)
                            : {
                        webButton.setBackground(getResources().getDrawable
                                (R.drawable.rounded_button_selected));
                        emailButton.setBackground(getResources().getDrawable
                                (R.drawable.rounded_button));

                        webSelected = true;
                        emailSelected = false;
                        break;
                    }
                    default
                            : {
                        // Reached only if the listener is attached to some other view; it logs the
                        // unexpected id and shows a toast instead of failing.
                        Log.i(EldHelper.logTag, "Default : Error on onclick!(Can't get the view Id!) " +
                                "Found: " + v.getId());
                        Toast.makeText(appController.getActivity(), "Can't get the view Id!",
                                Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                Log.i(EldHelper.logTag, "Exiting " + tag + " - onClick");
            }
        };

    }

    /*******************************
     * Static initialization
     ***************************************************/
    public static ReportFragment newInstance() {
        //Initialize the fragment
        return new ReportFragment();
    }

    /*********************************
     * Initializing and referring the views
     ****************************/
    private void declareViews() {
        Log.i(EldHelper.logTag, "Entering " + tag + " - declareViews");
        webButton = rootView.findViewById(R.id.btn_web);
        headerLayout = rootView.findViewById(R.id.lyt_hdg);
        webEmailButtonsLayout = rootView.findViewById(R.id.lyt_web_email_btn);
        emailButton = rootView.findViewById(R.id.btn_email);
        webFormLayout = rootView.findViewById(R.id.lyt_form_web);
        // These lookups search inside webFormLayout rather than rootView, so webFormLayout must be
        // found first.
        latitudeView = webFormLayout.findViewById(R.id.tv_lat_val);
        longitudeView = webFormLayout.findViewById(R.id.tv_lon_val);
        commentsInput = webFormLayout.findViewById(R.id.et_comments);
        sendButton = webFormLayout.findViewById(R.id.btn_send);
        progressBar = webFormLayout.findViewById(R.id.prg_bar);
        progressLayout = webFormLayout.findViewById
                (R.id.layout_rep_frg_prg_bar);
        errorMessageView = webFormLayout.findViewById
                (R.id.tv_err_msg);
        locationDescLayout = webFormLayout.findViewById
                (R.id.layout_location_desc);
        locationDescInput = webFormLayout.findViewById
                (R.id.et_location_desc);

        // The report form is only shown for non-AOBRD builds
        if (!"eldnorthwind".startsWith("aobrd")) {
            // The literal "eldnorthwind" does not start with "aobrd", so these views are shown and
            // the listeners attached on every call.
            headerLayout.setVisibility(View.VISIBLE);
            webEmailButtonsLayout.setVisibility(View.VISIBLE);
            webFormLayout.setVisibility(View.VISIBLE);
            defineViews();
        }
        Log.i(EldHelper.logTag, "Exiting " + tag + " - declareViews");

    }

    /*********************************
     * Define views - listeners, adapters etc.
     ********************************/
    private void defineViews() {
        Log.i(EldHelper.logTag, "Entering " + tag + " - defineViews");
        sendButton.setOnClickListener(clickListener);
        webButton.setOnClickListener(clickListener);
        emailButton.setOnClickListener(clickListener);

        Log.i(EldHelper.logTag, "Exiting " + tag + " - defineViews");
    }

    /**********************
     * Send form button click
     *******************************/
    private void sendForm() {
        Log.i(EldHelper.logTag, "Entering " + tag + " - sendForm");
        String submissionType = "";
        // Clears any status text left from an earlier attempt before the new one.
        errorMessageView.setText("");
        String comments = commentsInput.getText().toString();
        // None of these checks returns early, so an empty comment, an empty location and a missing
        // submission type are all flagged in one press.
        if (comments.length() == 0) {
            commentsInput.setError("Enter Comments!");
        }
        String locationDesc = locationDescInput.getText().toString();
        if (locationDesc.length() == 0) {
            locationDescInput.setError("Enter location description!");
        }
        if (!emailSelected && !webSelected) {
            Toast.makeText(activity,
                    "Please select submission type web/email!", Toast.LENGTH_LONG).show();
        }
        // The payload is sent only when all three checks pass; otherwise the method just logs its
        // exit.
        if (comments.length() != 0 && locationDesc.length() != 0
                && (emailSelected || webSelected)) {
            // Submission time as epoch milliseconds written as decimal text, so 1500 ms becomes
            // "1500".
            String currentTime = String.valueOf(Calendar
                    .getInstance().getTimeInMillis());
            try {
                JSONObject reqPayload = new JSONObject();
                reqPayload.put("userId", appController.getAppConfig().getString
                        ("userId"));
                reqPayload.put("comments", comments);
                // The coordinates come from the on-screen text views, not from the map, so
                // whatever those views show is what gets sent.
                reqPayload.put("latitude", latitudeView.getText().toString());
                reqPayload.put("longitude", longitudeView.getText().toString());
                reqPayload.put("currentTime", currentTime);
                reqPayload.put("locDesc", locationDesc);
                // The click handler keeps the flags exclusive, so only one of these two blocks
                // writes submissionType.
                if (emailSelected) {
                    submissionType = "email";
                    reqPayload.put("submissionType", submissionType);
                }
                if (webSelected) {
                    submissionType = "web";
                    reqPayload.put("submissionType", submissionType);
                }
                errorMessageView.setVisibility(View.VISIBLE);
                // Blocks further presses while the transfer runs; the button is then passed to
                // TransferFilesApi together with the progress and error views.
                sendButton.setClickable(false);
                TransferFilesApi transferFiles = new TransferFilesApi(activity, appController, this);
                transferFiles.transferFiles(reqPayload, progressLayout, errorMessageView, sendButton);

            } catch (JSONException e) {
                // Any failure while building the payload happens before the button is disabled, so
                // the button stays clickable and nothing is sent.
                ErrorLogger.logError(e);
            }

        }
        Log.i(EldHelper.logTag, "Exiting " + tag + " - sendForm");
    }

    /*************************************** Shared instance
     ***********************************/

    public static synchronized ReportFragment getInstance() {
        // Creates the shared fragment on first use; the method is synchronized so two threads
        // cannot both see null and build two fragments.
        if (instance == null) {
            instance = ReportFragment.newInstance();
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(
                R.layout.fragment_report, container,
                false);
        /******************** Initializing context **************************/
        activity = (DashboardActivity) getActivity();
        // appController is left null when the fragment has no activity yet.
        if(null != activity){
            appController = (AppController) activity.getApplication();
        }
        if (EnvironmentConfig.enablePhotoCapture) {
            try {
                // The map is created and requested two seconds later on the main handler; by then
                // mapView has already been looked up below, right after the post.
                appController.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mapView != null) {
                            // MapView.onCreate has to run before getMapAsync; passing a null
                            // bundle means no saved map state is restored.
                            mapView.onCreate((Bundle) null);
                            mapView.getMapAsync(ReportFragment.this);

                        }

                    }
                }, 2000);
            } catch (Exception e) {
                ErrorLogger.logError(e);
            }
            (mapView = rootView.findViewById(R.id.map_view)).setVisibility(View.VISIBLE);
        }
        // Runs after the optional map setup, so every widget is found in the same inflated
        // rootView.
        declareViews();

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {
        if (EnvironmentConfig.enablePhotoCapture) {
            this.googleMap = googleMap;
            // Places a marker at latitude 0, longitude 0 and zooms the camera to level 20; the
            // flag is checked again here as well.
            com.google.android.gms.maps.model.MarkerOptions markerOptions = new com.google.android.gms.maps.model.MarkerOptions().position(new LatLng(0, 0));
            marker = googleMap.addMarker(markerOptions);
            com.google.android.gms.maps.CameraUpdate cu = com.google.android.gms.maps.CameraUpdateFactory.zoomTo(20.0F);
            googleMap.moveCamera(cu);
        }
    }

    public void clearFields() {
        /*************************
         * Clear fields
         *********************************************************/
        Log.i(EldHelper.logTag, "Entering " + tag + " - clearFields");
        // Empties both inputs, hides the progress and error output and un-highlights both buttons,
        // so sendForm will ask for a submission type again.
        commentsInput.setText("");
        locationDescInput.setText("");
        progressLayout.setVisibility(View.GONE);
        emailSelected = false;
        webSelected = false;
        errorMessageView.setText("");
        errorMessageView.setVisibility(View.GONE);
        webButton.setBackground(getResources().getDrawable
                (R.drawable.rounded_button));
        emailButton.setBackground(getResources().getDrawable
                (R.drawable.rounded_button));
        Log.i(EldHelper.logTag, "Exiting " + tag + " - clearFields");
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The Maps SDK needs its host to forward lifecycle events to MapView; each forward is
        // skipped when no map was set up.
        if (mapView != null) mapView.onStart();
        // Every start of the fragment also calls startVinCheck on the app's reconnect timer.
        appController.getReconnectTimer().startVinCheck();
        Log.i(EldHelper.logTag, "on start");
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mapView != null) mapView.onStop();
        Log.i(EldHelper.logTag, "ReportFragmenton Stop");
    }

    /********************
     * setUserVisibleHint
     *****************************************/
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Log.i(EldHelper.logTag, "ReportFragment on setUserVisibleHint " + isVisibleToUser);
        super.setUserVisibleHint(isVisibleToUser);
        /**
         * To clear the fields when the fragment is focus
         */
        if (isVisible()) {
            // isVisible() is false until the view is attached and shown, so earlier hints neither
            // change the static flag nor touch the widgets; once visible, every hint change,
            // whether to true or false, clears the form.
            ReportFragment.isVisibleToUser = isVisibleToUser;
            clearFields();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) mapView.onResume();
        Log.i(EldHelper.logTag, "ReportFragmenton resume");
    }

    @Override
    public void onPause() {
        // MapView is paused before the fragment's own onPause, the reverse of the order used in
        // onResume.
        if (mapView != null) mapView.onPause();
        super.onPause();
        Log.i(EldHelper.logTag, "ReportFragmenton Pause");
    }

    @Override
    public void onDestroy() {
        // The map is destroyed before the fragment itself, mirroring the order used in onPause.
        if (mapView != null) mapView.onDestroy();
        super.onDestroy();
        Log.i(EldHelper.logTag, "ReportFragmenton Destroy");
        instance = null;
    }
}
