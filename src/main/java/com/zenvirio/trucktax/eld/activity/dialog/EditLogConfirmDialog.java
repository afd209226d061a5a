/*
 * Shows a ten-second confirmation dialog for a co-driver's request to re-assign a log event, built
 * from the JSON in AppController.lastJson. onCreate publishes the activity through the static
 * instance so the timer task can reach it, and onResume restarts the shared timer and fills in the
 * text. A non-zero requestId shows the request with OK and Cancel buttons, while zero shows a
 * no-longer-valid message with only a Close button. When the countdown runs out, the timer is
 * stopped, the counter is reset to 10 and the activity finishes.
 */
package com.zenvirio.trucktax.eld.activity.dialog;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.zenvirio.rathbone.eld.R;
import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.dutystatus.NoOpClickListener;
import com.zenvirio.trucktax.eld.util.ErrorLogger;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public class EditLogConfirmDialog extends AppCompatActivity {
    // instance to call finish()
    private static EditLogConfirmDialog instance;

    /**
     * Static and shared; onResume cancels any earlier timer before it starts a new one, so only
     * one countdown ticks at a time.
     */
    public static Timer countdownTimer;
    private int secondsLeft = 10;
    public static long requestId;


    public static synchronized EditLogConfirmDialog getInstance() {
        return instance;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_codriver_confirmation);
        instance = this;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        countdownTimer = new Timer();
        ((TextView) findViewById(R.id.dialog_edit_confirmation_countdown)).setText(String.valueOf(secondsLeft));
        countdownTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // This check runs on the timer thread, while the display and the decrement happen
                // later in the runnable posted to the UI thread.
                if(secondsLeft >= 0) {
                    EditLogConfirmDialog.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((TextView) findViewById(R.id.dialog_edit_confirmation_countdown))
                                    .setText(String.valueOf(secondsLeft--));
                            if (secondsLeft == 0) {
                                try {
                                    AppController.lastJson.has("fromFcmId");
                                } catch (Exception e) {
                                    ErrorLogger.logError(e);
                                }
                                countdownTimer.purge();
                                countdownTimer.cancel();
                                // Reset so that a later onResume of this same instance counts the
                                // full ten seconds again.
                                secondsLeft = 10;
                                EditLogConfirmDialog.getInstance().finish();
                            }
                        }
                    });
                }
            }
        }, 0, 1000);
        TextView text = (TextView) findViewById(R.id.dialog_edit_confirmation_text);
        try {
            if(requestId != 0) {
                // getString throws JSONException when userName, driverId or loadNumber is missing;
                // the catch below logs it and the label keeps its layout text.
                text.setText(AppController.lastJson.getString("userName") + " (" + AppController.lastJson.getString("driverId") + ")  requests to re-assign to you a log event of the trip number " + AppController.lastJson.getString("loadNumber") + ".");
                findViewById(R.id.dialog_edit_confirmation_ok).setOnClickListener(new NoOpClickListener());
                findViewById(R.id.dialog_edit_confirmation_cancel).setOnClickListener(new NoOpClickListener());
            } else {
                // Close replaces OK and Cancel because there is nothing left to answer.
                text.setText("Request has already been responded. This request is no longer valid.");
                findViewById(R.id.dialog_edit_confirmation_ok).setVisibility(View.GONE);
                findViewById(R.id.dialog_edit_confirmation_cancel).setVisibility(View.GONE);
                findViewById(R.id.dialog_edit_confirmation_close).setVisibility(View.VISIBLE);
                findViewById(R.id.dialog_edit_confirmation_close).setOnClickListener(new NoOpClickListener());
            }
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        }
    }
}
