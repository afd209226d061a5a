/*
 * Builds two popups on a dialog frame from appController.getSyncSettings().createDialog, fills
 * them from JSON, and keeps them in editDialog and coDriverDialog. The edit confirmation picks its
 * content from the "page" value of the event JSON and, on confirm, writes an edit, split or delete
 * history through EventDbHandler and then refreshes the fragment's events. The co-driver popup
 * lists ids from a comma-separated string, with names looked up through UserDbHelper.
 * setCoDriverStatus, setLoaderVisible and showCoDriverResult work on the views of that popup, so
 * showCoDriverPopup must run before them. Neither builder shows its dialog; showDialog does that.
 */
package com.zenvirio.trucktax.eld.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvirio.rathbone.eld.R;
import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.adapter.SplitConfirmationAdapter;
import com.zenvirio.trucktax.eld.adapter.CompanySpinnerAdapter;
import com.zenvirio.trucktax.eld.activity.fragment.BaseFragment;
import com.zenvirio.trucktax.eld.util.ErrorLogger;
import com.zenvirio.trucktax.eld.database.EventDbHandler;
import com.zenvirio.trucktax.eld.database.UserDbHelper;
import com.zenvirio.trucktax.eld.util.DateTimeUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds and shows the event edit confirmation and co-driver dialogs.
 */
public class DialogController {

	/**
	 * Each holds the dialog from the latest showEditConfirm or showCoDriverPopup call, and each
	 * new build replaces the previous reference.
	 */
	public Dialog editDialog,coDriverDialog;
	private AppController appController;
	/**
	 * Assigned only inside showCoDriverPopup, so it is null until that popup has been built with a
	 * co_drivers value.
	 */
	private ListView coDriverList;
	public JSONArray pendingArray = new JSONArray();
	public long lastTimestamp = 0;
	public Map<String,String> valueMap = null;
	private BaseFragment fragment;
	/**
	 * coDriverShowing becomes true when the co-driver popup is built and false only when that
	 * dialog is cancelled; splitEdited is set when a split confirmation (page 3) is built.
	 */
	private boolean coDriverShowing = false,splitEdited = false;

	public DialogController(AppController controller, BaseFragment fragment) {

		this.fragment = fragment;
		this.appController = controller;
	}

	/**
	 * Creates the View corresponding to Single log in Event Edit confirm Dialog.
	 *
	 * @param data Array contains Event data
	 * @return View
	 */

	private View createEventView(String...data){
		// data needs at least three entries: the event name at index 0 and two time strings at 1
		// and 2, which are passed with the patterns "MM/dd HH:mm yyyy" and "MM/dd/yyyy HH:mm" to
		// DateTimeUtils.convertTimeFormat.
		LayoutInflater inflator = LayoutInflater.from(appController.getActivity());
		View rowView = inflator.inflate(R.layout.spinner_confirm_split_hours, null);
		TextView status = ((TextView) rowView.findViewById(R.id.event_code));
		status.setText(data[0]);
		TextView startTime = ((TextView) rowView.findViewById(R.id.event_start));
		startTime.setText(DateTimeUtils.convertTimeFormat(appController, data[1],"MM/dd HH:mm yyyy","MM/dd/yyyy HH:mm"));
		TextView endTime = ((TextView) rowView.findViewById(R.id.event_end));
		endTime.setText(DateTimeUtils.convertTimeFormat(appController, data[2],"MM/dd HH:mm yyyy","MM/dd/yyyy HH:mm"));
		return rowView;
	}

