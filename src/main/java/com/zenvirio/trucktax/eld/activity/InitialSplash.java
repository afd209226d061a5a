/*
 * Splash screen that shows a full-screen layout, prepares a few stored preferences and, three
 * seconds later, opens the next screen based on the saved session. proceedToNextScreen reads the
 * logged-in user from UserDbHelper. With no user it opens login; a user whose first name is
 * "Unidentified" opens the unidentified screen; an empty stored auth token starts a server logout;
 * anything else opens the dashboard. The logout path runs asynchronously through requestLogout,
 * and every one of its failure callbacks, plus a true logoutStatus, ends in onLogoutSuccess. That
 * method switches to the unidentified user, clears session preferences and opens the unidentified
 * screen. The delayed routing is posted on splashHandler, and onDestroy cancels it.
 */
package com.zenvirio.trucktax.eld.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zenvirio.rathbone.eld.R;
import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.util.EldHelper;
import com.zenvirio.trucktax.eld.util.EnvironmentConfig;
import com.zenvirio.trucktax.eld.util.ErrorLogger;
import com.zenvirio.trucktax.eld.database.DatabaseHelper;
import com.zenvirio.trucktax.eld.database.UserDbHelper;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class InitialSplash extends AppCompatActivity {
	private final String	tag	= "InitialSplash";
	private AppController	appController;
	/**
	 * Bound to the main looper, so the delayed routing runs on the UI thread; onDestroy clears its
	 * pending messages.
	 */
	private final Handler	splashHandler	= new Handler(Looper.getMainLooper());

	/**
	 * Opens the next screen according to the session state.
	 */
	public void proceedToNextScreen() {
		Log.i(EldHelper.logTag, "Entering InitialSplash - closeActivity");
		UserDbHelper udbh = new UserDbHelper(appController);
		// The stored user decides the route; when there is none, the login screen opens.
		boolean isUserPresent = udbh.hasLoggedInUser();
		// Set before branching, so it is written on every route, including the logout route.
		appController.getPreferences().putBoolean("firstLoad", true);

		// Stays null on the logout branch and when the user JSON lacks firstName, so the block
		// below starts nothing; onLogoutSuccess then handles navigation.
		Intent intent = null;
		if (isUserPresent) {
			boolean appendLogData = false;
			JSONObject user = udbh.getLoggedInUserJson();
			try {
				// getString throws JSONException when firstName is absent; the catch below logs it
				// and no screen is opened.
				if (user.getString("firstName").equals("Unidentified")) {
					intent = new Intent(this, UnidentifiedActivity.class);
					appendLogData = true;
				} else if (appController.getPreferences()
						.getString("authToken", "").equals("")
						|| appController.getPreferences().getString(
								"authToken", "") == null) {
					// Returns at once; the screen change happens later in the request callbacks.
					requestLogout();
				} else {
					intent = new Intent(this, DashboardActivity.class);
					appendLogData = true;
				}

				if (appendLogData) {
					// Both the unidentified and dashboard routes receive getPreviousRecords =
					// true; the login route gets no extra.
					intent.putExtra("getPreviousRecords", true);
				}
			} catch (JSONException e) {
				ErrorLogger.logError(e);
			}
		} else {
			intent = new Intent(this, LoginActivity.class);
		}

		if (intent != null) {
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addCategory(Intent.CATEGORY_HOME);
			// Finishing before starting the next screen takes the splash off the back stack, so
			// back cannot return to it.
			finish();
			startActivity(intent);
		}
		Log.i(EldHelper.logTag, "Exiting InitialSplash - closeActivity");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(EldHelper.logTag, "Entering InitialSplash - onCreate");
		setContentView(R.layout.activity_initial_splash);
		appController = (AppController) getApplication();
		appController.setActivity(this);

		final View mContentView = findViewById(R.id.initial_splash);
		// Hides the status and navigation bars; IMMERSIVE_STICKY lets a swipe show them only
		// briefly.
		mContentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}

		new DatabaseHelper(appController).closeDatabase();

		appController.getSyncSettings();

		// The device uuid is generated only when none is stored, so it keeps its value across
		// launches.
		if (appController.getPreferences().getString("uuid", null) == null) {
			appController.getPreferences().putString("uuid",
					UUID.randomUUID().toString());
		}

		// The 3000 ms delay keeps the splash visible; the preference writes below finish first,
		// because this callback runs later on the same thread.
		splashHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				proceedToNextScreen();
			}
		}, 3000L);
		appController.getPreferences().remove("eldConnection");
		appController.getPreferences().putBoolean("firstLaunch", true);
		Log.d(EldHelper.logTag, "firstLaunch: "
				+ appController.getPreferences().getBoolean("firstLaunch", false));
		Log.i(EldHelper.logTag, "Exiting InitialSplash - onCreate");

	}

	@Override
	public void onDestroy() {
		Log.i(EldHelper.logTag, "Entering InitialSplash - onDestroy");
		// Drops the pending routing runnable, so leaving within three seconds does not open
		// another screen from a destroyed activity.
		splashHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
		Log.i(EldHelper.logTag, "Exiting InitialSplash - onDestroy");
	}

	@Override
	public void onPause() {
		Log.i(EldHelper.logTag, "Entering InitialSplash - onPause");
		super.onPause();
		Log.i(EldHelper.logTag, "Exiting InitialSplash - onPause");
	}

	@Override
	public void onRestart() {
		Log.i(EldHelper.logTag, "Entering InitialSplash - onRestart");
		super.onRestart();
		// Makes this activity the current one held by appController again after it comes back into
		// view.
		appController.setActivity(this);
		Log.i(EldHelper.logTag, "Exiting InitialSplash - onRestart");
	}

	@Override
	public void onResume() {
		Log.i(EldHelper.logTag, "Entering InitialSplash - onCreate");
		super.onResume();
		Log.i(EldHelper.logTag, "Exiting InitialSplash - onCreate");
	}

	@Override
	public void onStart() {
		Log.i(EldHelper.logTag, "Entering InitialSplash - onCreate");
		super.onStart();
		Log.i(EldHelper.logTag, "Exiting InitialSplash - onCreate");
	}

	@Override
	public void onStop() {
		Log.i(EldHelper.logTag, "Entering InitialSplash - onStop");
		super.onStop();
		Log.i(EldHelper.logTag, "Exiting InitialSplash - onStop");
	}

	/**
	 * Request for handshake with server to logout user
	 */
	private void requestLogout() {
		Log.i(EldHelper.logTag, "Entering InitialSplash - v1Logout");
		JSONObject jsonRequest = new JSONObject();
		try {
			// The body is built from loginId, userId and companyId in the app config; on
			// JSONException the request is still sent with whatever fields were set.
			JSONObject appConfig = appController.getAppConfig();
			jsonRequest = appController.getSyncSettings().buildRequestObject(
					appConfig.get("loginId").toString());
			jsonRequest.put("userId", appConfig.get("userId").toString());
			jsonRequest.put("unIdentifiedStatus", false);
			jsonRequest
					.put("companyId", appConfig.get("companyId").toString());
		} catch (JSONException e) {
			ErrorLogger.logError(e);
		}

		String requestUrl = EnvironmentConfig.baseUrl + "v1/applogout";
		Log.d(EldHelper.logTag, "App Logout Request: " + jsonRequest.toString());
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Method.POST,
				requestUrl, jsonRequest, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							// Only a true logoutStatus proceeds; a false or missing value leaves
							// the user on the splash with no navigation.
							if (response.has("logoutStatus")
									&& response.getBoolean("logoutStatus")) {
								onLogoutSuccess();
							}
						} catch (JSONException e) {
							ErrorLogger.logError(e);
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						ErrorLogger.logVolleyError(error);
						// A null error leaves errMsg null, which falls through to the last branch
						// and shows the unknown-error toast.
						String errMsg = null;
						if (error != null) {
							errMsg = error.toString();
						}
						// An unreachable server is treated as a completed logout; any other error
						// shows its message and then completes the logout locally too.
						if (errMsg != null
								&& (errMsg.toLowerCase().contains(
										"failed to connect to /"
												+ EnvironmentConfig.serverHost
														.toLowerCase()) || errMsg
										.contains("UnknownHostException"))) {
							onLogoutSuccess();
						} else if (errMsg != null
								&& errMsg.contains("java.net.ConnectException")) {
							// A ConnectException whose text does not match the host check above
							// shows the network-unavailable toast before logging out locally.
							Toast.makeText(InitialSplash.this, appController
									.getString(R.string.net_not_avail), Toast.LENGTH_LONG).show();
							onLogoutSuccess();
						} else {
							Toast.makeText(InitialSplash.this, appController.getString(R.string.un_kwn_err), Toast.LENGTH_LONG).show();
							onLogoutSuccess();
						}
					}
				});

		// The request is queued under the tag "v1Logout".
		appController.enqueueDefaultRequest(jsObjRequest, "v1Logout");
		Log.i(EldHelper.logTag, "Exiting InitialSplash - v1Logout");
	}

	/**
	 * Moving user to unidentified user screen
	 */
	private void onLogoutSuccess() {
		Log.i(EldHelper.logTag, "Entering InitialSplash - logoutSuccess");
		UserDbHelper udbh = new UserDbHelper(appController);
		// Switches the stored user to the unidentified one, then removes the token, time-zone and
		// login-status preferences, so a later splash sees an empty auth token.
		udbh.switchToUnidentifiedUser();
		appController.getPreferences().remove("authToken");
		appController.getPreferences().remove("logsTimeZoneCorrected");
		appController.getPreferences().remove("loginStatus");
		Intent intent = new Intent(this, UnidentifiedActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addCategory(Intent.CATEGORY_HOME);
		// As in proceedToNextScreen, finishing first keeps the splash off the back stack.
		finish();
		startActivity(intent);
		Log.i(EldHelper.logTag, "Exiting InitialSplash - logoutSuccess");
	}

}
