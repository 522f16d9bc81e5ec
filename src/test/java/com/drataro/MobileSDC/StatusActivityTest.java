/*
 * Clicks the test-page and configuration-page rows of the Printer tab. It checks the alert each
 * click shows and what the PrinterStandIn recorded: the TESTPAGE set commands and the count of
 * printed pages. nextAlert waits for a latest alert different from the one before the click, so
 * two alerts with the same message are still told apart.
 */
package com.drataro.MobileSDC;

import static com.drataro.MobileSDC.PrinterTab.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.drataro.stubs.PrinterStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StatusActivityTest {

	private PrinterStandIn printer;

	@After
	public void stopPrinter() {
		// The null check covers a failure before printer is assigned.
		if (printer != null) printer.stop();
	}

	/** Job 9: each row sends TESTPAGE with its item, "sent" once the printer took it, "failed" when nothing listens. */
	@Test
	public void testAndConfigurationPages() throws Exception {
		// Called with no settings, so the PrinterStandIn runs on its defaults.
		printer = PrinterTab.printer();
		StatusActivity status = PrinterTab.open(printer);
		status.findViewById(R.id.testPageTextView).performClick();
		assertEquals(status.getString(R.string.ALERT_SEND_PRINT_COMMAND_SUCCESS), nextAlert(null));
		status.findViewById(R.id.configPageTextView).performClick();
		assertEquals(status.getString(R.string.ALERT_SEND_PRINT_COMMAND_SUCCESS), nextAlert(ShadowAlertDialog.getLatestAlertDialog()));
		assertEquals(List.of("TESTPAGE TESTPAGE", "TESTPAGE SELFTEST"), printer.setCommands);
		assertEquals(2, printer.printedPages);

		// After stop nothing answers, so the same row now shows the failure alert.
		printer.stop();
		status.findViewById(R.id.testPageTextView).performClick();
		assertEquals(status.getString(R.string.ALERT_SEND_PRINT_COMMAND_FAIL), nextAlert(ShadowAlertDialog.getLatestAlertDialog()));
	}

	/** The message of the next alert shown after the one given. */
	static String nextAlert(AlertDialog last) throws InterruptedException {
		waitFor("alert", () -> ShadowAlertDialog.getLatestAlertDialog() != last);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}
}
