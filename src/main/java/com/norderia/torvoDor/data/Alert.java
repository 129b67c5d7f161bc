/*
 * Plain holder for one alert's readings, whose public fields other code sets and reads directly;
 * the owning Statistics is fixed at construction, and snapshot starts as an empty string rather
 * than null.
 */
package com.norderia.torvoDor.data;

/**
 * One forward-collision alert: the distance and the time to collision at its start, and their
 * minimums.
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
	public float distance;
	public float impactTime;
	public float minDistance;
	public float minImpactTime;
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
