/*
 * Full-screen host for the login form: it inflates the layout, registers with appController and
 * places a LoginFragment in login_content. Hiding runs in two stages. onPostCreate schedules
 * enterFullscreen 100 ms later, which hides the action bar at once and applies the immersive
 * system-UI flags 300 ms after that. Tapping the content runs the same sequence again. Back ends
 * the process, and showDatePickerDialog opens a date picker bound to a tapped TextView.
 */
package com.zenvirio.trucktax.eld.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.zenvirio.rathbone.eld.R;
import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.activity.fragment.DatePickerFragment;
import com.zenvirio.trucktax.eld.activity.fragment.LoginFragment;
import com.zenvirio.trucktax.eld.util.EldHelper;

/**
 * Full-screen login activity that hides the system UI.
 */
public class LoginActivity extends AppCompatActivity {
	private final String tag = "LoginActivity";
	private View fullscreenContent;
	private AppController appController;
	/**
	 * enterFullscreen cancels this runnable, so a pending show cannot undo the hidden action bar.
	 */
	private final Runnable showActionBarRunnable = new Runnable() {
		@Override
		public void run() {
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.show();
			}
		}
	};
	/**
	 * Created during construction on the main thread, so it posts to the main looper.
	 */
	private final Handler handler = new Handler();
	private final Runnable enterFullscreenRunnable = new Runnable() {
		@Override
		public void run() {
			enterFullscreen();
		}
	};

	private final Runnable setSystemUiRunnable = new Runnable() {
		@SuppressLint("InlinedApi")
		@Override
		public void run() {
			// The same immersive flags as the splash screen, applied after the action bar is
			// already hidden.
			fullscreenContent.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
	};

	// Hides the action bar first, then the system bars after a short delay
	private void enterFullscreen() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}
		handler.removeCallbacks(showActionBarRunnable);
		handler.postDelayed(setSystemUiRunnable, 300);
	}

	private void scheduleEnterFullscreen() {
		// Removing first keeps at most one pending entry, so repeated calls restart the 100 ms
		// wait.
		handler.removeCallbacks(enterFullscreenRunnable);
		handler.postDelayed(enterFullscreenRunnable, 100L);
	}

	@Override
	public void onBackPressed() {
		Log.i(EldHelper.logTag, "Entering LoginActivity - onBackPressed");
		appController.getAppConfig();
		// Kills the process instead of calling super, so back never returns to an earlier screen.
		android.os.Process.killProcess(android.os.Process.myPid());
		Log.i(EldHelper.logTag, "Exiting LoginActivity - onBackPressed");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(EldHelper.logTag, "Entering LoginActivity - onCreate");
		appController = (AppController) getApplication();
		setContentView(R.layout.activity_login);
		fullscreenContent = findViewById(R.id.login_fullscreen_content);
		fullscreenContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				enterFullscreen();
			}
		});
		appController.setActivity(this);
		LoginFragment loginFragment = LoginFragment.getInstance(this, true);

		// replace swaps out any fragment already in login_content.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.login_content, loginFragment).commit();
		Log.i(EldHelper.logTag, "Exiting LoginActivity - onCreate");
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		Log.i(EldHelper.logTag, "Entering LoginActivity - onPostCreate");
		scheduleEnterFullscreen();
		Log.i(EldHelper.logTag, "Exiting LoginActivity - onPostCreate");
	}

	public void showDatePickerDialog(View parentView) {
		DatePickerFragment newFragment = new DatePickerFragment();
		// parentView is cast to TextView, so the clicked view must be one; the picker receives
		// appController and that view.
		newFragment.setTargets(appController, (TextView) parentView);
		newFragment.setCancelable(false);
		newFragment.show(getSupportFragmentManager(), "datePicker");
		// Passes the view id and disables both the minimum and maximum date limits.
		Bundle args = new Bundle();
		args.putInt("viewId", parentView.getId());
		args.putBoolean("setMinDate", false);
		args.putBoolean("setMaxDate", false);
		newFragment.setArguments(args);
	}
}
