/*
 * Holds a licence-permission record that can be written as XML and rebuilt from a server response.
 * fromResponseBytes turns raw bytes into a string, parseResponse fills the fields from the tagged
 * values, and verifySignature then checks the verification code. Only a record that passes both
 * steps is returned. Dates travel as yyyyMMdd HHmmss in both directions.
 */
package com.norderia.torvoDor.data;

import android.text.format.Time;

import com.norderia.torvoDor.service.DetectorService;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

public final class PermissionData extends XmlReport {
  public long timestamp;
  public long expirationDate;
  public int updateInterval;
  public boolean granted;
  public boolean noLicense;
  public String verificationCode;

  public PermissionData() {
    super("PermissionData");
  }

 @Override
 public final String buildXml() {
    StringBuilder xmlBuilder = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
    xmlBuilder.append(openTag("PermissionData"));
    xmlBuilder.append(booleanElement("PermissionGranted", this.granted));

    Time time = new Time();

    time.set(this.expirationDate);
    // Replacing the T turns Time's yyyyMMddTHHmmss prefix into the yyyyMMdd HHmmss form that
    // parseResponse reads back.
    String expirationText = time.toString().substring(0, 15).replace('T', ' ');
    xmlBuilder.append(textElement("ExpirationDate", expirationText));

    xmlBuilder.append(intElement("UpdateInterval", this.updateInterval));

    time.set(this.timestamp);
    String timestampText = time.toString().substring(0, 15).replace('T', ' ');
    xmlBuilder.append(textElement("Timestamp", timestampText));

    xmlBuilder.append(booleanElement("NoLicense", this.noLicense));
    xmlBuilder.append(textElement("VerificationCode", this.verificationCode));

    xmlBuilder.append(closeTag("PermissionData"));
    return xmlBuilder.toString();
  }

  private boolean parseResponse(String response) {
    boolean success = false;
    try {
      String openTag = openTag("PermissionData");
      // The XML declaration and the opening PermissionData tag must appear next to each other; any
      // text before them in the response is skipped.
      int startIndex = response.indexOf(
        new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>").append(openTag).toString());

      if (startIndex != -1) {
        String xml = response.substring(startIndex);
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd HHmmss");
        this.granted = extractBoolean(xml, "PermissionGranted");
        // A missing or malformed date makes parse throw, so the whole parse reports failure,
        // though fields assigned before that point keep their new values.
        this.expirationDate = dateFormat.parse(extractValue(xml, "ExpirationDate")).getTime();
        this.updateInterval = extractInt(xml, "UpdateInterval");
        this.timestamp = dateFormat.parse(extractValue(xml, "Timestamp")).getTime();
        this.noLicense = extractBoolean(xml, "NoLicense");
        this.verificationCode = extractValue(xml, "VerificationCode");
        success = true;
      }
    } catch (Exception ignored) {
    }
    return success;
  }

  public static PermissionData fromResponseBytes(byte[] data, int length, String prefix, String suffix) {
    PermissionData permissionData = null;
    StringBuilder responseBuilder = new StringBuilder();
    for (int i = 0; i < length; i++) {
      // Each byte becomes one char directly, with no charset decoding, and only the first length
      // bytes are read.
      responseBuilder.append((char)data[i]);
    }
    PermissionData parsedData = new PermissionData();
    if ((parsedData.parseResponse(responseBuilder.toString())) && 
      (parsedData.verifySignature(prefix, suffix))) {
      permissionData = parsedData;
    }
    return permissionData;
  }

  private boolean verifySignature(String prefix, String suffix) {
    boolean verified = false;
    try {
      // The code must have the form data-hash; any other number of dash-separated parts fails the
      // check.
      String[] parts = this.verificationCode.split("-");
      if (parts.length == 2) {
        String signaturePrefix = new StringBuilder().append(prefix).append(suffix).append(parts[0]).toString();
        MessageDigest digest = MessageDigest.getInstance("MD5");
        digest.reset();
        digest.update(signaturePrefix.getBytes());
        byte[] digestBytes = digest.digest();
        StringBuilder hexBuilder = new StringBuilder();
        for (byte b : digestBytes) {
          // Each byte becomes one or two hex digits with no zero padding; for example, 0x0a gives
          // a and 0xff gives ff. parts[1] must use the same form to match.
          hexBuilder.append(Integer.toHexString(b & 0xFF));
        }
        verified = parts[1].equals(hexBuilder.toString());
        if (verified) {
          // A second check passes the full code, a dash and the reversed hex string to
          // DetectorService.Verify, and only a return value of 1 counts as verified.
          verified = DetectorService.Verify(
            new StringBuilder(this.verificationCode).append("-").
            append(hexBuilder.reverse()).toString().getBytes()) == 1;
        }
      }
    } catch (NoSuchAlgorithmException ignored) {
    }
    return verified;
  }
}
