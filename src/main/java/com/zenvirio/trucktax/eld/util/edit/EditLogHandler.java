package com.zenvirio.trucktax.eld.util.edit;

import android.util.Log;

import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.activity.fragment.BaseFragment;
import com.zenvirio.trucktax.eld.dialogs.DialogController;
import com.zenvirio.trucktax.eld.util.EldHelper;
import com.zenvirio.trucktax.eld.util.ErrorLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes an edit of a log event from the status log (duty status or location edit, split or
 * delete; the "page" key tells which) and hands it to the confirmation dialog. Confirming there
 * saves it through EventDbHandler into the edit history, which starts the sync, and reloads the
 * fragment's events.
 */
public class EditLogHandler {

    private AppController appController;
    private BaseFragment fragment;
    /**
     * The edit as prepared by prepare(): the given details plus the editing user.
     */
    public JSONObject request;

    public EditLogHandler(AppController appController, BaseFragment fragment) {
        this.appController = appController;
        this.fragment = fragment;
    }

    /**
     * Builds the request from the edit details. The edit needs the event's eventSeqId and the page;
     * the logged-in driver's loginId is added as the user of the edit history, as for the other edit
     * history entries. Returns false, with no request, when one of them is missing.
     */
    public boolean prepare(JSONObject json) {
        request = null;
        try {
            if (!json.has("eventSeqId") || !json.has("page")) {
                Log.d(EldHelper.logTag, "EditLogHandler prepare-->incomplete edit: " + json.toString());
                return false;
            }
            JSONObject edit = new JSONObject(json.toString());
            edit.put("user", appController.getAppConfig().getString("loginId"));
            request = edit;
            return true;
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        }
        return false;
    }

    /**
     * Shows the confirmation dialog for the request; the dialog saves it when confirmed.
     */
    public void submit(JSONObject request) {
        DialogController dialogController = new DialogController(appController, fragment);
        try {
            if (dialogController.showEditConfirm(request)) {
                dialogController.showDialog(dialogController.editDialog);
            }
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        }
    }
}
