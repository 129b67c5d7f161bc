/*
 * Builds a LocationData report: device and app details go in a General section, then one L element
 * is written for each collected LocationSample. Samples are written in list order as
 * comma-separated lines, so a reader depends on the field order: time, latitude, longitude,
 * altitude, bearing, satellite count, accuracy.
 */
package com.norderia.torvoDor.data;

import android.text.format.Time;

import java.util.ArrayList;
import java.util.Locale;

public final class LocationData extends XmlReport {
  public String userId = "";

  public String appVersion = "";

  public String model = "";

  public String firmwareVersion = "";

  public String cpu = "";

  public long memorySize = 0L;
  /**
   * An empty list still produces an empty Locations element.
   */
  public ArrayList<LocationSample> locations = new ArrayList<LocationSample>();

  public LocationData() {
    super("LocationData");
  }

  @Override
  protected final synchronized String buildXml() {
    Time time = new Time();
    StringBuilder xmlBuilder = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
    xmlBuilder.append("<LocationData>");
    xmlBuilder.append("<General>");
    xmlBuilder.append(openTag("UserId"));
    xmlBuilder.append(this.userId);
    xmlBuilder.append(closeTag("UserId"));
    xmlBuilder.append(openTag("AppVersion"));
    xmlBuilder.append(this.appVersion);
    xmlBuilder.append(closeTag("AppVersion"));
    xmlBuilder.append(openTag("Model"));
    xmlBuilder.append(this.model);
    xmlBuilder.append(closeTag("Model"));

    xmlBuilder.append(openTag("FirmwareVersion"));
    xmlBuilder.append(this.firmwareVersion);
    xmlBuilder.append(closeTag("FirmwareVersion"));

    xmlBuilder.append(openTag("CPU"));
    xmlBuilder.append(this.cpu);
    xmlBuilder.append(closeTag("CPU"));

    xmlBuilder.append(openTag("MemorySize"));
    xmlBuilder.append(this.memorySize);
    xmlBuilder.append(closeTag("MemorySize"));
    xmlBuilder.append("</General>");

    xmlBuilder.append("<Locations>");
    for (LocationSample l : this.locations) {
      time.set(l.time);
      // The first 15 characters of Time.toString are yyyyMMddTHHmmss; the zone part after them is
      // dropped.
      String timeString = time.toString().substring(0, 15);
      
      xmlBuilder.append("<L>");
      xmlBuilder.append(timeString);
      // Locale.US keeps the decimal point a dot, so commas remain field separators. Coordinates
      // are rounded to two places; for example, 52.12789 becomes 52.13.
      xmlBuilder.append(String.format(Locale.US, ",%.2f,%.2f,", l.latitude, l.longitude));
      // Altitude and bearing use Java's default double formatting and are not rounded.
      xmlBuilder.append(l.altitude).append(",").append(l.bearing);
      xmlBuilder.append(String.format(Locale.US, ",%d,%.2f", l.satelliteCount, l.accuracy));
      xmlBuilder.append("</L>");
    }
    xmlBuilder.append("</Locations>");

    xmlBuilder.append("</LocationData>");
    return xmlBuilder.toString();
  }
}
