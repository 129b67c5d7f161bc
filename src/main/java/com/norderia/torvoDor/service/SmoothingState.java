/*
 * Holds one frame's detection outputs for DetectorService as public fields. update replaces
 * auxValue, horizonY, both lane edges and distance with averages taken from five-entry
 * MovingAverage histories. It leaves every other field untouched.
 */
package com.norderia.torvoDor.service;

import com.norderia.torvoDor.data.MovingAverage;
import com.norderia.torvoDor.data.TrafficSignType;

/**
 * Per-frame detection state; update smooths the indices and distance over the last 5 frames.
 */
public final class SmoothingState {
	public boolean night;
	public float rawDistance;
	public float distance;
	public float timeToCollision;
	public float errorValue;
	public int hoodLine;
	public boolean holdFrame;
	public int vehicleTrack;
	public int auxValue;
	public int laneRight;
	public int laneLeft;
	public int horizonY;
	public int laneOffset;
	public float signValue;
	public float signExtent;
	public TrafficSignType signType;
	final DetectorService service;
	private MovingAverage auxHistory;
	private MovingAverage horizonHistory;
	private MovingAverage laneLeftHistory;
	private MovingAverage laneRightHistory;
	private MovingAverage distanceHistory;

	public SmoothingState(DetectorService detectorservice) {
		super();
		service = detectorservice;
		// Every history uses a window of 5 entries.
		auxHistory = new MovingAverage(5);
		horizonHistory = new MovingAverage(5);
		laneLeftHistory = new MovingAverage(5);
		laneRightHistory = new MovingAverage(5);
		distanceHistory = new MovingAverage(5);
		night = false;
		rawDistance = 0.0F;
		distance = 0.0F;
		timeToCollision = 0.0F;
		errorValue = 0.0F;
		// -1 marks an index as absent, and update treats any negative value the same way.
		vehicleTrack = -1;
		auxValue = -1;
		horizonY = -1;
		laneLeft = -1;
		laneRight = -1;
		hoodLine = 0;
		holdFrame = false;
		laneOffset = 0;
	}

	/**
	 * A negative index, or distance at or below zero, discards that history so averaging
	 * restarts; laneLeft is averaged and reset together with laneRight.
	 */
	public final void update() {
		if (auxValue >= 0) {
			auxHistory.add(auxValue);
			// The field is overwritten with its truncated average, so a fresh raw value must be
			// written before each update; otherwise the average is fed back in as a reading.
			auxValue = (int) auxHistory.windowAverage();
		} else if (auxHistory.hasValues()) {
			// A new empty history is allocated only when the old one holds values, so a run of
			// absent frames allocates once.
			auxHistory = new MovingAverage(5);
		}
		if (horizonY >= 0) {
			horizonHistory.add(horizonY);
			horizonY = (int) horizonHistory.windowAverage();
		} else if (horizonHistory.hasValues()) {
			horizonHistory = new MovingAverage(5);
		}
		// Only laneRight decides validity: when it is valid, laneLeft is added even if it is
		// negative.
		if (laneRight >= 0) {
			laneRightHistory.add(laneRight);
			laneRight = (int) laneRightHistory.windowAverage();
			laneLeftHistory.add(laneLeft);
			laneLeft = (int) laneLeftHistory.windowAverage();
		} else if (laneRightHistory.hasValues()) {
			laneRightHistory = new MovingAverage(5);
			laneLeftHistory = new MovingAverage(5);
		}
		// distance keeps its float average without truncation, and zero counts as absent;
		// rawDistance is never touched.
		if (distance > 0.0F) {
			distanceHistory.add(distance);
			distance = distanceHistory.windowAverage();
		} else if (distanceHistory.hasValues()) {
			distanceHistory = new MovingAverage(5);
		}
	}
}
