/*
 * Plain mutable record of one acceleration event; Statistics.buildXml writes each field as an
 * AccEvent element and joins each of the three sample arrays into comma-separated text.
 */
package com.norderia.torvoDor.data;

public final class AccEvent
{
	public int timestamp;
	public AccEventType type;
	public float speed;
	public float bearing;
	public double longitude;
	public double latitude;
	public int altitude;
	public float gpsAccuracy;
	public float accXAvg;
	public float accYAvg;
	public float accZAvg;
	public float maxImpactG;
	public float accXSamples[];
	public float accYSamples[];
	public float accZSamples[];
	public String snapshot;
}
