package com.norderia.torvoDor.data;

public final class LocationSample {
  public long time;
  public float latitude;
  public float longitude;
  public double altitude;
  public double bearing;
  public int satelliteCount;
  public float accuracy;
  final LocationData owner;

  public LocationSample( LocationData outer) {
    this.owner = outer;
  }
}
