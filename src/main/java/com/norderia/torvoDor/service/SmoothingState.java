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
	public TrafficSignType frameStats;
	final DetectorService service;
	private MovingAverage speedHistory;
	private MovingAverage yawHistory;
	private MovingAverage yawDeltaHistory;
	private MovingAverage tiltHistory;
	private MovingAverage curvatureHistory;

	public SmoothingState(DetectorService detectorservice) {
		super();
		service = detectorservice;
		speedHistory = new MovingAverage(5);
		yawHistory = new MovingAverage(5);
		yawDeltaHistory = new MovingAverage(5);
		tiltHistory = new MovingAverage(5);
		curvatureHistory = new MovingAverage(5);
		night = false;
		rawDistance = 0.0F;
		distance = 0.0F;
		timeToCollision = 0.0F;
		errorValue = 0.0F;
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
			speedHistory.add(auxValue);
			auxValue = (int) speedHistory.windowAverage();
		} else if (speedHistory.hasValues()) {
			speedHistory = new MovingAverage(5);
		}
		if (horizonY >= 0) {
			yawHistory.add(horizonY);
			horizonY = (int) yawHistory.windowAverage();
		} else if (yawHistory.hasValues()) {
			yawHistory = new MovingAverage(5);
		}
		if (laneRight >= 0) {
			tiltHistory.add(laneRight);
			laneRight = (int) tiltHistory.windowAverage();
			yawDeltaHistory.add(laneLeft);
			laneLeft = (int) yawDeltaHistory.windowAverage();
		} else if (tiltHistory.hasValues()) {
			tiltHistory = new MovingAverage(5);
			yawDeltaHistory = new MovingAverage(5);
		}
		if (distance > 0.0F) {
			curvatureHistory.add(distance);
			distance = curvatureHistory.windowAverage();
		} else if (curvatureHistory.hasValues()) {
			curvatureHistory = new MovingAverage(5);
		}
	}
}
