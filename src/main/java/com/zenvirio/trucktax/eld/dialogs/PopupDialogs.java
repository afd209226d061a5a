/*
 * Builds and holds one popup dialog at a time for the dashboard: VIN selection, an app update
 * prompt and a BLE flash success notice. Each builder first dismisses the stored dialog, then gets
 * a new one from the sync settings' createDialog with a style key. It swaps the view inside
 * pop_body and stores the result in currentDialog. The builders do not call show themselves. Only
 * setVinList shows its dialog at once, and only while the reconnect timer has vinRequested set;
 * otherwise display waits for showCurrentDialog.
 */
package com.zenvirio.trucktax.eld.dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvirio.rathbone.eld.R;
import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.activity.DashboardActivity;
import com.zenvirio.trucktax.eld.adapter.VinNumberAdapter;
import com.zenvirio.trucktax.eld.util.EldHelper;
import com.zenvirio.trucktax.eld.util.EnvironmentConfig;
import com.galrobex.trucktax.obd.ObdStream;

import java.util.ArrayList;

import org.json.JSONObject;

public class PopupDialogs {
    /**
     * Every builder replaces this reference, so only the most recently built dialog can be shown
     * or dismissed through this class.
     */
    private Dialog currentDialog;
    private String vin = "";
    /**
     * An empty list switches the VIN dialog to its message-and-OK layout instead of the selectable
     * list.
     */
    private ArrayList<JSONObject> vinList = new ArrayList<>();
    private DashboardActivity activity;
    private AppController appController;

    public PopupDialogs(DashboardActivity activity) {
        this.activity = activity;
        this.appController = (AppController) activity.getApplication();
    }

