/*
 * Shows the login form and hands the entered credentials to LoginApi.checkUserExist, with a link
 * that swaps in ForgotPasswordFragment. One instance is kept in a static field and handed out by
 * getInstance, which also decides whether the form appears at once or one second after onResume.
 * The form container starts hidden in onCreateView and becomes visible only in onResume. When a
 * saved loginId preference exists, it pre-fills the fields and ticks the remember box. The button
 * and the link act through onTouch on release.
 */
package com.zenvirio.trucktax.eld.activity.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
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

public class LoginFragment extends android.support.v4.app.Fragment

        implements View.OnClickListener, View.OnFocusChangeListener, View.OnTouchListener {

    /**
     * Shared instance returned by getInstance; newInstance overwrites it each time it is called.
     */
    @SuppressLint("StaticFieldLeak")
    private static LoginFragment instance;

    private final String TAG = "LoginFragment";
    /**
     * Read in onResume: true delays showing the form by 1000 ms, false shows it at once.
     * getInstance overwrites it on every call.
     */
    private boolean showDelayed = false;

    private View rootView;
    View loginButton;
    EditText usernameField;
    EditText passwordField;
    CheckBox rememberCheckBox;

    private Activity activity;

    private LoginApi formHelper;
    private AppController appController;

    public LoginFragment() {
    }

    public static synchronized LoginFragment getInstance(Activity activity, boolean showDelayed) {
        // Creates the fragment only on the first call; later calls ignore the passed activity and
        // return the existing instance with only showDelayed updated.
        if(instance == null)
            instance = newInstance(activity);

        instance.showDelayed = showDelayed;

        return instance;
    }

    public static LoginFragment newInstance(Activity activity) {
        Log.i(EldHelper.logTag,"LoginFragment - newInstance");
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        // The activity and AppController are set here before the fragment is attached, so they are
        // available even before onCreate runs.
        fragment.activity = activity;
        fragment.appController = (AppController) fragment.activity.getApplication();

        // Also replaces the shared instance, so calling newInstance directly changes what
        // getInstance returns from then on.
        instance = fragment;
        return fragment;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(EldHelper.logTag,"Entering LoginFragment - onCreateView");
        rootView = inflater.inflate(R.layout.fragment_login, container, false);

        formHelper = new LoginApi(rootView, "login", this, this.getActivity());

        // The form starts hidden; onResume makes it visible, either at once or after a delay.
        rootView.findViewById(R.id.fragment_login).setVisibility(View.GONE);

        loginButton = rootView.findViewById(R.id.login_login);
        TextView forgotLink = (TextView) rootView.findViewById(R.id.login_forgot_password);

        usernameField = (EditText) rootView.findViewById(R.id.login_id);
        passwordField = (EditText) rootView.findViewById(R.id.login_password);

        rememberCheckBox = (CheckBox) rootView.findViewById(R.id.login_remember_check);
        View labelCheckBox = rootView.findViewById(R.id.login_remember_check_lbl);

        View passwordVisible = rootView.findViewById(R.id.login_password_visible);

        loginButton.setOnTouchListener(this);
        passwordVisible.setOnClickListener(this);
        forgotLink.setOnTouchListener(this);

        usernameField.setOnFocusChangeListener(this);

        labelCheckBox.setOnClickListener(this);

        // The loginId key alone decides pre-filling; if the password key is missing, the password
        // field gets the empty default.
        if(appController != null && appController.getPreferences().getPrefs().contains("loginId")) {
            rememberCheckBox.setChecked(true);
            usernameField.setText(appController.getPreferences().getString("loginId", ""));
            passwordField.setText(appController.getPreferences().getString("password", ""));
        }

        Log.i(EldHelper.logTag,"Exiting LoginFragment - onCreateView");

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fills appController only when newInstance did not, e.g. when the framework recreates the
        // fragment through the empty constructor.
        if(appController == null)
            appController = (AppController) getActivity().getApplication();


        Log.i(EldHelper.logTag,"Entering LoginFragment - onCreate");


        Log.i(EldHelper.logTag,"Exiting LoginFragment - onCreate");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.i(EldHelper.logTag, "Entering LoginFragment - onDetach");
        Log.i(EldHelper.logTag, "Exiting LoginFragment - onDetach");
    }


    // Click event handler
    @Override
    public void onClick(View v) {
        Log.i(EldHelper.logTag,"Entering LoginFragment - onClick");
        switch (v.getId()) {
            case R.id.login_password_visible:
                new PasswordFieldMasker(getActivity()).maskField(R.id.login_password);
                break;
            case R.id.login_remember_check_lbl:
                // Tapping the label flips the box, so a checked box becomes unchecked and the
                // reverse.
                rememberCheckBox.setChecked(!rememberCheckBox.isChecked());
                break;
        }
        Log.i(EldHelper.logTag,"Exiting LoginFragment - onClick");
    }


    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        Log.i(EldHelper.logTag,"Entering LoginFragment - onFocusChange");
        Log.i(EldHelper.logTag,"Exiting LoginFragment - onFocusChange");
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Log.i(EldHelper.logTag,"Entering LoginFragment - onTouch");
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                switch (v.getId()) {
                    case R.id.login_login:
                        v.setBackgroundResource(R.color.colorBlueDark);
                        break;
                    // The forgot-password link is a text view, so a press changes its text color
                    // rather than its background; it is the last case, so no break is needed.
                    case R.id.login_forgot_password:
                        ((TextView) v).setTextColor(android.support.v4.content.ContextCompat.getColor(appController.getActivity(),
                                R.color.colorBlueDark));
                }
                break;

            case MotionEvent.ACTION_UP:
                switch (v.getId()) {
                    case R.id.login_login:
                        v.setBackgroundResource(R.color.colorBlue);
                        TextView errorView = (TextView) rootView.findViewById(R.id.login_error);

                        // Both fields must be non-empty before any request is built; otherwise the
                        // error view is shown and no request goes out.
                        if (usernameField.getText().length() > 0 && passwordField.getText().length() > 0) {
                            // The request object is built by the sync settings from the trimmed
                            // username, so " abc " is sent as "abc"; the password is added
                            // untrimmed.
                            JSONObject serverEventData = appController.getSyncSettings()
                                    .buildRequestObject(usernameField.getText().toString().trim());

                            try {
                                serverEventData.put("password", passwordField.getText().toString());
                            }
                            catch (JSONException e) {
                                // A failure to add the password is only logged, and checkUserExist
                                // still runs with the object as it stands.
                                ErrorLogger.logError(e);
                            }

                            formHelper.checkUserExist(serverEventData);
                        }
                        else {
                            errorView.setText(R.string.fill_credentials);
                            errorView.setTextColor(this.getResources().getColor(R.color.colorErrorText));
                            errorView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case R.id.login_forgot_password:
                        ((TextView) v).setTextColor(android.support.v4.content.ContextCompat.getColor(appController.getActivity(),
                                R.color.colorBlue));

                        // A new ForgotPasswordFragment is created each time, unlike the shared
                        // LoginFragment it replaces in login_content.
                        ForgotPasswordFragment forgotPasswordFragment = new ForgotPasswordFragment();
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.login_content, forgotPasswordFragment).commit();
                        break;
                }
                break;
        }
        Log.i(EldHelper.logTag,"Exiting LoginFragment - onTouch");
        // Returning false leaves the touch unconsumed, so default handling still runs.
        return false;
    }

    @Override
    public void onResume() {
        Log.i(EldHelper.logTag,"Entering LoginFragment - onDetach");
        super.onResume();
        // The delayed show is posted through AppController's main handler; when showDelayed is
        // false, the form becomes visible within this same call.
        if(showDelayed) {
            appController.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    rootView.findViewById(R.id.fragment_login).setVisibility(View.VISIBLE);
                }
            }, 1000);
        }
        else {
            rootView.findViewById(R.id.fragment_login).setVisibility(View.VISIBLE);
        }
        Log.i(EldHelper.logTag,"Exiting LoginFragment - onDetach");
    }

}
