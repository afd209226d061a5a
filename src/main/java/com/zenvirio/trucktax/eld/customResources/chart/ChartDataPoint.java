package com.zenvirio.trucktax.eld.customResources.chart;

/**
 * One point of a chart series: a time in milliseconds and a value. On the hours-of-service chart
 * the value is the row, counted from 1 at the bottom.
 */
public class ChartDataPoint {
	public long time;
	public long value;

	public ChartDataPoint(long time, long value) {
		this.time = time;
		this.value = value;
	}

} // ChartDataPoint
