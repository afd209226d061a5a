/*
 * Reveals a password field's text, then masks it again three seconds later, keeping the cursor
 * where it was in both steps. maskField stores the field id in viewId, which the timer reads when
 * it finishes.
 */
package com.zenvirio.trucktax.eld.monitor;

import android.app.Activity;
import android.os.CountDownTimer;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

public class PasswordFieldMasker {
    private Activity activity;
    int viewId;
    /**
     * The timer runs once for 3000 ms with no tick work, so all of the work happens in onFinish.
     */
    private CountDownTimer maskTimer = new CountDownTimer(3000, 3000) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // If the view is no longer in the activity's layout by then, nothing is changed.
            if (activity.findViewById(viewId) != null) {
                EditText editText = (EditText) activity.findViewById(viewId);
                // The cursor is saved before the transformation changes and restored after, so the
                // user keeps their place.
                int cursorPosition = editText.getSelectionStart();
                editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                editText.setSelection(cursorPosition);
            }
        }
    };

    public PasswordFieldMasker(Activity activity) {
        this.activity = activity;
    }

    /**
     * Shows the password in the given field and starts the timer that masks it again.
     *
     * @param viewId id of the password EditText
     */
    public void maskField(int viewId) {
        this.viewId = viewId;
        EditText editText = (EditText) activity.findViewById(viewId);
        int cursorPosition = editText.getSelectionStart();
        // The visible-password variation with the text class shows the characters as plain text
        // until the timer masks them.
        editText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);

        editText.setSelection(cursorPosition);
        maskTimer.start();
    }
}