    /**
     * Builds the VIN dialog without showing it, and returns true on both branches.
     */
    private boolean showVinDialog() {
        Log.d(EldHelper.logTag, "Create VinNumber Dialog");
        // Dismissing before reassigning keeps an older dialog from staying on screen after its
        // reference is gone.
        dismissDialog();
        currentDialog = appController.getSyncSettings().createDialog("");
        TextView headerTextView = currentDialog.findViewById(R.id.pop_header_text);
        headerTextView.setText(R.string.vin_number);
        ((RelativeLayout) currentDialog.findViewById(R.id.pop_body)).removeAllViews();
        //Not able to dismiss
        currentDialog.setCancelable(false);

        LayoutInflater li = LayoutInflater.from(activity);
        View v = li.inflate(R.layout.dialog_vin_number, null);

        // The dialog is not cancelable, so with a non-empty list the only way out is tapping a
        // row, because the OK button is hidden here.
        if (vinList.size() > 0) {
            v.findViewById(R.id.choose_vin_ok).setVisibility(View.GONE);
            v.findViewById(R.id.choose_vin_text).setVisibility(View.GONE);
            final VinNumberAdapter vinNumberAdapter = new VinNumberAdapter(activity, vinList);
            ListView listView = v.findViewById(R.id.truck_plate_number_list);
            listView.setAdapter(vinNumberAdapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView parent, View view, int position, long id) {
                    // The VIN is read from the clicked row's vin_number text, so the value is
                    // whatever the adapter rendered for that row.
                    vin = ((TextView) view.findViewById(R.id.vin_number)).getText().toString();
                    // With the inspection menu enabled the VIN goes to the BLE OBD controller.
                    // Otherwise it is set on ObdStream and flagged as requested.
                    if (EnvironmentConfig.enableInspectionMenu)
                        appController.getBleObdController().setVin(vin);
                    else {
                        ObdStream.setVin(vin);
                        ObdStream.setVinRequested(true);
                    }
                    dismissDialog();
                }
            });
        } else {
            // With no VINs the OK button becomes the only exit, and the list heading is hidden.
            v.findViewById(R.id.choose_vin_ok).setVisibility(View.VISIBLE);
            v.findViewById(R.id.choose_vin_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissDialog();
                }
            });
            v.findViewById(R.id.choose_vin_text).setVisibility(View.VISIBLE);
            v.findViewById(R.id.vin_heading_id).setVisibility(View.GONE);
        }

        ((RelativeLayout) currentDialog.findViewById(R.id.pop_body)).addView(v);

        return true;
    }

    /**
     * The list is stored by reference and the dialog is rebuilt on every call, replacing any
     * dialog shown before.
     */
    public void setVinList(ArrayList<JSONObject> vinList) {
        this.vinList = vinList;
        if (!showVinDialog())
            return;
        // The dialog is shown at once only while the monitor's VIN request is open. Otherwise it
        // waits for a later showCurrentDialog call.
        if (appController.getReconnectTimer().vinRequested) {
            showCurrentDialog();
        }
    }

    /**
     * Returns true on every path. Without window focus nothing happens, and the stored dialog
     * waits for a later call.
     */
    public boolean showCurrentDialog() {
        if (activity == null || !activity.hasWindowFocus())
            return true;
        if (currentDialog != null && !currentDialog.isShowing())
            currentDialog.show();
        return true;
    }

    /**
     * The dialog is left cancelable, unlike the VIN and flash dialogs, and it is built but not
     * shown.
     */
    public boolean showAppUpdateDialog(final DashboardActivity dashboardActivity) {
        dismissDialog();
        currentDialog = appController.getSyncSettings().createDialog("info");
        TextView headerTextView = currentDialog.findViewById(R.id.pop_header_text);
        headerTextView.setText(R.string.app_update_available);
        ((RelativeLayout) currentDialog.findViewById(R.id.pop_body)).removeAllViews();
        LayoutInflater li = LayoutInflater.from(dashboardActivity);
        View v = li.inflate(R.layout.dialog_app_version_check, null);
        ((RelativeLayout) currentDialog.findViewById(R.id.pop_body)).addView(v);

        Button btnSkip = v.findViewById(R.id.btn_skip);
        Button btnUpdate = v.findViewById(R.id.btn_update);

        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissDialog();
            }
        });

        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissDialog();
                final String appPackageName = dashboardActivity.getPackageName(); // getPackageName() from Context or Activity object
                try {
                    // The market URI opens only if an app handles it. ActivityNotFoundException
                    // then falls back to the https store page, which a browser can open.
                    dashboardActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    dashboardActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });
        return true;
    }

    /**
     * Does nothing when no dialog was built or the stored one is already hidden.
     */
    public void dismissDialog() {
        Log.d(EldHelper.logTag, "dismissDialog");
        if (currentDialog != null && currentDialog.isShowing())
            currentDialog.dismiss();
        Log.d(EldHelper.logTag, "dismissDialog end");
    }

    public boolean showBleFlashSuccessDialog() {

        dismissDialog();
        currentDialog = appController.getSyncSettings().createDialog("");
        TextView headerTextView = currentDialog.findViewById(R.id.pop_header_text);
        // The header uses a literal string here, not a string resource as the other builders do.
        headerTextView.setText("BLE Flash Success");

        //Not able to dismiss
        currentDialog.setCancelable(false);
        ((RelativeLayout) currentDialog.findViewById(R.id.pop_body)).removeAllViews();

        LayoutInflater li = LayoutInflater.from(activity);
        View v = li.inflate(R.layout.dialog_ble_flash_success, null);

        v.findViewById(R.id.ble_flash_success_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The order is: dismiss, finish every activity in the task, ask the app to
                // restart, then kill this process 1000 ms later through the main handler.
                dismissDialog();
                activity.finishAffinity();
                appController.restartApp();
                appController.getMainHandler().postDelayed(new Runnable() {
                    public void run() {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }, 1000);
            }
        });

        ((RelativeLayout) currentDialog.findViewById(R.id.pop_body)).addView(v);

        return true;
    }

}
