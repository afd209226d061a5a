/*
 * Builds the dialogs the home screen uses for duty-status comments, ELD reset, connect-to-ELD and
 * co-driver or not-allowed notices. Each dialog is kept in its own public field, so callers hand
 * that field to showDialog or dismissDialog. The builders create or refill a dialog but never
 * display it. showDialog does the display, and only while the fragment is visible. The comments
 * dialog routes its buttons to the fragment's duty status controller, which handles cancel, submit
 * and skip.
 */
package com.zenvirio.trucktax.eld.dialogs;

import android.app.Dialog;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvirio.rathbone.eld.R;
import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.activity.DashboardActivity;
import com.zenvirio.trucktax.eld.activity.fragment.HomeFragment;
import com.zenvirio.trucktax.eld.util.AppConstants;
import com.zenvirio.trucktax.eld.util.EldHelper;
import com.galrobex.trucktax.obd.location.FusedLocationTracker;

public class StatusDialogs {
    private AppController appController;
    /**
     * Each dialog has its own field, so several can exist at once. showDialog and dismissDialog
     * act only on the one passed in.
     */
    public Dialog commentsDialog, resetEldDialog, infoDialog, warningDialog, coDriverDialog, connectEldDialog, tripNumberDialog;
    private DashboardActivity activity;
    private HomeFragment fragment;

    public StatusDialogs(DashboardActivity activity, HomeFragment fragment) {
        this.appController = (AppController) activity.getApplication();
        this.activity = activity;
        this.fragment = fragment;
    }

    /**
     * Returns false only while the reset dialog is on screen; otherwise a brand-new dialog
     * replaces the field.
     */
    public boolean showResetEldDialog() {
        if (resetEldDialog != null && resetEldDialog.isShowing())
            return false;
        // This local shadows the activity field, so inflation uses the fragment's host activity.
        FragmentActivity activity = fragment.getActivity();
        resetEldDialog = appController.getSyncSettings().createDialog("warning");
        TextView headerTextView = resetEldDialog.findViewById(R.id.pop_header_text);
        headerTextView.setText(R.string.reset_eld);
        LayoutInflater li = LayoutInflater.from(activity);
        View v = li.inflate(R.layout.dialog_reset_eld, null);

        ((RelativeLayout) resetEldDialog.findViewById(R.id.pop_body)).addView(v);
        return true;
    }


    /**
     * id is a duty-status button id or one of the codes 1000, 1001 and 1002. Values below 2000 get
     * the driving-mode label, for example 1001 gives "Mode of Driving: Personal Use".
     */
    public boolean showCommentsDialog(int id) {
        // While the comments dialog is showing, the call changes nothing and still returns true.
        if (commentsDialog == null || !commentsDialog.isShowing()) {
            commentsDialog = appController.getSyncSettings().createDialog("");
            TextView headerTextView = commentsDialog.findViewById(R.id.pop_header_text);
            headerTextView.setText(R.string.comments);

            LayoutInflater li = LayoutInflater.from(fragment.getActivity());
            View v = li.inflate(R.layout.dialog_driving_mode_status, null);

            commentsDialog.setCancelable(false);
            commentsDialog.setCanceledOnTouchOutside(false);
            TextView categoryLabel = v.findViewById(R.id.spl_category_label);
            StringBuilder message = new StringBuilder("Enter your comments for ");
            if (id < 2000)
                message.append("\nMode of Driving: ");
            else
                message.append("\nDuty Status: ");

                // Each button maps to a fixed row of dutyStatusTable, whose column 0 is a string
                // resource. An id matching no case leaves the label ending after the colon.
                switch (id) {
                case R.id.duty_status_sleeper_berth:
                    message.append(activity.getString(AppConstants.dutyStatusTable[1][0]));
                    break;
                case R.id.duty_status_on_duty:
                    message.append(activity.getString(AppConstants.dutyStatusTable[2][0]));
                    break;
                case R.id.duty_status_on_duty_not_driving:
                    message.append(activity.getString(AppConstants.dutyStatusTable[3][0]));
                    break;
                case R.id.duty_status_off_duty:
                    message.append(activity.getString(AppConstants.dutyStatusTable[0][0]));
                    break;
                case R.id.duty_status_waiting:
                    message.append(activity.getString(AppConstants.dutyStatusTable[4][0]));
                    break;
                case 1001:
                        message.append("Personal Use");
                    break;
                case 1002:
                        message.append("Yard Moves");
                    break;
                case 1000:
                        message.append("Default");
                    break;
            }

            // The skip button appears only for duty-status comments with a location fix. Without a
            // fix the location comment views are shown instead.
            if (id >= 2000 && FusedLocationTracker.hasLocation()) {
                v.findViewById(R.id.spl_category_skip).setOnClickListener(fragment.getDutyStatusController());
                v.findViewById(R.id.spl_category_skip).setVisibility(View.VISIBLE);
            }
            if (!FusedLocationTracker.hasLocation()) {
                v.findViewById(R.id.spl_category_location_comment).setVisibility(View.VISIBLE);
                v.findViewById(R.id.spl_category_location_comment_text).setVisibility(View.VISIBLE);
            }
            categoryLabel.setText(message);

            // Cancel, submit and skip share one listener, which must tell them apart by the
            // clicked view.
            v.findViewById(R.id.spl_category_cancel).setOnClickListener(fragment.getDutyStatusController());
            v.findViewById(R.id.spl_category_submit).setOnClickListener(fragment.getDutyStatusController());
            ((RelativeLayout) commentsDialog.findViewById(R.id.pop_body)).addView(v);
        }
        return true;
    }

