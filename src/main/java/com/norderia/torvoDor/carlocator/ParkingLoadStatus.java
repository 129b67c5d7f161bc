/*
 * Results of checkSavedParking, which returns every value except NotSet.
 */
package com.norderia.torvoDor.carlocator;

public enum ParkingLoadStatus
{
  NotSet, Exception, SDNotMounted, NoData, DataCurrupted, NoSnapshot, NoLocation, NoSnapshotAndLocation, AllOK;
}
