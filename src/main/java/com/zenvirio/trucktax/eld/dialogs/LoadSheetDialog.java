/*
 * Builds the bodies of three popup dialogs for the load-sheet screen: a load detail prompt that
 * starts or closes a trip, a no-edit notice and a no-trip notice. Each dialog is created lazily
 * through the sync settings' createDialog, kept in a public field and reused. Later calls clear
 * the pop_body container and inflate a fresh body into it. The show methods only fill in content;
 * showDialog must then be called with the field to display it, and every button goes through
 * dismissDialog. Confirming a trip change writes it through LoadSheetDbHelper and sets
 * EldHelper.logEnabled.
 */
package com.zenvirio.trucktax.eld.dialogs;

import android.app.Dialog;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvirio.rathbone.eld.R;
import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.activity.LoadSheetActivity;
import com.zenvirio.trucktax.eld.database.LoadSheetDbHelper;
import com.zenvirio.trucktax.eld.util.EldHelper;
import com.zenvirio.trucktax.eld.util.ErrorLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadSheetDialog {

    /**
     * Created on the first showLoadSheetDialog call and reused afterwards; it is null until then,
     * so passing it to showDialog before that shows nothing.
     */
    public Dialog loadSheetDialog;
    private final String tag = "LoadSheetDialog";
    private AppController appController;
    public Dialog noTripDialog;
    /**
     * Supplies the inflater, the adapter that holds load rows, and the strings. Its Application
     * must be an AppController, or the cast in the constructor throws.
     */
    private LoadSheetActivity activity;
    public Dialog noEditDialog;

    public LoadSheetDialog(LoadSheetActivity loadSheetActivity) {
        Log.i(EldHelper.logTag, "Entering LoadSheetDialog - LoadSheetDialog for load sheet");
        activity = loadSheetActivity;
        appController = (AppController) activity.getApplication();
        Log.i(EldHelper.logTag, "Exiting LoadSheetDialog - LoadSheetDialog for load sheet");
    }

    /**
     * Fills the info-style dialog with a fixed no-edit message and an OK button that dismisses it.
     * The header is set only when the dialog is first created, because reuse keeps it.
     */
    public boolean showNoEditMessage() {
        if (noEditDialog == null) {
            noEditDialog = appController.getSyncSettings().createDialog("info");
            ((TextView) noEditDialog.findViewById(R.id.pop_header_text)).setText(R.string.ld_dtl_txt);
        } else {
            ((RelativeLayout) noEditDialog.findViewById(R.id.pop_body)).removeAllViews();
        }
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.dialog_simple_text_ok, null);
        ((TextView) view.findViewById(R.id.dialog_text)).setText(R.string.load_sheet_no_edit_text);
        view.findViewById(R.id.dialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog(noEditDialog);
            }
        });
        ((RelativeLayout) noEditDialog.findViewById(R.id.pop_body)).addView(view);
        return true;
    }
    /**
     * Fills the load detail dialog from the adapter row at position and wires the Yes button by
     * case. An actionType of "closed", or a currentTrip that carries loadNumber, asks to close
     * that trip; otherwise it offers to start the selected row. actionType must not be null,
     * because equals is called on it.
     */
    public boolean showLoadSheetDialog(int position, final JSONObject currentTrip, String actionType, final LoadSheetActivity loadActivity) {
        Log.i(EldHelper.logTag, "Entering LoadSheetDialog - createLoadSheetDialog");
        Button actionNo;
        Button actionYes;

        if (loadSheetDialog == null) {
            loadSheetDialog = appController.getSyncSettings().createDialog("");
            ((TextView) loadSheetDialog.findViewById(R.id.pop_header_text)).setText(R.string.ld_dtl_txt);
        } else {
            ((RelativeLayout) loadSheetDialog.findViewById(R.id.pop_body)).removeAllViews();
        }
        loadSheetDialog.setCancelable(true);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.dialog_load_sheet_list, null);
        // The dialog shows this adapter row, while a close acts on currentTrip, so the details
        // shown and the trip being closed can differ.
        final JSONObject loadSheet = activity.getLoadListAdapter().getJsonAt(position);

        try {

            TextView loadNumText = (TextView) view.findViewById(R.id.dialog_load_number);
            TextView loadDateText = (TextView) view.findViewById(R.id.dialog_load_date);
            TextView originText = (TextView) view.findViewById(R.id.dialog_origin);
            TextView destinationText = (TextView) view.findViewById(R.id.dialog_destination);
            TextView loadSequenceText = (TextView) view.findViewById(R.id.dialog_load_seq);
            loadNumText.setText(loadSheet.getString("loadNumber"));
            loadDateText.setText(loadSheet.getString("loadDate"));
            // Source and destination count as present only when the key exists and is non-empty.
            // For example, an empty source shows the short not-available string in the error color
            // instead of a blank field.
            boolean notNullSource = loadSheet.has("source") && loadSheet.getString("source").length() > 0;

            originText.setText(notNullSource ? loadSheet.getString("source") : activity.getString(R.string.not_available_short));
            originText.setTextColor(loadSheetDialog.getContext().getResources().getColor(notNullSource ? R.color.colorDefaultText : R.color.colorErrorText));

            // The same flag is reused for the destination check, so after this line it no longer
            // reflects the source.
            notNullSource = loadSheet.has("destination") && loadSheet.getString("destination").length() > 0;

            destinationText.setText(notNullSource ? loadSheet.getString("destination") : activity.getString(R.string.not_available_short));
            destinationText.setTextColor(loadSheetDialog.getContext().getResources().getColor(notNullSource ? R.color.colorDefaultText : R.color.colorErrorText));
            loadSequenceText.setText(loadSheet.getString("loadId"));

            actionNo = (Button) view.findViewById(R.id.load_action_no);

            final TextView actionMessage = (TextView) view.findViewById(R.id.yes_no_layout_text);
            actionYes = (Button) view.findViewById(R.id.load_action_yes);

            // Parses the stored load details; a malformed value skips the rest of the setup
            new JSONObject(appController.getPreferences().getString("loadDetails", String.valueOf(new JSONObject())));

            // Both close branches build the same prompt. With a loadNumber of L100, the message
            // reads "Do you wish to close the Current Trip - L100?" with the number in orange.
            if (actionType.equals("closed")) {
                String action = " - <font color='#FF7F00'>" + currentTrip.getString("loadNumber") + "?</font>";
                actionMessage.setText(Html.fromHtml("Do you wish to close the Current Trip" + action));
                actionYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The close listeners set EldHelper.logEnabled to false and the start
                        // listener sets it to true.
                        new LoadSheetDbHelper(appController).updateTripStatus(currentTrip, "closed", loadActivity);
                        EldHelper.logEnabled = false;
                        dismissDialog(loadSheetDialog);

                    }
                });
            } else if (currentTrip != null && currentTrip.has("loadNumber")) {
                String action = " - <font color='#FF7F00'>" + currentTrip.getString("loadNumber") + "?</font>";
                actionMessage.setText(Html.fromHtml("Do you wish to close the Current Trip" + action));
                actionYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new LoadSheetDbHelper(appController).updateTripStatus(currentTrip, "closed", loadActivity);
                        EldHelper.logEnabled = false;
                        dismissDialog(loadSheetDialog);

                    }
                });
            } else {
                actionMessage.setText("Do you wish to start the trip?");
                actionYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Starts the row shown in the dialog rather than currentTrip, which in
                        // this branch is null or has no loadNumber.
                        new LoadSheetDbHelper(appController).updateTripStatus(loadSheet, "start", loadActivity);
                        EldHelper.logEnabled = true;
                        dismissDialog(loadSheetDialog);

                    }
                });
            }
            actionNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissDialog(loadSheetDialog);
                }
            });
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        }
        ((RelativeLayout) loadSheetDialog.findViewById(R.id.pop_body)).addView(view);
        Log.i(EldHelper.logTag, "Exiting LoadSheetDialog - createLoadSheetDialog");
        return true;
    }

    /**
     * Shows the dialog only if the activity is set and the dialog is not already visible, so
     * repeated calls don't show it twice; always returns true.
     */
    public boolean showDialog(Dialog dialog) {
        if (activity != null && dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
        return true;
    }

    /**
     * Builds the no-trip notice: "fuelPurchase" gets its own wording, any other type gets the
     * generic prompt, and a period is appended to either. type must not be null, since a switch on
     * a null String throws.
     */
    public boolean showNoTripMessage(String type) {
        if (noTripDialog == null) {
            noTripDialog = appController.getSyncSettings().createDialog("info");
            ((TextView) noTripDialog.findViewById(R.id.pop_header_text)).setText(R.string.ld_dtl_txt);
        } else {
            ((RelativeLayout) noTripDialog.findViewById(R.id.pop_body)).removeAllViews();
        }
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.dialog_simple_text_ok, null);
        String errorMessage="";
        switch (type) {
            case "fuelPurchase":
                errorMessage="A trip has to be chosen in order to proceed with Fuel Purchase screen";
                break;
            default:
                errorMessage="There is no trip chosen. Please choose a trip to start it";
        }
        String errorText=errorMessage+".";
        ((TextView) view.findViewById(R.id.dialog_text)).setText(errorText);
        view.findViewById(R.id.dialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog(noTripDialog);
            }
        });
        ((RelativeLayout) noTripDialog.findViewById(R.id.pop_body)).addView(view);
        return true;

    }

    /**
     * Dismisses only a dialog that is non-null and showing, so any button can call it without
     * checking state first; always returns true.
     */
    public boolean dismissDialog(Dialog popupDialog) {
        Log.d(EldHelper.logTag,"dismissDialog");
        if (popupDialog != null && popupDialog.isShowing()) {
            Log.d(EldHelper.logTag,"dismissDialog true");
            popupDialog.dismiss();
        }
        Log.d(EldHelper.logTag,"dismissDialog end");
        return true;

    }
}
