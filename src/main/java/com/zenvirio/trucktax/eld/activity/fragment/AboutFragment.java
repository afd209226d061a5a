/*
 * Builds the About screen for the app and the logging device. onCreateView inflates the layout and
 * fills labels with the app, firmware, OS, device and protocol versions, the current connection
 * type and the configured GPS duration. It also wires three actions: opening the app's system
 * settings, opening its store listing and starting a firmware update over the BLE controller.
 * Values come from DeviceInfo, AppConstants, DutyStatusEvent and the application's config JSON,
 * and they are read once each time the view is created.
 */
package com.zenvirio.trucktax.eld.activity.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvirio.rathbone.eld.R;
import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.activity.DashboardActivity;
import com.zenvirio.trucktax.eld.database.DeleteHistoryHelper;
import com.zenvirio.trucktax.eld.events.DutyStatusEvent;
import com.zenvirio.trucktax.eld.util.AppConstants;
import com.zenvirio.trucktax.eld.util.DateTimeUtils;
import com.zenvirio.trucktax.eld.util.DeviceInfo;
import com.zenvirio.trucktax.eld.util.EnvironmentConfig;
import com.zenvirio.trucktax.eld.util.ErrorLogger;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutFragment extends Fragment {

    private AppController appController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment must be attached at this point, because getActivity supplies the
        // AppController that every handler below uses.
        appController = (AppController) getActivity().getApplication();
        View view = inflater.inflate(R.layout.fragment_about, container, false);

        TextView appVersionTextView = (TextView) view.findViewById(R.id.appVersion);
        TextView firmwareVersionTextView = (TextView) view.findViewById(R.id.firmWareVersion);
        TextView androidVersionTextView = (TextView) view.findViewById(R.id.androidVersion);
        TextView gpsDurationTextView = (TextView) view.findViewById(R.id.gpsDuration);
        TextView otherVersionsTextView = (TextView) view.findViewById(R.id.otherVersions);
        TextView aboutContentTextView = (TextView) view.findViewById(R.id.about_content);
        TextView tv_make = (TextView) view.findViewById(R.id.tv_make);
        TextView tv_model = (TextView) view.findViewById(R.id.tv_model);
        TextView tv_con_status = (TextView) view.findViewById(R.id.tv_con_status);
        TextView tv_delete_status = (TextView) view.findViewById(R.id.tv_delete_status);
        TextView tv_settings = (TextView) view.findViewById(R.id.tv_settings);
        TextView tv_play_store = (TextView) view.findViewById(R.id.tv_play_store);
        appVersionTextView.setText("" + DeviceInfo.getAppVersion());
        tv_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the system app-details page for this package.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + appController.getPackageName()));
                startActivity(intent);
            }
        });

        tv_play_store.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String packageName = appController.getPackageName();
                // The market: scheme opens the store app when one is installed. Otherwise
                // startActivity throws ActivityNotFoundException, which is caught here to fall
                // back to the store's web page.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id="+packageName));
                    startActivity(intent);
                } catch (Exception exception) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id="+packageName));
                    startActivity(intent);
                }
            }
        });
        // A firmware version of "0" is shown as not available instead of as a number.
        if (!DeviceInfo.getFirmwareVersion(appController).equals("0")) {
            firmwareVersionTextView.setText("" + DeviceInfo.getFirmwareVersion(appController));
        } else {
            firmwareVersionTextView.setText(R.string.firmware_not_available);
        }
        androidVersionTextView.setText(AppConstants.osVersion);
        tv_make.setText("" + DeviceInfo.getManufacturer());
        tv_model.setText("" + DeviceInfo.getModel());
        // Only the first character of the SSID picks the label: W gives Wifi, B gives BLE, D gives
        // Direct and anything else gives "(Not Connected)". When the SSID is null or empty, the
        // status label keeps its layout text.
        String conType = DutyStatusEvent.ssid;
        if (conType != null && !conType.isEmpty()) {
            switch (conType.charAt(0)) {
                case 'W':conType = "Wifi";
                    break;
                case 'B':conType = "BLE";
                    break;
                case 'D':conType = "Direct";
                    break;
                default:conType = "(Not Connected)";
                    break;
            }
            tv_con_status.setText(getString(R.string.con_wifi, conType));
        }

        try {
            // getLong throws JSONException when gpsDuration is missing from the config; the error
            // is logged and the label is left unchanged.
            gpsDurationTextView.setText(DateTimeUtils.formatDuration(appController.getAppConfig().getLong("gpsDuration")));
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        }
        otherVersionsTextView.setText(DeviceInfo.getProtocolVersion() + "; " + DeviceInfo.getSchemaVersion() + "; " + DeviceInfo.getApiVersion() + ";");
        aboutContentTextView.setText(appController.getActivity().getResources().getString(R.string.about_text));
        view.findViewById(R.id.update_firmware).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps do nothing unless an update is flagged as required, which matches the icon
                // visibility set below.
                if (EnvironmentConfig.firmwareUpdateRequired) {
                    if (appController.getBleObdController() != null) {
                        // The update is posted to the app-wide main handler 5 seconds later, so it
                        // still runs after this activity finishes. The controller is fetched again
                        // when the runnable runs.
                        appController.getMainHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                appController.getBleObdController().startFirmwareUpdate();
                            }
                        }, 5000);

                        // Finishes the current screen and opens a fresh DashboardActivity while
                        // the update waits.
                        getActivity().finish();
                        getActivity().startActivity(new Intent(getActivity(),
                                DashboardActivity.class));
                    } else {
                        // The label argument is always "ELD" here because the tested literal does
                        // not start with "aobrd".
                        Toast.makeText(appController, appController.getResources().getString(R.string.connect_to_eld_error, ("eldrathbone".startsWith("aobrd")) ? "AOBRD" : "ELD"), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        view.findViewById(R.id.update_firmware_img).setVisibility(EnvironmentConfig.firmwareUpdateRequired ? View.VISIBLE : View.GONE);

        if ("eldrathbone".equals("debug")) {
            tv_delete_status.setVisibility(View.VISIBLE);
            JSONObject appConfig = appController.getAppConfig();
            try {
                int cycle = 0;
                String userId = appConfig.getString("userId");
                JSONObject ruleDetailsJson = new JSONObject(appController.getPreferences().getString("ruleDetails" + '`' + userId, ""));
                cycle = ruleDetailsJson.getInt("weekDays");
                Calendar calendar = Calendar.getInstance(DateTimeUtils.getHomeTimeZone(appController));
                calendar.setTimeInMillis(DateTimeUtils.getHomeDayStartMillis(appController));
                long endDate = calendar.getTimeInMillis();
                long startDate = endDate - (cycle * 24 * 60 * 60 * 1000l);
                DeleteHistoryHelper deleteHistoryHelper  = new DeleteHistoryHelper(appController, endDate, startDate);
                tv_delete_status.setText(deleteHistoryHelper.getDeleteStatus().toString());
            } catch (JSONException e) {
                ErrorLogger.logError(e);
            }
        }

        return view;
    }
}
