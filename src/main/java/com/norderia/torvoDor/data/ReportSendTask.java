/*
 * Runs on the report's background thread and hands the prebuilt XML to
 * ServerConnection.cacheAndSend; the XML is cleared only if that call returns without throwing.
 */
package com.norderia.torvoDor.data;

final class ReportSendTask implements Runnable {
  final XmlReport report;
  
  ReportSendTask(XmlReport report) {
    this.report = report;
  }
  
  @Override
  public final void run() {
    try {
      this.report.sender.cacheAndSend(this.report.rootTag, this.report.xml);
      this.report.xml = null;
    } catch (Exception e) {
    }
  }
}
