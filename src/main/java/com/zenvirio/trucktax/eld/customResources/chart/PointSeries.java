package com.zenvirio.trucktax.eld.customResources.chart;

import java.util.ArrayList;

/**
 * Keeps chart points together with running time and value bounds, which are updated as each point
 * is added.
 */
public class PointSeries {
	public ArrayList<ChartDataPoint> points;
	/** Properties */
	public float       zoom;          // Current zoom
	public boolean     autoRange;     // Auto value range in current zoom
	public long        minTime;       // Minimum time
	public long        maxTime;       // Maximum time
	public long        minValue;      // Minimum value
	public long        maxValue;      // Maximum value
	/** Flags */
	private boolean    ready;         // Ready to work
	private boolean    insertSorted;  // Insert new point sorted by time
	private boolean    trackTime;     // Track minimum and maximum time
	private boolean    trackValue;    // Track minimum and maximum value
	
	/**
	 * Constructor
	 */
	public PointSeries() {
	  //-- New arrays of points
	  points = new ArrayList<ChartDataPoint>();
	  //-- Zoom
	  zoom = 1.0f;
	  //-- Time and value
	  minTime = 0;
	  maxTime = 1;
	  minValue = 0;
	  maxValue = 1;
	  //-- Auto range
	  autoRange = true;
	  //-- Flag
	  ready = true;
	  insertSorted = false;
	  trackTime = true;
	  trackValue = true;
	} // PointSeries()

	
	/**
	 * Add new data point to series
	 */
	public void addPoint (ChartDataPoint point) {
	  //-- Time
	  if (trackTime) {
	    // The first point replaces the constructor defaults of 0 and 1 for both bounds. After
	    // that, min ≤ max holds, so no point can exceed both and else-if is enough.
	    if (points.size() > 0) {
	      if (point.time > maxTime) maxTime = point.time; else
	      if (point.time < minTime) minTime = point.time;
	    } else {
	      minTime = point.time;
	      maxTime = point.time;
	    }
	  }
	  //-- Value
	  if (trackValue) {
	    if (points.size() > 0) {
	      if (point.value > maxValue) maxValue = point.value; else
	      if (point.value < minValue) minValue = point.value;
	    } else {
	      minValue = point.value;
	      maxValue = point.value;
	    }
	  }
	  //-- Add
	  
	  if (!insertSorted) {
	    points.add(point);    
	  } else {
	    // A linear scan inserts the point before the first one with a strictly later time. Points
	    // with equal times therefore keep their arrival order.
	    for (int i=0; i < points.size(); i++) {
	      ChartDataPoint thisPoint = points.get(i);
	      if (point.time < thisPoint.time) {
	        points.add(i, point);
	        return;
	      }
	    }
	    //-- Not inserted, add to end
	    points.add(point);
	  }
	} // addPoint()

	
	/**
	 * Get ready flag
	 */
	public boolean isReady() {
	  return ready;
	} // isReady()

} // PointSeries
