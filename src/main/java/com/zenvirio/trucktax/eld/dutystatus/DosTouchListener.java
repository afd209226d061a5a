/*
 * Handles taps on the dashboard's duty status and driving mode buttons, and on the submit, skip
 * and cancel buttons of the comments dialog those taps open. A tap on a status or mode button
 * stores its id and usually shows the comments dialog. The dialog's buttons come back through
 * onClick, which checks the comments, builds and submits one or two events, and updates the static
 * duty state. It then repaints the button backgrounds. The static fields hold the current
 * selection for other classes and outlive any instance. onResume rebuilds that state from the
 * event store and repaints before any clicks are handled.
 */
package com.zenvirio.trucktax.eld.dutystatus;

import static com.zenvirio.trucktax.eld.util.EldHelper.logTag;
import static com.zenvirio.trucktax.eld.util.ErrorLogger.logError;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvirio.rathbone.eld.R;
import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.activity.DashboardActivity;
import com.zenvirio.trucktax.eld.activity.fragment.HomeFragment;
import com.zenvirio.trucktax.eld.database.EventDbHandler;
import com.zenvirio.trucktax.eld.notification.NotificationSettings;
import com.zenvirio.trucktax.eld.util.AppConstants;
import com.zenvirio.trucktax.eld.dialogs.StatusDialogs;
import com.zenvirio.trucktax.eld.monitor.ObdConnectCounter;
import com.zenvirio.trucktax.eld.monitor.VehicleMonitor;
import com.galrobex.trucktax.obd.ObdStream;
import com.galrobex.trucktax.obd.location.FusedLocationTracker;

import org.json.JSONException;
import org.json.JSONObject;

public class DosTouchListener implements View.OnClickListener, View.OnTouchListener {

  /**
   * Id of the status or mode button last tapped. It is kept across calls because the dialog's
   * submit or skip click arrives later as a different view and still needs to know which button
   * started it.
   */
  private int clickedViewId = 0;
  private DashboardActivity activity;
  private StatusDialogs dialogController;
  private AppController appController;
  private EventDbHandler logHelper;
  /**
   * Id of the highlighted duty status button. It is static, so a new listener starts from the
   * previous one's selection.
   */
  private static int selectedButtonId;
  /**
   * Driving mode, -1 until restored or repainted: 0 default (button 1000), 1 personal use (1001),
   * 2 yard moves (1002). It is the row index into dutyStatusEditTable.
   */
  public static int dutyMode = -1;
  /**
   * Row of dutyStatusTable for the current duty status: 0 off duty, 1 sleeper berth, 2 driving, 3
   * on duty not driving, 4 waiting. It is -1 before anything sets it.
   */
  public static int selectedDutyIndex = -1;
  /**
   * Refreshed from getOffDutyStartTime on every repaint in notifyDutyStatusChange.
   */
  public static long lastChangeTime;
  private final HomeFragment fragment;
  /**
   * Id of the highlighted mode button. It is 0 until the first repaint, so the first repaint finds
   * no view and falls back to clearing every mode button.
   */
  private int modeButtonId = 0;

  /**
   * The activity's application must be an AppController, or the cast throws. The listener keeps
   * its own EventDbHandler over that application.
   */
  public DosTouchListener(DashboardActivity activity,
                   HomeFragment fragment,
                   StatusDialogs statusDialogs) {
    this.activity = activity;
    this.fragment = fragment;
    this.dialogController = statusDialogs;
    appController = (AppController) activity.getApplication();
    logHelper = new EventDbHandler(appController);
  }

  /**
   * True for every index except 2 and 3, including the -1 held before restore. For example, index
   * 4 (waiting) gives true and index 3 gives false.
   */
  public static boolean isNotOnDutyStatus() {
    return !(selectedDutyIndex == 2 || selectedDutyIndex == 3);
  }


