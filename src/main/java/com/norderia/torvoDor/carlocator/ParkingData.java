/*
 * Holds one parking record and stores it in a fixed folder on external storage. The fields go in
 * lastparking.dat and the photo in lastsnapshot.jpg, with tempsnapshot.jpg as a second photo slot.
 * checkSavedParking loads the file into this instance and reports what it found. The save methods
 * write the record first and the photo only after that succeeds. Failures come back as a status
 * enum or a boolean, and hasLocation and the load statuses treat a latitude and longitude both 0
 * as no location.
 */
package com.norderia.torvoDor.carlocator;

import android.media.ExifInterface;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Locale;

public final class ParkingData
{
  public boolean portrait;
  public double latitude;
  public double longitude;
  /**
   * Milliseconds on the System.currentTimeMillis clock; after loading, an expiry already in the
   * past reads as 0.
   */
  public long savedTime;
  public long expiryTime;
  public String note;
  /**
   * Not stored in lastparking.dat. Only checkSavedParking sets it, when lastsnapshot.jpg exists;
   * otherwise it keeps its previous value.
   */
  public String snapshotPath;

  public final boolean hasLocation()
  {
    // (0.0, 0.0) gives false; (0.0, 12.5) gives true, since only one coordinate needs to be
    // nonzero.
    return (latitude != 0.0D) || (longitude != 0.0D);
  }

  public final ParkingLoadStatus checkSavedParking()
  {
    try
    {
      if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        return ParkingLoadStatus.SDNotMounted;
      File parkingDir = new File(Environment.getExternalStorageDirectory(), "/Android/data/com.norderia.torvoDor/Parkings");
      if (!parkingDir.exists())
        return ParkingLoadStatus.NoData;
      File parkingFile = new File(parkingDir, "lastparking.dat");
      if (!parkingFile.exists())
        return ParkingLoadStatus.NoData;
      if (!readParkingFile(parkingFile))
        return ParkingLoadStatus.DataCurrupted;
      // Cleared only in memory, not written back; an expiry of 0 stays 0 because the clock is
      // always past it.
      if (System.currentTimeMillis() > this.expiryTime)
        this.expiryTime = 0L;

      File snapshotFile = new File(parkingDir, "lastsnapshot.jpg");
      // A record at (0, 0) with no photo gives NoSnapshotAndLocation; the same record with a photo
      // gives NoLocation and sets snapshotPath.
      if (!snapshotFile.exists())
        return (this.latitude == 0.0D) && (this.longitude == 0.0D) ? ParkingLoadStatus.NoSnapshotAndLocation : ParkingLoadStatus.NoSnapshot;
      this.snapshotPath = snapshotFile.getPath();
      return (this.latitude == 0.0D) && (this.longitude == 0.0D) ? ParkingLoadStatus.NoLocation : ParkingLoadStatus.AllOK;
    }
    catch (Exception e)
    {
    }

    // Reached only when something above threw.
    return ParkingLoadStatus.Exception;
  }

  public final boolean saveTempSnapshot(byte[] data)
  {
    if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
      return false;
    File parkingDir = new File(Environment.getExternalStorageDirectory(), "/Android/data/com.norderia.torvoDor/Parkings");
    // Creates the folder if missing, then writes tempsnapshot.jpg without saving the record,
    // unlike the two methods below.
    return (!parkingDir.exists()) && (!parkingDir.mkdirs()) ? false : writeSnapshotFile(data, true);
  }

  public final ParkingSaveStatus saveLastSnapshot(byte[] data)
  {
    try
    {
      ParkingSaveStatus status = saveParking();
      if (status != ParkingSaveStatus.AllOK)
        return status;
      // The record stays saved even when the photo write fails, and the status then reports only
      // the photo error.
      return !writeSnapshotFile(data, false) ? ParkingSaveStatus.ErrorSavingSnapshot : ParkingSaveStatus.AllOK;
    }
    catch (Exception e)
    {
    }

    return ParkingSaveStatus.Exception;
  }

  public final ParkingSaveStatus adoptSnapshot(File sourceFile)
  {
    try
    {
      ParkingSaveStatus status = saveParking();
      if (status != ParkingSaveStatus.AllOK)
        return status;
      File parkingDir = new File(Environment.getExternalStorageDirectory(), "/Android/data/com.norderia.torvoDor/Parkings");
      File snapshotFile = new File(parkingDir, "lastsnapshot.jpg");
      // The old photo is removed first so the rename has a free target. If sourceFile does not
      // exist, the old photo is still gone and the result is AllOK with no photo.
      if (snapshotFile.exists())
        snapshotFile.delete();
      if ((sourceFile.exists()) && (!sourceFile.renameTo(snapshotFile)))
        return ParkingSaveStatus.ErrorSavingSnapshot;
      // Without a photo there is no file to tag (ExifInterface throws on a missing file).
      if (snapshotFile.exists())
        writeGpsExif(snapshotFile.getPath());
      return ParkingSaveStatus.AllOK;
    }
    catch (Exception e)
    {
    }

    return ParkingSaveStatus.Exception;
  }

