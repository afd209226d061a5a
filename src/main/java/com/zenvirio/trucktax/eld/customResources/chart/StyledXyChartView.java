package com.zenvirio.trucktax.eld.customResources.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

/**
 * The hours-of-service chart: the ChartView grid with its row labels, and on top of it each added
 * PointSeries drawn as a step line. A point's value is its row (1 is the bottom row); the line
 * stays in that row until the next point's time.
 */
public class StyledXyChartView extends ChartView {

	/** Series drawn over the grid */
	protected ArrayList<PointSeries> seriesList = new ArrayList<PointSeries>();
	protected int seriesColor = 0xFFFFFFFF;
	protected Paint seriesPaint = new Paint();
	protected Path seriesPath = new Path();

	public StyledXyChartView(Context context) {
		super(context);
		initSeriesPaint();
	}

	public StyledXyChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initSeriesPaint();
	}

	protected void initSeriesPaint() {
		seriesPaint.setStyle(Paint.Style.STROKE);
		seriesPaint.setColor(seriesColor);
		seriesPaint.setStrokeWidth(dpToPx(2f));
		seriesPaint.setAntiAlias(antiAlias);
	}

	/**
	 * Sets the value range (0 to valueCount) and the number of rows, through setValueRange, and
	 * has the grid rebuilt.
	 */
	public void setGridCount(long valueCount, int rows) {
		setValueRange(valueCount, rows);
		needsRedraw = true;
		postInvalidate();
	}

	/**
	 * Row labels, bottom row first. One label and one row total per row; the totals of series
	 * already added are kept while the row count stays the same.
	 */
	public void setLabels(List<String> labels) {
		valueLabels = labels.toArray(new String[labels.size()]);
		if (segmentDurations.length != labels.size()) {
			segmentDurations = new long[labels.size()];
		}
		needsRedraw = true;
		postInvalidate();
	}

	/**
	 * Adds a series and adds the time between each point and the next to the total of the point's
	 * row, shown at the right of that row.
	 */
	public void addSeries(PointSeries series) {
		seriesList.add(series);
		for (int i = 0; i + 1 < series.points.size(); i++) {
			ChartDataPoint point = series.points.get(i);
			int row = (int) point.value - 1;
			if (row >= 0 && row < segmentDurations.length) {
				segmentDurations[row] += series.points.get(i + 1).time - point.time;
			}
		}
		needsRedraw = true;
		postInvalidate();
	}

	/**
	 * Removes every series and the row totals.
	 */
	public void clearSeries() {
		seriesList.clear();
		for (int i = 0; i < segmentDurations.length; i++) {
			segmentDurations[i] = 0;
		}
		needsRedraw = true;
		postInvalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawSeries(canvas);
	}

	/**
	 * Draws each series as a step line through the middle of the rows.
	 */
	protected void drawSeries(Canvas canvas) {
		for (PointSeries series : seriesList) {
			if (series.points.size() == 0) continue;
			seriesPath.reset();
			float lastY = 0;
			for (int i = 0; i < series.points.size(); i++) {
				ChartDataPoint point = series.points.get(i);
				float x = plotLeft + (point.time - timeOrigin) * timeScale;
				float y = plotBottom - (point.value - valueOrigin - 0.5f) * valueScale;
				if (i == 0) {
					seriesPath.moveTo(x, y);
				} else {
					seriesPath.lineTo(x, lastY);
					seriesPath.lineTo(x, y);
				}
				lastY = y;
			}
			canvas.drawPath(seriesPath, seriesPaint);
		}
	}
}
