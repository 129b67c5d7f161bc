package com.norderia.torvoDor.service;

import com.norderia.torvoDor.data.MovingAverage;
import com.norderia.torvoDor.data.TrafficSignType;

/**
 * Per-frame detection state; update smooths the indices and curvature over the last 5 frames.
 */
public final class SmoothingState {
	public boolean ready;
	public float speed;
	public float curvature;
	public float yawRate;
	public float tilt;
	public int frameCount;
	public boolean alertActive;
	public int leftLaneIndex;
	public int rightLaneIndex;
	public int signIndex;
	public int objectIndex;
	public int carIndex;
	public int state;
	public float avgX;
	public float avgY;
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
		ready = false;
		speed = 0.0F;
		curvature = 0.0F;
		yawRate = 0.0F;
		tilt = 0.0F;
		leftLaneIndex = -1;
		rightLaneIndex = -1;
		carIndex = -1;
		objectIndex = -1;
		signIndex = -1;
		frameCount = 0;
		alertActive = false;
		state = 0;
	}

	/**
	 * A negative index, or curvature at or below zero, discards that history so averaging
	 * restarts; objectIndex is averaged and reset together with signIndex.
	 */
	public final void update() {
		if (rightLaneIndex >= 0) {
			speedHistory.add(rightLaneIndex);
			rightLaneIndex = (int) speedHistory.windowAverage();
		} else if (speedHistory.hasValues()) {
			speedHistory = new MovingAverage(5);
		}
		if (carIndex >= 0) {
			yawHistory.add(carIndex);
			carIndex = (int) yawHistory.windowAverage();
		} else if (yawHistory.hasValues()) {
			yawHistory = new MovingAverage(5);
		}
		if (signIndex >= 0) {
			tiltHistory.add(signIndex);
			signIndex = (int) tiltHistory.windowAverage();
			yawDeltaHistory.add(objectIndex);
			objectIndex = (int) yawDeltaHistory.windowAverage();
		} else if (tiltHistory.hasValues()) {
			tiltHistory = new MovingAverage(5);
			yawDeltaHistory = new MovingAverage(5);
		}
		if (curvature > 0.0F) {
			curvatureHistory.add(curvature);
			curvature = curvatureHistory.windowAverage();
		} else if (curvatureHistory.hasValues()) {
			curvatureHistory = new MovingAverage(5);
		}
	}
}
