/*
 * Checks under Robolectric that the running Application is a torvoDorAppBase, and that an
 * exception handed to ACRA is both reported and followed by the crash toast. For the test, a
 * ReportSender that queues each report replaces the default senders, and the finally block puts
 * the defaults back.
 */
package com.torvodor.mysafedrive.vs.msig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.norderia.torvoDor.R;
import com.norderia.torvoDor.torvoDorAppBase;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MSIGAppTest {
	@Test
	public void aCrashShowsTheToastAndIsReported() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof torvoDorAppBase);

		// The report is taken at the sender: ACRA's HTTP sender needs org.apache.http, which the
		// device has and this host does not.
		final BlockingQueue<CrashReportData> sent = new ArrayBlockingQueue<CrashReportData>(4);
		ACRA.getErrorReporter().setReportSender(new ReportSender() {
			@Override
			public void send(CrashReportData report) {
				sent.add(report);
			}
		});
		try {
			ACRA.getErrorReporter().handleException(new IllegalStateException("test crash"));
			// Waits up to 20 s; on timeout poll gives null and the next line fails with a
			// NullPointerException.
			CrashReportData report = sent.poll(20, TimeUnit.SECONDS);
			assertTrue(report.getProperty(ReportField.STACK_TRACE).contains("test crash"));
			// The toast is shown from ACRA's own thread.
			for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++)
				Thread.sleep(50);
			assertEquals(app.getString(R.string.crash_toast_text), ShadowToast.getTextOfLatestToast());
		} finally {
			ACRA.getErrorReporter().setDefaultReportSenders();
		}
	}
}