  /**
   * With notify true, it plays the default notification tone and posts a notification whose text
   * comes from dutyStatusTable[selectedDutyIndex][0]. selectedDutyIndex must then already be 0 or
   * more, because the -1 default is only replaced inside the runnable below. Highlights are always
   * repainted, then HOS readings refresh and the reconnect timer learns whether the driver is on
   * duty. runOnUiThread runs the runnable at once on the UI thread; from another thread, the lines
   * after it may run first.
   */
  @SuppressLint("ResourceType")
  private void notifyDutyStatusChange(boolean notify) {
    if (notify) {
      Uri notificationUri = RingtoneManager
              .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
      Ringtone r = RingtoneManager
              .getRingtone(activity.getApplicationContext(), notificationUri);
      r.play();
      NotificationSettings notificationPreFerence = new NotificationSettings(appController);
      notificationPreFerence.setEnabled(false);
      notificationPreFerence.setVolume(100);
      notificationPreFerence.setTitle(activity.getResources().getString(R.string.app_name));


      notificationPreFerence.setMessage("Duty Status Changed to " + activity.getResources().getString(AppConstants.dutyStatusTable[selectedDutyIndex][0]));
      notificationPreFerence.setLedPattern(Color.RED, 1000, 1000);
      notificationPreFerence.playSound("dosChange");
    }
    Log.i(logTag, "DOSTouchListener notifyDOSChange");
    appController.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        View clearButton;

        // Old highlights are cleared while the ids still name the previous buttons, before they
        // are recomputed below.
        clearButton = activity.findViewById(selectedButtonId);
          if (clearButton != null) {
              clearButton.setBackground(activity.getResources().getDrawable(R.drawable.rounded_button, activity.getTheme()));
          }
          clearButton = activity.findViewById(modeButtonId);
          if (clearButton != null) {
              clearButton.setBackground(activity.getResources().getDrawable(R.drawable.rounded_button, activity.getTheme()));
          } else {
              // Used when modeButtonId does not resolve, for example still 0. Resetting every mode
              // button makes sure no stale mode highlight stays.
              for (int i = 0; i < AppConstants.dutyStatusEditTable.length; i++) {
                  clearButton = activity.findViewById(AppConstants.dutyStatusEditTable[i][1]);
                  if (clearButton != null) {
                      clearButton.setBackground(activity.getResources().getDrawable(R.drawable.rounded_button, activity.getTheme()));
                  }
              }
          }
        lastChangeTime = logHelper.getOffDutyStartTime();
        // Covers a repaint before onResume has restored state: the defaults select off duty in
        // default mode.
        if(selectedDutyIndex == -1) {
            selectedDutyIndex = 0;
        }
        if(dutyMode == -1) {
            dutyMode = 0;
        }
        // Column 1 of each table row holds the button's view id.
        selectedButtonId = AppConstants.dutyStatusTable[selectedDutyIndex][1];
        modeButtonId = AppConstants.dutyStatusEditTable[dutyMode][1];
        if (activity.findViewById(selectedButtonId) != null) {
          activity.findViewById(selectedButtonId).setBackground(
                  activity.getResources().getDrawable(R.drawable.rounded_button_selected, activity.getTheme())
          );
        }
        if (activity.findViewById(modeButtonId) != null) {
          activity.findViewById(modeButtonId).setBackground(
              activity.getResources().getDrawable(R.drawable.rounded_button_selected, activity.getTheme())
          );
        }
      }
    });
    fragment.refreshHosReadings(false);
    ((AppController) activity.getApplication()).getReconnectTimer().notOnDuty = isNotOnDutyStatus();
  }

  /**
   * Acts only while OBD is streaming and the "coDriver" preference, stored as a string, parses as
   * true. Any other text parses as false. It cancels the stream, marks the VIN unavailable and
   * shows the co-driver dialog when StatusDialogs allows it for id 0.
   */
  private void checkCoDriver() {
    Log.i(logTag, "Entering " + this.getClass().getSimpleName() + " checkCoDriver");
    if (appController.isObdStreaming()) {
      boolean isCoDriver = Boolean.parseBoolean(appController.getPreferences().getString("coDriver", "false"));
      if (isCoDriver) {
        ObdStream.forceCancel = true;
        ((AppController) activity.getApplication()).updateVin("Not Available");
        if (dialogController.showCoDriverDisconnectDialog(0)) {
          dialogController.showDialog(dialogController.coDriverDialog);
        }
      }
    }
    Log.i(logTag, "Exiting " + this.getClass().getSimpleName() + " checkCoDriver");
  }

  /**
   * The flag works inverted: false enables and resets every duty button, then highlights
   * selectedButtonId; true disables them all and force-selects one row. The last table row is
   * touched only when DashboardActivity.oilRig is set. With n rows, only n-1 buttons change
   * otherwise.
   */
  @SuppressLint("ResourceType")
  public void setDutyButtonsEnabled(boolean enable) {
    View buttonView;
    if (!enable) {
      for (int i = 0; i < (DashboardActivity.oilRig ? AppConstants.dutyStatusTable.length : AppConstants.dutyStatusTable.length - 1); i++) {
        buttonView = activity.findViewById(AppConstants.dutyStatusTable[i][1]);
        buttonView.setEnabled(true);
        ((TextView) buttonView).setTextColor(ContextCompat.getColor(activity, R.color.colorDefaultText));
        buttonView.setBackground(activity.getResources().getDrawable(R.drawable.rounded_button, activity.getTheme()));
      }

        // Relies on selectedButtonId naming a view in this layout; onResume's repaint sets it
        // first.
        activity.findViewById(selectedButtonId).setBackground(
                activity.getResources().getDrawable(R.drawable.rounded_button_selected, activity.getTheme()));
    } else {
        for (int i = 0; i < (DashboardActivity.oilRig ? AppConstants.dutyStatusTable.length : AppConstants.dutyStatusTable.length - 1); i++) {
            buttonView = activity.findViewById(AppConstants.dutyStatusTable[i][1]);
            buttonView.setEnabled(false);
            ((TextView) buttonView).setTextColor(ContextCompat.getColor(activity, R.color.colorBackground));
            buttonView.setBackground(activity.getResources().getDrawable(R.drawable.rounded_button_disabled, activity.getTheme()));
        }

        // Locked modes show the status their second event recorded. Yard moves (dutyMode 2)
        // selects row 3, on duty not driving; any other mode selects row 0, off duty. That id
        // becomes selectedButtonId.
        int buttonIndex = 0;
        if (dutyMode == 2) {
            buttonIndex = 3;
        }
        buttonView = activity.findViewById(AppConstants.dutyStatusTable[buttonIndex][1]);
        buttonView.setBackground(activity.getResources().getDrawable(R.drawable.rounded_button_selected, activity.getTheme()));
        ((TextView) buttonView).setTextColor(ContextCompat.getColor(activity, R.color.colorDefaultText));
        selectedButtonId = buttonView.getId();
    }
  }

  /**
   * The stored mode must be a numeric string, or parseInt throws NumberFormatException. For mode
   * "0", the stored status is taken as one-based. A last status of 3 gives index 2 (driving),
   * which turns the idle timer on. Modes "1" and "2" force off duty and on duty not driving. Any
   * other value leaves selectedDutyIndex unchanged.
   */
  public void onResume() {
    boolean disableButtons = true;
    String savedState = null;
    Log.i(logTag, "DOSTouchListener onResume");
    savedState = logHelper.getLastModeOfDriving();
    dutyMode = Integer.parseInt(savedState);

    switch (savedState) {
      case "0":
        selectedDutyIndex = logHelper.getLastDutyStatus() - 1;
        break;
      case "1":
        selectedDutyIndex = 0;
        break;
      case "2":
        selectedDutyIndex = 3;
        break;
      default:
        break;
    }

    if (dutyMode == 0) {
      if (selectedDutyIndex == 2) {
        ObdConnectCounter.idleTimerEnabled = true;
        ObdConnectCounter.idleFlag = false;
      } else {
        ObdConnectCounter.idleTimerEnabled = false;
        ObdConnectCounter.idleFlag = true;
      }
    } else if (appController.getPreferences().getBoolean("firstLoad", false)) {
        Log.d(logTag, "Test dos touch modStatusFlag != 0");
        ((AppController) activity.getApplication()).getReconnectTimer().startVinCheck();
    }
    appController.getPreferences().remove("firstLoad");

    // Repaints without sound, then disables the duty buttons whenever a mode other than default is
    // active.
    notifyDutyStatusChange(false);
    if (dutyMode > 0) {
      disableButtons = true;
    } else {
      disableButtons = false;
    }
    setDutyButtonsEnabled(disableButtons);

  }

  /**
   * The tapped view is disabled at once, so repeated taps are ignored while it is handled. It is
   * enabled again at the end unless a dialog button finished the click.
   */
  @Override
  @SuppressLint("ResourceType")
  public void onClick(View view) {
    boolean setModeSelection = false;
    view.setEnabled(false);
    boolean errorFound = false;
    boolean modeChanged = false;
    // set when the comments dialog finished the click; the clicked view then stays disabled
    boolean dialogHandled = false;
    // Works on a fresh object parsed from the config's text, so adding the comments below leaves
    // the app's config unchanged. If parsing fails, an empty object is sent instead.
    JSONObject appconfig = new JSONObject();
    try {
      appconfig = new JSONObject(appController.getAppConfig().toString());
    } catch (JSONException e) {
      logError(e);
    }
    switch (view.getId()) {
      case R.id.spl_category_cancel:
        dialogController.dismissDialog(dialogController.commentsDialog);
        dialogHandled = true;
        break;
      case R.id.spl_category_submit:
        String comment = "";
        // A location description is required only when no fused location is known. It needs at
        // least 5 characters after trimming: "  abc " trims to 3 and turns the label red.
        if (!FusedLocationTracker.hasLocation()) {
          comment = ((EditText) dialogController.commentsDialog.findViewById(R.id.spl_category_location_comment)).getText().toString();
          if (comment.trim().length() < 5) {
            ((TextView) dialogController.commentsDialog.findViewById(R.id.spl_category_location_comment_text)).setTextColor(activity.getResources().getColor(R.color.colorValidationText));
            errorFound = true;
          } else {
            ((TextView) dialogController.commentsDialog.findViewById(R.id.spl_category_location_comment_text)).setTextColor(activity.getResources().getColor(R.color.colorValidationSuccessText));
            try {
              appconfig.put("locationDescription", comment);
            } catch (JSONException e) {
              logError(e);
            }

          }
        }
        comment = ((EditText) dialogController.commentsDialog.findViewById(R.id.spl_category_status)).getText().toString();
        // Mode buttons (ids below 2000) need a comment, and any comment given must be at least 4
        // trimmed characters. For example, an empty comment passes for a duty button, fails for a
        // mode button, and "ok" fails for both.
        if ((clickedViewId < 2000 && comment.trim().length() == 0)
                || (comment.trim().length() > 0 && comment.trim().length() < 4)) {
          ((TextView) dialogController.commentsDialog.findViewById(R.id.spl_category_status_text)).setTextColor(activity.getResources().getColor(R.color.colorValidationText));
          errorFound = true;
        } else {
          ((TextView) dialogController.commentsDialog.findViewById(R.id.spl_category_status_text)).setTextColor(activity.getResources().getColor(R.color.colorValidationSuccessText));
          try {
            appconfig.put("eventComments", comment);
          } catch (JSONException e) {
            logError(e);
          }
        }
        // On error the dialog stays open and dialogHandled stays false, so the submit button is
        // enabled again for another try.
        if (errorFound) {
          break;
        }
        // fall through
      case R.id.spl_category_skip:
        dialogController.dismissDialog(dialogController.commentsDialog);
        // ids below 2000 are driving mode buttons, the others duty status buttons
        modeChanged = clickedViewId != (clickedViewId < 2000 ? modeButtonId : selectedButtonId);
        ((AppController) activity.getApplication()).getReconnectTimer().resetIntermediate = true;
        // Each buildEventPayload is followed by submitEvent before the next event, so the two-event modes
        // store two records in order.
        switch (clickedViewId) {
          // Each status case records one event, repaints with sound and sets the OBD idle flags.
          // Off duty, sleeper berth and waiting also run the co-driver check.
          case R.id.duty_status_off_duty:
            Log.i(logTag, "Duty changed :Off Duty");
            selectedDutyIndex = 0;
            appController.getConnectionStore().buildEventPayload(appconfig, "offDuty");
            Log.d(logTag, "insert log off duty on click");
            appController.getConnectionStore().submitEvent();
            notifyDutyStatusChange(true);
            checkCoDriver();
            ObdConnectCounter.idleTimerEnabled = false;
            ObdConnectCounter.idleFlag = true;
            break;
          case R.id.duty_status_sleeper_berth:
            Log.i(logTag, "Duty changed :Sleeper berth");
            selectedDutyIndex = 1;
            appController.getConnectionStore().buildEventPayload(appconfig, "sleeperBerth");
            Log.d(logTag, "insert log sb on click");
            appController.getConnectionStore().submitEvent();
            notifyDutyStatusChange(true);
            checkCoDriver();
            ObdConnectCounter.idleFlag = true;
            ObdConnectCounter.idleTimerEnabled = false;
            break;
          case R.id.duty_status_on_duty:
            // Driving is recorded only while OBD streams. Otherwise the connect dialog may open
            // and modeChanged is cleared so the old highlight is put back. The idle timer is
            // turned on in both branches.
            if (appController.isObdStreaming()) {
              Log.i(logTag, "Duty changed :Driving");
              selectedDutyIndex = 2;
              appController.getConnectionStore().buildEventPayload(appconfig, "driving");
              Log.d(logTag, "insert log dr on click");
              appController.getConnectionStore().submitEvent();
              notifyDutyStatusChange(true);
              appController.getReconnectTimer().startVinCheck();
            } else if (dialogController.showConnectToEldDialog()) {
              dialogController.showDialog(dialogController.connectEldDialog);
              modeChanged = false;
            }
            ObdConnectCounter.idleTimerEnabled = true;
            ObdConnectCounter.idleFlag = false;
            break;
          case R.id.duty_status_on_duty_not_driving:
            Log.i(logTag, "Duty changed :On-Duty Not driving");
            selectedDutyIndex = 3;
            appController.getConnectionStore().buildEventPayload(appconfig, "odNotDriving");
            Log.d(logTag, "insert log nd on click");
            appController.getConnectionStore().submitEvent();
            notifyDutyStatusChange(true);
            appController.getReconnectTimer().startVinCheck();
            ObdConnectCounter.idleTimerEnabled = false;
            ObdConnectCounter.idleFlag = true;
            break;
          case R.id.duty_status_waiting:
            Log.i(logTag, "Duty changed :Waiting");
            selectedDutyIndex = 4;
            appController.getConnectionStore().buildEventPayload(appconfig, "waiting");
            Log.d(logTag, "insert log Waiting on click");
            appController.getConnectionStore().submitEvent();
            notifyDutyStatusChange(true);
            checkCoDriver();
            ObdConnectCounter.idleTimerEnabled = false;
            ObdConnectCounter.idleFlag = true;
            break;
          // Literal mode button ids. Default records a single event and repaints nothing here; the
          // highlight block after the switch updates the buttons. Personal use and yard moves add
          // a second status event and set the status they imply.
          case 1000:
            Log.i(logTag, "Mode changed :Default");
            appController.getConnectionStore().buildEventPayload(appconfig, "default");
            Log.d(logTag, "insert log default on click");
            appController.getConnectionStore().submitEvent();
            dutyMode = 0;
            ObdConnectCounter.idleTimerEnabled = false;
            ObdConnectCounter.idleFlag = true;
            break;
          case 1001:
            Log.i(logTag, "Mode changed :Personal");
            appController.getConnectionStore().buildEventPayload(appconfig, "personalUse");
            Log.d(logTag, "insert log pu on click");
            appController.getConnectionStore().submitEvent();
            appController.getConnectionStore().buildEventPayload(appconfig, "offDuty");
            Log.d(logTag, "insert log pu off on click");
            appController.getConnectionStore().submitEvent();
            dutyMode = 1;
            selectedDutyIndex = 0;
            ObdConnectCounter.idleTimerEnabled = false;
            ObdConnectCounter.idleFlag = false;
            notifyDutyStatusChange(true);
            break;
          case 1002:
            Log.i(logTag, "Mode changed :Yard");
            appController.getConnectionStore().buildEventPayload(appconfig, "yardMoves");
            Log.d(logTag, "insert log ym on click");
            appController.getConnectionStore().submitEvent();
            appController.getConnectionStore().buildEventPayload(appconfig, "odNotDriving");
            Log.d(logTag, "insert log ym nd on click");
            appController.getConnectionStore().submitEvent();
            dutyMode = 2;
            selectedDutyIndex = 3;
            ObdConnectCounter.idleTimerEnabled = false;
            ObdConnectCounter.idleFlag = false;
            notifyDutyStatusChange(true);
            break;
          default:
            break;
        }
        dialogHandled = true;
        break;
      default:
        // A tap on a status or mode button. Its id is kept for when the dialog's buttons report
        // back.
        this.clickedViewId = view.getId();
        // While the vehicle is detected moving, this condition is false, so the co-driver dialog
        // path below runs instead.
        if (!VehicleMonitor.motionDetected || ("eldfleet".startsWith("aobrd") && clickedViewId == R.id.duty_status_on_duty)) {
          // The comments dialog is offered only for a button other than the current one. The
          // driving button (row 2) is offered only while OBD streams.
          if (clickedViewId < 2000) {
            setModeSelection = clickedViewId != modeButtonId;
          } else {
            setModeSelection = (clickedViewId != AppConstants.dutyStatusTable[2][1] && clickedViewId != selectedButtonId);
            if (clickedViewId == AppConstants.dutyStatusTable[2][1]) {
              setModeSelection = appController.isObdStreaming();
            }
          }
          // Without the dialog, no event is recorded. Other buttons just take the highlight, while
          // the driving button drops it and may open the connect dialog.
          if (setModeSelection && dialogController.showCommentsDialog(clickedViewId)) {
            dialogController.showDialog(dialogController.commentsDialog);
          } else if (clickedViewId != AppConstants.dutyStatusTable[2][1]) {
            view.setBackground(activity.getResources().getDrawable(R.drawable.rounded_button_selected, activity.getTheme()));
          } else {
            view.setBackground(activity.getResources().getDrawable(R.drawable.rounded_button, activity.getTheme()));
            if (dialogController.showConnectToEldDialog()) {
              dialogController.showDialog(dialogController.connectEldDialog);
            }
          }
        } else {
          if (dialogController.showCoDriverDisconnectDialog(clickedViewId)) {
            dialogController.showDialog(dialogController.coDriverDialog);
            view.setBackground(activity.getResources().getDrawable(R.drawable.rounded_button, activity.getTheme()));
          }
        }
        break;
    }

    // When the status or mode changed, the highlight moves from the previous button to the clicked
    // one. Otherwise the previous highlight is put back, which undoes any highlight added when the
    // dialog opened.
    if (dialogHandled) {
      View previousButton = activity.findViewById(clickedViewId < 2000 ? modeButtonId : selectedButtonId);
      View clickedButton = activity.findViewById(clickedViewId);
      if (modeChanged) {
        if (previousButton != null) {
          previousButton.setBackground(activity.getResources().getDrawable(R.drawable.rounded_button, activity.getTheme()));
        }
        clickedButton.setBackground(
                activity.getResources().getDrawable(R.drawable.rounded_button_selected, activity.getTheme()));
        // A mode button becomes current. Default (1000) re-enables the duty buttons; 1001 and 1002
        // disable them and highlight the status their second event recorded, row 0 or row 3.
        if (clickedViewId < 2000) {
          modeButtonId = clickedViewId;

          if (clickedViewId == 1000) {
            for (int i = 0; i < (DashboardActivity.oilRig ? AppConstants.dutyStatusTable.length : AppConstants.dutyStatusTable.length - 1); i++) {
              View buttonView = activity.findViewById(AppConstants.dutyStatusTable[i][1]);
              buttonView.setEnabled(true);
              ((TextView) buttonView).setTextColor(ContextCompat.getColor(activity, R.color.colorDefaultText));
              buttonView.setBackground(activity.getResources().getDrawable(R.drawable.rounded_button, activity.getTheme()));
            }

              activity.findViewById(selectedButtonId).setBackground(
                      activity.getResources().getDrawable(R.drawable.rounded_button_selected, activity.getTheme()));
          } else {
              for (int i = 0; i < (DashboardActivity.oilRig ? AppConstants.dutyStatusTable.length : AppConstants.dutyStatusTable.length - 1); i++) {
                  View buttonView = activity.findViewById(AppConstants.dutyStatusTable[i][1]);
                  buttonView.setEnabled(false);
                  ((TextView) buttonView).setTextColor(ContextCompat.getColor(activity, R.color.colorBackground));
                  buttonView.setBackground(activity.getResources().getDrawable(R.drawable.rounded_button_disabled, activity.getTheme()));
              }

              View buttonView;
              if(clickedViewId == 1001) {
                  buttonView = activity.findViewById(AppConstants.dutyStatusTable[0][1]);
              } else if(clickedViewId == 1002) {
                  buttonView = activity.findViewById(AppConstants.dutyStatusTable[3][1]);
              } else {
                  // Any other id below 2000 leaves the duty buttons disabled with none
                  // highlighted.
                  return;
              }
              buttonView.setBackground(activity.getResources().getDrawable(R.drawable.rounded_button_selected, activity.getTheme()));
              ((TextView) buttonView).setTextColor(ContextCompat.getColor(activity, R.color.colorDefaultText));
              selectedButtonId = buttonView.getId();
          }
        } else {
          // A duty status button becomes the selected one.
          selectedButtonId = clickedViewId;
        }
      } else {
        if (previousButton != null) {
          previousButton.setBackground(
                  activity.getResources().getDrawable(R.drawable.rounded_button_selected, activity.getTheme()));
        }
        clickedButton.setBackground(activity.getResources().getDrawable(R.drawable.rounded_button, activity.getTheme()));
      }
    } else {
      // Reached by every click that did not finish the comments dialog, including failed checks,
      // so the view can be tapped again.
      view.setEnabled(true);
    }
  }

  @Override
  public boolean onTouch(View view, MotionEvent motion) {
    switch (motion.getAction()) {
      case MotionEvent.ACTION_UP:
        view.performClick();
        break;
    }
    // performClick runs only on the lift. Returning true consumes the event.
    return true;
  }

}
