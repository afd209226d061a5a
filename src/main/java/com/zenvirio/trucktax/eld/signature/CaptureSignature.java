/*
 * Hosts a finger-drawn signature pad inside the layout's signature_pad frame and wires the clear,
 * cancel and save buttons to it. All strokes build up in one Path owned by SignatureView, and a
 * signed flag set on the first touch-down decides whether saving is allowed. On save, the path is
 * redrawn onto a new white bitmap the size of the view and compressed to PNG. The PNG bytes go
 * back in the result Intent before the activity finishes.
 */
package com.zenvirio.trucktax.eld.signature;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.zenvirio.rathbone.eld.R;
import com.zenvirio.trucktax.eld.util.EldHelper;

import java.io.ByteArrayOutputStream;

/**
 * Lets the driver draw a signature with a finger. Save returns result code 1 with the drawing as
 * PNG bytes in the "byteArray" extra (DvirActivityLocal decodes it into the signature image);
 * Cancel or Back return RESULT_CANCELED and no data. Clear wipes the pad.
 */
public class CaptureSignature extends AppCompatActivity {
    /**
     * Value 1 is not RESULT_OK (-1), so callers must compare the result code against this
     * constant.
     */
    public static final int RESULT_SIGNED = 1;

    private SignatureView signatureView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(EldHelper.logTag, "Entering CaptureSignature - onCreate");
        setContentView(R.layout.activity_capture_signature);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar, so it is only hidden
        // when present.
        if (actionBar != null) {
            actionBar.hide();
        }

        // Built in code and added with MATCH_PARENT so it fills the pad frame; that on-screen size
        // becomes the saved bitmap's size.
        signatureView = new SignatureView(this);
        ((FrameLayout) findViewById(R.id.signature_pad)).addView(signatureView,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        findViewById(R.id.signature_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signatureView.clear();
            }
        });
        findViewById(R.id.signature_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No data Intent is set, so the caller gets null data along with RESULT_CANCELED.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        findViewById(R.id.signature_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSignature();
            }
        });
        Log.i(EldHelper.logTag, "Exiting CaptureSignature - onCreate");
    }

    /**
     * An empty pad is not returned as a signature.
     */
    private void saveSignature() {
        // Only clear() resets the flag, so a pad that was drawn on and then cleared is refused.
        if (!signatureView.isSigned()) {
            Toast.makeText(this, "Please sign before saving", Toast.LENGTH_SHORT).show();
            return;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        signatureView.getSignatureBitmap().compress(Bitmap.CompressFormat.PNG, 100, stream);
        Intent result = new Intent();
        result.putExtra("byteArray", stream.toByteArray());
        setResult(RESULT_SIGNED, result);
        finish();
    }

    /**
     * The drawing surface: each touch stroke is added to one path, drawn in black on white.
     */
    static class SignatureView extends View {
        private final Paint paint = new Paint();
        private final Path path = new Path();
        private boolean signed;

        SignatureView(Context context) {
            super(context);
            paint.setAntiAlias(true);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(5f);
            setBackgroundColor(Color.WHITE);
        }

        boolean isSigned() {
            return signed;
        }

        void clear() {
            path.reset();
            signed = false;
            invalidate();
        }

        /**
         * The pad as it is shown, at its on-screen size (at least 1 x 1).
         */
        Bitmap getSignatureBitmap() {
            // Before layout the view measures 0 x 0, and createBitmap throws for a zero dimension,
            // hence the minimum of 1.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // An ARGB_8888 bitmap starts transparent and the view's white background is not part
            // of the path, so white is filled in first.
            canvas.drawColor(Color.WHITE);
            canvas.drawPath(path, paint);
            return bitmap;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // moveTo starts a new subpath, so a new stroke is not joined by a line to the
                    // end of the previous one.
                    path.moveTo(x, y);
                    // A tap alone leaves a dot.
                    path.lineTo(x + 0.1f, y + 0.1f);
                    signed = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // One move event can batch several samples; skipping the historical ones would
                    // turn fast strokes into straight chords.
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                    }
                    path.lineTo(x, y);
                    break;
                case MotionEvent.ACTION_UP:
                    path.lineTo(x, y);
                    break;
                // getAction is not masked, so pointer-down/up of extra fingers and ACTION_CANCEL
                // land here and are not consumed.
                default:
                    return false;
            }
            // Schedules onDraw so the updated path appears.
            invalidate();
            return true;
        }
    }
}