    public boolean showDialog(final Dialog dialog) {
        // Shows the dialog only when fragment.isVisible() is true and the dialog is not already visible.
        // pop_layout must carry a content description. A "warning" dialog shakes before it is
        // shown.
        if (fragment.isVisible() && dialog != null && !dialog.isShowing()) {
            // Only "warning" has a branch. Any other description shows the dialog without
            // animation, and the shake starts just before show.
            String id = dialog.findViewById(R.id.pop_layout).getContentDescription().toString();
            switch (id) {
                case "warning":
                    Animation shake = AnimationUtils.loadAnimation(fragment.getActivity(), R.anim.warning_shake);
                    dialog.findViewById(R.id.pop_layout).startAnimation(shake);
                    break;
            }
            dialog.show();
        }
        return true;
    }

    public void dismissDialog(Dialog dialog) {
        Log.d(EldHelper.logTag, "dismissDialog");
        // Does nothing for a null or hidden dialog, or when fragment.getActivity() returns null.
        if (fragment.getActivity() != null && dialog != null && dialog.isShowing()) {
            Log.d(EldHelper.logTag, "dismissDialog true");
            dialog.dismiss();
        }
        Log.d(EldHelper.logTag, "dismissDialog end");
    }


    /**
     * The cancel button dismisses the dialog directly, so it works even when the fragment's
     * activity is gone.
     */
    public boolean showConnectToEldDialog() {
        // Created once and reused. The header is set again and the body replaced on every call.
        if (connectEldDialog == null)
            connectEldDialog = appController.getSyncSettings().createDialog("warning");
        TextView headerTextView = connectEldDialog.findViewById(R.id.pop_header_text);
        headerTextView.setText(R.string.dialog_connect_to_eld_header);

        LayoutInflater li = LayoutInflater.from(fragment.getActivity());
        View v = li.inflate(R.layout.dialog_connect_to_eld, null);
        v.findViewById(R.id.cancel_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                connectEldDialog.dismiss();
            }
        });
        ((RelativeLayout) connectEldDialog.findViewById(R.id.pop_body)).removeAllViews();
        ((RelativeLayout) connectEldDialog.findViewById(R.id.pop_body)).addView(v);
        return true;
    }

    /**
     * id 0 means a co-driver disconnect. Any other id gives the not-allowed notice, and the id
     * also picks the wording as in the comments dialog.
     */
    public boolean showCoDriverDisconnectDialog(int id) {
        Log.d(EldHelper.logTag, "create Co Driver Disconnect");
        // The dialog is created once; later calls replace the body. The header follows each
        // call's id.
        if (coDriverDialog == null) {
            coDriverDialog = appController.getSyncSettings().createDialog("info");

        } else
            ((RelativeLayout) coDriverDialog.findViewById(R.id.pop_body)).removeAllViews();
        TextView headerTextView = coDriverDialog.findViewById(R.id.pop_header_text);
        headerTextView.setText(id == 0 ? R.string.disconnected : R.string.not_allowed);
        LayoutInflater li = LayoutInflater.from(fragment.getActivity());
        View v = li.inflate(R.layout.dialog_common_info, null);
        // With id 1001, for example, the text is filled with " Mode of Driving". With a duty
        // button id it gets "Duty of Status".
        if (id == 0) {
            ((TextView) v.findViewById(R.id.common_info_tv)).setText(R.string.co_driver_disconnect_text);
        } else {
            ((TextView) v.findViewById(R.id.common_info_tv)).setText(appController.getResources().getString(R.string.no_change_status_text, id < 2000 ? " Mode of Driving" : "Duty of Status"));
        }
        ((RelativeLayout) coDriverDialog.findViewById(R.id.pop_body)).addView(v);
        return true;
    }
}
