package com.norderia.torvoDor.data;

/**
 * One forward-collision alert. startCurvature/endCurvature hold the distance at the start and the
 * minimum distance, startYaw/endYaw the time to collision at the start and its minimum.
 */
public final class Alert
{
	final Statistics owner;
	public Alert(Statistics owner)
	{
		this.owner = owner;
		this.snapshot = "";
	}

	public int timestamp;
	public boolean red;
	public float startCurvature;
	public float startYaw;
	public float endCurvature;
	public float endYaw;
	public int duration;
	public float speed;
	public float endSpeed;
	public float bearing;
	public double longitude;
	public double latitude;
	public int altitude;
	public float gpsAccuracy;
	public String snapshot;
}
