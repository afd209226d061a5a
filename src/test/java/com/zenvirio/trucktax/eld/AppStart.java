package com.zenvirio.trucktax.eld;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (README): boots the app from its launcher activity against the backend stand-in,
 * waits for the splash, then runs the step script given in -Dsteps, printing the screen (activity and
 * visible texts) and saving a PNG screenshot under target/screens after each step.
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        System.out.println("backend stand-in on port " + AppRunner.server.port());
        // a spinner's selection calls its listener as on a device: only when it changes, at layout
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // the driver has allowed the app the phone's location (the `location` step gives it a fix)
        org.robolectric.Shadows.shadowOf(AppDriver.app()).grantPermissions("android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION");
        com.zenvirio.stubs.device.DeviceStandIns.startFromProperties(AppRunner.server);
        AppDriver driver = new AppDriver().start();
        String steps = "wait 4000;" + System.getProperty("steps", "");
        driver.run(steps, (number, step, d) -> {
            File png = d.screenshot(new File("target/screens/" + String.format("%02d", number) + ".png"));
            System.out.println("== step " + number + ": " + step + " -> " + png);
            System.out.println(d.screen());
        });
    }
}
