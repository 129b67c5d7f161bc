/*
 * Holds one route sample, created, stamped and appended by Statistics.addRoutePoint. buildXml
 * packs its fields into a single comma-separated L element.
 */
package com.norderia.torvoDor.data;

public final class RoutePoint
{
	final Statistics owner;

	public RoutePoint(Statistics owner)
	{
		this.owner = owner;
	}

    public int timestamp;
	public float latitude;
	public float longitude;
	public double preciseLatitude;
	public double preciseLongitude;
	public int speed;
	public float bearing;
	public float gpsAccuracy;
	public int altitude;
	public float horizon;
}
