/*
 * Opens FWUpdateActivity from the status screen of a PrinterStandIn and checks which bundled
 * firmware it shows and sends, chosen by the printer model. The open helper waits until the
 * printer's version appears. The update helper presses the button, confirms the dialog and drains
 * the main looper so the result is visible. A sent job is compared byte for byte with the asset
 * file under src/main/assets.
 */
package com.drataro.MobileSDC;

import static com.drataro.MobileSDC.PrinterTab.next;
import static com.drataro.MobileSDC.PrinterTab.waitFor;
import static com.drataro.MobileSDC.StatusActivityTest.nextAlert;
import static com.drataro.MobileSDC.TraySetActivityTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.drataro.stubs.PrinterStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class FWUpdateActivityTest {

	private PrinterStandIn printer;

	@After
	public void stopPrinter() {
		if (printer != null) printer.stop();
	}

	/** Job 10: versions shown; Update, confirmed, while idle sends the MF file and closes with the upload message. */
	@Test
	public void updateSendsBundledFirmwareWhileIdle() throws Exception {
		// This model has an S at index 6, past index 2, so the MF version text and MF file are
		// expected.
		printer = PrinterTab.printer("model=SP 325SFNw", "firmware=V1.07");
		StatusActivity status = PrinterTab.open(printer);
		FWUpdateActivity fw = open(status);
		assertEquals(fw.getString(R.string.FW_VERSION_MF), text(fw, R.id.appVersionTextView));

		AlertDialog confirm = update(fw);
		// The upload message is expected as the alert that follows the confirmation, and the
		// activity closes.
		assertEquals(status.getString(R.string.MESSAGE_START_UPLOAD_FW), nextAlert(confirm));
		assertTrue(fw.isFinishing());
		waitFor("firmware", () -> printer.jobs.size() == 1);
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/ALL_PRO3_LC_PDL_MF.brn")), printer.jobs.get(0));
	}

	/** A model with no "S" from index 2 on is of the P family; while not idle, the button comes back with the toast. */
	@Test
	public void pFamilyAndNotReady() throws Exception {
		printer = PrinterTab.printer("model=SP 320DN", "status=4");
		FWUpdateActivity fw = open(PrinterTab.open(printer));
		assertEquals(fw.getString(R.string.FW_VERSION_P), text(fw, R.id.appVersionTextView));

		update(fw);
		// The update button comes back enabled once the not-ready answer arrives, so waiting on it
		// marks the end of the attempt.
		waitFor("not ready", () -> fw.findViewById(R.id.updateFWButton).isEnabled());
		assertEquals(fw.getString(R.string.MESSAGE_MACHINE_NOT_READY), ShadowToast.getTextOfLatestToast());
		assertFalse(fw.isFinishing());
		assertEquals(0, printer.jobs.size());

		// With status 0x01 the second update goes ahead and sends the P file.
		printer.status = 0x01;
		update(fw);
		waitFor("firmware", () -> printer.jobs.size() == 1);
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/ALL_PRO3_LC_PDL_P.brn")), printer.jobs.get(0));
	}

	/** The firmware row opens FWUpdateActivity, which shows the printer's version in lower case. */
	private FWUpdateActivity open(StatusActivity status) throws InterruptedException {
		status.findViewById(R.id.fwUpdateTextView).performClick();
		FWUpdateActivity fw = next(status, FWUpdateActivity.class);
		// The screen is expected to show the firmware lower-cased, for example V1.07 as v1.07.
		String version = printer.firmware.toLowerCase();
		waitFor("device version", () -> text(fw, R.id.deviceVersionTextView).equals(version));
		return fw;
	}

	/** Update, then OK in the confirmation; gives the confirmation. */
	private static AlertDialog update(FWUpdateActivity fw) {
		fw.findViewById(R.id.updateFWButton).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(fw.getString(R.string.ALERT_FW_UPDATE_CONFIRM), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the tasks posted by the OK click before the caller makes its assertions.
		shadowOf(Looper.getMainLooper()).idle();
		return confirm;
	}
}
