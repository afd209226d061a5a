package com.zenvirio.stubs.device;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stand-in for the truck the ELD/OBD device is plugged into (its engine bus and GPS): the state a
 * device reads once a second and puts into its record line "Data: " + 20 comma fields:
 * 0 engine state (1/0), 1 VIN (empty until set), 2 rpm, 3 speed km/h, 4 odometer km, 5 trip km,
 * 6 engine hours, 7 trip hours, 8 volts, 9 UTC date, 10 UTC time hh:mm:ss, 11 latitude,
 * 12 longitude, 13 GPS speed, 14 heading, 15 satellites, 16 altitude m, 17 DOP, 18 seconds counter (+1 a
 * second), 19 firmware version. Speed is set by the test or by a drive plan ("ms:kmh,ms:kmh,...",
 * speeds from that many ms after the start, "off" for the engine off); the odometer, hours and position follow the speed.
 */
public class Truck {
    public volatile boolean engineOn = true;
    public volatile double speedKmh;
    public volatile String vin = "";
    private double odometerKm = 182340.0, tripKm, engineHours = 5120.25, tripHours;
    private double latitude = 41.5250, longitude = -88.0817;
    private long lastTick;
    private long[] planAt = new long[0];
    private double[] planKmh = new double[0];
    private final long startedAt = System.currentTimeMillis();

    /** Speeds over time: "0:0,15000:65,60000:0,90000:off" = stopped, 65 km/h after 15 s, stopped after 60 s, engine off after 90 s. */
    public Truck drive(String plan) {
        if (plan == null || plan.trim().isEmpty()) {
            return this;
        }
        String[] steps = plan.split(",");
        planAt = new long[steps.length];
        planKmh = new double[steps.length];
        for (int i = 0; i < steps.length; i++) {
            String[] p = steps[i].trim().split(":");
            planAt[i] = Long.parseLong(p[0].trim());
            planKmh[i] = p[1].trim().equals("off") ? -1 : Double.parseDouble(p[1].trim());
        }
        return this;
    }

    /** Advances the truck to now and gives the next record's 20 fields. */
    public synchronized String[] read(int firmwareVersion) {
        long now = System.currentTimeMillis();
        for (int i = 0; i < planAt.length; i++) {
            if (now - startedAt >= planAt[i]) {
                engineOn = planKmh[i] >= 0;
                speedKmh = Math.max(planKmh[i], 0);
            }
        }
        double hours = lastTick == 0 ? 0 : (now - lastTick) / 3600000.0;
        lastTick = now;
        double speed = engineOn ? speedKmh : 0;
        odometerKm += speed * hours;
        tripKm += speed * hours;
        if (engineOn) {
            engineHours += hours;
            tripHours += hours;
        }
        latitude += speed * hours / 111.0;
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        utc.setTimeInMillis(now);
        return new String[]{
                engineOn ? "1" : "0",
                vin,
                String.valueOf(engineOn ? (speed > 0 ? 1100 + (int) (speed * 6) : 650) : 0),
                fmt(speed, 1),
                fmt(odometerKm, 1),
                fmt(tripKm, 1),
                fmt(engineHours, 2),
                fmt(tripHours, 2),
                engineOn ? "13.8" : "12.4",
                String.format(Locale.US, "%1$tm-%1$td-%1$ty", utc),
                String.format(Locale.US, "%1$tH:%1$tM:%1$tS", utc),
                fmt(latitude, 5),
                fmt(longitude, 5),
                fmt(speed, 1),
                "0",
                "9",
                "185",
                "1.1",
                String.valueOf(sequence(now)),
                String.valueOf(firmwareVersion)};
    }

    /** The device's seconds counter (field 18): +1 each second it has been on. */
    private long sequence(long now) {
        return 100 + (now - startedAt) / 1000;
    }

    public static String line(String[] fields) {
        return "Data: " + String.join(",", fields) + "\r\n";
    }

    public synchronized String state() {
        return "vin=" + vin + " odometer=" + fmt(odometerKm, 1) + " engineHours=" + fmt(engineHours, 2) + " seq=" + sequence(System.currentTimeMillis());
    }

    private static String fmt(double value, int digits) {
        return String.format(Locale.US, "%." + digits + "f", value);
    }
}
