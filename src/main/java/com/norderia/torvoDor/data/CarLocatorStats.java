/*
 * Serializes a parking-locator record into an XmlReport body: the user id, drive end time,
 * timestamp and load state, each as one element under CarLocatorData.
 */
package com.norderia.torvoDor.data;

import android.text.format.Time;

import com.norderia.torvoDor.carlocator.ParkingLoadStatus;

public final class CarLocatorStats extends XmlReport {
  public String userId = "";
  public long driveEndTime;
  public long timestamp;
  public ParkingLoadStatus loadState = ParkingLoadStatus.NotSet;

  public CarLocatorStats() {
    super("CarLocatorStats");
  }

  @Override
  protected final synchronized String buildXml() {
    Time time = new Time();
    StringBuilder xmlBuilder = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
    xmlBuilder.append("<CarLocatorData>");
    xmlBuilder.append("<UserId>");
    xmlBuilder.append(this.userId);
    xmlBuilder.append("</UserId>");
    xmlBuilder.append("<DriveEndTime>");
    // Time.toString begins with yyyyMMddTHHmmss, so the first 15 characters hold the date and time
    // without the time-zone text that follows.
    time.set(this.driveEndTime);
    xmlBuilder.append(time.toString().substring(0, 15));
    xmlBuilder.append("</DriveEndTime>");

    xmlBuilder.append("<Timestamp>");
    time.set(this.timestamp);
    xmlBuilder.append(time.toString().substring(0, 15));
    xmlBuilder.append("</Timestamp>");

    xmlBuilder.append("<LoadState>");
    // The enum constant's name is written, which is NotSet when the field was never assigned.
    xmlBuilder.append(this.loadState.toString());
    xmlBuilder.append("</LoadState>");

    xmlBuilder.append("</CarLocatorData>");
    return xmlBuilder.toString();
  }
}
