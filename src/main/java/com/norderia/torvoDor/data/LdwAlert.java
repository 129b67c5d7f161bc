/*
 * Mutable record of one LDW alert, created, stamped and appended by Statistics.addLdwAlert. Its
 * snapshot starts as an empty string rather than null.
 */
package com.norderia.torvoDor.data;

public final class LdwAlert
{
	final Statistics owner;
	public LdwAlert(Statistics owner)
	{
		this.owner = owner;
		this.snapshot = ""; 
	}
	
    public int timestamp;
    public int startValue;
    public int endValue; 
	public int duration;
	public float speed;
	public float bearing;
	public double longitude;
	public double latitude;
	public int altitude;
	public float gpsAccuracy;
	public String snapshot;
}
