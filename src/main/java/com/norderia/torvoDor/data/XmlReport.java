/*
 * Base class for reports sent to the server as XML. Subclasses build their body in buildXml using
 * the tag helpers. send builds that body on the calling thread, then a ReportSendTask posts it
 * from a new thread. The extract helpers read single values back using plain string search.
 */
package com.norderia.torvoDor.data;

import android.content.Context;

import com.norderia.torvoDor.service.ServerConnection;

public abstract class XmlReport {
  final String rootTag;
  String xml;
  ServerConnection sender;
  
  protected XmlReport(String tag) {
    this.rootTag = tag;
  }
  
  protected static String openTag(String tag) {
    return "<" + tag + ">";
  }
  
  protected static String closeTag(String tag) {
    return "</" + tag + ">";
  }
  
  protected static String textElement(String tag, String content) {
    return openTag(tag) + content + closeTag(tag);
  }
  
  protected static String intElement(String tag, int value) {
    return openTag(tag) + value + closeTag(tag);
  }
  
  protected static String longElement(String tag, long value) {
    return openTag(tag) + value + closeTag(tag);
  }
  
  protected static String floatElement(String tag, float value) {
    // The int 0 is promoted to float, so an infinite value is written as 0.0; NaN is not caught
    // and is written as NaN.
    return openTag(tag) + (Float.isInfinite(value) ? 0 : value) + closeTag(tag);
  }
  
  protected static String doubleElement(String tag, double value) {
    return openTag(tag) + (Double.isInfinite(value) ? 0 : value) + closeTag(tag);
  }
  
  protected static String booleanElement(String tag, boolean value) {
    return openTag(tag) + (value ? "1" : "0") + closeTag(tag);
  }
  
  protected static String extractValue(String xml, String tag) {
    String startTag = openTag(tag);
    String endTag = closeTag(tag);
    
    // Only the first occurrence is read. For <A>5</A> and tag A, the start tag is at 0, the end
    // tag is at 4, and the value is the text from 3 to 4, which is 5.
    int startIndex = xml.indexOf(startTag, 0);
    if (startIndex == -1) return "";
    
    int endIndex = xml.indexOf(endTag, startIndex);
    if (endIndex == -1) return "";
    
    return xml.substring(startTag.length() + startIndex, endIndex);
  }
  
  protected static int extractInt(String xml, String tag) {
    try {
      // A missing tag or non-numeric text gives 0.
      return Integer.parseInt(extractValue(xml, tag));
    } catch (Exception e) {
      return 0;
    }
  }
  
  protected static boolean extractBoolean(String xml, String tag) {
    return extractValue(xml, tag).equals("1");
  }
  
  protected abstract String buildXml();
  
  public final void send(Context context) {
    sender = new ServerConnection(context);
    xml = buildXml();
    new Thread(new ReportSendTask(this)).start();
  }
}
