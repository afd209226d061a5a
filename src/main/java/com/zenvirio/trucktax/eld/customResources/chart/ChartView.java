/*
 * Draws a 24-column chart of rows into an offscreen bitmap and copies that bitmap onto the view's
 * canvas. onDraw builds the bitmap in a fixed order: getViewSizes sets the plot rectangle from
 * view size, padding and text sizes, computeScales derives pixel scales, then grid, hour labels,
 * row labels with per-row durations, border and axes are painted into bitmapCanvas. The bitmap is
 * rebuilt only when none exists or needsRedraw is set. setGridAA sets that flag, while
 * setValueRange, setTimeRange and the padding setters only change fields, so their effect appears
 * at the next rebuild. The drawing methods share the path object and the currentIndex and
 * currentValue fields, so they must run one after another.
 */
package com.zenvirio.trucktax.eld.customResources.chart;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import com.zenvirio.trucktax.eld.util.DateFormats;
import com.zenvirio.trucktax.eld.util.EldHelper;

public class ChartView extends View {

	/** View sizes */
	protected int viewWidth = -2;
	protected int viewHeight = -1;
	/** Padding */
	protected int paddingTop = 8;
	protected int paddingRight = 0;
	protected int paddingBottom = 8;
	protected int paddingLeft = 8;
	/** Visibility flags */
	protected boolean showBorder = true;
	protected boolean showGrid = true;
	protected boolean showAxes = true;
	protected boolean showTimeLabels = true;
	protected boolean showValueLabels = true;
	protected boolean showCursor = true;
	protected boolean showLegend = true;
	protected boolean antiAlias = true;
	/** Colors */
	protected int backgroundColor = 0xFF003855;
	protected int borderColor = 0xFF3BBCFF;
	protected int gridColor = 0x703BBCFF;
	protected int axisColor = 0xFF3BBCFF;
	protected int textColor = 0xFFFFFFFF;
	/** Sizes */
	protected float borderStrokeWidth = dpToPx(1f);
	protected float gridStrokeWidth = dpToPx(1f);
	protected float axisStrokeWidth = dpToPx(1f);
	protected float largeTextSize = dpToPx(12);
	protected float smallTextSize = dpToPx(7);

	/**
	 * Forces the next onDraw to rebuild the bitmap even if one exists; onDraw clears it once
	 * drawing is done.
	 */
	protected boolean needsRedraw = false;
	/** Plot rectangle */
	protected float plotLeft;
	protected float plotRight;
	protected float plotBottom;
	protected float plotWidth;
	protected float plotHeight;
	protected float top;
	/** Bounds */
	protected long xMin;
	protected long xMax;
	protected long yMin;
	protected long yMax;
	/**
	 * setValueRange also resets this to 0, so rows always start from zero.
	 */
	protected long valueMin = 0L;
	protected long valueMax;

	protected long timeStart;
	protected long timeEnd;
	protected float timeStep;
	protected float timeScale;       // Scale for time -> pixel conversion
	protected float timeOrigin;
	protected float valueScale;
	protected float valueStep;
	protected float valueOrigin;
	/**
	 * Loop counter shared by every draw method; each method reinitialises it before use.
	 */
	protected int currentIndex;
	protected float currentValue;

	/**
	 * One column per hour: drawTimeLabels labels these 24 columns on a 12-hour clock.
	 */
	protected int horizontalDivisions = 24;
	protected int verticalDivisions = 5;
	/** Labels **/
	protected String[] valueLabels = new String [4];
	long[] segmentDurations = new long[4];


	/** Bitmap canvas & bitmap */
	protected Canvas bitmapCanvas = null;
	protected Bitmap bitmap = null;

