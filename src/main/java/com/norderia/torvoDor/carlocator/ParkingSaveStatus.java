/*
 * Results of ParkingData's save methods, none of which return NotSet.
 */
package com.norderia.torvoDor.carlocator;

public enum ParkingSaveStatus
{
  NotSet, Exception, SDNotMounted, FolderCreationFailed, ErrorSavingData, ErrorSavingSnapshot, AllOK;
}
