package com.zenvirio.trucktax.eld.notification;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.zenvirio.rathbone.eld.R;
import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.util.EldHelper;

public class NotificationSettings {
    private int ledOnDuration;
    private int ledOffDuration;
    private int color ;
    /**
     * No range is enforced here or in setVolume; callers decide what values are valid.
     */
    private int volume = 75;
    private int icon ;
    private String title="";
    private String message="";
    private String soundName="avicii";
    private boolean enabled ;

    private Activity activity;

    private final String logTag = "Notifications";

    //constructor for the class
    public NotificationSettings(AppController controller){
        Log.i(EldHelper.logTag,"Entering "+logTag+" - Notifications");

        color 		  = 0xFFFF0000; 			//red
        ledOnDuration = 50; 					//default led blink on duration
        ledOffDuration= 50;						//default led blink off duration
        icon 	      = R.mipmap.ic_launcher; 		//default icon for the notification
        enabled 	  = false;
        // The activity is taken once, at construction; playSound needs it to be non-null and does
        // not see later activity changes.
        activity = controller.getActivity();
        Log.i(EldHelper.logTag,"Exiting "+logTag+" - Notifications");
    }

    /**
     * Sets the volume level for Notification sound
     * @param volume volume level for notification
     */
    public void setVolume(int volume){
        this.volume = volume;
    }

    /**
     * Sets the pattern in which Led indicator blinks
     * @param color Color for the Led
     * @param onTime The on duration of Led
     * @param offTime The off duration of Led
     */
    public void setLedPattern(int color, int onTime, int offTime){
        // Both durations are stored as given, with no check for zero or negative values.
        this.ledOnDuration  = onTime;
        this.ledOffDuration = offTime;
        this.color 	  = color;
    }

    /**
     * Sets the title for the notification
     * @param title The title for the notification
     */
    public void setTitle(String title){
        this.title = title;
    }

    /**
     * Sets the enabled flag for notifications
     * @param enabled Enabled Flag
     */
    public void setEnabled(boolean enabled){
        this.enabled = enabled;
    }

    /**
     * Sets notification messages
     * @param message Message for the notification
     */
    public void setMessage(String message){
        this.message = message;
    }

    /**
     * Resolves the notification sound for the given notification type
     * @param notType The notification type
     */
    public void playSound(String notType)
    {
        NotificationManager notificationManager = (NotificationManager) activity.getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Uri notificationSound = null;

        // Both known types resolve the same raw resource, named by soundName; any other type
        // leaves the URI null.
        switch (notType){
            case "info":
                notificationSound = Uri.parse("android.resource://" + activity.getPackageName() + "/raw/" + soundName);//info alarm
                break;
            case "dosChange":
                notificationSound = Uri.parse("android.resource://" + activity.getPackageName() + "/raw/" + soundName);
                break;
        }
    }
}
