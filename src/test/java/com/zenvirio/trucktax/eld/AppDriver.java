package com.zenvirio.trucktax.eld;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.caltafen.ble.EldDeviceManager;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zenvirio.trucktax.eld.activity.fragment.HomeFragment;
import com.zenvirio.trucktax.eld.activity.fragment.LoginFragment;
import com.zenvirio.trucktax.eld.activity.fragment.ReportFragment;
import com.zenvirio.trucktax.eld.activity.fragment.SelfCertificationFragment;
import com.zenvirio.trucktax.eld.activity.fragment.SelfInspectionFragment;
import com.zenvirio.trucktax.eld.util.BleConnectionManager;
import com.zenvirio.trucktax.eld.util.EldHelper;
import com.zenvirio.trucktax.eld.util.EnvironmentConfig;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Drives the app under Robolectric the way a person does: starts the manifest's launcher activity,
 * follows each activity the app starts, types into and clicks views by their id name, presses back
 * and lets time pass. Tests run it under AppRunner, which starts the backend stand-in first.
 */
public class AppDriver {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * What a new process of the app starts with. Robolectric keeps the Application and the app's
     * statics between the tests of a class, so a test that launches the app again resets them: the old
     * process's timers ended and what it left on the main looper dropped (the phone's GPS goes on), the
     * screens' fragment singletons empty, the sync flags at their start value, the old process's
     * 1 s vehicle monitor stopped, the BLE side (status, scan, device manager, stream) ended, no firmware update
     * known to be due, no ELD link state and the Application's caches (user, configuration, BLE controller) clear.
     */
    public static void newProcess() throws Exception {
        ShadowProcess.clearKilledProcesses();
        AppRunner.endTimers();
        boolean gpsOn = gps != null && gpsHandler.hasCallbacks(gps);
        ((ShadowPausedMessageQueue) shadowOf(Looper.getMainLooper().getQueue())).reset();
        if (gpsOn) {
            gpsHandler.post(gps);
        }
        for (Class<?> screen : new Class<?>[]{LoginFragment.class, HomeFragment.class, SelfInspectionFragment.class,
                SelfCertificationFragment.class, ReportFragment.class}) {
            set(screen, null, "instance", null);
        }
        EldHelper.timeoutFlag = EldHelper.dataFlag = EldHelper.dutyFlag = EldHelper.apiFlag = "empty";
        EldHelper.warnFlag = EldHelper.connectFlag = EldHelper.resumeFlag = EldHelper.alertFlag = EldHelper.syncFlag = "empty";
        ((AppController) app()).getReconnectTimer().stopVinCheck();
        BleConnectionManager.setStatus("");
        endBle();
        EnvironmentConfig.firmwareUpdateRequired = false;
        set(EnvironmentConfig.class, null, "checkFirmwareVersion", true);
        ((AppController) app()).connectionState = 0;
        for (String cache : new String[]{"connectionStore", "appConfig", "bleObdController"}) {
            set(AppController.class, app(), cache, null);
        }
    }

    /** The BLE scan the old process left running ends with it (it would call into the new one), and so do its device manager and stream. */
    private static void endBle() throws Exception {
        java.lang.reflect.Field instance = EldDeviceManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            java.lang.reflect.Field callback = EldDeviceManager.class.getDeclaredField("scanCallback");
            callback.setAccessible(true);
            try {
                BluetoothLeScannerCompat.getScanner().stopScan((ScanCallback) callback.get(instance.get(null)));
            } catch (RuntimeException notScanning) {
                // nothing to stop
            }
        }
        set(EldDeviceManager.class, null, "instance", null);
        set(BleConnectionManager.class, null, "streamStarted", false);
    }

    private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** Starts the app, lets the splash pass and logs in; asserts the dashboard shows its duty status panel. */
    public static AppDriver startLoggedIn(String user, String password) {
        AppDriver driver = new AppDriver().start().waitMs(4000);
        driver.type("login_id", user).type("login_password", password).click("login_login");
        org.junit.Assert.assertTrue(driver.screen(), driver.waitFor("Mode of driving", 15000));
        return driver;
    }

    /** Starts the launcher activity named in the manifest. */
    public AppDriver start() {
        // The host has no notification sound, so Ringtones failed to load (getRingtone gave null):
        // let the media player play any source, as a device's default sound plays.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo());
        // A phone's shared storage is mounted; Robolectric's host starts it as removed.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        open(launch);
        return idle();
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (!stack.isEmpty() && !stack.peek().get().isFinishing()) {
                stack.peek().windowFocusChanged(false).pause().stop();
            } else if (!stack.isEmpty()) { // finished as it started this one (drawer items, logout): destroyed, as on a device
                stack.pop().pause().stop().destroy();
            }
            stack.push(Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public Activity current() {
        return stack.peek().get();
    }

    /** Runs what is due on the main thread and follows activities that were started or finished. */
    public AppDriver idle() {
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app()).getNextStartedActivity();
            boolean changed = false;
            if (next != null && next.getComponent() != null) {
                open(next);
                changed = true;
            }
            while (stack.size() > 1 && stack.peek().get().isFinishing()) {
                Activity done = stack.pop().pause().stop().destroy().get();
                try { // hands the finished activity's result to the one that started it for a result
                    shadowOf(stack.peek().get()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                } catch (RuntimeException notForResult) {
                    // started with startActivity: no result to hand back
                }
                stack.peek().restart().resume().windowFocusChanged(true);
                changed = true;
            }
            if (!changed) {
                break;
            }
        }
        return this;
    }

    /** Lets time pass: the main looper's clock and real time for the app's own threads (network, timers). */
    public AppDriver waitMs(long millis) {
        long slice = 50;
        for (long done = 0; done < millis; done += slice) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(slice));
            try {
                Thread.sleep(slice);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            idle();
        }
        return this;
    }

    /** Waits up to maxMillis until the screen shows the given text. */
    public boolean waitFor(String text, long maxMillis) {
        for (long done = 0; done < maxMillis; done += 100) {
            if (screen().contains(text)) {
                return true;
            }
            waitMs(100);
        }
        return screen().contains(text);
    }

    private View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            return dialog.getWindow().getDecorView();
        }
        return current().getWindow().getDecorView();
    }

    /** The view with this id name, or with this number as its id (views the code makes and numbers itself). */
    public View view(String idName) {
        int id = idName.matches("\\d+") ? Integer.parseInt(idName) : app().getResources().getIdentifier(idName, "id", app().getPackageName());
        View found = id == 0 ? null : root().findViewById(id);
        if (found == null && id != 0) {
            found = current().findViewById(id);
        }
        if (found == null) {
            throw new IllegalArgumentException("no view '" + idName + "' on " + screen());
        }
        return found;
    }

    public AppDriver type(String idName, String text) {
        ((EditText) view(idName)).setText(text);
        return idle();
    }

    /** Taps the view as a finger does: a touch down and up, which the view turns into its click. */
    public AppDriver click(String idName) {
        View target = view(idName);
        long now = android.os.SystemClock.uptimeMillis();
        float x = target.getWidth() / 2f;
        float y = target.getHeight() / 2f;
        target.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        target.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        return idle();
    }

    /** Taps the shown text with this label (a button, tab or row without an id). */
    public AppDriver tap(String label) {
        View button = find(root(), label);
        if (button == null) {
            button = find(current().getWindow().getDecorView(), label);
        }
        if (button == null) {
            throw new IllegalArgumentException("no button '" + label + "' on " + screen());
        }
        while (!button.isClickable() && button.getParent() instanceof View) { // the tap lands on the view around the text
            button = (View) button.getParent();
        }
        button.performClick();
        return idle();
    }

    private static View find(View view, String label) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(label) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Sets the time picker dialog on screen to hour:minute and confirms it. */
    public AppDriver time(int hour, int minute) {
        android.app.TimePickerDialog picker = (android.app.TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        return idle();
    }

    /** Sets the date picker dialog on screen to month/day/year and confirms it. */
    public AppDriver date(int month, int day, int year) {
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month - 1, day);
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        return idle();
    }

    /** Answers the camera request that the screen has open with a plain image, as the phone's camera app does. */
    public AppDriver photo() {
        Intent camera = shadowOf(current()).getNextStartedActivityForResult().intent;
        org.junit.Assert.assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
        Bitmap image = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        image.eraseColor(android.graphics.Color.GRAY);
        shadowOf(current()).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", image));
        return idle();
    }

    /** The app's process ends and the launcher starts it again, as a driver reopens the app. */
    public AppDriver restart() throws Exception {
        stack.clear();
        newProcess();
        return start();
    }

    /** Delivers a data message ("KEY=VALUE,...") to the app's push receiver, as the push service does. */
    public AppDriver push(String pairs) throws Exception {
        android.os.Bundle data = new android.os.Bundle();
        for (String pair : pairs.split(",")) {
            String[] keyValue = pair.split("=", 2);
            data.putString(keyValue[0].trim(), keyValue[1].trim());
        }
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app().getPackageName());
        String receiver = app().getPackageManager().resolveService(event, 0).serviceInfo.name;
        Robolectric.buildService(Class.forName(receiver).asSubclass(FirebaseMessagingService.class), event).create().get()
                .onMessageReceived(new RemoteMessage(data));
        return idle();
    }

    private static Runnable gps;
    private static Handler gpsHandler;

    /**
     * The phone's GPS has a fix at latitude,longitude: Android's location service reports it now and again every 2 s,
     * as a GPS does, to whatever the app listens with (the app asks for updates every 2 s), until another fix is given.
     * Each fix carries the time and elapsed realtime at which it is reported, as a phone's GPS stamps it: the location
     * service hands a listener no fix less than its 2 s interval after the last one, so one that already had a fix gets
     * the new position at its next update.
     */
    public AppDriver location(double latitude, double longitude) {
        if (gps != null) {
            gpsHandler.removeCallbacks(gps);
        }
        Handler main = new Handler(Looper.getMainLooper());
        gpsHandler = main;
        gps = new Runnable() {
            @Override
            public void run() {
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(latitude);
                fix.setLongitude(longitude);
                fix.setTime(System.currentTimeMillis());
                fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
                shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
                main.postDelayed(this, 2000);
            }
        };
        gps.run();
        return idle();
    }

    /** Clicks the row at the given position of a list view. */
    public AppDriver item(String idName, int position) {
        AdapterView<?> list = (AdapterView<?>) view(idName);
        if (list instanceof android.widget.AbsSpinner) { // a spinner: choose its entry
            list.setSelection(position);
            return waitMs(100);
        }
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        return idle();
    }

    /** Picks the drawer (nav_view) item with the given id, as a tap on it in the open drawer does. */
    public AppDriver nav(String idName) {
        ((android.support.design.widget.NavigationView) view("nav_view")).getMenu().performIdentifierAction(app().getResources().getIdentifier(idName, "id", app().getPackageName()), 0);
        return idle();
    }

    public AppDriver back() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.onBackPressed();
        } else {
            current().onBackPressed();
        }
        return idle();
    }

    /** The current activity and the texts a person sees on it, one per line. */
    public String screen() {
        StringBuilder out = new StringBuilder(current().getClass().getSimpleName()).append('\n');
        texts(root(), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Draws the current screen into a PNG file. */
    public File screenshot(File file) throws Exception {
        View view = root();
        int width = Math.max(view.getWidth(), 1);
        int height = Math.max(view.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return file;
    }

    /**
     * Runs a step script: "type ID TEXT", "click ID", "item ID N", "nav ID" (drawer item), "tap LABEL", "time HH:MM",
     * "date MM/DD/YYYY", "photo", "restart", "push KEY=VALUE,...",
     * "location LAT,LONG", "back", "wait MS", separated by ';' or new lines.
     */
    public void run(String script, StepListener listener) throws Exception {
        int number = 0;
        listener.onStep(number, "start", this);
        for (String raw : script.split("[;\n]")) {
            String step = raw.trim();
            if (step.isEmpty()) {
                continue;
            }
            String[] words = step.split("\\s+", 3);
            switch (words[0]) {
                case "type": type(words[1], words.length > 2 ? words[2] : ""); break;
                case "click": click(words[1]); break;
                case "item": item(words[1], Integer.parseInt(words[2])); break;
                case "back": back(); break;
                case "nav": nav(words[1]); break;
                case "wait": waitMs(Long.parseLong(words[1])); break;
                case "tap": tap(step.substring(4).trim()); break;
                case "time": time(Integer.parseInt(words[1].split(":")[0]), Integer.parseInt(words[1].split(":")[1])); break;
                case "date": date(Integer.parseInt(words[1].split("/")[0]), Integer.parseInt(words[1].split("/")[1]), Integer.parseInt(words[1].split("/")[2])); break;
                case "photo": photo(); break;
                case "restart": restart(); break;
                case "push": push(step.substring(5).trim()); break;
                case "location": location(Double.parseDouble(words[1].split(",")[0]), Double.parseDouble(words[1].split(",")[1])); break;
                default: throw new IllegalArgumentException("unknown step: " + step);
            }
            listener.onStep(++number, step, this);
        }
    }

    public interface StepListener {
        void onStep(int number, String step, AppDriver driver) throws Exception;
    }
}
