/*
 * Collects a driver's email plus a license number or expiry date, which Next hands to
 * LoginApi.checkDriverDetails, and a new password typed twice, which Reset validates and hands to
 * LoginApi.resetPassword along with the same email, license and expiry values. The four buttons
 * act through onTouch rather than onClick: they darken on press and act on release. onClick only
 * toggles masking of the two password fields. Reset rereads the email, license and expiry fields,
 * so they must still hold the values checked by Next. Back returns to the shared LoginFragment in
 * the login_content container.
 */
package com.zenvirio.trucktax.eld.activity.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvirio.rathbone.eld.R;
import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.api.LoginApi;
import com.zenvirio.trucktax.eld.util.EldHelper;
import com.zenvirio.trucktax.eld.util.ErrorLogger;
import com.zenvirio.trucktax.eld.monitor.PasswordFieldMasker;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordFragment extends android.support.v4.app.Fragment implements View.OnClickListener,
        View.OnFocusChangeListener, View.OnKeyListener, View.OnTouchListener {


    private final String TAG = "ForgotPasswordFragment";

    AppController appController;

    private EditText emailField;
    private EditText licenseField;
    private TextView expiryField;

    private EditText newPasswordField;
    private EditText confirmPasswordField;
    private TextView errorView;

    /**
     * Built in onCreateView around the inflated view in "forgot" mode; every request from this
     * screen goes through it, so it is null until the view exists.
     */
    private LoginApi formHelper;

    /**
     * Empty public constructor, which the framework needs to recreate the fragment by itself.
     */
    public ForgotPasswordFragment() {
    }

    /**
     * Clears the activity fields
     */
    private void clearFields() {
        emailField.setText("");
        licenseField.setText("");
        newPasswordField.setText("");
        confirmPasswordField.setText("");
        // The expiry view is reset to the date_format string resource instead of being emptied
        // like the other fields.
        expiryField.setText(R.string.date_format);
    }



    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(EldHelper.logTag, "Entering ForgotPasswordFragment - onCreateView");
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_forgot_password, container, false);

        // Recreated each time the view is inflated, so it always wraps the current view rather
        // than an earlier one.
        formHelper = new LoginApi(view, "forgot", this, this.getActivity());

        emailField = (EditText) view.findViewById(R.id.forgot_pass_email);
        licenseField = (EditText) view.findViewById(R.id.forgot_pass_licence);
        expiryField = (TextView) view.findViewById(R.id.forgot_pass_lis_expiry_date);

        newPasswordField = (EditText) view.findViewById(R.id.forgot_pass_new_password);
        confirmPasswordField = (EditText) view.findViewById(R.id.forgot_pass_confirm_password);
        errorView = (TextView) view.findViewById(R.id.forgot_pass_error);

        Button backBtn = (Button) view.findViewById(R.id.forgot_pass_back);
        Button nextBtn = (Button) view.findViewById(R.id.forgot_pass_next);
        Button clearBtn = (Button) view.findViewById(R.id.forgot_pass_clear);
        Button resetBtn = (Button) view.findViewById(R.id.forgot_pass_reset);

        View newPasswordVisible = view.findViewById(R.id.new_password_visible);
        View confirmPasswordVisible = view.findViewById(R.id.confirm_password_visible);

        // Focus on either password field clears any earlier error message; see onFocusChange.
        newPasswordField.setOnFocusChangeListener(this);
        confirmPasswordField.setOnFocusChangeListener(this);

        confirmPasswordField.setOnKeyListener(this);

        // The buttons use touch listeners rather than click listeners so onTouch can swap their
        // background on press and on release, and also act on release.
        backBtn.setOnTouchListener(this);
        nextBtn.setOnTouchListener(this);
        clearBtn.setOnTouchListener(this);
        resetBtn.setOnTouchListener(this);

        // The eye icons use plain clicks; each one toggles masking of its own password field.
        newPasswordVisible.setOnClickListener(this);
        confirmPasswordVisible.setOnClickListener(this);
        Log.i(EldHelper.logTag, "Exiting ForgotPasswordFragment - onCreateView");

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(EldHelper.logTag, "Entering ForgotPasswordFragment - onCreate");
        appController = (AppController) this.getActivity().getApplication();
        Log.i(EldHelper.logTag, "Exiting ForgotPasswordFragment - onCreate");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.i(EldHelper.logTag, "Entering ForgotPasswordFragment - onDetach");
        Log.i(EldHelper.logTag, "Exiting ForgotPasswordFragment - onDetach");
    }

    // Click event handler
    @Override
    public void onClick(View v) {
        Log.i(EldHelper.logTag, "Entering ForgotPasswordFragment - onClick");
        // A fresh masker is built for each click from the host activity; the id passed names the
        // field it acts on, and clicks from any other view do nothing.
        PasswordFieldMasker passwordMasker = new PasswordFieldMasker(getActivity());
        switch (v.getId()) {
            case R.id.new_password_visible:
                passwordMasker.maskField(R.id.forgot_pass_new_password);
                break;
            case R.id.confirm_password_visible:
                passwordMasker.maskField(R.id.forgot_pass_confirm_password);
                break;
            default:
                break;
        }
        Log.i(EldHelper.logTag, "Exiting ForgotPasswordFragment - onClick");
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        Log.i(EldHelper.logTag, "Entering ForgotPasswordFragment - onFocusChange");
        // Only gaining focus clears the message, so a validation error stays visible until the
        // driver returns to a password field.
        if (hasFocus) {
            errorView.setText("");
        }
        Log.i(EldHelper.logTag, "Exiting ForgotPasswordFragment - onFocusChange");

    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Returning false leaves every key event to the field's normal handling, so registering
        // this listener changes no typing behavior.
        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Log.i(EldHelper.logTag, "Entering ForgotPasswordFragment - onTouch");
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                // Any release on a registered button restores its normal blue before the action
                // runs, undoing the darker color set on ACTION_DOWN.
                v.setBackgroundResource(R.color.colorBlue);
                switch (v.getId()) {
                    case R.id.forgot_pass_back:
                        // Reuses the shared LoginFragment with showDelayed false, so its onResume
                        // shows the login form at once instead of after the one-second delay.
                        LoginFragment loginFragment = LoginFragment.getInstance(getActivity(), false);
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.login_content, loginFragment).commit();
                        break;

                    case R.id.forgot_pass_next:
                        // All checks run before any return, so every missing field is flagged in
                        // one pass, not just the first.
                        boolean fieldException = false;
                        if (emailField.getText().length() == 0) {
                            emailField.setError("Email");
                            fieldException = true;
                        }
                        // Either the license number or the expiry date is enough. Only when both
                        // are empty is the general message shown: license "" with expiry "" fails,
                        // while license "X1" with no expiry passes.
                        if (licenseField.getText().length() == 0 && expiryField.getText().length() == 0) {
                            errorView.setText(R.string.licence_mandatory_msg);
                            licenseField.setError(null);
                            fieldException = true;
                        }

                        if (!fieldException) {
                            JSONObject serverEventData = new JSONObject();

                            try {
                                // The email is lowercased before sending, so "ABC" and "abc" give
                                // the same userName; the license and expiry values are sent as
                                // entered.
                                serverEventData.put("userName", emailField.getText().toString().toLowerCase());
                                serverEventData.put("licenseNumber", licenseField.getText());
                                serverEventData.put("expiredDate", expiryField.getText());
                            } catch (JSONException e) {
                                ErrorLogger.logError(e);
                            }

                            // A JSONException above is only logged, so the request is still sent
                            // with whatever keys were added before the failure.
                            formHelper.checkDriverDetails(serverEventData);
                        }
                        break;

                    case R.id.forgot_pass_clear:
                        clearFields();
                        break;

                    case R.id.forgot_pass_reset:


                        String newPassword = newPasswordField.getText().toString();
                        String confirmPassword = confirmPasswordField.getText().toString();

                        boolean error = false;
                        // Both emptiness checks run so both fields can be flagged together. The
                        // mismatch test below runs only when both are filled: "pass1" and "pass2"
                        // set password_mismatch_error, while an empty confirm field shows only its
                        // own field error.
                        if (newPassword.length() == 0) {
                            newPasswordField.setError("Enter New Password");
                            error = true;
                        }
                        if (confirmPassword.length() == 0) {
                            confirmPasswordField.setError("Enter Confirm Password");
                            error = true;
                        }

                        if (!error && !newPassword.equals(confirmPassword)) {
                            error = true;
                            errorView.setText(R.string.password_mismatch_error);
                        }

                        if (!error) {
                            JSONObject serverEventData = new JSONObject();

                            try {
                                // The Reset button is disabled before the request is built so
                                // repeated taps cannot send it twice; nothing in this class
                                // enables it again.
                                v.setEnabled(false);
                                serverEventData.put("userName", emailField.getText().toString().toLowerCase());
                                serverEventData.put("licenseNumber", licenseField.getText());
                                serverEventData.put("expiredDate", expiryField.getText());
                                serverEventData.put("password", newPassword);
                                serverEventData.put("confirmPassword", confirmPassword);
                                // The request carries the same userName, licenseNumber and
                                // expiredDate values that Next checked, as long as those fields
                                // were not edited in between.
                                formHelper.resetPassword(serverEventData);

                            } catch (JSONException e) {
                                ErrorLogger.logError(e);
                            }
                        }
                        break;
                }
                break;

            case MotionEvent.ACTION_DOWN:
                switch (v.getId()) {
                    case R.id.forgot_pass_back:
                    case R.id.forgot_pass_next:
                    case R.id.forgot_pass_clear:
                    case R.id.forgot_pass_reset:
                        // Only the four action buttons darken on press; the id check leaves any
                        // other view that shares this listener unchanged.
                        v.setBackgroundResource(R.color.colorBlueDark);
                        break;

                }
                break;
        }
        Log.i(EldHelper.logTag, "Exiting ForgotPasswordFragment - onTouch");
        // Returning false leaves the touch unconsumed, so the view's default touch handling still
        // runs after these actions.
        return false;
    }



}