	/** Paints */
	protected Paint borderPaint = new Paint();    // Border
	Paint gridPaint = new Paint();                // Grid
	Paint axisPaint = new Paint();                // Axes
	Paint timeLabelPaint = new Paint();           // Time labels
	Paint valueLabelPaint = new Paint();          // Values
	Typeface labelTypeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL);

	/** Internal classes */
	Path path = new Path();


	/**
	 * Create new ChartView
	 */
	public ChartView(Context context) {
		super(context);
		initPaints();
	}

	public ChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	/**
	 * Convert dp to px
	 */
	protected float dpToPx(float dp) {
		Resources r = getResources();
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
		return px;
	}

	/**
	 * Copies the current color, stroke width and antiAlias fields into the paints. It must run
	 * again after any of those fields change, which is what setGridAA does. Label paints are
	 * anti-aliased regardless of antiAlias.
	 */
	protected void initPaints () {
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(borderColor);
		borderPaint.setStrokeWidth(borderStrokeWidth);
		borderPaint.setAntiAlias(antiAlias);
		// Grid
		gridPaint.setStyle(Paint.Style.STROKE);
		gridPaint.setColor(gridColor);
		gridPaint.setStrokeWidth(gridStrokeWidth);
		gridPaint.setAntiAlias(antiAlias);
		// Axes
		axisPaint.setStyle(Paint.Style.STROKE);
		axisPaint.setColor(axisColor);
		axisPaint.setStrokeWidth(axisStrokeWidth);
		axisPaint.setAntiAlias(antiAlias);
		// Time Labels
		timeLabelPaint.setColor(textColor);
		timeLabelPaint.setTypeface(labelTypeface);
		timeLabelPaint.setTextSize(smallTextSize);
		timeLabelPaint.setStyle(Paint.Style.FILL);
		timeLabelPaint.setAntiAlias(true);
		// Value Labels
		valueLabelPaint.setColor(textColor);
		valueLabelPaint.setTypeface(labelTypeface);
		valueLabelPaint.setTextSize(largeTextSize);
		valueLabelPaint.setStyle(Paint.Style.FILL);
		valueLabelPaint.setAntiAlias(true);
		setBackgroundColor(backgroundColor);
	} // initPaints


	/**
	 * The first argument becomes valueMax, with valueMin forced to 0, and the second becomes the
	 * row count. valueStep uses integer division, so (4, 4) gives 1.0 and (5, 2) gives 2.0. A
	 * second argument of 0 throws ArithmeticException.
	 */
	public void setValueRange (long lowestValue, int maxValue) {
		valueMin = 0;
		valueMax = lowestValue;
		verticalDivisions = maxValue;						// Vertical divisions
		valueStep = lowestValue / verticalDivisions;	// Vertical step = max / divisions
		postInvalidate();
	}

	public void setTimeRange (long start, long end) {
		timeStart = start;
		timeEnd = end;
		// Integer division of the span: 0 to 86,400,000 ms gives a step of 3,600,000 ms per
		// column.
		timeStep = ((end - start) / horizontalDivisions);
		postInvalidate();
	}

	/**
	 * Compute scales for value -> pixel conversion
	 */
	protected void computeScales() {
		// Pixels per unit of time and value. Equal timeStart and timeEnd make this a float
		// division by zero, which yields Infinity rather than throwing.
		timeScale = plotWidth / Math.abs(timeEnd - timeStart);
		timeOrigin = timeStart;
		valueScale = plotHeight / Math.abs(valueMax - valueMin);
		valueOrigin = valueMin;
	}

	/**
	 * Draw grid
	 */
	protected void drawGrid() {
		path.reset();
		// dY is a third of a row height and dX a quarter of a column. From each row's lower line,
		// four ticks per column rise squish[z] × dY. For a row height of 60 px they are 80, 20, 40
		// and 20 px tall.
		float dY = plotHeight / (verticalDivisions * 3);	// Vertical step
		float dX = plotWidth / horizontalDivisions/4;	// Horizontal step
		int z = 0;
		for (currentIndex = 1; currentIndex <= verticalDivisions; currentIndex++) {	// Draw horizontal lines
			path.moveTo(plotLeft, ((top + currentIndex * (plotHeight / verticalDivisions))));
			path.lineTo(plotRight, ((top + currentIndex * (plotHeight / verticalDivisions))));
			float y = (top + currentIndex * (plotHeight / verticalDivisions));
			for (int x = 0; x < horizontalDivisions; x ++) {
				int[] squish = new int[] {4,1,2,1};
				for (z = 0; z < 4; z ++) {
					path.moveTo(plotLeft + dX * z + ((plotWidth/horizontalDivisions) * x), y);
					path.lineTo(plotLeft + dX * z + ((plotWidth/horizontalDivisions) * x), (y) - (squish[z] * dY));
				}
			}
		}
		bitmapCanvas.drawPath(path, gridPaint);
	} // drawGrid

	protected void drawTimeLabels() {
		timeLabelPaint.setTextAlign(Paint.Align.CENTER);
		path.reset();
		// Column i is labelled i % 12, with 0 replaced by a two-line MIDNIGHT at i = 0 and by NOON
		// at i = 12. A 3 px tick is drawn either side of the bottom edge at each column start.
		for (currentIndex = 0; currentIndex < horizontalDivisions; currentIndex++) {
			path.moveTo(plotLeft + currentIndex * (plotWidth/horizontalDivisions), plotBottom - 3);
			path.lineTo(plotLeft + currentIndex * (plotWidth/horizontalDivisions), plotBottom + 3);

			currentValue = timeStart + (timeEnd - timeStart) * currentIndex / horizontalDivisions;
			String text = String.valueOf(currentIndex % 12);
			if (text.equals("0")) {
				if (currentIndex == 0)
					text = "MID-\nNIGHT";
				else
					text = "NOON";

			}
			String[] lines = text.split("\n");
			for (int i = 0; i < lines.length; i++) {
				bitmapCanvas.drawText(lines[i], plotLeft + currentIndex * (plotWidth/horizontalDivisions), plotBottom + smallTextSize + 2 + i * smallTextSize, timeLabelPaint); 
				// The same label is repeated above the plot. Lines are shifted up by their
				// distance from the last line, so a two-line label ends with its last line nearest
				// the top edge.
				bitmapCanvas.drawText(lines[i], plotLeft + currentIndex * (plotWidth/horizontalDivisions), top - smallTextSize + 2 - (lines.length - 1 - i) * smallTextSize, timeLabelPaint); 
			}
		}
		bitmapCanvas.drawPath(path, axisPaint);
	}

	protected void drawValueLabels() {
		path.reset();
		float yOffset = plotHeight / verticalDivisions;
		valueLabelPaint.setTextAlign(Paint.Align.RIGHT);
		for (currentIndex = 1; currentIndex <= verticalDivisions; currentIndex++) {
			path.moveTo(plotLeft - 3, plotBottom - currentIndex * (plotHeight / verticalDivisions));
			path.lineTo(plotLeft + 3, plotBottom - currentIndex * (plotHeight / verticalDivisions));

			// With valueMax 4 and 4 rows, row i (counted up from plotBottom) has value i. Its text
			// sits mid-row, so valueLabels[0] labels the bottom row. The index is not
			// range-checked, so row values must stay between 1 and 4.
			currentValue = valueMin + currentIndex * (valueMax - valueMin) / verticalDivisions;
			if(currentValue > 0) {
				String text = valueLabels[(int)(currentValue - 1)];
				if(text == null)
					text = "";

				bitmapCanvas.drawText(text, plotLeft - 6, plotBottom - (currentIndex * yOffset) + (yOffset / 2) + largeTextSize/2 - 3, valueLabelPaint);
			}
		}
		bitmapCanvas.drawPath(path, axisPaint);
		path.reset();
		valueLabelPaint.setTextAlign(Paint.Align.LEFT);
		// Starts at 1 ms and sums the raw millisecond durations. The total is floored to minutes
		// once, so it can differ by a minute from the sum of the separately floored row values.
		long totalSeconds = 1;
		for (currentIndex = 1; currentIndex <= verticalDivisions; currentIndex++) {
			path.moveTo(plotRight - 3, plotBottom - currentIndex * (plotHeight / verticalDivisions));
			path.lineTo(plotRight + 3, plotBottom - currentIndex * (plotHeight / verticalDivisions));

			currentValue = valueMin + currentIndex * (valueMax - valueMin) / verticalDivisions;
			if(currentValue > 0) {
				// Adds 1 ms, converts to whole minutes, then prints hh:mm. For example, 5,400,000
				// ms gives 90 and "01:30". The modulo keeps the index within segmentDurations.
				long durationSeconds = ((segmentDurations[(int)(currentValue - 1) % segmentDurations.length] + 1) / 60000);
				totalSeconds += segmentDurations[(int)(currentValue - 1) % segmentDurations.length];
				String text = String.valueOf(
						DateFormats.twoDigitFormat.format(durationSeconds / 60) 
						+ ":" 
						+ DateFormats.twoDigitFormat.format(durationSeconds % 60));
				bitmapCanvas.drawText(text, plotRight + 10, plotBottom - (currentIndex * yOffset) + (yOffset / 2) + largeTextSize/2, valueLabelPaint);
			}			
		}
		// Index 0 puts the total's tick and text at the bottom-right corner, just below
		// plotBottom.
		currentIndex = 0;
		path.moveTo(plotRight - 3, plotBottom - currentIndex * (plotHeight / verticalDivisions));
		path.lineTo(plotRight + 3, plotBottom - currentIndex * (plotHeight / verticalDivisions));

		// When verticalDivisions is 0, neither loop above runs, but the long division on the next
		// line would throw ArithmeticException. The field is therefore set to 25, and that value
		// persists for later draws.
		if (verticalDivisions == 0) verticalDivisions = 25;
		currentValue = valueMin + currentIndex * (valueMax - valueMin) / verticalDivisions;
		// Example: durations of 3,600,000 and 1,800,000 ms give 5,400,001 ms, which is 90 minutes
		// and prints "01:30".
		long totalDurationSeconds = (totalSeconds / 60000);
		// The total is printed in bold, then the shared paint is restored so later draws use the
		// normal typeface.
		valueLabelPaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
		String text = String.valueOf(
				DateFormats.twoDigitFormat.format(totalDurationSeconds / 60) 
				+ ":" 
				+ DateFormats.twoDigitFormat.format(totalDurationSeconds % 60));
		bitmapCanvas.drawText(text, plotRight, plotBottom - currentIndex * (plotHeight / verticalDivisions)+largeTextSize, valueLabelPaint);
		valueLabelPaint.setTypeface(labelTypeface);

		bitmapCanvas.drawPath(path, axisPaint);

	} // drawValueLabels()

	/**
	 * Closed rectangle on the plot edges, drawn after the grid and labels so it sits on top of
	 * them.
	 */
	protected void drawBorder() {
		path.reset();
		path.moveTo(plotLeft, top);
		path.lineTo(plotRight, top);
		path.lineTo(plotRight, plotBottom);
		path.lineTo(plotLeft, plotBottom);
		path.lineTo(plotLeft, top);
		bitmapCanvas.drawPath(path, borderPaint);
	}

	/**
	 * The vertical axis sits left of the plot by timeStart × timeScale, so it coincides with the
	 * left edge only when timeStart is 0. The horizontal axis lies on plotBottom because valueMin
	 * is 0.
	 */
	protected void drawAxes() {
		path.reset();
		// drawing vertical axis
		path.moveTo(plotLeft - timeOrigin * timeScale, top);
		path.lineTo(plotLeft - timeOrigin * timeScale, plotBottom);
		// drawing horizontal axis
		path.moveTo(plotLeft, plotBottom + valueOrigin * valueScale);
		path.lineTo(plotRight, plotBottom + valueOrigin * valueScale);

		bitmapCanvas.drawPath(path, axisPaint);
	}

	/**
	 * Column width in pixels. It is 0 until the first onDraw has laid out the plot.
	 */
	public float getBlockX () {
		return plotWidth / horizontalDivisions;
	}

	public float getBlockY () {
		return plotHeight / verticalDivisions;
	}

	/**
	 * Compute sizes
	 */
	protected void getViewSizes() {
		// Example in pixels: width 1000, padding 8/0/8/8, smallTextSize 14, largeTextSize 24. Then
		// plotLeft = 8 + 42 = 50 and plotRight = 1000 − 0 − 25 − 42 = 933, giving plotWidth 883.
		viewWidth = getWidth();
		viewHeight = getHeight();
		// reducing padding
		plotLeft = paddingLeft;
		top = paddingTop;
		plotRight = viewWidth - paddingRight -25;
		plotBottom = viewHeight - paddingBottom;

		plotLeft += smallTextSize * 3;
		plotRight -= smallTextSize * 3;
		plotBottom -= largeTextSize + 2;
		top += largeTextSize + 2;

		plotWidth = plotRight - plotLeft;
		plotHeight = plotBottom - top;
		Log.d(EldHelper.logTag, "DX: " + plotWidth + "\tDY: " + plotHeight);
	} // getViewSizes

	protected void getXYMinMax() {
		xMin = -9;
		xMax = 9;
		yMin = -90;
		yMax = 90;
	}

	/**
	 * Draw all objects into bitmap
	 */
	@Override
	public void onDraw(Canvas canvas) {
		// Make new bitmap if not exists
		if (bitmap == null || needsRedraw) {
			getViewSizes();
			getXYMinMax();
			computeScales();
			// The bitmap is at least the view's height, so the rows and labels laid out over the
			// view's height are not cut off; square cells (a plotWidth of 720 gives 30 px columns,
			// 4 rows 120 px) make it taller only when they need more. Bitmap.createBitmap throws
			// IllegalArgumentException for a width or height of 0, so the view needs a nonzero
			// laid-out size before its first draw.
			viewHeight = Math.max(viewHeight, (int) ((plotWidth / horizontalDivisions) * verticalDivisions));
			bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
			bitmapCanvas = new Canvas(bitmap);
			// Draw items
			if (showGrid) drawGrid();
			if (showTimeLabels) drawTimeLabels();
			if (showValueLabels) drawValueLabels();
			if (showBorder) drawBorder();
			if (showAxes) drawAxes();

			needsRedraw = false;
		}
		canvas.drawBitmap(bitmap, 0, 0, null);
	} // onDraw

	/**
	 * Set background color  
	 */
	@Override
	public void setBackgroundColor (int color) {
		// Stored so that initPaints, which calls this method, reapplies the same color after
		// setGridAA.
		this.backgroundColor = color;
		super.setBackgroundColor(color);
	}

	/**
	 * Enable/disable antialiasing
	 */
	public void setGridAA (boolean enabled) {
		// antiAlias affects only the border, grid and axis paints.
		antiAlias = enabled;
		initPaints();
		needsRedraw = true;
		postInvalidate();
	}

	/**
	 * Set padding
	 */ 
	public void setPadding (int padding) {
		// Only the chart's own fields change and no redraw is requested, so the new padding takes
		// effect at the next bitmap rebuild.
		paddingTop = padding;
		paddingRight = padding;
		paddingBottom = padding;
		paddingLeft = padding;
	}

	/**
	 * Set padding
	 */
	@Override
	public void setPadding (int left, int top, int right, int bottom) {
		// Arguments arrive in View's left, top, right, bottom order. View.setPadding is not called, so
		// the View's own padding stays unchanged.
		paddingTop = top;
		paddingRight = right;
		paddingBottom = bottom;
		paddingLeft = left; 
	}

	/**
	 * Set padding in dp
	 */
	public void setPaddingDip (int padding) {
		// Each side is converted from dp and truncated to int. For example, 8 dp at density 1.5
		// gives 12 px.
		paddingTop = (int)dpToPx(padding);
		paddingRight = (int)dpToPx(padding);
		paddingBottom = (int)dpToPx(padding);
		paddingLeft = (int)dpToPx(padding);
	}

}
