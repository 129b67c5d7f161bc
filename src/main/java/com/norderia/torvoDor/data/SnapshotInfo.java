/*
 * Holds one snapshot's position data. Statistics.addSnapshot stamps it but does not list it, so
 * the caller must add it to snapshots.
 */
package com.norderia.torvoDor.data;

public final class SnapshotInfo
{
	final Statistics owner;

	public SnapshotInfo(Statistics owner)
	{
		this.owner = owner;
	}

    public int timestamp;
	public String url;
    public float speed;
    public float bearing;
    public double longitude; 
	public double latitude;
	public int altitude;
	public float gpsAccuracy;
    public float horizon;
}
