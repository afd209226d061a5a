/*
 * Builds a two-step dialog in which the driver picks a violation rule from JSON data and then
 * confirms it. Tapping a row stores the rule id in selectedRuleId and swaps the list panel for a
 * confirmation panel. Back swaps the panels again, and confirm dismisses the dialog before handing
 * the stored id to the pending queue. The dialog is returned unshown.
 */
package com.zenvirio.trucktax.eld.dialogs;

import android.app.Dialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvirio.rathbone.eld.R;
import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.adapter.ChooseRuleAdapter;
import com.zenvirio.trucktax.eld.util.EldHelper;
import com.zenvirio.trucktax.eld.util.ErrorLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViolationRuleDialog {

    /**
     * Written by the list click and read by the confirm button. It stays null until a row is
     * tapped.
     */
    private String selectedRuleId;

    /**
     * ruleList is read as a string and parsed again as an array. If that fails, the error is
     * logged and the dialog still gets its body, with no adapter on the list.
     */
    public Dialog createRuleDialog(final AppController appController, JSONObject ruleJSON) {
        final Dialog dialog = appController.getSyncSettings().createDialog("");
        TextView headerTextView = dialog.findViewById(R.id.pop_header_text);
        headerTextView.setText(R.string.violation_rule);
        ((RelativeLayout) dialog.findViewById(R.id.pop_body)).removeAllViews();
        LayoutInflater li = LayoutInflater.from(appController.getActivity());
        final View v = li.inflate(R.layout.dialog_choose_rule, null);
        try {
            JSONArray ruleList = new JSONArray(ruleJSON.getString("ruleList"));
            final ChooseRuleAdapter chooseRuleAdapter = new ChooseRuleAdapter(appController.getActivity(), ruleList);
            ListView listView = (ListView) v.findViewById(R.id.choose_rule_list);
            listView.setAdapter(chooseRuleAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    try {
                        // The item's string form is parsed back into an object. ruleId is stored
                        // before ruleDesc is read, so a row lacking ruleDesc still changes
                        // selectedRuleId but leaves the list panel showing.
                        JSONObject jsonData = new JSONObject(adapterView.getAdapter().getItem(i).toString());
                        Log.d(EldHelper.logTag, "Data: " + jsonData.toString());
                        selectedRuleId = jsonData.getString("ruleId");
                        ((TextView) dialog.findViewById(R.id.rule_confirmation))
                                .setText(appController.getResources().getString(R.string.rule_confirmation, jsonData.getString("ruleDesc")));
                        // The two panels live in one view, so choosing and confirming happen
                        // without a second dialog.
                        dialog.findViewById(R.id.choose_rule_layout).setVisibility(View.GONE);
                        dialog.findViewById(R.id.rule_confirmation_layout).setVisibility(View.VISIBLE);
                    } catch (JSONException e) {
                        ErrorLogger.logError(e);
                    }
                }
            });
            v.findViewById(R.id.rule_confirm_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.findViewById(R.id.choose_rule_layout).setVisibility(View.VISIBLE);
                    dialog.findViewById(R.id.rule_confirmation_layout).setVisibility(View.GONE);
                }
            });
            v.findViewById(R.id.rule_confirm_confirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog is dismissed before updateRuleForDriver runs, and the rule id comes from
                    // the last item the driver clicked.
                    dialog.dismiss();
                    appController.getPendingQueue().updateRuleForDriver(appController, selectedRuleId);
                }
            });
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        }


        ((RelativeLayout) dialog.findViewById(R.id.pop_body)).addView(v);

        return dialog;
    }
}