  public final ParkingSaveStatus saveParking()
  {
    try
    {
      if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        return ParkingSaveStatus.SDNotMounted;
      File parkingDir = new File(Environment.getExternalStorageDirectory(), "/Android/data/com.norderia.torvoDor/Parkings");
      if ((!parkingDir.exists()) && (!parkingDir.mkdirs()))
        return ParkingSaveStatus.FolderCreationFailed;
      return !writeParkingFile(new File(parkingDir, "lastparking.dat")) ? ParkingSaveStatus.ErrorSavingData : ParkingSaveStatus.AllOK;
    }
    catch (Exception e)
    {
    }

    return ParkingSaveStatus.Exception;
  }

  private boolean readParkingFile(File file)
  {
    try
    {
      // resolveClass and resolveProxyClass always throw, so any object with a class descriptor
      // fails the read. Strings and null are encoded without one, so the note still reads.
      ObjectInputStream objectInputStream = new ObjectInputStream(new FileInputStream(file))
      {
        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc)
          throws IOException, ClassNotFoundException
        {
          throw new InvalidClassException(desc.getName(), "Unexpected class in parking data");
        }

        @Override
        protected Class<?> resolveProxyClass(String[] interfaces)
          throws IOException, ClassNotFoundException
        {
          throw new InvalidClassException("Unexpected proxy class in parking data");
        }
      };
      try
      {
        // The read order must match writeParkingFile exactly. Fields read before a failure keep
        // their new values even though the method returns false.
        portrait = objectInputStream.readBoolean();
        latitude = objectInputStream.readDouble();
        longitude = objectInputStream.readDouble();
        savedTime = objectInputStream.readLong();
        expiryTime = objectInputStream.readLong();
        note = (String)objectInputStream.readObject();
      }
      finally
      {
        objectInputStream.close();
      }
      return true;
    }
    catch (Exception e)
    {
    }

    return false;
  }

  private boolean writeParkingFile(File file)
  {
    try
    {
      // FileOutputStream truncates an existing file, so a write that fails midway leaves a partial
      // file that checkSavedParking later reports as DataCurrupted.
      ObjectOutputStream objectOutputStream = new ObjectOutputStream(new FileOutputStream(file));
      try
      {
        objectOutputStream.writeBoolean(portrait);
        objectOutputStream.writeDouble(latitude);
        objectOutputStream.writeDouble(longitude);
        objectOutputStream.writeLong(savedTime);
        objectOutputStream.writeLong(expiryTime);
        objectOutputStream.writeObject(note);
      }
      finally
      {
        objectOutputStream.close();
      }
      return true;
    }
    catch (Exception e)
    {
    }

    return false;
  }

  private boolean writeSnapshotFile(byte[] imageBytes, boolean isTemp)
  {
    try
    {
      File parkingDir = new File(Environment.getExternalStorageDirectory(), "/Android/data/com.norderia.torvoDor/Parkings");
      File snapshotFile = new File(parkingDir, isTemp ? "tempsnapshot.jpg" : "lastsnapshot.jpg");
      // createNewFile's result is ignored; an existing file is simply overwritten by the stream
      // below.
      snapshotFile.createNewFile();
      FileOutputStream fileOutputStream = new FileOutputStream(snapshotFile);
      try
      {
        fileOutputStream.write(imageBytes);
      }
      finally
      {
        fileOutputStream.close();
      }
      // If tagging throws, the method returns false although the image bytes are already on disk.
      writeGpsExif(snapshotFile.getPath());
      return true;
    }
    catch (Exception e)
    {
    }

    return false;
  }

  private void writeGpsExif(String fileName)
    throws IOException
  {
    // Tags the photo with this instance's current coordinates, so they must be set before any
    // photo is written.
    ExifInterface exifInterface = new ExifInterface(fileName);
    exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE, formatGpsCoordinate(latitude));
    exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitude > 0.0D ? "N" : "S");
    exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, formatGpsCoordinate(longitude));
    exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitude > 0.0D ? "E" : "W");
    exifInterface.saveAttributes();
  }

  // EXIF rational form: degrees, minutes and thousandths of seconds
  private static String formatGpsCoordinate(double coordinate)
  {
    double d = Math.abs(coordinate);
    // For 1.515625: 1.515625 * 60 = 90.9375 gives 90 % 60 = 30 minutes, and 1.515625 * 3600000 =
    // 5456250 gives 5456250 % 60000 = 56250, or 56.250 seconds, so the result is
    // 1/1,30/1,56250/1000. For -1.515625 the same string comes out, because the sign only shows in
    // the ref tag.
    return String.format(Locale.US, "%d/1,%d/1,%d/1000", (int)d, (int)(d * 60.0D) % 60, (int)(d * 3600000.0D) % 60000);
  }
}
