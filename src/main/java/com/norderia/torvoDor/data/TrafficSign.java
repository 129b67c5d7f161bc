/*
 * Holds one recognized traffic sign. Statistics.addTrafficSign stamps it without listing it, and
 * buildXml writes the sign's constant name.
 */
package com.norderia.torvoDor.data;

public final class TrafficSign {
    final Statistics owner;

    public int timestamp;
    public TrafficSignType sign;
    public float speed;
    public float bearing;
    public double longitude;
    public double latitude;
    public int altitude;
    public float gpsAccuracy;
    public float horizon;

    public TrafficSign(final Statistics owner) {
	    this.owner = owner;
    }
}