	/**
	 * Sets the ListView height so that all of its rows fit.
	 */
	private void adjustListHeight(SplitConfirmationAdapter adapter, ListView pendingList) {

		if (adapter == null) {
			return;
		}
		// Sums the measured height of every row built by the adapter, with a width spec of 500dp
		// in pixels. It then adds one divider between each pair of rows plus the top and bottom
		// padding. Example: 3 rows of 48px, divider 2px, padding 8px each gives 144 + 4 + 16 =
		// 164px. Fixing this height lets all rows show at once.
		int totalHeight = 0;
		int adapterCount = adapter.getCount();
		for (int i = 0; i < adapterCount; i++) {
			View listItem = adapter.getView(i, null, pendingList);
			listItem.measure(View.MeasureSpec.makeMeasureSpec((int) (500 * pendingList.getResources().getDisplayMetrics().density), View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = pendingList.getLayoutParams();
		params.height = totalHeight + (pendingList.getDividerHeight() * (adapterCount - 1))
				+ (pendingList.getPaddingTop() + pendingList.getPaddingBottom());

		pendingList.setLayoutParams(params);
	}

	private void reset() {

	}

	/**
	 * Runs on the UI thread, because views may be changed only there. Status 1 picks the on icon
	 * and 0 the off icon. Any other value leaves the drawable null, which clears the icon
	 * background, while the number is still written as text. index counts the list's current child
	 * views, so it must point at a row that is laid out.
	 */
	public void setCoDriverStatus(final int index, final int status) {
		appController.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Context context = fragment.getHostActivity().getApplicationContext();
				Drawable drawable = null;
				if(status == 1){
					// The getDrawable overload that takes a Theme exists only from Lollipop (API
					// 21), so older devices use the one-argument form.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
						drawable = context.getResources().getDrawable(R.drawable.status_icon_on);
					} else {
						drawable = context.getResources().getDrawable(R.drawable.status_icon_on, null);
					}
				}
				else if(status == 0){
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
						drawable = context.getResources().getDrawable(R.drawable.status_icon_off);
					} else {
						drawable = context.getResources().getDrawable(R.drawable.status_icon_off, null);
					}
				}
				View currentItem = coDriverList.getChildAt(index);
				ImageView iconHolder = (ImageView) currentItem.findViewById(R.id.co_driver_status_icon);
				iconHolder.setBackground(drawable);
				TextView currentStatus = (TextView) currentItem.findViewById(R.id.co_driver_status);
				currentStatus.setText(String.valueOf(status));
			}
		});
	}

	/**
	 * Skips a null dialog, a fragment that is no longer attached and a dialog that is already
	 * showing, so repeated calls do not show it twice.
	 */
	public void showDialog(Dialog dialog) {
		if(dialog != null && fragment.isAttached() && !dialog.isShowing()) {			// To avoid android crashes if Dialog is null
			dialog.show();
		}
	}

	/**
	 * Replaces the co-driver list with the result text on the UI thread and starts a five-second
	 * timer whose single tick interval equals its length, so only onFinish does work; it calls
	 * reset().
	 */
	public void showCoDriverResult(final String result) {
		fragment.getHostActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				coDriverDialog.findViewById(R.id.co_driver_list).setVisibility(View.GONE);
				coDriverDialog.findViewById(R.id.co_driver_result).setVisibility(View.VISIBLE);
				TextView resultText = (TextView) coDriverDialog.findViewById(R.id.co_driver_result);
				resultText.setText(result);
				new CountDownTimer(5000, 5000) {
					@Override
					public void onTick(long millisUntilFinished) {}

					@Override
					public void onFinish() {
						try {
							reset();
							JSONObject object = new JSONObject();
							object.put("","");
						} catch (JSONException e) {
							ErrorLogger.logError(e);
						}
					}
				}.start();
			}
		});
	}

	public void setLoaderVisible(final boolean visible) {
		fragment.getHostActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// GONE rather than INVISIBLE, so the hidden loader takes no layout space.
				coDriverDialog.findViewById(R.id.co_driver_loader).setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		});
	}

	/**
	 * This method returns if CoDriver dialog is currently showing or not
	 *
	 * @return boolean
	 */

	public boolean isCoDriverShowing() {
		// All three conditions are needed, because the flag is cleared only on cancel; a dialog
		// dismissed in another way can leave it true while isShowing() is false.
		if(coDriverShowing && coDriverDialog != null && coDriverDialog.isShowing()){
			return true;
		}
		return false;
	}

	/**
	 * Shows the confirm dialog.
	 *
	 * @param objectArray Object containing the Event data.
	 * @return boolean
	 * @throws JSONException
	 */

	@SuppressLint("InflateParams")
	public boolean showEditConfirm(final JSONObject objectArray) throws JSONException {

		// A new dialog is made on every call. The button listeners below read editDialog when they
		// are clicked, so they dismiss whatever dialog the field holds at that moment.
		Dialog eventDialog = appController.getSyncSettings().createDialog("");
		editDialog = eventDialog;
		TextView header = (TextView) eventDialog.findViewById(R.id.pop_header_text);
		header.setText(R.string.confirm_edit);
		LayoutInflater inflater = LayoutInflater.from(appController.getActivity());
		View eventView = inflater.inflate(R.layout.dialog_edit_confirm, null);

		// "page" is required, and getInt throws JSONException without it. Page 1 shows duty status
		// codes, 3 a split, 4 locations and 5 a delete prompt, while 2 adds nothing in the switch.
		// Missing optional keys fall back to "NA", or to "-" for the comments.
		final int page = objectArray.getInt("page");
		String eventName = objectArray.has("dutyStatus") ? objectArray.getString("dutyStatus") : "NA", desc = objectArray.has("eventComments") ? objectArray.getString("eventComments") : "-";
		String edited = "NA",original_loc = "NA",edited_loc = "NA";
		JSONArray splitList;
		eventView.findViewById(R.id.view_separator).setVisibility(View.VISIBLE);
		switch (page) {

			case 1:
				// The original_event view receives dutyStatus and the edited_event view receives
				// editCode.
				edited = objectArray.has("editCode") ? objectArray.getString("editCode") : "NA";
				TextView editedCode = (TextView) eventView.findViewById(R.id.original_event);
				editedCode.setText(eventName);
				TextView originalCode = (TextView) eventView.findViewById(R.id.edited_event);
				originalCode.setText(edited);
				eventView.findViewById(R.id.confirm_sh_edit).setVisibility(View.GONE);
				eventView.findViewById(R.id.confirm_dos_edit).setVisibility(View.VISIBLE);
				eventView.findViewById(R.id.confirm_data_dos).setVisibility(View.VISIBLE);
				break;
			case 2:
				break;
			case 3:
				// startTime and endTime are required here. splitList is read as a JSON string and
				// parsed; a missing key gives "[]", which leaves the adapter's rows unchanged.
				eventName = objectArray.has("dutyStatus") ? objectArray.getString("dutyStatus") : "NA";
				LinearLayout originalEvent = (LinearLayout) eventView.findViewById(R.id.original_event_layout);
				originalEvent.addView(inflater.inflate(R.layout.spinner_confirm_split_hours_header, null));
				originalEvent.addView(createEventView(eventName,objectArray.getString("startTime"),objectArray.getString("endTime")));
				splitEdited = true;
				View editedEvent = eventView.findViewById(R.id.edited_event_layout);
				ListView pendingList = (ListView) editedEvent.findViewById(R.id.lv_edited_list);
				splitList = new JSONArray(objectArray.has("splitList")?objectArray.getString("splitList"):"[]");
				int length = splitList.length();
				SplitConfirmationAdapter pendingAdapter = new SplitConfirmationAdapter(appController.getActivity().getApplicationContext(), appController);
				pendingList.setAdapter(pendingAdapter);
				if (length > 0) {
					if (pendingAdapter.rows.length() > 0) {
						pendingAdapter.rows = null;
					}
					// The rows are replaced before the height is measured, so adjustListHeight
					// sizes the list for the split entries before the adapter is notified.
					pendingAdapter.rows = splitList;
					adjustListHeight(pendingAdapter, pendingList);
					pendingAdapter.notifyDataSetChanged();
				}

				eventView.findViewById(R.id.confirm_dos_edit).setVisibility(View.GONE);
				eventView.findViewById(R.id.confirm_sh_edit).setVisibility(View.VISIBLE);
				break;

			case 4:
				// Shows the previous location (oLocationDescription) beside the new one
				// (locationDescription).
				original_loc = objectArray.has("oLocationDescription") ? objectArray.getString("oLocationDescription") : "NA";
				edited_loc = objectArray.has("locationDescription") ? objectArray.getString("locationDescription") : "NA";
				TextView editedText = (TextView) eventView.findViewById(R.id.original_loc);
				editedText.setText(original_loc);
				TextView originalText = (TextView) eventView.findViewById(R.id.edited_loc);
				originalText.setText(edited_loc);
				eventView.findViewById(R.id.confirm_sh_edit).setVisibility(View.GONE);
				eventView.findViewById(R.id.confirm_dos_edit).setVisibility(View.VISIBLE);
				eventView.findViewById(R.id.confirm_data_loc).setVisibility(View.VISIBLE);
				break;
			case 5:
				// Turns the dialog into a delete prompt: new header, Yes and No button labels, a
				// fixed confirmation text in the description view and no separator or comment
				// label.
				eventView.findViewById(R.id.view_separator).setVisibility(View.GONE);
				TextView description = (TextView) eventView.findViewById(R.id.edit_description);
				description.setText(R.string.delete_confirmation);
				header.setText(R.string.delete_confirm);
				Button cancel = (Button) eventView.findViewById(R.id.btn_cancel);
				cancel.setText(R.string.no);
				Button ok = (Button) eventView.findViewById(R.id.btn_save);
				ok.setText(R.string.yes);
				eventView.findViewById(R.id.edit_description_label).setVisibility(View.GONE);
				break;
		}

		// Every page other than 3 and 5, including 2 and unknown values, shows eventComments. Page
		// 3 hides the description. Page 5 keeps the text set in the switch.
		if (page != 3 && page != 5) {
			eventView.findViewById(R.id.edit_description_label).setVisibility(View.VISIBLE);
			eventView.findViewById(R.id.edit_description).setVisibility(View.VISIBLE);
			TextView description = (TextView) eventView.findViewById(R.id.edit_description);
			description.setText(desc);
		}
		else if (page == 3) {
			eventView.findViewById(R.id.edit_description_label).setVisibility(View.GONE);
			eventView.findViewById(R.id.edit_description).setVisibility(View.GONE);
		}

		Button cancel = (Button) eventView.findViewById(R.id.btn_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editDialog.dismiss();
			}
		});
		Button ok = (Button) eventView.findViewById(R.id.btn_save);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// When the first save call returns false, the same call runs once more. On pages
				// 1, 3, 4 and 5 the fragment reloads its events before the dialog is dismissed;
				// any other page only dismisses.
				EventDbHandler eventDbHandler = new EventDbHandler(appController);
				switch (page) {
					case 1:
					case 4:
						if(!eventDbHandler.saveEditHistory(objectArray)){
							eventDbHandler.saveEditHistory(objectArray);
						}
						fragment.refreshEvents();
						editDialog.dismiss();
						break;
					case 3:
						if(!eventDbHandler.saveSplitHistory(objectArray)){
							eventDbHandler.saveSplitHistory(objectArray);
						}
						fragment.refreshEvents();
						editDialog.dismiss();
						break;
					case 5:
						if(!eventDbHandler.saveDeleteHistory(objectArray)){
							eventDbHandler.saveDeleteHistory(objectArray);
						}
						fragment.refreshEvents();
						editDialog.dismiss();
						break;
					default:
						editDialog.dismiss();
				}
			}
		});

		// The built view goes into the frame's pop_body. The method returns true whenever it gets
		// this far; JSON errors leave it as exceptions instead.
		RelativeLayout body = (RelativeLayout) editDialog.findViewById(R.id.pop_body);
		body.addView(eventView);

		return true;
	}

	public boolean showCoDriverPopup(JSONObject codrivers) {
		Dialog dialog = appController.getSyncSettings().createDialog("");
		coDriverDialog = dialog;
		TextView popHeader = (TextView) dialog.findViewById(R.id.pop_header_text);
		popHeader.setText(R.string.co_drivers);
		LayoutInflater inflater = LayoutInflater.from(appController.getActivity());
		View popupView = inflater.inflate(R.layout.dialog_co_driver, null);
		try {
			String coDriverIds = codrivers.getString("co_drivers");
			// The empty check matters because "".split(",") yields one empty id, not none. Each
			// list entry is built as "id`name".
			String co_drivers[] = coDriverIds.isEmpty() ? new String[0] : coDriverIds.split(",");
			JSONArray driverDetail = new JSONArray();
			UserDbHelper userDbHelper = new UserDbHelper(appController);
			StringBuilder id = new StringBuilder();
			for(int i=0;i<co_drivers.length;i++){
				driverDetail.put(co_drivers[i]+"`"+userDbHelper.getDriverName(co_drivers[i]));
				id.append(co_drivers[i]).append("`");
			}
			CompanySpinnerAdapter coDriverAdapter = new CompanySpinnerAdapter(appController, driverDetail);
			coDriverList = (ListView) popupView.findViewById(R.id.co_driver_list);
			coDriverList.setAdapter(coDriverAdapter);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) coDriverList.getLayoutParams();
			// Each row gets 40dp, so 3 co-drivers give a list 120dp tall, turned into pixels by
			// DateTimeUtils.dpToPx.
			lp.height = (int) DateTimeUtils.dpToPx(appController.getResources(), (coDriverAdapter.getCount() * 40));
			coDriverList.setLayoutParams(lp);
			coDriverAdapter.notifyDataSetChanged();
		} catch (JSONException exception) {
			// A missing co_drivers key is only logged; the popup is still finished below, without
			// a list adapter, and coDriverList keeps its earlier value.
			ErrorLogger.logError(exception);
		}
		// Cancelling, by back press or by a touch outside when the frame allows it, is the only
		// path in this code that clears coDriverShowing.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				coDriverShowing = false;
			}
		});
		RelativeLayout body = (RelativeLayout) dialog.findViewById(R.id.pop_body);
		body.addView(popupView);
		// The flag is set before the dialog is shown, which is why isCoDriverShowing also checks
		// isShowing().
		coDriverShowing = true;
		return true;
	}

}
