/*
 * One GPS fix for a LocationData report, holding a reference to the report it belongs to; speed is
 * stored, but LocationData.buildXml does not write it.
 */
package com.norderia.torvoDor.data;

public final class LocationSample {
  public long time;
  public double latitude;
  public double longitude;
  public double altitude;
  public double bearing;
  public int satelliteCount;
  public float accuracy;
  public float speed;
  final LocationData owner;

  public LocationSample( LocationData outer) {
    this.owner = outer;
  }
}
