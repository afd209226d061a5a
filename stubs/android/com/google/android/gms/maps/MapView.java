// Stand-in for com.google.android.gms.maps.MapView (play-services-maps), whose Google Play services
// host isn't here (the real view inflates but getMapAsync never calls back). A plain view that
// hands out one GoogleMap recording what the code puts on it, and draws that record: a dot for each
// marker (Web Mercator projection around the camera target at the camera zoom) and a line of text
// with the camera and the marker count. No tiles are loaded.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        super(context);
        init();
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setWillNotDraw(false);
        setBackgroundColor(0xFFE8E4DA);
        markerPaint.setColor(Color.RED);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().density);
    }

    /** The library needs this before the map is used; the stand-in has no state to restore. */
    public void onCreate(Bundle savedInstanceState) {
    }

    /** The host's lifecycle, which the library asks to be forwarded; the stand-in holds nothing to start or release. */
    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    /**
     * Hands the map to the callback on the main thread, after this call returns, as the library
     * does once the map is ready.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CameraPosition camera = map.getCameraPosition();
        // World size in pixels at this zoom: 256 dp tiles, doubled per zoom level.
        double worldSize = 256 * getResources().getDisplayMetrics().density * Math.pow(2, camera.zoom);
        double centreX = projectX(camera.target, worldSize);
        double centreY = projectY(camera.target, worldSize);
        float radius = 6 * getResources().getDisplayMetrics().density;
        for (Marker marker : map.getMarkers()) {
            if (marker.getPosition() == null) continue;
            float x = (float) (getWidth() / 2.0 + projectX(marker.getPosition(), worldSize) - centreX);
            float y = (float) (getHeight() / 2.0 + projectY(marker.getPosition(), worldSize) - centreY);
            canvas.drawCircle(x, y, radius, markerPaint);
        }
        canvas.drawText("Map: " + camera.target.latitude + "," + camera.target.longitude + " zoom " + camera.zoom
                + ", " + map.getMarkers().size() + " marker(s)", radius, getHeight() - radius, textPaint);
    }

    private static double projectX(LatLng latLng, double worldSize) {
        return (latLng.longitude + 180.0) / 360.0 * worldSize;
    }

    private static double projectY(LatLng latLng, double worldSize) {
        double sin = Math.sin(Math.toRadians(latLng.latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }
}
